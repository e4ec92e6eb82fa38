package it.elsaza.apmcore;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import it.elsaza.apmcore.advertisement.AdvertisementServiceImpl;
import it.elsaza.apmcore.activities.RecordingActivity;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.services.ResultsServiceImpl;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.wizard.repositories.DefaultCeilingMaterialRepositoryImpl;
import it.elsaza.apmcore.wizard.repositories.FloorMaterialRepositoryImpl;
import it.elsaza.apmcore.wizard.repositories.RoomRepositoryImpl;
import it.elsaza.apmcore.wizard.repositories.SponsorMaterialRepositoryImpl;
import it.elsaza.apmcore.wizard.services.AdvicesServiceImpl;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;
import it.elsaza.apmtoollite.MainActivity;

import microphone.ShadowWavAudioRecord;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * What the tests share: the app started as Android starts it, synthetic microphone recordings,
 * and the texts that a screen shows.
 */
public final class TestSupport {

    /**
     * Sample rate in Hz of every synthetic recording and of the WAV header.
     */
    public static final int RATE = 44100;

    private TestSupport() {
    }

    /**
     * Starts MainActivity in a fresh application, as the launcher does; the singletons that hold
     * the previous test's application are let go first, as a new process would.
     */
    public static MainActivity startMain() {
        // Only static fields whose type can hold the class itself are cleared, so the next
        // getInstance builds an instance bound to the new application.
        for (Class<?> singleton : new Class<?>[]{ResultsServiceImpl.class, WizardServiceImpl.class, AdvicesServiceImpl.class,
                RoomRepositoryImpl.class, FloorMaterialRepositoryImpl.class, SponsorMaterialRepositoryImpl.class,
                DefaultCeilingMaterialRepositoryImpl.class, AdvertisementServiceImpl.class, VersionSpecificFeaturesRepositoryImpl.class}) {
            for (java.lang.reflect.Field field : singleton.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType().isAssignableFrom(singleton))
                    ReflectionHelpers.setStaticField(singleton, field.getName(), null);
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A dialog MainActivity may show at start is closed, so a test's getLatestDialog sees its
        // own dialogs.
        Dialog services = ShadowDialog.getLatestDialog();
        if (services != null)
            services.dismiss();
        return main;
    }

    public static MyApplication app() {
        return (MyApplication) MyApplication.getContext();
    }

    /** The intent that the activity started last, or null. */
    public static Intent nextStarted(android.app.Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Runs the main looper for the given time of the clock, 100 ms at a time. */
    public static void idle(long millis) {
        // Rounds up to whole 100 ms steps: idle(150) runs 200 ms, idle(0) runs nothing.
        for (long step = 0; step < millis; step += 100)
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Selects the action-bar tab of that text, as a user taps it, and lets its page open. */
    public static void selectTab(androidx.appcompat.app.AppCompatActivity activity, String text) {
        androidx.appcompat.app.ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // Tab text is a CharSequence, hence contentEquals; if several tabs match, the last one
            // stays selected.
            if (text.contentEquals(bar.getTabAt(i).getText()))
                bar.selectTab(bar.getTabAt(i));
        }
        // The page of the selected tab is built on the main looper, so the looper is run.
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the last toast that ActivitiesUtils.displayToast showed. */
    public static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        // Reads the view with id R.id.text in the toast's layout; null when no toast was shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * A hand clap in a room: 0.5 s of low noise, then white noise of the given peak that decays by
     * 60 dB in rt60 seconds, 4 s in all.
     */
    public static short[] clap(double rt60, double peak, long seed) {
        Random random = new Random(seed);
        short[] samples = new short[4 * RATE];
        int onset = RATE / 2;
        for (int i = 0; i < samples.length; i++) {
            // Background noise with a standard deviation of 20.
            double value = 20 * random.nextGaussian();
            if (i >= onset)
                value += peak * Math.pow(10, -3.0 * (i - onset) / (rt60 * RATE)) * (2 * random.nextDouble() - 1);
            // Values beyond 16 bits are clamped, as a microphone clips; a peak above 32767
            // therefore yields a clipped take.
            samples[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
        }
        return samples;
    }

    /**
     * Measures three hand claps of the given reverberation time with RecordingActivity, as a user
     * does, and presses the results button; in Lite a sponsor advertisement comes first, whose
     * close control is pressed. Returns the intent that opens ResultsActivity; the results are in
     * the application.
     */
    public static Intent measureClaps(double rt60, File folder) throws IOException {
        // Seed 1 makes the recording the same on every run.
        microphonePlays(clap(rt60, 25000, 1), new File(folder, "clap.wav"));
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        // The recorder gets 20 s of clock before the results button is pressed.
        idle(20000);
        recording.resultsPage(null);
        Dialog advertisement = ShadowDialog.getLatestDialog();
        advertisement.findViewById(R.id.imClose).performClick();
        return nextStarted(recording);
    }

    /** Writes the samples as a mono 16-bit PCM WAV file and names it as the microphone's source. */
    public static File microphonePlays(short[] samples, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Mono 16-bit: two bytes per sample.
            int bytes = 2 * samples.length;
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian and WAV is little-endian, hence reverseBytes; the
            // RIFF size counts the 36 header bytes that follow it plus the data.
            out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt ");
            // A 16-byte fmt chunk: format 1 (PCM), then 1 channel.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            // Byte rate is RATE times 2 bytes, 88200; then block align 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(2 * RATE));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(bytes));
            for (short sample : samples)
                out.writeShort(Short.reverseBytes(sample));
        }
        // The shadow recorder reads the file this property names; it stays set until the next
        // call.
        System.setProperty(ShadowWavAudioRecord.WAV_PROPERTY, file.getAbsolutePath());
        return file;
    }
}
