/*
 * Places, checks and trims block replicas across availability zones by following a per-file AZ
 * expression, and hands the work inside each zone to two inner placement policies, one for
 * replicated blocks and one for erasure-coded ones. The expression comes from the
 * system.az.expression xattr or, when that is absent, from a configured or generated default, and
 * is then sized to the block's replica count or EC unit count. Per-zone counts of existing
 * replicas are compared with the expression to find shortfalls for placement and checking, and
 * surpluses for deletion. Before each inner call, setAZ is called on the topology the inner
 * policies share, so it must come right before the call it steers.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.AddBlockFlag;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.net.AZTopology;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ.InnerNodeWithAZ;
import org.apache.hadoop.hdfs.net.NetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DataCenterPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DistributedAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.ExpressionType;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.LocalAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneRandomAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager.PolicyType;
import org.apache.hadoop.io.erasurecode.ErasureCodeConstants;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Overloads without xattrs or an EC policy have no expression to follow, so they forward unchanged
 * to the replication delegate; the overloads that take xattrs split the work by zone.
 */
public class BlockPlacementPolicyWithAZExpression extends BlockPlacementPolicy {

  /**
   * Topology passed to both inner policies in initialize, so the AZ set on it with setAZ is state
   * they share; every per-zone call below sets it first.
   */
  private AZTopology clusterMap;

  /**
   * Inner policy for replicated blocks, for every overload without xattrs, and for isMovable; its
   * class comes from dfs.az.block.replicator.classname.
   */
  private BlockPlacementPolicy azInternalReplicationPolicy;

  /**
   * Inner policy for erasure-coded blocks; it also gets every node add, remove and stat update, so
   * its view keeps pace with the replication policy's.
   */
  private BlockPlacementPolicy azInternalECPolicy;

  /**
   * Generated default expression string, null until first needed, then built once from the
   * manager's AZ list and reused.
   */
  private String defaultAZExpression;

  /**
   * Value of dfs.namenode.default.expression, read in initialize; when it is non-empty it is tried
   * before the generated default.
   */
  private String configuredDefaultAZExpression;


  /**
   * Source of the zone picks in getRandomAZ.
   */
  private Random rand = new Random();

  /**
   * There are two setups. With no host map (the balancer and mover case named in the message), the
   * topology may be null or a NetworkTopologyWithAZ. With a host map, it must be a
   * DFSNetworkTopologyWithAZ, and the EC placement class key must be unset or name this class. In
   * either case the topology becomes clusterMap and is handed to both inner policies.
   */
  @Override
  protected void initialize(Configuration conf, FSClusterStats stats,
      NetworkTopology topo, Host2NodesMap host2datanodeMap) {
    if (host2datanodeMap == null) {
      if (null != topo && !(topo instanceof NetworkTopologyWithAZ)) {
        throw new IllegalArgumentException(
            "Configured cluster topology should be " + NetworkTopologyWithAZ.class
                .getName() + " for balancer and mover");
      }
      clusterMap = (AZTopology) topo;
      initializeAZInternalPolicy(conf, stats, null, topo);
    } else {
      if (!(topo instanceof DFSNetworkTopologyWithAZ)) {
        throw new IllegalArgumentException(
            "Configured cluster topology should be " + DFSNetworkTopologyWithAZ.class
                .getName());
      }
      clusterMap = (AZTopology) topo;
      Class<?> bppEC = conf.getClass(DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_KEY, null);
      if ((bppEC != null) && !BlockPlacementPolicyWithAZExpression.class.getName()
          .equals(bppEC.getName())) {
        throw new IllegalArgumentException(
            "Disaster recovery policy is enabled, please configure "
                + DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_KEY + " with "
                + BlockPlacementPolicyWithAZExpression.class.getName());
      }
      // Extends the xattr list in conf before the inner policies are built from the same conf, so
      // they read the extended list.
      setXAttributeForAZExpression(conf);
      initializeAZInternalPolicy(conf, stats, host2datanodeMap, topo);
    }
    // Read in both setups; a missing or empty value leaves only the generated default.
    configuredDefaultAZExpression = conf.get("dfs.namenode.default.expression");
  }

  /**
   * With no xattrs there is no expression to read, so the request goes unchanged to the
   * replication policy.
   */
  @Override
  public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosen, boolean returnChosenNodes,
      Set<Node> excludedNodes, long blocksize,
      final BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags) {
    return azInternalReplicationPolicy
        .chooseTarget(srcPath, numOfReplicas, writer, chosen, returnChosenNodes,
            excludedNodes, blocksize, storagePolicy, flags);
  }

  /**
   * Forwarded unchanged to the replication policy, like the overload above.
   */
  @Override
  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
      Node writer, Set<Node> excludedNodes, long blocksize,
      List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
      EnumSet<AddBlockFlag> flags) {
    return azInternalReplicationPolicy
        .chooseTarget(src, numOfReplicas, writer, excludedNodes, blocksize,
            favoredNodes, storagePolicy, flags);
  }

  /**
   * Places a new block's targets in three steps: build the sized expression, then either put every
   * target in one zone or fill the expression's zone policies one by one. If fewer targets than
   * the expression's minimum are found, or building the expression fails, a warning is logged and
   * an empty array is returned instead of throwing.
   */
  @Override
  DatanodeStorageInfo[] chooseTarget(String src, int numOfReplicas,
      Node writer, Set<Node> excludedNodes, long blocksize,
      List<DatanodeDescriptor> favoredNodes, BlockStoragePolicy storagePolicy,
      EnumSet<AddBlockFlag> flags, Map<String, XAttr> xAttrs,
      ErasureCodingPolicy ecPolicy) {
    try {
      ExpressionType blockType = getBlockType(ecPolicy);
      BlockPlacementPolicy bppPolicy =
          blockType == ExpressionType.EC ? azInternalECPolicy : azInternalReplicationPolicy;
      // The AZ list is only used inside getReplicaForAZs, for EC validation and for sizing the
      // default expression.
      List<String> azList = clusterMap.getAZList();
      AZExpression expression =
          getReplicaForAZs(src, xAttrs, blockType, numOfReplicas, ecPolicy, azList);
      // The first zone policy decides the mode. When it is a one-AZ kind, only it is used and the
      // rest of the list is ignored; other kinds are walked in addChosen.
      DataCenterPolicy azPolicy = expression.getPolicy().get(0);
      List<DatanodeStorageInfo> chosen = new ArrayList<>();
      if (azPolicy instanceof OneAZPolicy) {
        // The zone with the most space is worked out on every call, not cached.
        clusterMap.setAZ("/" +getAZWithMaxSpace());
        DatanodeStorageInfo[] chooseTarget = bppPolicy
            .chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
                favoredNodes, storagePolicy, flags, xAttrs);
        chosen.addAll(Arrays.asList(chooseTarget));
      } else if (azPolicy instanceof OneRandomAZPolicy) {
        // A healthy zone drawn at random; when no zone is healthy, getRandomAZ returns an empty
        // name and the AZ is set to "/" alone.
        clusterMap.setAZ("/"+getRandomAZ());
        DatanodeStorageInfo[] chooseTarget = bppPolicy
            .chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
                favoredNodes, storagePolicy, flags, xAttrs);
        chosen.addAll(Arrays.asList(chooseTarget));
      } else {
        addChosen(src, writer, excludedNodes, blocksize, favoredNodes, storagePolicy, flags,
            xAttrs, bppPolicy, expression, chosen);
      }
      // Partial results are accepted as long as they reach the expression's minimum; targets from
      // policies that found nodes are kept even when others found none.
      if (chosen.size() < expression.getMinReplica()) {
        throw new NotEnoughReplicasException(
            "Failed to find minimum replica for file " + src);
      }
      // The targets gathered across zones are passed with the writer to the manager's
      // shortPipeline, and its result is returned.
      return AZExpressionManager.getInstance().shortPipeline(
          chosen, writer);

    } catch (NotEnoughReplicasException | ExecutionException | IOException e) {
      LOG.warn("Failed to choose target", e);

      return new DatanodeStorageInfo[0];
    }
  }

  /**
   * Walks every zone policy in order and appends what each one finds to chosen. A policy that
   * finds nothing in its own zone tries its fallback AZs. The same excludedNodes set object is
   * passed to every inner call.
   */
  private void addChosen(String src, Node writer, Set<Node> excludedNodes,
      long blocksize, List<DatanodeDescriptor> favoredNodes,
      BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
      Map<String, XAttr> xAttrs, BlockPlacementPolicy bppPolicy,
      AZExpression expression, List<DatanodeStorageInfo> chosen) {
    for (int i = 0; i < expression.getPolicy().size(); i++) {
      DataCenterPolicy azPolicy = expression.getPolicy().get(i);
      DatanodeStorageInfo[] chooseTarget;
      // A local-zone policy uses the writer's AZ when a writer is known; every other case reads
      // the zone name from the policy as a DistributedAZPolicy.
      if (azPolicy instanceof LocalAZPolicy && writer != null) {
        clusterMap.setAZ("/" +DFSNetworkTopologyWithAZ.getAZPath(writer));
        chooseTarget = bppPolicy
            .chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
                favoredNodes, storagePolicy, flags, xAttrs);
      } else {
        clusterMap.setAZ("/"+
            ((DistributedAZPolicy) azPolicy).getAZName());
        chooseTarget = bppPolicy
            .chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
                favoredNodes, storagePolicy, flags, xAttrs);
      }
      if (chooseTarget.length == 0) {
        // Try the fallback AZs in order until one yields targets.
        for (String az : azPolicy.getFallbackAZ()) {
          String azName;
          // Two reserved tokens pick a zone at run time: the one with the most space, or a random
          // healthy one. Any other fallback entry is taken as a zone name.
          if (az.equals(PolicyType.ONE_AZ.toString())) {
            azName = "/"+ getAZWithMaxSpace();
          } else if (az.equals(PolicyType.ONE_RANDOM_AZ.toString())) {
            azName =  "/"+ getRandomAZ();
          } else {
            azName =  "/"+ az;
          }
          clusterMap.setAZ(azName);
          chooseTarget = bppPolicy
              .chooseTarget(src, azPolicy.getReplicaCount(), writer, excludedNodes, blocksize,
                  favoredNodes, storagePolicy, flags, xAttrs);
          if (chooseTarget.length != 0) {
            break;
          }
        }
      }
      // A policy that got nothing from its zone or from any fallback adds nothing; the caller's
      // minimum check decides whether that fails the request.
      if (chooseTarget.length != 0)
        chosen.addAll(Arrays.asList(chooseTarget));
    }
  }

  /**
   * Adds replicas to a block that already has some (chosen). The expression is sized for the full
   * count, existing replicas are subtracted zone by zone, and only the shortfall is requested,
   * zone by zone, until numOfReplicas is used up. For REP with 2 chosen and 1 more asked, the
   * expression is sized for 3; for EC it is always sized for data plus parity units.
   */
  @Override
  public DatanodeStorageInfo[] chooseTarget(String srcPath, int numOfReplicas,
      Node writer, List<DatanodeStorageInfo> chosen, boolean returnChosenNodes,
      Set<Node> excludedNodes, long blocksize,
      final BlockStoragePolicy storagePolicy, EnumSet<AddBlockFlag> flags,
      Map<String, XAttr> xAttrs, boolean disableFallback,
      ErasureCodingPolicy ecPolicy) {
    ExpressionType blockType = getBlockType(ecPolicy);
    List<DatanodeStorageInfo> chooseTarget = new ArrayList<>(numOfReplicas);
    try {
      BlockPlacementPolicy bppPolicy =
          blockType == ExpressionType.EC ? azInternalECPolicy : azInternalReplicationPolicy;
      // The local AZ is read from the file's xattrs and stands in for any LocalAZPolicy when
      // existing replicas are counted.
      String localAZ = AZExpressionManager.getInstance().getLocalAZ(xAttrs);
      List<String> azList = clusterMap.getAZList();
      int rep = (blockType == ExpressionType.REP) ?
          numOfReplicas + chosen.size() :
          ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits();
      AZExpression expression =
          getReplicaForAZs(srcPath, xAttrs, blockType, rep, ecPolicy, azList);
      Map<String, Integer> replicaAvailable = getAvailableReplicaForAZ(chosen);
      Map<String, Integer> requiredReplica =
          minRequiredReplica(replicaAvailable, expression, localAZ, 0);
      // HashMap iteration order decides which zone is served first when numOfReplicas runs out
      // before all shortfalls are met.
      for (Entry<String, Integer> azEntry : requiredReplica.entrySet()) {
        String azName =  "/"+ azEntry.getKey();
        clusterMap.setAZ(azName);
        int azReqRep = azEntry.getValue();
        // The AZ's requirement is requested, up to what is still being asked for. For example,
        // with azReqRep 3 and numOfReplicas 2 this asks for 2, and with azReqRep 1 it asks for 1.
        int numRep = azReqRep > numOfReplicas ? numOfReplicas : azReqRep;
        // Only the chosen replicas in this zone are passed on, so the inner call sees just this
        // zone's existing replicas.
        List<DatanodeStorageInfo> azChosen = chosenInAZ(chosen, azName, new ArrayList<>());
        DatanodeStorageInfo[] targets = bppPolicy
            .chooseTarget(srcPath, numRep, writer, azChosen, returnChosenNodes, excludedNodes,
                blocksize, storagePolicy, flags, xAttrs, disableFallback, ecPolicy);
        // The remaining request drops by however many storages the inner call returned, and the
        // loop moves on to the next zone.
        numOfReplicas -= targets.length;
        chooseTarget.addAll(Arrays.asList(targets));
        if (numOfReplicas <= 0) {
          break;
        }
      }
    } catch (NotEnoughReplicasException | ExecutionException | IOException e) {
      LOG.warn("Failed to choose target", e);
      return new DatanodeStorageInfo[0];
    }
    // Existing replicas are appended after the new ones, skipping any the inner calls already
    // returned, so no storage appears twice.
    if (returnChosenNodes) {
      for (DatanodeStorageInfo storage : chosen) {
        if (!chooseTarget.contains(storage)) {
          chooseTarget.add(storage);
        }
      }
    }
    return chooseTarget.toArray(new DatanodeStorageInfo[0]);
  }

  /**
   * Appends to azChosen the storages whose datanode network location starts with the given zone
   * path, and returns that list.
   */
  private List<DatanodeStorageInfo> chosenInAZ(List<DatanodeStorageInfo> chosen, String azName,
      List<DatanodeStorageInfo> azChosen) {
    for (DatanodeStorageInfo node : chosen) {
      if (node.getDatanodeDescriptor().getNetworkLocation().startsWith(azName)) {
        azChosen.add(node);
      }
    }
    return azChosen;
  }

  /**
   * Checks a block against its expression. Placement counts as met when no zone has a shortfall,
   * or when the replicas counted toward the expression equal numOfReplicas, which triggers the
   * clear step. A failure while building the expression is reported through the status message
   * instead of thrown; the null source path only shows up in the text of an EC validation error.
   */
  @Override
  public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs,
      int numOfReplicas, long blockSize, BlockStoragePolicy storagePolicy,
      Map<String, XAttr> xAttrs, boolean strictVerify, ErasureCodingPolicy ecPolicy) {
    ExpressionType blockType = getBlockType(ecPolicy);
    List<String> azList = clusterMap.getAZList();
    try {
      AZExpression expression =
          getReplicaForAZs(null, xAttrs, blockType, numOfReplicas, ecPolicy, azList);
      Map<String, Integer> replicaAvailable = getAvailableReplicaForAZ(locs);
      Map<String, Integer> requiredReplica = minRequiredReplica(replicaAvailable, expression,
          AZExpressionManager.getInstance().getLocalAZ(xAttrs), numOfReplicas);
      return new BlockPlacementStatusWithAZ(requiredReplica, requiredReplica.isEmpty(), locs.length,
          expression.getMinReplica());
    } catch (NotEnoughReplicasException | ExecutionException | IOException e) {
      return new BlockPlacementStatusWithAZ(e.getMessage());
    }
  }

  /**
   * Forwarded unchanged to the replication policy; the zone-aware overload below needs xattrs.
   */
  @Override
  public List<DatanodeStorageInfo> chooseReplicasToDelete(
      Collection<DatanodeStorageInfo> availableReplicas,
      Collection<DatanodeStorageInfo> delCandidates, int expectedNumOfReplicas,
      List<StorageType> excessTypes, DatanodeDescriptor addedNode,
      DatanodeDescriptor delNodeHint) {
    return azInternalReplicationPolicy
        .chooseReplicasToDelete(availableReplicas, delCandidates,
            expectedNumOfReplicas, excessTypes, addedNode, delNodeHint);
  }

  /**
   * Trims excess replicas zone by zone. After the expression's needs are subtracted, each zone
   * that still has a surplus and holds a deletion candidate, or the delete hint's node, is handed
   * to the inner policy with only that zone's replicas. Zones not named in the expression keep
   * their full count as surplus. Any failure returns an empty list.
   */
  @Override
  public List<DatanodeStorageInfo> chooseReplicasToDelete(
      Collection<DatanodeStorageInfo> availableReplicas,
      Collection<DatanodeStorageInfo> delCandidates, int expectedNumOfReplicas,
      List<StorageType> excessTypes, DatanodeDescriptor addedNode,
      DatanodeDescriptor delNodeHint, Map<String, XAttr> xAttrs,
      ErasureCodingPolicy ecPolicy) {
    ExpressionType blockType = getBlockType(ecPolicy);
    try {
      List<String> azList = clusterMap.getAZList();
      AZExpression expression = getReplicaForAZs(null, xAttrs, blockType,
          expectedNumOfReplicas, ecPolicy, azList);
      BlockPlacementPolicy bppPolicy =
          blockType == ExpressionType.EC ? azInternalECPolicy : azInternalReplicationPolicy;
      Map<String, Integer> replicaAvailable = getAvailableReplicaForAZ(availableReplicas);
      // Reduces replicaAvailable to the per-AZ surplus over the expression.
      minRequiredReplica(replicaAvailable, expression,
          AZExpressionManager.getInstance().getLocalAZ(xAttrs), 0);
      List<DatanodeStorageInfo> toDelete = new ArrayList<>();
      for (Entry<String, Integer> azEntry : replicaAvailable.entrySet()) {
        // Zones with no surplus are left alone.
        if(azEntry.getValue() < 1) {
          continue;
        }
        String azName = "/"+ azEntry.getKey();
        List<DatanodeStorageInfo> availableReplicasInAZ = new ArrayList<>();
        for (DatanodeStorageInfo storage : availableReplicas) {
          if (storage.getDatanodeDescriptor().getNetworkLocation().startsWith(azName)) {
            availableReplicasInAZ.add(storage);
          }
        }
        List<DatanodeStorageInfo> delCandidatesForAZ = new ArrayList<>();
        for (DatanodeStorageInfo storage : delCandidates) {
          if (storage.getDatanodeDescriptor().getNetworkLocation().startsWith(azName)) {
            delCandidatesForAZ.add(storage);
          }
        }
        // The zone is skipped when no deletion candidate lies in it, unless the delete hint's node
        // is in this zone.
        if(delCandidatesForAZ.size() <= 0 && !(delNodeHint!=null && DFSNetworkTopologyWithAZ.getAZPath(
            delNodeHint).equals(azEntry.getKey()))){
          continue;
        }

        // Expected count passed to the inner policy. For REP it is the replicas in the zone minus
        // the surplus, so 3 replicas with a surplus of 2 passes 1; EC always passes 1.
        int repl = (blockType == ExpressionType.REP) ?
            availableReplicasInAZ.size() - azEntry.getValue() : 1;
        // Set just before the inner call so the shared topology points at this zone.
        clusterMap.setAZ(azName);
        List<DatanodeStorageInfo> toDeleteInAZ =
            bppPolicy.chooseReplicasToDelete(availableReplicasInAZ, delCandidatesForAZ, repl,
                excessTypes, addedNode, delNodeHint);
        // A null result from the inner policy adds nothing.
        if (toDeleteInAZ != null) {
          toDelete.addAll(toDeleteInAZ);
        }
      }
      return toDelete;
    } catch (NotEnoughReplicasException | ExecutionException | IOException e) {
      LOG.warn("Failed to choose target", e);
      return new ArrayList<>(0);
    }
  }

  /**
   * Moves across zones are refused; within one zone the replication policy decides. Zones are
   * compared by the AZ path of each network location, using StringUtils.equals, which treats two
   * nulls as equal.
   */
  @Override
  public boolean isMovable(Collection<DatanodeInfo> candidates,
      DatanodeInfo source, DatanodeInfo target) {
    String sourceAz = DFSNetworkTopologyWithAZ.getAZPath(source.getNetworkLocation());
    String targetAz = DFSNetworkTopologyWithAZ.getAZPath(target.getNetworkLocation());
    if (StringUtils.equals(targetAz, sourceAz)) {
      return azInternalReplicationPolicy.isMovable(candidates, source, target);
    }
    return false;
  }

  /**
   * Closes both inner policies before the base class.
   */
  @Override
  public void close() {
    azInternalECPolicy.close();
    azInternalReplicationPolicy.close();
    super.close();
  }

  /**
   * Forwarded unchanged to the replication policy; with no xattrs, no expression is checked.
   */
  @Override
  public BlockPlacementStatus verifyBlockPlacement(DatanodeInfo[] locs,
      int numOfReplicas, long blockSize, BlockStoragePolicy storagePolicy) {
    return azInternalReplicationPolicy
        .verifyBlockPlacement(locs, numOfReplicas, blockSize, storagePolicy);
  }

  /**
   * Returns the name of the child with the most available space, keeping the first one on a tie.
   * Starting at -1 lets a zone with zero space still be picked. With no children the name is
   * empty, so callers set the AZ to "/" alone.
   */
  private String getAZWithMaxSpace() {
    List<Node> children = clusterMap.getChildren();
    double maxSpace = -1;
    Node az = null;
    for (Node n : children) {
      InnerNodeWithAZ node = (InnerNodeWithAZ) n;
      if (maxSpace < node.getAvailableSpace()) {
        maxSpace = node.getAvailableSpace();
        az = n;
      }
    }
    return az == null ? "" : az.getName();
  }

  /** Picks a random healthy AZ, or returns an empty name if none is healthy. */
  private String getRandomAZ() {
    // Works on a copy, so dropping unhealthy zones leaves the topology's list untouched. Each draw
    // either returns a zone or removes one, so the loop ends after at most one draw per zone.
    List<Node> children = new ArrayList<>();
    children.addAll(clusterMap.getChildren());
    Node az = null;
    while (children.size() > 0) {
      az = children.get(rand.nextInt(children.size()));
      InnerNodeWithAZ node = (InnerNodeWithAZ) az;
      if (node.isHealthy()) {
        return az.getName();
      }
      children.remove(az);
    }
    return "";
  }

  /**
   * Returns each zone's shortfall of existing replicas against the expression. As a side effect it
   * lowers replicaAvailable to what each charged zone has left over. When the first policy is a
   * one-AZ kind, only the zone with the most replicas is charged; otherwise each zone policy is
   * charged in turn.
   */
  private Map<String, Integer> minRequiredReplica(
      Map<String, Integer> replicaAvailable, AZExpression expression,
      String localAZ, int requiredRep) {
    int totalAvailable = 0;
    Map<String, Integer> replicaDiff = new HashMap<>();
    DataCenterPolicy azPolicy = expression.getPolicy().get(0);
    if (azPolicy instanceof OneAZPolicy || azPolicy instanceof OneRandomAZPolicy) {
      return getMinRequiredRepForOneAZ(azPolicy, replicaDiff, replicaAvailable);
    } else {
     return getMinRequiredRep(replicaAvailable, expression, localAZ, requiredRep, totalAvailable,
          replicaDiff);
    }
  }

  /**
   * Example: az1 needs 2 and az2 needs 1, with existing {az1:1, az2:3}. For az1 the shortfall is
   * 1, 0 is left and 1 is counted. For az2, 3 covers 1, leaving 2, and 1 is counted. The result is
   * {az1:1} with a total of 2, and replicaAvailable ends as {az1:0, az2:2}. With requiredRep 2 the
   * total matches, so the result is cleared.
   */
  private Map<String, Integer> getMinRequiredRep(Map<String, Integer> replicaAvailable,
      AZExpression expression, String localAZ, int requiredRep, int totalAvailable,
      Map<String, Integer> replicaDiff) {
    for (int i = 0; i < expression.getPolicy().size(); i++) {
      DataCenterPolicy azPolicy = expression.getPolicy().get(i);
      String azName = getPolicyAZName(localAZ, azPolicy);
      Integer existingReplica = replicaAvailable.get(azName);
      // The policy's own zone holds no replicas. With no fallbacks, its whole count becomes the
      // shortfall. Otherwise each fallback is tried in order, and the first zone that holds
      // replicas is charged instead. A reserved one-AZ token ends the whole walk by charging the
      // fullest zone, which skips later policies and the clear step.
      if (existingReplica == null) {
        if(azPolicy.getFallbackAZ().isEmpty()){
          replicaDiff.put(azName, azPolicy.getReplicaCount());
        }
        boolean foundFallback = false;
        for (String fallbackAZ : azPolicy.getFallbackAZ()) {
          if(fallbackAZ.equals(PolicyType.ONE_AZ.toString()) || fallbackAZ
              .equals(PolicyType.ONE_RANDOM_AZ.toString())){
            return getMinRequiredRepForOneAZ(azPolicy, replicaDiff, replicaAvailable);
          }
          if (updateDiff(replicaAvailable, fallbackAZ, replicaDiff, azPolicy)) {
            foundFallback = true;
            break;
          }
        }
        checkFoundFallback(replicaDiff, azPolicy, azName, foundFallback);
      }
      // Only a policy whose own zone held replicas adds to totalAvailable, capped at the policy's
      // count; a zone reached through a fallback is charged but not counted.
      totalAvailable = chargeExistingAZ(replicaAvailable, totalAvailable, replicaDiff, azPolicy,
          azName, existingReplica);
    }
    clearReplicaDiff(requiredRep, totalAvailable, replicaDiff);
    return replicaDiff;
  }


  /**
   * Does nothing for a zone with no replicas and returns totalAvailable unchanged in that case.
   */
  private int chargeExistingAZ(Map<String, Integer> replicaAvailable, int totalAvailable,
      Map<String, Integer> replicaDiff, DataCenterPolicy azPolicy, String azName,
      Integer existingReplica) {
    if (existingReplica != null) {
      updateDiff(replicaAvailable, azName, replicaDiff, azPolicy);
      totalAvailable = updateTotalAvailable(totalAvailable, azPolicy, existingReplica);
    }
    return totalAvailable;
  }

  /**
   * Clears the shortfalls when the replicas counted toward the expression equal a positive
   * requiredRep; callers that pass 0 never clear.
   */
  private void clearReplicaDiff(int requiredRep, int totalAvailable, Map<String,
      Integer> replicaDiff) {
    if (requiredRep > 0 && totalAvailable == requiredRep) {
      replicaDiff.clear();
    }
  }

  /**
   * A LocalAZPolicy maps to the local AZ from the xattrs; every other policy is read as a
   * DistributedAZPolicy for its named zone.
   */
  private String getPolicyAZName(String localAZ, DataCenterPolicy azPolicy) {
    String azName;
    if (azPolicy instanceof LocalAZPolicy) {
      azName = localAZ;
    } else {
      azName = ((DistributedAZPolicy) azPolicy).getAZName();
    }
    return azName;
  }

  /**
   * Adds the smaller of the existing count and the policy count: 1 existing against a count of 2
   * adds 1, and 5 against 2 adds 2.
   */
  private int updateTotalAvailable(int totalAvailable, DataCenterPolicy azPolicy,
      Integer existingReplica) {
    if (existingReplica < azPolicy.getReplicaCount()) {
      totalAvailable += existingReplica;
    } else {
      totalAvailable += azPolicy.getReplicaCount();
    }
    return totalAvailable;
  }

  /**
   * When no fallback zone held replicas, the policy's full count is charged as a shortfall to its
   * own zone.
   */
  private void checkFoundFallback(Map<String, Integer> replicaDiff,
      DataCenterPolicy azPolicy, String azName, boolean foundFallback) {
    if (!foundFallback) {
      replicaDiff.put(azName, azPolicy.getReplicaCount());
    }
  }

  /**
   * Charges one policy against a zone. A zone that falls short adds the gap to any shortfall
   * already recorded for it and is drained to 0; a zone that covers the policy keeps the excess.
   * For example, a count of 2 against 1 existing records 1 and sets the zone to 0, while a count
   * of 2 against 5 leaves 3. Returns false and changes nothing when the zone has no entry.
   */
  private boolean updateDiff(Map<String, Integer> replicaAvailable, String azName,
      Map<String, Integer> replicaDiff, DataCenterPolicy azPolicy) {
    Integer existingReplica = replicaAvailable.get(azName);
    if (existingReplica == null) {
      return false;
    }
    if (existingReplica < azPolicy.getReplicaCount()) {
      Integer diff = replicaDiff.get(azName);
      if (diff != null) {
        replicaDiff.put(azName, diff + (azPolicy.getReplicaCount() - existingReplica));
      } else {
        replicaDiff.put(azName, azPolicy.getReplicaCount() - existingReplica);
      }
      replicaAvailable.put(azName, 0);
    } else {
      replicaAvailable.put(azName, existingReplica - azPolicy.getReplicaCount());
    }
    return true;
  }

  /**
   * Charges a one-AZ policy to the zone holding the most replicas, taking the first seen in
   * HashMap order on a tie. For example, a count of 3 with {a:2, b:1} records {a:1} and sets a to
   * 0, while a count of 1 leaves a at 1. An empty map gives an empty result.
   */
  private Map<String, Integer> getMinRequiredRepForOneAZ(DataCenterPolicy azPolicy,
      Map<String, Integer> replicaDiff, Map<String, Integer> replicaAvailable) {
    Entry<String, Integer> azWithReplica = null;
    for (Entry<String, Integer> entry : replicaAvailable.entrySet()) {
      if (azWithReplica == null || azWithReplica.getValue() < entry.getValue()) {
        azWithReplica = entry;
      }
    }
    if (azWithReplica != null) {
      int existingReplica = azWithReplica.getValue();
      if (azPolicy.getReplicaCount() > existingReplica) {
        replicaDiff.put(azWithReplica.getKey(), azPolicy.getReplicaCount() - existingReplica);
        replicaAvailable.put(azWithReplica.getKey(), 0);
      } else {
        replicaAvailable.put(azWithReplica.getKey(), existingReplica - azPolicy.getReplicaCount());
      }
    }
    return replicaDiff;
  }

  /**
   * Counts replicas per AZ path of each storage's datanode; for example, two in a and one in b
   * gives {a:2, b:1}.
   */
  private Map<String, Integer> getAvailableReplicaForAZ(
      Collection<DatanodeStorageInfo> chosen) {
    Map<String, Integer> azs = new HashMap<>();
    for (DatanodeStorageInfo dn : chosen) {
      String az = DFSNetworkTopologyWithAZ.getAZPath(dn.getDatanodeDescriptor());
      azs.put(az, azs.containsKey(az) ? azs.get(az) + 1 : 1);
    }
    return azs;
  }

  /**
   * The same count for a node array, used with the locations passed to verifyBlockPlacement.
   */
  private Map<String, Integer> getAvailableReplicaForAZ(Node[] chosen) {
    Map<String, Integer> azs = new HashMap<>();
    for (Node dn : chosen) {
      String az = DFSNetworkTopologyWithAZ.getAZPath(dn);
      azs.put(az, azs.containsKey(az) ? azs.get(az) + 1 : 1);
    }
    return azs;
  }

  /**
   * Resolves and sizes the expression for one block. It uses the xattr expression when present,
   * else the default, and takes the first entry whose type matches the block type; when none
   * matches, the default is used. The counts are then raised to cover numOfReplicas for REP, or
   * data plus parity units for EC.
   */
  private AZExpression getReplicaForAZs(String src, Map<String, XAttr> xAttrs,
      ExpressionType blockType, int numOfReplicas, ErasureCodingPolicy ecPolicy,
      List<String> azList)
      throws NotEnoughReplicasException, ExecutionException, IOException {
    AZExpression expObj = null;
    String expression = getAZExpression(xAttrs);
    List<AZExpression> azExpressionObject = new ArrayList<>();
    if (expression == null) {
      azExpressionObject
          .add(handleDefaultExpression(src, xAttrs, blockType, numOfReplicas, ecPolicy, azList));
    } else {
      azExpressionObject = AZExpressionManager.getInstance().getAZExpressionObject(expression);
    }

    // resetCurrentReplica is called on the selected entry before any count is added to it.
    for (AZExpression exp : azExpressionObject) {
      if (exp.getType().equals(blockType)) {
        expObj = exp;
        expObj.resetCurrentReplica();
        break;
      }
    }
    expObj = resetReplica(blockType, expObj, azExpressionObject);
    if (expObj == null) {
      expObj = handleDefaultExpression(src, xAttrs, blockType, numOfReplicas, ecPolicy, azList);
      expObj.resetCurrentReplica();
    }
    // One-AZ expressions skip the per-AZ sizing below and are scaled to the whole block in
    // sizeOneAZPolicy.
    if(expObj.getPolicy().get(0) instanceof OneAZPolicy
        || (expObj.getPolicy().get(0) instanceof OneRandomAZPolicy)){
      DataCenterPolicy policy = expObj.getPolicy().get(0);
      sizeOneAZPolicy(blockType, numOfReplicas, ecPolicy, policy);
      return expObj;
    }
    switch (blockType) {
      case EC:
        // The EC expression is filled in maxBlock-sized shares, policy by policy. For example, 9
        // blocks over 3 policies with maxBlock 3 gives each policy 3 and leaves nothing over. A
        // last share smaller than maxBlock gets only the blocks left.
        int maxBlock = validateECPolicy(src, ecPolicy, expObj.getPolicy().size());

        numOfReplicas = ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits();
        int i = 0;
        while (i < expObj.getPolicy().size() && numOfReplicas > 0) {
          expObj.getPolicy().get(i).incrementReplicaCount(Math.min(maxBlock, numOfReplicas));
          numOfReplicas -= maxBlock;
          i++;
        }
        // A leftover only arises with a single policy, where validateECPolicy skips its check.
        // With 6 data and 3 parity units, the one policy gets 3 in the loop, and
        // distributeRemaining adds the other 6, for 9.
        distributeRemaining(numOfReplicas, expObj);
        break;
      case REP:
        // isStrict stays true only if every policy visited is strict, and only then is the
        // uncovered remainder left unassigned. For example, 3 replicas over two policies of 1 each
        // leaves 1, which updatePolicy gives to a non-strict policy.
        boolean isStrict = true;
        for (int i1 = 0; i1 < expObj.getPolicy().size() && numOfReplicas > 0; i1++) {
          DataCenterPolicy dataCenterPolicy = expObj.getPolicy().get(i1);
          numOfReplicas -= dataCenterPolicy.getReplicaCount();
          isStrict = updateStrict(isStrict, dataCenterPolicy);
        }
        updatePolicy(numOfReplicas, expObj, isStrict);
        break;
      default:
        throw new IllegalArgumentException("Invalid replication policy");
    }

    return expObj;
  }

  /**
   * EC adds all data plus parity units to the single zone. REP raises a non-strict count up to
   * numOfReplicas: a count of 1 with 3 replicas adds 2, and a count of 4 adds 0. A strict count is
   * kept as written.
   */
  private void sizeOneAZPolicy(ExpressionType blockType, int numOfReplicas,
      ErasureCodingPolicy ecPolicy, DataCenterPolicy policy) {
    switch (blockType) {
      case EC:
        policy.incrementReplicaCount(ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits());
        break;
      case REP:
        if(!policy.isStrict()){
          policy.incrementReplicaCount(policy.getReplicaCount() > numOfReplicas ? 0
              : numOfReplicas - policy.getReplicaCount());
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid replication policy");
    }
  }

  /**
   * Picks and resets the first entry of the block type, returning expObj unchanged when none
   * matches.
   */
  private AZExpression resetReplica(ExpressionType blockType, AZExpression expObj,
      List<AZExpression> azExpressionObject) {
    for (AZExpression exp : azExpressionObject) {
      if (exp.getType().equals(blockType)) {
        expObj = exp;
        expObj.resetCurrentReplica();
        break;
      }
    }
    return expObj;
  }

  /**
   * Returns the UTF-8 text of the system.az.expression xattr, or null when the map has no such key
   * or its value is null; null sends the caller to the default expression.
   */
  private String getAZExpression(Map<String, XAttr> xAttrs) {
    String expression = null;
    for (Entry<String, XAttr> entry : xAttrs.entrySet()) {
      if (!entry.getKey().equals("system.az.expression")) {
        continue;
      }
      byte[] value = entry.getValue().getValue();
      if (value != null) {
        expression = new String(value, Charset.forName("UTF-8"));
        break;
      }
    }
    return expression;
  }

  /**
   * Shuffles the policy list, then adds one unit at a time round-robin, so leftover units land on
   * zones in random order.
   */
  private void distributeRemaining(int numOfReplicas, AZExpression expObj) {
    if (numOfReplicas > 0) {
      Collections.shuffle(expObj.getPolicy());
      int i = 0;
      while (numOfReplicas > 0){
          expObj.getPolicy().get(i).incrementReplicaCount(1);
          numOfReplicas--;
        i++;
        i=wrapIndex(expObj, i);
      }
    }
  }

  /**
   * Runs only when some visited policy is non-strict, so the loop can always spend the remainder.
   * After a shuffle, each pass gives one extra replica to every non-strict policy and skips strict
   * ones.
   */
  private void updatePolicy(int numOfReplicas, AZExpression expObj, boolean isStrict) {
    if (!isStrict && numOfReplicas > 0) {
      Collections.shuffle(expObj.getPolicy());
      int i = 0;
      while (numOfReplicas > 0) {
        DataCenterPolicy blockPolicy = expObj.getPolicy().get(i);
        numOfReplicas = incrementIfNotStrict(numOfReplicas, blockPolicy);
        i++;
        i = wrapIndex(expObj, i);
      }
    }
  }

  /**
   * Keeps a running AND of strictness across the policies seen so far.
   */
  private boolean updateStrict(boolean isStrict, DataCenterPolicy dataCenterPolicy) {
    if (isStrict) {
      isStrict = dataCenterPolicy.isStrict();
    }
    return isStrict;
  }

  /**
   * Spends one replica on a non-strict policy; for a strict one the count is returned unchanged.
   */
  private int incrementIfNotStrict(int numOfReplicas, DataCenterPolicy blockPolicy) {
    if (!blockPolicy.isStrict()) {
      blockPolicy.incrementReplicaCount(1);
      numOfReplicas--;
    }
    return numOfReplicas;
  }

  /**
   * Wraps the index back to 0 after the last policy, for round-robin passes.
   */
  private int wrapIndex(AZExpression expObj, int i) {
    if (i == expObj.getPolicy().size()) {
      i = 0;
    }
    return i;
  }

  /**
   * Uses the configured default when it yields an entry for the block type. With two or more
   * entries, the first is taken if it matches, else the second; with one entry, only a match is
   * taken. Otherwise the generated default is parsed and sized by setAsPerPolicy; the configured
   * one is returned without that sizing.
   */
  private AZExpression handleDefaultExpression(String src, Map<String, XAttr> xAttrs,
      ExpressionType blockType, int numOfReplicas, ErasureCodingPolicy ecPolicy, List<String> azList)
      throws ExecutionException, NotEnoughReplicasException, IOException {
    AZExpression expObj = null;
    if (!StringUtils.isEmpty(configuredDefaultAZExpression)) {
      List<AZExpression> defaultAZExpressionObj =
          AZExpressionManager.getInstance().getAZExpressionObject(configuredDefaultAZExpression);
      if (defaultAZExpressionObj.size() > 1) {
        return defaultAZExpressionObj.get(0).getType().equals(blockType) ?
            defaultAZExpressionObj.get(0) :
            defaultAZExpressionObj.get(1);
      } else if (defaultAZExpressionObj.size() > 0 && defaultAZExpressionObj.get(0).getType()
          .equals(blockType)) {
        return defaultAZExpressionObj.get(0);
      }
    }
    createDefaultAZExpression();
    List<AZExpression> defaultAZExpressionObj =
        AZExpressionManager.getInstance().getAZExpressionObject(defaultAZExpression);
    // Only the first parsed entry is checked; when it is not of the block type, the second one is
    // used.
    if (defaultAZExpressionObj.get(0).getType().equals(blockType)) {
      expObj = defaultAZExpressionObj.get(0);
    } else {
      expObj = defaultAZExpressionObj.get(1);
    }
    expObj = setAsPerPolicy(src, blockType, numOfReplicas, ecPolicy, azList, expObj);
    return expObj;
  }

  /**
   * For EC, every policy gets the per-zone maximum from validateECPolicy, checked against the
   * cluster's AZ count. For REP, one replica per AZ in the list is subtracted and the rest is
   * spread out: 5 replicas with 3 AZs leaves 2, added one at a time to shuffled non-strict
   * policies.
   */
  private AZExpression setAsPerPolicy(String src, ExpressionType blockType, int numOfReplicas, ErasureCodingPolicy ecPolicy,
      List<String> azList, AZExpression expObj)
      throws NotEnoughReplicasException {
    switch (blockType) {
      case EC:
        int maxBlockPerAZ = validateECPolicy(src, ecPolicy, azList.size());
        for (int i = 0; i < expObj.getPolicy().size() && numOfReplicas > 0; i++) {
          expObj.getPolicy().get(i).incrementReplicaCount(maxBlockPerAZ);
        }
        break;
      case REP:
        numOfReplicas -= azList.size();
        if (numOfReplicas > 0) {
          Collections.shuffle(expObj.getPolicy());
          int i = 0;
          while (numOfReplicas > 0) {
            DataCenterPolicy blockPolicy = expObj.getPolicy().get(i);
            numOfReplicas = incrementIfNotStrict(numOfReplicas, blockPolicy);
            i++;
            i = wrapIndex(expObj, i);
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid replication policy");
    }
    return expObj;
  }

  /**
   * Allows at most parity-many units per zone, so losing one zone loses no more than parity can
   * rebuild. With 6 data and 3 parity units, 3 zones give 9 slots and pass with 3 per zone, while
   * 2 zones give 6 slots and fail. A single zone skips the check, and a parity of 0 is returned as
   * 1.
   */
  private int validateECPolicy(String src, ErasureCodingPolicy ecPolicy, int azSize)
      throws NotEnoughReplicasException {
    int parity = ecPolicy.getNumParityUnits();
    int data = ecPolicy.getNumDataUnits();
    int maxBlockPerAZ = parity;
    if (azSize != 1 && (maxBlockPerAZ * azSize) < data + parity) {
      throw new NotEnoughReplicasException(
          "Failed to place enough replica for EC file " + src + ". Max block in one AZ is "
              + maxBlockPerAZ + " which is more than parity block "
              + "and it will not able to handle data failure.");
    }
    if (maxBlockPerAZ == 0) {
      maxBlockPerAZ = 1;
    }
    return maxBlockPerAZ;
  }

  /**
   * Both inner policies are built by reflection from their zone-specific keys, falling back to the
   * standard HDFS defaults, and are initialized with the same topology and host map as this
   * policy.
   */
  private void initializeAZInternalPolicy(Configuration conf, FSClusterStats stats,
      Host2NodesMap host2datanodeMap, NetworkTopology clusterMapTopology) {
    Class<? extends BlockPlacementPolicy> replicatorClass = conf
        .getClass("dfs.az.block.replicator.classname",
            DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_DEFAULT,
            BlockPlacementPolicy.class);
    azInternalReplicationPolicy =
        ReflectionUtils.newInstance(replicatorClass, conf);
    azInternalReplicationPolicy
        .initialize(conf, stats, clusterMapTopology, host2datanodeMap);

    Class<? extends BlockPlacementPolicy> blockPlacementECClass =
        conf.getClass("dfs.az.block.placement.ec.classname",
            DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_DEFAULT,
            BlockPlacementPolicy.class);
    azInternalECPolicy = ReflectionUtils.newInstance(blockPlacementECClass, conf);
    azInternalECPolicy.initialize(conf, stats, clusterMapTopology, host2datanodeMap);
  }

  /**
   * Appends the expression xattr (marked true) and the local-AZ-node xattr (marked false) to
   * dfs.block.placement.xattr.list; for example, an existing "a:true" becomes
   * "a:true,system.az.expression:true,trusted.local.az.node:false".
   */
  private void setXAttributeForAZExpression(Configuration conf) {
    String value = conf.get("dfs.block.placement.xattr.list");
    if (value != null) {
      value = value + "," + "system.az.expression" + ":true,"
          + "trusted.local.az.node" + ":false";
    } else {
      value = "system.az.expression:true,trusted.local.az.node:false";
    }
    conf.set("dfs.block.placement.xattr.list", value);
  }

  /**
   * A block is EC only for a non-null policy whose name differs from the built-in replication
   * policy name; everything else is REP.
   */
  private ExpressionType getBlockType(ErasureCodingPolicy ecPolicy) {
    return ecPolicy != null
        && !ecPolicy.getName().equals(ErasureCodeConstants.REPLICATION_POLICY_NAME) ?
        ExpressionType.EC :
        ExpressionType.REP;
  }

  /**
   * Node and stat updates go to both inner policies so each keeps its own view in step.
   */
  @Override
  public void subtractNodeStat(DatanodeDescriptor node) {
    azInternalReplicationPolicy.subtractNodeStat(node);
    azInternalECPolicy.subtractNodeStat(node);
  }

  @Override
  public void addNode(DatanodeDescriptor node) {
    azInternalReplicationPolicy.addNode(node);
    azInternalECPolicy.addNode(node);
  }

  @Override
  public void addNodeStat(DatanodeDescriptor node) {
    azInternalReplicationPolicy.addNodeStat(node);
    azInternalECPolicy.addNodeStat(node);
  }

  @Override
  public void removeNode(DatanodeDescriptor node) {
    azInternalReplicationPolicy.removeNode(node);
    azInternalECPolicy.removeNode(node);
  }

  /**
   * Builds and caches the default once; for AZs a and b the result is
   * "REP[2]:a[1][*],b[1][*],;EC:a,b,". Later calls reuse the cached string even if the AZ list has
   * changed.
   */
  private void createDefaultAZExpression() {
    List<String> azList = AZExpressionManager.getInstance().getAZList();
    if (defaultAZExpression == null) {
      StringBuffer defaultRepExpression = new StringBuffer("REP[2]:");
      StringBuffer defaultECExpression = new StringBuffer("EC:");
      for (String az : azList) {
        defaultRepExpression.append(az + "[1][*],");
        defaultECExpression.append(az + ",");
      }
      defaultAZExpression = defaultRepExpression + ";" + defaultECExpression;
    }
  }
}
