/*
 * Exercises the AZ expression placement policy through the BlockPlacementPolicy calls the NameNode
 * makes. setUp builds the datanodes, and start must run before newBlock or any direct policy call,
 * since it fills the policy field they use. Expressions reach the policy as the
 * system.az.expression xattr that expression builds. Results are reduced to AZ names by azs, and
 * sorted where only the spread is checked.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.ErasureCodingPolicy;
import org.apache.hadoop.hdfs.protocol.SystemErasureCodingPolicies;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;
import org.junit.Before;
import org.junit.Test;

/**
 * Each job of the policy, created and initialized as the NameNode does, on datanodes in three AZs
 * of two racks each: dn1, dn2 in az1; dn3, dn4 in az2; dn5, dn6 in az3.
 */
public class TestBlockPlacementPolicyWithAZExpression {
  /**
   * One MiB, passed as the block size of every request.
   */
  private static final long BLOCK_SIZE = 1024 * 1024;
  private static final BlockStoragePolicy HOT =
      BlockStoragePolicySuite.createDefaultSuite().getDefaultPolicy();

  private Configuration conf;
  private DatanodeDescriptor[] dns;
  private BlockPlacementPolicy policy;

  @Before
  public void setUp() {
    conf = NameNodeStandIn.configuration();
    dns = new DatanodeDescriptor[6];
    for (int i = 0; i < dns.length; i++) {
      // i=0 gives "/az1/rack1/dn1:10", i=3 gives "/az2/rack2/dn4:13" and i=5 gives
      // "/az3/rack2/dn6:15".
      dns[i] = NameNodeStandIn.datanode(
          "/az" + (i / 2 + 1) + "/rack" + (i % 2 + 1) + "/dn" + (i + 1) + ":" + (10 + i));
    }
  }

  private BlockPlacementPolicy start(BlockType type) {
    // A fresh topology is taken from conf on each call, and the policy returned replaces the field
    // that newBlock and the tests use.
    policy = NameNodeStandIn.start(conf, DFSNetworkTopology.getInstance(conf), dns)
        .getPolicy(type);
    return policy;
  }

  private static Map<String, XAttr> xAttrs(String... nameValues) {
    // Takes name, value pairs and stores each value as UTF-8 bytes; an odd number of arguments
    // fails at nameValues[i + 1].
    Map<String, XAttr> xAttrs = new HashMap<>();
    for (int i = 0; i < nameValues.length; i += 2) {
      xAttrs.put(nameValues[i], XAttrHelper.buildXAttr(nameValues[i],
          nameValues[i + 1].getBytes(StandardCharsets.UTF_8)));
    }
    return xAttrs;
  }

  private static Map<String, XAttr> expression(String value) {
    return xAttrs("system.az.expression", value);
  }

  private DatanodeStorageInfo[] newBlock(int replicas, Node writer, Map<String, XAttr> xAttrs,
      ErasureCodingPolicy ecPolicy) {
    // A fresh empty excluded set each time, so one request cannot affect the next through it.
    return policy.chooseTarget("/file", replicas, writer, new HashSet<Node>(), BLOCK_SIZE, null,
        HOT, null, xAttrs, ecPolicy);
  }

  private static String[] azs(DatanodeStorageInfo... targets) {
    String[] azs = new String[targets.length];
    for (int i = 0; i < targets.length; i++) {
      // Gives bare names such as "az1", matching the strings the tests compare against.
      azs[i] = DFSNetworkTopologyWithAZ.getAZPath(targets[i].getDatanodeDescriptor());
    }
    return azs;
  }

  private static String[] sorted(String... azs) {
    // Sorts in place, so the caller's array is changed and returned.
    Arrays.sort(azs);
    return azs;
  }

  private List<DatanodeStorageInfo> storages(int... dnIndexes) {
    List<DatanodeStorageInfo> storages = new ArrayList<>();
    for (int i : dnIndexes) {
      // Takes the first storage of each chosen datanode; for example, storages(0, 1) gives one
      // storage each on dn1 and dn2.
      storages.add(dns[i].getStorageInfos()[0]);
    }
    return storages;
  }

  @Test
  public void testStartRefusesOtherTopologiesAndEcClasses() {
    start(BlockType.CONTIGUOUS);
    // Starting the policy leaves both xattr names in conf's placement xattr list.
    assertTrue(conf.get("dfs.block.placement.xattr.list")
        .startsWith("system.az.expression:true,trusted.local.az.node:false"));
    try {
      // A plain DFSNetworkTopology, which has no AZ narrowing, must be refused.
      NameNodeStandIn.start(NameNodeStandIn.configuration(), new DFSNetworkTopology());
      fail("a plain DFSNetworkTopology was taken");
    } catch (IllegalArgumentException expected) {
    }
    Configuration otherEC = NameNodeStandIn.configuration();
    // Naming a different EC placement class must also make start refuse.
    otherEC.setClass(DFSConfigKeys.DFS_BLOCK_PLACEMENT_EC_CLASSNAME_KEY,
        BlockPlacementPolicyRackFaultTolerant.class, BlockPlacementPolicy.class);
    try {
      NameNodeStandIn.start(otherEC, DFSNetworkTopology.getInstance(otherEC));
      fail("another EC placement class was taken");
    } catch (IllegalArgumentException expected) {
    }
    // The balancer and mover: no host map, and a NetworkTopologyWithAZ or no topology at all.
    conf.setClass("net.topology.impl", NetworkTopologyWithAZ.class, NetworkTopology.class);
    // getInstance builds a NetworkTopologyWithAZ from the class set just above.
    new BlockPlacementPolicies(conf, null, NetworkTopology.getInstance(conf), null);
    new BlockPlacementPolicies(conf, null, null, null);
    try {
      new BlockPlacementPolicies(conf, null, new NetworkTopology(), null);
      fail("a plain NetworkTopology was taken by the balancer");
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void testNewBlockFollowsExpression() {
    start(BlockType.CONTIGUOUS);
    // The writer dn1 is in az1; the result is not sorted, so the returned order itself must be
    // az1, az1, az2.
    assertArrayEquals(new String[] {"az1", "az1", "az2"},
        azs(newBlock(3, dns[0], expression("REP[2]:az1[2],az2[1]"), null)));
    // A non-strict policy takes the replicas the strict ones leave over.
    assertArrayEquals(new String[] {"az1", "az1", "az2"},
        sorted(azs(newBlock(3, dns[0], expression("REP:az1[1][*],az2[1]"), null))));
    // az9 has no datanode, so its fallback az3 is used.
    assertArrayEquals(new String[] {"az3", "az3"},
        azs(newBlock(2, dns[0], expression("REP:az9|az3[2]"), null)));
    // One target is fewer than the minimum of 3, so none is chosen.
    assertEquals(0, newBlock(3, dns[0], expression("REP[3]:az1[1],az9[2]"), null).length);
  }

  @Test
  public void testLocalOneAndOneRandomAZ() {
    start(BlockType.CONTIGUOUS);
    assertArrayEquals(new String[] {"az1", "az2", "az2"},
        sorted(azs(newBlock(3, dns[2], expression("REP:LOCAL_AZ[2],az1[1]"), null))));
    // az3 has the most free space.
    assertArrayEquals(new String[] {"az3", "az3"},
        azs(newBlock(2, dns[0], expression("REP:ONE_AZ[2]"), null)));
    // Indexes 0 to 3 are dn1 to dn4, every datanode of az1 and az2.
    for (int i = 0; i < 4; i++) {
      dns[i].setAlive(false);
    }
    // az3 is the only AZ with a live datanode.
    assertArrayEquals(new String[] {"az3", "az3"},
        azs(newBlock(2, dns[0], expression("REP:ONE_RANDOM_AZ[*]"), null)));
  }

  @Test
  public void testECBlockGroupSpreadsOverAZs() {
    start(BlockType.STRIPED);
    ErasureCodingPolicy rs32 = SystemErasureCodingPolicies.getByName("RS-3-2-1024k");
    // RS-3-2 needs five targets; three policies with no count spread them 2, 2 and 1.
    assertArrayEquals(new String[] {"az1", "az1", "az2", "az2", "az3"},
        sorted(azs(newBlock(5, dns[0], expression("EC:az1,az2,az3"), rs32))));
    // RS-6-3 may lose no more than 3 blocks, which two AZs cannot hold all 9 to.
    ErasureCodingPolicy rs63 = SystemErasureCodingPolicies.getByName("RS-6-3-1024k");
    assertEquals(0, newBlock(9, dns[0], expression("EC:az1,az2"), rs63).length);
  }

  @Test
  public void testDefaultExpressions() {
    start(BlockType.CONTIGUOUS);
    // The built default: one replica in each AZ.
    assertArrayEquals(new String[] {"az1", "az2", "az3"},
        sorted(azs(newBlock(3, dns[0], xAttrs(), null))));
    // An expression for EC only leaves replicated blocks to the default, sized for each request.
    assertEquals(4, newBlock(4, dns[0], expression("EC:az1,az2,az3"), null).length);
    assertEquals(3, newBlock(3, dns[0], expression("EC:az1,az2,az3"), null).length);
    // The default is changed, then start runs again so the new policy is built from the updated
    // conf.
    conf.set("dfs.namenode.default.expression", "REP:az2[2]");
    start(BlockType.CONTIGUOUS);
    assertArrayEquals(new String[] {"az2", "az2"}, azs(newBlock(2, dns[0], xAttrs(), null)));
  }

  @Test
  public void testMoreReplicasOnlyInAZsThatLackThem() {
    start(BlockType.CONTIGUOUS);
    // dn1 and dn2 already hold the block in az1, meeting az1[2], so the one extra target goes to
    // the AZ still short.
    DatanodeStorageInfo[] added = policy.chooseTarget("/file", 1, dns[0], storages(0, 1), false,
        new HashSet<Node>(), BLOCK_SIZE, HOT, null, expression("REP[2]:az1[2],az2[1]"), false,
        null);
    assertArrayEquals(new String[] {"az2"}, azs(added));
    // az1 lacks 3 replicas while 2 are asked for, so both go to az1.
    added = policy.chooseTarget("/file", 2, dns[0], storages(2, 3), false, new HashSet<Node>(),
        BLOCK_SIZE, HOT, null, expression("REP:az1[3],az2[1]"), false, null);
    assertArrayEquals(new String[] {"az1", "az1"}, azs(added));
  }

  @Test
  public void testVerifyPlacement() {
    start(BlockType.CONTIGUOUS);
    // Each array's name lists the AZs of its three datanodes.
    DatanodeInfo[] az1az1az2 = {dns[0], dns[1], dns[2]};
    DatanodeInfo[] az1az2az2 = {dns[0], dns[2], dns[3]};
    Map<String, XAttr> twoInAZ1 = expression("REP[2]:az1[2],az2[1]");
    assertTrue(policy.verifyBlockPlacement(az1az1az2, 3, BLOCK_SIZE, HOT, twoInAZ1, true, null)
        .isPlacementPolicySatisfied());
    // With one replica in az1 against az1[2], the shortfall is 1 and the description names az1=1.
    BlockPlacementStatus lacking =
        policy.verifyBlockPlacement(az1az2az2, 3, BLOCK_SIZE, HOT, twoInAZ1, true, null);
    assertFalse(lacking.isPlacementPolicySatisfied());
    assertEquals(1, lacking.getAdditionalReplicasRequired());
    assertTrue(lacking.getErrorDescription().contains("az1=1"));
    // The file's local AZ is az2.
    Map<String, XAttr> localAZ2 = xAttrs("system.az.expression", "REP:LOCAL_AZ[2],az1[1]",
        "trusted.local.az.node", "az2");
    // Here LOCAL_AZ[2] is met by dn3 and dn4 in az2, and az1[1] by dn1.
    assertTrue(policy.verifyBlockPlacement(az1az2az2, 3, BLOCK_SIZE, HOT, localAZ2, true, null)
        .isPlacementPolicySatisfied());
    // az1 holds none and its first fallback az2 none, but its second fallback az3 holds both.
    assertTrue(policy.verifyBlockPlacement(new DatanodeInfo[] {dns[4], dns[5]}, 2, BLOCK_SIZE, HOT,
        expression("REP:az1|az2|az3[2]"), true, null).isPlacementPolicySatisfied());
    // "[x]" is not a whole number, so parsing fails and the status carries the parse message.
    BlockPlacementStatus unparsed = policy.verifyBlockPlacement(az1az1az2, 3, BLOCK_SIZE, HOT,
        expression("REP:az1[x]"), true, null);
    assertFalse(unparsed.isPlacementPolicySatisfied());
    assertTrue(unparsed.getErrorDescription().contains("[x]"));
  }

  @Test
  public void testReplicasToDeleteAreEachAZsSurplus() {
    start(BlockType.CONTIGUOUS);
    // dn1 to dn4 hold replicas, two in each of az1 and az2. az1[2] is exactly met and az2[1] is
    // one over, so the one deletion comes from az2.
    List<DatanodeStorageInfo> all = storages(0, 1, 2, 3);
    List<DatanodeStorageInfo> deleted = policy.chooseReplicasToDelete(all, all, 3,
        new ArrayList<>(Collections.singletonList(StorageType.DISK)), null, null,
        expression("REP[2]:az1[2],az2[1]"), null);
    assertArrayEquals(new String[] {"az2"}, azs(deleted.toArray(new DatanodeStorageInfo[0])));
  }

  @Test
  public void testBalancerMovesOnlyInsideAZ() {
    conf.setClass("net.topology.impl", NetworkTopologyWithAZ.class, NetworkTopology.class);
    // NetworkTopology.getInstance builds the NetworkTopologyWithAZ set above.
    NetworkTopology balancerTopology = NetworkTopology.getInstance(conf);
    BlockPlacementPolicy balancerPolicy = new BlockPlacementPolicies(conf, null,
        balancerTopology, null).getPolicy(BlockType.CONTIGUOUS);
    List<DatanodeInfo> replicas = Arrays.asList(dns[0], dns[2]);
    // Moving dn1's replica to dn2 stays in az1, so it is allowed; dn4 is in az2, so a move across
    // AZs is refused.
    assertTrue(balancerPolicy.isMovable(replicas, dns[0], dns[1]));
    assertFalse(balancerPolicy.isMovable(replicas, dns[0], dns[3]));
  }

  /** An inner policy that counts the calls handed on to it. */
  public static class CountingPolicy extends BlockPlacementPolicyDefault {
    /**
     * The overrides skip super, so each hook only bumps this counter. It is static, so every
     * instance adds to one count, which is reset just before the measured calls.
     */
    static int calls;

    @Override
    public void addNode(DatanodeDescriptor node) {
      calls++;
    }

    @Override
    public void removeNode(DatanodeDescriptor node) {
      calls++;
    }

    @Override
    public void addNodeStat(DatanodeDescriptor node) {
      calls++;
    }

    @Override
    public void subtractNodeStat(DatanodeDescriptor node) {
      calls++;
    }

    @Override
    public void close() {
      calls++;
    }
  }

  @Test
  public void testPlainCallsNodeHooksAndCloseReachInnerPolicies() {
    // Both the replicated and the EC inner classes are set to CountingPolicy.
    conf.setClass("dfs.az.block.replicator.classname", CountingPolicy.class,
        BlockPlacementPolicy.class);
    conf.setClass("dfs.az.block.placement.ec.classname", CountingPolicy.class,
        BlockPlacementPolicy.class);
    start(BlockType.CONTIGUOUS);
    // Calls without xattrs still return three targets and a satisfied check.
    assertEquals(3, policy.chooseTarget("/file", 3, dns[0], new ArrayList<DatanodeStorageInfo>(),
        false, new HashSet<Node>(), BLOCK_SIZE, HOT, null).length);
    assertTrue(policy.verifyBlockPlacement(new DatanodeInfo[] {dns[0], dns[2]}, 2, BLOCK_SIZE, HOT)
        .isPlacementPolicySatisfied());
    // Reset after start and the calls above, so only the five calls below are counted.
    CountingPolicy.calls = 0;
    policy.addNode(dns[0]);
    policy.removeNode(dns[0]);
    policy.addNodeStat(dns[0]);
    policy.subtractNodeStat(dns[0]);
    policy.close();
    // Five calls, each handed to both inner policies, make 10.
    assertEquals(10, CountingPolicy.calls);
  }

  @Test
  public void testPipelineStartsFromWriter() {
    start(BlockType.CONTIGUOUS);
    // Writer dn4 leads, then dn3, the other az2 target, at distance 4, then the az1 target at
    // distance 6, matching the nearest-first order shortPipeline builds.
    DatanodeStorageInfo[] targets = newBlock(3, dns[3], expression("REP:az1[1],az2[2]"), null);
    assertEquals(dns[3], targets[0].getDatanodeDescriptor());
    assertEquals(dns[2], targets[1].getDatanodeDescriptor());
    assertEquals("az1", azs(targets)[2]);
  }
}
