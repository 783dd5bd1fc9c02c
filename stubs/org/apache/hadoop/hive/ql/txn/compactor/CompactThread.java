/*
 * Stand-in for the engine's compactor thread, which is the host's: the compaction work itself is
 * not rebuilt, so a thread only runs, idle, until it is stopped.
 */
package org.apache.hadoop.hive.ql.txn.compactor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;

public abstract class CompactThread extends Thread {
  private static final Log LOG = LogFactory.getLog(CompactThread.class.getName());
  private static final long IDLE_MS = 1000;

  protected HiveConf conf;
  protected int threadId;
  protected AtomicBoolean stop;
  protected AtomicBoolean looped;

  public void setHiveConf(HiveConf conf) {
    this.conf = conf;
  }

  public void setThreadId(int threadId) {
    this.threadId = threadId;
  }

  public void init(AtomicBoolean stop, AtomicBoolean looped) {
    this.stop = stop;
    this.looped = looped;
    setDaemon(true);
  }

  public AtomicBoolean getStop() {
    return stop;
  }

  @Override
  public void run() {
    LOG.info(getName() + " started");
    while (!stop.get()) {
      looped.set(true);
      try {
        Thread.sleep(IDLE_MS);
      } catch (InterruptedException e) {
        break;
      }
    }
    LOG.info(getName() + " ended");
  }

  /**
   * Sets stop and waits for the thread to end.
   */
  public void close() {
    stop.set(true);
    interrupt();
    try {
      join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public static String hostname() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      throw new RuntimeException("Unable to resolve my host name " + e.getMessage(), e);
    }
  }
}
