package it.elsaza.apmcore.sweep;

public class GenerateESS {

    private float[] temp;
    private float[] sweep;
    private int nSampleOneCycle;
    private double[] istFreq;
    private int nSamples;

    public GenerateESS() {
    }

    /**
     * Builds numOfCycles copies of an exponential sweep followed by repZoneDur seconds of silence; the
     * array is twice as long and its second half stays zero.
     */
    public float[] calculateSweep(float freqMin, float freqMax, int dur, int numOfCycles, int repZoneDur, int samplingRate ) {

        nSampleOneCycle = samplingRate*(repZoneDur + dur);
        nSamples = nSampleOneCycle*numOfCycles;
        sweep = new float[2*nSamples];
        istFreq = new double[nSamples];
        temp = new float[nSampleOneCycle];
        float sample, omegaStart;
        omegaStart = 2*freqMin*(float)Math.PI*(dur);
        //aggiungere controllo di frequenze < fSample/2 prima di chiamare la funzione

        for(int i = 0; i < temp.length; i++) {
            if(i < samplingRate*dur) {
                // Phase of an exponential sweep from freqMin to freqMax over dur seconds, played
                // at half amplitude.
                sample = omegaStart/(float)Math.log(freqMax/freqMin)*
                        (float)(Math.exp(((float)i/samplingRate)/(float)dur*(float)Math.log(freqMax/freqMin)) - 1);
                sample = (float)Math.sin(sample)*0.5f;
                // Instantaneous angular frequency of the same exponential sweep, rising from
                // freqMin to freqMax over dur seconds.
                istFreq[i] = freqMin*Math.PI*2*Math.exp(((double)i/samplingRate/dur)*Math.log(freqMax/freqMin));
                temp[i] = sample;

            } else {
                sample = 0;
                temp[i] = sample;
            }

        }

        int pStart = 0;
        for(int j = 1; j <= numOfCycles; j++) {
            for(int i = 0; i < temp.length; i++)
            {
                sweep[pStart] = temp[i];
                pStart++;
            }
        }
        return sweep;
    }
    public double[] getIstFreq() {
        return istFreq;
    }
}
