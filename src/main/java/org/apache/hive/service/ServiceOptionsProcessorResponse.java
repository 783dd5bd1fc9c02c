/*
 * Carries one ServiceOptionsExecutor, set when the response is built and returned as is by its
 * getter.
 */
package org.apache.hive.service;

/**
 * ServiceOptionsProcessorResponse.
 * Holds the service options executor.
 */
public class ServiceOptionsProcessorResponse {

  /**
   * Final, so the executor cannot be swapped after construction.
   */
  private final ServiceOptionsExecutor serviceOptionsExecutor;

  public ServiceOptionsProcessorResponse(ServiceOptionsExecutor serviceOptionsExecutor) {
    this.serviceOptionsExecutor = serviceOptionsExecutor;
  }

  public ServiceOptionsExecutor getServiceOptionsExecutor() {
    return serviceOptionsExecutor;
  }
}
