/*
 * AsyncTask that, off the main thread, reads every account through IFSAccountManager and hands a
 * hand-built JSON array string to the callback set beforehand. The result is "NOACCOUNTMANAGER"
 * when a specific companion package is not installed or any step throws; onPostExecute sends that
 * as ERROR and anything else as OK, ending the callback either way.
 */
package com.draterio.ifsaccountmanagerplugin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.draterio.appframework.accounts.IFSAccount;
import com.draterio.appframework.accounts.IFSAccountManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

final class getAccountData extends AsyncTask<String, Void, String> {

	private Context mContext;
	private CallbackContext mcallbackContext;

	public getAccountData() {

	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setCallBackContext(CallbackContext callbackContext) {
		mcallbackContext = callbackContext;
	}

	

	/**
	 * Installation is detected by whether getApplicationInfo throws NameNotFoundException.
	 */
	public static boolean isAppInstalled(Context context, String pkgName) {
		boolean installed = false;

		try {
			context.getPackageManager().getApplicationInfo(pkgName, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			// Not installed..
		}

		return installed;
	}

	@Override
	protected String doInBackground(String... urls) {
		String response = "";

		if (isAppInstalled(mContext, "com.draterio.accountmanager10")) {

			try {
				IFSAccountManager ifsAM = IFSAccountManager.get(mContext);

				IFSAccount[] accounts = ifsAM.getAccounts();
			
				// With no accounts the response stays the empty string, which onPostExecute sends
				// as an OK result, not as an error.
				if (accounts.length != 0) {
					String rtnSting = "[";
					for (IFSAccount a : accounts) {
						String ipiData = a.getIpi();
						// Ipi user data is parsed as JSON with newlines removed; when absent it
						// becomes an empty object, so client_id, and token_endpoint from the
						// nested Discovery JSON string, come out as empty strings through
						// optString.
						JSONObject ipi = new JSONObject(ipiData == null ? "{}" : ipiData.replace("\n", "")); 
						String ClientId =  ipi.optString("client_id");
						JSONObject discovery = new JSONObject(ipi.optString("Discovery", "{}")); 
						String TokenEndPoint =  discovery.optString("token_endpoint");
						String pubkey = a.getPubKey();
						rtnSting += "{";
						// Only backslashes are doubled in userName, name and systemId; the other
						// fields are inserted as stored.
						rtnSting += "\"userName\":\"" + a.getUserName().replace("\\", "\\\\") + "\"";
						rtnSting += ",\"name\":\"" + a.getName().replace("\\", "\\\\") + "\"";
						rtnSting += ",\"default\":" + a.isDefault() + ""; 
						rtnSting += ",\"systemId\":\"" + a.getSystemID().replace("\\", "\\\\") + "\"";
						rtnSting += ",\"cloudAddress\":\"" + a.getCloudAddress() + "\"";
						rtnSting += ",\"uniqueId\":\"" + a.getUniqueId() + "\"";
						rtnSting += ",\"authTokenb64\":\"" + a.getAuth() + "\"";
						rtnSting += ",\"accessToken\":\"" + a.getAccessToken() + "\"";
						rtnSting += ",\"refreshToken\":\"" + a.getRefreshToken() + "\"";
						rtnSting += ",\"clientId\":\"" +  ClientId  + "\"";
						rtnSting += ",\"tokenEndPoint\":\"" + TokenEndPoint  + "\"";
						// Newlines in the public key become literal \n escapes so the key fits
						// inside one JSON string value.
						rtnSting += ",\"pubKey\":\"" + (pubkey == null ? "" : pubkey.replace("\n", "\\n")) + "\"";
						rtnSting += ",\"certString\":\"" + a.getCertString() + "\"";					
						rtnSting += "},";					
					}
					// Drops the comma after the last object before closing the array, so two
					// accounts give "[{...},{...}]".
					response = rtnSting.substring(0, rtnSting.length() - 1);
					response  += "]";
				}
			} catch (Exception ex) {
				// Any failure, such as malformed Ipi JSON, discards the partly built output.
				response = "NOACCOUNTMANAGER";
			}
		} else {
			response = "NOACCOUNTMANAGER";
		}

		return response;
	}

	@Override
	protected void onPostExecute(String jsonresult) {
		PluginResult result;
		if (jsonresult == "NOACCOUNTMANAGER")
			result = new PluginResult(PluginResult.Status.ERROR, jsonresult);
		else
			result = new PluginResult(PluginResult.Status.OK, jsonresult);
		// Keep-callback false closes the callback the plugin left open, and the reference is
		// cleared once the result is sent.
		result.setKeepCallback(false);
		mcallbackContext.sendPluginResult(result);
		mcallbackContext = null;

	}
}
