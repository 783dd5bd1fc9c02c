/*
 * Stand-in for the metastore's MetaException, which is the host's.
 */
package org.apache.hadoop.hive.metastore.api;

public class MetaException extends Exception {
  private static final long serialVersionUID = 1L;

  public MetaException(String message) {
    super(message);
  }
}
