package it.elsaza.apmcore.common.engine;

import java.io.Serializable;
import java.util.ArrayList;

public class Results implements Serializable {

    private static final long serialVersionUID = 3L;

    private int measurementMode;                        // Mode: global spatial average or single positions
    private ArrayList<ResultsInAPosition> res;          // Results for each position

    public boolean isClipCheckOn() {
        return clipCheckOn;
    }

    public void setClipCheckOn(boolean clipCheckOn) {
        this.clipCheckOn = clipCheckOn;
    }

    public boolean isAgcCheckOn() {
        return agcCheckOn;
    }

    public void setAgcCheckOn(boolean agcCheckOn) {
        this.agcCheckOn = agcCheckOn;
    }

    private boolean clipCheckOn;
    private boolean agcCheckOn;

    public Results()
    {
        // Starts empty, so obtainSpatialAveraging does nothing until at least two positions are
        // added.
        res = new ArrayList<>();
        clipCheckOn = true;
        agcCheckOn = true;
    }

    public void setMeasurementMode( int mesMode)
    {
        measurementMode = mesMode;
    }

    public int getMeasurementMode() {
        return measurementMode;
    }

    public ArrayList<ResultsInAPosition> getRes() {
        return res;
    }

    public void setRes(ArrayList<ResultsInAPosition> res) {
        this.res = res;
    }

    /**
     * Inserts a new global entry at index 0 that holds the per-band sums of every position entry.
     * Calling it twice would also count the earlier global entry, so it must run once, on a list
     * of position entries only. With zero or one entry nothing changes.
     */
    public void obtainSpatialAveraging(){
        if( res.size() > 1) {
            // copy on a new Float[] the content of the first ResultsInAPosition center Frequency, but the first 0.0Hz.
            Float[] cFreq = res.get(0).getCenterFrequencies();
            Float[] freq = new Float[cFreq.length-1];
            for(int i = 1; i < cFreq.length; i++) {
                freq[i-1] = cFreq[i];
            }

            ResultsInAPosition tmp = new ResultsInAPosition(freq);
            // After this insert the position entries sit at indexes 1 to size-1, which is why both
            // loops below start from 1.
            res.add(0, tmp);        // Global mean in position 0

            int tmp8 = 0;
            // Start from first ResultsInAPosition Object... No check on array length: better check length before setting spatial averaging.
            for( int i = 0; i < res.get(1).getEDTs().length; i++) {
                float tmp1 = 0f;
                float tmp1valid = 0f;
                float tmp2 = 0f;
                float tmp2valid = 0f;
                float tmp3 = 0f;
                float tmp3valid = 0f;
                float tmp4 = 0f;
                float tmp4valid = 0f;
                float tmp5 = 0f;
                float tmp5valid = 0f;
                float tmp6 = 0f;
                float tmp6valid = 0f;
                float tmp7 = 0f;
                float tmp7valid = 0f;
                // Sums and counts are added, not averaged, so getMean* on the global entry returns
                // a mean weighted by the number of valid values. For example, sums 2.0 (2 values)
                // and 3.0 (1 value) give 5.0 / 3 = 1.67.
                for( int a = 1; a < res.size(); a++) {
                    tmp1 = tmp1 + res.get(a).getEDTs()[i];
                    tmp2 = tmp2 + res.get(a).getT20s()[i];
                    tmp3 = tmp3 + res.get(a).getT30s()[i];
                    tmp4 = tmp4 + res.get(a).getC50s()[i];
                    tmp5 = tmp5 + res.get(a).getC80s()[i];
                    tmp6 = tmp6 + res.get(a).getD50s()[i];
                    tmp7 = tmp7 + res.get(a).getD80s()[i];
                    tmp1valid = tmp1valid + res.get(a).getEDTvalidations()[i];
                    tmp2valid = tmp2valid + res.get(a).getT20validations()[i];
                    tmp3valid = tmp3valid + res.get(a).getT30validations()[i];
                    tmp4valid = tmp4valid + res.get(a).getC50validations()[i];
                    tmp5valid = tmp5valid + res.get(a).getC80validations()[i];
                    tmp6valid = tmp6valid + res.get(a).getD50validations()[i];
                    tmp7valid = tmp7valid + res.get(a).getD80validations()[i];
                    // Handclaps are counted per position, not per band, so they are added only on
                    // the first band pass.
                    if (i == 0) {
                        tmp8 = tmp8 + res.get(a).getTotalNumberOfHandclaps();
                    }
                }
                // The set*Mean methods store a sum and a count, not a mean. The mean is computed
                // later by the getMean* methods.
                res.get(0).setMeanEDTs(i, tmp1, tmp1valid);
                res.get(0).setMeanT20s(i, tmp2, tmp2valid);
                res.get(0).setMeanT30s(i, tmp3, tmp3valid);
                res.get(0).setMeanC50s(i, tmp4, tmp4valid);
                res.get(0).setMeanC80s(i, tmp5, tmp5valid);
                res.get(0).setMeanD50s(i, tmp6, tmp6valid);
                res.get(0).setMeanD80s(i, tmp7, tmp7valid);
            }
            res.get(0).setTotalNumberOfHandclaps(tmp8);
        }
    }
}
