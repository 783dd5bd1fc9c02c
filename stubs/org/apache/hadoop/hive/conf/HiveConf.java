/*
 * Stand-in for the SQL server's HiveConf, which is the host's and not part of this project: only
 * the settings and members that this project calls.
 */
package org.apache.hadoop.hive.conf;

import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;

/**
 * A value comes from its default, then hive-site.xml on the class path, then a JVM system
 * property of the same name.
 */
public class HiveConf extends Configuration {

  public enum ConfVars {
    ORC_COMPACT_SERVICE_PROVIDER("orc.compact.service.provider", ""),
    ORC_COMPACT_SERVICE_CHECK_INTERVAL("orc.compact.service.check.interval", "60s"),
    ORC_COMPACT_THREAD_CHECK_INTERVAL("orc.compact.thread.check.interval", "60s"),
    ORC_COMPACT_WITHOUT_LOCK("orc.compact.without.lock", "false"),
    ORC_COMPACTOR_INITIATOR_ON("orc.compactor.initiator.on", "true"),
    ORC_COMPACTOR_WORKER_THREADS("orc.compactor.worker.threads", "1"),
    HIVE_COMPACTOR_SLEEP_TIME_FOR_READ_ONLY_METASTORE(
        "hive.compactor.sleep.time.for.read.only.metastore", "60s"),
    HIVE_ZOOKEEPER_QUORUM("hive.zookeeper.quorum", ""),
    HIVE_ZOOKEEPER_CLIENT_PORT("hive.zookeeper.client.port", "2181"),
    HIVE_ZOOKEEPER_SESSION_TIMEOUT("hive.zookeeper.session.timeout", "60s"),
    METASTOREURIS("hive.metastore.uris", ""),
    HIVE_SERVER2_KERBEROS_PRINCIPAL("hive.server2.authentication.kerberos.principal", ""),
    HIVE_SERVER2_KERBEROS_KEYTAB("hive.server2.authentication.kerberos.keytab", ""),
    HIVE_SERVER2_CUSTOM_AUTHENTICATION_CLASS("hive.server2.custom.authentication.class", null),
    HIVE_SERVER_CAS_PREFIX("hive.server2.cas.prefix", null),
    HIVE_SERVER_CAS_ALLOW_PROXY("hive.server2.cas.allow.proxy", "false"),
    HIVE_SERVER_CAS_ALLOWED_PROXY_CHAINS("hive.server2.cas.allowed.proxy.chains", ""),
    HIVE_BASIC_AUTHENTICATION_CACHE_LIFECYCLE(
        "hive.server2.basic.authentication.cache.lifecycle", "300s"),
    HIVE_BASIC_AUTHENTICATION_FAILED_LOCK_TIME(
        "hive.server2.basic.authentication.failed.lock.time", "300s"),
    HIVE_BASIC_CONSECUTIVE_AUTHENTICATION_FAILED_COUNT(
        "hive.server2.basic.consecutive.authentication.failed.count", "5");

    public final String varname;
    public final String defaultStrVal;

    ConfVars(String varname, String defaultStrVal) {
      this.varname = varname;
      this.defaultStrVal = defaultStrVal;
    }
  }

  public HiveConf() {
    if (getClassLoader().getResource("hive-site.xml") != null) {
      addResource("hive-site.xml");
    }
    for (ConfVars var : ConfVars.values()) {
      String value = System.getProperty(var.varname);
      if (value != null) {
        set(var.varname, value);
      }
    }
  }

  public static String getVar(Configuration conf, ConfVars var) {
    return conf.get(var.varname, var.defaultStrVal);
  }

  public static boolean getBoolVar(Configuration conf, ConfVars var) {
    return conf.getBoolean(var.varname, Boolean.parseBoolean(var.defaultStrVal));
  }

  public static int getIntVar(Configuration conf, ConfVars var) {
    return conf.getInt(var.varname, Integer.parseInt(var.defaultStrVal));
  }

  /**
   * A value without a unit is taken in seconds, the unit of every default here.
   */
  public static long getTimeVar(Configuration conf, ConfVars var, TimeUnit outUnit) {
    return conf.getTimeDuration(var.varname, var.defaultStrVal, TimeUnit.SECONDS, outUnit);
  }

  public String getVar(ConfVars var) {
    return getVar(this, var);
  }

  public boolean getBoolVar(ConfVars var) {
    return getBoolVar(this, var);
  }

  public long getTimeVar(ConfVars var, TimeUnit outUnit) {
    return getTimeVar(this, var, outUnit);
  }
}
