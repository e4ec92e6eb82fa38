/*
 * Tests the clap recording screen end to end, with takes written as WAV files and the microphone's
 * source file swapped while the main looper runs. Three valid claps lead to results with the
 * expected T20, and clipped, weak and gain-held takes are each named on screen and logged. Too few
 * takes keep the results shut, a clap right after the start is still measured, and quitting gives
 * the audio settings back. heldClap builds the gain-held take.
 */
package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.common.utils.ApplicationUtils;

import java.io.File;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void threeValidClapsOpenTheResults() throws Exception {
        TestSupport.startMain();
        // measureClaps records a 0.8 s clap, so the first band's mean T20 must lie within 0.05 s
        // of that.
        Intent results = TestSupport.measureClaps(0.8, folder.getRoot());
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(0.8, TestSupport.app().getResults().getRes().get(0).getMeanT20s()[0], 0.05);
    }

    @Test
    public void clippedWeakAndAgcSuspectTakesAreDiscarded() throws Exception {
        TestSupport.startMain();
        // A peak of 60000 exceeds the 16-bit range, so clap clamps the loudest samples at ±32767,
        // and that is the clipping being checked.
        TestSupport.microphonePlays(TestSupport.clap(0.8, 60000, 2), new File(folder.getRoot(), "clipped.wav"));
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        View screen = recording.getWindow().getDecorView();

        TestSupport.idle(1000);
        assertEquals(recording.getString(R.string.clip_detected), TestSupport.text(screen, R.id.row1));
        assertTrue(TestSupport.text(screen, R.id.textView_log).contains(recording.getString(R.string.rec_clip)));

        // A 0.02 s decay falls by 60 dB within about 880 samples, so this take carries little
        // energy despite its 32000 peak.
        TestSupport.microphonePlays(TestSupport.clap(0.02, 32000, 3), new File(folder.getRoot(), "weak.wav"));
        TestSupport.idle(5000);
        assertEquals(recording.getString(R.string.invalid_detected), TestSupport.text(screen, R.id.row1));
        assertTrue(TestSupport.text(screen, R.id.textView_log).contains(recording.getString(R.string.rec_power)));

        // Names a new file as the microphone's source without restarting the activity.
        TestSupport.microphonePlays(heldClap(), new File(folder.getRoot(), "agc.wav"));
        TestSupport.idle(5000);
        assertEquals(recording.getString(R.string.agc_detected), TestSupport.text(screen, R.id.row1));
        assertTrue(TestSupport.text(screen, R.id.textView_log).contains(recording.getString(R.string.rec_agc)));
    }

    @Test
    public void twoClapsKeepTheResultsClosedAndLiteLocksTheChangeOfPosition() throws Exception {
        TestSupport.startMain();
        TestSupport.microphonePlays(TestSupport.clap(0.8, 25000, 1), new File(folder.getRoot(), "clap.wav"));
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        TestSupport.idle(8000);
        // Replaces the clap with one second of zero samples, so the following 6 s offer no clap.
        TestSupport.microphonePlays(new short[TestSupport.RATE], new File(folder.getRoot(), "silence.wav"));
        TestSupport.idle(6000);

        // Counting the dialogs before the press shows that a refused results request opens no
        // advertisement.
        int dialogs = ShadowDialog.getShownDialogs().size();
        recording.findViewById(R.id.button_resultsPage).performClick();
        assertEquals(recording.getString(R.string.min_clap_number), TestSupport.lastToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // In Lite the change of position is locked and answers with the advisor's toast.
        recording.findViewById(R.id.button_changePosition).performClick();
        assertEquals(ApplicationUtils.getInstance().getAdvisor(), TestSupport.lastToast());
    }

    @Test
    public void aClapJustAfterTheStartOverAHumIsMeasured() throws Exception {
        TestSupport.startMain();
        // The recorder drops its first 0.1 s; the clap's pressure pulse comes 0.25 s later, while a
        // 50 Hz hum has been positive for 400 samples.
        int onset = TestSupport.RATE / 10 + TestSupport.RATE / 4 + 30;
        short[] clap = TestSupport.clap(0.8, 25000, 5);
        short[] samples = new short[clap.length];
        for (int i = 0; i < samples.length; i++) {
            // Shifts the clap so that its own onset, RATE/2 = 22050, falls at onset, where
            // fromClap is 22050.
            int fromClap = i - onset + TestSupport.RATE / 2;
            // A 50 Hz period is 882 samples, with its positive half 441 long; the 400.5 offset
            // places onset near the end of that half.
            double hum = 300 * Math.sin(2 * Math.PI * 50 * (i - onset + 400.5) / TestSupport.RATE);
            // Ten samples of 30000 form the pulse, then the clap's decay follows from index 22060
            // of the clap array; the hum runs throughout.
            samples[i] = (short) (hum + (i < onset || fromClap >= clap.length ? 0 : i < onset + 10 ? 30000 : clap[fromClap]));
        }
        TestSupport.microphonePlays(samples, new File(folder.getRoot(), "early.wav"));
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        TestSupport.idle(10000);
        assertTrue(TestSupport.app().getLog().toString().contains(recording.getString(R.string.rec_valid)));
    }

    @Test
    public void quittingFinishesTheScreenWhichGivesTheSoundBack() throws Exception {
        TestSupport.startMain();
        // Audio feedback is turned on and music volume starts at 3, so both the change and its
        // undoing can be seen.
        TestSupport.app().getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE).edit().putInt("AUDIO_FEEDBACK", 1).commit();
        AudioManager audio = (AudioManager) TestSupport.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity recording = controller.get();
        // With feedback on, music sits at its maximum while the screen runs.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        recording.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        assertTrue(recording.isFinishing());
        assertEquals(ChoosingActivity.class.getName(), TestSupport.nextStarted(recording).getComponent().getClassName());

        // Tearing the activity down must abandon audio focus, with the recording activity as the
        // listener, and bring the volume back to 3.
        controller.pause().stop().destroy();
        assertEquals(recording, Shadows.shadowOf(audio).getLastAbandonedAudioFocusListener());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A clap whose level a gain control holds flat for 0.1 s before it decays. */
    private static short[] heldClap() {
        Random random = new Random(4);
        short[] samples = new short[4 * TestSupport.RATE];
        int onset = TestSupport.RATE / 2;
        int held = onset + TestSupport.RATE / 10;
        for (int i = 0; i < samples.length; i++) {
            double value = 20 * random.nextGaussian();
            if (i >= onset)
                value += 25000 * Math.pow(10, -3.0 * Math.max(0, i - held) / (0.8 * TestSupport.RATE)) * (2 * random.nextDouble() - 1);
            samples[i] = (short) Math.round(value);
        }
        return samples;
    }
}
