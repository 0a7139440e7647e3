/*
 * Callback through which a download reports bytes received or a failure code.
 */
package com.collection.audio.client.offline.download;

public interface DownLoadListener {

	void onProgress(long completeLenght, long totalLenth);

	void onError(int code);

}
