/*
 * Runs CasSaslExample's one-process handshake against a CAS server started on a free port with a
 * fixed ticket table, and checks which tickets the SASL server accepts. The prefix and proxy
 * settings are system properties. The tests change them between handshakes and rely on the next
 * handshake seeing the change, so stopCas clears all three.
 */
package org.apache.hive.service.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.apache.hive.examples.CasSaslExample;
import org.apache.hive.stubs.StandInCasServer;
import org.apache.hive.stubs.StandInCasServer.Ticket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CasSaslTest {

  private static final String SERVICE = "http://service.localhost/app";
  private static final String PROXY = "http://proxy.localhost/callback";

  private StandInCasServer cas;

  @Before
  public void startCas() throws Exception {
    Map<String, Ticket> tickets = new HashMap<>();
    tickets.put("ST-alice", new Ticket("alice", SERVICE));
    // ST-other is issued for another service, so validating it for SERVICE fails.
    tickets.put("ST-other", new Ticket("alice", "http://other.localhost/"));
    // The three-argument tickets also carry the PROXY chain.
    tickets.put("PT-bob", new Ticket("bob", SERVICE, PROXY));
    tickets.put("PT-carol", new Ticket("carol", SERVICE, PROXY));
    cas = new StandInCasServer(0, tickets);
    System.setProperty("hive.server2.cas.prefix", cas.getPrefix());
  }

  @After
  public void stopCas() {
    cas.stop();
    System.clearProperty("hive.server2.cas.prefix");
    System.clearProperty("hive.server2.cas.allow.proxy");
    System.clearProperty("hive.server2.cas.allowed.proxy.chains");
  }

  private static void assertRefused(String ticket, String reason) throws Exception {
    try {
      CasSaslExample.authenticate(SERVICE, ticket);
      fail("ticket " + ticket + " should be refused");
    } catch (Exception e) {
      // The example rethrows the handshake's failure wrapped in a new exception, so the reason is
      // matched as a substring of the message, not compared whole.
      assertTrue(e.getMessage(), e.getMessage().contains(reason));
    }
  }

  @Test
  public void aServiceTicketAuthenticatesItsUser() throws Exception {
    assertEquals("alice", CasSaslExample.authenticate(SERVICE, "ST-alice"));
  }

  @Test
  public void unknownUsedEmptyAndForeignTicketsAreRefused() throws Exception {
    assertRefused("ST-unknown", "Cannot validate the CAS ticket");
    assertRefused("ST-other", "Cannot validate the CAS ticket");
    assertRefused("", "No cas ticket provided");
    assertEquals("alice", CasSaslExample.authenticate(SERVICE, "ST-alice"));
    // A service ticket is accepted once; using ST-alice a second time is refused.
    assertRefused("ST-alice", "Cannot validate the CAS ticket");
  }

  @Test
  public void proxyTicketsNeedAllowProxyAndAListedChain() throws Exception {
    assertRefused("PT-bob", "Cannot validate the CAS ticket");
    System.setProperty("hive.server2.cas.allow.proxy", "true");
    assertEquals("carol", CasSaslExample.authenticate(SERVICE, "PT-carol"));

    cas.stop();
    // Starts a new CAS server with a fresh ticket table and points the prefix at it; allow.proxy
    // stays true because only stopCas clears it.
    startCas();
    System.setProperty("hive.server2.cas.allowed.proxy.chains", "http://elsewhere.localhost/");
    assertRefused("PT-bob", "Cannot validate the CAS ticket");
    System.setProperty("hive.server2.cas.allowed.proxy.chains", PROXY);
    assertEquals("carol", CasSaslExample.authenticate(SERVICE, "PT-carol"));
  }

  @Test
  public void withoutACasPrefixTheServerRefuses() throws Exception {
    System.clearProperty("hive.server2.cas.prefix");
    assertRefused("ST-alice", "The cas prefix is null");
  }
}
