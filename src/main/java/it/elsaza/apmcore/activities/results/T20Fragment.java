/*
 * Builds a bar chart of one result set's per-band values, chosen by the application's current
 * results position, and lets the user touch a bar to read its details. onCreateView rounds each
 * band's mean value, splits it into green, yellow and red series by the share of valid claps, then
 * styles the plot by screen density. Touches run onPlotClicked, which finds the nearest bar,
 * stores it in the shared selection field and writes its label, value and clap percentage into a
 * text widget. MyBarRenderer reads that same field on each redraw to paint the chosen bar with the
 * magenta selectionFormatter.
 */
package it.elsaza.apmcore.activities.results;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidplot.LineRegion;
import com.androidplot.Plot;
import com.androidplot.ui.AnchorPosition;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.ui.TextOrientationType;
import com.androidplot.ui.XLayoutStyle;
import com.androidplot.ui.YLayoutStyle;
import com.androidplot.ui.widget.TextLabelWidget;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.XYStepMode;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.engine.ResultsInAPosition;
import it.elsaza.apmcore.common.utils.MyApplication;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;

public class T20Fragment extends Fragment{

    private MyApplication app;
    private ResultsInAPosition resultsToShow;
    private View view;
    private XYPlot plot;
    private MyBarFormatter selectionFormatter;
    private XYSeries greenSeries;
    private XYSeries yellowSeries;
    private XYSeries redSeries;
    /**
     * Index and series of the last touched bar; null until the first touch, and read by
     * MyBarRenderer while drawing.
     */
    private Pair<Integer, XYSeries> selection;
    private TextLabelWidget selectionWidget;
    /**
     * Band labels matching the domain formatter in use; indexed by the same point index as the
     * series.
     */
    private String[] labs;
    private Float[] greenRes;
    private Float[] yellowRes;
    private Float[] redRes;
    /**
     * Per-band share of valid claps, from the validation count divided by the total clap count;
     * also shown as a percentage in the selection text.
     */
    private Float[] accuracy;

    private MyBarFormatter redFormatter;
    private MyBarFormatter yellowFormatter;
    private MyBarFormatter greenFormatter;
    /**
     * Resolved when the fragment object is constructed, so the application context must already be
     * available at that point.
     */
    private String NO_SELECTION_TXT = MyApplication.getContext().getResources().getText(R.string.touch_a_bar).toString();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        app = (MyApplication) MyApplication.getContext();
        resultsToShow = app.getResults().getRes().get(app.getCurrentResultsPositionToShow());
        view = inflater.inflate(R.layout.fragment_results_onegraph, container, false);

        // initialize our XYPlot reference:
        plot = view.findViewById(R.id.plot);


        // The label is 25 by 200 pixels in absolute size, and its paint and position are adjusted
        // below.
        selectionWidget = new TextLabelWidget(plot.getLayoutManager(), NO_SELECTION_TXT,
                new SizeMetrics(25, SizeLayoutType.ABSOLUTE, 200, SizeLayoutType.ABSOLUTE),
                TextOrientationType.HORIZONTAL);
        Paint p = new Paint();
        // An alpha of 0 makes the label background fully transparent, so the plot shows through
        // behind the text.
        p.setARGB(0, 0, 0, 0);
        selectionWidget.setBackgroundPaint(p);
        selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));

        // repositionable on the fly during render:
        selectionWidget.position(
                0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                12, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);

        selectionWidget.pack();

        // All four arrays take their length from the mean values; the loop then indexes
        // getT20validations() and, on touch, labs with the same index, so those must be at least
        // as long.
        greenRes = new Float[resultsToShow.getMeanT20s().length];
        yellowRes = new Float[resultsToShow.getMeanT20s().length];
        redRes = new Float[resultsToShow.getMeanT20s().length];
        accuracy = new Float[resultsToShow.getMeanT20s().length];

        // "0.##" keeps at most two decimals and drops trailing zeros; with CEILING, 1.234 becomes
        // "1.24" and 1.2 stays "1.2".
        DecimalFormat decimalFormat = new DecimalFormat("0.##");

        // If either call is missing at runtime, the NoSuchMethodError is swallowed and the format
        // keeps DecimalFormat's default HALF_EVEN rounding and default symbols.
        try{
            decimalFormat.setRoundingMode(RoundingMode.CEILING);
            DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();
            decimalFormat.setDecimalFormatSymbols(otherSymbols);
        }
        catch (NoSuchMethodError ignored){}

        // split each band's value into green/yellow/red series depending on the share of valid claps
        for(int i=0; i<resultsToShow.getMeanT20s().length; i++)
        {
            String tmp = decimalFormat.format(resultsToShow.getMeanT20s()[i]);
            // Locales that use a comma as the decimal separator yield "1,24"; Float.valueOf only
            // accepts a dot, so it becomes "1.24".
            tmp = tmp.replace(',', '.');

            // A share of 0.85 or more gives only a green bar; 0.35 or less gives green plus a red
            // bar of the same height; anything between gives green plus yellow. Zero entries keep
            // the other two series aligned by index.
            accuracy[i] = resultsToShow.getT20validations()[i] / resultsToShow.getTotalNumberOfHandclaps();
            if(accuracy[i] >= 0.85){
                greenRes[i] = Float.valueOf(tmp);
                yellowRes[i] = (float) 0.0;
                redRes[i] = (float) 0.0;
            }
            else if (accuracy[i] <= 0.35) {
                greenRes[i] = Float.valueOf(tmp);
                yellowRes[i] = (float) 0.0;
                redRes[i] = Float.valueOf(tmp);
            }
            else{
                greenRes[i] = Float.valueOf(tmp);
                yellowRes[i] = Float.valueOf(tmp);
                redRes[i] = (float) 0.0;
            }
        }

        // create the series:
        greenSeries = new SimpleXYSeries(Arrays.asList(greenRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "T20 Green Results");
        // Y_VALS_ONLY numbers points 0..n-1 on the x axis, and the band label formats map these
        // indices back to frequency names.
        yellowSeries = new SimpleXYSeries(Arrays.asList(yellowRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "T20 Yellow Results");
        redSeries = new SimpleXYSeries(Arrays.asList(redRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "T20 Red Results");

        greenFormatter = new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY);
        yellowFormatter = new MyBarFormatter(Color.argb(200, 200, 200, 75), Color.LTGRAY);
        redFormatter = new MyBarFormatter(Color.argb(200, 200, 75, 75), Color.LTGRAY);
        // Not added to the plot; MyBarRenderer returns it only for the bar held in selection.
        selectionFormatter = new MyBarFormatter(Color.MAGENTA, Color.BLACK);

        // add the series to the plot:
        plot.addSeries(greenSeries, greenFormatter);
        plot.addSeries(yellowSeries, yellowFormatter);
        plot.addSeries(redSeries, redFormatter);
        // fix the lower range boundary at zero:
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

        // Every touch event, including moves and releases, reselects the nearest bar; returning
        // true consumes the event.
        plot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // handle the touch event
                onPlotClicked(new PointF(event.getX(), event.getY()));
                return true;
            }
        });

        plot.setTicksPerRangeLabel(3);

        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.getLayoutManager().remove(plot.getLegendWidget());

        plot.setDomainLabel("Fc [Hz]");
        // A step of 1 puts a tick on every point index, and the domain format below turns each
        // index into a band label.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
        plot.setRangeLabel("T20 [s]");

        // Eight or fewer values are treated as octave bands (8 labels). Anything longer uses the
        // 22 third-octave labels, with a label on every second tick. The test uses getT20s() while
        // the arrays are sized by getMeanT20s().
        if(resultsToShow.getT20s().length <= 8) {
            plot.setDomainValueFormat(new OneOctaveBandLabels());
            labs = OneOctaveBandLabels.LABELS;
        }
        else{
            plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
            plot.setTicksPerDomainLabel(2);
            labs = OneThirdOctaveBandLabels.LABELS;
        }

        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarWidthStyle(
                BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarGap(1/1f);
        plot.setRangeValueFormat(new DecimalFormat("0.##"));

        // Only the grid background is made transparent here; the domain grid lines are hidden
        // further down.
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        plot.getBorderPaint().setStrokeWidth(2);
        plot.getBorderPaint().setAntiAlias(false);
        plot.getBorderPaint().setColor(Color.DKGRAY);

        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getDomainLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        plot.getGraphWidget().getRangeLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        plot.getDomainLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        plot.getDomainLabelWidget().pack();
        plot.getRangeLabelWidget().getLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        plot.getRangeLabelWidget().pack();
        plot.getGraphWidget().getDomainOriginLabelPaint().setTextSize(PixelUtils.dpToPix(12));
        plot.getGraphWidget().getRangeOriginLabelPaint().setTextSize(PixelUtils.dpToPix(12));

        plot.getDomainLabelWidget().getLabelPaint().setTypeface(MyApplication.getFontregular());
        plot.getRangeLabelWidget().getLabelPaint().setTypeface(MyApplication.getFontregular());
        plot.getLegendWidget().getTextPaint().setTypeface(MyApplication.getFontregular());

        // Density is split into buckets ≤1, (1,2], (2,3) and ≥3; each sets the label's top offset
        // and the graph paddings. For example, density 2.625 falls in the third bucket, giving an
        // 18-pixel offset and 80-pixel side grid padding.
        float density = this.getResources().getDisplayMetrics().density;
        if(density <=1){

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    4, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(4);
            plot.getGraphWidget().setPaddingLeft(1);
            plot.getGraphWidget().setPaddingTop(4);
            plot.getGraphWidget().setGridPadding(30,12,30,0);


        }
        else if(density <= 2 && density >1){

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    13, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(15);
            plot.getGraphWidget().setPaddingLeft(10);
            plot.getGraphWidget().setPaddingTop(10);
            plot.getGraphWidget().setGridPadding(50,15,55,0);

        }
        else if(density >2 && density < 3){

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    18, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(16);
            plot.getGraphWidget().setPaddingBottom(30);
            plot.getGraphWidget().setPaddingLeft(30);
            plot.getGraphWidget().setPaddingTop(15);
            plot.getGraphWidget().setGridPadding(80,18,80,0);
        }
        else{
            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    25, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(20);
            plot.getGraphWidget().setPaddingBottom(40);
            plot.getGraphWidget().setPaddingLeft(50);
            plot.getGraphWidget().setPaddingTop(20);
            plot.getGraphWidget().setGridPadding(120,22,120,0);
        }

        return view;
    }

    /**
     * Converts the touch pixel into data coordinates and scans every point of every series. It
     * keeps the point with the smallest x distance; on an equal x distance, it switches only when
     * the y distance is smaller and the point's y is at or above the touch. Example: touching at
     * y=0.5 over a band with green 1.2, yellow 0 and red 1.2 rejects yellow (0 is below 0.5), and
     * red's equal 0.7 distance is not smaller, so green stays selected.
     */
    private void onPlotClicked(PointF point) {

        try {
            Number x = plot.getXVal(point);
            Number y = plot.getYVal(point);

            // Cleared first so the first valid point always becomes the initial candidate.
            selection = null;
            double minXY = 0;
            double minYY = 0;

            for (XYSeries series : plot.getSeriesSet()) {
                for (int i = 0; i < series.size(); i++) {
                    Number thisX = series.getX(i);
                    Number thisY = series.getY(i);

                    if (thisX == null || thisY == null) {
                        continue;
                    }

                    // Distances between the touch and the point along each axis; only these are
                    // compared, so the touch may fall outside every bar.
                    double thisXY = LineRegion.measure(x, thisX).doubleValue();
                    double thisYY = LineRegion.measure(y, thisY).doubleValue();

                    if (selection == null) {
                        selection = new Pair<>(i, series);
                        minXY = thisXY;
                        minYY = thisYY;

                    } else if (thisXY < minXY) {
                        // this point is closer in the X dimension; use it instead:
                        selection = new Pair<>(i, series);
                        minXY = thisXY;
                        minYY = thisYY;
                    } else if (thisXY == minXY) {
                        // x value is same; check if y val is closer:
                        if (thisYY < minYY) {
                            if (thisY.doubleValue() >= y.doubleValue()) {
                                selection = new Pair<>(i, series);
                                minXY = thisXY;
                                minYY = thisYY;
                            }
                        }
                    }
                }
            }

            // Zero-height bars, such as placeholder yellow or red entries, leave the previous text
            // unchanged. With no points at all, selection stays null and the exception is caught
            // below.
            if (selection.second.getY(selection.first).floatValue() > 0) {
                // Index 0 of both label arrays is "Unfilt.", which gets its own wording instead of
                // a frequency.
                if (labs[selection.first].equals("Unfilt.")) {
                    // Example text for a share of 0.9 and a value of 1.24: "Unfiltered decay;
                    // 1.24s; 90% claps"; other bands read like "500Hz; 1.24s; 90% claps".
                    selectionWidget.setText("Unfiltered decay; " + selection.second.getY(selection.first) + "s; " + Math.round(accuracy[selection.first] * 100) + "% claps");
                    plot.redraw();
                } else {
                    selectionWidget.setText(labs[selection.first] + "Hz; " + selection.second.getY(selection.first) + "s; " + Math.round(accuracy[selection.first] * 100) + "% claps");
                    plot.redraw();
                }
            }
        }
        catch(Exception e){
             // Any failure in the lookup or text update is only printed, so the touch listener
             // keeps working.
             e.printStackTrace();
        }

    }

    /**
     * Maps a point index to a third-octave label by rounding the axis value, so 3.0 gives "160".
     * An index beyond the 22 labels throws. parseObject returns the label's index, or -1 when it
     * is not found, and ignores pos.
     */
    private static class OneThirdOctaveBandLabels extends Format{
       private static final long serialVersionUID = 1L;

        private static String[] LABELS = {"Unfilt.", "100", "125", "160", "200", "250", "315", "400", "500", "630", "800", "1000", "1250", "1600", "2000", "2500", "3150", "4000", "5000", "6300", "8000", "10000"};

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            int i = Math.round(Float.parseFloat(obj.toString()));
            return toAppendTo.append(LABELS[i]);
        }
        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return Arrays.asList(LABELS).indexOf(source);
        }
    }
    /**
     * Same mapping as the third-octave formatter, over the 8 octave labels; for example, 2.0 gives
     * "250".
     */
    private static class OneOctaveBandLabels extends Format{
        private static final long serialVersionUID = 1L;

        private static String[] LABELS = {"Unfilt.", "125", "250", "500", "1000", "2000", "4000", "8000"};

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            int i = Math.round(Float.parseFloat(obj.toString()));
            return toAppendTo.append(LABELS[i]);
        }
        @Override
        public Object parseObject(String source, ParsePosition pos) {
            return Arrays.asList(LABELS).indexOf(source);
        }
    }

    /**
     * Makes every series added with this formatter draw through MyBarRenderer. It is an inner
     * class so that the renderer it creates can reach the fragment's selection state.
     */
    class MyBarFormatter extends BarFormatter {

        public MyBarFormatter(int fillColor, int borderColor) {
            super(fillColor, borderColor);
        }

        @Override
        public Class<? extends SeriesRenderer> getRendererClass() {
            return MyBarRenderer.class;
        }

        @Override
        public SeriesRenderer getRendererInstance(XYPlot plot) {
            return new MyBarRenderer(plot);
        }
    }

    /**
     * Bar renderer that can swap in selectionFormatter for a single bar; all other drawing is left
     * to BarRenderer.
     */
    class MyBarRenderer extends BarRenderer<MyBarFormatter> {

        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }

        /**
         * Implementing this method allows us to inject our
         * special selection formatter.
         * @param index index of the point being rendered.
         * @param series XYSeries to which the point being rendered belongs.
         * @return the formatter to use for this bar.
         */
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            // The series is compared by reference, and the Integer index is unboxed for the ==
            // against index, so the check is by value and matches exactly one point of one series.
            if(selection != null &&
                    selection.second == series &&
                    selection.first == index) {
                return selectionFormatter;
            } else {
                // Falls back to the formatter registered for this series in addSeries.
                return getFormatter(series);
            }
        }
    }
}
