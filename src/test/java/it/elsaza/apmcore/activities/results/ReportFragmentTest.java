/*
 * Robolectric tests for the report tab that ResultsActivity opens on, fed by a simulated
 * measurement from TestSupport.measureClaps stored under the temporary folder. Each test calls
 * TestSupport.startMain first, then types height and area through type, which idles the main
 * looper so the views' reactions have run before the checks. The first test follows the tab from
 * the prompt for room data to the computed volume, the purpose list, the pass or fail badge and
 * the dialog that starts WizardActivity. The second checks that a new activity on the same intent
 * shows the room already entered, and covers the no-purpose and blank-height cases.
 */
package it.elsaza.apmcore.activities.results;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.activities.wizard.WizardActivity;

@RunWith(RobolectricTestRunner.class)
public class ReportFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void heightAndAreaGiveTheVolumeThePurposesAndTheVerdictThenTheWizard() throws Exception {
        TestSupport.startMain();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                TestSupport.measureClaps(0.8, folder.getRoot())).setup().get();
        // For this measurement the intelligibility alert stays hidden.
        assertEquals(View.GONE, results.findViewById(R.id.rep_intellegibility_alert).getVisibility());
        // With neither height nor area set, the badge asks for information and a placeholder
        // stands where the purpose spinner would be.
        assertAsksForTheRoom(results);

        type(results, R.id.editText_rep_altezza, "3");
        // Height alone is not enough; the prompt stays until the area is set too.
        assertAsksForTheRoom(results);
        type(results, R.id.editText_rep_area, "50");
        // Volume is height times area: 3 × 50 = 150.0.
        assertEquals("150.0", TestSupport.text(results.getWindow().getDecorView(), R.id.rep_textView_volume_calcolato));
        assertEquals(View.VISIBLE, results.findViewById(R.id.rep_volume_stimato).getVisibility());
        // For 150 m³ exactly these three purposes are offered, in this order.
        assertEquals(Arrays.asList(results.getString(R.string.parlato_uni11367), results.getString(R.string.recording_studio),
                results.getString(R.string.ufficio_privato)), purposes(results));
        // For this measurement the 150 m³ room gets the red not-ok badge, while 5 × 200 = 1000 m³
        // below gets the green ok badge.
        assertBadge(results, R.string.roomNotOk, R.color.red);

        type(results, R.id.editText_rep_altezza, "5");
        type(results, R.id.editText_rep_area, "200");
        assertBadge(results, R.string.roomOk, R.color.green);

        // Drains intents started earlier, so the next call returns the one the wizard link starts;
        // the loop ends only when nextStarted returns null.
        while (TestSupport.nextStarted(results) != null)
            ;
        results.findViewById(R.id.textView_move_to_wizard).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so anything the positive button posted has run before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent wizard = TestSupport.nextStarted(results);
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
    }

    @Test
    public void reopenedResultsShowTheKnownRoomAndRoomsWithoutPurposeOrHeight() throws Exception {
        TestSupport.startMain();
        Intent open = TestSupport.measureClaps(0.8, folder.getRoot());
        ResultsActivity first = Robolectric.buildActivity(ResultsActivity.class, open).setup().get();
        type(first, R.id.editText_rep_altezza, "2.7");
        type(first, R.id.editText_rep_area, "50");

        // Reuses the same intent; the height typed into the first activity shows up here, so the
        // room data outlive the activity that took them.
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, open).setup().get();
        // Lets the restored values reach the dependent views before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("2.7", TestSupport.text(results.getWindow().getDecorView(), R.id.editText_rep_altezza));
        // 2.7 × 50 = 135.0.
        assertEquals("135.0", TestSupport.text(results.getWindow().getDecorView(), R.id.rep_textView_volume_calcolato));
        assertEquals(3, purposes(results).size());

        // 2.7 × 40000 = 108000 m³, a volume with no purpose, so the spinner and the wizard link
        // are hidden and the message is shown instead.
        type(results, R.id.editText_rep_area, "40000");
        TextView noPurpose = results.findViewById(R.id.textView_no_purposes_found);
        assertEquals(results.getString(R.string.no_purposes), noPurpose.getText().toString());
        assertEquals(View.VISIBLE, noPurpose.getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.spinner_rep_frag_utilizzo).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.textView_move_to_wizard).getVisibility());

        // Clearing the height brings back the prompt and hides the volume row again.
        type(results, R.id.editText_rep_altezza, "");
        assertAsksForTheRoom(results);
        assertEquals(View.GONE, results.findViewById(R.id.rep_volume_stimato).getVisibility());
    }

    /**
     * Sets the text, then idles so the listeners' posted updates are applied before the caller
     * asserts.
     */
    private static void type(ResultsActivity results, int id, String text) {
        ((EditText) results.findViewById(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads every spinner item as text in adapter order, so a whole list can be compared at once.
     */
    private static List<String> purposes(ResultsActivity results) {
        Spinner spinner = results.findViewById(R.id.spinner_rep_frag_utilizzo);
        List<String> purposes = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            purposes.add(spinner.getItemAtPosition(i).toString());
        return purposes;
    }

    /**
     * Checks the state shown when height or area is missing: badge text, placeholder visible,
     * spinner gone.
     */
    private static void assertAsksForTheRoom(ResultsActivity results) {
        assertEquals(results.getString(R.string.info_needed), TestSupport.text(results.getWindow().getDecorView(), R.id.imgPurpose_rep));
        assertEquals(View.VISIBLE, results.findViewById(R.id.imgPurposeToSwitchWithSpinner).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.spinner_rep_frag_utilizzo).getVisibility());
    }

    /**
     * Checks badge text and its solid background colour; the cast assumes the background is a
     * ColorDrawable.
     */
    private static void assertBadge(ResultsActivity results, int text, int color) {
        TextView badge = results.findViewById(R.id.imgPurpose_rep);
        assertEquals(results.getString(text), badge.getText().toString());
        assertEquals(results.getColor(color), ((ColorDrawable) badge.getBackground()).getColor());
    }
}
