/*
 * Stand-in for the engine's stand-alone worker, which is the host's: it runs until stopped.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

public class StandAloneWorker extends CompactThread {

  private final String metaId;

  public StandAloneWorker(String metaId) {
    this.metaId = metaId;
  }
}
