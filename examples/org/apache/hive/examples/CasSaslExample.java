/*
 * Example of the host's part for the CAS SASL mechanism, in one process: a Thrift server socket on
 * localhost whose SASL transport factory takes CasSaslHelper.getDefinition(), and a client that
 * opens CasSaslHelper.getCasTransport to it. The server finds the CAS server through
 * hive.server2.cas.prefix.
 */
package org.apache.hive.examples;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.hive.common.LogUtils;
import org.apache.hadoop.hive.shims.Utils;
import org.apache.hive.service.auth.CasSaslHelper;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class CasSaslExample {

  /**
   * Runs one handshake and gives the user that the server authenticated; a failed handshake
   * throws with the server's reason.
   */
  public static String authenticate(String serviceUrl, String ticket) throws Exception {
    Utils.TSaslServerDefinition definition = CasSaslHelper.getDefinition();
    TSaslServerTransport.Factory factory = new TSaslServerTransport.Factory();
    factory.addServerDefinition(definition.mechanism, definition.protocol, definition.serverName,
        definition.props, definition.cbh);
    try (TServerSocket serverSocket = new TServerSocket(new InetSocketAddress("localhost", 0))) {
      serverSocket.listen();
      CompletableFuture<String> user = CompletableFuture.supplyAsync(() -> {
        try {
          TSaslServerTransport transport =
              (TSaslServerTransport) factory.getTransport(serverSocket.accept());
          String authorized = transport.getSaslServer().getAuthorizationID();
          transport.close();
          return authorized;
        } catch (TTransportException e) {
          throw new RuntimeException(e);
        }
      });
      TTransport client = CasSaslHelper.getCasTransport(serviceUrl, ticket,
          new TSocket("localhost", serverSocket.getServerSocket().getLocalPort()));
      try {
        client.open();
      } finally {
        client.close();
      }
      try {
        return user.get();
      } catch (ExecutionException e) {
        throw new Exception(e.getCause());
      }
    }
  }

  /**
   * Arguments: the service URL and the ticket.
   */
  public static void main(String[] args) throws Exception {
    LogUtils.initHiveLog4j();
    try {
      System.out.println("authenticated user: " + authenticate(args[0], args[1]));
    } catch (Exception e) {
      System.out.println("authentication failed: " + e.getMessage());
    }
  }
}
