/*
 * Decides whether a recording shows signs of automatic gain control by running up to four
 * independent tests on a float sample array, each reading from the offset trigT onward. AGCCheck
 * always runs the RMS-plateau test first and returns 1 when it fires. Only when
 * noiseFilteredEarlyMethod is set does it go on to three waveform-shape tests, tried in order,
 * whose first hit returns 2, 3 or 4. A result of 0 means no test fired, and the tests share no
 * state.
 */
package it.elsaza.apmcore.impulse;

import it.elsaza.apmcore.common.utils.MyUtils;

public class AGCDetectionUtils {

    public static int AGCCheck(float[] pcmShorts, boolean noiseFilteredEarlyMethod, int trigT) {
        if (detectAGCUsingRMS1(pcmShorts, trigT) == 1) {
            return 1;
        } else if (noiseFilteredEarlyMethod) {
            return detectAGCUsingWaveform(pcmShorts, trigT);
        }
        return 0;
    }

    /**
     * Computes the RMS of 440-sample windows that start every 220 samples after trigT, so
     * neighbouring windows overlap by half. It flags gain control once at least six windows sit
     * just under the loudest: strictly above maxRMS minus 0.065 and strictly below maxRMS, so the
     * loudest window itself never counts. Example: with maxRMS 0.9, a window at 0.85 qualifies and
     * one at 0.83 does not.
     */
    private static int detectAGCUsingRMS1(float[] pcmShorts, int trigT) {
        int framePeriod = 220;
        // The count of 220-sample hops after the sample index trigT. Example: 44100 samples with
        // trigT 100 gives 200 frames.
        int lengthToParse = (int) Math.floor((pcmShorts.length - trigT) / framePeriod);
        float[] RMS = new float[lengthToParse];
        float maxRMS = 0;
        for (int i = 0; i < lengthToParse; i++) {
            int frameStart = i * framePeriod;
            RMS[i] = MyUtils.RMS(MyUtils.subarray(pcmShorts, frameStart + trigT, frameStart + 2 * framePeriod + trigT));
            if (RMS[i] > maxRMS) {
                maxRMS = RMS[i];
            }
        }
        float RMSdecrement = (float) 0.065;
        float maxRMSMinusRMSdecrement = maxRMS - RMSdecrement;
        int countCollectedOverThreshold = 0;
        for (int i = 0; i < lengthToParse; i++) {
            if (maxRMSMinusRMSdecrement < RMS[i] && RMS[i] < maxRMS) {
                countCollectedOverThreshold++;
            }
            // The check sits inside the loop, so the scan returns as soon as the sixth qualifying
            // window is seen.
            if (countCollectedOverThreshold >= 6) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * The first test that succeeds decides the code, so a recording matching several waveform
     * tests reports the lowest number.
     */
    private static int detectAGCUsingWaveform(float[] pcmShorts, int trigT) {
        if (detectAGCUsingWaveform2(pcmShorts, trigT))
            return 2;
        if (detectAGCUsingWaveform3(pcmShorts, trigT))
            return 3;
        if (detectAGCUsingWaveform4(pcmShorts, trigT))
            return 4;
        return 0;
    }

    private static boolean detectAGCUsingWaveform2(float[] pcmShorts, int trigT) {
        //Waveform method (work only if detectAGC1 == false): check for very short portion of the waveform that are approximately flat
        for (int i = 0; i < 1500; i++) {
            // Each of the 1500 start offsets after trigT gives a window reaching seven samples
            // further on. The window is judged on absolute values, so a flat stretch below zero
            // counts too.
            float[] localSubarray = MyUtils.subarray(pcmShorts, i + trigT, i + 7 + trigT);
            for (int j = 0; j < localSubarray.length; j++) {
                localSubarray[j] = Math.abs(localSubarray[j]);
            }
            float[] maxminlocalSubarray = MyUtils.getBounds(localSubarray);
            float min = maxminlocalSubarray[0];
            float max = maxminlocalSubarray[1];
            // Quiet windows, whose largest magnitude is under 0.6, are skipped. A loud window
            // counts as flat when its magnitudes span less than 0.075, for example 0.62 to 0.68.
            if (max < 0.6000) {
                continue;
            }
            if (max - min < 0.075) {
                return true;
            }
        }
        return false;
    }

    private static boolean detectAGCUsingWaveform3(float[] pcmShorts, int trigT) {
        //X ms of almost linear increasing / decreasing trend, regardless the amount of variation (m <0.8 10^-2)
        int[] sgn = new int[14];
        // Window starts advance by two samples across the first 1500 samples after trigT, and each
        // 15-sample window yields 14 successive differences that fill sgn.
        for (int i = 0; i < 1500; i += 2) {
            float[] localSubarray = MyUtils.subarray(pcmShorts, i + trigT, i + 15 + trigT);
            // The amplitude gate reads the first two samples of the window.
            if (Math.abs(localSubarray[0]) > 0.1500 && Math.abs(localSubarray[1]) > 0.1500) {
                int j = 0;
                for (; j < localSubarray.length - 1; j++) {
                    //calculate m
                    float m = localSubarray[j + 1] - localSubarray[j];
                    //if m is greater than 0.008 We can exclude if the trend is not almost horizontal
                    if (Math.abs(m) > 0.0080) {
                        break;
                    }
                    // A zero step has sign 0, so no value from an earlier window is compared.
                    if (m > 0) {
                        sgn[j] = 1;
                    } else if (m < 0) {
                        sgn[j] = -1;
                    } else {
                        sgn[j] = 0;
                    }
                    if (j > 0 && sgn[j] != sgn[j - 1]) {
                        break;
                    }
                }
                // j reaches the last index only when no break fired: all 14 steps stayed within
                // 0.008 and kept one sign value (all rising, all falling or all unchanged), as
                // with a steady rise of 0.005 per sample.
                if (j == localSubarray.length - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the peak magnitude of eleven windows, window i running from i*100+1 to i*100+200 past
     * trigT, so starts lie 100 samples apart. It drops outliers with MyUtils.removeOutliers and
     * reports gain control when the remaining peaks are all above 0.5 and span less than 0.05, for
     * example peaks between 0.72 and 0.76.
     */
    private static boolean detectAGCUsingWaveform4(float[] pcmShorts, int trigT) {
        float[] maxima = new float[11];
        for (int i = 1; i <= 11; i++) {
            float[] maxEachMilliSecond = MyUtils.subarray(pcmShorts, i * 100 + 1 + trigT, i * 100 + 200 + trigT);
            for (int j = 0; j < maxEachMilliSecond.length; j++) {
                maxEachMilliSecond[j] = Math.abs(maxEachMilliSecond[j]);
            }
            float[] maxminmaxEachMilliSecond = MyUtils.getBounds(maxEachMilliSecond);
            // Index 1 of getBounds holds the maximum, matching its use for max in the other tests.
            maxima[i - 1] = maxminmaxEachMilliSecond[1];
        }
        float[] noOutliersMaxima = MyUtils.removeOutliers(maxima);
        float[] minMaxNoOutliersMaxima = MyUtils.getBounds(noOutliersMaxima);
        if (minMaxNoOutliersMaxima[0] > 0.500 && minMaxNoOutliersMaxima[1] - minMaxNoOutliersMaxima[0] < 0.050) {
            return true;
        }
        return false;
    }


}
