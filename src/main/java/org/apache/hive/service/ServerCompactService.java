/*
 * Runs compaction from a Hive server: the delegate wraps the Hive metadata client, and each worker
 * gets its own Driver made from the one given to the constructor. start() first opens and closes a
 * HiveMetaStoreClient, failing with ServiceException if the metastore cannot be reached, then runs
 * the inherited loop on a daemon thread. init() ignores its argument and uses the driver's
 * configuration, so the intervals and thread flags come from the driver's HiveConf.
 */
package org.apache.hive.service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.ql.Driver;
import org.apache.hadoop.hive.ql.metadata.Hive;
import org.apache.hadoop.hive.ql.metadata.HiveException;
import org.apache.hadoop.hive.ql.txn.compactor.CompactThread;
import org.apache.hadoop.hive.ql.txn.compactor.CompactionException;
import org.apache.hadoop.hive.ql.txn.compactor.ServerCleaner;
import org.apache.hadoop.hive.ql.txn.compactor.ServerCompactMSDelegate;
import org.apache.hadoop.hive.ql.txn.compactor.ServerInitiator;
import org.apache.hadoop.hive.ql.txn.compactor.ServerWorker;

public class ServerCompactService extends AbstractCompactService {
    public static final Log LOG = LogFactory.getLog(ServerCompactService.class.getName());

    /**
     * Source of the service configuration and of the separate Driver each worker gets.
     */
    private Driver driver;

    public ServerCompactService(Driver driver, String serviceName) {
        super (serviceName);
        this.driver = driver;
    }

    public synchronized void start() {
        try {
            // The client serves only as a connection probe and is closed straight away.
            new HiveMetaStoreClient(getHiveConf()).close();
        } catch (Exception e) {
            throw new ServiceException("Unable to connect to MetaStore!", e);
        }

        super.start();
        Thread serviceThread = new Thread(this);
        serviceThread.setDaemon(true);
        serviceThread.setName("server Compact Service");
        serviceThread.start();
    }

    @Override
    public void initCompactionMSDelegate() throws CompactionException {
        try{
            Hive db = Hive.get(getHiveConf());
            // A HiveException from Hive.get becomes a CompactionException, which run() turns into
            // a RuntimeException.
            compactMSDelegate = new ServerCompactMSDelegate(db, readOnlySleepTime);
        } catch (HiveException ex) {
            throw new CompactionException(ex);
        }
    }

    @Override
    public byte[] generateLockNodeBytes() {
        // Hostname plus a suffix distinct from the metastore service's, encoded as UTF-8.
        return (CompactThread.hostname() + "-server-compactor").getBytes(Charset.forName("UTF-8"));
    }

    public synchronized void init(HiveConf hiveConf) {
        super.init(driver.getHiveConf());
    }

    @Override
    protected void startCompactorInitiator() throws Exception {
        // ORC_COMPACTOR_INITIATOR_ON gates both the initiator and the cleaner here; when it is
        // off, the field is null and the checks skip it.
        if (HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.ORC_COMPACTOR_INITIATOR_ON)) {
            ServerInitiator initiator = new ServerInitiator();
            initiator.setHiveConf(getHiveConf());
            int threadId = nextThreadId++;
            initiator.setThreadId(threadId);
            initiator.setName("Server-compact-initiator-" + threadId);
            initiator.init(new AtomicBoolean(), new AtomicBoolean());
            initiator.start();
            initiatorThread = initiator;
        } else {
            initiatorThread = null;
        }
        if (initiatorThread != null) {
            while (!initiatorThread.isAlive()) {
                Thread.sleep(1000L);
            }
        }
    }

    @Override
    protected void startCompactorCleaner() throws Exception {
        if (HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.ORC_COMPACTOR_INITIATOR_ON)) {
            ServerCleaner cleaner = new ServerCleaner();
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
            while (!cleanerThread.isAlive()) {
                Thread.sleep(1000L);
            }
        }
    }

    @Override
    protected void startCompactorWorkers() throws Exception {
        workerThreads = new ArrayList<CompactThread>();
        // The count comes from driver.getConf(); a count of 0 or less leaves the list empty.
        int num = HiveConf.getIntVar(driver.getConf(), HiveConf.ConfVars.ORC_COMPACTOR_WORKER_THREADS);
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                // Each worker runs with its own Driver from createOrcCompactProcesser and with
                // that Driver's HiveConf, not the service's.
                Driver cop = driver.createOrcCompactProcesser();
                HiveConf conf = cop.getHiveConf();
                ServerWorker worker = new ServerWorker();
                int threadId = nextThreadId++;
                worker.setThreadId(threadId);
                worker.setName("Server-compact-worker-" + threadId);
                worker.setDriver(cop);
                worker.setHiveConf(conf);
                worker.init(new AtomicBoolean(), new AtomicBoolean());
                worker.start();
                workerThreads.add(worker);
            }
        }

        for(Thread workerThread : workerThreads) {
            while(!workerThread.isAlive()) {
                Thread.sleep(1000L);
            }
        }
    }

    @Override
    protected CompactThread startCompactorWorker() throws Exception {
        // Built the same way as each worker in the loop above, and returned for checkWorker to
        // store at the dead worker's index.
        Driver cop = driver.createOrcCompactProcesser();
        HiveConf conf = cop.getHiveConf();
        ServerWorker worker = new ServerWorker();
        int threadId = nextThreadId++;
        worker.setThreadId(threadId);
        worker.setName("Server-compact-worker-" + threadId);
        worker.setDriver(cop);
        worker.setHiveConf(conf);
        worker.init(new AtomicBoolean(), new AtomicBoolean());
        worker.start();
        while(!worker.isAlive()) {
            Thread.sleep(1000L);
        }

        return worker;
    }
}
