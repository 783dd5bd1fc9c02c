package org.apache.hive.service;

/**
 * ServiceOptionsExecutor.
 * Interface for service processors for Hive service operations
 */
public interface ServiceOptionsExecutor {

  /**
   * Perform the service operations.
   */
  void execute();
}
