/*
 * Loads a PCM WAV file fully into memory on construction and grades the recording with integer
 * status codes computed from channel 0. Isright checks fixed lead-in and tail windows, overall
 * loudness and the share of loud samples. isRightForVad first finds speech start and end through
 * VAD on a temp file, then checks the silence around them, clipping and the tail. It then hands
 * off to getCheckResult, which runs a DC-offset test followed by sox plus an energy check on two
 * threads joined by a CountDownLatch. getDuration sums VAD segment lengths that pass isStandard.
 * Isright, isRightForVad and getDuration read the data array filled by initReader, and every
 * constructor resets the static frameSize.
 */
package com.collection.audio.client.record;

import com.collection.audio.client.MyApplication;
import com.collection.audio.client.UrlConfig;
import com.collection.audio.client.record.check.Dcoffset;
import com.collection.audio.client.record.check.Lossenergy;
import com.zalletia.utils.Snr;
import com.zalletia.audio.Sox;
import com.zalletia.audio.Vad;
import com.collection.audio.client.record.check.VadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class WavRead {
	/**
	 * Byte widths of the RIFF header fields; only the four tag widths are passed to readString,
	 * while numeric fields go through readInt and readLong with their own fixed widths.
	 */
	private static int lenchunkdescriptor = 4;
	private static int lenchunksize = 4;
	private static int lenwaveflag = 4;
	private static int lenfmtubchunk = 4;
	private static int lensubchunk1size = 4;
	private static int lenaudioformat = 2;
	private static int lennumchannels = 2;
	private static int lensamplerate = 2;
	private static int lenbyterate = 4;
	private static int lenblockling = 2;
	private static int lenbitspersample = 2;
	private static int lendatasubchunk = 4;
	private String filename = null;
	/**
	 * Samples indexed [channel][sample], filled by initReader; Isright writes zeros into the head
	 * of channel 0, so later checks on the same instance see the altered samples.
	 */
	private int[][] data = null;
	/**
	 * Samples per channel, derived from the data chunk size; every loop over data uses it as the
	 * bound.
	 */
	private int len = 0;
	private String chunkdescriptor = null;
	private long chunksize = 0;
	private String waveflag = null;
	private String fmtubchunk = null;
	private long subchunk1size = 0;
	private int audioformat = 0;
	private int numchannels = 0;
	private long samplerate = 0;
	private long byterate = 0;
	private int blockalign = 0;
	private int bitspersample = 0;
	private String datasubchunk = null;
	private long subchunk2size = 0;
	private FileInputStream fis = null;
	private BufferedInputStream bis = null;
	private boolean issuccess = false;
	/**
	 * Samples per analysis frame for getAvg and getMax; static, so each constructor overwrites it
	 * for all instances.
	 */
	static int frameSize=160;

	public WavRead(String name)  {//参数为wav文件的绝对路径名
		// The sampleRate field initializer has already run here; at 16000 Hz this gives
		// 16000/1000*10 = 160 samples, 10 ms. The division is integer first, so 22050 gives 22*10
		// = 220.
		frameSize=sampleRate/1000*10;
		initReader(name);
	}

	public boolean isSuccess() {
		// A parsed file counts as usable only when it is 16-bit mono; the checks below read only
		// channel 0 as signed 16-bit samples.
		if (bitspersample == 16 && numchannels == 1) {
			return issuccess;
		}
	return false;
	}

	public int getBitPerSample() {
		return this.bitspersample;
	}

	public long getSampleRate() {
		return this.samplerate;
	}

	public int getNumChannels() {
		return this.numchannels;
	}

	public int getDataLen(){
		return len;
	}

	/**
	 * 返回值按照声道划分，即data[0]表示第一个声道。在单声道摸式下，声道编号为0
	 * 
	 * @return int[][]
	 */
	public int[][] getData() {
		return this.data;
	}

	public void printDetail() {
		int min = 0, max = 0;
		for (int n = 0; n < numchannels; n++) {
			for (int i = 0; i < len; i++) {
				if (max < data[n][i]) {
					max = data[n][i];
				}
				if (min > data[n][i]) {
					min = data[n][i];
				}
			}
		}
	}

	/**
	 * Runs VAD over the file, then adds each speech segment's length in seconds; a segment whose
	 * samples fail isStandard adds zero. Needs data from a successful parse.
	 */
	public double getDuration(String wavPath){
		double effectiveDuration = 0;
		List<VadManager.VadInfo> vadInfos=makePoint(wavPath);
		for (VadManager.VadInfo vadInfo:vadInfos) {
			effectiveDuration += getEffectiveDuration(vadInfo.getStartTime(), vadInfo.getEndTime());
		}
		return effectiveDuration;
	}

	/**
	 * Mean absolute amplitude of the first frameSize samples; the array must hold at least
	 * frameSize entries. Example: frameSize 160 and an absolute sum of 16000 give 100.
	 */
	public static int getAvg(int[] paragraph) {
		long sum=0;
		for (int i=0;i < frameSize; i++) {
			sum+=Math.abs(paragraph[i]);
		}
		return (int) (sum/frameSize);
	}

	/**
	 * Counts samples among the first frameSize whose magnitude reaches 30000, near full scale for
	 * 16-bit audio.
	 */
	public static int getMax(int[] paragraph) {
		int num=0;
		for (int i=0;i < frameSize; i++) {
			if (Math.abs(paragraph[i])>=30000)
			{
				num++;
			}
		}
		return num;
	}

	/**
	 * 适用于，各个参数都是从大到小的
	 */
	public static int isStandard(int[] paragraph){
		//valSmall 代表够的幅值上的值
		List<FreedomAudioConfig> list=FreedomAudioConfig.readTaskConfig();
		// Returns 2 when more than 1% of samples exceed 30000, 1 when too few local peaks reach
		// the entry's amplitude, and 0 otherwise. Each config entry counts afresh.
		for (FreedomAudioConfig task: list) {
			int numSmall=0, num0=0,numMax=0;
			int valSmall=task.getPropertyKey();
			double percentSmall=task.getPropertyName();
			for(int i=0;i<paragraph.length; i++)
			{
				int valBefore,val0,valAfter;
				// Window of three samples ending at i; the middle one is a peak when it exceeds
				// both neighbours. With i>2 the first window is samples 1, 2 and 3.
				if(i>2)
				{
					valBefore= Math.abs(paragraph[i-2]);
					val0=Math.abs(paragraph[i-1]);
					valAfter=Math.abs(paragraph[i]);
					if (val0>30000)
					{
						numMax++;
					}
					if(val0>valBefore&&val0>valAfter)
					{
						num0++;
						if(val0>=valSmall)
						{
							numSmall++;
						}
					}
				}
			}

			double percentMax=0;
			if (paragraph.length>0) {
				// For example 12 middle samples above 30000 out of 1000 give 1.2, which exceeds 1
				// and returns 2 without checking later entries.
				percentMax = numMax * 100.0 / paragraph.length;
			}
			if (percentMax>1) {
				return 2;
			}

			double percent = 0;
			if (num0>0) {
				// For example 10 of 50 peaks at or above valSmall give 20; with percentSmall 30
				// this returns 1. With no peaks percent stays 0, so any positive percentSmall
				// returns 1. An empty config list returns 0.
				percent = (double) numSmall *100 / num0;
			}
			if( percent< percentSmall) {
				return 1;
			}
		}
		return 0;
	}

	public double getEffectiveDuration( double startTime,double endTime)
	{
		double effectiveDuration=endTime-startTime;

		// Seconds become a sample index as byterate*t over bytes per sample; for 16-bit mono at
		// 16000 Hz, t = 1.5 gives 32000*1.5/2 = 24000. The copied range excludes the end index.
		int startpoint = (int) (byterate*startTime/(bitspersample/8));
		int endPoint = (int) (byterate*endTime/(bitspersample/8));
		int[] paragraph=java.util.Arrays.copyOfRange(data[0],startpoint,endPoint);
		if (isStandard(paragraph)!=0)
		{
			effectiveDuration=0;
		}

		return  effectiveDuration;
	}

	/**
	 * Return codes: 7 no config, 8 file under one second or no samples, 0 check disabled or
	 * passed, 3 lead-in not quiet, 4 tail not quiet, 2 too quiet, 1 too many loud samples.
	 */
	public int Isright(String drawFilePath){
		AudioConfig audioConfig=AudioConfig.readTaskConfig();
		if(audioConfig==null){
			return 7;
		}
		double bf_ignore=audioConfig.getIgnoreTime();
		double bf_secd=audioConfig.getBeforeMuteS();
		double aft_secd=audioConfig.getAfterMuteS();
		int mute_thrd=audioConfig.getMuteThreshold();
		int min_thrd=audioConfig.getMinVolume();
		int max_thrd=audioConfig.getMaxVolume();
		double percent=audioConfig.getLargeVolumeRate();

		// 文件过短（不足一秒）
		File file=new File(drawFilePath);
		long templen=file.length();
		// Compares bytes, not samples: at 16000 Hz one second of 16-bit mono is 32000 bytes, and
		// the file length includes the header.
		if(templen<sampleRate*2*1){
			return 8;
		}
		if (bf_secd == 0) {
			return 0;
		}
		// Region boundaries in samples; bytes per sample uses integer division here, while the
		// ignore time divides by 8.0.
		double bf_time = byterate * bf_secd / (bitspersample / 8);
		double aft_time = byterate * aft_secd / (bitspersample / 8);

		double aft_time_1 = byterate * (aft_secd + 0.2) / (bitspersample / 8);
		double aft_time_2 = byterate * (aft_secd - 0.2)/ (bitspersample / 8);



		double bf_ignore_time=byterate * bf_ignore / (bitspersample / 8.0);
		int max = 0;
		int min = 0;
		int max_begin = 0;
		int min_begin = 0;
		int max_end = 0;
		int min_end = 0;
		int max_Mbegin = 0;
		int min_Mbegin = 0;
		int max_Mend = 0;
		int min_Mend = 0;

		int max_count = 0;
		int mute_count = 0;
		if (data == null) {
			return 8;
		}

		long count_bef =0;
		long count_aft =0;
		long countAn =0;
		long total_bef =0;
		long total_aft =0;
		long totalAn =0;
		int maxAn =0;
		for (int i = 0; i < len; i++) {

			// Zeroes the ignored head in place inside data, so those samples count as mute when
			// mute_thrd is positive, never raise the lead-in maxima, and stay zero for later
			// calls.
			if(i<bf_ignore_time){
				data[0][i]=0;
			}
			if ((data[0][i] > max_thrd || data[0][i] < -max_thrd)) {
				max_count++;
			} else if (data[0][i] < mute_thrd && data[0][i] > -mute_thrd) {
				mute_count++;
			}
			// bf_time marks the leading region and aft_time the trailing one.
			if (i < bf_time) {
				if (max_begin < data[0][i]) {
					max_begin = data[0][i];
				}
				if (min_begin > data[0][i]) {
					min_begin = data[0][i];
				}
			} else if (i < len - aft_time) {
				if (max < data[0][i]) {
					max = data[0][i];
				}
				if (min > data[0][i]) {
					min = data[0][i];
				}
			} else {
				if (max_end < data[0][i]) {
					max_end = data[0][i];
				}
				if (min_end > data[0][i]) {
					min_end = data[0][i];
				}
			}
			if(i>len-aft_time_1&&i<len-aft_time_2){
				countAn++;
				int adsSim= Math.abs(data[0][i]);
				if (maxAn<adsSim){
					maxAn=adsSim;
				}
				totalAn+=adsSim;
			}
			if(i<bf_time){
				count_bef++;
				total_bef+=Math.abs( data[0][i]);
			}

			if(i>len-aft_time){
				count_aft++;
				total_aft +=Math.abs( data[0][i]);
			}
		}
		if(count_bef ==0)
			count_bef =1;
		if(count_aft ==0)
			count_aft =1;
		// Long totals divide as integers, so averages are truncated before the 200 test; the
		// guards above keep an empty region from dividing by zero.
		double avg_bef = total_bef /count_bef ;
		double avg_aft = total_aft /count_aft ;

		if (avg_bef >200)
			return  3;
		if (avg_aft  >200)
			return  4;


		// min_begin and min_end never exceed 0, so these copies just take their values; below they
		// pull the overall min down to the lowest sample of any region.
		if (min_Mbegin > min_begin) {
			min_Mbegin = min_begin;
		}
		if (min_Mend > min_end) {
			min_Mend = min_end;
		}

		if (max_begin > mute_thrd
				|| min_begin < -mute_thrd) {
			return 3;
		}
		if (max_end > mute_thrd
				|| min_end < -mute_thrd) {
			return 4;
		}


		if (min_Mbegin < min) {
			min = min_Mbegin;
		}
		if (min_Mend < min) {
			min = min_Mend;
		}
		// Too quiet means the middle peak is below min_thrd and every region's minimum stays above
		// -min_thrd. Otherwise, 500 loud samples among 40000 non-mute ones give 0.0125, which
		// returns 1 when percent is 0.01.
		if (max < min_thrd
				&& min > -min_thrd) {
			return 2;

		} else if (len-mute_count != 0 && (float) max_count / (len-mute_count) > percent) {
			return 1;
		}
		return 0;
	}


	/**
	 * Same codes as Isright plus 5 no speech end found, 9 clipping reported by Snr.JudgeClip, 10
	 * noise in the tail band, and getCheckResult's codes once every local check passes.
	 */
	public int isRightForVad(String drawFilePath,int currentIndex){

		AudioConfig audioConfig=AudioConfig.readTaskConfig();
		if(audioConfig==null){
			return 7;
		}
		double bf_ignore=audioConfig.getIgnoreTime();
		double bf_secd=audioConfig.getBeforeMuteS();
		double aft_secd=audioConfig.getAfterMuteS();
		int mute_thrd=audioConfig.getMuteThreshold();
		int min_thrd=audioConfig.getMinVolume();
		int max_thrd=audioConfig.getMaxVolume();
		double percent=audioConfig.getLargeVolumeRate();

		// 文件过短（不足一秒）
		File file=new File(drawFilePath);
		long templen=file.length();
		if(templen<sampleRate*2*1){
			return 8;
		}

		double mute=mute_thrd;

		int max_count = 0;
		int mute_count = 0;

		String baseFilePath=RecordFileManager.getRecordFilePath(MyApplication.getContext());
		String outFilePath=baseFilePath+ "temp/";
		// The temp raw name mirrors the wav name, so a.wav gives temp/a.raw; makePoint turns it
		// into Temp.wav and a duration file that VadManager reads for speech start and end in
		// seconds.
		String outRawFileName = outFilePath + file.getName().replace(".wav", ".raw");
		makePoint(outFilePath,outRawFileName,aft_secd);
		// Samples per second, byterate over bytes per sample: 16000 for 16-bit mono at 16000 Hz.
		long averageDataLen=byterate/(bitspersample/8);
		double  startPoint = VadManager.getStartTime(outFilePath, data[0],averageDataLen);
		double endPoint = VadManager.getEndTime(outFilePath, data[0],averageDataLen);

		// Comes after the VAD step, so the temp raw file is converted and deleted even when the
		// check is disabled.
		if (bf_secd == 0) {
			return 0;
		}
		if (endPoint<=0)
		{
			return 5;
		}

		// Speech must start later than bf_secd seconds, so the lead-in window below begins after
		// the start of the file.
		if (startPoint<=bf_secd)
		{
			return 3;
		}

		if (Snr.JudgeClip(drawFilePath,0.05,0.3)!=0)
		{
			return 9;
		}

		// Windows in samples: the lead-in is the bf_secd seconds before speech start, the trailing
		// window is the aft_secd seconds after speech end, and the An band spans 0.4 s centred
		// aft_secd seconds before the file end.
		double bf_time_1 = averageDataLen * (startPoint-bf_secd);
		double bf_time_2 = averageDataLen * (startPoint);
		double aft_time_1=averageDataLen * (endPoint);
		double aft_time_2 = averageDataLen * (endPoint+aft_secd);
		int MIN=min_thrd;
		double aft_time_10 =(aft_secd+0.2)*averageDataLen;
		double aft_time_20 =(aft_secd-0.2)*averageDataLen;
		int max = 0;


		if (data == null) {
			return 8;
		}

		long count_bef =0;
		long count_aft =0;
		long countAn =0;
		long total_bef =0;
		long total_aft =0;
		long totalAn =0;
		int maxSimp_bef =0;
		int maxSimp_aft =0;
		int maxAn =0;
		for (int i = 0; i < len; i++) {

			if ((data[0][i] > max_thrd || data[0][i] < -max_thrd)) {
				max_count++;
			} else if (data[0][i] < mute_thrd && data[0][i] > -mute_thrd) {
				mute_count++;
			}

			int adsSimp= Math.abs(data[0][i]);

			// At 16000 Hz with aft_secd 0.5 the band is len-11200 < i < len-4800.
			if(i > len-aft_time_10&&i<len-aft_time_20){
				countAn++;
				if (maxAn<adsSimp){
					maxAn=adsSimp;
				}
				totalAn+=adsSimp;
			}
			if(i>bf_time_1&&i<bf_time_2){
				count_bef++;
				if (maxSimp_bef<adsSimp){
					maxSimp_bef=adsSimp;
				}
				total_bef+=adsSimp;
			}

			if(i>=aft_time_1&&i<aft_time_2){
				count_aft++;
				if (maxSimp_aft<adsSimp){
					maxSimp_aft=adsSimp;
				}
				total_aft +=adsSimp;
			}

			// Speech region strictly between start and end; its peak decides the too-quiet code 2.
			if (i>bf_time_2&&i<aft_time_1) {
				if (max < adsSimp) {
					max = adsSimp;
				}
			}
		}

		double avg_bef = total_bef / count_bef;
		if (avg_bef >200||maxSimp_bef>2000) {
			return 3;
		}

		double avgAn = totalAn / countAn;
		if (maxAn>250||avgAn >150) {
			// Remaining time is estimated from the byte length. A 5.0 s file with speech ending at
			// 3.5 s and aft_secd 0.5 leaves 5.0-3.5-0.7 = 0.8, not below 0.5, so no code 10.
			if (((double)file.length()*1.0/(sampleRate*2)) - endPoint - (0.2+aft_secd)<aft_secd)
			{
				return 10;
			}
		}

		// The trailing count is clamped to at least 1, so an empty trailing window averages to 0.
		double avg_aft = total_aft / Math.max(count_aft, 1);
		if (avg_aft > 200||maxSimp_aft>2000) {
			return 4;
		}

		if (max < MIN){

			return 2;
		} else if (len - mute_count != 0&&(float) max_count / (len - mute_count) > percent) {
			return 1;
		}else{
			return getCheckResult(currentIndex,drawFilePath);
		}
	}


	/***
	 * 初始化文件读取器
	 * 
	 * @param name
	 *            音频文件名
	 * 
	 */
	private void initReader(String name) {
		// Expects RIFF, size, WAVE, fmt and its fields in fixed order, then the data tag right
		// after them; any other chunk layout fails a tag check. Exceptions are caught, so a bad
		// file leaves issuccess false and data null or partly filled.
		this.filename = name;
		try {
			this.fis = new FileInputStream(filename);
			this.bis = new BufferedInputStream(fis);
			this.chunkdescriptor = readString(lenchunkdescriptor);
			if (!chunkdescriptor.endsWith("RIFF")) {
				throw new IllegalArgumentException("RIFF miss, " + filename
						+ " is not a wave file.");
			}
			this.chunksize = readLong();
			this.waveflag = readString(lenwaveflag);
			if (!waveflag.endsWith("WAVE")) {
				throw new IllegalArgumentException("WAVE miss, " + filename
						+ " is not a wave file.");
			}
			this.fmtubchunk = readString(lenfmtubchunk);
			if (!fmtubchunk.endsWith("fmt ")) {
				throw new IllegalArgumentException("fmt miss, " + filename
						+ " is not a wave file.");
			}
			this.subchunk1size = readLong();
			this.audioformat = readInt();
			this.numchannels = readInt();
			this.samplerate = readLong();
			this.byterate = readLong();
			this.blockalign = readInt();
			this.bitspersample = readInt();
			this.datasubchunk = readString(lendatasubchunk);
			if (!datasubchunk.endsWith("data")) {
				throw new IllegalArgumentException("data miss, " + filename
						+ " is not a wave file.");
			}
			this.subchunk2size = readLong();
			// For example 96000 data bytes of 16-bit mono give 96000/2/1 = 48000 samples.
			this.len = (int) (subchunk2size / (bitspersample / 8) / numchannels);
			this.data = new int[numchannels][len];
			// Samples are interleaved per frame, one per channel in turn; 8-bit samples stay
			// unsigned 0..255, and 16-bit ones are signed through readInt.
			for (int i = 0; i < len; i++) {
				for (int n = 0; n < numchannels; n++) {
					if (bitspersample == 8) {
						data[n][i] = (char) bis.read();
					} else if (bitspersample == 16) {
						data[n][i] = readInt();
					}
				}
			}
			issuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Streams are closed here, so every sample must already be in data; nothing reads the
			// file later.
			try {
				if (bis != null) {
					this.bis.close();
				}
				if (fis != null) {
					this.fis.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String readString(int len) {
		byte[] buf = new byte[len];
		try {
			// On a short read the stack trace is printed and the partly filled buffer is still
			// decoded with the platform default charset.
			if (bis.read(buf) != len) {
				throw new IOException("no more data!!!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(buf);
	}

	private int readInt() {
		byte[] buf = new byte[2];
		int res = 0;
		try {
			if (bis.read(buf) != 2) {
				throw new IOException("no more data!!!");
			}
			// Little-endian signed 16-bit: the high byte keeps its sign and the low byte is
			// masked. Bytes 0x34, 0xFF give 0xFFFFFF34 = -204. A short read returns 0.
			res = ((buf[1] << 8) | buf[0] & 0xFF);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	private long readLong() {
		long res = 0;
		try {
			long[] l = new long[4];
			for (int i = 0; i < 4; i++) {
				l[i] = bis.read();
				if (l[i] == -1) {
					throw new IOException("no more data!!!");
				}
			}
			// Unsigned little-endian 32-bit; each read is 0..255, so nothing sign-extends. Bytes
			// 0x80 0x3E 0 0 give 16000. End of stream leaves 0.
			res = l[0] | l[1] << 8 | l[2] << 16 | l[3] << 24;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Same short-read handling as readString, but returns the raw bytes.
	 */
	private byte[] readBytes(int len) {
		byte[] buf = new byte[len];
		try {
			if (bis.read(buf) != len) {
				throw new IOException("no more data!!!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return buf;
	}

	/**
	 * Acts only when the raw file exists: converts it at a fixed 16000 Hz to Temp.wav, writes VAD
	 * segments to Temp_duration.txt, then deletes the raw file. A later call with no new raw file
	 * does nothing, and the old Temp files remain.
	 */
	void makePoint( String baseFilePath,String outRawFileName,double aft_secd) {
		String outWavFile = baseFilePath + "Temp.wav";

		File pcmFile = new File(outRawFileName);
		//如果文件存在则转换后删掉
		if (pcmFile.exists()) {
			RawConvertToWave.rawConvertToWaveTemp(outRawFileName, 16000, outWavFile,aft_secd);
			String outTxtFile = baseFilePath + "Temp_duration.txt";
			Vad.getVadMulti(outWavFile, outTxtFile);
			pcmFile.delete();
		}
	}

	List<VadManager.VadInfo> makePoint(String wavFile) {
		// The duration file sits beside the input: /x/rec.wav gives /x/rec_duration.txt, using the
		// text before the first ".wav".
		String outTxtFile = wavFile.split("\\.wav")[0]+"_duration.txt";
		Vad.getVadMulti(wavFile, outTxtFile);
		return VadManager.readFileDuration(outTxtFile);
	}


	/**
	 * Results written by the worker threads, -1 meaning not yet set; latch.await gives a
	 * happens-before edge with each countDown, so values written before countDown are visible
	 * after the wait.
	 */
	int soxCheckCode=-1;
	int lossenergyCode=-1;
	int disturbCode=-1;
	CountDownLatch latch;
	/**
	 * Read from UrlConfig when the instance is created, before the constructor body uses it.
	 */
	public int sampleRate= UrlConfig.getSampleRateInHz();
	/**
	 * Codes: 12 DC offset failed or sox gave -200, 13 sox -100, 14 sox -500, other nonzero sox
	 * codes returned unchanged, 15 loss energy, 16 disturbance, 0 otherwise. Only indexes below 5
	 * run sox and energy checks.
	 */
	int getCheckResult(int currentIndex,String waveFilePath){
		if (Dcoffset.dcOffset(waveFilePath)!='T')
		{
			return 12;
		}
		if (currentIndex<5)
		{
			// Count 2 matches the two workers started below: sox plus either loss energy for
			// indexes up to 2 or disturbance for 3 and 4.
			latch = new CountDownLatch(2);
			soxCheck(latch,waveFilePath);
			if (currentIndex<=2)
			{
				getLossenergy(latch,waveFilePath);
			}
			else
			{
				getDisturb(latch,waveFilePath);
			}
			try{
				//等待CountDownLatch计数器减为0 也就是先等子线程先跑完
				latch.await();
			}catch (InterruptedException e){
				e.printStackTrace();
			}
			// If the wait was interrupted, a code still at -1 is nonzero and is returned as -1.
			if (soxCheckCode!=0)
			{
				if (soxCheckCode==-200)
				{
					return 12;
				}
				else if (soxCheckCode==-100)
				{
					return 13;
				}
				else if (soxCheckCode==-500)
				{
					return 14;
				}
				return soxCheckCode;
			}

			if (currentIndex<=2)
			{
				if(lossenergyCode!=0)
				{
					//能量突变
					return 15;
				}
			}
			else
			{
				if (disturbCode!=0)
				{
					return 16;
				}
			}
		}
		return 0;
	}

	/**
	 * Each call starts a new thread; Sox returning 1 becomes 0, so 0 alone means pass in
	 * getCheckResult. countDown follows the write.
	 */
	public void soxCheck(final CountDownLatch latch,final String path){
		Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				soxCheckCode= Sox.check(path);
				if (soxCheckCode==1){
					soxCheckCode=0;
				}
				latch.countDown();
			}
		});
		t1.start();
	}

	/**
	 * Runs Lossenergy on its own thread; getCheckResult turns any nonzero result into 15.
	 */
	public void getLossenergy(final CountDownLatch latch,final String path){
		Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				lossenergyCode= Lossenergy.getLossenergy(path);
				latch.countDown();
			}
		});
		t1.start();
	}

	/**
	 * Runs the disturbance check on its own thread; getCheckResult turns any nonzero result into
	 * 16.
	 */
	public void getDisturb(final CountDownLatch latch,final String path){
		Thread t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				disturbCode= Lossenergy.getDisturb(path);
				latch.countDown();
			}
		});
		t1.start();
	}
}
