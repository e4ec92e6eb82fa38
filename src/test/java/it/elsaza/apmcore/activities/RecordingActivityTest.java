package it.elsaza.apmcore.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.elsaza.apmcore.TestSupport;
import it.elsaza.apmcore.activities.results.ResultsActivity;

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
}
