/*
 * Stand-in for the metastore's client, which is the host's: it only checks that a remote
 * metastore named by hive.metastore.uris takes a connection. With no URI set, the metastore is
 * embedded and there is nothing to reach.
 */
package org.apache.hadoop.hive.metastore;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.MetaException;

public class HiveMetaStoreClient {

  private static final int CONNECT_TIMEOUT_MS = 10000;

  private Socket socket;

  public HiveMetaStoreClient(HiveConf conf) throws MetaException {
    String uris = HiveConf.getVar(conf, HiveConf.ConfVars.METASTOREURIS).trim();
    if (uris.isEmpty()) {
      return;
    }
    for (String uri : uris.split(",")) {
      URI metastoreUri = URI.create(uri.trim());
      Socket candidate = new Socket();
      try {
        candidate.connect(new InetSocketAddress(metastoreUri.getHost(), metastoreUri.getPort()),
            CONNECT_TIMEOUT_MS);
        socket = candidate;
        return;
      } catch (IOException | IllegalArgumentException e) {
        closeQuietly(candidate);
      }
    }
    throw new MetaException("Could not connect to meta store using any of the URIs provided: "
        + uris);
  }

  public void close() {
    if (socket != null) {
      closeQuietly(socket);
    }
  }

  private static void closeQuietly(Socket s) {
    try {
      s.close();
    } catch (IOException e) {
      // nothing left to release
    }
  }
}
