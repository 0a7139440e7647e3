/*
 * Performs one HTTP request on its own thread through HttpUtil and keeps the response text in
 * result. Subclasses call super.run() and then hand a parsed value to the Handler with returnBack.
 * Every setParms overload stores its arguments and then calls start(), so it can be used only once
 * per instance.
 */
package com.collection.audio.client.offline.task;

import android.os.Handler;
import android.os.Message;

import com.collection.audio.client.offline.download.HttpUtil;

public class BaseTask extends Thread{
	
	protected Handler mHandler;
	
	protected Message msg = new Message();
	
	protected String result;
	protected String data;
	private String inter;
	protected int what;
	
	private boolean isPost = true;
	private String userNamePassword = "";
	
	//POST requests are only sent when this is set
	private boolean isBaseUrl = false;
	
	public BaseTask(Handler mHandler,int what){
		this.mHandler = mHandler;
		this.what = what;
	}
	
	@Override
	public void run() {
		super.run();
		try {
			// With the default isPost of true, the two-argument setParms leads here, and the
			// method returns without a request, leaving result null.
			if(isPost){
				if(!isBaseUrl)
					return;
				result = HttpUtil.sendPost(inter, data);
			}else{
				result = HttpUtil.getUrl(inter, data, userNamePassword);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A fixed JSON error body stands in for the response, so subclasses still get parsable
			// text.
			result="{\"errcode\":1,\"msg\":\"服务器错误!\",\"ret\":1}";
		}
	}
	
	/**
	 * Reuses the task's single msg, tagged with the what passed to the constructor.
	 */
	public void returnBack(Object o){
		msg.what = what;
		msg.obj = o;
		mHandler.sendMessage(msg);
	}
	
	
	
	public void setParms(String inter,String data){
		this.inter = inter;
		this.data = data;
		start();
	}
	
	public void setParms(String inter,String data,boolean isPost){
		this.isPost = isPost;
		this.inter = inter;
		this.data = data;
		start();
	}
	
	public void setParms(String inter,String data,String nameAndPassword,boolean isPost){
		this.isPost = isPost;
		this.inter = inter;
		this.data = data;
		this.userNamePassword = nameAndPassword;
		start();
	}
	
	public void setParms(String inter,String data,boolean isPost,boolean isBaseUrl){
		this.isPost = isPost;
		this.inter = inter;
		this.data = data;
		this.isBaseUrl = isBaseUrl;
		start();
	}

}
