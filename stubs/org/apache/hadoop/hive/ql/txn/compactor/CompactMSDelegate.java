/*
 * Stand-in for the engine's compaction metastore delegate, which is the host's.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

public interface CompactMSDelegate {

  /**
   * The id of the metastore that the compaction runs on, fit to be a ZooKeeper node name.
   */
  String getMetaId() throws Exception;
}
