/*
 * Loads the password authentication provider class named in the Hive configuration and passes
 * every Authenticate call straight to that one instance. The constructor first tries a constructor
 * that takes HiveConf, and falls back to ReflectionUtil.newInstance when that constructor is
 * missing, inaccessible or throws.
 */
package org.apache.hive.service.auth;

import java.lang.reflect.InvocationTargetException;

import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.common.util.ReflectionUtil;

/**
 * Custom Authentication provider implementation, this class extends on the fly
 * based on the hive.server2.custom.authentication.class setting
 */
public class CustomAuthenticationProviderImpl implements PasswdAuthenticationProvider {
  private final PasswdAuthenticationProvider customProvider;

  @SuppressWarnings("unchecked")
  CustomAuthenticationProviderImpl (HiveConf conf) {
    // When the setting is absent, the class falls back to the PasswdAuthenticationProvider
    // interface itself.
    Class<? extends PasswdAuthenticationProvider> customHandlerClass =
        (Class<? extends PasswdAuthenticationProvider>) conf.getClass(
            HiveConf.ConfVars.HIVE_SERVER2_CUSTOM_AUTHENTICATION_CLASS.varname,
            PasswdAuthenticationProvider.class);

    PasswdAuthenticationProvider customProvider;
    try {
      // InvocationTargetException is caught as well, so a HiveConf constructor that throws also
      // leads to the fallback rather than failing here.
      customProvider = customHandlerClass.getConstructor(HiveConf.class).newInstance(conf);
    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
      // Use default Constructor
      customProvider = ReflectionUtil.newInstance(customHandlerClass, conf);
    }

    this.customProvider = customProvider;
  }

  @Override
  public void Authenticate(String user, String password) throws AuthenticationException {
    customProvider.Authenticate(user, password);
  }
}
