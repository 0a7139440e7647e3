/*
 * Reads voice-activity results from text files in which each line holds a start and end time in
 * seconds separated by a tab, then sums, filters or lists those segments. readFileDuration parses
 * the segments into VadInfo objects. getStartTime2 scans them from the front and getEndTime2 from
 * the back to find the first and last segment that is long enough or loud enough in a given sample
 * array. Other readers add up files that hold one number per line, either a single file or every
 * file in a folder whose name ends in duration.txt. A missing file makes the numeric readers
 * return -1 and makes readFileDuration return an empty list.
 */
package com.zalletia.audio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VadManager {

    /**
     * One voice segment, with start and end in seconds as read from one tab-separated line.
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

    public static double readFileToTime(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1;
        }
        String line;
        double sum = 0;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                // Only the first two tab-separated fields are read; a line with fewer fields or
                // with non-numeric text throws an unchecked exception, which is not caught here.
                double startTime = Double.parseDouble(line.split("\t")[0]);
                double endTime = Double.parseDouble(line.split("\t")[1]);
                sum = sum + (endTime - startTime);
            }

            bufferedReader.close();

        } catch (IOException e) {
            e.getStackTrace();
        }

        return sum;
    }

    /**
     * Each line holds one number, and the result is the sum of all of them.
     */
    public static double readFileToTotalTime(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1;
        }
        String line;
        double sum = 0;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                sum = sum + Double.parseDouble(line);
            }

            bufferedReader.close();

        } catch (IOException e) {
            e.getStackTrace();
        }

        return sum;
    }

    /**
     * 获取这个目录下所有音频文件总时长
     */
    public static double readDirToTotalTime(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1;
        }
        Log.e("-----====", "-----====" + filePath);
        // Only files whose names end in duration.txt are summed, and each is read the same way as
        // in readFileToTotalTime.
        File[] files = file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                Log.e("-----====", "-----========" + pathname.getName());
                return pathname.getName().endsWith("duration.txt");
            }
        });
        String line;
        double sum = 0;
        for (File fl : files) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new FileReader(fl));
                while ((line = bufferedReader.readLine()) != null) {
                    sum = sum + Double.parseDouble(line);
                }
                bufferedReader.close();
            } catch (IOException e1) {
                e1.getStackTrace();
            }
        }
        return sum;
    }

    public static double readFileToStartTime(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1;
        }
        String line;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                double startTime = Double.parseDouble(line.split("\t")[0]);
                double endTime = Double.parseDouble(line.split("\t")[1]);
                //大于等于0.5才为真
                if ((endTime - startTime) >= 0.5) {
                    return startTime;
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return 0;
    }

    public static double readFileToEndTime(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1;
        }
        String line;
        double sum = 0;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                double startTime = Double.parseDouble(line.split("\t")[0]);
                double endTime = Double.parseDouble(line.split("\t")[1]);
                //大于等于0.5才为真
                if ((endTime - startTime) >= 0.5) {
                    sum = endTime;
                }
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return sum;
    }

    /**
     * Returns an empty list when the file is missing or has no lines.
     */
    public static List<VadInfo> readFileDuration(String filePath) {
        List<VadInfo> listInfo = new ArrayList<>();
        File file = new File(filePath);
        if (!file.exists()) {
            return listInfo;
        }
        String line;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                VadInfo vadInfo = new VadInfo();
                double startTime = Double.parseDouble(line.split("\t")[0]);
                double endTime = Double.parseDouble(line.split("\t")[1]);
                vadInfo.setStartTime(startTime);
                vadInfo.setEndTime(endTime);
                listInfo.add(vadInfo);
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return listInfo;
    }

    /**
     * Temp_duration.txt is appended directly onto path, so path must already end with a separator.
     */
    public static double getStartTime(String path, int[] samples, long sampleRate) {
        String filePath = path + "Temp_duration.txt";
        return getStartTime2(filePath, samples, sampleRate);
    }

    public static double getEndTime(String path, int[] samples, long sampleRate) {
        String filePath = path + "Temp_duration.txt";
        return getEndTime2(filePath, samples, sampleRate);
    }

    /**
     * Scans segments in file order: a segment of at least 0.3 s wins at once, and a shorter one
     * wins if its mean absolute sample value is above 200.
     */
    public static double getStartTime2(String path, int[] samples, long sampleRate) {

        List<VadInfo> list = readFileDuration(path);
        double startTime;
        double endTime;
        for (int i = 0; i < list.size(); i++) {
            startTime = list.get(i).getStartTime();
            endTime = list.get(i).getEndTime();
            //大于等于0.3直接返回
            if (endTime - startTime >= 0.3) {
                return startTime;
            } else {
                long sum = 0;
                // Seconds times rate give sample indices, truncated toward zero; for example, 0.10
                // to 0.25 s at 16000 Hz covers indices 1600 to 3999, which is 2400 samples.
                int startIndex = (int) (startTime * sampleRate);
                int endIndex = (int) (endTime * sampleRate);
                for (int j = startIndex; j < endIndex; j++) {
                    if (j < samples.length)
                        sum = sum + Math.abs(samples[j]);
                }
                // This is integer division of the long sum, and Math.max keeps the divisor at
                // least 1 for a segment shorter than one sample; a sum of 600000 over 2400 samples
                // gives a mean of 250, so the segment counts.
                if (sum / Math.max(endIndex - startIndex, 1) > 200) {
                    return startTime;
                }
            }
        }
        // 0 means no segment qualified, which includes an empty or missing file.
        return 0;
    }


    /**
     * Uses the same test as getStartTime2 but walks back from the last segment and returns an end
     * time, skipping any segment whose end comes before its start.
     */
    public static double getEndTime2(String path, int[] samples, long sampleRate) {

        List<VadInfo> list = readFileDuration(path);
        double startTime;
        double endTime;
        for (int i = list.size() - 1; i >= 0; i--) {
            startTime = list.get(i).getStartTime();
            endTime = list.get(i).getEndTime();
            if (endTime >= startTime) {
                //大于等于0.3直接返回
                if (endTime - startTime >= 0.3) {
                    return endTime;
                } else {
                    long sum = 0;
                    int startIndex = (int) (startTime * sampleRate);
                    int endIndex = (int) (endTime * sampleRate);
                    for (int j = startIndex; j < endIndex; j++) {
                        // Indices past samples add nothing but still count in the divisor, which
                        // lowers the mean.
                        if (j < samples.length)
                            sum = sum + Math.abs(samples[j]);
                    }
                    if (sum / Math.max(endIndex - startIndex, 1) > 200) {
                        return endTime;
                    }
                }
            }
        }
        return 0;
    }

    public static int[] getEffectiveData(double startTime, double endTime, int[] samples, long sampleRate) {
        // Copies the samples between the two times, with the end index excluded; an end index past
        // the array pads the copy with zeros, and a start after the end throws.
        return Arrays.copyOfRange(samples, (int) (startTime * sampleRate), (int) (endTime * sampleRate));
    }

    /**
     * Reads temp/Temp_duration.txt under path and applies the 0.5 s rule of readFileToStartTime,
     * without looking at any samples.
     */
    public static double getStartTime(String path) {
        String filePath = path + "temp/Temp_duration.txt";
        return readFileToStartTime(filePath);
    }

    /**
     * Reads the same file as getStartTime(String) and returns the end of the last segment lasting
     * at least 0.5 s.
     */
    public static double getEndTime(String path) {
        String filePath = path + "temp/Temp_duration.txt";
        return readFileToEndTime(filePath);
    }

}
