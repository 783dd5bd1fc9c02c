package org.apache.hive.service;

/**
 * Unchecked failure of a service's life cycle, such as a start that can't go on.
 */
public class ServiceException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }
}
