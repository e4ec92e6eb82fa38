/*
 * Robolectric test of the whole path from a measured room to an exported wizard report. A
 * simulated measurement opens ResultsActivity, where the test types height 3 and area 50, picks
 * the speech purpose and confirms the move to the wizard; the recorded intent then builds
 * WizardActivity. The test moves through the wizard's pages with action-bar navigation, checks the
 * proposal against the room state kept by the WizardServiceImpl singleton, and exports a CSV,
 * first with a name and then with a blank one. The helpers find pages by fragment class and idle
 * after each change, so checks read updated views.
 */
package it.elsaza.apmcore.activities.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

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
import it.elsaza.apmcore.wizard.repositories.RoomRepository;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void measuredRoomGetsAProposalAndAnExportedReport() throws Exception {
        TestSupport.startMain();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                TestSupport.measureClaps(0.8, folder.getRoot())).setup().get();
        // Idles so the report tab has settled before the fields are typed into.
        TestSupport.idle(500);
        ((EditText) results.findViewById(R.id.editText_rep_altezza)).setText("3");
        ((EditText) results.findViewById(R.id.editText_rep_area)).setText("50");
        TestSupport.idle(500);
        String speech = results.getString(R.string.parlato_uni11367);
        // For a 3 × 50 room the speech purpose must be among the spinner items; choose fails
        // otherwise.
        choose(results.findViewById(R.id.spinner_rep_frag_utilizzo), speech);
        results.findViewById(R.id.textView_move_to_wizard).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(100);
        Intent wizardIntent = TestSupport.nextStarted(results);
        assertEquals(WizardActivity.class.getName(), wizardIntent.getComponent().getClassName());
        // The wizard is built from the intent the results screen started, so whatever it carries
        // reaches the wizard.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class, wizardIntent).setup().get();
        TestSupport.idle(500);

        View room = page(wizard, RoomInfoFragment.class);
        ((EditText) room.findViewById(R.id.editText_perimetro)).setText("30");
        TestSupport.idle(500);
        // 150 is the 3 × 50 carried over from the results screen, shown here without decimals.
        assertEquals("150", TestSupport.text(room, R.id.textView_volume_calcolato));

        View solution = select(wizard, 1, ProposedSolutionFragment.class);
        assertEquals(View.VISIBLE, solution.findViewById(R.id.spinner_scelta_design).getVisibility());
        String chosen = wizard.getString(R.string.celenit_7);
        choose(solution.findViewById(R.id.spinner_ceiling_material_finale), chosen);
        // The service's room holds the material picked on the page, so the page and the room state
        // can be compared.
        RoomRepository roomState = WizardServiceImpl.getInstance().getRoom();
        assertEquals(chosen, roomState.getAbsorbingMaterialSelected().getName());
        // Both proposed mid-frequency times must not exceed the room's limit at 500 Hz.
        assertTrue(Float.parseFloat(TestSupport.text(solution, R.id.rtmidNE)) <= roomState.getMaxRT60At500Hz());
        assertTrue(Float.parseFloat(TestSupport.text(solution, R.id.rtmidarau)) <= roomState.getMaxRT60At500Hz());
        // Each of these ten cells must hold a time between 0 and 0.8 s, below the simulated
        // measurement's 0.8.
        for (int id : new int[]{R.id.tV41, R.id.tV42, R.id.tV43, R.id.tV44, R.id.tV45, R.id.tV51, R.id.tV52, R.id.tV53, R.id.tV54, R.id.tV55}) {
            float rt = Float.parseFloat(TestSupport.text(solution, id));
            assertTrue(rt > 0 && rt < 0.8f);
        }

        View services = select(wizard, 2, ServicesFragment.class);
        assertEquals(View.VISIBLE, services.findViewById(R.id.apmsweep).getVisibility());

        View report = select(wizard, 3, ReportWizardFragment.class);
        EditText fileName = report.findViewById(R.id.editText_savedWizardFilename);
        fileName.setText("room");
        report.findViewById(R.id.button_exportWizardReport).performClick();
        // The report goes to wizard_output under the app's external files directory, named after
        // the text field.
        File csv = new File(wizard.getExternalFilesDir(null), "wizard_output/room.csv");
        String content = new String(Files.readAllBytes(csv.toPath()));
        // The CSV holds label;value lines, including the area, purpose and material chosen earlier
        // in the flow.
        assertTrue(content.contains("Floor surface:;50.0"));
        assertTrue(content.contains("Destination chosen:;" + speech));
        assertTrue(content.contains("Proposed ceiling material:;" + chosen));
        assertEquals("File room.csv exported succesfully", TestSupport.lastToast());

        // A blank name only toasts; no file named just ".csv" is left behind.
        fileName.setText("");
        report.findViewById(R.id.button_exportWizardReport).performClick();
        assertEquals("File name is empty", TestSupport.lastToast());
        assertFalse(new File(csv.getParentFile(), ".csv").exists());
    }

    /**
     * Selects every position whose item equals the text, so the last match wins, then idles and
     * checks the selection; it fails when the item is absent, and items that are not Strings never
     * match.
     */
    private static void choose(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        TestSupport.idle(500);
        assertEquals(item, spinner.getSelectedItem());
    }

    /**
     * Moves the action-bar navigation to the page's index and idles so its fragment exists before
     * it is looked up.
     */
    private static View select(WizardActivity wizard, int tab, Class<? extends Fragment> pageClass) {
        wizard.getSupportActionBar().setSelectedNavigationItem(tab);
        TestSupport.idle(500);
        return page(wizard, pageClass);
    }

    /**
     * Returns the view of the first fragment of the given class, which is null if its view is not
     * created; throws when no such fragment is attached.
     */
    private static View page(WizardActivity wizard, Class<? extends Fragment> pageClass) {
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments())
            if (pageClass.isInstance(fragment))
                return fragment.getView();
        throw new AssertionError(pageClass.getSimpleName() + " not created");
    }
}
