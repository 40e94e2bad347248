package org.apache.hadoop.hdfs.net;

import java.util.List;

import org.apache.hadoop.net.Node;

/**
 * A topology whose first level is the availability zone (AZ): "/az1/rack1" is rack "rack1" of AZ
 * "az1".
 */
public interface AZTopology {

  /** The names of the AZs now in the topology. */
  List<String> getAZList();

  /**
   * Until the next call, the topology answers as if the AZ at azPath, e.g. "/az1", were the whole
   * cluster.
   */
  void setAZ(String azPath);

  /** One {@link DFSNetworkTopologyWithAZ.InnerNodeWithAZ} per AZ. */
  List<Node> getChildren();
}
