/*
 * Reads a whole file, XORs every byte with the repeating keys array and, in DecodeWav, turns the
 * resulting text into one TaskInfoData per tab-separated line. Both EncodeWav and DecodeWav load
 * the file through getByte and apply the same XOR loop before doing anything else. DecodeWav also
 * attaches mp3 and dwv recording paths under UiConfig.FILE_DATA_ROOT_PATH when those files exist.
 */
package com.collection.audio.client.offline.utils;

import com.collection.audio.client.offline.UiConfig;
import com.collection.audio.client.offline.data.TaskInfoData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Decryption {
	// Repeating XOR key applied byte by byte to the file contents
	public static byte[] keys = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	public static boolean EncodeWav(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		try {
			byte[] bs = getByte(file);
			for (int i = 0; i < bs.length; i++) {
				// Byte i uses keys[i % keys.length], so with 15 keys byte 16 reuses keys[1].
				int j = (keys[i % (keys.length)]);
				bs[i] = (byte) (bs[i] ^ j);
			}

		} catch (Exception e) {
			// Also reached when getByte returned null after an IOException, because bs.length then
			// throws.
			return false;
		}
		return true;
	}

	public static ArrayList<TaskInfoData> DecodeWav(String taskid,
													String zoneid, String path) {
		ArrayList<TaskInfoData> decordTSArr = new ArrayList<TaskInfoData>();
		File file = new File(path);
		System.out.println("22" + path);
		if (!file.exists()) {
			// Null, not an empty list, signals a missing file or any failure; a file with no
			// tab-bearing lines yields an empty list.
			return null;
		}
		try {
			byte[] bs = getByte(file);
			for (int i = 0; i < bs.length; i++) {
				int j = (keys[i % (keys.length)]);
				bs[i] = (byte) (bs[i] ^ j);
			}

			String str = new String(bs);
			// Splitting on the newline alone leaves any carriage return at a line's end inside the
			// question text.
			String[] subs = str.split("\\n");

			// Each line is "<sentence index>\t<question text>"
			for (int i = 0; i < subs.length; i++) {
				TaskInfoData data = new TaskInfoData();
				data.setTaskId(taskid);
				data.setGroupId(zoneid);

				String string = subs[i];
				int cutIndex = string.indexOf("\t");
				// Lines without a tab are skipped and produce no entry.
				if (cutIndex >= 0) {
					String questionSen = string.substring(0, cutIndex);
					String questionStr = string.substring(cutIndex + 1, string.length());
					data.setQuestionStr(questionStr);
					data.setQueueSentence(questionSen);

					String qIndex = data.getQueueSentence();
					String zonepath = UiConfig.FILE_DATA_ROOT_PATH + "" + taskid
						+ "/" + zoneid + "/";
					// With taskid 7, zoneid 3 and sentence index 12 this gives root +
					// "7/3/wav/7312.dwv".
					String wavpath = zonepath + "wav/" + taskid + zoneid + qIndex
						+ ".dwv";
					String mp3path = zonepath + "mp3/" + taskid + zoneid + qIndex
						+ ".mp3";
					// The setters are called only for files that exist.
					if (FileUtils.cheakFileExist(mp3path)) {
						data.setRecordMp3Path(mp3path);
					}
					if (FileUtils.cheakFileExist(wavpath)) {
						data.setRecordDwvPath(wavpath);
					}

					decordTSArr.add(data);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return decordTSArr;
	}

	public static byte[] getByte(File file) {
		byte[] b = null;
		try {
			InputStream is = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] byt = new byte[1024];
			int len;
			// Only len bytes are written each pass, so a short last chunk adds no leftover bytes
			// from the buffer.
			while ((len = is.read(byt)) != -1) {
				bos.write(byt, 0, len);
			}
			b = bos.toByteArray();
			bos.close();
			is.close();
		} catch (IOException e) {
			// After an IOException b stays null and is returned as such.
			e.printStackTrace();
		}
		return b;
	}
}
