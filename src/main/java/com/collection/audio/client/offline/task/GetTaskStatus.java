/*
 * Fetches task state with a GET that appends param directly to the state URL with no separator. It
 * posts the parsed JSONObject to the Handler, or "" if parsing fails.
 */
package com.collection.audio.client.offline.task;

import android.os.Handler;

import com.collection.audio.client.offline.OfflineUrlConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTaskStatus extends BaseTask{

	public GetTaskStatus(Handler mHandler, int what,String param) {
		super(mHandler, what);
		setParms(OfflineUrlConfig.getTaskStateUrl+param,param,false,true);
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
