/*
 * Drives the plug-in end to end through CordovaHost and prints what each action returns and every
 * result it sends, asserting nothing. It installs the account-manager app record and adds two
 * accounts. It stores an Ipi JSON and a public key on each with SetData, sets a token on the first
 * with SetAuthToken, then lists them all with GetAccounts.
 */
package com.draterio.ifsaccountmanagerplugin;

import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the plug-in's three actions as an app's JavaScript would call them, with Robolectric as the device.
 * Run it with: mvn -q test -Dtest=IFSAccountManagerPluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class IFSAccountManagerPluginExample {

	@Test
	public void run() throws Exception {
		CordovaHost host = new CordovaHost();
		host.installAccountManagerApp();
		IFSAccountManager manager = IFSAccountManager.get(host.activity);
		IFSAccount[] accounts = {
				manager.addAccount("DEMO", "alice", "https://demo.cloud", "YWxpY2U6c2VjcmV0"),
				manager.addAccount("DEMO", "bob", "https://demo.cloud", "Ym9iOnNlY3JldA==") };

		JSONObject discovery = new JSONObject().put("token_endpoint", "https://demo.cloud/auth/token");
		// Discovery is stored as a JSON string inside Ipi, not as a nested object; GetAccounts
		// reads token_endpoint out of it.
		JSONObject ipi = new JSONObject().put("client_id", "demo-app").put("Discovery", discovery.toString());
		for (IFSAccount account : accounts) {
			call(host, "SetData", CordovaHost.request(account, "Ipi", ipi.toString()));
			call(host, "SetData", CordovaHost.request(account, "pubkey", "-----PUBLIC KEY " + account.getUserName() + "-----"));
		}
		call(host, "SetAuthToken", CordovaHost.request(accounts[0], "com.draterio.android10", "alice-token"));
		call(host, "GetAccounts", new JSONArray());
	}

	private static void call(CordovaHost host, String action, JSONArray args) throws Exception {
		// Cleared before each call so that only this action's results are printed.
		host.results.clear();
		boolean answer = host.execute(action, args);
		System.out.println(action + ": execute returned " + answer);
		for (PluginResult result : host.results) {
			// getStatus gives an ordinal, which is mapped back to the Status name through
			// values().
			System.out.println("  " + PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage());
		}
	}
}
