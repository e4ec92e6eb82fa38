/*
 * Drives the sweep measurement screen with synthetic recordings fed to the microphone as WAV
 * files. A clean sweep through a simulated room must pass the level checks, survive a discard and
 * a new take, and yield T20 values near the room's decay time. Silence and a clipped take must
 * each be refused, with analysis left disabled. sweepInARoom builds the recording by convolving
 * the generated sweep with a synthetic impulse response.
 */
package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.sweep.GenerateESS;

import java.io.File;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class EssOptionsActivityTest {

    private static final int RATE = TestSupport.RATE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sweepInARoomIsAnalyzedAndOpensTheResults() throws Exception {
        TestSupport.startMain();
        TestSupport.microphonePlays(sweepInARoom(0.6), new File(folder.getRoot(), "sweep.wav"));
        EssOptionsActivity ess = Robolectric.buildActivity(EssOptionsActivity.class).setup().get();

        ess.findViewById(R.id.generate_ess).performClick();
        assertEquals(ess.getString(R.string.after_rec_good_text), TestSupport.text(ess.getWindow().getDecorView(), R.id.progressText));
        // Discarding returns the screen to its start text and disables analysis until a new take
        // is made.
        ess.findViewById(R.id.discard).performClick();
        assertEquals(ess.getString(R.string.initial_text), TestSupport.text(ess.getWindow().getDecorView(), R.id.progressText));
        assertFalse(ess.findViewById(R.id.analyze).isEnabled());

        ess.findViewById(R.id.generate_ess).performClick();
        ess.findViewById(R.id.analyze).performClick();
        assertEquals(ess.getString(R.string.after_analyze_text), TestSupport.text(ess.getWindow().getDecorView(), R.id.progressText));
        ess.findViewById(R.id.results).performClick();

        Intent results = TestSupport.nextStarted(ess);
        assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
        // T20 per band from the first results entry; the first band must be within 0.05 s of 0.6
        // s, and every band within 0.1 s.
        Float[] t20 = TestSupport.app().getResults().getRes().get(0).getMeanT20s();
        assertEquals(0.6, t20[0], 0.05);
        for (Float band : t20)
            assertEquals(0.6, band, 0.1);
    }

    @Test
    public void aSilentOrClippedRecordingIsRefused() throws Exception {
        TestSupport.startMain();
        // Five seconds of all-zero samples.
        TestSupport.microphonePlays(new short[5 * RATE], new File(folder.getRoot(), "silence.wav"));
        EssOptionsActivity ess = Robolectric.buildActivity(EssOptionsActivity.class).setup().get();

        ess.findViewById(R.id.generate_ess).performClick();

        assertEquals(ess.getString(R.string.after_rec_too_low_text), TestSupport.text(ess.getWindow().getDecorView(), R.id.progressText));
        assertFalse(ess.findViewById(R.id.analyze).isEnabled());

        short[] tooLoud = sweepInARoom(0.6);
        for (int i = 0; i < tooLoud.length; i++)
            tooLoud[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, 3 * tooLoud[i]));
        TestSupport.microphonePlays(tooLoud, new File(folder.getRoot(), "clipped.wav"));
        ess.findViewById(R.id.generate_ess).performClick();

        assertEquals(ess.getString(R.string.after_rec_clip_text), TestSupport.text(ess.getWindow().getDecorView(), R.id.progressText));
        assertFalse(ess.findViewById(R.id.analyze).isEnabled());
    }

    /**
     * The Lite sweep (100 Hz to 5 kHz in 2 s), heard 20 ms after the recording starts through a
     * room whose impulse response is a direct sound and a noise tail decaying by 60 dB in rt60
     * seconds, with low background noise.
     */
    private static short[] sweepInARoom(double rt60) {
        float[] sweep = new GenerateESS().calculateSweep(100, 5000, 2, 1, 3, RATE);
        Random random = new Random(1);
        int tail = (int) (rt60 * RATE);
        double[] response = new double[tail];
        response[0] = 1;
        // The tail's gain squared is 12·ln10 / N, with N = rt60·RATE (26460 at 0.6 s). The sum of
        // 10^(-6i/N) is about N / (6·ln10), so the tail carries about twice the energy of the unit
        // direct sound.
        double gain = Math.sqrt(2 * 6 * Math.log(10) / (rt60 * RATE));
        for (int i = 1; i < tail; i++)
            response[i] = gain * random.nextGaussian() * Math.pow(10, -3.0 * i / (rt60 * RATE));
        // 882 samples, the 20 ms delay.
        int latency = RATE / 50;
        double[] heard = new double[5 * RATE];
        for (int k = 0; k < 2 * RATE; k++)
            for (int i = 0; i < tail && latency + k + i < heard.length; i++)
                heard[latency + k + i] += sweep[k] * response[i];
        double peak = 0;
        for (double value : heard)
            peak = Math.max(peak, Math.abs(value));
        short[] samples = new short[heard.length];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (short) Math.round(0.6 * Short.MAX_VALUE * heard[i] / peak + 30 * random.nextGaussian());
        return samples;
    }
}
