/*
 * Server half of the CAS SASL mechanism. It receives the client's single response, splits it into
 * a service URL and a ticket, and validates the ticket against the CAS server whose prefix comes
 * from Hive configuration. Depending on configuration, it uses a validator that accepts proxy
 * tickets or a plain service-ticket validator. On success the principal's name becomes the
 * authorization id and isComplete turns true. SaslCasServerFactory builds instances, and
 * SaslCasServerProvider registers that factory under the CAS mechanism.
 */
package org.apache.hive.service.auth;

import java.security.Provider;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.hadoop.hive.conf.HiveConf;
import org.jasig.cas.client.ssl.HttpsURLConnectionFactory;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.AbstractUrlBasedTicketValidator;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.Cas30ProxyTicketValidator;
import org.jasig.cas.client.validation.Cas30ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidationException;

public class CasSaslServer implements SaslServer {

  private final String casPrefix;
  private String user;
  private HiveConf conf;

  CasSaslServer(CallbackHandler handler, String authMethodStr) throws SaslException {
    // rejects an unknown auth method
    AuthenticationProviderFactory.AuthMethods.getValidAuthMethod(authMethodStr);
    // A new HiveConf is read here, so the CAS prefix and proxy settings are those of the process
    // configuration when the server is built.
    this.conf = new HiveConf();
    this.casPrefix = conf.getVar(HiveConf.ConfVars.HIVE_SERVER_CAS_PREFIX);
  }

  @Override
  public String getMechanismName() {
    return CasSaslHelper.CAS_METHOD;
  }

  @Override
  public byte[] evaluateResponse(byte[] response) throws SaslException {
    // Without a configured prefix no validator can be built, so every response is rejected.
    if (casPrefix == null) {
      throw new SaslException("The cas prefix is null");
    }

    // parse response to serviceUrl and ticket, which are separated with a zero byte
    Deque<String> tokenList = new ArrayDeque<String>();
    StringBuilder messageToken = new StringBuilder();
    // Each byte becomes one char and every zero byte ends a token; the bytes a, b, 0, x give the
    // list ab, then x.
    for (byte b : response) {
      if (b == 0) {
        tokenList.addLast(messageToken.toString());
        messageToken = new StringBuilder();
      } else {
        messageToken.append((char) b);
      }
    }
    // add the last one
    tokenList.addLast(messageToken.toString());
    // Exactly one separator is allowed. No zero byte gives one token and two zero bytes give
    // three, and both are rejected. A trailing zero passes this check but leaves an empty ticket,
    // which is caught below.
    if (tokenList.size() != 2) {
      throw new SaslException("Invalid message format");
    }
    // The last token is the ticket and the one before it is the service URL, matching the order
    // CasSaslClient writes.
    String ticket = tokenList.removeLast();
    String serviceUrl = tokenList.removeLast();
    if (serviceUrl == null || serviceUrl.isEmpty()) {
      throw new SaslException("No serviceUrl provided");
    }
    if (ticket == null || ticket.isEmpty()) {
      throw new SaslException("No cas ticket provided");
    }
    AbstractUrlBasedTicketValidator validator;
    boolean allowProxy = conf.getBoolVar(HiveConf.ConfVars.HIVE_SERVER_CAS_ALLOW_PROXY);
    if (allowProxy) {
      Cas30ProxyTicketValidator ptv = new Cas30ProxyTicketValidator(casPrefix);
      String allowedProxyChains = conf.getVar(HiveConf.ConfVars.HIVE_SERVER_CAS_ALLOWED_PROXY_CHAINS);
      // An unset or empty allowed-chains setting makes the validator accept any proxy; otherwise
      // only the listed chains are accepted.
      boolean acceptAnyProxy = allowedProxyChains == null || allowedProxyChains.isEmpty();
      ptv.setAcceptAnyProxy(acceptAnyProxy);
      if (!acceptAnyProxy) {
        ptv.setAllowedProxyChains(CommonUtils.createProxyList(allowedProxyChains));
      }
      validator = ptv;
    } else {
      validator = new Cas30ServiceTicketValidator(casPrefix);
    }

    // Validation requests to the CAS server go through an HTTPS connection factory.
    validator.setURLConnectionFactory(new HttpsURLConnectionFactory());
    try {
      Assertion assertion = validator.validate(ticket, serviceUrl);
      if (!assertion.isValid()) {
        throw new SaslException("CAS ticket is invalid");
      }
      // Setting user is what makes isComplete true; after any failure above it stays null.
      user = assertion.getPrincipal().getName();
    } catch (TicketValidationException e) {
      throw new SaslException("Cannot validate the CAS ticket", e);
    }

    // Null means there is no further challenge, so the exchange ends after this single step.
    return null;
  }

  @Override
  public boolean isComplete() {
    return user != null;
  }

  @Override
  public String getAuthorizationID() {
    return user;
  }

  @Override
  public byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException {
    throw new UnsupportedOperationException();
  }

  @Override
  public byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getNegotiatedProperty(String propName) {
    return null;
  }

  @Override
  public void dispose() throws SaslException {}

  public static class SaslCasServerFactory implements SaslServerFactory {

    @Override
    public SaslServer createSaslServer(String mechanism, String protocol, String serverName,
        Map<String, ?> props, CallbackHandler cbh) throws SaslException {
      // A constructor failure, such as an unknown auth method passed in the protocol argument,
      // yields null. The framework then treats CAS as unavailable instead of raising an error.
      if (CasSaslHelper.CAS_METHOD.equals(mechanism)) {
        try {
          return new CasSaslServer(cbh, protocol);
        } catch (SaslException e) {
          return null;
        }
      }
      return null;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
      return new String[] {CasSaslHelper.CAS_METHOD};
    }

  }

  public static class SaslCasServerProvider extends Provider {
    public SaslCasServerProvider() {
      super("HiveSaslCasServer", 1.0, "Hive CAS SASL server provider");
      put("SaslServerFactory.CAS",
          SaslCasServerFactory.class.getName());
    }
  }
}
