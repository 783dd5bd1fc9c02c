/*
 * Stand-in for the engine's metadata handle, which is the host's: it only carries the conf.
 */
package org.apache.hadoop.hive.ql.metadata;

import org.apache.hadoop.hive.conf.HiveConf;

public class Hive {

  private final HiveConf conf;

  private Hive(HiveConf conf) {
    this.conf = conf;
  }

  public static Hive get(HiveConf conf) throws HiveException {
    return new Hive(conf);
  }

  public HiveConf getConf() {
    return conf;
  }
}
