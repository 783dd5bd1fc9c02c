/*
 * Stand-in for the engine's CompactionException, which is the host's.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

public class CompactionException extends Exception {
  private static final long serialVersionUID = 1L;

  public CompactionException(Throwable cause) {
    super(cause);
  }
}
