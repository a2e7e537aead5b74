package com.draterio.ifsaccountmanagerplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.draterio.appframework.accounts.IFSAccount;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part on Robolectric, as Cordova's PluginManager and the device would: starts the plug-in
 * over an activity, installs the account-manager app's package record, and calls the plug-in's actions,
 * keeping each PluginResult that they send.
 */
final class CordovaHost {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final IFSAccountManagerPlugin plugin = new IFSAccountManagerPlugin();
	final List<PluginResult> results = new ArrayList<PluginResult>();

	CordovaHost() {
		// Initializes the plug-in with a null web view and null preferences. The actions called
		// here run with only the activity's interface.
		plugin.privateInitialize("IFSAccountManagerPlugin", new CordovaInterfaceImpl(activity), null, null);
	}

	/** Stands in for the account-manager app that getAccountData checks for. */
	void installAccountManagerApp() {
		PackageInfo info = new PackageInfo();
		// The name getAccountData looks for. Without this package, GetAccounts answers ERROR
		// "NOACCOUNTMANAGER".
		info.packageName = "com.draterio.accountmanager10";
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/** Calls an action as cordova.exec does, and lets an AsyncTask that it starts answer. */
	boolean execute(String action, JSONArray args) throws Exception {
		// Results are kept in a list rather than sent to a web view.
		boolean answer = plugin.execute(action, args, new CallbackContext("callback", null) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				results.add(pluginResult);
			}
		});
		// The serial executor runs tasks in order. So once this latch counts down, any AsyncTask
		// the action queued has finished its background part. The wait is capped at 10 s, and a
		// timeout is not reported.
		CountDownLatch backgroundDone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(backgroundDone::countDown);
		backgroundDone.await(10, TimeUnit.SECONDS);
		// Runs the main-thread steps queued by those tasks, which is where their results are sent.
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}

	/** The args of SetData and SetAuthToken for this account. */
	static JSONArray request(IFSAccount account, String key, String value) throws JSONException {
		// The plug-in finds the account by these three fields. A changed systemId matches no
		// account.
		JSONObject accountJson = new JSONObject().put("userName", account.getUserName())
				.put("systemId", account.getSystemID()).put("cloudURL", account.getCloudAddress());
		return new JSONArray().put(new JSONObject().put("account", accountJson).put("key", key).put("value", value));
	}

	PluginResult lastResult() {
		// Throws if no result has been sent yet.
		return results.get(results.size() - 1);
	}
}
