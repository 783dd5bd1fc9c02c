/*
 * Stand-in for the SQL server's LogUtils, which is the host's and not part of this project: it
 * only sets up log4j from the class path.
 */
package org.apache.hadoop.hive.common;

import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public class LogUtils {

  private static final String HIVE_L4J = "hive-log4j.properties";

  public static class LogInitializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogInitializationException(String msg) {
      super(msg);
    }
  }

  private LogUtils() {
  }

  public static String initHiveLog4j() throws LogInitializationException {
    URL url = LogUtils.class.getClassLoader().getResource(HIVE_L4J);
    if (url == null) {
      throw new LogInitializationException("Unable to find " + HIVE_L4J + " on the class path");
    }
    PropertyConfigurator.configure(url);
    return "Logging initialized using configuration in " + url;
  }
}
