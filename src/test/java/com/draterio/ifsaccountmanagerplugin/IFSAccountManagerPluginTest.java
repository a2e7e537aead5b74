/*
 * Tests the plug-in's GetAccounts, SetData and SetAuthToken actions, and its refusal of any other
 * action, through CordovaHost, which collects every PluginResult sent. Accounts are created
 * directly with IFSAccountManager on the host's activity. Each test then checks either the results
 * sent or the account's stored data read back.
 */
package com.draterio.ifsaccountmanagerplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IFSAccountManagerPluginTest {
	/**
	 * An Ipi value whose Discovery member is itself an escaped JSON string holding token_endpoint;
	 * GetAccounts is expected to surface client_id as clientId and that endpoint as tokenEndPoint.
	 */
	private static final String IPI = "{\"client_id\":\"app\",\"Discovery\":\"{\\\"token_endpoint\\\":\\\"https://cloud/token\\\"}\"}";

	private final CordovaHost host = new CordovaHost();
	private final IFSAccountManager manager = IFSAccountManager.get(host.activity);

	@Test
	public void getAccountsAnswersTheAccountsAsJson() throws Exception {
		host.installAccountManagerApp();
		IFSAccount account = manager.addAccount("SYS", "alice", "https://cloud", "b64");
		host.execute("SetData", CordovaHost.request(account, "Ipi", IPI));
		host.execute("SetData", CordovaHost.request(account, "pubkey", "line1\nline2"));
		manager.addAccount("SYS", "bob", "https://cloud", "b64");
		// Drops the results of the SetData calls so that index 0 holds GetAccounts' first result.
		host.results.clear();

		assertTrue(host.execute("GetAccounts", new JSONArray()));

		// GetAccounts first sends NO_RESULT with keepCallback set, then sends the OK list last, so
		// the list arrives only after CordovaHost lets the background work finish.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), host.results.get(0).getStatus());
		assertTrue(host.results.get(0).getKeepCallback());
		assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());
		JSONArray accounts = new JSONArray(host.lastResult().getStrMessage());
		assertEquals(2, accounts.length());
		// Alice was added first and comes first here.
		JSONObject json = accounts.getJSONObject(0);
		assertEquals("alice", json.getString("userName"));
		assertEquals("alice@SYS", json.getString("name"));
		assertTrue(json.getBoolean("default"));
		assertEquals("https://cloud", json.getString("cloudAddress"));
		assertEquals(account.getUniqueId(), json.getString("uniqueId"));
		// authTokenb64 carries the auth value given to addAccount, not a token set by
		// SetAuthToken.
		assertEquals("b64", json.getString("authTokenb64"));
		assertEquals("app", json.getString("clientId"));
		assertEquals("https://cloud/token", json.getString("tokenEndPoint"));
		assertEquals("line1\nline2", json.getString("pubKey"));
		JSONObject withoutData = accounts.getJSONObject(1);
		assertEquals("bob", withoutData.getString("userName"));
		// An account without SetData data gets empty strings rather than missing keys; getString
		// would throw on a missing key.
		assertEquals("", withoutData.getString("clientId"));
		assertEquals("", withoutData.getString("pubKey"));
	}

	@Test
	public void getAccountsFailsWithoutTheAccountManagerApp() throws Exception {
		manager.addAccount("SYS", "alice", "https://cloud", "b64");
		host.execute("GetAccounts", new JSONArray());
		assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());
		assertEquals("NOACCOUNTMANAGER", host.lastResult().getStrMessage());
	}

	@Test
	public void setDataSetsUserDataOnTheMatchedAccount() throws Exception {
		// Bob is added first, so picking the first account would fail; the match has to go by the
		// request's user, system and cloud.
		IFSAccount bob = manager.addAccount("SYS", "bob", "https://cloud", "t");
		IFSAccount account = manager.addAccount("SYS", "alice", "https://cloud", "t");

		assertTrue(host.execute("SetData", CordovaHost.request(account, "Ipi", IPI)));
		assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());

		assertEquals(IPI, account.getIpi());
		assertNull(bob.getIpi());
	}

	@Test
	public void setDataFailsForNoSuchAccountOrAMissingField() throws Exception {
		IFSAccount account = manager.addAccount("SYS", "alice", "https://cloud", "t");
		JSONArray other = CordovaHost.request(account, "Ipi", IPI);
		// Changing only systemId leaves no matching account: execute returns false and sends
		// ERROR.
		other.getJSONObject(0).getJSONObject("account").put("systemId", "OTHER");
		assertFalse(host.execute("SetData", other));
		assertEquals(PluginResult.Status.ERROR.ordinal(), host.lastResult().getStatus());

		JSONArray noKey = CordovaHost.request(account, "Ipi", IPI);
		noKey.getJSONObject(0).remove("key");
		assertFalse(host.execute("SetData", noKey));
		// The message is the org.json text for the missing field, and no Ipi is stored.
		assertEquals("No value for key", host.lastResult().getStrMessage());
		assertNull(account.getIpi());
	}

	@Test
	public void setAuthTokenStoresTheTokenThatGetAuthTokenReads() throws Exception {
		IFSAccount account = manager.addAccount("SYS", "alice", "https://cloud", "t");

		// Here the request's key field carries the auth token type and its value carries the
		// token.
		assertTrue(host.execute("SetAuthToken", CordovaHost.request(account, "com.draterio.android10", "token")));
		assertEquals(PluginResult.Status.OK.ordinal(), host.lastResult().getStatus());

		assertEquals("token", account.getAuthToken(false));
	}

	@Test
	public void anUnknownActionIsRefused() throws Exception {
		// An unknown action returns false without sending any result.
		assertFalse(host.execute("Logout", new JSONArray()));
		assertTrue(host.results.isEmpty());
	}
}
