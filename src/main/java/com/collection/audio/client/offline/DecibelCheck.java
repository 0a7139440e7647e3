/*
 * Static helpers that analyse PCM samples on a ±32767 scale held in int arrays. Most of the work
 * splits audio into frames of frameSize samples. getDecibelList and getSampList turn a buffer into
 * per-frame dB or peak lists, and isSwathDb, isSwathData and isDenoise judge those lists against
 * fixed thresholds. getDataAnalysis cuts audio into 8000-sample segments, getSampAnalysis builds a
 * 300-bin amplitude histogram for each segment, and checkData scores the histogram's shape. There
 * is no instance state; frameSize is the only shared setting.
 */
package com.collection.audio.client.offline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DecibelCheck {


    /**
     * 帧长度
     */
    static int frameSize = 160;


    /**
     * 获取音频片段平均值
     */
    public static int getAvg(int[] sample) {
        // Reads exactly the first frameSize samples, so the array must hold at least that many,
        // and any longer tail is ignored; the mean of absolute values is truncated, e.g. a total
        // of 250 over 160 samples gives 1.
        long sum = 0;
        for (int i = 0; i < frameSize; i++) {
            sum += Math.abs(sample[i]);
        }
        sum = sum / frameSize;

        return  (int) sum;
    }



    /**
     * 获取语音幅值绝对值的最大值
     */
    public static int getAbsMax(int[] sample) {
        int max = 0;
        for (int i = 0; i < sample.length; i++) {
            int a = Math.abs(sample[i]);
            if (a > max) {
                max = a;
            }
        }
        return  max;
    }


    /**
     * 获取语音幅值最大值
     */
    public static int getMax(int[] sample) {
        int max = 0;
        for (int i = 0; i < sample.length; i++) {
            int a = sample[i];
            // The i == 0 test seeds max with the first sample, so all-negative input still returns
            // its true maximum; an empty array returns 0.
            if (i == 0 || a > max) {
                max = a;
            }
        }
        return  max;
    }


    /**
     * 获取语音幅值最小值
     */
    public static int getMin(int[] sample) {
        int min = 0;
        for (int i = 0; i < sample.length; i++) {
            int a = sample[i];
            if (i == 0 || a < min) {
                min = a;
            }
        }
        return  min;
    }


    /**
     * 判断连续采样是否饱和
     */
    public static boolean isContinuitySamp(int[] buffer, int times) {
        // Both extremes start at 0, so maxAmplitude is never below 0 and minAmplitude never above
        // 0; with all-positive audio, minAmplitude stays 0 and matches only zero samples.
        int maxAmplitude = 0;
        int minAmplitude = 0;
        //获取幅值最大值和最小值
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] > maxAmplitude) {
                maxAmplitude = buffer[i];
            }
            if (buffer[i] < minAmplitude) {
                minAmplitude = buffer[i];
            }
        }

        int suraCountsp = 0;
        int numSampfsn = 0;
        int numSampfsp = 0;

        // numSampfsp and numSampfsn count runs of consecutive samples equal to the extreme and
        // reset on any other value. Example: with times 3 and max 6000, three samples of 6000 in a
        // row return true on the third.
        for (int i = 0; i < buffer.length; i++) {
            //正幅值饱和
            if (buffer[i] == maxAmplitude) {
                numSampfsp = numSampfsp + 1;
            } else {
                numSampfsp = 0;
            }

            //负幅值饱和
            if (buffer[i] == minAmplitude) {
                numSampfsn = numSampfsn + 1;
            } else {
                numSampfsn = 0;
            }
            if ((numSampfsp >= times && maxAmplitude > 5000) || (numSampfsn >= times && minAmplitude < -5000)) {
                return true;
            }
            // Counts the samples at full scale anywhere in the buffer; more than 10 returns true.
            if (buffer[i] >= 32767 || buffer[i] <= -32767) {
                suraCountsp++;
            }

            //饱和超过一定次数返回
            if (suraCountsp > 10) {
                return true;
            }
        }
        return false;
    }


    /**
     * 求当前帧语音分贝值
     */
    public static double getDecibel(int[] buffer) {
        long v = 0;
        // 将 buffer 内容取出，进行平方和运算
        for (int i = 0; i < buffer.length; i++) {
            v += buffer[i] * buffer[i];
        }
        // 平方和除以数据总长度，得到音量大小
        double fRms = Math.sqrt(v / buffer.length);
        double fdb = 0;
        if (fRms > 0)
            fdb = 20 * Math.log10(fRms);
        return fdb;
    }



    /**
     * 根据指定的帧长，计算指定语音的每一小段分贝值
     */
    public static List<Double> getDecibelList(int[] buffer) {
        List<Double> decibelList = new ArrayList<>();
        // 记录已计算到的采样位置
        int offset = 0;
        // offset advances in step with i, so each frame starts at a multiple of frameSize, and
        // copyOfRange pads past the end with zeros. A 400-sample buffer yields three frames, and
        // the last one holds 80 real samples and 80 zeros.
        for (int i = 0; i < buffer.length; i++) {
            // 每到一个帧的起点，计算该帧的分贝值
            if (i % frameSize == 0) {
                // 初始化 buffer
                int[] array = Arrays.copyOfRange(buffer, offset, frameSize + offset);
                // 当前帧分贝值
                double decibel = getDecibel(array);
                decibelList.add(decibel);
                offset += frameSize;
            }
        }
        return decibelList;
    }

    /**
     * 根据指定的帧长，计算指定语音的每一小段的最大幅值
     */
    public static List<Integer> getSampList(int[] buffer) {
        List<Integer> sampList = new ArrayList<>();
        // 记录已计算到的采样位置
        int offset = 0;
        for (int i = 0; i < buffer.length; i++) {
            // 每到一个帧的起点，计算该帧的最大幅值
            if (i % frameSize == 0) {
                // 初始化 buffer
                int[] array = Arrays.copyOfRange(buffer, offset, frameSize + offset);
                // 当前帧最大幅值
                int samp = getAbsMax(array);
                // 记录幅值
                sampList.add(samp);
                offset += frameSize;
            }
        }
        return sampList;
    }

    /**
     * 判断是否是刷子声
     */
    public static boolean isSwathDb(int[] array, double time) {
        // An empty array gives an empty list, and Collections.max then throws
        // NoSuchElementException; the calls from isSwathData sit inside its catch.
        List<Double> data = getDecibelList(array);
        // 获取最大分贝值
        double max = Collections.max(data);
        if (max <= 70) {
            return false;
        }

        int swatSecond = 0;
        // Starts at the second frame; the run counts consecutive frames within 2 dB of the peak
        // and resets otherwise. Example: with peak 80 and time 3, frames 79, 78.5 and 80 return
        // true.
        for (int i = 1; i < data.size(); i++) {
            double decibel = data.get(i);
            // 允许误差 2 dB
            if (decibel <= max && decibel >= max - 2) {
                swatSecond ++;
            } else {
                swatSecond = 0;
            }
            // 连续帧数达到指定次数，判定为刷子声
            if (swatSecond >= time) {
                return true;
            }

        }
        return false;
    }



    /**
     * 根据峰峰值占比检测音频是否是刷子数据
     */
    public static boolean isSwathData(int[] array, double time) {
        try {
            List<Integer> data = getSampList(array);
            if (data.size() <= 0) {
                return false;
            }
            // 获取最大幅值
            int max = Collections.max(data);
            // 幅值超过最大值 90% 的帧数
            int swatSecond = 0;
            // Counted frames need not be adjacent, and the first frame is skipped; if max is 0,
            // every score is 0/0 = NaN, which fails the > 90 test.
            for (int i = 1; i < data.size(); i++) {
                int samp = data.get(i);
                double score = samp * 100.0 / max;
                if (score > 90) {
                    swatSecond ++;
                }
            }
            // Example with time 20: 20 or more loud frames return true, 16 to 19 fall back to a
            // 5-frame dB run, 11 to 15 fall back to a 10-frame run, and 10 or fewer return false.
            if (swatSecond >= time) {
                return true;
            } else if (swatSecond > time * 0.75) {
                // 占比较高时，再按分贝值检测
                return isSwathDb(array, 5);
            } else if (swatSecond > time * 0.5) {
                // 占比一般时，要求更长的持续分贝值
                return isSwathDb(array, 10);
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }



    /**
     * 判断是否是纯噪声
     */
    public static boolean getDataAnalysis(int[] array) {
        int num = 0;
        int offset = 0;
        // Only full segments are scored. With 20000 samples, the segments 0–7999 and 8000–15999
        // are scored and the last 4000 samples are dropped; one segment above 0.55 is enough to
        // return true.
        for (int i=0;i<array.length;i++){

            if(i%8000 == 0){
                //判断是否越界
                if(offset+8000<=array.length){
                    //指定长度的数组
                    int[] segment = Arrays.copyOfRange(array, offset, offset+8000);

                    double data = getSampAnalysis(segment);
                    if (data > 0.55) {
                        num++;
                    }
                    offset = offset + 8000;
                }
            }
        }

        return num >= 1;

    }

    /**
     * 统计采样值分布，返回波动指标
     */
    public synchronized static double getSampAnalysis(int[] array) {
        int intervalNumber = 300;// 区间总数
        int[] interval;
        interval = new int[intervalNumber + 1];// 用来保存每个区间采样点的个数
        int max = getMax(array);
        int min = getMin(array);

        if (max < 3000) {
            return 0;
        }

        for (int i = 0; i < array.length - 1; i++) {
            // Scaling (value − min)/(max − min) by 300 maps min to bin 0 and max to bin 300, hence
            // the 301 slots; the loop stops before the last sample.
            interval[(int) (((((array[i] - min) * 1.0) / (max - min)) * intervalNumber))]++;// 查看样本值落在哪个区间，然后区间个数加1
        }

        int data = checkData(interval);
        // Example: checkData returning 90 gives 90 × 2 / 300 = 0.6, which passes the 0.55
        // threshold in getDataAnalysis.
        return (data * 2.0) / intervalNumber;
    }


    /**
     * 统计音频波动大小
     */
    public static int checkData(int[] array){
        int num = 0;
        int start = 0;
        // half is the last index, 300 for the histogram; the left scan covers bins 0 to 150, and
        // the mirrored right scan covers bins 300 down to 151.
        int half = array.length-1;
        int n = 0;
        int end = 0;
        int m = 0;

        for (int i = 0; i < half; i++) {
            int len = array[i];

            if(i <= half/2){
                if(i == 0){
                    start = len;
                }else{
                    // n counts bins strictly below the highest bin seen so far on this side; a
                    // higher bin resets it and an equal bin leaves it unchanged. Example: bins 5,
                    // 9, 4, 4, 3 give n = 3.
                    if (start > len) {
                        n++;
                    } else if (start < len) {
                        start = len;
                        n = 0;
                    }
                }
                if (n > num) {
                    num = n;
                }
            }
            int len2 = array[half - i];

            if(half-i > half/2){
                if(half - i == half){
                    end = len2;
                }else{
                    if (end > len2) {
                        m++;
                    } else if (end < len2) {
                        end = len2;
                        m = 0;
                    }
                }
                if (m > num) {
                    num = m;
                }
            }
        }

        return num;
    }

    /**
     * 获取最佳位置
     */
    public static int getIndex(int[] array, int index, int type) {

        //最小值
        int minAmplitude = type;
        // Starts at index itself, so array[index] > type returns 0, and array[0] is never checked.
        // Example: index 10 with array[7] as the first value above type returns 3; if no value is
        // above type, the result is index.
        for (int i = index; i > 0; i--) {
            if (array[i] > minAmplitude) {
                return index - i;
            }
        }
        return index;
    }

    /**
     * 是否需要降噪
     */
    public static boolean isDenoise(int[] buffer) {
        List<Integer> sampList = getSampList(buffer);
        // 幅值为 0 的帧累计达到 20，判定为需要降噪
        int silentFrames = 0;
        // The first frame is skipped; since getAbsMax is never negative, <= 0 matches only frames
        // that are entirely zero.
        for (int i = 1; i < sampList.size(); i++) {
            if (sampList.get(i) <= 0) {
                silentFrames ++;
            }
            if (silentFrames >= 20) {
                return true;
            }
        }
        return false;
    }

}
