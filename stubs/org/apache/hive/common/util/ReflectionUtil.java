/*
 * Stand-in for the SQL server's ReflectionUtil, which is the host's: hands on to Hadoop's
 * ReflectionUtils.
 */
package org.apache.hive.common.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ReflectionUtils;

public class ReflectionUtil {

  private ReflectionUtil() {
  }

  public static <T> T newInstance(Class<T> theClass, Configuration conf) {
    return ReflectionUtils.newInstance(theClass, conf);
  }
}
