/*
 * Singleton that keeps the signed-in account's name, password, session token and per-account flags
 * in the DataManager key-value store, and answers login and expiry questions from them. A token is
 * saved with the current time as its base plus a time to live. isTokenExpired compares base plus
 * TTL with the clock, and needLogin combines that check with isLogined. Logout removes only the
 * token and its timing keys. The lock, unlock and reset-driver-ID flags use a stored boolean when
 * there is one and otherwise fall back to the lock reason list.
 */
package com.solbemex.fleetpro.common.account;

import com.solbemex.fleetpro.common.account.model.LockReasonList;
import com.solbemex.fleetpro.common.database.DataManager;
import com.solbemex.fleetpro.common.log.FlurryLog;

public class MobileNowAccountManager {
    public static final String IFLEET = "iFleet";
    public static final String FLEETNET = "FleetNet";
    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    public static final long TOKEN_TIME_TO_LIVE = 30 * 60 * 1000;  //30 min

    /**
     * Server error code that makes callers clear the stored token.
     */
    public static final String ERROR_CODE_TOKEN_INVALID = "error.authentication.invalid";
    public static final String ERROR_CODE_GENERIC = "error.server.generic";

    /**
     * Created when the class loads, so getInstance normally returns this object without building a
     * new one.
     */
    private static MobileNowAccountManager instance = new MobileNowAccountManager();
    private MobileNowAccountManager(){

    }

    public static synchronized MobileNowAccountManager getInstance() {
        if(instance == null) {
            instance = new MobileNowAccountManager();
        }

        return instance;
    }

    /**
     * Logged in means both name and token are stored, however old the token is.
     */
    public boolean isLogined(){
        return (DataManager.getInstance().getString("KEY_ACCOUNT_NAME") != null &&
                DataManager.getInstance().getString("KEY_ACCOUNT_TOKEN") != null);
    }

    public boolean needLogin(){
        // True when either key is missing or the token is past its time to live.
        return !isLogined() || isTokenExpired();
    }

    /**
     * Name, password and flags stay stored; only the token and its timing keys go.
     */
    public void logout(){
        clearAccountToken();
    }

    public void dologout(){
        logout();
        FlurryLog.addLog("ACTION_ACCOUNT_LOGOUT");
    }

    public String getAccountName(){
        return DataManager.getInstance().getString("KEY_ACCOUNT_NAME");
    }

    public void saveAccountName(String account){
        DataManager.getInstance().put("KEY_ACCOUNT_NAME", account);
    }

    public String getAccountPassword(){
        return DataManager.getInstance().getString("KEY_ACCOUNT_PASSWORD");
    }

    public void saveAccountPassword(String passwd){
        DataManager.getInstance().put("KEY_ACCOUNT_PASSWORD", passwd);
    }

    public String getAccountToken(){
        return DataManager.getInstance().getString("KEY_ACCOUNT_TOKEN");
    }

    /**
     * The base is set to now, so a token saved with TOKEN_TIME_TO_LIVE expires 30 minutes later
     * unless refreshTokenTime moves the base.
     */
    public void saveAccountToken(String token, long ttl){
        DataManager.getInstance().put("KEY_ACCOUNT_TOKEN", token);
        DataManager.getInstance().put("KYE_ACCOUNT_TOKEN_BASE", Long.valueOf(System.currentTimeMillis()));

        DataManager.getInstance().put("KYE_ACCOUNT_TOKEN_TTL", Long.valueOf(ttl));
    }

    public void clearAccountToken(){
        DataManager.getInstance().delete("KEY_ACCOUNT_TOKEN");

        DataManager.getInstance().delete("KYE_ACCOUNT_TOKEN_TTL");
        DataManager.getInstance().delete("KYE_ACCOUNT_TOKEN_BASE");
    }

    /**
     * Moves only the base to now, so the full TTL counts again from this moment.
     */
    public void refreshTokenTime(){
        DataManager.getInstance().put("KYE_ACCOUNT_TOKEN_BASE", Long.valueOf(System.currentTimeMillis()));
    }

    public boolean isTokenExpired(){
        boolean ret = true;

        // A missing base or TTL counts as expired.
        if(DataManager.getInstance().get("KYE_ACCOUNT_TOKEN_BASE") == null ||
                DataManager.getInstance().get("KYE_ACCOUNT_TOKEN_TTL") == null){
            ret = true;
        }else{
            long base = (Long)DataManager.getInstance().get("KYE_ACCOUNT_TOKEN_BASE");
            long ttl = (Long)DataManager.getInstance().get("KYE_ACCOUNT_TOKEN_TTL");

            // Example: base 1,000,000 and TTL 1,800,000 mean expired once the clock passes
            // 2,800,000; at exactly 2,800,000 the token still counts as live.
            if(base + ttl < System.currentTimeMillis()){
               ret = true;
            }else{
                ret = false;
            }
        }

        return ret;
    }

    public LockReasonList getLockReasonList(){
        // The reasons are kept as raw JSON and parsed again on each call.
        String jsonStr = DataManager.getInstance().getString("KEY_ACCOUNT_LOCK_REASONS");

        return LockReasonList.fromJson(jsonStr);
    }

    public void saveLockReasonList(String jsonStr){
        DataManager.getInstance().put("KEY_ACCOUNT_LOCK_REASONS", jsonStr);
    }

    public String getDomainUsername(){
        return DataManager.getInstance().getString("KEY_ACCOUNT_DOMAIN_USERNAME");
    }

    public void saveDomainUsername(String domainUsername){
        DataManager.getInstance().put("KEY_ACCOUNT_DOMAIN_USERNAME", domainUsername);
    }

    /**
     * Splits a stored domain-and-user value at its first backslash, so corp\driver gives corp.
     * Returns null when nothing is stored or there is no backslash.
     */
    public String getDomain(){
        String domainuser = getDomainUsername();
        String domain = null;
        if(domainuser != null){
            int index = domainuser.indexOf('\\');
            if(index != -1){
                domain = domainuser.substring(0, index);
            }
        }

        return domain;
    }

    /**
     * Returns the text after the first backslash, so corp\driver gives driver. It is null under
     * the same conditions as getDomain, so a name stored without a domain gives null rather than
     * the name.
     */
    public String getCorrectedUsername(){
        String domainuser = getDomainUsername();
        String name = null;
        if(domainuser != null){
            int index = domainuser.indexOf('\\');
            if(index != -1){
                name = domainuser.substring(index+1, domainuser.length());
            }
        }

        return name;
    }

    public void saveDisableLock(boolean disableLock){
        DataManager.getInstance().put("KEY_ACCOUNT_DISABLE_LOCK", Boolean.valueOf(disableLock));
    }

    /**
     * Returns the stored flag if one was saved, otherwise the disableLock value from the stored
     * reason list.
     */
    public boolean isLockDisabled(){
        boolean disabled = false;

        //First check the stored setting
        if(DataManager.getInstance().get("KEY_ACCOUNT_DISABLE_LOCK") != null ){
            disabled = (Boolean)DataManager.getInstance().get("KEY_ACCOUNT_DISABLE_LOCK");
        }else{

            //Otherwise use the lock reason list
            LockReasonList lockreasons = getLockReasonList();
            disabled = lockreasons.disableLock ;

        }

        return disabled;
    }

    public void saveDisableUnlock(boolean disableUnlock){
        DataManager.getInstance().put("KEY_ACCOUNT_DISABLE_UNLOCK", Boolean.valueOf(disableUnlock));
    }

    /**
     * Same rule as isLockDisabled, using the unlock flag and disableUnlock.
     */
    public boolean isUnLockDisabled(){
        boolean disabled = false;

        //First check the stored setting
        if(DataManager.getInstance().get("KEY_ACCOUNT_DISABLE_UNLOCK") != null ){
            disabled = (Boolean)DataManager.getInstance().get("KEY_ACCOUNT_DISABLE_UNLOCK");
        }else{

            //Otherwise use the lock reason list
            LockReasonList lockreasons = getLockReasonList();
            disabled = lockreasons.disableUnlock ;

        }

        return disabled;
    }

    public void saveDisableResetDriverId(boolean disableResetDriverId){
        DataManager.getInstance().put("KEY_ACCOUNT_DISABLE_RESETDRIVERID", Boolean.valueOf(disableResetDriverId));
    }

    /**
     * Same rule as isLockDisabled, using the reset-driver-ID flag and disableResetDriverId.
     */
    public boolean isDisableResetDriverId(){
        boolean disabled = false;

        //First check the stored setting
        if(DataManager.getInstance().get("KEY_ACCOUNT_DISABLE_RESETDRIVERID") != null ){
            disabled = (Boolean)DataManager.getInstance().get("KEY_ACCOUNT_DISABLE_RESETDRIVERID");
        }else{

            //Otherwise use the lock reason list
            LockReasonList lockreasons = getLockReasonList();
            disabled = lockreasons.disableResetDriverId ;

        }

        return disabled;
    }
}
