/*
 * Sends param as a POST body to the identity URL, and passing isBaseUrl true lets BaseTask
 * actually send it. The reply reaches the Handler as a JSONObject, or as "" if it cannot be
 * parsed.
 */
package com.collection.audio.client.offline.task;

import android.os.Handler;

import com.collection.audio.client.offline.OfflineUrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentityTask extends BaseTask{

	public IdentityTask(Handler mHandler, int what,String param) {
		super(mHandler, what);
		setParms(OfflineUrlConfig.getIdentityUrl,param,true,true);
	}
	
	@Override
	public void run() {
		super.run();
		try {
			returnBack(new JSONObject(result));
		} catch (JSONException e) {
			e.printStackTrace();
			returnBack("");
		}catch (Exception e) {
			e.printStackTrace();
			returnBack("");
		}
	}

}
