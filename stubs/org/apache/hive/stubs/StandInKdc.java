/*
 * Stand-in for a KDC, the sign-in service that BASIC authentication and the Kerberos login of the
 * compaction service talk to. It hands on to Kerby's SimpleKdcServer, in the realm EXAMPLE.COM.
 */
package org.apache.hive.stubs;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hive.common.LogUtils;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

public class StandInKdc {

  public static final String REALM = "EXAMPLE.COM";

  private final SimpleKdcServer kdc;
  private final File dir;

  /**
   * Starts the KDC on the TCP port of localhost, writes krb5.conf into the folder, and a keytab,
   * kdc.keytab, of the given principals, each created with its password.
   */
  public StandInKdc(File dir, int port, Map<String, String> principals) throws KrbException {
    this.dir = dir;
    kdc = new SimpleKdcServer();
    kdc.setWorkDir(dir);
    kdc.setKdcHost("localhost");
    kdc.setKdcRealm(REALM);
    kdc.setAllowUdp(false);
    kdc.setKdcTcpPort(port);
    kdc.init();
    kdc.start();
    for (Map.Entry<String, String> principal : principals.entrySet()) {
      kdc.createPrincipal(principal.getKey(), principal.getValue());
    }
    kdc.exportPrincipals(getKeytab());
  }

  public File getKrb5Conf() {
    return new File(dir, "krb5.conf");
  }

  public File getKeytab() {
    return new File(dir, "kdc.keytab");
  }

  public void stop() throws KrbException {
    kdc.stop();
  }

  /**
   * Arguments: a folder, a port, then principal=password pairs. Serves until the process ends.
   */
  public static void main(String[] args) throws Exception {
    LogUtils.initHiveLog4j();
    if (args.length < 3) {
      System.err.println("usage: StandInKdc <folder> <port> <principal=password>...");
      System.exit(1);
    }
    File dir = new File(args[0]);
    dir.mkdirs();
    Map<String, String> principals = new LinkedHashMap<>();
    for (int i = 2; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      principals.put(args[i].substring(0, eq), args[i].substring(eq + 1));
    }
    StandInKdc kdc = new StandInKdc(dir, Integer.parseInt(args[1]), principals);
    System.out.println("KDC of " + REALM + " on localhost:" + args[1] + ", krb5.conf "
        + kdc.getKrb5Conf().getAbsolutePath() + ", keytab " + kdc.getKeytab().getAbsolutePath());
    Thread.currentThread().join();
  }
}
