package com.draterio.appframework.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * A user account for IFS Cloud.
 * <p>
 * Use the {@link IFSAccountManager} to add/find IFS Accounts for the application.
 */
public final class IFSAccount{
    private static final String TAG = IFSAccount.class.getSimpleName();
 
    // Account types and app specific strings
    static final String ACCOUNT_TYPE = "com.draterio.android10";
    /**
     * Stored by setVersion on new accounts. getVersion reads a missing or non-numeric entry as 0,
     * so 0 means no version was stored.
     */
    static final int CURRENT_VERSION = 1;
    private static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;
    /**
     * A separate token type under the same account type. invalidateAuthToken requests it after
     * clearing the normal type.
     */
    private static final String AUTHTOKEN_TYPE_INVALID = ACCOUNT_TYPE + ".invalid";
    
    // IFS Account meta data/user data
    private static final String ACCOUNT_CUSTOMER = "customer";
    private static final String ACCOUNT_CLOUD_ADDRESS = "cloud_address"; 
    private static final String ACCOUNT_UNIQUE_ID = "unique_id";
    private static final String ACCOUNT_IPI = "Ipi";    
    private static final String ACCOUNT_ACCESS_TOKEN = "AccessToken";
    private static final String ACCOUNT_REFRESH_TOKEN = "RefreshToken";
    private static final String ACCOUNT_AUTH_TOKEN = "authtoken";  
    private static final String ACCOUNT_USERNAME = "username";
    private static final String ACCOUNT_DEFAULT = "default";
    private static final String ACCOUNT_VERSION = "version";
    private static final String CERT_STRING = "CertString";
    
    private Account account;
    private AccountManager manager;

    /**
     * Creates a representation of the specified android account
     * @param account The android account to represent.
     */
    public IFSAccount(Context context, Account account) {
        // The application context is used so this object never holds the caller's activity.
        this(AccountManager.get(context.getApplicationContext()), account);
    }
    
    /**
     * Creates an IFS Account based on an android account.
     * This should only be called from the IFSAccountManager.
     */
    IFSAccount(AccountManager manager, Account account) {
    	// Rejects null and accounts of any other type, so every user-data key below is read from
    	// an account of this type only.
    	if (account == null || !ACCOUNT_TYPE.equals(account.type)) {
    		throw new IllegalArgumentException("Invalid account type " + (account == null ? "null" : account.type));
    	}
    	
        this.account = account;
        this.manager = manager;       
    }
   
    /**
	 * Returns the underlying android account
	 */
	Account getAndroidAccount() {
        return account;
    }
	
	public String getSystemID() {
    	return manager.getUserData(account, ACCOUNT_CUSTOMER);
    }
	public String getCertString() {
    	return manager.getUserData(account, CERT_STRING);
    }
	
    void setSystemId(String customer) {
        manager.setUserData(account, ACCOUNT_CUSTOMER, customer);
    }   
        
    public String getCloudAddress() {
    	return manager.getUserData(account, ACCOUNT_CLOUD_ADDRESS);
    }
   
    void setCloudAddress(String cloudUrl) {
    	manager.setUserData(account, ACCOUNT_CLOUD_ADDRESS, cloudUrl);
    }
    
    public String getUniqueId() {
    	return manager.getUserData(account, ACCOUNT_UNIQUE_ID);
    }
    
    void setUniqueId(String uniqueId) {
    	manager.setUserData(account, ACCOUNT_UNIQUE_ID, uniqueId);
    }
    
    public String getAccessToken() {
    	return manager.getUserData(account, ACCOUNT_ACCESS_TOKEN);
    }
    
    public String getAuth() {
    	return manager.getUserData(account, ACCOUNT_AUTH_TOKEN);
    }
    public String getRefreshToken() {
    	return manager.getUserData(account, ACCOUNT_REFRESH_TOKEN);
    }
    
    public String getIpi() {
    	return manager.getUserData(account, ACCOUNT_IPI);
    }
    public String getPubKey() {
    	String pubkey = manager.getUserData(account, "pubkey");
    	System.err.println("pubkey: " + pubkey);
    	return manager.getUserData(account, "pubkey");
    }

    public String getUserName() {
    	// The username entry can be absent. In that case the Android account name is returned,
    	// which addAccount builds as username@systemId, possibly with a "(n)" suffix.
    	String userName = manager.getUserData(account, ACCOUNT_USERNAME);
    	if (userName == null)
    		userName = account.name;
        return userName;
    }
    
    void setUsername(String username) {
    	manager.setUserData(account, ACCOUNT_USERNAME, username);
    }
    
    public boolean isDefault() {
    	// Only the exact string "true" counts. A missing or any other value reads as false.
    	return Boolean.toString(true).equals(manager.getUserData(account, ACCOUNT_DEFAULT));
    }
    
    void setDefault(boolean isDefault) {
    	manager.setUserData(account, ACCOUNT_DEFAULT, Boolean.toString(isDefault));
    }
       
    public String getName() {
        return account.name;
    }
    
    /**
     * Integer.parseInt throws NumberFormatException for null as well, so a missing entry also ends
     * in the catch and yields 0.
     */
    int getVersion() {
    	int versionNumber = 0;     	
    	try {
    		versionNumber = Integer.parseInt(manager.getUserData(account, ACCOUNT_VERSION)); 
    	} catch(NumberFormatException e) {
    	}
    	return versionNumber;
    }
    
    void setVersion(int version) {
    	manager.setUserData(account, ACCOUNT_VERSION, Integer.toString(version));
    }
    
    
    /**
	 * Invalidates the specified auth token
	 * @param token The auth token to invalidate
	 */
	public void invalidateAuthToken(String token) {

    	if (account != null) {
    		// Clears the cached token of the normal type, so the next getAuthToken call goes back
    		// to the authenticator.
    		manager.invalidateAuthToken(AUTHTOKEN_TYPE, token);
    		
    		// Requests a token of the invalid type after invalidating
    		getAuthTokenInternal(AUTHTOKEN_TYPE_INVALID, true);
    	}
    		
	}
    
    /**
     * Gets an auth token for the current account
     * @param notify if true, notification of authentication failure is shown
     * @return The auth token, or null if no auth token could be obtained
     */
    public String getAuthToken(boolean notify) {
        return getAuthTokenInternal(AUTHTOKEN_TYPE, notify);
    }
    /**
     * Blocks until the authenticator answers, so it must not run on the main thread.
     * Authenticator, cancel and IO failures are logged and give null; other exceptions propagate.
     */
    private String getAuthTokenInternal(String authTokenType, boolean notifyAuthFailure) {
        String authToken = null;
        try {
        	authToken = manager.blockingGetAuthToken(account, authTokenType, notifyAuthFailure);
        } catch (AuthenticatorException ae) {
            Log.e(TAG, "Authentication failed", ae);
        } catch (OperationCanceledException oce) {
            Log.e(TAG, "Authentication cancelled by user", oce);
        } catch (IOException ioe) {
            Log.e(TAG, "IO error when authenticating", ioe);
        }

        return authToken;
    }
}
