/*
 * Holds the acoustic results of each measurement position, plus a measurement mode and two check
 * flags, and can merge the positions into one spatial-average entry. obtainSpatialAveraging
 * inserts a new ResultsInAPosition at index 0 and fills each band with the summed values and
 * summed validation counts of every other entry. The ResultsInAPosition mean getters then divide
 * sums by counts, so each position weighs by how many values it contributed.
 */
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

    /**
     * Both flags start true in the constructor and are only stored and returned here.
     */
    private boolean clipCheckOn;
    private boolean agcCheckOn;

    public Results()
    {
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
     * Each call inserts a further entry at index 0, so the original positions shift up by one
     * every time it runs.
     */
    public void obtainSpatialAveraging(){
        // With a single position nothing is inserted and the list is left unchanged.
        if( res.size() > 1) {
            // copy on a new Float[] the content of the first ResultsInAPosition center Frequency, but the first 0.0Hz.
            Float[] cFreq = res.get(0).getCenterFrequencies();
            // The leading 0.0Hz entry is dropped because the ResultsInAPosition constructor adds
            // it back; for example 8 center frequencies become 7 here, and the new arrays again
            // have 8 slots, matching the existing positions.
            Float[] freq = new Float[cFreq.length-1];
            for(int i = 1; i < cFreq.length; i++) {
                freq[i-1] = cFreq[i];
            }

            ResultsInAPosition tmp = new ResultsInAPosition(freq);
            res.add(0, tmp);        // Global mean in position 0

            int handclaps = 0;
            // Start from first ResultsInAPosition Object... No check on array length: better check length before setting spatial averaging.
            for( int i = 0; i < res.get(1).getEDTs().length; i++) {
                float edtSum = 0f;
                float edtValidations = 0f;
                float t20Sum = 0f;
                float t20Validations = 0f;
                float t30Sum = 0f;
                float t30Validations = 0f;
                float c50Sum = 0f;
                float c50Validations = 0f;
                float c80Sum = 0f;
                float c80Validations = 0f;
                float d50Sum = 0f;
                float d50Validations = 0f;
                float d80Sum = 0f;
                float d80Validations = 0f;
                // Starts at 1 so the new average entry is not added to itself.
                for( int a = 1; a < res.size(); a++) {
                    edtSum = edtSum + res.get(a).getEDTs()[i];
                    t20Sum = t20Sum + res.get(a).getT20s()[i];
                    t30Sum = t30Sum + res.get(a).getT30s()[i];
                    c50Sum = c50Sum + res.get(a).getC50s()[i];
                    c80Sum = c80Sum + res.get(a).getC80s()[i];
                    d50Sum = d50Sum + res.get(a).getD50s()[i];
                    d80Sum = d80Sum + res.get(a).getD80s()[i];
                    edtValidations = edtValidations + res.get(a).getEDTvalidations()[i];
                    t20Validations = t20Validations + res.get(a).getT20validations()[i];
                    t30Validations = t30Validations + res.get(a).getT30validations()[i];
                    c50Validations = c50Validations + res.get(a).getC50validations()[i];
                    c80Validations = c80Validations + res.get(a).getC80validations()[i];
                    d50Validations = d50Validations + res.get(a).getD50validations()[i];
                    d80Validations = d80Validations + res.get(a).getD80validations()[i];
                    // Handclaps are counted per position, not per band, so they are added only on
                    // the first band.
                    if (i == 0) {
                        handclaps = handclaps + res.get(a).getTotalNumberOfHandclaps();
                    }
                }
                // Sums and counts are stored undivided: EDT sums 2.0 from 2 claps and 3.0 from 3
                // claps store 5.0 and 5, and getMeanEDTs later gives 1.0.
                res.get(0).setMeanEDTs(i, edtSum, edtValidations);
                res.get(0).setMeanT20s(i, t20Sum, t20Validations);
                res.get(0).setMeanT30s(i, t30Sum, t30Validations);
                res.get(0).setMeanC50s(i, c50Sum, c50Validations);
                res.get(0).setMeanC80s(i, c80Sum, c80Validations);
                res.get(0).setMeanD50s(i, d50Sum, d50Validations);
                res.get(0).setMeanD80s(i, d80Sum, d80Validations);
            }
            res.get(0).setTotalNumberOfHandclaps(handclaps);
        }
    }
}
