/*
 * Reports whether a block's replicas satisfy its AZ expression, with the total shortfall and a
 * message naming each AZ's gap.
 */
package org.apache.hadoop.hdfs.server.blockmanagement;

import java.util.Map;

/** Whether a block's replicas meet its AZ expression, and which AZs lack replicas. */
public class BlockPlacementStatusWithAZ implements BlockPlacementStatus {

  private final boolean satisfied;
  private final String description;
  private final int additionalReplicasRequired;

  public BlockPlacementStatusWithAZ(Map<String, Integer> missingPerAZ, boolean satisfied,
      int currentReplicas, int minReplica) {
    this.satisfied = satisfied;
    int required = 0;
    // Example: {az1=1, az2=0} sums to 1 replica required.
    for (int missing : missingPerAZ.values()) {
      required += missing;
    }
    this.additionalReplicasRequired = required;
    // The map prints through its toString, so the message holds entries such as "az1=1"; a
    // satisfied status has no description.
    this.description = satisfied ? null : "Replicas missing per AZ: " + missingPerAZ
        + ", current replicas: " + currentReplicas + ", minimum replicas: " + minReplica;
  }

  /** A placement that could not be checked, for the reason given. */
  public BlockPlacementStatusWithAZ(String error) {
    this.satisfied = false;
    this.description = error;
    // Nothing was measured, so no additional replicas are reported.
    this.additionalReplicasRequired = 0;
  }

  @Override
  public boolean isPlacementPolicySatisfied() {
    return satisfied;
  }

  @Override
  public String getErrorDescription() {
    return description;
  }

  @Override
  public int getAdditionalReplicasRequired() {
    return additionalReplicasRequired;
  }
}
