/*
 * Reads a text file of speech segments, one per line as a tab-separated start and end time in
 * seconds, and derives timing figures from it. The three readFileTo methods scan the raw lines for
 * the total segment length, the first segment start and the last segment end, and return -1 when
 * the file is missing. readFileDuration parses the lines into VadInfo objects and hands them to
 * getVadInfo for merging. getStartTime and getEndTime read Temp_duration.txt under a path prefix
 * and walk the merged list forwards or backwards. They accept a segment lasting at least 0.3 s, or
 * a shorter one whose samples have a mean absolute value above 200.
 */
package com.collection.audio.client.record.check;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VadManager {

    public static double readFileToTime(String filePath) {
        File myFile = new File(filePath);

        double duration = 0.0;
        if (!myFile.exists()) {
            duration = -1;
            return duration;
        }

        try {
            BufferedReader in = new BufferedReader(new FileReader(myFile));
            String str;

            while ((str = in.readLine()) != null) {
                // Each line needs two numeric tab-separated fields; a shorter line throws
                // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException,
                // and neither is caught here.
                double start = Double.parseDouble(str.split("\t")[0]);
                double end = Double.parseDouble(str.split("\t")[1]);
                duration = duration + (end - start);
            }
            in.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return duration;
    }

    public static double readFileToStartTime(String filePath) {
        File myFile = new File(filePath);

        double startTime = 0.0;
        if (!myFile.exists()) {
            startTime = -1;
            return  startTime;
        }

        try {
            BufferedReader in = new BufferedReader(new FileReader(myFile));
            String str;

            while ((str = in.readLine()) != null) {
                double start = Double.parseDouble(str.split("\t")[0]);
                double end = Double.parseDouble(str.split("\t")[1]);

                double srange = end - start;
                if(srange >= 0.5) {
                    startTime = start;
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return startTime;
    }

    /**
     * Reads every line and overwrites on each match, so the result is the end of the last segment
     * lasting at least 0.5 s, or 0.0 if none does.
     */
    public static double readFileToEndTime(String filePath) {
        File myFile = new File(filePath);

        double endtime = 0.0;
        if (!myFile.exists()) {
            endtime = -1;
            return endtime;
        }

        try {
            BufferedReader in = new BufferedReader(new FileReader(myFile));
            String str;

            while ((str = in.readLine()) != null) {
                double start = Double.parseDouble(str.split("\t")[0]);
                double end = Double.parseDouble(str.split("\t")[1]);
                double srange = end - start;

                if(srange >= 0.5) {
                    endtime = end;
                }
            }
            in.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return endtime;
    }

    /**
     * Returns an empty list when the file is missing. The segments that are read are merged by
     * getVadInfo.
     */
    public static List<VadInfo> readFileDuration(String filePath) {
        List<VadInfo> mListVadInfo = new ArrayList<>();
        File myFile = new File(filePath);

        if (!myFile.exists()) {
            return mListVadInfo;
        }

        try {
            BufferedReader in = new BufferedReader(new FileReader(myFile));
            String str;

            while ((str = in.readLine()) != null) {
                VadInfo vadInfo = new VadInfo();
                double start = Double.parseDouble(str.split("\t")[0]);
                double end = Double.parseDouble(str.split("\t")[1]);
                vadInfo.setStartTime(start);
                vadInfo.setEndTime(end);
                mListVadInfo.add(vadInfo);
            }
            in.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        // Merging compares each segment only with the one before it, so the file's line order
        // decides what gets joined.
        return getVadInfo(mListVadInfo);
    }

    // Merges segments separated by a gap of at most 0.3 s into the preceding one
    public static List<VadInfo> getVadInfo(List<VadInfo> listVadInfo) {
        List<VadInfo> mListVadInfoEnd = new ArrayList<>();

        for (int i = 0; i < listVadInfo.size(); i++) {
            VadInfo vadInfo = listVadInfo.get(i);
            if(mListVadInfoEnd.size() == 0) {
                mListVadInfoEnd.add(vadInfo);
            }else {
                VadInfo befvadinfo = mListVadInfoEnd.get(mListVadInfoEnd.size()-1);
                if(vadInfo.getStartTime() - befvadinfo.getEndTime() > 0.3) {
                    mListVadInfoEnd.add(vadInfo);
                }else {
                    // Edits the object already held in the result, which is also an element of the
                    // input list; for example, 1.0–2.0 then 2.2–3.0 (gap 0.2) become 1.0–3.0.
                    befvadinfo.setEndTime(vadInfo.getEndTime());
                }
            }
        }
        return mListVadInfoEnd;
    }

    /**
     * txtPath is joined to the file name by plain concatenation, so a directory prefix must end
     * with a separator; the method returns 0.0 when no segment qualifies or the file is missing.
     */
    public static double getStartTime(String txtPath,int[] audioShortData,long sampleRate) {
        String filePath = txtPath + "Temp_duration.txt";

        List<VadInfo> vadInfo = readFileDuration(filePath);
        double startTime;
        for (VadInfo vInfo : vadInfo) {
            startTime = vInfo.getStartTime();
            double endTime = vInfo.getEndTime();
            double range = endTime - startTime;
            if(range >= 0.3) {
                return startTime;
            } else {
                long total = 0;
                // Seconds become sample indices by truncation; for example, 0.1 s to 0.25 s at
                // 16000 Hz covers samples 1600 to 3999. audioShortData must hold at least
                // endSample values.
                int startSample = (int) (startTime * sampleRate);
                int endSample = (int) (endTime * sampleRate);
                for(int i = startSample; i < endSample; i++) {
                    total = total + Math.abs(audioShortData[i]);
                }
                // Math.max avoids dividing by zero when a segment spans less than one sample; for
                // example, a total of 360000 over 2400 samples averages 150, which is not above
                // 200, so the segment is rejected.
                long average = total / Math.max(endSample - startSample, 1);
                if(average > 200) {
                    return startTime;
                }
            }
        }
        return 0.0;
    }


    /**
     * Mirrors getStartTime but scans from the last merged segment, returning the end of the first
     * qualifying one it meets.
     */
    public static double getEndTime(String txtPath,int[] audioShortData,long sampleRate) {
        String filePath = txtPath + "Temp_duration.txt";
        double startTime;
        double endTime;

        List<VadInfo> vadInfo = readFileDuration(filePath);
        for(int i = vadInfo.size() - 1; i >= 0; i--) {
            VadInfo vInfo = vadInfo.get(i);
            startTime = vInfo.getStartTime();
            endTime = vInfo.getEndTime();
            // Merging can leave a segment ending before it starts, when a later line ends earlier;
            // such entries are skipped here.
            if(endTime < startTime) {
                continue;
            }

            double range = endTime - startTime;
            if(range >= 0.3) {
                return endTime;
            } else {
                long total = 0;
                int startSample = (int) (startTime * sampleRate);
                int endSample = (int) (endTime * sampleRate);

                for(int j = startSample; j < endSample; j++) {
                    total = total + Math.abs(audioShortData[j]);
                }
                long average = total / Math.max(endSample - startSample, 1);
                if(average > 200) {
                    return endTime;
                }
            }
        }
        return 0.0;
    }

    /**
     * A mutable start and end pair in seconds, with no check that the end follows the start.
     */
    public static class VadInfo {
        private double startTime;
        private double endTime;

        public double getStartTime() {
            return startTime;
        }

        public void setStartTime(double startTime) {
            this.startTime = startTime;
        }

        public double getEndTime() {
            return endTime;
        }

        public void setEndTime(double endTime) {
            this.endTime = endTime;
        }

        @Override
        public String toString() {
            return "VadInfo{" +
                    "startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }

    }
}
