/*
 * Stand-in for the host NameNode's BlockPlacementPolicy, the base class this plug-in extends.
 * That NameNode passes the file's xattrs and EC policy into placement; it cannot be had, so this
 * class takes the place of the hadoop-hdfs class of the same name on the class path. It holds what
 * the plug-in overrides or calls, and what hadoop-hdfs's inner policies use from their base.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockPlacementPolicy {
  public static final Logger LOG = LoggerFactory.getLogger(BlockPlacementPolicy.class);

  public static class NotEnoughReplicasException extends Exception {
    private static final long serialVersionUID = 1L;

    NotEnoughReplicasException(String msg) {
      super(msg);
    }
  }

  protected abstract void initialize(Configuration conf, FSClusterStats stats,
      NetworkTopology clusterMap, Host2NodesMap host2datanodeMap);

  public abstract DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosen, boolean returnChosenNodes,
      Set<Node> excludedNodes, long blocksize, BlockStoragePolicy storagePolicy,
      EnumSet<AddBlockFlag> flags);

  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, List<DatanodeDescriptor> favoredNodes,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {
    return chooseTarget(src, numOfReplicas, writer, new ArrayList<DatanodeStorageInfo>(
        numOfReplicas), false, excludedNodes, blocksize, storagePolicy, flags);
  }

  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, List<DatanodeDescriptor> favoredNodes,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
      Map<String, XAttr> xAttrs) {
    return chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize, favoredNodes,
        storagePolicy, flags);
  }

  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas, Node writer,
      Set<Node> excludedNodes, long blocksize, List<DatanodeDescriptor> favoredNodes,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
      Map<String, XAttr> xAttrs, ErasureCodingPolicy ecPolicy) {
    return chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize, favoredNodes,
        storagePolicy, flags);
  }

  public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas, Node writer,
      List<DatanodeStorageInfo> chosen, boolean returnChosenNodes, Set<Node> excludedNodes,
      long blocksize, BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
      Map<String, XAttr> xAttrs, boolean disableFallback, ErasureCodingPolicy ecPolicy) {
    return chooseTarget(srcPath, numOfReplicas, writer, chosen, returnChosenNodes,
        excludedNodes, blocksize, storagePolicy, flags);
  }

  /** A policy overrides this form or the 4-argument one; each hands on to the other. */
  public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs, int numOfReplicas) {
    // Hadoop declares this two-argument form abstract. Here it has a body, which passes block size
    // 0 and a null storage policy on to the four-argument form.
    return verifyBlockPlacement(locs, numOfReplicas, 0, null);
  }

  public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs, int numOfReplicas,
      long blockSize, BlockStoragePolicy storagePolicy) {
    return verifyBlockPlacement(locs, numOfReplicas);
  }

  public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs, int numOfReplicas,
      long blockSize, BlockStoragePolicy storagePolicy, Map<String, XAttr> xAttrs,
      boolean strictVerify, ErasureCodingPolicy ecPolicy) {
    return verifyBlockPlacement(locs, numOfReplicas, blockSize, storagePolicy);
  }

  public abstract List<DatanodeStorageInfo> chooseReplicasToDelete(
      Collection<DatanodeStorageInfo> availableReplicas,
      Collection<DatanodeStorageInfo> delCandidates, int expectedNumOfReplicas,
      List<StorageType> excessTypes, DatanodeDescriptor addedNode,
      DatanodeDescriptor delNodeHint);

  public List<DatanodeStorageInfo> chooseReplicasToDelete(
      Collection<DatanodeStorageInfo> availableReplicas,
      Collection<DatanodeStorageInfo> delCandidates, int expectedNumOfReplicas,
      List<StorageType> excessTypes, DatanodeDescriptor addedNode,
      DatanodeDescriptor delNodeHint, Map<String, XAttr> xAttrs,
      ErasureCodingPolicy ecPolicy) {
    return chooseReplicasToDelete(availableReplicas, delCandidates, expectedNumOfReplicas,
        excessTypes, addedNode, delNodeHint);
  }

  public abstract boolean isMovable(Collection<DatanodeInfo> candidates, DatanodeInfo source,
      DatanodeInfo target);

  public void close() {
  }

  public void addNode(DatanodeDescriptor node) {
  }

  public void removeNode(DatanodeDescriptor node) {
  }

  public void addNodeStat(DatanodeDescriptor node) {
  }

  public void subtractNodeStat(DatanodeDescriptor node) {
  }

  /**
   * Takes cur out of its rack's list, and out of moreThanOne or exactlyOne. A rack left with one
   * replica moves that replica from moreThanOne to exactlyOne.
   */
  public void adjustSetsWithChosenReplica(Map<String, List<DatanodeStorageInfo>> rackMap,
      List<DatanodeStorageInfo> moreThanOne, List<DatanodeStorageInfo> exactlyOne,
      DatanodeStorageInfo cur) {
    String rack = getRack(cur.getDatanodeDescriptor());
    List<DatanodeStorageInfo> storages = rackMap.get(rack);
    storages.remove(cur);
    if (storages.isEmpty()) {
      rackMap.remove(rack);
    }
    if (moreThanOne.remove(cur)) {
      if (storages.size() == 1) {
        // Hadoop adds the remaining replica to exactlyOne only if it was taken out of moreThanOne.
        // This stub adds it even when moreThanOne did not hold it.
        moreThanOne.remove(storages.get(0));
        exactlyOne.add(storages.get(0));
      }
    } else {
      exactlyOne.remove(cur);
    }
  }

  protected <T> DatanodeInfo getDatanodeInfo(T datanode) {
    // Hadoop first checks that the argument is a DatanodeInfo or a DatanodeStorageInfo and throws
    // IllegalArgumentException otherwise. This stub has no check, so any other type fails the cast
    // with ClassCastException.
    return datanode instanceof DatanodeStorageInfo
        ? ((DatanodeStorageInfo) datanode).getDatanodeDescriptor() : (DatanodeInfo) datanode;
  }

  protected String getRack(DatanodeInfo datanode) {
    return datanode.getNetworkLocation();
  }

  /**
   * Groups availableSet by rack into rackMap, then puts each candidate in moreThanOne when its rack
   * holds more than one replica, else in exactlyOne.
   */
  public <T> void splitNodesWithRack(Iterable<T> availableSet, Collection<T> candidates,
      Map<String, List<T>> rackMap, List<T> moreThanOne, List<T> exactlyOne) {
    for (T s : availableSet) {
      String rack = getRack(getDatanodeInfo(s));
      List<T> storages = rackMap.get(rack);
      if (storages == null) {
        storages = new ArrayList<>();
        rackMap.put(rack, storages);
      }
      storages.add(s);
    }
    for (T candidate : candidates) {
      if (rackMap.get(getRack(getDatanodeInfo(candidate))).size() > 1) {
        moreThanOne.add(candidate);
      } else {
        exactlyOne.add(candidate);
      }
    }
  }
}
