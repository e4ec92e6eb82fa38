/*
 * Builds an inverse filter from the first fs*dur samples of a sweep. It reverses them in time and
 * scales each one by the ratio of its instantaneous frequency to the first, times fixed constants.
 * sigToInvert and istFreq need at least fs*dur entries.
 */
package it.elsaza.apmcore.sweep;

public class KirkebyInverseFilter {
    private float[] sigToInvert;
    private double[] istFreq;
    private int fs;
    private int dur;
    private float[] inverseSignal;
    private int w1;

    public KirkebyInverseFilter(float[] sigToInvert, int fs, int dur, double[] istFreq, int w1) {
        this.fs = fs;   // samplingRate
        this.dur = dur;
        this.sigToInvert = sigToInvert;
        this.istFreq = istFreq;  // istantaneous frequency
        this.w1 = w1;
    }

    public  float[] calculateInverseFilter() {
        int nSamples = fs*dur;
        inverseSignal = new float[nSamples];

        // time-reversed signal scaled by the instantaneous frequency ratio
        for(int i = 0, j = nSamples-1; i < nSamples; i++, j--) {

            double correctionFactor = istFreq[j]/istFreq[0]/1000/0.5;
            inverseSignal[i] = (float) (correctionFactor*sigToInvert[j]);

        }
        return inverseSignal;
    }
}
