package microphone;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in (stubs/) for the phone's microphone under Robolectric: a shadow of AudioRecord, listed
 * in robolectric.properties, that records the mono 16-bit WAV file named by the system property
 * {@value #WAV_PROPERTY}. Each recorder starts at the beginning of the file and reads silence after
 * its end; the position listener is called once for each notification period of audio recorded,
 * as the main looper's clock advances.
 */
@Implements(AudioRecord.class)
public class ShadowWavAudioRecord {

    public static final String WAV_PROPERTY = "apm.microphone.wav";
    private static final int SUCCESS = 0;

    @RealObject
    private AudioRecord realRecord;
    private short[] samples;
    private int position;
    private int notificationPeriod;
    private boolean recording;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Implementation
    protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
        // Ignores channelCount and audioFormat and always returns half the sample rate in bytes,
        // unlike the platform, where the minimum buffer size depends on the channel count and
        // format.
        return 2 * sampleRateInHz / 4;
    }

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        notificationPeriod = updatePeriod;
        return SUCCESS;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        samples = readWav(System.getProperty(WAV_PROPERTY));
        position = 0;
        recording = true;
        scheduleNotification();
        return SUCCESS;
    }

    @Implementation
    protected void native_stop() {
        recording = false;
    }

    @Implementation
    public void native_release() {
        recording = false;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++)
            audioData[offsetInShorts + i] = nextSample();
        return sizeInShorts;
    }

    @Implementation
    protected int native_read_in_float_array(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
        for (int i = 0; i < sizeInFloats; i++)
            audioData[offsetInFloats + i] = nextSample() / 32768f;
        return sizeInFloats;
    }

    private short nextSample() {
        return samples != null && position < samples.length ? samples[position++] : 0;
    }

    private void scheduleNotification() {
        if (notificationPeriod <= 0)
            return;
        long periodMs = Math.max(1, notificationPeriod * 1000L / realRecord.getSampleRate());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!recording)
                    return;
                AudioRecord.OnRecordPositionUpdateListener listener = ReflectionHelpers.getField(realRecord, "mPositionListener");
                if (listener != null)
                    listener.onPeriodicNotification(realRecord);
                scheduleNotification();
            }
        }, periodMs);
    }

    /** The samples of the data chunk of a mono 16-bit PCM WAV file; none without a file. */
    private static short[] readWav(String path) {
        if (path == null)
            return new short[0];
        try {
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            int chunk = 12;
            while (chunk + 8 <= wav.limit()) {
                int size = wav.getInt(chunk + 4);
                if (wav.get(chunk) == 'd' && wav.get(chunk + 1) == 'a' && wav.get(chunk + 2) == 't' && wav.get(chunk + 3) == 'a') {
                    short[] data = new short[Math.min(size, wav.limit() - chunk - 8) / 2];
                    for (int i = 0; i < data.length; i++)
                        data[i] = wav.getShort(chunk + 8 + 2 * i);
                    return data;
                }
                chunk += 8 + size + (size & 1);
            }
            throw new IOException("no data chunk in " + path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
