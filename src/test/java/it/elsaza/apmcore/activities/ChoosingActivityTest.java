/*
 * Checks the choice screen reached from the start button: each recording button launches its own
 * screen, and in Lite the advice button only shows the advisor's message as a toast.
 */
package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmtoollite.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ChoosingActivityTest {

    @Test
    public void choosingOpensDirectOrSweepRecordingAndLocksAdvice() {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.button_start).performClick();
        // Closes the dialog that the start press shows, as measureClaps does.
        ShadowDialog.getLatestDialog().findViewById(R.id.imClose).performClick();
        ChoosingActivity choosing = Robolectric.buildActivity(ChoosingActivity.class, TestSupport.nextStarted(main)).setup().get();

        choosing.findViewById(R.id.button_direct_rec).performClick();
        // Each click is checked right after it, since nextStarted takes the next queued intent off
        // the queue.
        assertEquals(RecordingActivity.class.getName(), TestSupport.nextStarted(choosing).getComponent().getClassName());
        choosing.findViewById(R.id.button_ess_rec).performClick();
        assertEquals(EssOptionsActivity.class.getName(), TestSupport.nextStarted(choosing).getComponent().getClassName());
        choosing.findViewById(R.id.measure_advice_button).performClick();
        assertEquals(ApplicationUtils.getInstance().getAdvisor(), TestSupport.lastToast());
    }
}
