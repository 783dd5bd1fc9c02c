/*
 * Unchecked exception that the basic authentication classes throw for null credentials, JAAS login
 * failure, hashing failure or a locked account. Its constructors hand the message and cause to
 * RuntimeException.
 */
package org.apache.hive.service.auth.basic;

/**
 * throw exception in basic auth module
 *
 */
public class BasicAuthenticationException extends RuntimeException{
    private static final long serialVersionUID = 1L;

    public BasicAuthenticationException() {
        super();
    }
    public BasicAuthenticationException(String message) {
        super(message);
    }
    public BasicAuthenticationException(Throwable cause) {
        super(cause);
    }
    public BasicAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
