/*
 * Static file helpers for an offline audio-collection client: copying bundled assets, reading and
 * writing text and bytes, turning raw recordings into WAV files, scrambling finished WAVs, and
 * reading per-task corpus, upload and configuration files. Recording output moves through the
 * helpers in order: rawConvertToWave or rawConvertToWaveTemp writes a WAV whose name is the target
 * with ".enc" cut off. encryptionWav then reads that WAV, XORs it into the ".enc" path and hands
 * off to encryptionWav2, which appends a digest into the final file and deletes the intermediate.
 * Most reads return "", 0, null or an empty list on failure rather than throwing.
 */
package com.collection.audio.client.offline.utils;

import android.content.Context;
import android.util.Log;

import com.collection.audio.client.offline.UiConfig;
import com.collection.audio.client.offline.data.TaskData;
import com.collection.audio.client.offline.data.TaskInfoData;
import com.collection.audio.client.offline.data.UploadFileData;
import com.collection.audio.client.utils.MD5Util;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
	private static final String TAG = "FileUtils";

	/**
	 * Static, so one value is shared by every caller in the process.
	 */
	public static boolean isUpload = false;

	/**
	 * Recursively copies an asset folder to outDir. Names containing a dot are copied as files,
	 * replacing any existing copy. Other names are treated as subfolders and recursed into with
	 * outDir+name+"/", so outDir should end in a separator. Returns false if listing fails, the
	 * folder can't be created, or a copy throws. A nested call's false result does not stop the
	 * remaining siblings.
	 */
	public static boolean copyAssets(Context mContext,String rawPath,String outDir){
		String[] files = null;
		try {
			files = mContext.getResources().getAssets().list(rawPath);
		} catch (IOException e) {
			return false;
		}
		File dir=new File(outDir);
		if(!dir.exists()){
			if(!dir.mkdirs()){//Creates a directory
				return false;
			}
		}
		for(int i = 0;i<files.length;i++){
			try{
				String fileName=files[i];
				if(fileName.contains(".")){
					File outFile=new File(dir,fileName);
					if(outFile.exists()){
						outFile.delete();
					}
					InputStream in=null;
					// An empty rawPath means the asset root, where a leading "/" would break the
					// asset lookup.
					if(rawPath.length()!=0){
						in=mContext.getAssets().open(rawPath+"/"+fileName);
					}else{
						in = mContext.getAssets().open(fileName);
					}
					OutputStream out = new FileOutputStream(outFile);
					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				}else{
					if(rawPath.length()==0){
						copyAssets(mContext,fileName,outDir+fileName+"/");
					}else{
						copyAssets(mContext,rawPath+"/"+fileName,outDir+fileName+"/");
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Copy a file to the given path
	 * @param src
	 * @param dst
	 */
	public static void copyFile(File src, String dst) {
				// Copies src byte for byte to dst, overwriting dst. Nothing happens when src is
				// missing, and errors are only printed.
				int byteread = 0; 
				try {
					if (src.exists()) { 
					InputStream inStream = new FileInputStream(src); 
					FileOutputStream fs = new FileOutputStream(dst);
					byte[] buffer = new byte[1444];
					while ( (byteread = inStream.read(buffer)) != -1) {
						fs.write(buffer, 0, byteread);
					}
					inStream.close();
					fs.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Creates the parent directory, then truncates and writes data with the platform default
	 * charset. Returns false only on IOException.
	 */
	public static boolean writeToFile(String file, String data) {

		File mFile = new File(file);
		FileUtils.createDirectory(mFile.getParent());
		FileOutputStream os = null;
		try {
			mFile.createNewFile();
			os = new FileOutputStream(mFile);
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
			bw.write(data);
			bw.close();
			return true;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Joins all lines with their line breaks removed. Returns "" when the file is missing and null
	 * on a read error, so callers must handle both.
	 */
	public static String readFile(String file) {

		StringBuilder retStr = new StringBuilder();
		File filex = new File(file);
		if (filex.exists()) {
			try {

				FileInputStream fis = new FileInputStream(filex);
				BufferedReader mBufferedReader = new BufferedReader(
						new InputStreamReader(fis));
				String line;
				while ((line = mBufferedReader.readLine()) != null) {
					retStr.append(line);
				}
				mBufferedReader.close();
				fis.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		return retStr.toString();
	}

	/**
	 * 创建目录
	 * @param path - 
	 */
	public static void createDirectory(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Returns false both when the file is missing and when the delete fails.
	 */
	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			return file.delete();
		} else {
			return false;
		}
	}

	// c:/a/b.txt --> d:/a/b.txt
	public static boolean Move(String srcDir, String desDir) {
		File srcfile = new File(srcDir);
		File desfile = new File(desDir);
		String desparent = desfile.getParent();
		File despf = new File(desparent);
		if (!despf.exists()) despf.mkdir();
		return srcfile.renameTo(desfile);
	}
	
	/**
	 * Appends content using the default charset. Failures are printed and not reported to the
	 * caller.
	 */
	public static void appendMethod(String fileName, String content) { 
        try { 
            // Open a file writer in append mode
            FileWriter writer = new FileWriter(fileName,true); 
            writer.write(content); 
            writer.close();
        } catch (IOException e) { 
            e.printStackTrace(); 
        } 
                                
	}

	/**
	 * Builds a mono 16-bit PCM WAV from raw capture. A target name containing ".enc" is cut at it,
	 * so "a.wav.enc" becomes "a.wav". The first sampleRate bytes of the input are skipped. Returns
	 * false if the input is missing or an I/O error or Error occurs, after appending a log line.
	 */
	public static boolean rawConvertToWave(final Context context,int size,
			String inFilename, int sampleRate, String outFilename) {
		if (outFilename.contains(".enc")) {
			outFilename = outFilename.split("\\.enc")[0];
		}
		if (!new File(inFilename).exists()) {
			return false;
		}
		File mFile = new File(outFilename);
		if (mFile.exists()) {
			mFile.delete();
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRate;
		int channels = 1;
		// Bytes per second for 16-bit samples: for example 16000 Hz mono gives 16*16000*1/8 =
		// 32000.
		long byteRate = 16 * sampleRate * channels / 8;
		byte[] data = new byte[1024];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			long t = sampleRate;
			in.skip(t);
			totalAudioLen = in.getChannel().size() - t;
			// Header sizes come from the real file length minus the skipped bytes. A 100000-byte
			// input at 16000 Hz gives 84000 audio bytes and a RIFF size of 84036 (audio plus the
			// 36 header bytes after the size field).
			totalDataLen = totalAudioLen + 36;
			/*
			 * Real sampling bit rate.
			 */
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
			int len;
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}
			in.close();
			out.close();

			return true;

		} catch (FileNotFoundException e) {
			FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME,System.currentTimeMillis()+"-->写入Wave音频文件头出错"+"\n");
			e.printStackTrace();
		} catch (IOException e) {
			FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME,System.currentTimeMillis()+"-->写入Wave音频文件头出错"+"\n");
			e.printStackTrace();
		} catch (Error e) {
			FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME,System.currentTimeMillis()+"-->写入Wave音频文件头出错"+"\n");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Like rawConvertToWave, but it also drops (waveLength + 0.2) seconds of 16-bit mono audio
	 * from the end, so the data chunk holds exactly totalAudioLen bytes.
	 */
	public static boolean rawConvertToWaveTemp(String inFilename,
			int sampleRate, String outFilename,double waveLength) {
		if (outFilename.contains(".enc")) {
			outFilename = outFilename.split("\\.enc")[0];
		}
		if (!new File(inFilename).exists()) {
			return false;
		}
		File mFile = new File(outFilename);
		if (mFile.exists()) {
			mFile.delete();
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRate;
		int channels = 1;
		long byteRate = 16 * sampleRate * channels / 8;
		byte[] data = new byte[1024];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			long t = sampleRate;
			in.skip(t);
			// Example: a 100000-byte file at 16000 Hz with waveLength 1.0 gives 100000 - 16000 -
			// 1.2*16000*2 = 45600 audio bytes.
			totalAudioLen = Math.round(in.getChannel().size() - t - (waveLength + 0.2) * t * 2);
			totalDataLen = totalAudioLen + 36;
			/*
			 * Real sampling bit rate.
			 */
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);

			// 写wave数据
			boolean end = false;
			long count = 0;
			int len;
			// The read happens before end is checked, so the last pass reads into the shrunken
			// buffer, possibly zero bytes, and then stops. Input past totalAudioLen is never
			// written.
			while ((len = in.read(data)) != -1 && !end) {
				out.write(data, 0, len);
				count+=len;
				if(data.length<1024)
				{
					end = true;
				}
				// When less than one full chunk remains, the buffer shrinks to exactly the
				// remainder. For 45600 bytes, after 44 chunks (45056) it becomes 544 bytes. The
				// next pass then sets end and leaves a zero-length buffer.
				if((totalAudioLen-count)<1024&&(totalAudioLen-count)>=0)
				{
					data = new byte[(int) (totalAudioLen-count)];
				}
			}
			in.close();
			out.close();

			return true;

		} catch (FileNotFoundException e) {
			FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME,System.currentTimeMillis()+"-->写入Wave音频文件头出错"+"\n");
			e.printStackTrace();
		} catch (IOException e) {
			FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME,System.currentTimeMillis()+"-->写入Wave音频文件头出错"+"\n");
			e.printStackTrace();
		} catch (Error e) {
			FileUtils.writeLogFileSdcard(UiConfig.ASSETS_LOG_PATH_NAME,System.currentTimeMillis()+"-->写入Wave音频文件头出错"+"\n");
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 对Wav文件加密
	 * @param context
	 * @param rawFilename
	 * @param eWavFilename
	 * @return
	 */
	public static boolean encryptionWav(Context context, String rawFilename, String eWavFilename) {
		// Reads the WAV at rawFilename minus ".enc" and appends the bytes of the name plus "2". It
		// XORs every byte after the 44-byte header with the cycled key and appends the result to
		// rawFilename. It then deletes the plain WAV and continues with encryptionWav2. A name
		// without ".enc" leaves wavPath empty, the read fails, and the method returns false.
		if(rawFilename == null || "".equals(rawFilename)){
			return false;
		}
		String wavPath = "";

		if (rawFilename.contains(".enc")) {
			wavPath = rawFilename.split("\\.enc")[0];
		}

		byte[] keybt = Decryption.keys;
		
		String wavFile2 = (new File(rawFilename).getName())+"2";
		byte[] wavFile2Byte = wavFile2.getBytes();
		byte[] databt = readFileToByte(context, wavPath, false);
		if (databt == null) {
			return false;
		}
		byte[] databt2 = byteMerger(databt, wavFile2Byte);
		for(int i=0; i< databt2.length; i++){
			// 对第44字节之后加密xor
			if(i>43){
				// Key index wraps with i % length, so the key repeats across the data; for
				// example, with a 16-byte key, byte 50 uses key[2].
				databt2[i] ^= keybt[i%keybt.length];
			}
		}
		// 生成原始录音文件
		if (!writeLogFileSdcard(rawFilename, databt2)) {
			return false;
		}
		deleteFile(wavPath);
		return  FileUtils.encryptionWav2(context, rawFilename,eWavFilename);
	}

	/**
	 * Takes MD5Util's digest string of the scrambled file, then the digest string of key bytes
	 * plus that first digest. It appends the file bytes followed by this second digest's bytes to
	 * eWavFilename. rawFilename is deleted whether the write succeeds or fails in any caught
	 * exception or Error.
	 */
	public static boolean encryptionWav2(Context context, String rawFilename, String eWavFilename) {
		String recordMd5String;
		try {
			File file = new File(rawFilename);
			recordMd5String = MD5Util.getMD5String(getContentTobyte(rawFilename));
			byte[] keybt = Decryption.keys;
			String keyStr = new String(keybt);

			// The trailer depends on both the key and the file content, so changing either changes
			// the appended bytes.
			byte[] wavFile2Byte = (MD5Util.getMD5String(byteMerger(keybt,recordMd5String.getBytes()))).getBytes();
			byte[] databt2 = wavFile2Byte;
			// eWavFilename 生成加密录音文件
			if(rawFilename == null || "".equals(rawFilename)){
				return false;
			}
			byte[] databt = readFileToByte(context, rawFilename, false);
			if (!writeLogFileSdcard(eWavFilename, byteMerger(databt, databt2))) {
				return false;
			}
			deleteFile(rawFilename);
		}catch (IOException e) {
			deleteFile(rawFilename);
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			deleteFile(rawFilename);
			e.printStackTrace();
			return false;
		}catch (Error e) {
			deleteFile(rawFilename);
			e.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Reads the whole file in 1 KB chunks. Open and read failures propagate to the caller.
	 */
	public static byte[] getContentTobyte(String inFilename)throws IOException {
		FileInputStream fin = new FileInputStream(inFilename);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = fin.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		fin.close();

		return baos.toByteArray();

	}

	/**
	 * Concatenates two arrays, for example [1,2] and [3] give [1,2,3]. Neither argument may be
	 * null.
	 */
	public static byte[] byteMerger(byte[] byte_1, byte[] byte_2){
		byte[] byte_3 = new byte[byte_1.length+byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	/**
	 * 写WAVE音频文件头
	 * @param out
	 * @param totalAudioLen
	 * @param totalDataLen
	 * @param longSampleRate
	 * @param channels
	 * @param byteRate
	 * @throws IOException
	 */
	public static void WriteWaveFileHeader(FileOutputStream out,
			long totalAudioLen, long totalDataLen, long longSampleRate,
			int channels, long byteRate) throws IOException {

		// Standard 44-byte RIFF/WAVE PCM header with little-endian fields: fmt size 16, format 1
		// (PCM), block align 2 and 16 bits per sample are fixed. channels is stored in a single
		// byte, and only the low 32 bits of each length are kept.
		byte[] waveHeader = new byte[] {
			'R', 'I', 'F', 'F',
			(byte) (totalDataLen & 0xff),(byte) ((totalDataLen >> 8) & 0xff),
			(byte) ((totalDataLen >> 16) & 0xff),(byte) ((totalDataLen >> 24) & 0xff),
			'W', 'A', 'V', 'E','f', 'm', 't', ' ',
			16,0,0,0,
			1,0,
			(byte) channels,0,
			(byte) (longSampleRate & 0xff),(byte) ((longSampleRate >> 8) & 0xff),
			(byte) ((longSampleRate >> 16) & 0xff),(byte) ((longSampleRate >> 24) & 0xff),
			(byte) (byteRate & 0xff),(byte) ((byteRate >> 8) & 0xff),
			(byte) ((byteRate >> 16) & 0xff),(byte) ((byteRate >> 24) & 0xff),
			2,0,16,0,'d', 'a', 't', 'a',
			(byte) (totalAudioLen & 0xff),(byte) ((totalAudioLen >> 8) & 0xff),
			(byte) ((totalAudioLen >> 16) & 0xff),(byte) ((totalAudioLen >> 24) & 0xff)
		};
		
		out.write(waveHeader, 0, 44);

	}

	/**
	 * 记录信息文件不存在且表单存在时，写入HTML5内容
	 * @param context
	 * @param gcpFileName
	 */
	public static void writeRecordInfo(Context context, String gcpFileName) {

		// Writes the stored HTML5 content only when the info file doesn't exist yet and the
		// current task has a config/form.html, so an existing file is never overwritten here.
		if (cheakFileExist(gcpFileName)) {
			return;
		}
		if (isExitHtml(context)) {
			String html5Content = SharedPreferencesUtils.getHtml5Content(context, 0);
			writeInfoFileSdcard(gcpFileName, html5Content);
		}
	}

	/**
	 * 判断html是否存在
	 * @param context
	 * @return
	 */
	public static boolean isExitHtml(Context context) {
		// The task id comes from SharedPreferencesUtils with default 0. The form lives under
		// FILE_DATA_ROOT_PATH/<taskId>/config/.
		String taskId = SharedPreferencesUtils.getTaskIdStr(context, 0);
		String fileName = UiConfig.FILE_DATA_ROOT_PATH + taskId + "/config/form.html" ;// get form 路径
		return new File(fileName).exists();
	}

	/**
	 * 写任务信息
	 * @param path - 路径
	 * @param content - 任务信息
	 */
	public static void writeInfoFileSdcard(String path, String content) {
		// Creates parent folders and an empty file via isexitsPath, then overwrites it with
		// content in the default charset. Errors are only printed.
		try {
			
			isexitsPath(path);
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(content.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends text without creating parent folders. Failures are only printed.
	 */
	public static void writeLogFileSdcard(String path, String content) {
		try {
			FileOutputStream fos = new FileOutputStream(path,true);
			fos.write(content.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with content. Unlike writeInfoFileSdcard, it does not create missing
	 * parent folders.
	 */
	public static void writeString(String path, String content) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(content.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将字节流追加写入文件
	 * @param path (路径)
	 * @param content (内容)
	 * @return false if the write failed
	 */
	public static boolean writeLogFileSdcard(String path, byte[] content) {
		// Appends bytes and reports failure as false, the only write helper here that returns a
		// status.
		try {
			FileOutputStream fos = new FileOutputStream(path,true);
			fos.write(content);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Depth-first walk adding each folder before its contents. Folders named "G0000" are left out,
	 * together with everything below them. An unreadable or missing path adds nothing.
	 */
	public static void refreshFileList(String strPath, ArrayList<File> currentFiles) {
		File dir = new File(strPath);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				if (!files[i].getName().equals("G0000")) {
					currentFiles.add(files[i]);
					refreshFileList(files[i].getAbsolutePath(), currentFiles);
				}
			} else {
				currentFiles.add(files[i]);
			}
		}
	}

	/**
	 * Same walk as refreshFileList but includes every folder.
	 */
	public static void refreshRecordFileList(String strPath, ArrayList<File> currentFiles) {
		File dir = new File(strPath);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				currentFiles.add(files[i]);
				refreshRecordFileList(files[i].getAbsolutePath(), currentFiles);
			} else {
				currentFiles.add(files[i]);
			}
		}
	}

	/**
	 * 读取分组语料文件（明文.gcp或加密.gcp.enc）
	 * @param taskId
	 * @param groupId
	 * @return
	 */
	public static ArrayList<TaskInfoData> readRecordCorpusFile(String taskId,String groupId){
		// The plain ".gcp" file is preferred over ".gcp.enc", and an empty list is returned when
		// neither exists.
		ArrayList<TaskInfoData> mTaskInfoDataList = new ArrayList<TaskInfoData>();
		String filePath = UiConfig.FILE_DATA_ROOT_PATH + taskId + "/gcp/" + groupId;
		if(FileUtils.cheakFileExist(filePath+".gcp")){
			mTaskInfoDataList = readFile(taskId,groupId,filePath+".gcp");
		}else if(FileUtils.cheakFileExist(filePath+".gcp.enc")){
			mTaskInfoDataList = Decryption.DecodeWav(taskId,groupId,filePath+".gcp.enc");
		}

		return mTaskInfoDataList;
	}


	/**
	 * 读取语料文件
	 */
	public static ArrayList<TaskInfoData> readFile(String taskId, String groupId, String filePath){

		// Each non-blank trimmed line becomes one TaskInfoData. The first tab-separated field is
		// the sentence id, and the remaining fields are joined with a trailing "\n" each. For
		// example, "001\tHi\tThere" gives sentence "001" and question "Hi\nThere\n". Read errors
		// return the entries parsed so far.
		ArrayList<TaskInfoData> mTaskInfoDataList = new ArrayList<TaskInfoData>();
		try {
			FileReader in = new FileReader(filePath);
			BufferedReader br = new BufferedReader(in);
			String str;
			while ((str = br.readLine()) != null) {
				str = str.trim();
				if (str.length() == 0) {
					continue;
				}
				TaskInfoData taskInfoData = new TaskInfoData();
				taskInfoData.setTaskId(taskId);
				taskInfoData.setGroupId(groupId);

				String mTarget = "\\t";
				String[] lines = str.split(mTarget);
				String questionStr="";
				for(int i =0;i<lines.length;i++){
					if(i==0){
						taskInfoData.setQueueSentence(lines[0]);
					}else{
						questionStr=questionStr+lines[i]+"\n";
					}
				}

				taskInfoData.setQuestionStr(questionStr);

				String queueSentence = taskInfoData.getQueueSentence();
				// Recording paths are built from taskId+groupId+sentence under
				// <root>/<taskId>/<groupId>/. mp3 and dwv paths are set only if those files
				// already exist, while the WAV and encrypted paths are always set.
				String recordBasePath = UiConfig.FILE_DATA_ROOT_PATH + taskId+ "/"+ groupId + "/";
				String dwvFilepath = recordBasePath+"wav/" +taskId+groupId+queueSentence +".dwv";
				String mp3Filepath =  recordBasePath+"mp3/"+ taskId+groupId + queueSentence+ ".mp3";
				String wavEncFilepath= recordBasePath+"wav/"+taskId+groupId+queueSentence+".wav.enc" ; 


				taskInfoData.setRecordWavPath(recordBasePath+"drawTemp.wav");
				taskInfoData.setRecordWavEncPath(wavEncFilepath);

				if (cheakFileExist(mp3Filepath)) {
					taskInfoData.setRecordMp3Path(mp3Filepath);
				}

				if (cheakFileExist(dwvFilepath)) {
					taskInfoData.setRecordDwvPath(dwvFilepath);
				}
				mTaskInfoDataList.add(taskInfoData);
			}

			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mTaskInfoDataList;
	}

	/**
	 * This and the following getters each reparse the whole file for a single key. An unreadable
	 * file, invalid JSON or a missing key yields the default ("" or 0) instead of an exception.
	 */
	public static String getTaskFontName(Context context, String filePath){
		String content = FileUtils.readFileToString(context, filePath, false);
		String fontNameStr = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			fontNameStr = jsonObject.getString("fontName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fontNameStr;
	}
	public static String getTaskEncodeByFile(Context context, String filePath){
		String content = FileUtils.readFileToString(context, filePath, false);
		String encodeStr = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			encodeStr = jsonObject.getString("encode");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return encodeStr;
	}
	public static String getTaskServerAddrByFile(Context context, String filePath){
		String content = FileUtils.readFileToString(context, filePath, false);
		String serverAddrStr = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			serverAddrStr = jsonObject.getString("uploadUrl");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return serverAddrStr;
	}

	public static int getTaskMinMuteTimeByFile(Context context, String filePath){
		String content = FileUtils.readFileToString(context, filePath, false);
		int minMuteTime = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			minMuteTime = jsonObject.getInt("voice_min_mute");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return minMuteTime;
	}
	
	public static int getTaskUploadPercentByFile(Context context, String filePath){
		String content = FileUtils.readFileToString(context, filePath, false);
		int uploadPercent = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			uploadPercent = jsonObject.getInt("uploadPercent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uploadPercent;
	}

	public static int getTaskSoundMeterByFile(Context context, String filePath){
		String content = FileUtils.readFileToString(context, filePath, false);
		int soundMeter = 0;
		try {
			JSONObject jsonObject = new JSONObject(content);
			soundMeter = jsonObject.getInt("soundMeter");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return soundMeter;
	}

	/**
	 * 解析采样率报文
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static String getTaskSamplingRateByFile(Context context, String filePath){
		// Returns the raw "samplingRate" string, or "" on any parse or lookup failure.
		String content = FileUtils.readFileToString(context, filePath, false);
		String samplingRate = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			samplingRate = jsonObject.getString("samplingRate");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return samplingRate;
	}

	/**
	 * 解析语音参数报文
	 * @param context
	 * @param filePath
	 * @return
	 */
	public static String getTaskVoiceParamByFile(Context context, String filePath){
		// Returns the raw "voiceParam" string, or "" on any parse or lookup failure.
		String content = FileUtils.readFileToString(context, filePath, false);
		String voiceParam = "";
		try {
			JSONObject jsonObject = new JSONObject(content);
			voiceParam = jsonObject.getString("voiceParam");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return voiceParam;
	}

	/**
	 * Read JsonTask file.
	 */
	public static String readFileToString(Context context, String fileName, boolean isAssets) {
		// Sizes the buffer from available() and does a single read, then decodes as UTF-8. Any
		// failure returns "". The context is used only when isAssets is true, which is why the
		// File overload can pass null.
		String content = "";
		InputStream in =null;
		FileInputStream inputStream = null;
		try {
			int lenght = 0;
			if(isAssets){
				in = context.getResources().getAssets().open(fileName);
				lenght = in.available();
			}else{
				inputStream = new FileInputStream(fileName);
				lenght = inputStream.available();
			}
			byte[] buffer = new byte[lenght];
			int byteCount = 0;
			if(inputStream != null){
				byteCount = inputStream.read(buffer);
				inputStream.close();
			}else{
				byteCount = in.read(buffer);
				in.close();
			}
			if(byteCount > 0){
				// Skip a UTF-8 byte order mark
				byte[] bomArr = {(byte)0xef, (byte)0xbb, (byte)0xbf};
				// Start is 3 only when at least three bytes were read and they match the mark, so
				// short files are never over-indexed.
				int start = byteCount >= 3 && buffer[0] == bomArr[0] && buffer[1] == bomArr[1] && buffer[2] == bomArr[2] ? 3:0;
				content = new String(buffer, start, byteCount - start, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	public static String readFileToString(File file) {
		return readFileToString(null, file.getPath(), false);
	}

	/**
	 * Null or empty paths count as missing rather than throwing.
	 */
	public static boolean cheakFileExist(String filePath) {
		File filex = null;
		if (filePath == null || "".equals(filePath)) {
			return false;
		}else{
			filex = new File(filePath );
		}
		return filex.exists();
	}

	/**
	 * Sized from available() with a single read, like readFileToString. Returns null on any
	 * exception, and callers such as encryptionWav test for that.
	 */
	public static byte[] readFileToByte(Context context, String fileName, boolean isAssets) {
		InputStream in =null;
		FileInputStream inputStream = null;
		byte[] buffer =null;
		try {
			int lenght = 0;
			if(isAssets){
				in = context.getResources().getAssets().open(fileName);
				lenght = in.available();
			}else{
				inputStream = new FileInputStream(fileName);
				lenght = inputStream.available();
			}
			buffer = new byte[lenght];
			if(inputStream != null){
				inputStream.read(buffer);
				inputStream.close();
			}else{
				in.read(buffer);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return buffer;
	}

	/**
	 * Only names ending in ".wav.enc" are collected. The text before the first dot must be at
	 * least 10 characters: chars 0-4 are the task id and chars 5-9 the group id. For example,
	 * "ABCDE12345x.wav.enc" maps to task "ABCDE", group "12345" and user info
	 * "<root>/ABCDE/12345/wav/ABCDE12345x.txt". A shorter prefix throws
	 * StringIndexOutOfBoundsException.
	 */
	public static ArrayList<UploadFileData> getUploadFileInfoList(Context context, ArrayList<File> mCurrentFiles) {
		ArrayList<UploadFileData> mUploadFileDataList = new ArrayList<UploadFileData>();
		for (int i = 0; i < mCurrentFiles.size(); i++) {
			Log.d(TAG, "filePath = " + mCurrentFiles.get(i).getPath());
			Log.d(TAG, "fileAbsolutePath = " + mCurrentFiles.get(i).getAbsolutePath());
			Log.d(TAG, "fileName = " + mCurrentFiles.get(i).getName());
			if (mCurrentFiles.get(i).getName().endsWith(".wav.enc")) {
				UploadFileData mUploadFileData = new UploadFileData();
				mUploadFileData.setFilePath(mCurrentFiles.get(i).getAbsolutePath());
				String[] strs = mCurrentFiles.get(i).getName().trim().split("\\.");
				mUploadFileData.setFileName(strs[0] + ".wav.enc");
				String taskId = strs[0].substring(0, 5);
				String groupId = strs[0].substring(5, 10);
				String userInfoPath = UiConfig.FILE_DATA_ROOT_PATH + taskId + "/" + groupId + "/wav/" + strs[0] + ".txt";
				String userInfoStr = readFileToString(context, userInfoPath, false);
				Log.d(TAG, "userInfoStr = " + userInfoStr);
				mUploadFileData.setUserInfo(userInfoStr);
				mUploadFileData.setUserInfoPath(userInfoPath);
				// The whole encrypted file is held in memory for each entry; a failed read stores
				// null.
				byte[] buff = readFileToByte(context, mCurrentFiles.get(i).getAbsolutePath(), false);
				mUploadFileData.setFileStr(buff);
				mUploadFileDataList.add(mUploadFileData);
			}
		}
		return mUploadFileDataList;
	}

	/**
	 * Replaces any existing file at path with a JSON record. userinfo must itself be valid JSON;
	 * otherwise nothing is written and "" is returned. "filename" is included only when
	 * recordFilePath is non-null.
	 */
	public static String writeUploadRecordInfo(Context context, String path, String userinfo, String length,
			String text, String phonetic, String recordFilePath) {
		if (cheakFileExist(path)) {
			deleteFile(path);
		}
		String resultStr = "";
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userinfo", new JSONObject(userinfo));
			jsonObject.put("text", text);
			jsonObject.put("phonetic", phonetic);
			if(recordFilePath != null){
				File file = new File(recordFilePath);
				jsonObject.put("filename", file.getName());
			}
			jsonObject.put("length", length);
			Log.d(TAG, "jsonObject = " + jsonObject.toString());
			resultStr = jsonObject.toString();
			writeInfoFileSdcard(path, resultStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return resultStr;
	}

	/**
	 * 路径不存在时创建
	 * @param path - 路径
	 */
	public static boolean isexitsPath(String path){
		// Creates missing parent folders and an empty file. Returns true only if the file still
		// doesn't exist afterwards, so success gives false. A path with no parent folder throws
		// NullPointerException, which isn't caught.
		File file = new File(path);
		try {
			File parent = file.getParentFile();
			if(!parent.exists()){
				parent.mkdirs();
			} 
			file.createNewFile();
		} catch (IOException e1) {
			Log.e(TAG, "isexitsPath()", e1);
		}
		return !file.exists();
	}



	/**
	 * The preference task id is formatted by UtilsMethod.formateTaskId and used to load
	 * config/task.info with Gson. Returns null when the file is missing, empty or fails to parse.
	 */
	public static TaskData getTaskInfo(Context context){
		int taskIdInt = SharedPreferencesUtils.getTaskId(context, 0);
		String taskId = UtilsMethod.formateTaskId(taskIdInt);
		String path = UiConfig.FILE_DATA_ROOT_PATH + taskId+ "/config/task.info";
		String taskJsonStr =  FileUtils.readFileToString(context, path, false);
		File file = new File(path);
		if(!file.exists()||"".equals(taskJsonStr)){
			return null;
		}
		TaskData taskData = null;
		Gson gs = new Gson();
		try {
			taskData = gs.fromJson(taskJsonStr, TaskData.class);
		}catch (Exception e){
			e.printStackTrace();
		}
		return taskData;
	}

	/**
	 * Falls back to 0 when no task info can be loaded.
	 */
	public static int getLongOrShort(Context context){
		int longShortVoice = 0;
		TaskData  taskData = getTaskInfo(context);
		if (taskData != null) longShortVoice = taskData.getLongShortVoice();
		return longShortVoice;
	}
}
