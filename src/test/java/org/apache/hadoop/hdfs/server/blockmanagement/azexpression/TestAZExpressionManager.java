/*
 * Checks how AZExpressionManager.getAZExpressionObject parses a value: one AZExpression per
 * non-empty ;-separated part, each with a type, a minimum replica and a list of AZ policies, and
 * the list is cached per value. Malformed values must raise ExecutionException.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DataCenterPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DistributedAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.ExpressionType;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.LocalAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneRandomAZPolicy;
import org.junit.Test;

/** The AZ expression syntax: what parses into what, and what does not parse. */
public class TestAZExpressionManager {
  private static final AZExpressionManager MANAGER = AZExpressionManager.getInstance();

  @Test
  public void testParsesEachPartAndCachesPerValue() throws ExecutionException {
    // REP[2] gives minimum 2. az1|az3|ONE_AZ[2][*] is az1 with fallbacks az3 and ONE_AZ, a count
    // of 2, and not strict. LOCAL_AZ[1] is strict. The empty item, the empty ;; part and the
    // trailing comma add nothing. Bare ONE_AZ counts 0, and EC without [n] gets minimum 1.
    String value = "REP[2]:az1|az3|ONE_AZ[2][*],LOCAL_AZ[1],,ONE_AZ;;EC:ONE_RANDOM_AZ[*],";
    List<AZExpression> expressions = MANAGER.getAZExpressionObject(value);
    // An equal string returns the same list object, so every caller shares the cached policies.
    assertSame(expressions, MANAGER.getAZExpressionObject(value));
    assertEquals(2, expressions.size());

    AZExpression rep = expressions.get(0);
    assertEquals(ExpressionType.REP, rep.getType());
    assertEquals(2, rep.getMinReplica());
    assertEquals(3, rep.getPolicy().size());
    DataCenterPolicy az1 = rep.getPolicy().get(0);
    assertEquals("az1", ((DistributedAZPolicy) az1).getAZName());
    assertEquals(Arrays.asList("az3", "ONE_AZ"), az1.getFallbackAZ());
    assertEquals(2, az1.getReplicaCount());
    assertFalse(az1.isStrict());
    assertTrue(rep.getPolicy().get(1) instanceof LocalAZPolicy);
    assertTrue(rep.getPolicy().get(1).isStrict());
    assertTrue(rep.getPolicy().get(2) instanceof OneAZPolicy);
    assertEquals(0, rep.getPolicy().get(2).getReplicaCount());

    AZExpression ec = expressions.get(1);
    assertEquals(ExpressionType.EC, ec.getType());
    assertEquals(1, ec.getMinReplica());
    assertTrue(ec.getPolicy().get(0) instanceof OneRandomAZPolicy);
    assertEquals(Collections.emptyList(), ec.getPolicy().get(0).getFallbackAZ());

    // resetCurrentReplica on the expression undoes this increment and restores the parsed count of
    // 2.
    az1.incrementReplicaCount(3);
    rep.resetCurrentReplica();
    assertEquals(2, az1.getReplicaCount());
  }

  @Test
  public void testRefusesMalformedExpressions() {
    // Each value breaks one rule: an unknown type, no colon, a non-numeric minimum, a non-numeric
    // count, text after a bracket, no policy, or only empty items.
    for (String value : new String[] {"RAID:az1", "REP az1[1]", "REP[two]:az1", "REP:az1[x]",
        "REP:az1[1]x", "REP:", "EC:,"}) {
      try {
        MANAGER.getAZExpressionObject(value);
        fail(value + " parsed");
      } catch (ExecutionException expected) {
      }
    }
  }
}
