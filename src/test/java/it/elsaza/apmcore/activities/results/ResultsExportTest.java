/*
 * Robolectric test of the CSV export on the results' options tab. With external storage reported
 * as mounted, it exports a simulated measurement, reads back the written file and checks the mail
 * chooser that attaches it. The first export, with no file name, only toasts and writes nothing;
 * the second, named room1, writes the file and starts the chooser.
 */
package it.elsaza.apmcore.activities.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ResultsExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportWritesTheChosenSeparatorsAndMailsTheFile() throws Exception {
        TestSupport.startMain();
        // Reports external storage as mounted before the activity is built; the export writes
        // under the app's external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                TestSupport.measureClaps(0.8, folder.getRoot())).setup().get();
        TestSupport.selectTab(results, "OPT");
        File csv = new File(TestSupport.app().getExternalFilesDir(null), "exported_csv_files/room1.csv");

        // Both separator options are clicked in turn; their effect shows up in the parsed text
        // below.
        results.findViewById(R.id.colon).performClick();
        results.findViewById(R.id.semicolon).performClick();
        // With the mail box ticked, a successful export also starts a chooser.
        results.findViewById(R.id.chkSendEmail).performClick();
        results.findViewById(R.id.button_exportResults).performClick();
        assertEquals(results.getString(R.string.no_name_spec), TestSupport.lastToast());
        assertFalse(csv.exists());

        ((EditText) results.findViewById(R.id.editText_savedfilename)).setText("room1");
        results.findViewById(R.id.button_exportResults).performClick();
        String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
        // Takes the text from "T20 [s]" up to the next semicolon and splits it on commas; element
        // 1 is the first value after the label, expected near 0.8 for this measurement.
        String t20 = text.substring(text.indexOf("T20 [s]"), text.indexOf(";", text.indexOf("T20 [s]")));
        assertEquals(0.8, Double.parseDouble(t20.split(",")[1]), 0.05);
        assertTrue(text.contains("unfilt.,"));

        Intent chooser = TestSupport.nextStarted(results);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in the chooser, and its attachment is a content URI from the
        // app's provider, not a file path.
        Uri attached = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", attached.getScheme());
        assertEquals("it.elsaza.apmtoollite.provider", attached.getAuthority());
        assertTrue(attached.getPath().endsWith("/room1.csv"));
    }
}
