/*
 * Wires the GUARDIAN_TOKEN SASL mechanism into Thrift, laid out like CasSaslHelper. Loading the
 * class registers a client provider and a server provider. getGuardianTokenTransport wraps a
 * transport in a SASL client transport whose callback handler supplies the token. getDefinition
 * gives the server side a callback handler that does nothing.
 */
package org.apache.hive.service.auth;

import java.io.IOException;
import java.security.Security;
import java.util.HashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslException;

import org.apache.hadoop.hive.shims.Utils;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TTransport;

public class GuardianTokenSaslHelper {
  public static final String GUARDIAN_TOKEN_METHOD = "GUARDIAN_TOKEN";

  static {
    // Runs once, when the class is loaded, before any transport or definition is built.
    Security.addProvider(new GuardianTokenSaslClient.SaslGuardianTokenClientProvider());
    Security.addProvider(new GuardianTokenSaslServer.SaslGuardianTokenServerProvider());
  }

  private GuardianTokenSaslHelper() {
    throw new UnsupportedOperationException("Can't initialize class");
  }

  public static TTransport getGuardianTokenTransport(
      String token, TTransport underlyingTransport) throws SaslException {
    // No authorization id, protocol or server name is set; the token reaches the mechanism only
    // through the callback handler.
    return new TSaslClientTransport(GUARDIAN_TOKEN_METHOD, null, null, null,
        new HashMap<String, String>(), new GuardianTokenCallbackHandler(token), underlyingTransport);
  }

  public static Utils.TSaslServerDefinition getDefinition() {
    return new Utils.TSaslServerDefinition(GUARDIAN_TOKEN_METHOD,
        GUARDIAN_TOKEN_METHOD, null, new HashMap<String, String>(),
        new GuardianTokenServerCallbackHandler());
  }

  public static class GuardianTokenCallbackHandler implements CallbackHandler {

    private final String token;

    public GuardianTokenCallbackHandler(String token) {
      this.token = token;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException,
        UnsupportedCallbackException {
      // Only password callbacks are answered, with the token as the password. A name callback or
      // any other type is rejected with UnsupportedCallbackException.
      for (Callback callback: callbacks) {
        if (callback instanceof PasswordCallback) {
          PasswordCallback passCallback = (PasswordCallback) callback;
          passCallback.setPassword(token.toCharArray());
        } else {
          throw new UnsupportedCallbackException(callback);
        }
      }
    }
  }

  public static class GuardianTokenServerCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException,
    UnsupportedCallbackException {
      // Intentionally empty
    }
  }
}
