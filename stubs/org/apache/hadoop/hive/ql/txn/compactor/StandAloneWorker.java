/*
 * Stand-in for the engine's stand-alone worker, which is the host's: it runs until stopped. The
 * metastore's id is for the compaction work, which is not rebuilt.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

public class StandAloneWorker extends CompactThread {

  public StandAloneWorker(String metaId) {
  }
}
