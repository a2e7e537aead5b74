/*
 * Wraps the platform AccountManager to list, look up and create accounts of the one account type
 * IFSAccount defines, and to write user data or auth tokens onto them. Each method fetches
 * AccountManager from the stored application context, so an instance holds no other state.
 * addAccount picks a free name with makeUniqueAccountName, registers the account without a
 * password, stores the token under the same "authtoken" key that IFSAccount.getAuth reads, then
 * fills the remaining metadata through IFSAccount's setters.
 */
package com.draterio.appframework.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.UUID;

public final class IFSAccountManager {
	private final Context appContext;
	
	/**
	 * Keeps only the application context, which outlives any activity context passed in.
	 */
	private IFSAccountManager(Context context) {		
		appContext = context.getApplicationContext();
	}
		
	public static IFSAccountManager get(Context context) {
		return new IFSAccountManager(context);
	}
	
	public IFSAccount[] getAccounts() {
		AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE);
		IFSAccount[] ifsAccounts = new IFSAccount[accounts.length];
		for (int i=0; i < accounts.length; i++) 
			ifsAccounts[i] = new IFSAccount(am, accounts[i]);
		return ifsAccounts;
	}
	
	/**
	 * Returns the first account whose cloud address, user name (falling back to the account name
	 * when no username is stored) and system ID all equal the arguments, or null when none match.
	 */
	public Account getAccount(String username, String systemid, String cloudurl) {
		AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE);
		IFSAccount[] ifsAccounts = new IFSAccount[accounts.length];
		for (int i=0; i < accounts.length; i++)	{
			ifsAccounts[i] = new IFSAccount(am, accounts[i]);
			String curl  = ifsAccounts[i].getCloudAddress();
			String uname = ifsAccounts[i].getUserName();
			String sid   = ifsAccounts[i].getSystemID();
			if (curl.equals(cloudurl) && uname.equals(username) && sid.equals(systemid)){
				return ifsAccounts[i].getAndroidAccount();

			}
			
		}		
		return null;
	}
	
	public IFSAccount addAccount(String systemId, String username, String cloudAddress, String token) {
		AccountManager am = AccountManager.get(appContext);
		Account[] accounts = am.getAccountsByType(IFSAccount.ACCOUNT_TYPE);
		// Starting the count at 1 tries the plain name such as "ann@S1" first.
		Account tmpAccount = new Account(makeUniqueAccountName(username, systemId, accounts, 1), IFSAccount.ACCOUNT_TYPE);
		am.addAccountExplicitly(tmpAccount, null, null);
		am.setUserData(tmpAccount, "authtoken", token);
		IFSAccount account = new IFSAccount(am, tmpAccount);
		
		account.setUniqueId(UUID.randomUUID().toString());
		account.setSystemId(systemId);
		account.setCloudAddress(cloudAddress);
		account.setUsername(username);
		// The account list was read before this account was added, so only the first account of
		// this type becomes the default.
		account.setDefault(accounts.length == 0);
		account.setVersion(IFSAccount.CURRENT_VERSION);
		return account;
	}
	
	public void setUserData(Account acc, String key, String value) {
		AccountManager am = AccountManager.get(appContext);
		am.setUserData(acc, key, value);
	}
	
	public void setAuthToken(Account acc, String key, String value) {
		AccountManager am = AccountManager.get(appContext);
		am.setAuthToken(acc, key, value);
	}
	
    /**
     * Example: with "ann@S1" and "ann@S1(2)" taken, count 1 clashes, the recursion tries
     * "ann@S1(2)", which clashes, then returns "ann@S1(3)"; a "(1)" suffix never appears.
     */
    private String makeUniqueAccountName(String username, String systemId, Account[] accounts, int duplicateCount) {
    	String accountName = username + "@" + systemId + (duplicateCount > 1 ? "("+duplicateCount+")" : "");
    	for (Account account:accounts) { 
    		if (account.name.equals(accountName)) {
    			accountName = makeUniqueAccountName(username, systemId, accounts, duplicateCount+1);
    			break;
    		}
    	}
    	return accountName;
    }	
}
