/*
 * Holds one parsed AZ expression: the block type it applies to, the minimum target count and its
 * per-AZ policies. Each policy has a written count, a working count that placement may change, a
 * strict flag and fallback AZ names. The DataCenterPolicy subclasses differ only in which AZ they
 * target. Working counts carry over between requests on the same object unless resetCurrentReplica
 * restores them.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import java.util.List;

import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpressionManager.PolicyType;

/**
 * One expression of an AZ expression value, such as "REP[2]:az1[2],az2|az3[1][*]": its block type,
 * the minimum number of targets, and one policy per AZ in written order.
 */
public class AZExpression {

  public enum ExpressionType {
    REP, EC
  }

  private final ExpressionType type;
  private final int minReplica;
  private final List<DataCenterPolicy> policy;

  AZExpression(ExpressionType type, int minReplica, List<DataCenterPolicy> policy) {
    this.type = type;
    this.minReplica = minReplica;
    // The list is stored as given and returned by getPolicy, so reordering it affects every holder
    // of this expression.
    this.policy = policy;
  }

  /** The live list of policies; placement sizes and reorders it for each request. */
  public List<DataCenterPolicy> getPolicy() {
    return policy;
  }

  public int getMinReplica() {
    return minReplica;
  }

  public ExpressionType getType() {
    return type;
  }

  /** Sets every policy's replica count back to the count written. */
  public void resetCurrentReplica() {
    for (DataCenterPolicy dataCenterPolicy : policy) {
      // Needed because getAZExpressionObject hands out the same cached objects for a value, so
      // counts raised for one request would otherwise persist into the next.
      dataCenterPolicy.currentReplica = dataCenterPolicy.replicaCount;
    }
  }

  /**
   * What one policy asks for: a replica count, whether it may take replicas beyond that count, and
   * the fallbacks tried in order when its target yields nothing.
   */
  public abstract static class DataCenterPolicy {
    private final int replicaCount;
    private final boolean strict;
    private final List<String> fallbackAZ;
    /**
     * The working count: it starts at replicaCount, moves by incrementReplicaCount, and is what
     * getReplicaCount returns.
     */
    private int currentReplica;

    DataCenterPolicy(int replicaCount, boolean strict, List<String> fallbackAZ) {
      this.replicaCount = replicaCount;
      this.currentReplica = replicaCount;
      this.strict = strict;
      this.fallbackAZ = fallbackAZ;
    }

    public int getReplicaCount() {
      return currentReplica;
    }

    public void incrementReplicaCount(int count) {
      currentReplica += count;
    }

    public boolean isStrict() {
      return strict;
    }

    public List<String> getFallbackAZ() {
      return fallbackAZ;
    }
  }

  /** A policy for the AZ it names. */
  public static class DistributedAZPolicy extends DataCenterPolicy {
    private final String azName;

    DistributedAZPolicy(String azName, int replicaCount, boolean strict,
        List<String> fallbackAZ) {
      super(replicaCount, strict, fallbackAZ);
      this.azName = azName;
    }

    public String getAZName() {
      return azName;
    }
  }

  /** A policy for the writer's AZ; its name is the keyword. */
  public static class LocalAZPolicy extends DistributedAZPolicy {
    LocalAZPolicy(int replicaCount, boolean strict, List<String> fallbackAZ) {
      // Its AZ name is the keyword text "LOCAL_AZ", not an AZ of the cluster.
      super(PolicyType.LOCAL_AZ.toString(), replicaCount, strict, fallbackAZ);
    }
  }

  /** A policy for the AZ with the most free space. */
  public static class OneAZPolicy extends DataCenterPolicy {
    OneAZPolicy(int replicaCount, boolean strict, List<String> fallbackAZ) {
      super(replicaCount, strict, fallbackAZ);
    }
  }

  /** A policy for one healthy AZ picked at random. */
  public static class OneRandomAZPolicy extends DataCenterPolicy {
    OneRandomAZPolicy(int replicaCount, boolean strict, List<String> fallbackAZ) {
      super(replicaCount, strict, fallbackAZ);
    }
  }
}
