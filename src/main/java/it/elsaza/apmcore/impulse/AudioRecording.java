/*
 * Captures mono 16-bit PCM at 44100 Hz and turns it into a trimmed impulse recording for analysis.
 * After construction, addObserver, prepare and start must be called in that order. The recorder's
 * periodic-notification callback then appends each read buffer to shorts, waits for a sample
 * louder than the trigger amplitude, and counts samples after it. Clipping or reaching the
 * configured duration calls stop, which releases the recorder and, for a full-length take, trims
 * the list, estimates noise and SNR, rejects low-energy takes and runs the AGC tests. Each outcome
 * reaches the single RecordingHandler as an ExtraState, and the second constructor runs the same
 * trimming on a caller-supplied list.
 */
package it.elsaza.apmcore.impulse;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import it.elsaza.apmcore.common.utils.MyUtils;

import java.util.ArrayList;

public class AudioRecording {

    public enum State {INITIALIZING, READY, RECORDING, ERROR, STOPPED}
    public enum ExtraState {
        CLIPPED,
        AGC_DETECTED,
        NOT_TRIGGERED,
        TRIGGERED,
        TIMER_STOP_USEFUL_REC,
        TIMER_STOP_INVALID_REC
    }
    public enum AudioSourceAvailabilityState {AVAILABLE, NOT_AVAILABLE}

    /**
     * Samples collected so far. While recording, its size equals counterForEntireRecording; after
     * stop, cutIntro and cutOutro shorten it in place.
     */
    private ArrayList<Short> shorts;
    private AudioSourceAvailabilityState audioSourceAvailabilityState;
    private State state;
    private ExtraState extraState;
    /**
     * Code from AGCDetectionUtils.AGCCheck: 0 for none, 1 for the RMS test, 2 to 4 for the
     * waveform tests. It stays 0 when AGC_CHECK is neither 1 nor 2.
     */
    private int AGCTypeDetected;
    /**
     * Set once cutOutro has run, so prepareRecording trims the tail only once.
     */
    private boolean cutOutro;
    private Context context;
    private int counterForEntireRecording;
    /**
     * Samples received since the trigger, compared against timerStop.
     */
    private int counterForTruncatedRecording;
    /**
     * Clipped samples counted since start or the last ten-second reset; they need not be
     * consecutive.
     */
    private int clipCount;
    /**
     * Holds counterForEntireRecording at the moment of triggering, which is one past the trigger
     * sample's index in shorts. It is -1 before triggering and again after cutIntro.
     */
    private int trigT;

    private AudioRecord audioRecorder;
    private int bufferSize;

    private short[] buffer;

    public AudioRecord getAudioRecorder() {
        return audioRecorder;
    }

    private float peakLevelIndB;
    private float backgroundNoiseLevel;
    private float SNR;

    /**
     * Recording length after the trigger, in samples.
     */
    private int timerStop;
    private SharedPreferences settings;

    public State getState() {
        return state;
    }

    public AudioSourceAvailabilityState getAudioSourceAvailabilityState() {
        return audioSourceAvailabilityState;
    }

    public void setAudioSourceAvailability(AudioSourceAvailabilityState audioSourceAvailabilityState) {
        this.audioSourceAvailabilityState = audioSourceAvailabilityState;
    }

    public ExtraState getExtraState() {
        return extraState;
    }

    public int getAGCTypeDetected() {
        return AGCTypeDetected;
    }

    private RecordingHandler observer;

    public Context getContext() {
        return context;
    }

    public ArrayList<Short> getShorts() {
        return shorts;
    }

    private int framePeriod;

    private static final int SAMPLE_RATE = 44100;
    private static final int BITS_PER_SAMPLE = 16;
    private static final int NUMBER_OF_CHANNELS = 1;

    private static final int TIMER_INTERVAL = 100; // period in milliseconds
    private static final int SECONDS_AFTER_RESET = 10; // so that after 10 seconds without trigger, the array gets reset

    /**
     * Lowest MyUtils.integrate(shorts) value for which a timed-out take is kept as useful.
     */
    private static final int MINIMUM_INTEGRATION_VALUE_ALLOWED = 8000000;
    /**
     * This is 32760. Math.abs of a short yields an int, so -32768 also counts as clipped.
     */
    private static final int AMPLITUDE_CLIP_THRESHOLD_PCM = Short.MAX_VALUE - 7;

    public AudioRecording(Context context) {
        this.context = context;
        this.backgroundNoiseLevel = -1;
        this.trigT = -1;
        this.SNR = -1;
        this.cutOutro = false;
        this.settings = context.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
        // DURATION is in milliseconds; the default 3000 gives 3000 * 44100 / 1000 = 132300
        // samples. The BITS_PER_SAMPLE ratio is 1, and the int product leaves the int range for
        // DURATION above 48695.
        timerStop = (int) Math.floor(settings.getInt("DURATION", 3000) * SAMPLE_RATE / (1000 * BITS_PER_SAMPLE / BITS_PER_SAMPLE));
        counterForEntireRecording = 0;
        clipCount = 0;
        shorts = new ArrayList<>();

        try {
            //Buffer for 100ms of audio data
            framePeriod = SAMPLE_RATE * TIMER_INTERVAL / 1000;
            // framePeriod is 4410 samples per 100 ms, so bufferSize is 4410 * 2 * 16 = 141120
            // bytes, several times the 8820 bytes those samples occupy.
            bufferSize = framePeriod * 2 * BITS_PER_SAMPLE;
            if (bufferSize < AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)) {
                // Check to make sure buffer size is not smaller than the smallest allowed one
                bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // Set frame period accordingly
                framePeriod = bufferSize / 4;
                Log.w(AudioRecording.class.getName(), "Increasing buffer size" + " to " + Integer.toString(bufferSize));
            }
            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // When the device refuses the configuration, the catch leaves state at ERROR, so
            // prepare and start will not proceed.
            if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                setAudioSourceAvailability(AudioSourceAvailabilityState.NOT_AVAILABLE);
                throw new Exception("AudioRecord initialization failed");
            }
            // The callback fires every framePeriod frames, matching the buffer that prepare sizes
            // to framePeriod samples, so each notification reads one period.
            audioRecorder.setPositionNotificationPeriod(framePeriod);
            audioRecorder.setRecordPositionUpdateListener(updateListener);
            extraState = ExtraState.NOT_TRIGGERED;
            state = State.INITIALIZING;
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(AudioRecording.class.getName(), e.getMessage());
            } else {
                Log.e(AudioRecording.class.getName(), "Error occured while instantiating the AudioRecorder audioRecorder");
            }
            state = State.ERROR;
        }
    }

    /**
     * Runs trimming and the noise and SNR analysis at once on a supplied list, with no recorder.
     * Since trigT is -1, cutIntro is skipped and only the tail is cut.
     */
    public AudioRecording(Context context, ArrayList<Short> shorts) {
        this.shorts = shorts;
        this.backgroundNoiseLevel = -1;
        this.trigT = -1;
        this.SNR = -1;
        this.cutOutro = false;
        this.settings = context.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
        prepareRecording();
    }

    AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        @Override
        public void onPeriodicNotification(AudioRecord recorder) {

            // Notifications arriving in any other state, including after stop, are ignored.
            if (state == State.RECORDING) {
                audioRecorder.read(buffer, 0, buffer.length);
                // Samples are handled one at a time, so the clip, trigger and stop decisions land
                // on an exact sample count.
                for (int j = 0; j < buffer.length; j++) {
                    short amplitudeSigned = buffer[j];
                    shorts.add(amplitudeSigned);
                    counterForEntireRecording++;
                    if (Math.abs(amplitudeSigned) >= AMPLITUDE_CLIP_THRESHOLD_PCM) {
                        clipCount++;
                        // CLIP_TOLERANCE defaults to 44 samples. stop runs inside the callback,
                        // and the return skips the rest of the buffer.
                        if (clipCount >= settings.getInt("CLIP_TOLERANCE", 44)) {
                            extraState = ExtraState.CLIPPED;
                            stop();
                            return;
                        }
                    }
                    if (getExtraState() == ExtraState.TRIGGERED) {
                        counterForTruncatedRecording = counterForEntireRecording - trigT;
                        // With the default timerStop of 132300, the take stops once 132299 samples
                        // have arrived past trigT.
                        if (counterForTruncatedRecording >= timerStop - 1) {
                            extraState = ExtraState.TIMER_STOP_USEFUL_REC;
                            stop();
                            return;
                        }
                    } else if (Math.abs(amplitudeSigned) > settings.getInt("TRIGGER_AMPLITUDE", 22000) &&
                            getExtraState() == ExtraState.NOT_TRIGGERED && counterForEntireRecording > 11050) {
                        // A sample triggers only when its magnitude exceeds TRIGGER_AMPLITUDE
                        // (default 22000), no trigger has happened yet, and more than 11050
                        // samples (about 0.25 s) are already collected, leaving lead-in for the
                        // noise estimate.
                        extraState = ExtraState.TRIGGERED;
                        trigT = counterForEntireRecording;
                        notifyObserver();
                    }
                    // After 441000 untriggered samples (ten seconds), the list, counter and clip
                    // count start over, so shorts never holds more than ten seconds while waiting.
                    if (counterForEntireRecording >= SAMPLE_RATE * SECONDS_AFTER_RESET &&
                            getExtraState() == ExtraState.NOT_TRIGGERED) {
                        counterForEntireRecording = 0;
                        clipCount = 0;
                        shorts = null;
                        shorts = new ArrayList<>();
                    }
                }
            }
        }

        @Override
        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
            Log.e(AudioRecording.class.getName(), "Marker Reached");
        }
    };

    /**
     * Allocates the read buffer of framePeriod samples, where the bit-depth factors cancel and
     * there is one channel, and moves INITIALIZING to READY. Any other state releases the recorder
     * and ends in ERROR.
     */
    public void prepare() {
        if (state == State.INITIALIZING) {
            if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                buffer = new short[framePeriod * BITS_PER_SAMPLE / BITS_PER_SAMPLE * NUMBER_OF_CHANNELS];
                state = State.READY;
            } else {
                Log.e(AudioRecording.class.getName(), "prepare() method called on uninitialized recorder");
                state = State.ERROR;
            }
        } else {
            Log.e(AudioRecording.class.getName(), "prepare() method called on illegal state");
            release();
            state = State.ERROR;
        }
    }

    /**
     * Stopping first routes a live take through stop's handling. stop itself releases and nulls
     * audioRecorder, so the null check skips a second release.
     */
    public void release() {
        if (state == State.RECORDING) {
            stop();
        }
        if (audioRecorder != null) {
            audioRecorder.release();
        }
    }

    /**
     * The observer is notified before recording starts and receives the current ExtraState,
     * NOT_TRIGGERED after construction. The samples from this first read are not appended to
     * shorts. state becomes RECORDING only afterward, so the callback ignores notifications until
     * then.
     */
    public void start() {
        if (state == State.READY) {
            notifyObserver();
            audioRecorder.startRecording();
            audioRecorder.read(buffer, 0, buffer.length);
            state = State.RECORDING;
        } else {
            Log.e(AudioRecording.class.getName(), "start() called on illegal state");
            state = State.ERROR;
        }
    }

    /**
     * Only a RECORDING take is stopped. The recorder is released and set to null, so another take
     * needs a new AudioRecording. CLIPPED notifies directly, TIMER_STOP_USEFUL_REC analyses first,
     * and any other ExtraState stops without notifying.
     */
    public void stop() {
        if (state == State.RECORDING) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
            state = State.STOPPED;
            if (extraState == ExtraState.CLIPPED) {
                notifyObserver();
            } else if (extraState == ExtraState.TIMER_STOP_USEFUL_REC) {
                // Trimming runs first, so the energy test and the AGC checks see only the cut
                // take.
                prepareRecording();
                if (MyUtils.integrate(shorts) < MINIMUM_INTEGRATION_VALUE_ALLOWED) {
                    extraState = ExtraState.TIMER_STOP_INVALID_REC;
                    notifyObserver();
                } else {
                    // AGC_CHECK 1 runs only the RMS test and 2 adds the waveform tests. Other
                    // values run no test and leave AGCTypeDetected unchanged.
                    switch (settings.getInt("AGC_CHECK", 1)) {
                        case 1:
                            AGCTypeDetected = detectAGC(false);
                            break;
                        case 2:
                            AGCTypeDetected = detectAGC(true);
                            break;
                    }
                    if (AGCTypeDetected > 0) {
                        extraState = ExtraState.AGC_DETECTED;
                        notifyObserver();
                    } else {
                        // Without AGC, the observer still receives TIMER_STOP_USEFUL_REC.
                        notifyObserver();
                    }
                }
            }
        } else if (state == State.INITIALIZING || state == State.READY) {
            Log.e(AudioRecording.class.getName(), "stop() called on state == READY or INITIALIZING - IMPOSSIBLE");
            state = State.ERROR;
        }
    }

    /**
     * Stops and releases without state checks. IllegalStateException from a recorder in the wrong
     * state, and NullPointerException once stop has cleared audioRecorder, are printed and
     * swallowed.
     */
    public void kill() {
        try {
            audioRecorder.stop();
            audioRecorder.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void addObserver(RecordingHandler observer) {
        this.observer = observer;
    }

    public void removeObserver(RecordingHandler observer) {
        // Clears the single observer whatever argument is passed.
        this.observer = null;
    }

    public void notifyObserver() {
        // observer is used without a null check, so addObserver must have been called first.
        observer.updateStatus(getExtraState());
    }

    /**
     * cutIntro first brings the pre-trigger lead-in to the start of the list. cutOutro then
     * derives the noise level from that lead-in to find where the decay ends, and the cached noise
     * level and SNR follow. Always returns true.
     */
    public boolean prepareRecording() {
        if (trigT != -1) {
            cutIntro();
        }
        if (!cutOutro) {
            cutOutro();
        }
        getBackgroundNoiseLevel();
        getDynamicsIndB();
        return true;
    }

    /**
     * Computed once: the first call takes the largest sample value in dB and subtracts the noise
     * level in dB. Later calls return the stored SNR even if shorts has changed.
     */
    public float getDynamicsIndB() {
        if (SNR == -1) {
            peakLevelIndB = MyUtils.todBfs(MyUtils.getBounds(shorts)[1], 20);
            SNR = peakLevelIndB - getBackgroundNoiseLevelIndB();
        }
        return SNR;
    }

    /**
     * Walks back from trigT to the nearest sign change, where shorts[i] and shorts[i-1] have
     * opposite signs (a zero never matches), and zeroes shorts[i-1]. Example: a crossing at i =
     * 20000 zeroes index 19999 and removes indexes 0 to 8973, so the zeroed sample lands at index
     * 11025. With no crossing found, nothing is removed.
     */
    private boolean cutIntro() {
        for (int i = trigT; i > 1; i--) {
            if (shorts.get(i) * shorts.get(i - 1) < 0.) {
                shorts.set(i - 1, (short) 0);
                // The cut keeps up to 11025 samples (0.25 s) before the zero crossing that
                // precedes the trigger, which is the stretch that getBackgroundNoiseLevel reads.
                shorts.subList(0, Math.max(0, i - 1 - 11025)).clear();
                break;
            }
        }
        // Clearing trigT keeps prepareRecording from cutting the intro again.
        trigT = -1;
        shorts.trimToSize();
        return true;
    }

    /**
     * Skips the first 22100 samples, then slides 440-sample windows in 220-sample steps until one
     * has RMS no more than 1.25 times the background noise, and drops the tail beyond a point
     * derived from that window. A 44100-sample list scans (44100 - 22100) / 220 - 2 = 98 windows,
     * while lists under 22760 samples scan none and keep their tail.
     */
    private boolean cutOutro() {
        //Loop variable
        int loop;
        // Number of frames to scan
        int cLen;
        // Detect sample index in which integration is over for computing dynamics
        cLen = (int) Math.floor((shorts.size() - 11050 * 2) / (5 * 44)) - 2;
        float noiseunit_manco = 1.25F; // Threshold over background noise for identifying the end of recording
        float RMS_threshold = getBackgroundNoiseLevel() * noiseunit_manco;
        for (loop = 0; loop < cLen; loop += 1) {
            float RMS_c = MyUtils.RMS(shorts.subList(11050 * 2 + loop * 5 * 44, 11050 * 2 + loop * 5 * 44 + 440));
            if (RMS_c <= RMS_threshold) {
                // With the window at p = 22100 + 220 * loop, integ_end is (p + 22100) / 2 and the
                // cut starts at integ_end + p. Example: loop 10 gives p = 24300, integ_end = 23200
                // and a cut from index 47500. If that index lies past the end, subList throws and
                // the cut starts at p instead.
                int integ_end = (int) Math.floor((11050 * 2 + loop * 5 * 44 + 2 * 11050) * (1.0F / 2.0F));
                try {
                    shorts.subList(integ_end + 11050 * 2 + loop * 5 * 44, shorts.size()).clear();
                } catch (Exception e) {
                    shorts.subList(11050 * 2 + loop * 5 * 44, shorts.size()).clear();
                }
                break;
            }
        }
        cutOutro = true;
        shorts.trimToSize();
        return true;
    }

    public float getBackgroundNoiseLevelIndB() {
        return MyUtils.todBfs(getBackgroundNoiseLevel(), 20);
    }

    /**
     * Cached after the first call, with -1 meaning not computed. The result is a whole number of
     * at least 1, so the sentinel never reappears.
     */
    private float getBackgroundNoiseLevel() {
        if (backgroundNoiseLevel == -1) {
            float[] RMS = new float[49];
            // 49 windows of 441 samples, starting every 220 samples, cover indexes 0 to 11000: the
            // lead-in that cutIntro keeps before the trigger.
            for (int i = 0; i < 49; i++) {
                int frameStart = i * 220 * 1;
                RMS[i] = MyUtils.RMS(shorts.subList(frameStart, frameStart + 441));
            }
            MyUtils.sort(RMS);
            float s = 0;
            // Indexes 1 to 15 of the sorted RMS values are summed, which skips the quietest
            // window, and their mean is taken.
            for (int i = 1; i <= 15; i++) {
                s += RMS[i];
            }
            // The mean is rounded up, and a zero becomes 1, so the stored level is always at least
            // 1.
            float expectedNoiseLevel = (float) Math.ceil(s / 15);
            if (expectedNoiseLevel == 0) {
                expectedNoiseLevel = 1;
            }
            backgroundNoiseLevel = expectedNoiseLevel;
        }
        return backgroundNoiseLevel;
    }

    private int detectAGC(boolean noiseFilteredEarlyMethod) {
        // Converts the list to floats with MyUtils.normalize, using the full 16-bit range -32768
        // to 32767 as bounds. The AGCDetectionUtils thresholds apply to these values, and trigT is
        // passed as the start offset.
        float[] pcmShorts = MyUtils.normalize(shorts, -Short.MAX_VALUE - 1, Short.MAX_VALUE);
        return AGCDetectionUtils.AGCCheck(pcmShorts, noiseFilteredEarlyMethod, trigT);
    }


}
