/*
 * Cordova plugin that serves three actions to the web layer. GetAccounts hands the work to a
 * background getAccountData task and answers at once with NO_RESULT, keeping the callback open
 * until the task sends the final result. SetData and SetAuthToken find an account by the userName,
 * systemId and cloudURL in the request's "account" object and write the given key and value
 * synchronously. Any exception is reported through callbackContext.error with its message and
 * makes execute return false.
 */
package com.draterio.ifsaccountmanagerplugin;

import android.accounts.Account;
import android.content.Context;

import com.draterio.appframework.accounts.IFSAccountManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFSAccountManagerPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		try {
			if (action.equals("GetAccounts")) {
				getAccountData task = new getAccountData();
				Context context = this.cordova.getActivity()
						.getApplicationContext();
				// Both setters must run before execute, because the task reads the context and
				// callback in its background and completion steps.
				task.setContext(context);
				task.setCallBackContext(callbackContext);
				task.execute();
				// NO_RESULT with keep-callback tells Cordova the real answer comes later; the task
				// sends it and closes the callback.
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.NO_RESULT);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
				return true;
			} else if (action.equals("SetData")) {
				Context context = this.cordova.getActivity()
						.getApplicationContext();
				IFSAccountManager ifsAM = IFSAccountManager.get(context);
				// Expects args[0] shaped as
				// {"account":{"userName","systemId","cloudURL"},"key","value"}; a missing field
				// throws JSONException, which the catch below turns into an error callback.
				JSONObject requestJson = args.getJSONObject(0);
				JSONObject accountJson = requestJson.getJSONObject("account");
				Account acc = ifsAM.getAccount(accountJson.getString("userName"), accountJson.getString("systemId"),
						accountJson.getString("cloudURL"));
				String key =  requestJson.getString("key");
				String value = requestJson.getString("value");
				ifsAM.setUserData(acc, key, value );
				callbackContext.success();
				return true;
			} else if (action.equals("SetAuthToken")) {
				Context context = this.cordova.getActivity()
						.getApplicationContext();
				IFSAccountManager ifsAM = IFSAccountManager.get(context);
				JSONObject requestJson = args.getJSONObject(0);
				JSONObject accountJson = requestJson.getJSONObject("account");
				Account acc = ifsAM.getAccount(accountJson.getString("userName"), accountJson.getString("systemId"),
						accountJson.getString("cloudURL"));
				String key =  requestJson.getString("key");
				String value = requestJson.getString("value");
				// Here the request's key is passed as the auth token type.
				ifsAM.setAuthToken(acc, key, value);
				callbackContext.success();
				return true;
			}
		} catch (Exception ex) {
			System.err.println("Exception: " + ex.getMessage());
			callbackContext.error(ex.getMessage());
			return false;
		}
		// An action name matching none of the three branches falls through to false.
		return false;
	} // ends execute()
}
