package org.apache.hive.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;

/**
 * Base of the services: keeps the name and the conf given to init, and logs start and stop.
 */
public abstract class AbstractService {
  private static final Log LOG = LogFactory.getLog(AbstractService.class.getName());

  private final String name;
  private HiveConf hiveConf;

  public AbstractService(String name) {
    this.name = name;
  }

  public synchronized void init(HiveConf hiveConf) {
    this.hiveConf = hiveConf;
    LOG.info("Service:" + name + " is inited.");
  }

  public synchronized void start() {
    LOG.info("Service:" + name + " is started.");
  }

  public synchronized void stop() {
    LOG.info("Service:" + name + " is stopped.");
  }

  public HiveConf getHiveConf() {
    return hiveConf;
  }
}
