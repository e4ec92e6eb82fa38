/*
 * Turns an impulse response into an energy decay curve in dB by squaring normalized samples and
 * summing them from the end backwards. It then reads decay times (EDT, T20, T30) from level
 * crossings on that curve, and energy ratios (C50, C80, D50, D80) from sums of the squared
 * samples. The AudioRecording constructor starts at a fixed index of 11025 and enables the decay
 * times according to the recording's dynamics. The short-list constructor starts at an index taken
 * from MyUtils.getBounds and enables all of them. Each measure has an okFor flag, and its getter
 * returns 0 while that flag is false.
 */
package it.elsaza.apmcore.common.engine;

import it.elsaza.apmcore.common.utils.MyUtils;
import it.elsaza.apmcore.impulse.AudioRecording;

import java.util.ArrayList;

public class IntegratedDecayCurve {
    private boolean okForEDT;
    private boolean okForT20;
    private boolean okForT30;

    private boolean okForC50;
    private boolean okForC80;
    private boolean okForD50;
    private boolean okForD80;

    /**
     * Decay curve in dB, one value per input sample and index-aligned with it.
     */
    private float[] values;

    private float edt;
    private float t20;
    private float t30;

    private float c50;
    private float c80;
    private float d50;
    private float d80;

    private float backgroundNoiseLevel;
    /**
     * Set from the recording's dynamics in analyzeForDynamics, or lazily by getDynamicsIndBEss,
     * where -1 means not yet computed.
     */
    private float SNR;


    float[] normValues;
    private float peakLevelIndB;
    /**
     * evaluateValues advances this field itself while scanning, so after construction it holds
     * where the scan stopped, not 11025.
     */
    private int indexMarkerValue;
    private AudioRecording associatedRecording;

    private ArrayList<Short> impResp;

    public boolean isOkForEDT() {
        return okForEDT;
    }

    public boolean isOkForT20() {
        return okForT20;
    }

    public boolean isOkForT30() {
        return okForT30;
    }

    public boolean isOkForC50() {
        return okForC50;
    }

    public boolean isOkForC80() {
        return okForC80;
    }

    public boolean isOkForD50() {
        return okForD50;
    }

    public boolean isOkForD80() {
        return okForD80;
    }

    private static final int SAMPLING_FREQUENCY = 44100;
    /**
     * Energy sums stop at round(0.98*length); for example, with 100000 samples index 98000 is
     * excluded.
     */
    private static final double TWEAK_FACTOR = 0.98;
    /**
     * Taken off the recording's dynamics before comparing it with the 15, 35 and 45 dB thresholds.
     */
    private static final int DYNAMICS_DB_MARGIN = 3;
    private static final int INDEX_MARGIN = 0;

    public float[] getValues() {
        return values;
    }

    public void setValues(float[] values) {
        this.values = values;
    }

    public float getEDT() {
        if (okForEDT)
            return this.edt;
        else
            return 0;
    }

    public float getT20() {
        if (okForT20)
            return this.t20;
        else
            return 0;
    }

    public float getT30() {
        if (okForT30)
            return this.t30;
        else
            return 0;
    }

    public float getC50() {
        if (okForC50)
            return this.c50;
        else
            return 0;
    }

    public float getC80() {
        if (okForC80)
            return this.c80;
        else
            return 0;
    }

    public float getD50() {
        if (okForD50)
            return this.d50;
        else
            return 0;
    }

    public float getD80() {
        if (okForD80)
            return this.d80;
        else
            return 0;
    }

    public float getSNR() {
        return SNR;
    }

    /**
     * The input needs more than 11025 samples (0.25 s at 44100 Hz), or reading values[11025] in
     * evaluateValues throws.
     */
    public IntegratedDecayCurve(AudioRecording record) {
        indexMarkerValue = 11025;

        // Normalizing values in order to have something that can be handled in the
        // backwardIntegration function.

        associatedRecording = record;

        normValues = MyUtils.normalize(record.getShorts(), Short.MIN_VALUE, Short.MAX_VALUE);
        float[] xquad = MyUtils.square(normValues);
        float[] INVdB = backwardIntegration(xquad);
        // Factor 10 because the integrated values are energies, not amplitudes.
        INVdB = MyUtils.todBfs(INVdB, 10); // energy decay curve in dB

        this.values = INVdB;
        evaluateValues(xquad);
    }

    /**
     * backgroundNoiseLevel and SNR start at -1 so that their getters compute them once on first
     * use.
     */
    public IntegratedDecayCurve(ArrayList<Short> impResp) {
        this.impResp = impResp;
        this.backgroundNoiseLevel = -1;
        this.SNR = -1;

        // Normalizing values in order to have something that can be handled in the
        // backwardIntegration function.
        normValues = MyUtils.normalize(impResp, Short.MIN_VALUE, Short.MAX_VALUE);
        float[] xquad = MyUtils.square(normValues);
        float[] INVdB = backwardIntegration(xquad);
        INVdB = MyUtils.todBfs(INVdB, 10); // energy decay curve in dB

        this.values = INVdB;
        evaluateValuesEss(xquad);
    }

    /**
     * y[i] sums x[i] through x[N-2]; the last sample is left out. For example {1, 2, 3} gives {3,
     * 2, 0}. Empty input throws at y[N-1].
     */
    private float[] backwardIntegration(float[] x) {
        int N = x.length;
        float[] y = new float[x.length];

        y[N-1] = 0;

        for (int i = N-2; i >= 0; i--) {
            y[i] = x[i] + y[i + 1];
        }

        return y;
    }

    /**
     * Example: recording dynamics of 40 dB become 37, which enables EDT and T20 only. A NaN
     * matches no branch and leaves the flags as they were.
     */
    private void analyzeForDynamics() {
        float dynamics = associatedRecording.getDynamicsIndB() - DYNAMICS_DB_MARGIN;
        this.SNR = associatedRecording.getDynamicsIndB();
        System.out.print("dynamics: ");
        System.out.println(dynamics);
        System.out.print("SNR: ");
        System.out.println(this.SNR);

        if (dynamics <= 15) {
            okForEDT = false;
            okForT20 = false;
            okForT30 = false;
        } else if (dynamics > 15 && dynamics < 35) {
            okForEDT = true;
            okForT20 = false;
            okForT30 = false;
        } else if (dynamics >= 35 && dynamics < 45) {
            okForEDT = true;
            okForT20 = true;
            okForT30 = false;
        } else if (dynamics >= 45) {
            okForEDT = true;
            okForT20 = true;
            okForT30 = true;
        }
    }

    /**
     * All decay times are enabled whatever the signal level, unlike analyzeForDynamics.
     */
    private void analyzeForDynamicsEss() {
        okForEDT = true;
        okForT20 = true;
        okForT30 = true;
    }

    /**
     * Uses the value at index 1 of MyUtils.getBounds, converted with factor 20, minus the
     * background level in dB; the result is cached in SNR.
     */
    public float getDynamicsIndBEss() {
        if (this.SNR == -1) {

            float peak = MyUtils.getBounds(impResp)[1];
            this.peakLevelIndB = MyUtils.todBfs(peak,20);
            this.SNR = peakLevelIndB - getBackgroundNoiseLevelIndBEss();
        }

        return this.SNR;
    }

    /**
     * Segments start at size-44100+220*i for i = 0..48 and are 441 long, so together they span
     * samples size-44100 to size-44100+11001. The response therefore needs at least 44100 samples,
     * or subList gets a negative index. The result is cached after the first call.
     */
    private float getBackgroundNoiseLevelEss() {
        // background noise level: last 1 second of the impulse response
        int nShifts = 49;           // number of overlapping segments considered
        int nLowest = 15;           // number of lowest segment levels averaged
        int segmentLength = 441;    // 0.01 seconds
        int shiftLength = 220;      // 0.005 seconds

        if (this.backgroundNoiseLevel == -1) {
            float[] ser = new float[nShifts];

            for (int i = 0; i < nShifts; i++) {
                ser[i] = MyUtils.RMS(impResp.subList(impResp.size() - SAMPLING_FREQUENCY + (i * shiftLength), impResp.size() - SAMPLING_FREQUENCY + (i * shiftLength) + segmentLength));
            }
            // average the lowest segment levels, skipping the very lowest
            MyUtils.sort(ser);
            float sum = 0;
            // Sums the 15 values at indices 1..15 and divides by 15.
            for (int i = 1; i <= nLowest; i++) {
                sum += ser[i];
            }
            // Rounding up yields a whole number, e.g. 3.2 becomes 4; the zero check below keeps a
            // zero level out of the dB conversion.
            this.backgroundNoiseLevel = (float)Math.ceil(sum / nLowest);
            // if = 0 then =1
            if (this.backgroundNoiseLevel == 0) { this.backgroundNoiseLevel = 1;}

        }
        return this.backgroundNoiseLevel;
    }
    public float getBackgroundNoiseLevelIndBEss() {
        return MyUtils.todBfs(getBackgroundNoiseLevelEss(),20);
    }

    /**
     * Levels are measured against the curve at the marker index. EDT is the time to drop 10 dB,
     * times 6: a crossing 4410 samples later gives 0.1 s * 6 = 0.6 s. T20 and T30 span -5 to -25
     * dB (times 3) and -5 to -35 dB (times 2). The scan stops as soon as no further enabled
     * measure remains, and a threshold never reached leaves that value unchanged.
     */
    private void evaluateValues(float[] x) {


        analyzeForDynamics();

        int markerValue = indexMarkerValue;
        float levelAt0 = values[markerValue];

        if (okForEDT) {
            boolean crossed5 = false;
            boolean crossed25 = false;

            int T20init = 0;


            while (indexMarkerValue < values.length) {
                // T20 and T30 start at the -5 dB point.
                if (T20init == 0 && values[indexMarkerValue] - levelAt0 < -5) {
                    T20init = indexMarkerValue;
                }
                if (!crossed5 && values[indexMarkerValue] - levelAt0 < -10) {
                    crossed5 = true;
                    edt = (float)(indexMarkerValue - markerValue) / (float) SAMPLING_FREQUENCY * 6;
                    if (!okForT20) {
                        break;
                    }
                }
                if (crossed5) {
                    if (!crossed25 && values[indexMarkerValue] - levelAt0 < -25) {
                        crossed25 = true;
                        // 20 dB span * 3 and 30 dB span * 2 give 60 dB times.
                        t20 = (float)(indexMarkerValue - T20init) / (float) SAMPLING_FREQUENCY * 3;
                        if (!okForT30) {
                            break;
                        }
                    }
                    if (crossed25 && values[indexMarkerValue] - levelAt0 < -35) {
                        t30 = (float)(indexMarkerValue - T20init) / (float) SAMPLING_FREQUENCY * 2;
                        break;
                    }

                }
                indexMarkerValue++;
            }
        }

        // Example: early energy 0.8 of a total of 1.0 gives C50 = 0.8 / 0.2 = 4 as a plain ratio,
        // and D50 = 80.
        float integralAt50 = 0;
        float integralAt80 = 0;
        float integralAtInf = 0;

        // 2205 samples = 50 ms, 3528 samples = 80 ms
        for (int j = markerValue; j < (int) Math.round(x.length * TWEAK_FACTOR); j++) {
            if (j < markerValue + 2205) {
                integralAt50 += x[j];
                integralAt80 += x[j];
                integralAtInf += x[j];
            } else
            if (j >= markerValue + 2205 && j < markerValue + 3528) {
                integralAt80 += x[j];
                integralAtInf += x[j];
            } else {
                integralAtInf += x[j];
            }
        }

        c50 = integralAt50 / (integralAtInf - integralAt50);
        // Zero late energy makes the division infinite, so the ratio is flagged unusable.
        if (c50 == Float.POSITIVE_INFINITY) okForC50 = false;
        else okForC50 = true;

        c80 = integralAt80 / (integralAtInf - integralAt80);
        if (c80 == Float.POSITIVE_INFINITY) okForC80 = false;
        else okForC80 = true;

        d50 = integralAt50 / integralAtInf * 100;
        // Exactly 100 means no energy after the window, so the flag turns false.
        if (d50 == 100f) okForD50 = false;
        else okForD50 = true;

        d80 = integralAt80 / integralAtInf * 100;
        if (d80 == 100f) okForD80 = false;
        else okForD80 = true;
    }

    /**
     * The ratios are computed first, then the decay times, both from the index given by element 3
     * of MyUtils.getBounds, truncated to int.
     */
    private void evaluateValuesEss(float[] x) {
        analyzeForDynamicsEss();

        // get Peak of IR
        float peak = MyUtils.getBounds(x)[3];
        int markerValue = (int)peak;

        // C50 / C80 / D50 / D80
        float earlyEnergyC50 = 0f;
        float earlyEnergyC80 = 0f;
        float totalEnergy = 0f;

        // 2205 samples = 50 ms, 3528 samples = 80 ms
        for (int j = markerValue; j < (int) Math.round(x.length * TWEAK_FACTOR); j++) {
            if (j < markerValue + 2205) {
                earlyEnergyC50 += x[j];
                earlyEnergyC80 += x[j];
                totalEnergy += x[j];
            } else
            if (j >= markerValue + 2205 && j < markerValue + 3528) {
                earlyEnergyC80 += x[j];
                totalEnergy += x[j];
            } else {
                totalEnergy += x[j];
            }
        }

        // energy ratios, not in dB
        c50 = (earlyEnergyC50 / (totalEnergy - earlyEnergyC50));
        if (c50 == Float.POSITIVE_INFINITY) okForC50 = false;
        else okForC50 = true;

        c80 = (earlyEnergyC80 / (totalEnergy - earlyEnergyC80));
        if (c80 == Float.POSITIVE_INFINITY) okForC80 = false;
        else okForC80 = true;

        d50 = earlyEnergyC50 / totalEnergy * 100;
        if (d50 == 100f) okForD50 = false;
        else okForD50 = true;

        d80 = earlyEnergyC80 / totalEnergy * 100;
        if (d80 == 100f) okForD80 = false;
        else okForD80 = true;


        // EDT/T20/T30 measured from the peak of the IR
        boolean crossed5 = false;
        boolean crossed25 = false;
        int T20init = 0;
        float levelAt0 = values[markerValue];

        if (okForEDT) {
            int j = markerValue;
            while (j < values.length) {
                if (!crossed5 && values[j] - levelAt0 < -5) {
                    crossed5 = true;
                    // 5 dB spans times 12 give 60 dB: a drop after 2205 samples (0.05 s) gives EDT
                    // = 0.6 s. T20 and T30 then start from this same sample.
                    edt = (float)(j - markerValue) / (float) SAMPLING_FREQUENCY * 12;
                    if (okForT20) {
                        T20init = j;
                    } else {
                        break;
                    }
                }
                if (crossed5) {
                    if (!crossed25 && values[j] - levelAt0 < -25) {
                        crossed25 = true;
                        t20 = (float)(j - T20init) / (float) SAMPLING_FREQUENCY * 3;
                        if (!okForT30) {
                            break;
                        }
                    }

                    if (crossed25 && values[j] - levelAt0 < -35) {
                        t30 = (float)(j - T20init) / (float) SAMPLING_FREQUENCY * 2;
                        break;
                    }

                }
                j++;
            }
        }
    }
}
