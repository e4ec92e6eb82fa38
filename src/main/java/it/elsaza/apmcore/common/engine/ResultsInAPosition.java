package it.elsaza.apmcore.common.engine;

import java.io.Serializable;

/**
 * Stores running sums and counts for each parameter and band. Index 0 is the unfiltered recording
 * and index i is centerFrequencies[i]. Means are only computed when read.
 */
public class ResultsInAPosition implements Serializable {

    public enum Parameter{EDT, T20, T30, C50, C80, D50, D80}

    private static final long serialVersionUID = 3L;
    private Float[] EDTs;                   // Early Decay Time (EDT)
    private Float[] t20s;
    private Float[] t30s;
    private Float[] c50s;
    private Float[] c80s;
    private Float[] d50s;
    private Float[] d80s;
    private Float[] t20validations;         // Number of values summed in t20s
    private Float[] t30validations;         // Number of values summed in t30s
    private Float[] EDTvalidations;
    private Float[] c50validations;
    private Float[] c80validations;
    private Float[] d50validations;
    private Float[] d80validations;
    /**
     * Always one longer than the frequency array passed to the constructor.
     */
    private Float[] centerFrequencies;      // The first value 0.0Hz stands for the unfiltered recording.
    private int totalNumberOfHandclaps;
    private Float tMid;

    private boolean isValid;

    public int getTotalNumberOfHandclaps() {
        return totalNumberOfHandclaps;
    }
    public Float[] getEDTs() {
        return EDTs;
    }
    public Float[] getT20s() {
        return t20s;
    }
    public Float[] getT30s() {
        return t30s;
    }
    public Float[] getC50s() {
        return c50s;
    }
    public Float[] getC80s() {
        return c80s;
    }
    public Float[] getD50s() {
        return d50s;
    }
    public Float[] getD80s() {
        return d80s;
    }
    public Float[] getEDTvalidations() {
        return EDTvalidations;
    }
    public Float[] getT20validations() {
        return t20validations;
    }
    public Float[] getT30validations() {
        return t30validations;
    }
    public Float[] getC50validations() {
        return c50validations;
    }
    public Float[] getC80validations() {
        return c80validations;
    }
    public Float[] getD50validations() {
        return d50validations;
    }
    public Float[] getD80validations() {
        return d80validations;
    }

    public void setTotalNumberOfHandclaps(int totalNumberOfHandclaps) {
        this.totalNumberOfHandclaps = totalNumberOfHandclaps;
    }

    /**
     * A zero sum is reported as 0 rather than divided, which avoids 0/0 = NaN when the band has no
     * valid values. A band whose values sum to exactly 0 also reads as 0.
     */
    public Float[] getMeanEDTs() {
        // Obtain the mean EDTs using sum (this.EDTs) and number of sums (this.EDTvalidations) for the same frequency band
        Float[] retV = new Float[this.EDTs.length];

        for( int i = 0; i < this.EDTs.length; i++) {
            if( this.EDTs[i] != 0)
                retV[i] = this.EDTs[i] / this.EDTvalidations[i];
            else retV[i] = 0f;
        }

        return retV;
    }
    public Float[] getMeanT20s() {
        // Obtain the mean T20s using sum (this.t20s) and number of sums (this.t20validations) for the same frequency band
        Float[] retV = new Float[this.t20s.length];

        for( int i = 0; i < this.t20s.length; i++) {
            if( this.t20s[i] != 0)
                retV[i] = this.t20s[i] / this.t20validations[i];
            else retV[i] = 0f;
        }

        return retV;
    }
    public Float[] getMeanT30s() {
        // Obtain the mean T30s using sum (this.t30s) and number of sums (this.t30validations) for the same frequency band
        Float[] retV = new Float[this.t30s.length];

        for( int i = 0; i < this.t30s.length; i++) {
            if(this.t30s[i] != 0)
                retV[i] = this.t30s[i] / this.t30validations[i];
            else retV[i] = 0f;
        }

        return retV;
    }
    /**
     * The dB conversion is applied after averaging, so the stored sums are treated as linear
     * values. A mean of 10 gives 10 * log10(10) = 10 dB.
     */
    public Float[] getMeanC50s() {
        // Obtain the mean C50s in dB using sum (this.c50s) and number of sums (this.c50validations) for the same frequency band
        Float[] retV = new Float[this.c50s.length];

        for( int i = 0; i < this.c50s.length; i++) {
            if(this.c50s[i] != 0)
                retV[i] = (float)( 10 * Math.log10( this.c50s[i] / this.c50validations[i]));
            else retV[i] = 0f;
        }

        return retV;
    }
    public Float[] getMeanC80s() {
        // Obtain the mean C80s in dB using sum (this.c80s) and number of sums (this.c80validations) for the same frequency band
        Float[] retV = new Float[this.c80s.length];

        for( int i = 0; i < this.c80s.length; i++) {
            if(this.c80s[i] != 0)
                retV[i] = (float)( 10 * Math.log10( this.c80s[i] / this.c80validations[i]));
            else retV[i] = 0f;
        }

        return retV;
    }
    public Float[] getMeanD50s() {
        // Obtain the mean D50s using sum (this.d50s) and number of sums (this.d50validations) for the same frequency band
        Float[] retV = new Float[this.d50s.length];

        for( int i = 0; i < this.d50s.length; i++) {
            if(this.d50s[i] != 0)
                retV[i] = this.d50s[i] / this.d50validations[i];
            else retV[i] = 0f;
        }

        return retV;
    }
    public Float[] getMeanD80s() {
        // Obtain the mean D80s using sum (this.d80s) and number of sums (this.d80validations) for the same frequency band
        Float[] retV = new Float[this.d80s.length];

        for( int i = 0; i < this.d80s.length; i++) {
            if(this.d80s[i] != 0)
                retV[i] = this.d80s[i] / this.d80validations[i];
            else retV[i] = 0f;
        }

        return retV;
    }
    /**
     * Each getMeanT20s call rebuilds the whole array. If no band in range is positive, the result
     * is 0. With exactly 10 bands neither branch runs and the last stored tMid is returned, which
     * starts at 0.
     */
    public Float getTMid() {

        int count = 0;
        Float acc = 0f;

        // with few bands, average the bands at indexes 3 and 4
        if( t20s.length < 10) {
            for (int i = 3; i <= 4; i++) {
                if (getMeanT20s()[i] > 0) {
                    acc = acc + getMeanT20s()[i];
                    count++;
                }
            }
            tMid = count > 0 ? acc / count : 0f;
        }
        // in case finer bands are defined...
        if( t20s.length > 10) {
            // average the bands at indexes 7 to 12
            for (int i = 7; i <= 12; i++) {
                if (getMeanT20s()[i] > 0) {
                    acc = acc + getMeanT20s()[i];
                    count++;
                }
            }
            tMid = count > 0 ? acc / count : 0f;
        }
        return tMid;
    }

    /**
     * In the short layout a single band is returned without checking that it is positive. In the
     * long layout a range with no positive band gives 0.
     */
    public Float getRT60at250Hz() {

        int count = 0;
        Float mean = 0f;

        // with few bands, take the band at index 2
        if( t20s.length < 10) {
            mean = getMeanT20s()[2];
        }
        else {
            // around 250Hz the indexes are 4, 5 and 6
            for (int i = 4; i <= 6; i++) {
                if (getMeanT20s()[i] > 0) {
                    mean = mean + getMeanT20s()[i];
                    count++;
                }
            }
            if (count > 0)
                mean = mean / count;
            else mean = 0f;
        }
        return mean;
    }
    public Float getRT60at500Hz() {

        int count = 0;
        Float mean = 0f;

        // with few bands, take the band at index 3
        if( t20s.length < 10) {
            mean = getMeanT20s()[3];
        }
        else {
            // around 500Hz the indexes are 7, 8 and 9
            for (int i = 7; i <= 9; i++) {
                if (getMeanT20s()[i] > 0) {
                    mean = mean + getMeanT20s()[i];
                    count++;
                }
            }
            if (count > 0)
                mean = mean / count;
            else mean = 0f;
        }
        return mean;
    }
    public Float getRT60at1kHz() {

        int count = 0;
        Float mean = 0f;

        // with few bands, take the band at index 4
        if( t20s.length < 10) {
            mean = getMeanT20s()[4];
        }
        else {
            // around 1kHz the indexes are 10, 11 and 12
            for (int i = 10; i <= 12; i++) {
                if (getMeanT20s()[i] > 0) {
                    mean = mean + getMeanT20s()[i];
                    count++;
                }
            }
            if (count > 0)
                mean = mean / count;
            else mean = 0f;
        }

        return mean;
    }
    public Float getRT60at2kHz() {

        int count = 0;
        Float mean = 0f;

        // with few bands, take the band at index 5
        if( t20s.length < 10) {
            mean = getMeanT20s()[5];
        }
        else {
            // around 2kHz the indexes are 13, 14 and 15
            for (int i = 13; i <= 15; i++) {
                if (getMeanT20s()[i] > 0) {
                    mean = mean + getMeanT20s()[i];
                    count++;
                }
            }
            if (count > 0)
                mean = mean / count;
            else mean = 0f;
        }
        return mean;
    }
    /**
     * In the long layout the array needs at least 19 elements, or index 18 throws.
     */
    public Float getRT60at4kHz() {

        int count = 0;
        Float mean = 0f;

        // with few bands, take the band at index 6
        if( t20s.length < 10) {
            mean = getMeanT20s()[6];
        }
        else {
            // around 4kHz the indexes are 16, 17 and 18
            for (int i = 16; i <= 18; i++) {
                if (getMeanT20s()[i] > 0) {
                    mean = mean + getMeanT20s()[i];
                    count++;
                }
            }

            if (count > 0)
                mean = mean / count;
            else mean = 0f;
        }
        return mean;
    }

    /**
     * Overwrites both the sum and the count. Only Results.obtainSpatialAveraging uses these, to
     * store the summed totals.
     */
    public void setMeanEDTs(int i, Float meanEDT, Float valid) {
        this.EDTs[i] = meanEDT;
        this.EDTvalidations[i] = valid;
    }

    public void setMeanT20s(int i, Float meanT20, Float valid) {
        this.t20s[i] = meanT20;
        this.t20validations[i] = valid;
    }

    public void setMeanT30s(int i, Float meanT30, Float valid) {
        this.t30s[i] = meanT30;
        this.t30validations[i] = valid;
    }

    public void setMeanC50s(int i, Float meanC50, Float valid) {
        {
            this.c50s[i] = meanC50;
            this.c50validations[i] = valid;
        }
    }

    public void setMeanC80s(int i, Float meanC80, Float valid) {
        this.c80s[i] = meanC80;
        this.c80validations[i] = valid;
    }

    public void setMeanD50s(int i, Float meanD50, Float valid) {
        this.d50s[i] = meanD50;
        this.d50validations[i] = valid;
    }

    public void setMeanD80s(int i, Float meanD80, Float valid) {
        this.d80s[i] = meanD80;
        this.d80validations[i] = valid;
    }

    public Float[] getCenterFrequencies() {
        return centerFrequencies;
    }

    public boolean isValid() {
        return isValid;
    }
    public int incrementTotalNumberOfHandclaps() {
        return ++this.totalNumberOfHandclaps;
    }

    /**
     * A null array leaves every array null and isValid false. Any later getter or addResult call
     * on such an object throws NullPointerException.
     */
    public ResultsInAPosition( Float[] frequencies){

        // if no frequencies are given the arrays are not created and the object is not valid
        if( frequencies != null) {
            // For example, 6 band frequencies give arrays of length 7, with index 0 for the
            // unfiltered recording.
            int arrayLength = frequencies.length + 1;

            // one element for the unfiltered recording plus one for each frequency band
            EDTs = new Float[arrayLength];
            t20s = new Float[arrayLength];
            t30s = new Float[arrayLength];
            c50s = new Float[arrayLength];
            c80s = new Float[arrayLength];
            d50s = new Float[arrayLength];
            d80s = new Float[arrayLength];

            t20validations = new Float[arrayLength];
            t30validations = new Float[arrayLength];
            EDTvalidations = new Float[arrayLength];
            c50validations = new Float[arrayLength];
            c80validations = new Float[arrayLength];
            d50validations = new Float[arrayLength];
            d80validations = new Float[arrayLength];

            // The array elements are boxed Float and start null, so each one must be set to 0 here
            // or the += in updateValue would throw NullPointerException.
            for( int i = 0; i <= frequencies.length; i++) {
                EDTs[i] = 0f;
                t20s[i] = 0f;
                t30s[i] = 0f;
                c50s[i] = 0f;
                c80s[i] = 0f;
                d50s[i] = 0f;
                d80s[i] = 0f;

                t20validations[i] = 0f;
                t30validations[i] = 0f;
                EDTvalidations[i] = 0f;
                c50validations[i] = 0f;
                c80validations[i] = 0f;
                d50validations[i] = 0f;
                d80validations[i] = 0f;
            }

            // The centerFrequencies Float[] has the same nr. of frequencies of the unfiltered plus the filtered ones.
            centerFrequencies = new Float[frequencies.length + 1];

            // The first frequency, for the unfiltered recording, is set to 0
            centerFrequencies[0] = 0f;

            // And the others used during sampling session are copied too
            for (int i = 1; i <= frequencies.length; i++)
                centerFrequencies[i] = frequencies[i - 1];

            totalNumberOfHandclaps = 0;
            tMid = 0f;
            isValid = true;
        }
        else
        {
            isValid = false;
        }
    }

    /**
     * fIndex must use the same indexing as centerFrequencies, with 0 for the unfiltered recording.
     * Returns a log line listing each value that was added.
     */
    public String addResult(IntegratedDecayCurve newEDTs, int fIndex)
    {
        String strValue;
        if( fIndex == 0) strValue = " unfiltered recording: ";
        else strValue = " " + centerFrequencies[fIndex] + "Hz band recording: ";

        // Each value is added only if the curve is fit for it
        if( newEDTs.isOkForEDT())
        {
            updateValue(Parameter.EDT, fIndex, newEDTs.getEDT());
            strValue += "+EDT=" + newEDTs.getEDT() + " ";
        }

        if( newEDTs.isOkForT20())
        {
            updateValue(Parameter.T20, fIndex, newEDTs.getT20());
            strValue +=  "+T20" + newEDTs.getT20() + " ";
        }

        if( newEDTs.isOkForT30())
        {
            updateValue(Parameter.T30, fIndex, newEDTs.getT30());
            strValue +=  "+T30" + newEDTs.getT30() + " ";
        }

        if(newEDTs.isOkForC50())
        {
            updateValue(Parameter.C50, fIndex, newEDTs.getC50());
            strValue +=  "+C50" + newEDTs.getC50() + " ";
        }

        if(newEDTs.isOkForC80())
        {
            updateValue(Parameter.C80, fIndex, newEDTs.getC80());
            strValue +=  "+C80" + newEDTs.getC80() + " ";
        }

        if(newEDTs.isOkForD50())
        {
            updateValue(Parameter.D50, fIndex, newEDTs.getD50());
            strValue +=  "+D50" + newEDTs.getD50() + " ";
        }

        if(newEDTs.isOkForD80())
        {
            updateValue(Parameter.D80, fIndex, newEDTs.getD80());
            strValue +=  "+D80" + newEDTs.getD80() + " ";
        }
        return strValue;
    }

    /**
     * Adds the value to the running sum and increases the count by one. Together these two feed
     * the later mean, so they must always change together.
     */
    private void updateValue(Parameter param, int fIndex, float newValue)
    {
        if( param == Parameter.EDT)
        {
            EDTs[fIndex] += newValue;
            EDTvalidations[fIndex]++;
        }
        else if( param == Parameter.T20)
        {
            t20s[fIndex] += newValue;
            t20validations[fIndex]++;
        }
        else if( param == Parameter.T30)
        {
            t30s[fIndex] += newValue;
            t30validations[fIndex]++;
        }
        else if( param == Parameter.C50)
        {
            c50s[fIndex] += newValue;
            c50validations[fIndex]++;
        }
        else if( param == Parameter.C80)
        {
            c80s[fIndex] += newValue;
            c80validations[fIndex]++;
        }
        else if( param == Parameter.D50)
        {
            d50s[fIndex] += newValue;
            d50validations[fIndex]++;
        }
        else if( param == Parameter.D80)
        {
            d80s[fIndex] += newValue;
            d80validations[fIndex]++;
        }
    }
}
