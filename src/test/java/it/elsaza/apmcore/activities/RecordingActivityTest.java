package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        Intent results = TestSupport.measureClaps(0.8, folder.getRoot());
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        assertEquals(0.8, TestSupport.app().getResults().getRes().get(0).getMeanT20s()[0], 0.05);
    }

    @Test
    public void clippedWeakAndAgcSuspectTakesAreDiscarded() throws Exception {
        TestSupport.startMain();
        TestSupport.microphonePlays(TestSupport.clap(0.8, 60000, 2), new File(folder.getRoot(), "clipped.wav"));
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        View screen = recording.getWindow().getDecorView();

        TestSupport.idle(1000);
        assertEquals(recording.getString(R.string.clip_detected), TestSupport.text(screen, R.id.row1));
        assertTrue(TestSupport.text(screen, R.id.textView_log).contains(recording.getString(R.string.rec_clip)));

        TestSupport.microphonePlays(TestSupport.clap(0.02, 32000, 3), new File(folder.getRoot(), "weak.wav"));
        TestSupport.idle(5000);
        assertEquals(recording.getString(R.string.invalid_detected), TestSupport.text(screen, R.id.row1));
        assertTrue(TestSupport.text(screen, R.id.textView_log).contains(recording.getString(R.string.rec_power)));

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
        TestSupport.microphonePlays(new short[TestSupport.RATE], new File(folder.getRoot(), "silence.wav"));
        TestSupport.idle(6000);

        int dialogs = ShadowDialog.getShownDialogs().size();
        recording.findViewById(R.id.button_resultsPage).performClick();
        assertEquals(recording.getString(R.string.min_clap_number), TestSupport.lastToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        recording.findViewById(R.id.button_changePosition).performClick();
        assertEquals(ApplicationUtils.getInstance().getAdvisor(), TestSupport.lastToast());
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
