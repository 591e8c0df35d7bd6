/*
 * Registers a push token with the backend and remembers the last token the server accepted.
 * sendTokenToServer posts only when the incoming token differs from the stored one, while
 * forceSendTokenToServer always posts. The post runs in an AsyncTask that sends the default
 * params, the token and a token-derived access token to the device-registration URL. It treats a
 * positive "id" in the JSON reply as success, and only then saves the token and the current app
 * version in preferences.
 */
package sg.com.obteza.smrtbookataxi.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

import sg.com.obteza.smrtbookataxi.APIManager;
import sg.com.obteza.smrtbookataxi.util.DeviceUtil;
import sg.com.obteza.smrtbookataxi.util.PrefUtil;
import sg.com.obteza.smrtbookataxi.util.Util;

public class PushServiceAgent {

	private String regid;
	private Context m_context;
	
    private static final String PREF_REG_ID_GCM_KEY = "PREF_GCM_KEY";
	
    private static final String PROPERTY_APP_VERSION = "appVersionName";
	    
	public PushServiceAgent(Context context) {
		this.m_context = context;
	}
	
	public void sendTokenToServer(String regId) {
	    String registeredId = getRegistrationId(m_context);

	    // A failed post saves nothing, so a later call with the same token finds no match and
	    // posts again.
	    if (!registeredId.equals(regId)) {
	        regid = regId;
	        registerInBackground();
	    }
	}
	
	public void forceSendTokenToServer(String regId) {

	    regid = regId;
	    registerInBackground();
	    
	}
	
	private String getRegistrationId(Context context) {
	    return PrefUtil.loadStr(context, PREF_REG_ID_GCM_KEY, "");
	}
	
	private void registerInBackground() {
		Log.d("PushServiceAgent", "[registerInBackground]");
		
	    // The task keeps the token it was started with, so a later call made before it finishes
	    // does not change what it sends or stores.
	    new GCMInBackground().execute();
	}
	
	private class GCMInBackground extends AsyncTask<Boolean, Void, Boolean>
	{
		/**
		 * Captured when the task object is created on the calling thread, before doInBackground
		 * runs.
		 */
		private final String token = regid;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			boolean success = false;
			
			Map<String, String> map = Util.getDefaultParams(m_context);
	        map.put("token", token);
	        // The access token is computed from the token itself through Util.getAccessToken.
	        map.put("access_token", Util.getAccessToken(m_context, token));
	        
			try {
				String strRes = APIManager.getInstance().registerToken(UriManager.getRegisterDevice(), map);
					        
				JSONObject object = new JSONObject(strRes);
				int pushId = object.getInt("id");
				// Any exception, such as a network failure, a non-JSON body or a missing "id",
				// skips this line and leaves success false.
				success = pushId > 0; 
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// Runs on the main thread, so the token is saved only after the background call has
			// finished successfully.
			if(result) {
				storeRegistrationId(m_context, token);
			}
		}
		
		private void storeRegistrationId(Context context, String regId) {
		    // The app version is saved next to the token under its own key.
		    final String appVersion = DeviceUtil.getAppVersion(context);
		    
		    PrefUtil.saveStr(context, PREF_REG_ID_GCM_KEY, regId);
		    PrefUtil.saveStr(context, PROPERTY_APP_VERSION, appVersion);
		}
	}
}
