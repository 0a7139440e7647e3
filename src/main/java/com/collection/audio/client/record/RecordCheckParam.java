/*
 * Holds the settings for judging the silence and sound in a recording. These cover how long to
 * ignore at the start, the lead-in and trailing gaps in seconds and in milliseconds, volume
 * thresholds and the share of non-silent volume. It is a plain bean: every field starts at 0 and
 * each setter stores its value as given, with no range checks.
 */
package com.collection.audio.client.record;

public class RecordCheckParam {
    private double bf_ignore;//从开始后,头多少秒不检测
    private double bf_secd;//开始前留白时长 (单位:秒)
    private double aft_secd;//结束后留白多长时间 (多长时间后自动停止录音)
    /**
     * The seconds and milliseconds fields are stored separately; setting one never updates the
     * other, so callers must keep them consistent.
     */
    private double bf_Msecd;//开始前留白时长 (单位:毫秒)
    private double aft_Msecd;//结束后留白多长时间 (多长时间后自动停止录音)
    private int mute_thrd;//音量值小于此值，判定为静音
    /**
     * No relation to max_thrd is enforced; any int is accepted by either setter.
     */
    private int min_thrd;
    private int max_thrd;
    private double percent;//非静音音量占比

    public double getBf_ignore() {
        return bf_ignore;
    }

    public void setBf_ignore(double bf_ignore) {
        this.bf_ignore = bf_ignore;
    }

    public double getBf_secd() {
        return bf_secd;
    }

    public void setBf_secd(double bf_secd) {
        this.bf_secd = bf_secd;
    }

    public double getAft_secd() {
        return aft_secd;
    }

    public void setAft_secd(double aft_secd) {
        this.aft_secd = aft_secd;
    }

    public double getBf_Msecd() {
        return bf_Msecd;
    }

    public void setBf_Msecd(double bf_Msecd) {
        this.bf_Msecd = bf_Msecd;
    }

    public double getAft_Msecd() {
        return aft_Msecd;
    }

    public void setAft_Msecd(double aft_Msecd) {
        this.aft_Msecd = aft_Msecd;
    }

    public int getMute_thrd() {
        return mute_thrd;
    }

    public void setMute_thrd(int mute_thrd) {
        this.mute_thrd = mute_thrd;
    }

    public int getMin_thrd() {
        return min_thrd;
    }

    public void setMin_thrd(int min_thrd) {
        this.min_thrd = min_thrd;
    }

    public int getMax_thrd() {
        return max_thrd;
    }

    public void setMax_thrd(int max_thrd) {
        this.max_thrd = max_thrd;
    }

    public double getPercent() {
        return percent;
    }

    public void setPercent(double percent) {
        this.percent = percent;
    }

    /**
     * Prints all nine fields in declaration order.
     */
    @Override
    public String toString() {
        return "RecordCheckParam{" +
                "bf_ignore=" + bf_ignore +
                ", bf_secd=" + bf_secd +
                ", aft_secd=" + aft_secd +
                ", bf_Msecd=" + bf_Msecd +
                ", aft_Msecd=" + aft_Msecd +
                ", mute_thrd=" + mute_thrd +
                ", min_thrd=" + min_thrd +
                ", max_thrd=" + max_thrd +
                ", percent=" + percent +
                '}';
    }
}
