/*
 * Computes a radix-2 discrete Fourier transform, forward or inverse, of a complex signal given as
 * separate real and imaginary arrays. Butterflies run in place on copies of the input, bit
 * reversal then puts the bins back in natural order, and the result is returned interleaved as re,
 * im pairs scaled by 1/sqrt(n).
 */
package it.elsaza.apmcore.sweep;

public class FftBase {

    public static double[] fft(double[] real, double[] img, boolean IS_FORWARD_FFT)  {
        int pow2;
        int nElement = real.length;

        // Check for input errors

        pow2 = (int) (Math.log(nElement) / Math.log(2));
        // Other lengths get null: 6 gives log2 about 2.58, so pow2 is 2 and the difference is
        // nonzero.
        if(pow2 - (Math.log(nElement) / Math.log(2) )!= 0){
            System.out.println("The number of elements is not a power of 2.");
            return null;
        }
        int halfNElement  =  nElement / 2;
        int shift = pow2 - 1;


        double[] fftReal = new double[nElement];
        double[] fftImag = new double[nElement];

        double z;
        // Forward and inverse differ only in the sign of the twiddle angle.
        if(IS_FORWARD_FFT)
            z = -2.0 * Math.PI; // Forward FFT
        else
            z = 2.0 * Math.PI;  // Inverse FFT

        // FFT calculation
        // Copy the data to work arrays
        for (int i=0; i < nElement; ++i)  {
            fftReal[i] = real[i];
            fftImag[i] = img[i];
        }
        int p, t, n;
        double m;
        // FFT loop (3 nested)
        double sinus, cosinus;
        for (int k=1; k <= pow2; k++) {
            // i also advances inside the j loop, so each block handles halfNElement pairs (i,
            // i+halfNElement) and the outer step skips the partner block; for n=4 the first stage
            // pairs 0-2 and 1-3, the second 0-1 and 2-3.
            for (int i=0; i < nElement; i+=halfNElement) {
                for (int j=1; j <= halfNElement; j++) {
                    p = i >> shift;  // p = i / 2^shift
                    t = bitreverseReference(p, pow2);
                    m = (z * t) / nElement;
                    cosinus = Math.cos(m);
                    sinus = Math.sin(m);
                    // Calculate FFT
                    n = i + halfNElement;
                    final double tempReal = (fftReal[n] * cosinus) + (fftImag[n] * sinus);
                    final double tempImag = (fftImag[n] * cosinus) - (fftReal[n] * sinus);
                    fftReal[n] = fftReal[i] - tempReal;
                    fftImag[n] = fftImag[i] - tempImag;
                    fftReal[i] += tempReal;
                    fftImag[i] += tempImag;
                    i++;
                }
            }
            shift--;
            halfNElement /= 2;
        }

        // Do the bit reverse
        for (int i=0; i< nElement; i++) {
            t = bitreverseReference(i, pow2);
            if (t > i) {
                final double tempReal = fftReal[i];
                final double tempImag = fftImag[i];
                fftReal[i] = fftReal[t];
                fftImag[i] = fftImag[t];
                fftReal[t] = tempReal;
                fftImag[t] = tempImag;

            }
        }




        double[] fft_output = new double[nElement * 2];
        // Applying this in both directions gives a forward-then-inverse pair a combined factor of
        // 1/n.
        double denom = 1 / Math.sqrt(nElement);

        for(int i = 0; i < nElement *2; i+=2){ // Normalizing the output
            fft_output[i] = fftReal[i/2] * denom;
            fft_output[i+1] = fftImag[i/2] * denom;
        }

        return fft_output;
    }

    /**
     * Reverses the low nu bits of j, e.g. j=1 with nu=3 gives 4 (001 to 100).
     */
    private static int bitreverseReference(int j, int nu) {
        int j2;
        int j1 = j;
        int k = 0;
        for (int i=1; i <= nu; i++) {
            j2 = j1/2;
            k = 2*k + j1 - 2 * j2;
            j1 = j2;
        }
        return k;
    }


}
