/*
 * Supervises a set of compaction threads (an initiator, a cleaner and a list of workers) that
 * subclasses create, and, when a ZooKeeper quorum is configured and locking is not turned off,
 * lets only the holder of a ZooKeeper mutex per metastore id run them. run() builds the subclass's
 * metastore delegate and reads the metastore id from it. It then loops: until this process owns
 * the threads, it either starts them at once (no ensemble) or tries the mutex at
 * /orcCompact/<metaId>/lock and starts them on success; once it owns them, it restarts any that
 * died. The loop, stop() and the connection listener share zkClient, compactLock, acquire,
 * zkStarted and isCompactProcess, and a lost or suspended session resets them so the next pass
 * competes for the lock again. init() must run before run() or stop(), because it creates the stop
 * flag and reads the intervals.
 */
package org.apache.hive.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.api.ACLProvider;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.txn.compactor.CompactMSDelegate;
import org.apache.hadoop.hive.ql.txn.compactor.CompactThread;
import org.apache.hadoop.hive.ql.txn.compactor.CompactionException;
import org.apache.hadoop.hive.ql.util.ZooKeeperHiveHelper;
import org.apache.hadoop.util.StringUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;

public abstract class AbstractCompactService extends AbstractService implements Runnable{
    public static final Log LOG = LogFactory.getLog(AbstractCompactService.class.getName());
    private CuratorFramework zkClient;
    private InterProcessMutex compactLock;
    /**
     * Milliseconds between loop passes; it starts as the service check interval read in init() and
     * switches to the thread check interval once the threads are started.
     */
    private long checkInterval = 0;
    private AtomicBoolean stop;
    /**
     * True once this process has started the compact threads; from then on the loop only
     * supervises them, and the connection listener sets it back to false.
     */
    private boolean isCompactProcess = false;
    private boolean zkStarted = false;
    /**
     * Result of the last lock attempt; the finally block in run() and the connection listener call
     * release only when it is true.
     */
    private boolean acquire = false;

    /**
     * Counter shared by every instance of every subclass; each started thread, and the metastore
     * delegate's store, takes the next value, so ids begin at 1000000.
     */
    protected static int nextThreadId = 1000000;

    protected CompactThread initiatorThread = null;
    protected CompactThread cleanerThread = null;
    /**
     * These stay null until startCompactThreads runs and are set back to null by
     * stopCompactThreads; checkWorker replaces dead list entries in place.
     */
    protected List<CompactThread> workerThreads = null;

    protected CompactMSDelegate compactMSDelegate = null;
    protected long readOnlySleepTime;
    /**
     * Read from the delegate in run() and used as a ZooKeeper node name, so processes that get the
     * same id compete for one lock.
     */
    protected String metaId;


    public AbstractCompactService(String serviceName) {
        super(serviceName);
    }

    /**
     * Must set compactMSDelegate, because run() calls this first and then reads getMetaId from the
     * delegate.
     */
    public abstract void initCompactionMSDelegate() throws CompactionException;
    /**
     * Data stored in the lock node this process creates, passed to CompactorInterProcessMutex.
     */
    public abstract byte[] generateLockNodeBytes();

    @Override
    public synchronized void init(HiveConf hiveConf){
        super.init(hiveConf);
        this.checkInterval = getHiveConf().getTimeVar(HiveConf.ConfVars.ORC_COMPACT_SERVICE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
        readOnlySleepTime = HiveConf.getTimeVar(getHiveConf(),
                HiveConf.ConfVars.HIVE_COMPACTOR_SLEEP_TIME_FOR_READ_ONLY_METASTORE, TimeUnit.MILLISECONDS);
        stop = new AtomicBoolean();
    }

    /**
     * If the delegate cannot be set up or gives no non-empty metaId, this ends with a
     * RuntimeException before any ZooKeeper work; inside the loop, each failure is logged and
     * followed by a full checkInterval sleep.
     */
    public void run() {
        try {
            initCompactionMSDelegate();
        } catch (Exception e) {
            LOG.error("Failed to init thread env for compact service: " + e.getMessage());
            throw new RuntimeException(e);
        }

        String zkQuorum = ZooKeeperHiveHelper.getZkQuorum(getHiveConf());

        boolean needAcquireLocks = !HiveConf.getBoolVar(getHiveConf(), HiveConf.ConfVars.ORC_COMPACT_WITHOUT_LOCK);
        String zooKeeperEnsemble = null;
        // zooKeeperEnsemble stays null when ORC_COMPACT_WITHOUT_LOCK is true or the quorum is null
        // or empty, which makes the loop start the threads without any lock.
        if (needAcquireLocks && zkQuorum != null && !zkQuorum.isEmpty()) {
            zooKeeperEnsemble = ZooKeeperHiveHelper.getQuorumServers(getHiveConf(), zkQuorum);
        }

        try {
            metaId = compactMSDelegate.getMetaId();
        } catch (Exception e) {
            metaId = null;
        } 
        // Covers both a failed lookup, mapped to null above, and an empty id.
        if (metaId == null || metaId.isEmpty()) {
            throw new RuntimeException("Failed to get metaId");
        }

        try {
            do {
                long startTime = System.currentTimeMillis();

                try {
                    if (isCompactProcess) {
                        this.checkInitiator();
                        this.checkWorker();
                        this.checkCleaner();
                    } else {
                        // start the compact threads, taking the zookeeper lock first if one is configured
                        if (zooKeeperEnsemble == null || zooKeeperEnsemble.isEmpty()) {
                            this.startCompactThreads();
                            this.isCompactProcess = true;
                            // From here on each pass checks thread liveness at the thread check
                            // interval instead of the service interval.
                            checkInterval = getHiveConf().getTimeVar(HiveConf.ConfVars.ORC_COMPACT_THREAD_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
                        } else {
                            // Built lazily and built again after the listener clears it; retries
                            // start at 1000 ms with at most 3 of them, and both timeouts use the
                            // Hive ZooKeeper session timeout.
                            if (zkClient == null) {
                                int timeout = (int)HiveConf.getTimeVar(getHiveConf(), HiveConf.ConfVars.HIVE_ZOOKEEPER_SESSION_TIMEOUT, TimeUnit.MILLISECONDS);
                                zkClient = CuratorFrameworkFactory.builder().connectString(zooKeeperEnsemble)
                                        .aclProvider(zooKeeperAclProvider)
                                        .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                                        .sessionTimeoutMs(timeout)
                                        .connectionTimeoutMs(timeout)
                                        .build();
                                zkClient.getConnectionStateListenable().addListener(new ZKConnectionStateListener());
                                zkClient.start();
                                zkStarted = true;
                            }

                            // The parent nodes are persistent and are created only if absent; for
                            // a metaId of abc, the lock lives under /orcCompact/abc/lock.
                            if (compactLock == null) {
                                String rootPath = "/orcCompact";
                                createZKNodeIfNeeded(rootPath, true, new byte[0]);
                                String metaPath = rootPath + "/" + metaId;
                                createZKNodeIfNeeded(metaPath, true, new byte[0]);

                                String lockPath = metaPath + "/lock";
                                compactLock = new CompactorInterProcessMutex(zkClient, lockPath, generateLockNodeBytes());
                            }
                            // Waits up to 30 seconds; on false the pass ends with the normal sleep
                            // and the next pass tries again with the same client and mutex.
                            acquire = compactLock.acquire(30, TimeUnit.SECONDS);
                            if (acquire) {
                                this.startCompactThreads();
                                isCompactProcess = true;
                                checkInterval = getHiveConf().getTimeVar(HiveConf.ConfVars.ORC_COMPACT_THREAD_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                    
                    // Example: with checkInterval 60000 ms and a pass that took 2500 ms, the loop
                    // sleeps 57500 ms; it does not sleep if the pass overran the interval or stop
                    // was requested.
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (elapsedTime < checkInterval && !stop.get()) {
                        Thread.sleep(checkInterval - elapsedTime);
                    }
                } catch (Throwable t) {
                    LOG.error("Caught an exception in the main loop of compact service checker, " + StringUtils.stringifyException(t));
                    try {
                        Thread.sleep(this.checkInterval);
                    } catch (Throwable t2) {
                    }
                }
            } while (!stop.get());
        } finally {
           // Releases the lock only if it was taken, and closes the client only if it was started.
           // The compact threads are stopped in every case.
           // The connection listener may close and clear the client on its own thread meanwhile.
           CuratorFramework client = this.zkClient;
           if (zkStarted && client != null) {
               if (acquire) {
                   try {
                       this.compactLock.release();
                   } catch (Exception e) {
                   }
               }
               client.close();
           }
            stopCompactThreads();
        }
    }

    /**
     * Stops the threads at once and then sets the flag; run() sees the flag after its current
     * pass, and its finally block then releases the lock and closes the client.
     */
    public synchronized void stop() {
        stopCompactThreads();
        this.stop.set(true);
        super.stop();
    }

    /**
     * Returns a copy of ZooDefs.Ids.OPEN_ACL_UNSAFE for every path, so the nodes Curator creates,
     * including the lock nodes, get the same ACLs as the parent nodes made by
     * createZKNodeIfNeeded.
     */
    private final ACLProvider zooKeeperAclProvider = new ACLProvider() {
        List<ACL> nodeAcls = new ArrayList<ACL>(ZooDefs.Ids.OPEN_ACL_UNSAFE);

        @Override
        public List<ACL> getDefaultAcl() {
            return nodeAcls;
        }

        @Override
        public List<ACL> getAclForPath(String path) {
            return getDefaultAcl();
        }
    };

    /**
     * Starts the threads in the order initiator, workers, cleaner, so thread ids from nextThreadId
     * are handed out in that order.
     */
    protected void startCompactThreads() throws Exception {
        startCompactorInitiator();
        startCompactorWorkers();
        startCompactorCleaner();
    }

    protected abstract void startCompactorInitiator() throws Exception;
    protected abstract void startCompactorCleaner() throws Exception;
    protected abstract void startCompactorWorkers() throws Exception;
    /**
     * Starts and returns one new running worker; checkWorker uses it to replace a dead list entry.
     */
    protected abstract CompactThread startCompactorWorker() throws Exception;

    /**
     * Does nothing when no initiator was started; a dead one gets its stop flag set before a new
     * one replaces the field.
     */
    private void checkInitiator() throws Exception {
        if (initiatorThread != null && !initiatorThread.isAlive()) {
            initiatorThread.getStop().set(true);
            startCompactorInitiator();
        }
    }

    /**
     * Replacing by index keeps the list at the size that startCompactorWorkers gave it.
     */
    private void checkWorker() throws Exception {
        // replace any worker thread that has died
        if (workerThreads != null) {
            for (int i = 0; i < workerThreads.size(); i++) {
                CompactThread workerThread = workerThreads.get(i);
                if (!workerThread.isAlive()) {
                    CompactThread newWorkerThread = startCompactorWorker();
                    workerThreads.set(i, newWorkerThread);
                }
            }
        }
    }

    private void checkCleaner() throws Exception {
        if (cleanerThread != null && !cleanerThread.isAlive()) {
            cleanerThread.getStop().set(true);
            startCompactorCleaner();
        }
    }

    /**
     * Checks and then creates, so the node is made only when absent; the flag chooses between a
     * persistent and an ephemeral node.
     */
    private void createZKNodeIfNeeded(String path, boolean persistent, byte[] data) throws Exception {
        if (zkClient.checkExists().forPath(path) == null) {
            LOG.info("create orc compact root node in zookeeper");
            zkClient.create().withMode(persistent ? CreateMode.PERSISTENT : CreateMode.EPHEMERAL).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(path, data);
        }
    }
    
    /**
     * On LOST or SUSPENDED from the current client, this releases the lock if held, closes the
     * client, clears all ZooKeeper fields and isCompactProcess, and stops the threads, so the next
     * loop pass builds a new client and retries the lock. Comparing with zkClient ignores events
     * from a client already replaced, and on RECONNECTED it closes the client that reported it.
     */
    class ZKConnectionStateListener implements ConnectionStateListener {
        public void stateChanged(CuratorFramework curatorFramework, ConnectionState state) {
            if (curatorFramework == zkClient && (state == ConnectionState.LOST || state == ConnectionState.SUSPENDED)) {
                LOG.error("Zookeeper client lost connection, will reset zk status and stop the compact threads");

                try {
                    if (acquire) {
                        compactLock.release();
                    }
                } catch(Throwable t) {
                }
                try {
                    if (zkStarted) {
                        zkClient.close();
                    }
                } catch(Throwable t) {
                }
                zkClient = null;
                compactLock = null;
                isCompactProcess = false;
                zkStarted = false;
                acquire = false;
                stopCompactThreads();
            } else if (state == ConnectionState.RECONNECTED) {
                curatorFramework.close();
            }
        }
    }


    /**
     * Synchronized on the service like stop(); it closes each thread and nulls the fields, so the
     * check methods then find nothing to restart.
     */
    private synchronized void stopCompactThreads() {
        // stop all the compact threads
        if (initiatorThread != null) {
            initiatorThread.close();
            initiatorThread = null;
        }

        if (cleanerThread != null) {
            cleanerThread.close();
            cleanerThread = null;
        }

        if (workerThreads != null) {
            for (CompactThread workerThread : workerThreads) {
                workerThread.close();
            }
            workerThreads = null;
        }
    }

    /**
     * Overrides getLockNodeBytes so each lock node holds the bytes from generateLockNodeBytes.
     */
    private class CompactorInterProcessMutex extends InterProcessMutex {
        byte[] lockNodeBytes;
        public CompactorInterProcessMutex(CuratorFramework client, String path, byte[] lockNodeBytes) {
            super(client, path);
            this.lockNodeBytes = lockNodeBytes;
        }

        protected byte[] getLockNodeBytes() {
            return lockNodeBytes;
        }
    }
}
