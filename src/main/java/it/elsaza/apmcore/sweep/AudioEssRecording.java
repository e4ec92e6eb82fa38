/*
 * Plays a sweep through the speaker while capturing the microphone, then deconvolves the capture
 * into an impulse response. The whole capture happens in the constructor, which blocks until
 * seconds*fS float samples are read and then releases both audio objects. analyzeRecording builds
 * the inverse filter from the played sweep, multiplies both spectra from FftBase, transforms back
 * and keeps the result as shorts for getImpResponse.
 */
package it.elsaza.apmcore.sweep;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.MyUtils;

import java.util.ArrayList;

public class AudioEssRecording {



    private Context context = MyApplication.getContext();
    private SharedPreferences settings =context.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);

    private int buf_len;
    private float[] buffer;

    private float[] sigToPlay;
    private int fSample;

    private float[] inverseSignal;
    private ArrayList<Short> impResponse;

    private AudioRecord recorder;

    private int dur;

    private AudioTrack track;

    private KirkebyInverseFilter inverseFilter;



    public AudioEssRecording(int duration, int seconds, int fS, float[] recording) {
        dur = duration;
        fSample = fS;
        sigToPlay = recording;
        // Capture length in samples, e.g. 10 seconds at 48000 Hz gives 480000.
        buf_len = seconds * fSample;
        buffer = new float[buf_len];


        recorder =   new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                fSample, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT, buf_len );

        // The play buffer holds the record length in floats of 4 bytes, so the non-blocking write
        // below queues all that is played while recording.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, fSample,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT,
                buf_len*4, AudioTrack.MODE_STREAM);
        track.setVolume(AudioTrack.getMaxVolume());

        // Capture starts before the sweep is queued and played, so it includes the sweep onset;
        // the blocking read returns only once buffer is full.
        recorder.startRecording();
        track.write(sigToPlay, 0, sigToPlay.length, AudioTrack.WRITE_NON_BLOCKING);
        track.play();
        recorder.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING );
        // Both audio objects are released here, so this object cannot capture again.
        stop();

    }
    public void stop() {
        recorder.stop();
        recorder.release();
        track.stop();
        track.release();
    }

    public float[] getBuffer() {
        return buffer;
    }

    public ArrayList<Short> getImpResponse() {
        // Null until analyzeRecording completes.
        return impResponse;
    }

    public void analyzeRecording(double istFreq[], int w1){


        inverseFilter = new KirkebyInverseFilter( sigToPlay, fSample, dur, istFreq, w1 );
        // The inverse filter has fSample*dur samples.
        inverseSignal = inverseFilter.calculateInverseFilter();
        try {
            int nSamples = inverseSignal.length;
            // FftBase needs a power of two: 480000 samples give log2 about 18.87, rounded up to
            // 19, so fftLen is 524288.
            int fftLen = (int) Math.pow(2.0, Math.ceil(Math.log10(buffer.length)/Math.log10(2.0)));
            // FftBase returns real and imaginary parts interleaved, so each spectrum has 2*fftLen
            // entries.
            int bufferSize = 2*fftLen;
            double[] fftLog = new double[fftLen];
            double[] fftSweep = new double[fftLen];

            double[] logIm = new double[fftLen];
            for(int i = 0; i < fftLen; i++) {
                // Both inputs are zero-padded to fftLen, and logIm serves as the all-zero
                // imaginary part for both transforms.
                if(i < nSamples) {
                    logIm[i] = 0;
                    fftLog[i] = buffer[i];
                    fftSweep[i] = inverseSignal[i];
                } else if (i >= nSamples && i < buf_len) {
                    fftLog[i] = buffer[i];
                    fftSweep[i] = 0;
                    logIm[i] = 0;
                } else {
                    fftLog[i] = 0;
                    fftSweep[i] = 0;
                    logIm[i] = 0;
                }
            }

            double[] fftLogOut = FftBase.fft(fftLog, logIm, true);
            double[] fftSweepOut = FftBase.fft(fftSweep, logIm, true);


            double[] fftMultOut;
            fftMultOut = new double[bufferSize];

            // multiplication
            for(int i = 0; i < bufferSize; i+=2) {
                // Complex product per bin, (a+bi)(c+di) = (ac-bd) + (ad+bc)i. In time this is the
                // circular convolution of capture and inverse filter over fftLen samples, scaled
                // by 1/sqrt(fftLen) through FftBase's normalisation.
                fftMultOut[i]   = (fftLogOut[i]*fftSweepOut[i] - fftLogOut[i+1]*fftSweepOut[i+1]);
                fftMultOut[i+1] = (fftLogOut[i]*fftSweepOut[i+1] + fftLogOut[i+1]*fftSweepOut[i]);
            }


            // IFFT
            double[] reMultOut = new double[fftLen];
            double[] imMultOut = new double[fftLen];

            for(int i = 0; i < bufferSize; i+=2) {
                // Splits the interleaved product back into separate arrays for the inverse
                // transform.
                reMultOut[i/2] = fftMultOut[i];
                imMultOut[i/2] = fftMultOut[i + 1];
            }

            double[] ifftOut = FftBase.fft(reMultOut, imMultOut, false);

            impResponse = new ArrayList<>();

            // Only even entries of the interleaved IFFT output are kept, the real parts of all
            // fftLen samples.
            for(int i = 0; i < bufferSize; i+=2) {
                // Each real part is passed to MyUtils.denormalize with the short bounds.
                impResponse.add(MyUtils.denormalize((float) ifftOut[i], Short.MIN_VALUE, Short.MAX_VALUE));
            }

            // Drops the first fSample*dur samples, the delay of the inverse-filter length; with
            // fewer samples subList throws.
            impResponse.subList(0,fSample*dur).clear();
        }

        catch (Exception e) {
            e.printStackTrace();
            // The caller is told that no impulse response was made.
            throw new IllegalStateException(e);
        }

    }


    private ArrayList<Short> cutPadding(ArrayList<Short> buffer, int triggerTime){ // taglia il buffer a partire dal trigger in poi

        for(int i = buffer.size()-1; i >= triggerTime-1; --i)
            buffer.remove(i);
        return buffer;
    }

    private int findTriggerTime(ArrayList<Short> buffer){

        for(int i = 0; i < buffer.size(); i += 1) {
            if(Math.abs(buffer.get(i)) > settings.getInt("TRIGGER_AMPLITUDE", 22000)) { //START_THRESHOLD
                return i;
            }
        }
        return -1;
    }
}
