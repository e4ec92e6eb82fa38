/*
 * Builds a digital Butterworth band-pass filter of the given order and hands its coefficients to
 * Filter. The constructor computes the denominator with butterDenC, trims it to 2*order+1 values,
 * and passes it to butterNumC, which scales a binomial numerator. The finished numerator and
 * denominator go to setCoefficients. The cut frequencies enter the trigonometry as fractions of
 * the Nyquist frequency, where 1.0 maps to angle π/2. The cut fields are stored only when Filter
 * reports a valid order.
 */
package it.elsaza.apmcore.common.engine;

import it.elsaza.apmcore.common.utils.MyUtils;

/**
 * ********************************
 * Implementation of Butterworth band-pass filter
 * <b>
 * It is a n order filter with edge frequency's attenuation of 3 dB
 * Butterworth filter has maximally flat frequency response in the pass-band.
 * Cut off frequency means the frequency at which gain is -3db i.e. 0.707
 * times pass band value.
 */
public class ButterworthFilter extends Filter {


    // frequency cuts
    private double lowFreqCut;
    /**
     * Both cuts stay 0 if setCoefficients leaves the order at -1.
     */
    private double highFreqCut;

    // properties
    public double getLowFreqCut() {
        return lowFreqCut;
    }

    public double getHighFreqCut() {
        return highFreqCut;
    }

    public ButterworthFilter(int order, double lowFreqCut, double highFreqCut) {
        double[] bc = butterDenC(order, lowFreqCut, highFreqCut);
        // butterDenC returns a 4*order array, and only the leading entries are real denominator
        // coefficients. The bounds 0 and 2*order+1 give the length that butterNumC and
        // setCoefficients work with.
        double[] ac = MyUtils.subarray(bc, 0, ((order * 2) + 1));
        double[] bcf = butterNumC(order, lowFreqCut, highFreqCut, ac);
        super.setCoefficients(bcf, ac, order);
        // Filter signals a rejected coefficient set with order -1; in that case the cuts are not
        // recorded.
        if (super.getOrder() == -1) {
            System.out.println("\nError while creating Butterworth Filter!");
        } else {
            this.lowFreqCut = lowFreqCut;
            this.highFreqCut = highFreqCut;
        }
    }

    /**
     * Builds one complex second-order section per pole pair. Pzeros holds each section's constant
     * term and denCoefs its linear term, both stored as (real, imag) pairs. All sections are then
     * multiplied into one polynomial.
     */
    private double[] butterDenC(int order, double f1, double f2) {
        double angl1, cp, cs, sn, r, c2;
        double[] Pzeros = new double[2 * order];
        double[] denCoefs = new double[2 * order];

        /* Calculate preliminary variables. */
        cp = Math.cos(Math.PI * (f1 + f2) / 2.0);
        angl1 = Math.PI * (f2 - f1) / 2.0;
        sn = Math.sin(angl1);
        cs = Math.cos(angl1);
        r = 2.0 * sn * cs;
        c2 = 2.0 * cs * cs - 1.0;

        /* Loop to design all the second order sections. */
        for (int h = 0; h < order; h++) {
            // Index hr holds the real part and hi the imaginary part of section h.
            int hr = 2 * h;
            int hi = hr + 1;
            /* Compute transform plane complex conjugate pole angles. */
            angl1 = (2 * h + 1) * (Math.PI) / (2 * order);
            double a = 1.0 + r * Math.sin(angl1);

            /* Quadratic coefficients of the section. */
            Pzeros[hr] = c2 / a;
            Pzeros[hi] = r * Math.cos(angl1) / a;
            /* Linear coefficients of the section. */
            double gain = -2.0 * cp;
            denCoefs[hr] = (cs + Math.sin(angl1) * sn) * gain / a;
            denCoefs[hi] = gain * sn * Math.cos(angl1) / a;
        }
        // The product holds the coefficients of z^1 to z^2n. Degree d sits at index 2(d-1): real
        // part first, then imaginary.
        denCoefs = trinomialMultiply(order, denCoefs, Pzeros);
        // The z^1 real part moves to slot 1 before slot 0 is overwritten with the leading 1.0; the
        // z^2 real part is already at index 2.
        denCoefs[1] = denCoefs[0];
        denCoefs[0] = 1.0;
        // Each step copies the real part of degree i from index 2i-2 into slot i. Because 2i-2 > i
        // for i ≥ 3, the loop reads a slot before any later step overwrites it; for example, i=3
        // reads 4 and i=4 reads 6. The imaginary parts are dropped.
        for (int i = 3; i <= 2 * order; i++) {
            denCoefs[i] = denCoefs[2 * i - 2];
        }
        return denCoefs;
    }

    /**
     * Multiplies the trinomials 1 + b_i z + c_i z^2 with complex coefficients, keeping the product
     * in place in tmp. The leading 1 is implicit, and degree d is stored at index 2(d-1).
     */
    private double[] trinomialMultiply(int order, double[] b, double[] c) {
        double[] tmp = new double[4 * order];

        // The first section is copied in directly as degree 1 (from b) and degree 2 (from c).
        tmp[2] = c[0];
        tmp[3] = c[1];
        tmp[0] = b[0];
        tmp[1] = b[1];
        for (int i = 1; i < order; i++) {
            int bi = 2 * i;
            // ti is the new top degree 2i+2, which equals c_i times the old top degree 2i stored
            // at tm.
            int ti = 2 * (bi + 1);
            int tm = 2 * (bi - 1);
            tmp[ti] += (c[bi] * tmp[tm] - c[bi + 1] * tmp[tm + 1]);
            tmp[ti + 1] += c[bi] * tmp[tm + 1] + c[bi + 1] * tmp[tm];
            // Degrees from 2i+1 down to 3 each gain b_i times the old degree j plus c_i times the
            // old degree j-1. Running downward keeps those older terms unchanged until they have
            // been read.
            for (int j = bi; j > 1; j--) {
                int tj = 2 * j;
                int ai = 2 * (j - 1);
                int am = ai + 1;
                int bim2 = 2 * (j - 2);
                int bm2 = bim2 + 1;
                tmp[tj] += (b[bi] * tmp[ai] - b[bi + 1] * tmp[am] + c[bi] * tmp[bim2] - c[bi + 1] * tmp[bm2]);
                tmp[tj + 1] += (b[bi] * tmp[am] + b[bi + 1] * tmp[ai] + c[bi] * tmp[bm2] + c[bi + 1] * tmp[bim2]);
            }
            // Degree 2 uses the implicit constant 1 for the c_i term, and degree 1 then simply
            // adds b_i.
            tmp[2] += b[bi] * tmp[0] - b[bi + 1] * tmp[1] + c[bi];
            tmp[3] += b[bi] * tmp[1] + b[bi + 1] * tmp[0] + c[bi + 1];
            tmp[0] += b[bi];
            tmp[1] += b[bi + 1];
        }
        return tmp;
    }

    private double[] butterNumC(int order, double f1, double f2, double[] denC) {
        double[] mcoefs = new double[2 * order + 1];
        double[] dmul = new double[2 * order + 1];
        double[] freqs = new double[2 * order + 1];

        for (int z = 0; z < freqs.length; z++) {
            freqs[z] = z;
        }
        double[] kern = new double[2 * order + 1];
        /* Start from the high-pass coefficients, interleaved with zeros. */
        double[] coefs = computeHP(order);
        // Places the high-pass coefficients at even indices with zeros between them. For order 4
        // this gives [-1,0,4,0,-6,0,4,0,-1].
        for (int i = 0; i < order; i++) {
            int ti = i * 2;
            kern[ti] = coefs[i];
            kern[ti + 1] = 0.0;
        }
        kern[2 * order] = coefs[order];
        // Both edges are prewarped with tan. theta is the digital angle of their geometric mean,
        // the band's center.
        double[] warped = {4.0 * Math.tan(Math.PI * f1 / 2.0), 4.0 * Math.tan(Math.PI * f2 / 2.0)};
        double theta = 2.0 * Math.atan2(Math.sqrt(warped[0] * warped[1]), 4.0);
        for (int j = 0; j < dmul.length; j++) {
            dmul[j] = Math.cos(freqs[j] * theta);
        }
        double num = 0.0, den = 0.0;
        // Takes cosine-weighted sums of the numerator and denominator at theta; freqs is just the
        // index k.
        for (int k = 0; k < dmul.length; k++) {
            num += dmul[k] * kern[k];
            den += dmul[k] * denC[k];
        }
        // Scales every numerator term by den/num so that the numerator's cosine sum at theta
        // equals the denominator's.
        for (int i = 0; i < dmul.length; i++) {
            mcoefs[i] = kern[i] * den / num;
        }
        return mcoefs;
    }

    private double[] computeHP(int order) {
        double[] mCoefs = computeLP(order);
        for (int i = 0; i <= order; i++) {
            // Negates every even-index coefficient, so order 4 turns [1,4,6,4,1] into
            // [-1,4,-6,4,-1].
            if (i % 2 == 0) {
                mCoefs[i] = -mCoefs[i];
            }
        }
        return mCoefs;
    }

    /**
     * Returns the binomial coefficients C(order,i), for example [1,5,10,10,5,1] for order 5. Order
     * must be at least 1, since mc[1] is always written.
     */
    private double[] computeLP(int order) {
        double[] mc = new double[order + 1];
        int m = order / 2;
        mc[0] = 1.0;
        mc[1] = order;
        // Each value follows from the previous one as mc[i-1]*(order-i+1)/i and is mirrored to
        // index j. For order 5 with i=2, this gives 5*4/2=10, written at indices 2 and 3.
        for (int i = 2, j = order - 2; i <= m; i++, j--) {
            mc[i] = ((order - i + 1) * mc[i - 1]) / i;
            mc[j] = mc[i];
        }
        // Fills the two outer entries on the high end, which the loop never reaches.
        mc[order - 1] = mc[1];
        mc[order] = mc[0];
        return mc;
    }
}
