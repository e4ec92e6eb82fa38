/*
 * Designs band-pass filters for octave or one-third-octave bands at a fixed 44100 Hz rate and runs
 * signals through them with a direct-form IIR difference equation. Each bank method normalizes
 * short samples to floats, asks oct3dsgn or octdsgn for a band design, filters with getB and getA,
 * then denormalizes and wraps the result in an AudioRecording or returns it as a short list. The
 * design step stores its coefficients through setCoefficients into the shared a, b and order
 * fields, so it must run right before the filtering that reads them. After a whole bank, those
 * fields hold the last band designed. process, filter(record, index) and filterEss choose the bank
 * from filteringType.
 */
package it.elsaza.apmcore.common.engine;

import android.util.Log;

import it.elsaza.apmcore.common.utils.MyUtils;
import it.elsaza.apmcore.impulse.AudioRecording;

import java.util.ArrayList;

public class Filter {
    private double[] a = null;
    private double[] b = null;
    private int order = -1;
    private FilteringType filteringType;
    /**
     * Ratio between neighbouring one-third-octave centers; U cubed is 2, so three steps make one
     * octave.
     */
    protected static final double U = Math.pow(2, 1.0 / 3.0);
    /**
     * Every band edge is normalized against FS/2, so input sampled at another rate would get
     * shifted bands.
     */
    protected static final int FS = 44100;
    /**
     * Nominal labels handed out through getCenterFrequencyToGiveToHandler; the designs use the
     * exact centers instead, e.g. label 100 against about 99.2 Hz.
     */
    double[] oneThirdOctaveReferenceFrequencies = {100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000, 1250, 1600, 2000,
            2500, 3150, 4000, 5000, 6300, 8000, 10000};
    /**
     * Filled by the constructor with 1000*U^(i-10), so index 10 is exactly 1000 Hz.
     */
    double[] oneThirdOctaveCenterFrequencies = new double[21];
    double[] oneOctaveReferenceFrequencies;
    double[] oneOctaveCenterFrequencies;

    public FilteringType getFilteringType() {
        return filteringType;
    }

    /**
     * Rebuilds the label array too; any value other than ONE_THIRD_OCTAVE, null included, gives
     * the seven octave labels.
     */
    public void setfilteringType(FilteringType filteringType) {
        this.filteringType = filteringType;
        if (filteringType == FilteringType.ONE_THIRD_OCTAVE) {
            centerFrequencyToGiveToHandler = new Float[21];
            for (int i = 0; i < 21; i++)
                centerFrequencyToGiveToHandler[i] = (float) this.oneThirdOctaveReferenceFrequencies[i];
        } else {
            centerFrequencyToGiveToHandler = new Float[7];
            for (int i = 0; i < 7; i++)
                centerFrequencyToGiveToHandler[i] = (float) this.oneOctaveReferenceFrequencies[i];
        }
    }

    public Float[] getCenterFrequencyToGiveToHandler() {
        return centerFrequencyToGiveToHandler;
    }

    /**
     * Set by setfilteringType and by both full bank methods; null until one of them runs.
     */
    private Float[] centerFrequencyToGiveToHandler;

    public int getOrder() {
        return this.order;
    }

    public void setOrder(int order_) {
        this.order = order_;
    }

    public double[] getA() {
        return a;
    }

    public double[] getB() {
        return b;
    }

    public enum FilteringType {
        ONE_OCTAVE, ONE_THIRD_OCTAVE
    }

    /**
     * Worked ends: i = 0 gives 1000*2^(-10/3) ≈ 99.2 Hz, i = 20 gives 1000*2^(10/3) ≈ 10079 Hz.
     */
    public Filter() {
        for (int i = 0; i <= 20; i++) {
            double c = Math.pow(U, (i - 10));
            this.oneThirdOctaveCenterFrequencies[i] = 1000 * c; // centers of nominal 1/3-octave bands
        }
        this.oneOctaveReferenceFrequencies = new double[]{
                125, 250, 500, 1000, 2000, 4000, 8000};
        this.oneOctaveCenterFrequencies = new double[7];
        // For i = 0 this picks index 1, 1000*U^-9 = 1000/8 = 125 Hz, so the octave centers come
        // out as 125*2^i, up to 8000 Hz.
        for (int i = 0; i <= 6; i++) {
            // octave centers are every third 1/3-octave center
            this.oneOctaveCenterFrequencies[i] = this.oneThirdOctaveCenterFrequencies[3 * i+1];
        }
    }

    /**
     * Accepts a pair only when lengths match and a[0] is 1, because the recursion in filter never
     * divides by a[0]. The arrays are stored by reference, not copied. Unequal lengths also clear
     * a and b, and a successful call records order_, which filter(float[]) then relies on.
     */
    public boolean setCoefficients(double[] b_, double[] a_, int order_) {
        if (a_.length != b_.length) {
            this.a = null;
            this.b = null;
            System.out.println("\nVectors don't have the same length");
            return false;
        }
        if (a_[0] != 1) {
            System.out.println("\nFeedback vector A doesn't have A[0] equal to 1");
            return false;
        }

        for (int i = 0; i < a_.length; i++)
            if (a_[i] == -0.0) {
                a_[i] = 0.0;
            }

        this.a = a_;

        for (int i = 0; i < b_.length; i++)
            if (b_[i] == -0.0) {
                b_[i] = 0.0;
            }

        this.b = b_;
        setOrder(order_);
        return true;
    }

    /**
     * order stays -1 until some setCoefficients call succeeds; until then this returns null. The
     * output has the input's length.
     */
    public double[] filter(float[] x) {
        if (order == -1) {
            System.out.println("\nFilter not ready, redo setCoefficients(fwB, fbA)");
            return null;
        }
        int N = x.length;
        double[] y = new double[N];
        y[0] = b[0] * x[0];
        // Startup samples 1..order cut both sums at index 0, treating earlier input and output as
        // zero; with order 3, m = 2 uses x[2], x[1], x[0] and y[1], y[0]. The input needs at least
        // order+1 samples for these indices to exist.
        for (int m = 1; m < order + 1; m++) {
            y[m] = 0;
            for (int j = 0; j <= m; j++) {
                y[m] += b[j] * x[m - j];
            }
            for (int k = 0; k < m; k++) {
                y[m] -= a[k + 1] * y[m - k - 1];
            }
        }
        // Steady state: y[m] = sum of b[j]*x[m-j] for j = 0..order, minus sum of a[k]*y[m-k] for k
        // = 1..order.
        for (int m = order + 1; m < N; m++) {
            y[m] = 0;
            for (int j = 0; j < order + 1; j++) {
                y[m] += b[j] * x[m - j];
            }
            for (int k = 0; k < order; k++) {
                y[m] -= a[k + 1] * y[m - k - 1];
            }
        }
        return y;
    }

    /**
     * Same recursion with the caller's coefficients; order is taken from b.length - 1, so a must
     * be at least as long as b. The bank methods use this overload, fed by getB and getA right
     * after a design.
     */
    public double[] filter(double[] b, double[] a, float[] x) {
        int N = x.length;
        double[] y = new double[N];
        int order = b.length - 1;
        y[0] = b[0] * x[0];
        for (int m = 1; m < order + 1; m++) {
            y[m] = 0;
            for (int j = 0; j <= m; j++) {
                y[m] += b[j] * x[m - j];
            }
            for (int k = 0; k < m; k++) {
                y[m] -= a[k + 1] * y[m - k - 1];
            }
        }
        for (int m = order + 1; m < N; m++) {
            y[m] = 0;
            for (int j = 0; j < order + 1; j++) {
                y[m] += b[j] * x[m - j];
            }
            for (int k = 0; k < order; k++) {
                y[m] -= a[k + 1] * y[m - k - 1];
            }
        }
        return y;
    }

    /**
     * Works out band edges around Fc, normalized to Nyquist. Fc cancels inside alpha: with N = 3,
     * alpha ≈ 4.318 * 1.0472 ≈ 4.52 and multi ≈ 1.117. For Fc = 1000 that gives edges ≈ 895 and
     * 1117 Hz, i.e. f1 ≈ 0.0406 and f2 ≈ 0.0507.
     */
    private boolean oct3dsgn(double Fc, int Fs, int N) {
        // Fs / 2 is integer division, 22050, so the limit is 19404 Hz; the highest third-octave
        // center, about 10079 Hz, passes.
        if (Fc > Fs / 2 * 0.88) {
            Log.e(Filter.class.getName(), "Impossible to create a filter because " + Fc + " is > than 0.88*"+Fs+"/2");
            return false;
        }

        double freqMultiplier = Math.pow(2, 1.0 / 6.0);
        double pi = Math.PI / 2 / N;
        double alpha = Fc / (Fc * freqMultiplier - Fc / freqMultiplier) * pi / Math.sin(pi);
        double multi = (1 + Math.sqrt(1 + 4 * Math.pow(alpha, 2.0))) / 2 / alpha;
        double f1 = Fc / (Fs / 2.0) / multi;
        double f2 = Fc / (Fs / 2.0) * multi;

        // The result of setCoefficients is returned, and that call also stores N as the order.
        ButterworthFilter butter = new ButterworthFilter(N, f1, f2);
        if (setCoefficients(butter.getB(), butter.getA(), N))
            return true;
        return false;
    }

    /**
     * Octave version of the edge design: with N = 3, alpha ≈ 1.0472 and multi ≈ 0.985. So f1 ≈
     * 0.718*fc and f2 ≈ 1.393*fc; for the 1000 Hz band that is about 718 to 1393 Hz.
     */
    private boolean octdsgn(double Fc, int Fs, int N) {

        // Limit is 0.7*22050 = 15435 Hz; the 8000 Hz octave passes.
        if (Fc > Fs / 2 * 0.7) {
            Log.e(Filter.class.getName(), "Impossible to create a filter because " + Fc + " is > than 0.7*"+Fs+"/2");
            return false;
        }

        double pi = 1.5707963267948966 / N;
        double alpha = (pi / Math.sin(pi));
        double multi = (1 + Math.sqrt(1 + 8 * Math.pow(alpha, 2))) / 4 / alpha;
        double fc = Fc / (Fs / 2.0);
        double f1 = Math.sqrt(0.5) * fc / multi;
        double f2 = fc * Math.sqrt(2) * multi;
        ButterworthFilter butter = new ButterworthFilter(N, f1, f2);
        if (setCoefficients(butter.getB(), butter.getA(), N))
            return true;
        return false;
    }

    /**
     * A null filteringType falls through to the octave bank.
     */
    public ArrayList<AudioRecording> process(AudioRecording record) {
        if (filteringType == FilteringType.ONE_THIRD_OCTAVE) {
            return oneThirdOctaveFilterBank(record);
        } else
            return octaveFilterBank(record);
    }
    public AudioRecording filter(AudioRecording record, int index) {
        if (filteringType == FilteringType.ONE_THIRD_OCTAVE) {
            return oneThirdOctaveFilterBank(record,index);
        } else
            return octaveFilterBank(record,index);
    }

    /**
     * Same dispatch as filter(record, index), but on a raw short list, without building an
     * AudioRecording.
     */
    public ArrayList<Short> filterEss(ArrayList<Short> sweep,int index) {
        if (filteringType == FilteringType.ONE_THIRD_OCTAVE) {
            return oneThirdOctaveFilterBankEss(sweep,index);
        } else
            return octaveFilterBankEss(sweep,index);
    }

    /**
     * Single band; the prepareRecording result is not checked here. Returns null when the design
     * is rejected.
     */
    public AudioRecording oneThirdOctaveFilterBank(AudioRecording record,int bandIndex) {
        float[] normalizedValues = MyUtils.normalize(record.getShorts(), Short.MIN_VALUE, Short.MAX_VALUE);
        if (oct3dsgn(this.oneThirdOctaveCenterFrequencies[bandIndex], FS, 3)) {
            double[] y = this.filter(this.getB(), this.getA(), normalizedValues);
            AudioRecording filteredRecording = new AudioRecording(record.getContext(), MyUtils.denormalize(y, Short.MIN_VALUE, Short.MAX_VALUE));
            filteredRecording.prepareRecording();
            return filteredRecording;
        } else {
            Log.e(Filter.class.getName(), this.oneOctaveCenterFrequencies[bandIndex] + "-Fc-band" + " skipped, " + "bad" + " filter design.");
            return null;
        }
    }
    public ArrayList<Short> oneThirdOctaveFilterBankEss(ArrayList<Short> sweep, int bandIndex) {
        float[] normalizedValues = MyUtils.normalize(sweep, Short.MIN_VALUE, Short.MAX_VALUE);
        if (oct3dsgn(this.oneThirdOctaveCenterFrequencies[bandIndex], FS, 3)) {
            double[] y = this.filter(this.getB(), this.getA(), normalizedValues);
            return MyUtils.denormalize(y, Short.MIN_VALUE, Short.MAX_VALUE);
        } else {
            Log.e(Filter.class.getName(), this.oneOctaveCenterFrequencies[bandIndex] + "-Fc-band" + " skipped, " + "bad" + " filter design.");
            return null;
        }
    }

    /**
     * A rejected band is logged and left out, so the list then holds fewer than 21 entries.
     */
    public ArrayList<AudioRecording> oneThirdOctaveFilterBank(AudioRecording record) {
        float[] normalizedValues = MyUtils.normalize(record.getShorts(), Short.MIN_VALUE, Short.MAX_VALUE);
        this.centerFrequencyToGiveToHandler = new Float[21];
        for (int i = 0; i < 21; i++)
            this.centerFrequencyToGiveToHandler[i] = (float) this.oneThirdOctaveReferenceFrequencies[i];
        ArrayList<AudioRecording> arr = new ArrayList<>();
        for (int i = 0; i <= 20; i++) {
            if (oct3dsgn(this.oneThirdOctaveCenterFrequencies[i], FS, 3)) {
                double[] y = this.filter(this.getB(), this.getA(), normalizedValues);
                AudioRecording filteredRecording = new AudioRecording(record.getContext(), MyUtils.denormalize(y, Short.MIN_VALUE, Short.MAX_VALUE));
                filteredRecording.prepareRecording();
                arr.add(filteredRecording);
            } else {
                Log.e(Filter.class.getName(), this.oneOctaveCenterFrequencies[i] + "-Fc-band" + " skipped, " + "bad" + " filter design.");
            }
        }
        return arr;
    }

    /**
     * Seven octave bands; as in the third-octave bank, a rejected band is logged and left out of
     * the list.
     */
    public ArrayList<AudioRecording> octaveFilterBank(AudioRecording record) {
        float[] normalizedValues = MyUtils.normalize(record.getShorts(), Short.MIN_VALUE, Short.MAX_VALUE);
        this.centerFrequencyToGiveToHandler = new Float[7];
        for (int i = 0; i < 7; i++)
            this.centerFrequencyToGiveToHandler[i] = (float) this.oneOctaveReferenceFrequencies[i];
        ArrayList<AudioRecording> arr = new ArrayList<>();
        for (int i = 0; i <= 6; i++) {
            if (octdsgn(this.oneOctaveCenterFrequencies[i], FS, 3)) {
                double[] y = this.filter(this.getB(), this.getA(), normalizedValues);
                AudioRecording filteredRecording = new AudioRecording(record.getContext(), MyUtils.denormalize(y, Short.MIN_VALUE, Short.MAX_VALUE));
                filteredRecording.prepareRecording();
                arr.add(filteredRecording);
            } else {
                Log.e(Filter.class.getName(), this.oneOctaveCenterFrequencies[i] + "-Fc-band" + " skipped, " + "bad" + " filter design.");
            }
        }
        return arr;
    }
    /**
     * Returns null both when the design is rejected and when prepareRecording reports false.
     */
    public AudioRecording octaveFilterBank(AudioRecording record,int index) {
        float[] normalizedValues = MyUtils.normalize(record.getShorts(), Short.MIN_VALUE, Short.MAX_VALUE);
        if (octdsgn(this.oneOctaveCenterFrequencies[index], FS, 3)) {
            double[] y = this.filter(this.getB(), this.getA(), normalizedValues);
            AudioRecording audioRecording = new AudioRecording(record.getContext(),MyUtils.denormalize(y, Short.MIN_VALUE, Short.MAX_VALUE));
            if(audioRecording.prepareRecording())
                return audioRecording;
            else return null;
        } else {
            Log.e(Filter.class.getName(), this.oneOctaveCenterFrequencies[index] + "-Fc-band" + " skipped, " + "bad" + " filter design.");
            return null;
        }
    }
    /**
     * Short-list counterpart of octaveFilterBank(record, index); returns null when the design is
     * rejected.
     */
    public ArrayList<Short> octaveFilterBankEss(ArrayList<Short> record,int index) {
        float[] normalizedValues = MyUtils.normalize(record, Short.MIN_VALUE, Short.MAX_VALUE);
        if (octdsgn(this.oneOctaveCenterFrequencies[index], FS, 3)) {
            double[] y = this.filter(this.getB(), this.getA(), normalizedValues);
            return MyUtils.denormalize(y, Short.MIN_VALUE, Short.MAX_VALUE);
        } else {
            Log.e(Filter.class.getName(), this.oneOctaveCenterFrequencies[index] + "-Fc-band" + " skipped, " + "bad" + " filter design.");
            return null;
        }
    }

}
