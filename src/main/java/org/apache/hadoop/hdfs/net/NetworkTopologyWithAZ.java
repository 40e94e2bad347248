/*
 * Gives a plain NetworkTopology the same AZ narrowing as DFSNetworkTopologyWithAZ, routing every
 * scope, count and membership check through that class's static helpers. It overrides no add, so
 * joining nodes are not recorded in AZExpressionManager, and it has no storage-type choice to
 * narrow.
 */
package org.apache.hadoop.hdfs.net;

import java.util.Collection;
import java.util.List;

import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;

/**
 * The balancer's and mover's topology, named by net.topology.impl: the AZ list, children and
 * narrowing of {@link DFSNetworkTopologyWithAZ} on a plain topology.
 */
public class NetworkTopologyWithAZ extends NetworkTopology implements AZTopology {

  /**
   * Set by setAZ and read by each override below; null answers for the whole cluster.
   */
  private volatile String azPath;

  @Override
  public List<String> getAZList() {
    return DFSNetworkTopologyWithAZ.getAZList(this);
  }

  @Override
  public void setAZ(String azPath) {
    this.azPath = azPath;
  }

  @Override
  public List<Node> getChildren() {
    return DFSNetworkTopologyWithAZ.getChildren(this);
  }

  @Override
  protected Node chooseRandom(String scope, String excludedScope,
      Collection<Node> excludedNodes) {
    String inAZ = DFSNetworkTopologyWithAZ.narrow(azPath, scope);
    // A scope outside the AZ returns null before the parent is asked.
    return inAZ == null ? null : super.chooseRandom(inAZ, excludedScope, excludedNodes);
  }

  @Override
  public int countNumOfAvailableNodes(String scope, Collection<Node> excludedNodes) {
    return DFSNetworkTopologyWithAZ.count(azPath, scope,
        s -> super.countNumOfAvailableNodes(s, excludedNodes));
  }

  @Override
  public boolean contains(Node node) {
    return super.contains(node)
        && DFSNetworkTopologyWithAZ.narrow(azPath, node.getNetworkLocation()) != null;
  }

  @Override
  public int getNumOfLeaves() {
    return azPath == null ? super.getNumOfLeaves()
        : DFSNetworkTopologyWithAZ.countInAZ(this, azPath, false);
  }

  @Override
  public int getNumOfRacks() {
    return azPath == null ? super.getNumOfRacks()
        : DFSNetworkTopologyWithAZ.countInAZ(this, azPath, true);
  }
}
