/*
 * Wraps one sweep capture: the constructor's AudioEssRecording plays and records at once,
 * checkRecordingVolume grades the captured level, and analyzeRecording followed by getImpResponse
 * yields the impulse response. The length argument becomes the sweep duration inside the
 * recording, and duration becomes its capture seconds.
 */
package it.elsaza.apmcore.sweep;

import android.content.Context;
import android.content.SharedPreferences;

import it.elsaza.apmcore.activities.EssOptionsActivity;
import it.elsaza.apmcore.common.utils.MyApplication;

import java.util.ArrayList;

public class RecordingEssHandler {



    private AudioEssRecording audiorec;
    private EssOptionsActivity obs;
    private int fS;
    private int dur;
    private ArrayList<Short> impResponse;


    public RecordingEssHandler(EssOptionsActivity obs, int duration, int length, int fS, float[] sigToPlay ) {

        this.obs = obs;
        audiorec = new AudioEssRecording(length, duration, fS, sigToPlay);
        this.fS = fS;
        dur = length;


    }
    public int checkRecordingVolume() {
        SharedPreferences settings =
                MyApplication.getContext().getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);

        int clippedCount = 0, quietCount = 0;
        float[] recording = audiorec.getBuffer();



        for(int i = 0; i < recording.length; i++) {
            if(Math.abs(recording[i]) > 0.9997f) { //soglia di clipping (fondo scala, come Short.MAX_VALUE - 7 per i campioni a 16 bit)
                clippedCount++;
            }
            if(Math.abs(recording[i])<0.00025f) {
                quietCount++;
            }
        }

        // Clipping is checked first, so -1 wins over -2. Too quiet means more than fS*(dur-0.1)
        // near-silent samples, e.g. 235200 at 48000 Hz and dur 5.
        if (clippedCount > settings.getInt("CLIP_TOLERANCE", 44))
            return -1;
        if (quietCount > fS*(dur-0.1))
            return -2;

        return 0;

    }
    public void analyzeRecording(double istFreq[], int w1){
        audiorec.analyzeRecording(istFreq, w1);
    }
    public void deleteRecording() {
        // analyzeRecording and getImpResponse both need the recording, so call this last.
        audiorec = null;
    }

    public ArrayList<Short> getImpResponse() {
        impResponse = audiorec.getImpResponse();
        return impResponse;
    }
}
