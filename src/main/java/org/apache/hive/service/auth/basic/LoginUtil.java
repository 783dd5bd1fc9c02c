/*
 * Checks a username and password by a JAAS login through the Kerberos Krb5LoginModule, with the
 * login configuration built in code rather than read from a file. doAuthenticationUsePwd makes a
 * callback handler that holds the credentials, opens a LoginContext under the use_passwd name with
 * that configuration, and calls login. A LoginException is logged and rethrown as
 * BasicAuthenticationException, so returning normally means the login succeeded.
 */
package org.apache.hive.service.auth.basic;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Use JAAS to authenticate a user
 */
public class LoginUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(LoginUtil.class);

  /**
   * Application name given to LoginContext; getAppConfigurationEntry returns the Kerberos entry
   * only for this name.
   */
  private static final String PWD_CONFIG_NAME = "use_passwd";
  /**
   * Login authentication type
   */
  private static final String KERBEROS_LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule";


  /**
   * Authenticating Users Using the Username and Password
   * @param user username
   * @param passwd password
   */
  public static void doAuthenticationUsePwd(String user, String passwd) {
    // Rejected up front, since the handler would otherwise call toCharArray on a null password.
    if (null == user || null == passwd) {
      throw new BasicAuthenticationException("user or passwd is null");
    }

    CallbackHandler handler = getUsernamePasswordHandler(user, passwd);
    long loginStartTime;
    try {
      Subject subject = new Subject();
      LoginContext loginContext = new LoginContext(PWD_CONFIG_NAME,
          subject, handler, new LoginConfigurationPwd());
      // Taken right before login, so the logged cost measures only the login call itself.
      loginStartTime = System.currentTimeMillis();
      loginContext.login();
    } catch (LoginException e) {
      LOGGER.error("Login failed", e);
      throw new BasicAuthenticationException(e);
    }

    LOGGER.info("User {} login success, Login cost time: {}", user, System.currentTimeMillis() - loginStartTime);
  }

  /**
   * Initiating Krb5LoginModule Parameters
   */
  private static class LoginConfigurationPwd extends Configuration {

    private static final Map<String, String> PWD_KERBEROS_OPTIONS;
    private static final AppConfigurationEntry PWD_KERBEROS_LOGIN;
    private static final AppConfigurationEntry[] SIMPLE_CONF;

    static {
      PWD_KERBEROS_OPTIONS = new HashMap<>();
      // These options make Krb5LoginModule take the password from the callbacks instead of a
      // keytab or ticket cache, keep the key in the Subject, and reread the Kerberos config on
      // each login.
      PWD_KERBEROS_OPTIONS.put("useKeyTab", "false");
      PWD_KERBEROS_OPTIONS.put("storeKey", "true");
      PWD_KERBEROS_OPTIONS.put("refreshKrb5Config", "true");
      PWD_KERBEROS_OPTIONS.put("useTicketCache", "false");

      // REQUIRED on the only entry means the whole login fails whenever this module fails.
      PWD_KERBEROS_LOGIN = new AppConfigurationEntry(KERBEROS_LOGIN_MODULE_NAME,
          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, PWD_KERBEROS_OPTIONS);
      SIMPLE_CONF = new AppConfigurationEntry[] {PWD_KERBEROS_LOGIN};
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
      if (PWD_CONFIG_NAME.equals(appName)) {
        return SIMPLE_CONF;
      } else {
        // Any other name gets no login modules.
        return new AppConfigurationEntry[0];
      }
    }
  }

  /**
   * Create CallbackHandler for User Login
   */
  private static CallbackHandler getUsernamePasswordHandler(final String username, final String password) {
    return callback -> {
      for (int i = 0; i < callback.length; i++) {
        // Only name and password callbacks are filled; any other kind is logged and skipped rather
        // than rejected.
        if (callback[i] instanceof NameCallback) {
          NameCallback nameCallback = (NameCallback) callback[i];
          nameCallback.setName(username);
        } else if (callback[i] instanceof PasswordCallback) {
          PasswordCallback passCallback = (PasswordCallback) callback[i];
          passCallback.setPassword(password.toCharArray());
        } else {
          LOGGER.error("Unsupported Callback: " + callback[i].getClass()
              .getName());
        }
      }
    };
  }
}
