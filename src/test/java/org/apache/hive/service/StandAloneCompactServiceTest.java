/*
 * Runs StandAloneCompactService in this JVM and watches its compactor threads by name. An
 * in-process ZooKeeper checks that two services share one lock and that a lost session stops the
 * threads. The command line and the exit status of main are checked in a child JVM.
 */
package org.apache.hive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.txn.compactor.CompactThread;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

public class StandAloneCompactServiceTest {

  private static HiveConf conf(String... settings) {
    HiveConf conf = new HiveConf();
    // One-second check intervals let the replacement and lock checks below finish well within
    // await's 40 second limit.
    conf.set("orc.compact.service.check.interval", "1s");
    conf.set("orc.compact.thread.check.interval", "1s");
    // Settings come as name, value pairs; an odd count makes settings[i + 1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) {
      conf.set(settings[i], settings[i + 1]);
    }
    return conf;
  }

  private static StandAloneCompactService start(HiveConf conf) {
    StandAloneCompactService service = new StandAloneCompactService("Compact service");
    service.init(conf);
    service.start();
    return service;
  }

  private static void await(Callable<Boolean> condition) throws Exception {
    // Polls the condition every 100 ms and fails with "timed out" once 40 seconds pass; a
    // condition that throws ends the test at once.
    long end = System.currentTimeMillis() + 40000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  private static List<String> liveCompactors() {
    List<String> names = new ArrayList<>();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t instanceof CompactThread && t.isAlive()) {
        // Strips a trailing "-" plus digits, so "StandAlone-compact-worker-3" becomes
        // "StandAlone-compact-worker". Sorting the result lets it be compared with a sorted
        // expected list.
        names.add(t.getName().replaceAll("-\\d+$", ""));
      }
    }
    names.sort(null);
    return names;
  }

  @Test
  public void runsTheCompactorsReplacesAnEndedOneAndStopsThem() throws Exception {
    StandAloneCompactService service = start(conf("orc.compactor.worker.threads", "2"));
    List<String> expected = Arrays.asList("Server-compact-cleaner", "Stand-alone-compact-initiator",
        "StandAlone-compact-worker", "StandAlone-compact-worker");
    await(() -> liveCompactors().equals(expected));

    // Closing worker 1 ends it. The wait passes only once slot 1 holds a different thread and four
    // compactors are alive again, so the service must have replaced it. The initiator is checked
    // the same way.
    CompactThread ended = service.workerThreads.get(1);
    ended.close();
    await(() -> service.workerThreads.get(1) != ended && liveCompactors().equals(expected));
    CompactThread initiator = service.initiatorThread;
    initiator.close();
    await(() -> service.initiatorThread != initiator && liveCompactors().equals(expected));

    service.stop();
    await(() -> liveCompactors().isEmpty());
  }

  @Test
  public void withoutTheInitiatorOnlyWorkersRun() throws Exception {
    // The quorum names a port on which this test starts no server, and the without-lock setting
    // lets the worker run anyway; the cleaner is never made.
    StandAloneCompactService service = start(conf("orc.compactor.initiator.on", "false",
        "orc.compactor.worker.threads", "1", "hive.zookeeper.quorum", "localhost:1",
        "orc.compact.without.lock", "true"));
    await(() -> liveCompactors().equals(Arrays.asList("StandAlone-compact-worker")));
    assertNull(service.cleanerThread);
    service.stop();
  }

  @Test
  public void aSecondServiceTakesTheLockOnlyWhenTheFirstLetsGo() throws Exception {
    try (TestingServer zk = new TestingServer()) {
      HiveConf conf = conf("hive.zookeeper.quorum", zk.getConnectString());
      StandAloneCompactService first = start(conf);
      // The second service starts only after the first has its workers, so the first holds the
      // lock.
      await(() -> first.workerThreads != null);
      StandAloneCompactService second = start(conf);

      try (CuratorFramework client = CuratorFrameworkFactory.newClient(zk.getConnectString(),
          new RetryOneTime(100))) {
        client.start();
        String lockPath = "/orcCompact/" + first.metaId + "/lock";
        String holder = lockHolder(client, lockPath);
        assertEquals(CompactThread.hostname() + "-standalone-compactor", new String(
            client.getData().forPath(lockPath + "/" + holder), StandardCharsets.UTF_8));
        // Three seconds cover three one-second check intervals, during which the second service
        // must still have no workers.
        Thread.sleep(3000);
        assertNull(second.workerThreads);

        first.stop();
        await(() -> second.workerThreads != null);
        assertNotEquals(holder, lockHolder(client, lockPath));
      }
      second.stop();
    }
  }

  private static Object field(StandAloneCompactService service, String name) throws Exception {
    // The field is looked up on AbstractCompactService because getDeclaredField only finds fields
    // declared on that exact class.
    Field field = AbstractCompactService.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(service);
  }

  @Test
  public void aLostSessionClosesItsClientAndStopsTheThreads() throws Exception {
    try (TestingServer zk = new TestingServer()) {
      StandAloneCompactService service = start(conf("hive.zookeeper.quorum",
          zk.getConnectString()));
      await(() -> service.workerThreads != null);
      CuratorFramework client = (CuratorFramework) field(service, "zkClient");
      // Stopping the ZooKeeper server loses the session; the test expects the service to stop its
      // own Curator client and then end every compactor.
      zk.stop();
      await(() -> client.getState() == CuratorFrameworkState.STOPPED);
      await(() -> liveCompactors().isEmpty());
      service.stop();
    }
  }

  @Test
  public void theAclProviderGivesTheOpenAclsOnEachCall() throws Exception {
    ACLProvider acls = (ACLProvider) field(new StandAloneCompactService("Compact service"),
        "zooKeeperAclProvider");
    // Called first so that getAclForPath is a second call on the same provider, which must still
    // give the open ACL list.
    acls.getDefaultAcl();
    assertEquals(ZooDefs.Ids.OPEN_ACL_UNSAFE, acls.getAclForPath("/orcCompact"));
  }

  /** The lock node with the lowest sequence number holds the lock. */
  private static String lockHolder(CuratorFramework client, String lockPath) throws Exception {
    List<String> nodes = client.getChildren().forPath(lockPath);
    // ZooKeeper pads sequence suffixes with zeros to ten digits, so comparing the text after the
    // last '-' orders them by number: "-0000000003" comes before "-0000000012".
    nodes.sort(Comparator.comparing(node -> node.substring(node.lastIndexOf('-'))));
    return nodes.get(0);
  }

  @Test
  public void parsesTheHelpOption() {
    for (String help : new String[] {"-H", "--help"}) {
      assertTrue(new StandAloneCompactService.CompactServiceOptionsProcessor("compact_service")
          .parse(new String[] {help}).getServiceOptionsExecutor()
          instanceof StandAloneCompactService.HelpOptionExecutor);
    }
    assertTrue(new StandAloneCompactService.CompactServiceOptionsProcessor("compact_service")
        .parse(new String[0]).getServiceOptionsExecutor()
        instanceof StandAloneCompactService.StartOptionExecutor);
  }

  private static String runMain(int expectedExit, String... args) throws Exception {
    // Runs main in a child JVM with this JVM's java and class path, because main can end its JVM
    // with System.exit. Output and errors are merged into one temp file.
    List<String> command = new ArrayList<>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path")));
    command.addAll(Arrays.asList(args));
    File out = File.createTempFile("compact", ".log");
    out.deleteOnExit();
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out)
        .start();
    assertEquals(expectedExit, process.waitFor());
    return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void mainReportsBadOptionsAndRefusedStarts() throws Exception {
    String main = StandAloneCompactService.class.getName();
    String usage = runMain(0, main, "-H");
    assertTrue(usage, usage.contains("usage: compact_service"));
    // An unknown option makes ServiceOptionsProcessor.parse print the error and the usage, then
    // exit with status 1.
    String unknown = runMain(1, main, "-X");
    assertTrue(unknown, unknown.contains("Unrecognized option: -X")
        && unknown.contains("usage: compact_service"));

    String notStandAlone = runMain(255, main);
    assertTrue(notStandAlone, notStandAlone.contains("Error starting Compact service")
        && notStandAlone.contains("not in stand alone mode"));
    // The -D settings come before the class name so they become system properties of the child
    // JVM. They give a stand-alone provider whose metastore URI names port 1.
    String noMetastore = runMain(255, "-Dorc.compact.service.provider=standalone",
        "-Dhive.metastore.uris=thrift://localhost:1", main);
    assertTrue(noMetastore, noMetastore.contains("Unable to connect to MetaStore!"));
  }
}
