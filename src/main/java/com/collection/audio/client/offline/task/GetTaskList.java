/*
 * Fetches the task list with a GET that appends param to the URL after "?". The parsed JSONObject
 * is posted to the Handler under what.
 */
package com.collection.audio.client.offline.task;

import android.os.Handler;

import com.collection.audio.client.offline.OfflineUrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskList extends BaseTask{

	public GetTaskList(Handler mHandler, int what,String param) {
		super(mHandler, what);
		setParms(OfflineUrlConfig.getTaskListUrl+"?"+param,param,false,true);
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// A null or non-JSON result throws here, and the Handler then receives "" instead.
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
