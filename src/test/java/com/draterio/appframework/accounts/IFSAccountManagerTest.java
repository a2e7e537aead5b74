/*
 * Checks, on Robolectric's Android account store, how IFSAccountManager turns a system id, user
 * name, cloud address and auth value into an account. The tests pin down the naming rule
 * "user@system" with a "(n)" suffix on a clash, which account is the default, listing and lookup,
 * and the handling of auth tokens. Each test reads results back through IFSAccount getters or
 * through the Android Account that the manager returns.
 */
package com.draterio.appframework.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IFSAccountManagerTest {
	/**
	 * JUnit builds a new instance for each test, so the context and manager are fetched again per
	 * test, and the default and count checks rely on the store starting without accounts.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final IFSAccountManager manager = IFSAccountManager.get(context);

	@Test
	public void addAccountNamesTheAccountAndStoresItsData() {
		IFSAccount account = manager.addAccount("SYS", "alice", "https://cloud", "b64");

		assertEquals("alice@SYS", account.getName());
		assertEquals("alice", account.getUserName());
		assertEquals("SYS", account.getSystemID());
		assertEquals("https://cloud", account.getCloudAddress());
		assertEquals("b64", account.getAuth());
		// Only the length is checked; 36 is the size of a hyphenated UUID string (32 hex digits
		// plus 4 hyphens).
		assertEquals(36, account.getUniqueId().length());
		// The first account added to an empty store becomes the default.
		assertTrue(account.isDefault());
		assertEquals(IFSAccount.CURRENT_VERSION, account.getVersion());
	}

	@Test
	public void addAccountNumbersAClashAndOnlyTheFirstIsDefault() {
		manager.addAccount("SYS", "alice", "https://cloud", "t");
		IFSAccount second = manager.addAccount("SYS", "alice", "https://other", "t");
		IFSAccount third = manager.addAccount("SYS", "alice", "https://third", "t");

		// The same user and system clash even with a different cloud: the first keeps the bare
		// name, so numbering starts at "(2)", then "(3)".
		assertEquals("alice@SYS(2)", second.getName());
		assertEquals("alice@SYS(3)", third.getName());
		assertFalse(second.isDefault());
		assertFalse(third.isDefault());
	}

	@Test
	public void getAccountsListsAndGetAccountFindsByUserSystemAndCloud() {
		// An account of another type goes straight into Android's AccountManager, so the count of
		// 2 below shows that getAccounts lists only this manager's accounts.
		AccountManager.get(context).addAccountExplicitly(new Account("other", "com.example"), null, null);
		manager.addAccount("SYS", "alice", "https://cloud", "t");
		IFSAccount bob = manager.addAccount("SYS", "bob", "https://cloud", "t");

		assertEquals(2, manager.getAccounts().length);
		// getAccount answers the Android Account, not the IFSAccount wrapper, and needs user,
		// system and cloud all to match; a different cloud gives null.
		assertEquals(bob.getAndroidAccount(), manager.getAccount("bob", "SYS", "https://cloud"));
		assertNull(manager.getAccount("bob", "SYS", "https://elsewhere"));
	}

	@Test
	public void anAccountOfAnotherTypeIsRefused() {
		// Wrapping an Android account of type "com.example" throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new IFSAccount(context, new Account("a", "com.example")));
	}

	@Test
	public void invalidateAuthTokenRemovesTheToken() {
		IFSAccount account = manager.addAccount("SYS", "alice", "https://cloud", "t");
		// The token is set through the manager with IFSAccount.ACCOUNT_TYPE as its token type and
		// is read back through the account's own getAuthToken.
		manager.setAuthToken(account.getAndroidAccount(), IFSAccount.ACCOUNT_TYPE, "token");
		assertEquals("token", account.getAuthToken(false));

		account.invalidateAuthToken("token");

		assertNull(account.getAuthToken(false));
	}
}
