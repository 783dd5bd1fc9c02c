/*
 * Client half of a one-step SASL mechanism named CAS. It sends a service URL and a CAS ticket in a
 * single initial response and then counts as complete. The two values come either from the direct
 * constructor or from a CallbackHandler asked with a NameCallback and a PasswordCallback.
 * SaslCasClientFactory creates instances for the CAS mechanism, and SaslCasClientProvider
 * registers that factory so Sasl.createSaslClient can find it.
 */
package org.apache.hive.service.auth;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.Provider;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

public class CasSaslClient implements SaslClient {
  private String serviceUrl;
  private String ticket;
  private boolean completed = false;
  /**
   * Zero byte placed between the URL and the ticket; CasSaslServer splits the response on this
   * value.
   */
  private static byte SEP = 0;

  CasSaslClient(String serviceUrl, String ticket) {
    this.serviceUrl = serviceUrl;
    this.ticket = ticket;
  }

  /**
   * A callback failure is thrown as a SaslException.
   */
  CasSaslClient(Map<String, ?> props, CallbackHandler cbh) throws SaslException {
    NameCallback serviceUrlCallback = new NameCallback("serviceUrl");
    PasswordCallback ticketCallback = new PasswordCallback("ticket", false);
    try {
      // Both callbacks go to the handler in one call. The URL is then read from the name callback
      // and the ticket from the password callback.
      cbh.handle(new Callback[] {serviceUrlCallback, ticketCallback});
    } catch (IOException | UnsupportedCallbackException e) {
      throw new SaslException("Failed to get the CAS service URL and ticket", e);
    }
    this.serviceUrl = serviceUrlCallback.getName();
    this.ticket = new String(ticketCallback.getPassword());
  }

  @Override
  public String getMechanismName() {
    return CasSaslHelper.CAS_METHOD;
  }

  @Override
  public boolean hasInitialResponse() {
    // True because the whole credential goes out as the initial response, before any server
    // challenge.
    return true;
  }

  @Override
  public void dispose() throws SaslException {
    // do nothing
  }

  @Override
  public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
    // The response can be produced only once; a second call throws.
    if (completed) {
      throw new IllegalStateException("CAS authentication already completed");
    }
    completed = true;
    byte[] serviceUrlBytes =
        serviceUrl == null ? new byte[0] : serviceUrl.getBytes(Charset.forName("UTF8"));
    byte[] ticketBytes = ticket == null ? new byte[0] : ticket.getBytes(Charset.forName("UTF8"));
    // The layout is URL bytes, one zero byte, then ticket bytes. A URL of ab and a ticket of x
    // give the four bytes a, b, 0, x. A null URL or ticket becomes an empty part, so the result is
    // at least one byte long.
    byte[] answer = new byte[serviceUrlBytes.length + ticketBytes.length + 1];
    int pos = 0;
    System.arraycopy(serviceUrlBytes, 0, answer, pos, serviceUrlBytes.length);
    pos += serviceUrlBytes.length;
    answer[pos++] = SEP;
    System.arraycopy(ticketBytes, 0, answer, pos, ticketBytes.length);
    return answer;
  }

  @Override
  public boolean isComplete() {
    return completed;
  }

  @Override
  public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
    // After completion no wrapping is offered, because only the auth quality of protection is
    // negotiated. Before completion the call is out of order.
    if (completed) {
      throw new SaslException("CAS supports neither integrity nor privacy");
    }
    throw new IllegalStateException("CAS authentication not completed");
  }

  @Override
  public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
    if (completed) {
      throw new SaslException("CAS supports neither integrity nor privacy");
    }
    throw new IllegalStateException("CAS authentication not completed");
  }

  @Override
  public Object getNegotiatedProperty(String propName) {
    if (completed) {
      // Only the QOP property has a value, auth, which means authentication without integrity or
      // privacy.
      if (propName.equals(Sasl.QOP)) {
        return "auth";
      } else {
        return null;
      }
    } else {
      throw new IllegalStateException("CAS authentication not completed");
    }
  }

  public static class SaslCasClientFactory implements SaslClientFactory {

    @Override
    public SaslClient createSaslClient(String[] mechanisms, String authorizationId,
        String protocol, String serverName, Map<String, ?> props, CallbackHandler cbh)
            throws SaslException {
      // Returns a client for the first CAS entry among the requested mechanisms. Null tells the
      // SASL framework that this factory cannot serve the request.
      if (mechanisms != null) {
        for (String mechanism : mechanisms) {
          if (CasSaslHelper.CAS_METHOD.equals(mechanism)) {
            return new CasSaslClient(props, cbh);
          }
        }
      }
      return null;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
      return new String[] {CasSaslHelper.CAS_METHOD};
    }
  }

  public static class SaslCasClientProvider extends Provider {
    public SaslCasClientProvider() {
      super("HiveSaslCasClient", 1.0, "Hive CAS SASL client provider");
      // The key SaslClientFactory.CAS is how the SASL framework looks up the factory class for the
      // CAS mechanism.
      put("SaslClientFactory.CAS",
          SaslCasClientFactory.class.getName());
    }
  }
}
