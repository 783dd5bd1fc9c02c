package org.apache.hive.service.auth.basic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAuthenticationCacheUpdateTask {


  private static final Logger LOG = LoggerFactory.getLogger(BasicAuthenticationCacheUpdateTask.class);
  public static final String THREAD_NAME = "MetricsArchiveDDLTask";

  private static volatile boolean running;

  public static void init() {
    LOG.info("PassWordAuthenticatorCacheUpdateTask start");
    /**
     * Set the time interval between updating the authentication cache and updating the blacklist
     */
    long delay = 30 * 1000;
    running = true;
    Thread loadThread = new Thread(() -> {
      while (running) {
        try {
          // Sleeps first, so a sweep that throws still waits for the next pass.
          Thread.sleep(delay);
          BasicAuthenticationCacheCenter.updateAuthCache();
          BasicAuthenticationCacheCenter.updateBlacklist();
        } catch (Exception e) {
          LOG.error("Failed to update the basic authentication cache or update the blacklist.", e);
        }
      }
    });
    // Daemon, so this thread does not keep the JVM running.
    loadThread.setDaemon(true);
    loadThread.setName(THREAD_NAME);
    loadThread.start();
  }

  public static void stop() {
    // Only clears the flag. The thread exits after its current sleep and sweep, up to 30 s later.
    running = false;
  }
}
