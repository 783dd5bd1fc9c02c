/*
 * Entry points for the CAS SASL mechanism over Thrift. Loading the class registers the client and
 * server providers, so the calls below can resolve CAS through the SASL framework. getCasTransport
 * wraps an existing transport in a SASL client transport, and getDefinition describes the server
 * side.
 */
package org.apache.hive.service.auth;

import java.io.IOException;
import java.security.Security;
import java.util.HashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslException;

import org.apache.hadoop.hive.shims.Utils;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TTransport;

/**
 * Helper functions for the CAS SASL mechanism on Thrift transports.
 */
public class CasSaslHelper {

  public static final String CAS_METHOD = "CAS";

  static {
    // Registration runs once, when the class is loaded, before either factory method can be used.
    Security.addProvider(new CasSaslClient.SaslCasClientProvider());
    Security.addProvider(new CasSaslServer.SaslCasServerProvider());
  }

  private CasSaslHelper() {
    throw new UnsupportedOperationException("Can't initialize class");
  }

  public static TTransport getCasTransport(String serviceUrl, String ticket,
      TTransport underlyingTransport) throws SaslException {
    // No authorization id, protocol or server name is given. The ticket and service URL reach
    // CasSaslClient only through the callback handler.
    return new TSaslClientTransport(CAS_METHOD, null, null, null,
        new HashMap<String, String>(), new CasCallbackHandler(serviceUrl, ticket),
        underlyingTransport);
  }

  public static Utils.TSaslServerDefinition getDefinition() {
    return new Utils.TSaslServerDefinition(CAS_METHOD, CAS_METHOD, null,
        new HashMap<String, String>(), new CasServerCallbackHandler());
  }

  public static class CasCallbackHandler implements CallbackHandler {
    private final String serviceUrl;
    private final String ticket;

    public CasCallbackHandler(String serviceUrl, String ticket) {
      this.serviceUrl = serviceUrl;
      this.ticket = ticket;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // Fills the name callback with the service URL and the password callback with the ticket.
      // Any other callback type is rejected, and CasSaslClient turns that into a SaslException.
      for (Callback callback : callbacks) {
        if (callback instanceof NameCallback) {
          NameCallback nameCallback = (NameCallback) callback;
          nameCallback.setName(serviceUrl);
        } else if (callback instanceof PasswordCallback) {
          PasswordCallback passCallback = (PasswordCallback) callback;
          passCallback.setPassword(ticket.toCharArray());
        } else {
          throw new UnsupportedCallbackException(callback);
        }
      }
    }

  }

  /**
   * CallbackHandler for SASL CAS servers.
   */
  public static class CasServerCallbackHandler implements CallbackHandler {

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      // nothing here for now
    }

  }
}
