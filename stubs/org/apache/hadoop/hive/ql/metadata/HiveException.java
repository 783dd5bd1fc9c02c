/*
 * Stand-in for the engine's HiveException, which is the host's.
 */
package org.apache.hadoop.hive.ql.metadata;

public class HiveException extends Exception {
  private static final long serialVersionUID = 1L;
}
