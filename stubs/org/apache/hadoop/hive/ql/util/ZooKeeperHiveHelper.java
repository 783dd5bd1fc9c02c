/*
 * Stand-in for the engine's ZooKeeperHiveHelper, which is the host's: reads the quorum settings.
 */
package org.apache.hadoop.hive.ql.util;

import org.apache.hadoop.hive.conf.HiveConf;

public class ZooKeeperHiveHelper {

  private ZooKeeperHiveHelper() {
  }

  public static String getZkQuorum(HiveConf conf) {
    return HiveConf.getVar(conf, HiveConf.ConfVars.HIVE_ZOOKEEPER_QUORUM);
  }

  /**
   * Gives the quorum with the client port appended to each host that names none.
   */
  public static String getQuorumServers(HiveConf conf, String quorum) {
    String port = HiveConf.getVar(conf, HiveConf.ConfVars.HIVE_ZOOKEEPER_CLIENT_PORT);
    StringBuilder servers = new StringBuilder();
    for (String host : quorum.split(",")) {
      if (servers.length() > 0) {
        servers.append(',');
      }
      servers.append(host.trim());
      if (!host.contains(":")) {
        servers.append(':').append(port);
      }
    }
    return servers.toString();
  }
}
