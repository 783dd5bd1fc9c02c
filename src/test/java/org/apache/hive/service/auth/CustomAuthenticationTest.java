/*
 * Checks the CUSTOM method: the factory builds the class named by
 * hive.server2.custom.authentication.class, and the built object's Authenticate gives the verdict.
 * The class gets the HiveConf when it has a constructor taking one, and is built without it when
 * it has only a no-argument constructor.
 */
package org.apache.hive.service.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.auth.AuthenticationProviderFactory.AuthMethods;
import org.junit.Test;

public class CustomAuthenticationTest {

  /** Accepts the password that its HiveConf names. */
  public static class ConfProvider implements PasswdAuthenticationProvider {
    private final String password;

    public ConfProvider(HiveConf conf) {
      // Read when the provider is built, so the conf set in custom() decides which password is
      // accepted.
      password = conf.get("test.password");
    }

    @Override
    public void Authenticate(String user, String password) throws AuthenticationException {
      if (!this.password.equals(password)) {
        throw new AuthenticationException("wrong password for " + user);
      }
    }
  }

  /** Built without a conf; refuses everybody. */
  public static class NoArgProvider implements PasswdAuthenticationProvider {
    @Override
    public void Authenticate(String user, String password) throws AuthenticationException {
      throw new AuthenticationException("nobody may log in");
    }
  }

  private static PasswdAuthenticationProvider custom(Class<?> providerClass) throws Exception {
    HiveConf conf = new HiveConf();
    conf.set("test.password", "open-sesame");
    // Passing null leaves the class setting unset.
    if (providerClass != null) {
      conf.set("hive.server2.custom.authentication.class", providerClass.getName());
    }
    return AuthenticationProviderFactory.getAuthenticationProvider(AuthMethods.CUSTOM, conf);
  }

  private static void assertRefused(PasswdAuthenticationProvider provider, String reason) {
    try {
      provider.Authenticate("alice", "guess");
      fail("should be refused");
    } catch (AuthenticationException e) {
      // The message is compared whole, so it must be the one the provider threw, passed through
      // unchanged.
      assertEquals(reason, e.getMessage());
    }
  }

  @Test
  public void theConfiguredClassGivesTheVerdict() throws Exception {
    PasswdAuthenticationProvider provider = custom(ConfProvider.class);
    provider.Authenticate("alice", "open-sesame");
    // The same provider answers both calls; "guess" differs from "open-sesame", so the refusal
    // names alice.
    assertRefused(provider, "wrong password for alice");
  }

  @Test
  public void aClassWithoutAConfConstructorIsBuiltWithoutOne() throws Exception {
    assertRefused(custom(NoArgProvider.class), "nobody may log in");
  }

  @Test
  public void noConfiguredClassAndUnknownMethodsFail() throws Exception {
    try {
      custom(null);
      fail("no class is configured");
    } catch (RuntimeException e) {
      // the interface itself can't be built
    }
    // getValidAuthMethod matches constant names exactly; "LDAP" is none of BASIC, CUSTOM or CAS
    // and is refused with the message below.
    assertEquals(AuthMethods.CUSTOM, AuthMethods.getValidAuthMethod("CUSTOM"));
    try {
      AuthMethods.getValidAuthMethod("LDAP");
      fail("LDAP is no method here");
    } catch (AuthenticationException e) {
      assertEquals("Not a valid authentication method", e.getMessage());
    }
  }
}
