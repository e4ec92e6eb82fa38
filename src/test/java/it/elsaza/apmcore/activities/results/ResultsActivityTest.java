/*
 * Robolectric tests of the tabs of ResultsActivity after a simulated measurement. The tabs are
 * action-bar tabs backed by a pager: show selects one, idles the main looper and fetches the page
 * fragment by the tag the pager gives it, and openEveryTab walks them all to check labels and page
 * classes. The default test also opens the report tab's info dialogs and compares the T20 bars
 * with the stored per-band means; the second turns on every optional tab through SharedPreferences
 * before the activity is built, then checks the C50 and C80 values. touch and fillOfBar draw and
 * tap a plot to read its label and the colour of the touched bar.
 */
package it.elsaza.apmcore.activities.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.androidplot.util.ValPixConverter;
import com.androidplot.ui.widget.TextLabelWidget;
import com.androidplot.ui.widget.Widget;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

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
import it.elsaza.apmcore.common.engine.ResultsInAPosition;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void defaultTabsShowTheResultsTheirTouchedBarsAndTheInfoDialogs() throws Exception {
        TestSupport.startMain();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class,
                TestSupport.measureClaps(0.8, folder.getRoot())).setup().get();

        // Each info icon opens an alert dialog, told apart here by the latest dialog's title.
        results.findViewById(R.id.imgClip).performClick();
        assertEquals(results.getString(R.string.clip_alert_box_dialog_title), dialogTitle());
        results.findViewById(R.id.imgAgc).performClick();
        assertEquals(results.getString(R.string.agc_alert_box_dialog_title), dialogTitle());
        results.findViewById(R.id.imgPurpose_rep).performClick();
        // With no room data entered, the purpose badge's dialog is checked by its message.
        assertEquals(results.getString(R.string.purpose_box_dialog_message_info_needed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        results.findViewById(R.id.imgPurposeToSwitchWithSpinner).performClick();
        assertEquals(results.getString(R.string.info_needed_dialog_title), dialogTitle());

        // Without preferences only T20, T30 and D50 appear between REP and the OPT and INFO tabs.
        assertEquals(Arrays.asList(ReportFragment.class, T20Fragment.class, T30Fragment.class, D50Fragment.class,
                OptionsFragment.class, InfoFragment.class), openEveryTab(results, "REP", "T20", "T30", "D50", "OPT", "INFO"));

        // The bars come from the first position's results held by the application.
        ResultsInAPosition measured = TestSupport.app().getResults().getRes().get(0);
        XYPlot t20 = show(results, 1).getView().findViewById(R.id.plot);
        XYSeries bars = t20.getSeriesSet().iterator().next();
        for (int band = 0; band < bars.size(); band++)
            assertEquals(measured.getMeanT20s()[band], bars.getY(band).floatValue(), 0.011);
        // Touching band 3 labels it 500Hz with the bar's value and the share of claps used.
        assertEquals("500Hz; " + bars.getY(3) + "s; 100% claps", touch(t20, 3));

        XYPlot d50 = show(results, 3).getView().findViewById(R.id.plot);
        // On D50, band 0 is the unfiltered decay and its label shows a percentage.
        assertEquals("Unfiltered decay; " + d50.getSeriesSet().iterator().next().getY(0) + "%", touch(d50, 0));
    }

    @Test
    public void everyTabThatThePreferencesChooseOpensWithClarityInDecibels() throws Exception {
        TestSupport.startMain();
        Intent open = TestSupport.measureClaps(0.8, folder.getRoot());
        // The preferences must be committed before the activity is built, because the tabs are
        // read at setup; 1 under each SHOW_ key turns that tab on.
        SharedPreferences.Editor prefs = TestSupport.app().getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE).edit();
        for (String tab : new String[]{"T20", "T30", "EDT", "C50", "C80", "D50", "D80"})
            prefs.putInt("SHOW_" + tab, 1);
        prefs.commit();
        ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class, open).setup().get();

        assertEquals(Arrays.asList(ReportFragment.class, T20Fragment.class, T30Fragment.class, EDTFragment.class,
                C50Fragment.class, C80Fragment.class, D50Fragment.class, D80Fragment.class, OptionsFragment.class,
                InfoFragment.class), openEveryTab(results, "REP", "T20", "T30", "EDT", "C50", "C80", "D50", "D80", "OPT", "INFO"));

        // In the full tab order index 4 is C50 and index 5 is C80.
        XYPlot c50 = show(results, 4).getView().findViewById(R.id.plot);
        float c50At125Hz = 0;
        // Every band of every series must be a number, and the 125Hz label is expected to show the
        // sum of all series at band 1.
        for (XYSeries series : c50.getSeriesSet()) {
            for (int band = 0; band < series.size(); band++)
                assertFalse(Float.isNaN(series.getY(band).floatValue()));
            c50At125Hz += series.getY(1).floatValue();
        }
        assertEquals("125Hz; " + c50At125Hz + "dB", touch(c50, 1));
        // After the touch, the touched bar is filled magenta.
        assertEquals(Color.MAGENTA, fillOfBar(c50, 1));

        XYPlot c80 = show(results, 5).getView().findViewById(R.id.plot);
        // Ideal C80 for an exponential decay with 0.8 s reverberation: 6 × 0.08 / 0.8 = 0.6,
        // 10^0.6 ≈ 3.98, minus 1 ≈ 2.98, so 10·log10 ≈ 4.74 dB, allowed within 0.5.
        double idealC80 = 10 * Math.log10(Math.pow(10, 6 * 0.08 / 0.8) - 1);
        assertEquals(idealC80, c80.getSeriesSet().iterator().next().getY(0).doubleValue(), 0.5);
        // Touched only for the highlight; the label is not checked here.
        touch(c80, 2);
        assertEquals(Color.MAGENTA, fillOfBar(c80, 2));
    }

    /** Opens every tab in turn; returns the classes of their pages, each with its view created. */
    private static List<Class<?>> openEveryTab(ResultsActivity results, String... expectedTabs) {
        ActionBar bar = results.getSupportActionBar();
        List<String> tabs = new ArrayList<>();
        List<Class<?>> pages = new ArrayList<>();
        // The tab text and the page class are collected together, so both lists keep the tab
        // order.
        for (int i = 0; i < bar.getTabCount(); i++) {
            tabs.add(bar.getTabAt(i).getText().toString());
            pages.add(show(results, i).getClass());
        }
        assertEquals(Arrays.asList(expectedTabs), tabs);
        return pages;
    }

    private static Fragment show(ResultsActivity results, int tab) {
        ActionBar bar = results.getSupportActionBar();
        bar.selectTab(bar.getTabAt(tab));
        ShadowLooper.idleMainLooper();
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
        // finds the page of the selected tab once the idle has created it.
        Fragment page = results.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        assertNotNull(page.getView());
        return page;
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title comes from the Robolectric shadow, which keeps what the dialog was built with.
        return shadowOf(dialog).getTitle().toString();
    }

    /** The fill colour that the plot's renderer gives the drawn bar of a band. */
    private static int fillOfBar(XYPlot plot, int band) {
        // The first series with a nonzero value at this band holds the drawn bar; returns 0 when
        // every series is zero there.
        for (XYSeries series : plot.getSeriesSet())
            if (series.getY(band).floatValue() != 0)
                return ((BarRenderer<?>) plot.getRendererList().get(0)).getFormatter(band, series).getFillPaint().getColor();
        return 0;
    }

    /** Draws the plot as the screen would, touches the middle of a band's bar and returns the label the plot shows. */
    private static String touch(XYPlot plot, int band) {
        // Drawing into an offscreen bitmap lays out the plot, so the grid rectangle and the
        // calculated bounds have values.
        plot.draw(new Canvas(Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF grid = plot.getGraphWidget().getGridRect();
        // Maps the band index from the calculated min..max X onto the grid width and adds the
        // grid's left edge; the touch lands at the grid's vertical middle.
        float x = grid.left + ValPixConverter.valToPix(band, plot.getCalculatedMinX().doubleValue(),
                plot.getCalculatedMaxX().doubleValue(), grid.width(), false);
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, grid.centerY(), 0));
        // The touch label is the first text widget that is neither axis title; null means the
        // touch added none.
        for (Widget widget : plot.getLayoutManager())
            if (widget instanceof TextLabelWidget && widget != plot.getDomainLabelWidget() && widget != plot.getRangeLabelWidget())
                return ((TextLabelWidget) widget).getText();
        return null;
    }
}
