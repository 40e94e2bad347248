/*
 * Narrows a NameNode topology to one availability zone at a time, and records each AZ that gains a
 * datanode. setAZ stores an AZ path, and every override then passes its scope through narrow. A
 * scope inside that AZ is used as is, the root scope becomes the AZ, and any other scope yields no
 * node or a count of 0. The static helpers hold this logic so that NetworkTopologyWithAZ narrows
 * the same way. The stored AZ holds for every later call until setAZ runs again, and null restores
 * whole-cluster answers.
 */
package org.apache.hadoop.hdfs.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.ToIntFunction;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeDescriptor;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager;
import org.apache.hadoop.net.InnerNode;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.net.NodeBase;

/**
 * The NameNode's topology, named by dfs.net.topology.impl. After {@link #setAZ(String)} the scopes
 * the placement policies choose in are narrowed to that AZ. The static members hold the narrowing
 * that {@link NetworkTopologyWithAZ} shares.
 */
public class DFSNetworkTopologyWithAZ extends DFSNetworkTopology implements AZTopology {

  /** The AZ the topology is narrowed to, as "/az1", or null for the whole cluster. */
  private volatile String azPath;

  @Override
  public void add(Node node) {
    super.add(node);
    // If super.add throws, the AZ is never registered. getAZPath yields the bare name, such as
    // "az1" for "/az1/rack1", whereas setAZ expects "/az1".
    AZExpressionManager.getInstance().addAZ(getAZPath(node));
  }

  @Override
  public List<String> getAZList() {
    return getAZList(this);
  }

  @Override
  public void setAZ(String azPath) {
    this.azPath = azPath;
  }

  @Override
  public List<Node> getChildren() {
    return getChildren(this);
  }

  @Override
  protected Node chooseRandom(String scope, String excludedScope,
      Collection<Node> excludedNodes) {
    // With azPath "/az1", scope "" becomes "/az1" and "/az1/rack2" passes unchanged. "/az2/rack1"
    // gives null, so the parent is never asked. excludedScope is passed on without narrowing.
    String inAZ = narrow(azPath, scope);
    return inAZ == null ? null : super.chooseRandom(inAZ, excludedScope, excludedNodes);
  }

  @Override
  Node chooseRandomWithStorageType(String scope, String excludedScope,
      Collection<Node> excludedNodes, StorageType type) {
    String inAZ = narrow(azPath, scope);
    return inAZ == null ? null
        : super.chooseRandomWithStorageType(inAZ, excludedScope, excludedNodes, type);
  }

  @Override
  public int countNumOfAvailableNodes(String scope, Collection<Node> excludedNodes) {
    return count(azPath, scope, s -> super.countNumOfAvailableNodes(s, excludedNodes));
  }

  @Override
  public boolean contains(Node node) {
    // A node the parent holds but that lies outside the chosen AZ, such as one on "/az2/rack1"
    // while narrowed to "/az1", is reported as absent.
    return super.contains(node) && narrow(azPath, node.getNetworkLocation()) != null;
  }

  @Override
  public int getNumOfLeaves() {
    return azPath == null ? super.getNumOfLeaves() : countInAZ(this, azPath, false);
  }

  @Override
  public int getNumOfRacks() {
    // With locations of the form /az/rack, the AZ node's children are its racks.
    return azPath == null ? super.getNumOfRacks() : countInAZ(this, azPath, true);
  }

  /** The AZ of a node: "/az1/rack1" gives "az1". */
  public static String getAZPath(Node node) {
    return getAZPath(node.getNetworkLocation());
  }

  /**
   * Example: "/az1/rack1" loses its leading separator to become "az1/rack1", then is cut before
   * the next separator, giving "az1". A location with no further separator, such as "/az1", comes
   * back whole as "az1".
   */
  public static String getAZPath(String location) {
    return StringUtils.substringBefore(
        StringUtils.removeStart(location, NodeBase.PATH_SEPARATOR_STR),
        NodeBase.PATH_SEPARATOR_STR);
  }

  /**
   * What scope stands for inside the AZ at azPath: the root scope "" is the AZ itself, and a scope
   * outside the AZ gives null, as it holds no node. A null azPath is the whole cluster. "/", asked
   * for when no AZ qualifies, names no AZ, so it holds no node either.
   */
  static String narrow(String azPath, String scope) {
    // Appending the separator keeps azPath "/az1" from matching a scope such as "/az10/rack1".
    if (azPath == null || scope.equals(azPath)
        || scope.startsWith(azPath + NodeBase.PATH_SEPARATOR_STR)) {
      return scope;
    }
    // With azPath "/", the length test fails, so even the root scope gives null and nothing is
    // chosen or counted.
    return scope.equals(NodeBase.ROOT) && azPath.length() > 1 ? azPath : null;
  }

  /** Counts in the AZ with counter, where a scope "~/az1/r1" leaves out that scope. */
  static int count(String azPath, String scope, ToIntFunction<String> counter) {
    // Example with azPath "/az1": scope "~/az1/rack1" counts "/az1" minus "/az1/rack1". Scope
    // "~/az2/rack1" leaves nothing to subtract, so the whole AZ is counted. A plain scope "/az2"
    // gives 0 without calling counter.
    boolean exclude = scope.startsWith("~");
    String inAZ = narrow(azPath, exclude ? NodeBase.ROOT : scope);
    if (inAZ == null) {
      return 0;
    }
    String excluded = exclude ? narrow(azPath, scope.substring(1)) : null;
    return counter.applyAsInt(inAZ) - (excluded == null ? 0 : counter.applyAsInt(excluded));
  }

  /** The racks, or else the datanodes, of the AZ at azPath. */
  static int countInAZ(NetworkTopology topology, String azPath, boolean racks) {
    String scope = narrow(azPath, NodeBase.ROOT);
    // getNode may find nothing or a leaf; the instanceof check turns both, like a null scope, into
    // 0.
    Node az = scope == null ? null : topology.getNode(scope);
    if (!(az instanceof InnerNode)) {
      return 0;
    }
    return racks ? ((InnerNode) az).getNumOfChildren() : ((InnerNode) az).getNumOfLeaves();
  }

  static List<String> getAZList(NetworkTopology topology) {
    List<String> azs = new ArrayList<>();
    // The AZs are the root's direct children in the current tree, in the root's order; the cast
    // takes the root to be an InnerNode.
    for (Node az : ((InnerNode) topology.getNode(NodeBase.ROOT)).getChildren()) {
      azs.add(az.getName());
    }
    return azs;
  }

  static List<Node> getChildren(NetworkTopology topology) {
    List<Node> children = new ArrayList<>();
    // Each call builds fresh InnerNodeWithAZ objects that only carry the AZ name and the leaves
    // under "/" plus that name; they are not put into the topology.
    for (String az : getAZList(topology)) {
      children.add(new InnerNodeWithAZ(az,
          topology.getLeaves(NodeBase.PATH_SEPARATOR_STR + az)));
    }
    return children;
  }

  /** An AZ as {@link AZTopology#getChildren()} gives it: named after the AZ, with its datanodes. */
  public static class InnerNodeWithAZ extends NodeBase {
    private final List<Node> datanodes;

    InnerNodeWithAZ(String name, List<Node> datanodes) {
      super(name, NodeBase.ROOT);
      this.datanodes = datanodes;
    }

    /** The remaining space of the AZ's datanodes. */
    public long getAvailableSpace() {
      // An AZ with no datanodes gives 0, and every leaf must be a DatanodeInfo or the cast fails.
      long space = 0;
      for (Node datanode : datanodes) {
        space += ((DatanodeInfo) datanode).getRemaining();
      }
      return space;
    }

    /** True when one of the AZ's datanodes is alive and in service. */
    public boolean isHealthy() {
      // Returns on the first live, in-service datanode. An empty AZ, or one whose datanodes are
      // all dead or out of service, is unhealthy.
      for (Node datanode : datanodes) {
        DatanodeDescriptor descriptor = (DatanodeDescriptor) datanode;
        if (descriptor.isAlive() && descriptor.isInService()) {
          return true;
        }
      }
      return false;
    }
  }
}
