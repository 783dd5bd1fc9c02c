/*
 * Runs ORC compaction as its own process. main parses the command line through
 * CompactServiceOptionsProcessor, which picks a help executor or a start executor. The start path
 * checks that the compact service provider setting is standalone, then calls init and start. init
 * does an optional keytab login and registers a shutdown hook that calls stop. start checks the
 * metastore, calls the base start, and runs this object on its own named thread. The overridden
 * hooks build the initiator, cleaner and worker threads from configuration, give each an id from
 * the shared nextThreadId counter, and wait until each thread is alive.
 */
package org.apache.hive.service;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.login.LoginException;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.common.LogUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.txn.compactor.CompactThread;
import org.apache.hadoop.hive.ql.txn.compactor.CompactionException;
import org.apache.hadoop.hive.ql.txn.compactor.StandAloneCleaner;
import org.apache.hadoop.hive.ql.txn.compactor.StandAloneCompactMSDelegate;
import org.apache.hadoop.hive.ql.txn.compactor.StandAloneInitiator;
import org.apache.hadoop.hive.ql.txn.compactor.StandAloneWorker;
import org.apache.hadoop.hive.shims.Utils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hive.service.auth.HiveAuthFactory;

/**
 * A stand alone compact service
 */
public class StandAloneCompactService extends AbstractCompactService {

  public static final Log LOG = LogFactory.getLog(StandAloneCompactService.class.getName());

  /**
   * Set only when Hadoop security is enabled and the keytab login in init succeeds; otherwise it
   * stays null.
   */
  private UserGroupInformation serviceUGI;

  public StandAloneCompactService(String name) {
    super(name);
  }

  @Override
  public void initCompactionMSDelegate() throws CompactionException {
    try {
      // A HiveException from getting the Hive handle is wrapped as a CompactionException, so
      // callers deal with one failure type.
      Hive db = Hive.get(getHiveConf());
      compactMSDelegate = new StandAloneCompactMSDelegate(db, this.readOnlySleepTime);
    } catch (HiveException e) {
      throw new CompactionException(e);
    }
  }

  @Override
  public byte[] generateLockNodeBytes() {
    // The lock node holds this host's name plus a fixed suffix, encoded as UTF-8; for a host named
    // node1 the bytes spell node1-standalone-compactor.
    return (CompactThread.hostname() + "-standalone-compactor").getBytes(Charset.forName("UTF-8"));
  }

  @Override
  public synchronized void start() {
    try {
      // Opening and at once closing a metastore client checks that the metastore can be reached
      // before anything else starts. Any failure aborts start with a ServiceException, before the
      // base start runs or any thread is created.
      new HiveMetaStoreClient(getHiveConf()).close();
    } catch (Exception e) {
      throw new ServiceException("Unable to connect to MetaStore!", e);
    }
    super.start();
    // The service object itself runs on a new thread, so start returns to its caller as soon as
    // that thread is launched.
    Thread serviceThread = new Thread(this);
    serviceThread.setName("Stand Alone Compact Service");
    serviceThread.start();
  }

  @Override
  public synchronized void init(HiveConf hiveConf) {
    super.init(hiveConf);

    // The keytab login happens only on secure clusters, and serviceUGI is read after it so that it
    // reflects the logged-in user. Both IOException and LoginException abort init with a
    // ServiceException.
    if (UserGroupInformation.isSecurityEnabled()) {
      try {
        HiveAuthFactory.loginFromKeytab(hiveConf);
        this.serviceUGI = Utils.getUGI();
      } catch (IOException e) {
        throw new ServiceException("Unable to login to kerberos with given principal/keytab", e);
      } catch (LoginException e) {
        throw new ServiceException("Unable to login to kerberos with given principal/keytab", e);
      }
    }
    final StandAloneCompactService service = this;
    // The hook stops the service when the JVM shuts down, including after System.exit. It is
    // registered only once init has got this far, so the help path, which exits before init, never
    // triggers it.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        service.stop();
      }
    });
  }

  @Override
  protected void startCompactorInitiator() throws Exception {
    // The initiator starts only when the ORC compactor initiator setting is on. Otherwise
    // initiatorThread is set to null and nothing is awaited.
    if (HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.ORC_COMPACTOR_INITIATOR_ON)) {
      StandAloneInitiator initiator = new StandAloneInitiator();
      initiator.setHiveConf(getHiveConf());
      int threadId = nextThreadId++;
      initiator.setThreadId(threadId);
      initiator.setName("Stand-alone-compact-initiator-" + threadId);
      // Each thread gets its own new pair of AtomicBoolean flags, not shared with any other
      // thread.
      initiator.init(new AtomicBoolean(), new AtomicBoolean());
      initiator.start();
      initiatorThread = initiator;
    } else {
      initiatorThread = null;
    }
    if (initiatorThread != null) {
      // Polls once a second until the started thread reports alive, then returns.
      while (true) {
        if (!initiatorThread.isAlive()) {
          Thread.sleep(1000);
        } else {
          break;
        }
      }
    }
  }

  @Override
  protected void startCompactorCleaner() throws Exception {
    // The cleaner is gated by the same initiator setting as the initiator, so both start or
    // neither does.
    if (HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.ORC_COMPACTOR_INITIATOR_ON)) {
      StandAloneCleaner cleaner = new StandAloneCleaner();
      cleaner.setHiveConf(getHiveConf());
      int threadId = nextThreadId++;
      cleaner.setThreadId(threadId);
      cleaner.setName("Server-compact-cleaner-" + threadId);
      cleaner.init(new AtomicBoolean(), new AtomicBoolean());
      cleaner.start();
      cleanerThread = cleaner;
    } else {
      cleanerThread = null;
    }
    if (cleanerThread != null) {
      while (true) {
        if (!cleanerThread.isAlive()) {
          Thread.sleep(1000);
        } else {
          break;
        }
      }
    }
  }

  @Override
  protected void startCompactorWorkers() throws Exception {
    // The list is replaced on every call, so worker threads from an earlier call are no longer
    // held in workerThreads.
    workerThreads = new ArrayList<>();
    int num = HiveConf.getIntVar(getHiveConf(), HiveConf.ConfVars.ORC_COMPACTOR_WORKER_THREADS);
    // A zero or negative count starts no workers and leaves the list empty, so the wait loop below
    // does nothing. With a count of 3, the workers take three consecutive values of nextThreadId.
    if (num > 0) {
      for (int i = 0; i < num; i++) {
        // Workers are built with metaId; the initiator and cleaner are not.
        StandAloneWorker worker = new StandAloneWorker(metaId);
        int threadId = nextThreadId++;
        worker.setThreadId(threadId);
        worker.setName("StandAlone-compact-worker-" + threadId);
        worker.setHiveConf(getHiveConf());
        worker.init(new AtomicBoolean(), new AtomicBoolean());
        worker.start();
        workerThreads.add(worker);
      }
    }
    // Waits on the workers in start order, sleeping one second between checks of a thread that is
    // not yet alive.
    for (Thread workerThread : workerThreads) {
      while (true) {
        if (!workerThread.isAlive()) {
          Thread.sleep(1000);
        } else {
          break;
        }
      }
    }
  }

  @Override
  protected CompactThread startCompactorWorker() throws Exception {
    // Starts one more worker with the same setup as startCompactorWorkers but does not add it to
    // workerThreads. The caller gets the thread back once it is alive.
    StandAloneWorker worker = new StandAloneWorker(metaId);
    int threadId = nextThreadId++;
    worker.setThreadId(threadId);
    worker.setName("StandAlone-compact-worker-" + threadId);
    worker.setHiveConf(getHiveConf());
    worker.init(new AtomicBoolean(), new AtomicBoolean());
    worker.start();
    while (true) {
      if (worker.isAlive())
        break;
      Thread.sleep(1000);
    }
    return worker;
  }

  /**
   * Only the H option is checked; any other command line leads to starting the service.
   */
  static class CompactServiceOptionsProcessor extends ServiceOptionsProcessor {

    CompactServiceOptionsProcessor(String serviceName) {
      super(serviceName);
    }

    @Override
    public ServiceOptionsProcessorResponse generateProcessorResponse() {
      if (commandLine.hasOption('H')) {
        return new ServiceOptionsProcessorResponse(new HelpOptionExecutor(serviceName, options));
      }

      return new ServiceOptionsProcessorResponse(new StartOptionExecutor());
    }
  }

  static class HelpOptionExecutor implements ServiceOptionsExecutor {

    private final Options options;
    private final String serviceName;

    HelpOptionExecutor(String serviceName, Options options) {
      this.options = options;
      this.serviceName = serviceName;
    }

    @Override
    public void execute() {
      new HelpFormatter().printHelp(serviceName, options);
      // Exits with status 0 after printing usage, so the service is never initialized.
      System.exit(0);
    }
  }

  static class StartOptionExecutor implements ServiceOptionsExecutor {

    @Override
    public void execute() {
      // Any Throwable from startup, including one thrown by init or start, is logged as fatal and
      // ends the JVM with status -1.
      try {
        startCompactService();
      } catch (Throwable t) {
        LOG.fatal("Error starting Compact service", t);
        System.exit(-1);
      }
    }
  }

  private static void startCompactService() {
    LOG.info("Starting Compact service");
    HiveConf hiveConf = new HiveConf();
    // Configuration comes from a default HiveConf. The provider setting must equal standalone, in
    // any letter case, or startup throws before any service object is created.
    if (!HiveConf.getVar(hiveConf, HiveConf.ConfVars.ORC_COMPACT_SERVICE_PROVIDER)
        .equalsIgnoreCase("standalone")) {
      throw new RuntimeException("The compact service is not in stand alone mode, please set "
          + "orc.compact.service.provider to standalone if you want to start a stand alone compact service");
    }
    StandAloneCompactService service = new StandAloneCompactService("Compact service");
    service.init(hiveConf);
    service.start();
  }

  public static void main(String[] args) {
    try {
      // Arguments are parsed first, then Log4j is initialized and the debug messages are logged,
      // and only then does the chosen executor run. Only a log initialization failure is caught
      // here; the start executor handles its own failures.
      ServiceOptionsProcessor oproc = new CompactServiceOptionsProcessor("compact_service");
      ServiceOptionsProcessorResponse oprocResponse = oproc.parse(args);
      String initLog4jMessage = LogUtils.initHiveLog4j();
      LOG.debug(initLog4jMessage);
      LOG.debug(oproc.getDebugMessage().toString());
      oprocResponse.getServiceOptionsExecutor().execute();
    } catch (LogUtils.LogInitializationException e) {
      LOG.error("Error initializing log: " + e.getMessage(), e);
      System.exit(-1);
    }
  }
}
