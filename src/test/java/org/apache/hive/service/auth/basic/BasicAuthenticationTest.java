/*
 * Checks the BASIC method against a KDC with three principals, started once for the class. It
 * covers password checks, the lock after consecutive failures, and the login cache and its update
 * thread. The cache and blacklist are static state of BasicAuthenticationCacheCenter, shared by
 * all tests, so each test uses its own users.
 */
package org.apache.hive.service.auth.basic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.auth.AuthenticationProviderFactory;
import org.apache.hive.service.auth.AuthenticationProviderFactory.AuthMethods;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.apache.hive.stubs.StandInKdc;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BasicAuthenticationTest {

  private static StandInKdc kdc;
  private static File dir;
  private static PasswdAuthenticationProvider basic;

  @BeforeClass
  public static void startKdc() throws Exception {
    // Set before the provider and any HiveConf are made, so the tests see 3 failures before a
    // lock, a 2 second lock and a 2 second cache life.
    System.setProperty("hive.server2.basic.consecutive.authentication.failed.count", "3");
    System.setProperty("hive.server2.basic.authentication.failed.lock.time", "2s");
    System.setProperty("hive.server2.basic.authentication.cache.lifecycle", "2s");
    dir = Files.createTempDirectory("kdc").toFile();
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Map<String, String> principals = new HashMap<>();
    principals.put("alice", "alice-password");
    principals.put("bob", "bob-password");
    principals.put("carol", "carol-password");
    kdc = new StandInKdc(dir, port, principals);
    System.setProperty("java.security.krb5.conf", kdc.getKrb5Conf().getPath());
    basic = AuthenticationProviderFactory.getAuthenticationProvider(AuthMethods.BASIC,
        new HiveConf());
  }

  @AfterClass
  public static void stopKdc() throws Exception {
    kdc.stop();
  }

  private static Thread updateTask() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals(BasicAuthenticationCacheUpdateTask.THREAD_NAME)) {
        return t;
      }
    }
    return null;
  }

  private static void assertRefused(String user, String password) throws Exception {
    try {
      basic.Authenticate(user, password);
      fail(user + " should be refused");
    } catch (BasicAuthenticationException e) {
      // refused
    }
  }

  @Test
  public void acceptsTheRightPasswordAndRefusesAWrongOne() throws Exception {
    basic.Authenticate("alice", "alice-password");
    assertRefused("alice", "wrong");
    assertRefused("nobody", "alice-password");
    assertTrue("the cache update task runs", updateTask() != null);
  }

  @Test
  public void aFailingSweepStillWaitsForTheNextPass() throws Exception {
    Field field = BasicAuthenticationCacheCenter.class.getDeclaredField("conf");
    field.setAccessible(true);
    // Reads the static conf the cache center uses and sets the cache lifecycle to "soon", which is
    // not a time, so the task's next sweep fails.
    HiveConf conf = (HiveConf) field.get(null);
    conf.set("hive.server2.basic.authentication.cache.lifecycle", "soon");
    BasicAuthenticationCacheCenter.addUserAuthInfoToCache("dave", "dave-password");
    try {
      Thread task = updateTask();
      ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      // The interrupt wakes the task at once. The check then allows under 0.2 s of CPU time in one
      // second, so after the failed sweep the task must wait for its next pass rather than loop.
      task.interrupt();
      long cpu = threads.getThreadCpuTime(task.getId());
      Thread.sleep(1000);
      assertTrue("the task pauses", threads.getThreadCpuTime(task.getId()) - cpu < 200000000L);
    } finally {
      conf.set("hive.server2.basic.authentication.cache.lifecycle", "2s");
    }
  }

  @Test
  public void aFullCacheEvictsTheEarliestCachedUser() {
    BasicAuthenticationCacheCenter.addUserAuthInfoToCache("u0", "p");
    BasicAuthenticationCacheCenter.isAuthInfoInCache("u0", "another");
    // With u0 and u1 to u49989 the cache holds 49990 users. u0 is re-added after all of them and
    // 100 more users follow; the test expects u1, now the earliest, to be pushed out while u0
    // stays.
    for (int i = 1; i < 49990; i++) {
      BasicAuthenticationCacheCenter.addUserAuthInfoToCache("u" + i, "p");
    }
    BasicAuthenticationCacheCenter.addUserAuthInfoToCache("u0", "p");
    for (int i = 0; i < 100; i++) {
      BasicAuthenticationCacheCenter.addUserAuthInfoToCache("v" + i, "p");
    }
    assertTrue(BasicAuthenticationCacheCenter.isAuthInfoInCache("u0", "p"));
    assertFalse(BasicAuthenticationCacheCenter.isAuthInfoInCache("u1", "p"));
  }

  @Test
  public void consecutiveFailuresLockTheUserUntilTheLockTimeHasPassed() throws Exception {
    // Two failures then a success; since two more failures still leave bob able to log in, the
    // success must clear the count.
    assertRefused("bob", "wrong");
    assertRefused("bob", "wrong");
    basic.Authenticate("bob", "bob-password");
    assertRefused("bob", "wrong");
    assertRefused("bob", "wrong");
    basic.Authenticate("bob", "bob-password");

    for (int i = 0; i < 3; i++) {
      assertRefused("bob", "wrong");
    }
    // The third consecutive failure has locked bob, so even the right password is refused.
    // updateBlacklist within the 2 second lock time keeps the lock; after 2.1 s it lifts it.
    assertRefused("bob", "bob-password");
    BasicAuthenticationCacheCenter.updateBlacklist();
    assertRefused("bob", "bob-password");
    Thread.sleep(2100);
    BasicAuthenticationCacheCenter.updateBlacklist();
    basic.Authenticate("bob", "bob-password");
  }

  @Test
  public void aCachedLoginAnswersWithoutTheKdcUntilItExpires() throws Exception {
    basic.Authenticate("carol", "carol-password");
    // Pointing the Kerberos config at a missing file cuts the KDC off, so only a cached login can
    // succeed.
    System.setProperty("java.security.krb5.conf", new File(dir, "missing.conf").getPath());
    try {
      basic.Authenticate("carol", "carol-password");
      BasicAuthenticationCacheCenter.updateAuthCache();
      basic.Authenticate("carol", "carol-password");
      // After 2.1 s the 2 second cache life has passed and updateAuthCache drops carol, so the
      // login needs the KDC and is refused.
      Thread.sleep(2100);
      BasicAuthenticationCacheCenter.updateAuthCache();
      assertRefused("carol", "carol-password");
    } finally {
      System.setProperty("java.security.krb5.conf", kdc.getKrb5Conf().getPath());
    }
  }
}
