package org.apache.hive.service.auth.basic;

import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic authentication
 */
public class BasicAuthenticationProviderImpl implements PasswdAuthenticationProvider {

  private static final Logger LOG = LoggerFactory.getLogger(BasicAuthenticationProviderImpl.class);

  static {
    BasicAuthenticationCacheUpdateTask.init();
  }

  /**
   * Order matters. A cache hit returns before the lock check. JAAS runs only for unlocked users.
   * Success refreshes the cache and clears the failure count.
   */
  @Override
  public void Authenticate(String username, String password){
    //First check the cache, main purpose is to reduce the number of times to invoke JAAS authentication
    if(BasicAuthenticationCacheCenter.isAuthInfoInCache(username, password)){
      LOG.info("The user[{}] authentication information already exists in the cache, login successful.", username);
      return;
    }

    //Whether the account is blacklisted and locked
    if(BasicAuthenticationCacheCenter.isUserLocked(username)){
      // Locked users are rejected without calling JAAS. Attempts made while locked neither raise
      // the count nor move the lock time.
      throw new BasicAuthenticationException("Basic authentication failed, the user["+username +"] is locked due to multiple authentication failures.");
    }

    //Verify username and password invoking the underlying JAAS interface
    try {
      // Any exception counts as a failure, including the null check in doAuthenticationUsePwd.
      LoginUtil.doAuthenticationUsePwd(username, password);
    } catch (Exception e) {
      //Record the consecutive authentication failure count of the provided account in the blacklist
      BasicAuthenticationCacheCenter.addUserToBlacklist(username);
      throw new BasicAuthenticationException("user["+username +"] basic authentication failed, please ensure username or password is correct, if correct, the account may be locked.");
    }
    //Add account authentication information to the cache
    BasicAuthenticationCacheCenter.addUserAuthInfoToCache(username, password);
    //If authentication is successful, the blacklist needs to be updated for this account
    BasicAuthenticationCacheCenter.removeUserAuthInfoFromBlacklist(username);
  }
}
