/*
 * Runs compaction inside the metastore: the delegate wraps a CompactionTxnHandler and a RawStore
 * proxy, and the initiator, cleaner and workers are the metastore variants. start() runs the
 * inherited loop on a daemon thread, which calls initCompactionMSDelegate first and the start
 * methods once the lock is held or no lock is needed. Each thread takes the next id from the
 * shared counter, and every start method polls once a second until its thread is alive.
 */
package org.apache.hive.service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.RawStore;
import org.apache.hadoop.hive.metastore.RawStoreProxy;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.txn.CompactionTxnHandler;
import org.apache.hadoop.hive.ql.txn.compactor.CompactThread;
import org.apache.hadoop.hive.ql.txn.compactor.CompactionException;
import org.apache.hadoop.hive.ql.txn.compactor.MetastoreCleaner;
import org.apache.hadoop.hive.ql.txn.compactor.MetastoreCompactMSDelegate;
import org.apache.hadoop.hive.ql.txn.compactor.MetastoreInitiator;
import org.apache.hadoop.hive.ql.txn.compactor.MetastoreWorker;

public class MetastoreCompactService extends AbstractCompactService{
    public static final Log LOG = LogFactory.getLog(MetastoreCompactService.class.getName());

    /**
     * Id for the RawStore proxy, taken from the shared counter before any compact thread starts.
     */
    protected int threadId;

    public MetastoreCompactService(String serviceName) {
        super(serviceName);
    }

    /**
     * The loop runs on a daemon thread, so it does not keep the JVM alive on its own.
     */
    public synchronized void start() {
        super.start();
        Thread serviceThread = new Thread(this);
        serviceThread.setDaemon(true);
        serviceThread.setName("Metastore Compact Service");
        serviceThread.start();
    }

    @Override
    public void initCompactionMSDelegate() throws CompactionException {
        try{
            threadId = nextThreadId++;
            CompactionTxnHandler txnHandler = new CompactionTxnHandler(getHiveConf());
            RawStore rs = RawStoreProxy.getProxy(getHiveConf(), getHiveConf(),
                    getHiveConf().getVar(HiveConf.ConfVars.METASTORE_RAW_STORE_IMPL), threadId);
            compactMSDelegate = new MetastoreCompactMSDelegate(readOnlySleepTime, txnHandler, rs);
            // Blocks until the metastore is writable, polling at the delegate's sleep time. An
            // interrupt ends the wait with a CompactionException and keeps the interrupt status.
            while (compactMSDelegate.isReadOnly()) {
                try {
                    Thread.sleep(compactMSDelegate.getReadOnlySleepTime());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CompactionException(e);
                }
            }
        } catch (MetaException ex) {
            throw new CompactionException(ex);
        }
    }
    @Override
    public byte[] generateLockNodeBytes() {
        // Hostname plus a suffix, encoded as UTF-8; the suffix differs from the one
        // ServerCompactService uses.
        return (CompactThread.hostname() + "-metastore-compactor").getBytes(Charset.forName("UTF-8"));
    }

    public synchronized void stop() {
        super.stop();
    }

    @Override
    protected void startCompactorInitiator() throws Exception {
        // HIVE_COMPACTOR_INITIATOR_ON gates both the initiator and the cleaner; when it is off,
        // the field is null and checkInitiator skips it.
        if (HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.HIVE_COMPACTOR_INITIATOR_ON)) {
            MetastoreInitiator initiator = new MetastoreInitiator();
            initiator.setHiveConf(getHiveConf());
            int threadId = nextThreadId++;
            initiator.setThreadId(threadId);
            initiator.setName("Metastore-compact-initiator-" + threadId);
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
        // Uses the same flag as the initiator, so the cleaner runs only when the initiator does.
        if (HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.HIVE_COMPACTOR_INITIATOR_ON)) {
            MetastoreCleaner cleaner = new MetastoreCleaner();
            cleaner.setHiveConf(getHiveConf());
            int threadId = nextThreadId++;
            cleaner.setThreadId(threadId);
            cleaner.setName("Metastore-compact-cleaner-" + threadId);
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
        // A fresh list on each call; a count of 0 or less leaves it empty, and checkWorker then
        // has nothing to restart. Example: with the counter at 1000002 and a count of 3, the
        // workers are named Metastore-compact-worker-1000002 to 1000004.
        workerThreads = new ArrayList<CompactThread>();
        int num = HiveConf.getIntVar(getHiveConf(), HiveConf.ConfVars.HIVE_COMPACTOR_WORKER_THREADS);
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                MetastoreWorker worker = new MetastoreWorker();
                int threadId = nextThreadId++;
                worker.setThreadId(threadId);
                worker.setName("Metastore-compact-worker-" + threadId);
                worker.setHiveConf(getHiveConf());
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
        MetastoreWorker worker = new MetastoreWorker();
        int threadId = nextThreadId++;
        worker.setThreadId(threadId);
        worker.setName("Metastore-compact-worker-" + threadId);
        worker.setHiveConf(getHiveConf());
        worker.init(new AtomicBoolean(), new AtomicBoolean());
        worker.start();
        while(!worker.isAlive()) {
            Thread.sleep(1000L);
        }

        return worker;
    }
}
