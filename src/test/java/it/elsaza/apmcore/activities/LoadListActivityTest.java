/*
 * Round-trips measured results through the save button, the load list and ResultsActivity, then
 * compares the reloaded T20 and D50 means and the file name with those saved. A second test checks
 * that a file holding no results ends in a toast and a return to MainActivity. The helpers open
 * the load list through MainActivity, tap the list's first row, and open the results on their OPT
 * tab, where the save controls are.
 */
package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.common.engine.Results;
import it.elsaza.apmtoollite.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadListActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedResultsLoadAgainFromTheList() throws Exception {
        MainActivity main = TestSupport.startMain();
        // Marks external storage as mounted before anything is saved to the external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResultsActivity results = openOptTab(TestSupport.measureClaps(0.8, folder.getRoot()));
        File saved = new File(TestSupport.app().getExternalFilesDir(null), "loadable_results/room1.ser");

        results.findViewById(R.id.button_saveResults).performClick();
        // With the name field empty, the save is refused with a toast and no file is written.
        assertEquals(results.getString(R.string.no_name_spec), TestSupport.lastToast());
        assertFalse(saved.exists());

        ((EditText) results.findViewById(R.id.editText_savedfilename)).setText("room1");
        results.findViewById(R.id.button_saveResults).performClick();
        assertTrue(saved.exists());
        // Kept before reset, so the comparison below can pass only if the values came back from
        // the file.
        Results before = TestSupport.app().getResults();
        TestSupport.app().reset();

        Intent load = openLoadList(main);
        LoadListActivity list = Robolectric.buildActivity(LoadListActivity.class, load).setup().get();
        Intent open = clickFirst(list);
        // Checks the path handed to ResultsActivity, which is then built so that it loads that
        // file into the application.
        assertEquals(saved.getAbsolutePath(), open.getStringExtra(ResultsActivity.EXTRA_FILE_PATH));
        Robolectric.buildActivity(ResultsActivity.class, open).setup();
        Results after = TestSupport.app().getResults();
        assertEquals(before.getRes().size(), after.getRes().size());
        assertArrayEquals(before.getRes().get(0).getMeanT20s(), after.getRes().get(0).getMeanT20s());
        assertArrayEquals(before.getRes().get(0).getMeanD50s(), after.getRes().get(0).getMeanD50s());
        assertEquals("room1", TestSupport.app().getFilename());
    }

    @Test
    public void unreadableFileLeadsBackToTheMainActivity() throws Exception {
        MainActivity main = TestSupport.startMain();
        File dir = new File(TestSupport.app().getExternalFilesDir(null), "loadable_results");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "broken.ser"))) {
            // Plain text bytes, not results that ResultsActivity can read.
            out.write("not results".getBytes());
        }

        Intent open = clickFirst(Robolectric.buildActivity(LoadListActivity.class, openLoadList(main)).setup().get());
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, open).setup().get();
        assertEquals(results.getString(R.string.no_supported), TestSupport.lastToast());
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(results).getComponent().getClassName());
    }

    private static Intent openLoadList(MainActivity main) {
        main.findViewById(it.elsaza.apmtoollite.R.id.button_load).performClick();
        // Closes the dialog that the load press shows before the started intent is taken.
        ShadowDialog.getLatestDialog().findViewById(R.id.imClose).performClick();
        Intent load = TestSupport.nextStarted(main);
        assertEquals(LoadListActivity.class.getName(), load.getComponent().getClassName());
        return load;
    }

    private static Intent clickFirst(LoadListActivity list) {
        // LoadListActivity sets its ListView as the whole content, so the list is the content
        // frame's first child.
        ListView view = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Builds the row view for position 0 and clicks it; the listener uses only the position.
        view.performItemClick(view.getAdapter().getView(0, null, view), 0, 0);
        return TestSupport.nextStarted(list);
    }

    private static ResultsActivity openOptTab(Intent intent) {
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
        TestSupport.selectTab(results, "OPT");
        return results;
    }
}
