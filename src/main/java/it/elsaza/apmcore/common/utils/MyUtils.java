package it.elsaza.apmcore.common.utils;

import android.os.Build;

import it.elsaza.apmcore.sweep.Complex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Some common signal processing functions
 *
 */
public class MyUtils {

    public static final float[] EMPTY_FLOAT_ARRAY = new float[0];
    public static final Float[] EMPTY_FLOAT_OBJECT_ARRAY = new Float[0];
    public static final double[] EMPTY_DOUBLE_ARRAY = new double[0];
    public static final Double[] EMPTY_DOUBLE_OBJECT_ARRAY = new Double[0];

    /**
     * Starts with manufacturer name, followed by model name without repeating manufacturer name. </br>
     * Capitalizes names and replaces spaces with the character '_'.
     *
     * @return the actual device name
     */
    public static String getDeviceName() {
        // Spaces become underscores before the prefix test, so a model that begins with the
        // manufacturer name as it stands is returned alone instead of repeating that name.
        String manufacturer = Build.MANUFACTURER.replaceAll(" ", "_");
        String model = Build.MODEL.replaceAll(" ", "_");
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            // Only the manufacturer part is capitalized here; the model keeps its original case
            // after the joining underscore.
            return capitalize(manufacturer) + "_" + model;
        }
    }

    /**
     * Capitalizes a String changing its first character to upper case.<br>
     * If the first character is already upper case then the String is returned unchanged.
     *
     * @param str the original string.
     * @return the capitalized String.
     */
    private static String capitalize(String str) {
        // Null and empty input both give an empty string, so getDeviceName never receives null
        // from this helper.
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Returns the values sorted.
     * <p>
     * The method uses the classical quick sort method.
     * </p>
     *
     * @param tab values to sort.
     * @return values sorted.
     */
    public static float[] sort(float[] tab) {
        // Sorts in place and returns the same array, not a copy. An empty array gives hi = -1, and
        // partition then reads array[-1] and throws.
        quickSort(tab, 0, tab.length - 1);
        return tab;
    }

    /**
     * Sort an array using the classical quick sort method.
     *
     * @param array the table to sort.
     * @param lo    the minimum index.
     * @param hi    the maximum index.
     */
    private static void quickSort(float[] array, int lo, int hi) {
        // Hoare-style split: the left part is [lo, index-1] and the right part is [index, hi].
        // Each side recurses only when it holds more than one element.
        int index = partition(array, lo, hi);
        if (lo < index - 1) {
            quickSort(array, lo, index - 1);
        }
        if (index < hi) {
            quickSort(array, index, hi);
        }
    }

    /**
     * This method takes the middle element as pivot and swaps elements so that
     * smaller ones end up to the left of the pivot and greater ones to the right.
     * <p>
     * It is used in quick sort.
     * </p>
     *
     * @param array the table to sort.
     * @param lo    the minimum index.
     * @param hi    the maximum index.
     * @return the index where the right partition starts.
     */
    private static int partition(float[] array, int lo, int hi) {
        int i = lo;
        int j = hi;
        // The pivot is the middle element, read before any swap. The scans stop on values equal to
        // the pivot, so runs of equal values are still split and the recursion still ends.
        float pivot = array[(lo + hi) / 2];

        while (i <= j) {
            // These scans stop at the pivot value, so they cannot run past the range. NaN values
            // never compare true, though, and can leave the order undefined.
            while (array[i] < pivot) {
                i++;
            }
            while (array[j] > pivot) {
                j--;
            }

            // Elements equal to the pivot are swapped too, and both indices move past them. This
            // keeps the loop from stalling when i and j meet on equal values.
            if (i <= j) {
                float tmp = array[i];
                array[i] = array[j];
                array[j] = tmp;
                i++;
                j--;
            }
        }

        // After the loop j < i, so i is where the right partition starts. For example, [3,1,2]
        // with lo=0 and hi=2 uses pivot 1 and returns 1.
        return i;
    }

    /**
     *
     * Compute bottom and upper bound of input function and sample index where bound has been
     * found. Index 0 and 1 represent min and max values, respectively, while index 2 and 3
     * represent rispective samples
     *
     * @param array input values
     * @return size-4 array of bounds and samples
     */
    public static float[] getBounds(float[] array) {
        int width = array.length;
        float min = array[0];
        float max = array[0];
        // The indices are stored as float so that the whole result fits one float array. Above
        // 2^24 samples, indices can no longer be held exactly.
        float index_min = 0;
        float index_max = 0;

        // Only strict comparisons update the bounds, so the first occurrence of each extreme wins.
        // Element 0 seeds both bounds, and an empty array throws on array[0].
        for (int i = 0; i < width; i++) {
            if (array[i] > max) {
                max = array[i];
                index_max = i;
            } else if (array[i] < min) {
                min = array[i];
                index_min = i;
            }
        }
        return new float[]{min, max, index_min, index_max};
    }

    /**
     * Compute bottom and upper bound of input function and sample index where bound has been
     * found. Index 0 and 1 represent min and max values, respectively, while index 2 and 3
     * represent rispective samples
     *
     * @param array input values
     * @return size-4 array of bounds and samples
     */
    public static float[] getBounds(Float[] array) {
        int width = array.length;
        // Each Float is unboxed here and in the loop, so a null element throws a
        // NullPointerException.
        float min = array[0];
        float max = array[0];
        float index_min = 0;
        float index_max = 0;

        for (int i = 0; i < width; i++) {
            if (array[i] > max) {
                max = array[i];
                index_max = i;
            } else if (array[i] < min) {
                min = array[i];
                index_min = i;
            }
        }
        return new float[]{min, max, index_min, index_max};
    }

    /**
     *
     * Compute bottom and upper bound of input function and sample index where bound has been
     * found. Index 0 and 1 represent min and max values, respectively, while index 2 and 3
     * represent rispective samples. <br></br><br>
     * This method is the same as getBounds(float[] array) but tracking bounds in reversed order in
     * order to track the last max and min occurrences rather than the first ones.
     *
     * @param array input values
     * @return size-4 array of bounds and samples
     */
    public static float[] getBoundsI(float[] array) {
        int width = array.length;
        float min = array[0];
        float max = array[0];
        float index_min = 0;
        float index_max = 0;

        // The loop stops at i > 0, so element 0 is only the seed. If element 0 is an extreme that
        // also occurs later, the later index is reported; otherwise its index stays 0.
        for (int i = (width - 1); i > 0; i--) {
            // A strict comparison during a backward scan keeps the highest index among equal
            // extremes. For example, [1,5,5] gives index_max 2.
            if (array[i] > max) {
                max = array[i];
                index_max = i;
            } else if (array[i] < min) {
                min = array[i];
                index_min = i;
            }
        }
        return new float[]{min, max, index_min, index_max};
    }

    /**
     *
     * Compute bottom and upper bound of input function and sample index where bound has been
     * found. Index 0 and 1 represent min and max values, respectively, while index 2 and 3
     * represent rispective samples
     *
     * @param array input values
     * @return size-4 array of bounds and samples
     */
    public static float[] getBounds(short[] array) {
        int width = array.length;
        float min = array[0];
        float max = array[0];
        float index_min = 0;
        float index_max = 0;

        for (int i = 0; i < width; i++) {
            if (array[i] > max) {
                max = array[i];
                index_max = i;
            } else if (array[i] < min) {
                min = array[i];
                index_min = i;
            }
        }

        return new float[]{min, max, index_min, index_max};
    }

    /**
     * Array bounds (min and max) and their sample indexes.
     *
     * @param s input array list of shorts
     * @return size-4 float array for bounds and their indexes
     */
    public static float[] getBounds(ArrayList<Short> s) {
        // Each Short is unboxed, so a null entry throws. An empty list throws
        // IndexOutOfBoundsException.
        float min = s.get(0);
        float max = s.get(0);
        float index_min = 0;
        float index_max = 0;

        for (int i = 0; i < s.size(); i++) {
            if (s.get(i) > max) {
                max = s.get(i);
                index_max = i;
            } else if (s.get(i) < min) {
                min = s.get(i);
                index_min = i;
            }
        }

        return new float[]{min, max, index_min, index_max};
    }

    /**
     * Remove one occurrence of minimum and maximum value form input array.
     * Array size is reduced by 2.
     *
     * @param array raw array of reflections
     * @return array without outliers
     */
    public static float[] removeOutliers(float[] array) {
        float[] b = MyUtils.getBounds(array);
        float minIndex = b[2];
        // When min and max share one index, as with a constant array, the next element is
        // skipped as the maximum, so two elements are always removed.
        float maxIndex = b[3] == minIndex ? minIndex + 1 : b[3];
        // The output is always two shorter, which needs at least two elements.
        float[] out = new float[array.length - 2];

        for (int i = 0, k = 0; i < array.length; i++) {
            // Comparing an int index with a float index works exactly only while indices stay
            // below 2^24.
            if (i != minIndex && i != maxIndex) {
                out[k++] = array[i];
            }
        }
        return out;
    }

    /**
     * Normalize input array.
     *
     * @param array input array to normalize
     * @param min min value in the range to normalize (negative).
     * @param max max value in the range to normalize.
     * @return normalized output array
     */
    public static float[] normalize(ArrayList<Short> array, int min, int max) {
        int size = array.size();
        float[] out = new float[size];
        // Negative samples are scaled by |min| and the others by |max|, so the full asymmetric
        // 16-bit range maps onto [-1, 1]. For example, -32768 / 32768 gives -1, and 32767 / 32767
        // gives 1.
        int absMin = Math.abs(min);
        int absMax = Math.abs(max);

        for (int i = 0; i < size; i++) {
            float in = array.get(i);
            if (in < 0) {
                // With min = 0 this float division gives -Infinity rather than throwing.
                out[i] = in / absMin;
            } else {
                out[i] = in / absMax;
            }
        }
        return out;
    }

    /**
     * De-normalize input array.
     *
     * @param array   normalized array.
     * @param min     min value in the range to normalize (negative).
     * @param max     max value in the range to normalize.
     * @return denormalized output array.
     */
    public static ArrayList<Short> denormalize(double[] array, int min, int max) {
        int size = array.length;
        ArrayList<Short> out = new ArrayList<>();
        int absMin = Math.abs(min);
        int absMax = Math.abs(max);

        for (int i = 0; i < size; i++) {
            float in = (float) array[i];
            if (in < 0) {
                // The product is rounded and then cast to short without clamping. A value outside
                // [-1, 1] wraps around; for example, 1.01 * 32767 rounds to 33095, which becomes
                // -32441.
                out.add((short) Math.round(in * absMin));
            } else {
                out.add((short) Math.round(in * absMax));
            }
        }
        // The list is built with default capacity and trimmed to its final size.
        out.trimToSize();
        return out;
    }

    /**
     * De-normalize input array.
     *
     * @param array   normalized array.
     * @param min     min value in the range to normalize (negative).
     * @param max     max value in the range to normalize.
     * @return denormalized output array.
     */
    public static ArrayList<Short> denormalize(float[] array, int min, int max) {
        int size = array.length;
        ArrayList<Short> out = new ArrayList<>();
        int absMin = Math.abs(min);
        int absMax = Math.abs(max);

        for (int i = 0; i < size; i++) {
            float in = array[i];
            if (in < 0) {
                out.add((short) Math.round(in * absMin));
            } else {
                out.add((short) Math.round(in * absMax));
            }
        }
        out.trimToSize();
        return out;
    }

    /**
     * De-normalize value.
     *
     * @param val in
     * @param min min value in the range to normalize (negative).
     * @param max max value in the range to normalize.
     * @return denormalized value.
     */
    public static short denormalize(float val, int min, int max) {
        int absMin = Math.abs(min);
        int absMax = Math.abs(max);
        if (val < 0) {
            return (short) Math.round(val * absMin);
        } else {
            return (short) Math.round(val * absMax);
        }
    }

    /**
     * Normalize input array.
     *
     * @param array   input array to normalize
     * @param min min value in the range to normalize (negative).
     * @param max max value in the range to normalize.
     * @return normalized output array.
     */
    public static float[] normalize(short[] array, int min, int max) {
        int size = array.length;
        float[] out = new float[size];
        int absMin = Math.abs(min);
        int absMax = Math.abs(max);

        for (int i = 0; i < size; i++) {
            float in = array[i];
            if (in < 0) {
                out[i] = in / absMin;
            } else {
                out[i] = in / absMax;
            }
        }
        return out;
    }

    /**
     * Normalize input values using input max and min ranges.
     *
     * @param array input array to normalize.
     * @param min   min value in the range to normalize (negative).
     * @param max   max value in the range to normalize.
     * @return normalized output array.
     */
    public static float[] normalize(float[] array, float min, float max) {
        int size = array.length;
        float[] out = new float[size];
        float absMin = Math.abs(min);
        float absMax = Math.abs(max);

        for (int i = 0; i < size; i++) {
            float in = array[i];
            if (in < 0) {
                out[i] = in / absMin;
            } else {
                out[i] = in / absMax;
            }
        }
        return out;
    }

    /**
     * Normalize input values using input array max and min values.
     *
     * @param array input array to normalize.
     * @return normalized output array.
     */
    public static float[] normalize(float[] array) {
        int size = array.length;
        float[] out = new float[size];
        // The scale comes from the array's own extremes, so the largest positive sample maps to 1
        // and the most negative to -1. If all samples are positive, bounds[0] is positive and is
        // never used.
        float[] bounds = MyUtils.getBounds(array);
        float absMin = Math.abs(bounds[0]);
        float absMax = Math.abs(bounds[1]);

        for (int i = 0; i < size; i++) {
            float in = array[i];
            if (in < 0) {
                // If the minimum is 0, absMin is 0, but no negative sample exists then, so this
                // branch does not divide by zero.
                out[i] = in / absMin;
            } else {
                out[i] = in / absMax;
            }
        }
        return out;
    }

    /**
     * Normalize input array using input array max and min values.
     *
     * @param array input array to normalize.
     * @return normalized output array.
     */
    public static float[] normalize(ArrayList<Short> array) {
        int size = array.size();
        float[] out = new float[size];
        float[] bounds = MyUtils.getBounds(array);
        float absMin = Math.abs(bounds[0]);
        float absMax = Math.abs(bounds[1]);

        for (int i = 0; i < size; i++) {
            float in = array.get(i);
            if (in < 0) {
                out[i] = in / absMin;
            } else {
                out[i] = in / absMax;
            }
        }
        return out;
    }

    /**
     * Square input sample-per-sample.
     *
     * @param v Signal chunk.
     * @return Signal square.
     */
    public static float[] square(ArrayList<Short> v) {
        float[] out = new float[v.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (float) Math.pow(v.get(i), 2d);
        }
        return out;
    }

    /**
     * Square input sample-per-sample.
     *
     * @param v Signal chunk.
     * @return Signal square.
     */
    public static float[] square(float[] v) {
        float[] out = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (float) Math.pow(v[i], 2d);
        }
        return out;
    }

    /**
     * Write a data array to a log file.
     *
     * @param array    float array to log
     * @param filename log file name (it appends _data.txt to it).
     */
    public static void writeDataOnFile(float[] array, String filename) {
        // The suffix is always appended, and FileWriter truncates any existing file of that name.
        String path = filename + "_data.txt";
        File file = new File(path);
        try (FileWriter fw = new FileWriter(file); BufferedWriter bw = new BufferedWriter(fw)) {

            for (int i = 0; i < array.length; i++) {
                // Each value is boxed so that Float.toString gives its text form, one sample per
                // line.
                Float sample = array[i];
                bw.write(sample.toString() + "\n");
            }
            //Closing BufferedWriter stream
            bw.close();
        } catch (Exception e) {
            // Write failures are only printed, and the caller cannot see them. The writers are
            // closed on every path.
            e.printStackTrace();
        }
    }

    /**
     * Return input signal/s with respect to dBFS unit.
     *
     * @param signal input signal.
     * @param fs     signal reference value.
     * @param k      constant factor (10-20).
     * @return signal with respect to dBFS unit.
     */
    public static float[] todBfs(float[] signal, float fs, int k) {
        float[] out;
        out = new float[signal.length];

        for (int i = 0; i < signal.length; i++) {
            // A zero sample gives log10(0), which is -Infinity in the output rather than an
            // exception. Use k = 20 for amplitudes and k = 10 for powers.
            out[i] = (float) (k * Math.log10(Math.abs(signal[i]) / fs));
        }
        return out;
    }

    /**
     * Return input signal/s with respect to dBFS unit auto referenced at signal max.
     *
     * @param signal input signal.
     * @param k      constant factor (10-20).
     * @return signal with respect to dBFS unit.
     */
    public static float[] todBfs(float[] signal, int k) {
        float[] out;
        out = new float[signal.length];
        // The reference is the array's maximum, so that sample maps to 0 dB. If the maximum is 0
        // or negative, the division gives Infinity or NaN.
        float fs = MyUtils.getBounds(signal)[1];
        for (int i = 0; i < signal.length; i++) {
            out[i] = (float) (k * Math.log10(Math.abs(signal[i]) / fs));
        }
        return out;
    }

    /**
     * Return input signal/s with respect to dBFS unit auto referenced at 32768.
     *
     * @param signal input signal.
     * @param k      constant factor (10-20).
     * @return signal with respect to dBFS unit.
     */
    public static float todBfs(float signal, int k) {
        float out;
        // The reference is 32768, the magnitude of the 16-bit minimum. For example, 16384 with k =
        // 20 gives about -6.02.
        out = (float) (k * Math.log10(Math.abs(signal) / 32768f));

        return out;
    }

    /**
     * Extract a subarray starting from an index.
     *
     * @param array    input array.
     * @param from  first index of the subarray.
     * @param n end index of the subarray (exclusive).
     * @return the subarray.
     */
    public static double[] subarray(double[] array, int from, int n) {
        if (array == null) {
            return null;
        }

        if (from < 0) {
            from = 0;
        }
        // Out-of-range bounds are clamped rather than rejected, so from = -3 and n = 100 on a
        // length-10 array copy all 10 values.
        if (n > array.length) {
            n = array.length;
        }

        int newSize = n - from;
        if (newSize <= 0) {
            // Empty results return a shared constant of length 0, so callers cannot tell them
            // apart by identity.
            return EMPTY_DOUBLE_ARRAY;
        }

        double[] subarray = new double[newSize];
        // This is a shallow copy of the doubles. A from value past the end has already returned
        // empty through newSize <= 0.
        System.arraycopy(array, from, subarray, 0, newSize);

        return subarray;
    }

    /**
     * Extract a subarray starting from an index.
     *
     * @param array    input array.
     * @param from  first index of the subarray.
     * @param n end index of the subarray (exclusive).
     * @return the subarray.
     */
    public static float[] subarray(float[] array, int from, int n) {
        if (array == null) {
            return null;
        }

        if (from < 0) {
            from = 0;
        }
        if (n > array.length) {
            n = array.length;
        }

        int newSize = n - from;
        if (newSize <= 0) {
            return EMPTY_FLOAT_ARRAY;
        }

        float[] subarray = new float[newSize];
        System.arraycopy(array, from, subarray, 0, newSize);

        return subarray;
    }

    /**
     * Extract a subarray starting from an index.
     *
     * @param array    input array.
     * @param from  first index of the subarray.
     * @param n end index of the subarray (exclusive).
     * @return the subarray.
     */
    public static Complex[] subarray(Complex[] array, int from, int n) {
        if (array == null) {
            return null;
        }

        if (from < 0) {
            from = 0;
        }
        if (n > array.length) {
            n = array.length;
        }

        int newSize = n - from;
        if (newSize <= 0) {
            // Unlike the primitive overloads, an empty range here returns null, so callers must
            // check for null.
            return null;
        }

        Complex[] subarray = new Complex[newSize];
        for (int i = 0; i < newSize; i++) {
            // These placeholders are overwritten at once by arraycopy, which copies references.
            // The subarray therefore shares Complex objects with the source.
            subarray[i] = new Complex(0, 0);
        }
        System.arraycopy(array, from, subarray, 0, newSize);

        return subarray;
    }

    /**
     * Calculate signal power in db unit.
     *
     * @param s input signal.
     * @return array containing results.
     */
    public static float[] signalPowerIndB(ArrayList<Short> s) {
        // This pipeline maps 16-bit samples to [-1, 1], squares them, and takes 10*log10 of the
        // squares with reference 1. The result is per-sample power in dBFS, and silence gives
        // -Infinity.
        return todBfs(square(normalize(s, Short.MIN_VALUE, Short.MAX_VALUE)), 1, 10);
    }

    /**
     * Return the RMS level of the signal.
     *
     * @param signal input signal.
     * @return signal RMS value.
     */
    public static float RMS(float[] signal) {
        float rms = 0f;
        for (int i = 0; i < signal.length; i++) {
            // This float accumulator loses precision on long signals. An empty array gives 0/0,
            // which is NaN.
            rms += signal[i] * signal[i];
        }
        return (float) Math.sqrt(rms / signal.length);
    }

    /**
     * Return the RMS level of the signal.
     *
     * @param signal input signal.
     * @return signal RMS value.
     */
    public static float RMS(List<Short> signal) {
        float rms = 0f;
        for (int i = 0; i < signal.size(); i++) {
            // The product of two shorts is computed in int, so -32768 * -32768 does not overflow
            // before it is added.
            rms += signal.get(i) * signal.get(i);
        }
        return (float) Math.sqrt(rms / signal.size());
    }

    /**
     * Compute the rectified time-integrated value of the signal.
     *
     * @param v the signal.
     * @return integration value.
     */
    public static int integrate(ArrayList<Short> v) {
        int integral = 0;
        for (int i = 0; i < v.size(); i++) {
            // An int accumulator overflows after about 65,536 full-scale samples, since each
            // sample adds up to 32768.
            integral += Math.abs(v.get(i));
        }
        return integral;
    }

    /**
     * Save to log file.
     *
     * @param logs  log messages to save.
     * @param title log file name.
     * @return true if the log has been saved, false otherwise.
     */
    public static boolean saveLog(ArrayList<String> logs, String title) {
        title = title + ".txt";
        try {
            // The FileWriter is opened in append mode, so repeated calls add to the same ".txt"
            // file. On an exception the writer is not closed, and the method returns false.
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(title, true)));
            for (int a = 0; a < logs.size(); a++) {
                out.println(logs.get(a));
            }
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
