package org.apache.hive.service.auth.basic;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hive.conf.HiveConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caching authentication information and blacklist information
 *
 */
public class BasicAuthenticationCacheCenter {

    private static final Logger LOG = LoggerFactory.getLogger(BasicAuthenticationCacheCenter.class);

    /**
     * Authentication information cache: userName to hashed password and authentication timestamp
     */
    private static ConcurrentHashMap<String, UserPassWordInfo> authCache = new ConcurrentHashMap<>();
    /**
     * Usernames in the order they were cached. It is used only to choose which entry to evict when
     * authCache is full.
     */
    private static ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    /**
     * Blacklist: userName to authentication failure count and lock start time
     */
    private static ConcurrentHashMap<String, UserLoginblacklist> blacklist = new ConcurrentHashMap<>();
    /**
     * Upper bound on authCache entries. Reaching it evicts one entry before the new one is added.
     */
    private static final int MANAGER_ALLOW_MAX_USER_NUMBER = 50000;

    private static final String SHA_STRING = "SHA-256";

    /**
     * Built once at class load. TTL, lock time and failure threshold are read from it on every
     * call.
     */
    private static final HiveConf conf = new HiveConf();


    /**
     * Check whether the username and password exist in the cache
     */
    public static boolean isAuthInfoInCache(String username, String password){
        // A hit needs the stored SHA-256 hash to match. On a mismatch the entry is dropped, so the
        // next attempt goes through full authentication.
        UserPassWordInfo info = authCache.get(username);
        if (info != null) {
            if(info.getPassWord().equals(hashPassword(password))){
                return true;
            }
            LOG.warn("Cache authentication failed. Clean cache, username:{}", username);
            authCache.remove(username);
            queue.remove(username);
        }
        return false;
    }

    /**
     * update authentication cache
     */
    public static void updateAuthCache(){
        //judge that if overstep ttl, clear
        long currentTime = System.currentTimeMillis();

        // ConcurrentHashMap iterators are weakly consistent, so entries can be removed here while
        // other threads add entries.
        for (Iterator<UserPassWordInfo> iterator = authCache.values().iterator(); iterator.hasNext();) {
            UserPassWordInfo value = iterator.next();
            long addCacheTime = value.getAddCacheTime();

            // An add time of 0 means never expire. addUserAuthInfoToCache always stores the
            // current time.
            if (0 == addCacheTime) {
                continue;
            }
            // Example: with a lifecycle of 300000 ms, an entry cached at t is removed on the first
            // sweep after t+300000.
            long difference = currentTime - addCacheTime;
            long lifecycle = HiveConf.getTimeVar(conf, HiveConf.ConfVars.HIVE_BASIC_AUTHENTICATION_CACHE_LIFECYCLE, TimeUnit.MILLISECONDS);
            if (difference > lifecycle) {
                iterator.remove();
            }
        }
        // Expired usernames leave the eviction queue too.
        queue.retainAll(authCache.keySet());
    }

    /**
     * update blacklist
     */
    public static void updateBlacklist(){
        //Judge the locking time of users in the blacklist, when locking time has been exceeded, it will be unlocked
        long currentTime = System.currentTimeMillis();

        for (Iterator<UserLoginblacklist> iterator = blacklist.values().iterator(); iterator.hasNext();) {
            UserLoginblacklist value = iterator.next();
            long lockTime = value.getLockTime();

            // A lock time of 0 means failures were counted but the user is not locked. Such
            // entries stay until a successful login removes them.
            if (0 == lockTime) {
                continue;
            }
            long difference = currentTime - lockTime;
            long lockUserTime = HiveConf.getTimeVar(conf, HiveConf.ConfVars.HIVE_BASIC_AUTHENTICATION_FAILED_LOCK_TIME, TimeUnit.MILLISECONDS);

            // Unlocking removes the whole entry, so the failure count starts again from 0.
            if (difference > lockUserTime) {
                iterator.remove();
            }
        }
    }

    /**
     * Check whether the user is in a locked state
     */
    public static boolean isUserLocked(String username){
        UserLoginblacklist userLoginblacklist = blacklist.get(username);
        if(userLoginblacklist != null){
            long lockTime = userLoginblacklist.getLockTime();
            //If the lock time is non-zero, it indicates that the account has been locked
            if(0 != lockTime){
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the account from the blacklist
     */
    public static synchronized void removeUserAuthInfoFromBlacklist(String username){
        UserLoginblacklist userLoginblacklist = blacklist.get(username);
        if(userLoginblacklist != null){
            long lockTime = userLoginblacklist.getLockTime();
            //If the lock time is 0, authentication is successful and the account is moved out of the blacklist
            if(0 == lockTime){
                blacklist.remove(username);
            }
        }
    }

    /**
     * Add an account to the blacklist
     */
    public static synchronized void addUserToBlacklist(String username){
        UserLoginblacklist userLoginblacklist = blacklist.get(username);
        if(userLoginblacklist != null){
            //Increase the recorded failure count of an already blacklisted user
            updateBlacklistLockTime(username, userLoginblacklist.getFailedNumber()+1, userLoginblacklist);
        }else{
            userLoginblacklist = new UserLoginblacklist();
            //Add account to blacklist
            userLoginblacklist.setFailedNumber(1);
            updateBlacklistLockTime(username, 1, userLoginblacklist);
            blacklist.put(username, userLoginblacklist);
        }
    }

    /**
     * Stores failedNumber and sets the lock time only once it reaches the configured count.
     * Example: with a count of 5, the fifth consecutive failure locks the user.
     */
    public static void updateBlacklistLockTime(String username, int failedNumber, UserLoginblacklist userLoginblacklist ) {
        int failedCount = HiveConf.getIntVar(conf, HiveConf.ConfVars.HIVE_BASIC_CONSECUTIVE_AUTHENTICATION_FAILED_COUNT);

        userLoginblacklist.setFailedNumber(failedNumber);
        //If the number of authentication failures reaches the configured count, the user is locked
        if(failedNumber >= failedCount){
            long lockTime = System.currentTimeMillis();
            userLoginblacklist.setLockTime(lockTime);
            LOG.warn("User[{}] has failed to login to the system for {} consecutive times, The user will be locked, lock time is {}.",
                    username, failedNumber, lockTime);
        }
    }

    /**
     * Add user authentication information to the cache
     */
    public static void addUserAuthInfoToCache(String username, String password){
        //If authCache is full, delete the information using the first-in, first-out method
        if (authCache.size()>= MANAGER_ALLOW_MAX_USER_NUMBER) {
            // Evicts the username polled from the head of the queue.
            removeEldestUserInfo();
        }
        UserPassWordInfo info = new UserPassWordInfo();
        info.setPassWord(hashPassword(password));
        info.setAddCacheTime(System.currentTimeMillis());
        // Replaces any earlier entry for the same username, which keeps its place in the queue.
        if (authCache.put(username, info) == null) {
            queue.add(username);
        }
    }

    /**
     * Only the Base64 text of the SHA-256 digest of the UTF-8 bytes is kept. password must be
     * non-null.
     */
    private static String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance(SHA_STRING);
            byte[] hashBytes = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so callers need no throws clause if SHA-256 is unavailable.
            throw new BasicAuthenticationException("Failed to convert the password to a hash value.", e);
        }
    }


    private static void removeEldestUserInfo() {
        // poll returns null on an empty queue. Then nothing is removed, and the new entry is still
        // added.
        final String eldestKey = queue.poll();
        if (eldestKey != null) {
            authCache.remove(eldestKey);
        }
    }

    /**
     * Cached password hash and the time it was cached
     */
    private static class UserPassWordInfo{
        private String passWord;
        private long addCacheTime;

        public String getPassWord() {
            return passWord;
        }

        public void setPassWord(String passWord) {
            this.passWord = passWord;
        }

        public long getAddCacheTime() {
            return addCacheTime;
        }

        public void setAddCacheTime(long addCacheTime) {
            this.addCacheTime = addCacheTime;
        }
    }

    /**
     * Failure count and lock time of a blacklisted user
     */
    private static class UserLoginblacklist{
        private int failedNumber;
        private long lockTime;

        public int getFailedNumber() {
            return failedNumber;
        }

        public void setFailedNumber(int failedNumber) {
            this.failedNumber = failedNumber;
        }

        public long getLockTime() {
            return lockTime;
        }

        public void setLockTime(long lockTime) {
            this.lockTime = lockTime;
        }
    }
}
