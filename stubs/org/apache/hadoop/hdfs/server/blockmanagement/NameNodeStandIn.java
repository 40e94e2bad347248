/*
 * Stand-in for the host NameNode and balancer, which cannot be had: a short program that does their
 * part and no more. It registers datanodes, creates and initializes the placement policy as the
 * NameNode does, makes the placement calls with the file's xattrs, and asks the policy as the
 * balancer creates it whether a replica may move.
 *
 * Arguments: <replication | EC policy name> /az/rack/host[:remainingGB]... [name=value]...
 * A name in an xattr namespace (system., trusted., user.) is an xattr of the file; any other name
 * is set on the Configuration.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.StorageType;
import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.XAttrHelper;
import org.apache.hadoop.hdfs.net.DFSNetworkTopology;
import org.apache.hadoop.hdfs.net.DFSNetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.net.NetworkTopologyWithAZ;
import org.apache.hadoop.hdfs.protocol.BlockStoragePolicy;
import org.apache.hadoop.hdfs.protocol.BlockType;
import org.apache.hadoop.hdfs.protocol.DatanodeID;
import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.hdfs.protocol.SystemErasureCodingPolicies;
import org.apache.hadoop.hdfs.server.protocol.DatanodeStorage;
import org.apache.hadoop.hdfs.server.protocol.StorageReport;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;

public final class NameNodeStandIn {
  private static final long GB = 1L << 30;
  private static final long BLOCK_SIZE = 128L * 1024 * 1024;

  private NameNodeStandIn() {
  }

  public static void main(String[] args) {
    Configuration conf = configuration();
    Map<String, XAttr> fileXAttrs = new HashMap<>();
    List<DatanodeDescriptor> datanodes = new ArrayList<>();
    for (String arg : Arrays.asList(args).subList(1, args.length)) {
      String[] nameValue = arg.split("=", 2);
      if (arg.startsWith("/")) {
        datanodes.add(datanode(arg));
      } else if (nameValue[0].matches("(system|trusted|user)\\..+")) {
        fileXAttrs.put(nameValue[0], XAttrHelper.buildXAttr(nameValue[0],
            nameValue[1].getBytes(StandardCharsets.UTF_8)));
      } else {
        conf.set(nameValue[0], nameValue[1]);
      }
    }
    ErasureCodingPolicy ecPolicy = null;
    int replicas;
    if (args[0].matches("\\d+")) {
      replicas = Integer.parseInt(args[0]);
    } else {
      ecPolicy = SystemErasureCodingPolicies.getByName(args[0]);
      if (ecPolicy == null) {
        throw new IllegalArgumentException("Unknown EC policy " + args[0]);
      }
      replicas = ecPolicy.getNumDataUnits() + ecPolicy.getNumParityUnits();
    }
    DatanodeDescriptor[] dns = datanodes.toArray(new DatanodeDescriptor[0]);
    BlockPlacementPolicy policy = start(conf, DFSNetworkTopology.getInstance(conf), dns)
        .getPolicy(ecPolicy == null ? BlockType.CONTIGUOUS : BlockType.STRIPED);

    // Placement is handed the xattrs that the initialized policy registered, and no others.
    Map<String, XAttr> xAttrs = new HashMap<>();
    for (String entry : conf.getTrimmedStrings("dfs.block.placement.xattr.list")) {
      String name = entry.split(":")[0];
      if (fileXAttrs.containsKey(name)) {
        xAttrs.put(name, fileXAttrs.get(name));
      }
    }
    BlockStoragePolicy storagePolicy =
        BlockStoragePolicySuite.createDefaultSuite().getDefaultPolicy();
    DatanodeStorageInfo[] targets = policy.chooseTarget("/file", replicas, dns[0],
        new HashSet<Node>(), BLOCK_SIZE, null, storagePolicy, null, xAttrs, ecPolicy);
    System.out.println("targets: " + describe(Arrays.asList(targets)));

    BlockPlacementStatus status = policy.verifyBlockPlacement(
        DatanodeStorageInfo.toDatanodeInfos(targets), replicas, BLOCK_SIZE, storagePolicy,
        xAttrs, true, ecPolicy);
    System.out.println("verify: satisfied=" + status.isPlacementPolicySatisfied()
        + ", additional replicas required=" + status.getAdditionalReplicasRequired()
        + (status.getErrorDescription() == null ? "" : ", " + status.getErrorDescription()));

    if (targets.length > 0) {
      DatanodeStorageInfo lost = targets[targets.length - 1];
      Set<Node> excluded = new HashSet<>();
      excluded.add(lost.getDatanodeDescriptor());
      DatanodeStorageInfo[] added = policy.chooseTarget("/file", 1, dns[0],
          Arrays.asList(targets).subList(0, targets.length - 1), false, excluded, BLOCK_SIZE,
          storagePolicy, null, xAttrs, false, ecPolicy);
      System.out.println("added after losing " + describe(Arrays.asList(lost)) + ": "
          + describe(Arrays.asList(added)));
    }

    List<DatanodeStorageInfo> all = new ArrayList<>();
    List<StorageType> types = new ArrayList<>();
    for (DatanodeDescriptor dn : dns) {
      all.add(dn.getStorageInfos()[0]);
      types.add(dn.getStorageInfos()[0].getStorageType());
    }
    System.out.println("to delete when every datanode holds one: " + describe(
        policy.chooseReplicasToDelete(all, all, replicas,
            storagePolicy.chooseExcess((short) replicas, types), null, null, xAttrs, ecPolicy)));

    // The balancer's side: its own plain topology of the same datanodes, and no host map.
    conf.setClass("net.topology.impl", NetworkTopologyWithAZ.class, NetworkTopology.class);
    NetworkTopology balancerTopology = NetworkTopology.getInstance(conf);
    for (DatanodeDescriptor dn : dns) {
      balancerTopology.add(dn);
    }
    BlockPlacementPolicy balancerPolicy = new BlockPlacementPolicies(conf, null,
        balancerTopology, null).getPolicy(BlockType.CONTIGUOUS);
    DatanodeDescriptor first = dns[0];
    DatanodeDescriptor last = dns[dns.length - 1];
    System.out.println("balancer: " + first.getHostName() + " may move to " + last.getHostName()
        + ": " + balancerPolicy.isMovable(
            Arrays.asList(DatanodeStorageInfo.toDatanodeInfos(targets)), first, last));
    balancerPolicy.close();
    policy.close();
  }

  /** A Configuration that names the policy for both block types, and the AZ topology. */
  static Configuration configuration() {
    Configuration conf = new Configuration();
    conf.setClass(DFSConfigKeys.DFS_BLOCK_REPLICATOR_CLASSNAME_KEY,
        BlockPlacementPolicyWithAZExpression.class, BlockPlacementPolicy.class);
    conf.setClass(DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_KEY,
        BlockPlacementPolicyWithAZExpression.class, BlockPlacementPolicy.class);
    conf.setClass(DFSConfigKeys.DFS_NET_TOPOLOGY_IMPL_KEY, DFSNetworkTopologyWithAZ.class,
        DFSNetworkTopology.class);
    // No cluster load is gathered here, so none is weighed.
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_REDUNDANCY_CONSIDERLOAD_KEY, false);
    return conf;
  }

  /** A datanode "/az/rack/host[:remainingGB]" with one disk, after its first heartbeat. */
  static DatanodeDescriptor datanode(String spec) {
    int slash = spec.lastIndexOf('/');
    String[] hostAndSpace = spec.substring(slash + 1).split(":");
    String host = hostAndSpace[0];
    long remaining = (hostAndSpace.length > 1 ? Long.parseLong(hostAndSpace[1]) : 100) * GB;
    DatanodeDescriptor dn = new DatanodeDescriptor(
        new DatanodeID(host, host, host, 9866, 9864, 9865, 9867), spec.substring(0, slash));
    DatanodeStorage storage = new DatanodeStorage("DS-" + host);
    dn.updateStorage(storage);
    // Unlike a datanode's real heartbeat, this report is fixed: capacity equals the remaining
    // space, nothing is used, and there are no cache, transfers in progress or failed volumes.
    dn.updateHeartbeat(new StorageReport[] {
        new StorageReport(storage, false, remaining, 0, remaining, 0, 0)}, 0, 0, 0, 0, null);
    dn.setAlive(true);
    return dn;
  }

  /** Creates and initializes the policies as the NameNode does, then registers the datanodes. */
  static BlockPlacementPolicies start(Configuration conf, DFSNetworkTopology topology,
      DatanodeDescriptor... datanodes) {
    Host2NodesMap hosts = new Host2NodesMap();
    BlockPlacementPolicies policies = new BlockPlacementPolicies(conf, null, topology, hosts);
    for (DatanodeDescriptor dn : datanodes) {
      topology.add(dn);
      hosts.add(dn);
      policies.getPolicy(BlockType.CONTIGUOUS).addNode(dn);
      policies.getPolicy(BlockType.STRIPED).addNode(dn);
    }
    return policies;
  }

  private static String describe(List<DatanodeStorageInfo> storages) {
    List<String> names = new ArrayList<>();
    for (DatanodeStorageInfo storage : storages) {
      DatanodeDescriptor dn = storage.getDatanodeDescriptor();
      names.add(dn.getHostName() + " (" + DFSNetworkTopologyWithAZ.getAZPath(dn) + ")");
    }
    return names.isEmpty() ? "none" : String.join(", ", names);
  }
}
