/*
 * Shows the early decay times of one measurement position as a bar chart and reports the bar the
 * user touches. onCreateView picks the results at the application's current position. It splits
 * every band's mean EDT into green, yellow and red series by how many handclaps validated it, then
 * styles the plot for the screen density. Touches go to onPlotClicked, which finds the nearest
 * bar, stores it in selection and writes its band, value and clap percentage to a label widget.
 * MyBarFormatter makes the plot build MyBarRenderer, which reads that shared selection to paint
 * the chosen bar magenta on the next redraw.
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

/**
 * Provide the results fragment showing the EDT values as a bar chart
 */
public class EDTFragment extends Fragment {

    /**
     * Results of the position chosen in the application when the view was created; read only in
     * onCreateView, while accuracy keeps what the touch handler needs.
     */
    private ResultsInAPosition resultsToShow;
    private View view;
    /**
     * An {@link XYPlot} for displaying data
     */
    private XYPlot plot;
    private MyApplication app;
    /**
     * An array of EDT values to be shown
     */
    private Float[] greenRes, yellowRes, redRes;
    /**
     * Fraction of handclaps that validated each band's EDT, at the same index as the bars; shown
     * as a rounded percentage when a bar is touched.
     */
    private Float[] accuracy;
    /**
     * The formatters associated to the series
     */
    private MyBarFormatter greenFormatter, yellowFormatter, redFormatter, selectionFormatter;
    /**
     * The series associated to the EDT array of data
     */
    private XYSeries greenSeries, yellowSeries, redSeries;
    /**
     * Band labels of the formatter chosen in onCreateView; indexed by the touched bar's x index,
     * so it must hold at least as many entries as there are bars.
     */
    private String[] LABELS;
    /**
     * Read when the fragment object is constructed, so the application context must already be
     * available at that point.
     */
    private String NO_SELECTION_TXT = String.valueOf(MyApplication.getContext().getResources().getText(R.string.touch_a_bar));
    /**
     * Label drawn at the top of the plot; it shows the hint text until a bar with a positive value
     * is touched.
     */
    private TextLabelWidget selectionWidget;
    /**
     * Touched bar as (x index, series); null until the first touch, and read by MyBarRenderer to
     * decide which bar gets the highlight formatter.
     */
    private Pair<Integer, XYSeries> selection;

    public EDTFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the current context and the results
        app = (MyApplication) MyApplication.getContext();
        // Picks the entry for the position the application currently asks to show.
        resultsToShow = app.getResults().getRes().get(app.getCurrentResultsPositionToShow());

        // Define the layout and the fragment
        view = inflater.inflate(R.layout.fragment_results_onegraph, container, false);
        plot = (XYPlot) view.findViewById(R.id.plot);
        // Apply the information about the currently selected point (empty here)
        selectionWidget = new TextLabelWidget(
                plot.getLayoutManager(), NO_SELECTION_TXT,
                new SizeMetrics(25, SizeLayoutType.ABSOLUTE,
                        200, SizeLayoutType.ABSOLUTE),
                TextOrientationType.HORIZONTAL);
        // Make the background transparent
        Paint transparent = new Paint();
        // Alpha 0 makes the widget background invisible, so only the text is drawn over the plot.
        transparent.setARGB(0, 0, 0, 0);
        // Define related sizes
        selectionWidget.setBackgroundPaint(transparent);
        selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));
        // This starting position is replaced below by one chosen for the screen density.
        selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                12f, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
        selectionWidget.pack();

        // Initializing arrays with the same lengths as the data
        int arraySize = resultsToShow.getMeanEDTs().length;
        // Every series holds one value per band, so index i is the same band in all three series
        // and in accuracy.
        greenRes = new Float[arraySize];
        yellowRes = new Float[arraySize];
        redRes = new Float[arraySize];
        accuracy = new Float[arraySize];

        // The pattern keeps at most two decimals; with CEILING rounding 1.231 becomes "1.24".
        DecimalFormat df = new DecimalFormat("0.##");
        try {
            // If the platform lacks these methods the error is swallowed and the format keeps its
            // default half-even rounding and default symbols.
            df.setRoundingMode(RoundingMode.CEILING);
            df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
        } catch (NoSuchMethodError e) {}
        // Split each EDT into the coloured series according to its accuracy
        for(int i=0; i<arraySize; i++){
            String afterComma = df.format(resultsToShow.getMeanEDTs()[i]);
            // A locale with a decimal comma would give "1,24", which Float.valueOf rejects;
            // swapping in a dot makes it parse as 1.24.
            afterComma = afterComma.replace(',', '.');
            // Example: 9 validated claps out of 10 gives 0.9, which takes the green-only branch.
            accuracy[i] = resultsToShow.getEDTvalidations()[i]/resultsToShow.getTotalNumberOfHandclaps();
            // Green always holds the band's EDT; a nonzero yellow or red value at the same index
            // marks medium or low accuracy, and zeros keep the other series empty there.
            if (accuracy[i] >= 0.85f) {
                greenRes[i] = Float.valueOf(afterComma); // this to be shown
                yellowRes[i] = 0f; // this not to be shown
                redRes[i] = 0f; // this not to be shown
            } else if (accuracy[i] <=0.35f) {
                greenRes[i] = Float.valueOf(afterComma); // this to be shown
                yellowRes[i] = 0f; // this not to be shown
                redRes[i] = Float.valueOf(afterComma); // this to be shown
            } else {
                greenRes[i] = Float.valueOf(afterComma); // this to be shown
                yellowRes[i] = Float.valueOf(afterComma); // this to be shown
                redRes[i] = 0f; // this not to be shown
            }
        }

        // Converting the array into an XY series
        greenSeries = new SimpleXYSeries(
                Arrays.asList(greenRes),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                "EDT Green Results");
        yellowSeries = new SimpleXYSeries(
                Arrays.asList(yellowRes),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                "EDT Yellow Results");
        redSeries = new SimpleXYSeries(
                Arrays.asList(redRes),
                SimpleXYSeries.ArrayFormat.Y_VALS_ONLY,
                "EDT Red Results");

        // Create a formatter for the series object
        greenFormatter  =
                new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY);
        yellowFormatter = new MyBarFormatter(Color.argb(200, 200, 200, 75), Color.LTGRAY);
        redFormatter = new MyBarFormatter(Color.argb(200, 200, 75, 75), Color.LTGRAY);
        // Applied only to the bar stored in selection, through MyBarRenderer.
        selectionFormatter = new MyBarFormatter(Color.MAGENTA,Color.BLACK);

        // add a new series' to the xyplot:
        plot.addSeries(greenSeries, greenFormatter);
        plot.addSeries(yellowSeries, yellowFormatter);
        plot.addSeries(redSeries, redFormatter);

        plot.getRenderer(BarRenderer.class);

        // Fixing the lower boundary on the Y axis to zero
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        plot.getGraphWidget().setGridPadding(30, 10, 30, 0);

        // Every touch event, including moves and releases, reruns the selection, and returning
        // true consumes the event.
        plot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onPlotClicked(new PointF(event.getX(), event.getY()));
                return true;
            }
        });

        plot.setTicksPerRangeLabel(3);

        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.getLayoutManager().remove(plot.getLegendWidget());

        // Set the frequency of the axis labels and set the resolution accordingly
        plot.setDomainLabel("Fc [Hz]");
        // A step of 1 puts one tick at each band index, the integer positions the label formatters
        // turn into band names.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);

        // Set labels
        plot.setRangeLabel("EDT [s]");
        // Up to 8 bands use the octave table (unfiltered plus seven bands); more bands switch to
        // the 22 third-octave labels, with a label on every second tick.
        if (resultsToShow.getEDTs().length<=8) {
            OneOctaveBandLabels octaveLabels = new OneOctaveBandLabels();
            plot.setDomainValueFormat(octaveLabels);
            LABELS = OneOctaveBandLabels.LABELS;
        } else {
            plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
            plot.setTicksPerDomainLabel(2);
            LABELS = OneThirdOctaveBandLabels.LABELS;
        }

        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarWidthStyle(
                BarRenderer.BarWidthStyle.VARIABLE_WIDTH);

        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarGap(1);

        // Make the range axis with two decimal digits
        DecimalFormat yAxis = new DecimalFormat("0.##");
        plot.setRangeValueFormat(yAxis);

        // Set transparent backgrounds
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

        // Density chooses one of four layouts: up to 1, above 1 up to 2, above 2 and below 3, and
        // 3 or more; density 2.0 takes the second branch.
        final float scale = view.getResources().getDisplayMetrics().density;
        if (scale<=1.0) {
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    4f, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(4);
            plot.getGraphWidget().setPaddingLeft(1);
            plot.getGraphWidget().setPaddingTop(4);
            plot.getGraphWidget().setGridPadding(30, 12, 30, 0);
        } else if (scale > 1.0 && scale <= 2.0) {
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    13f, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(15);
            plot.getGraphWidget().setPaddingLeft(10);
            plot.getGraphWidget().setPaddingTop(10);
            plot.getGraphWidget().setGridPadding(50, 15, 55, 0);
        } else if (scale > 2.0 && scale < 3.0) {
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    18f, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(16);
            plot.getGraphWidget().setPaddingBottom(30);
            plot.getGraphWidget().setPaddingLeft(30);
            plot.getGraphWidget().setPaddingTop(15);
            plot.getGraphWidget().setGridPadding(80, 18, 80, 0);
        } else {
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    25f, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(20);
            plot.getGraphWidget().setPaddingBottom(40);
            plot.getGraphWidget().setPaddingLeft(50);
            plot.getGraphWidget().setPaddingTop(20);
            plot.getGraphWidget().setGridPadding(120, 22, 120, 0);
        }

        return view;
    }

    /**
     * Converts the touch to plot values and scans every point of every series for the smallest x
     * distance; on an equal x distance a point wins only if it is closer in y and not below the
     * touch. The label changes only when the chosen value is above 0, and redraw then applies the
     * highlight. Any exception is printed and the label keeps its previous text.
     */
    private void onPlotClicked(PointF point) {
        try {
            final Number x = plot.getXVal(point);
            final Number y = plot.getYVal(point);
            selection = null;
            double distX = 0;
            double distY = 0;

            // find the closest value to the selection:
            for (final XYSeries series : plot.getSeriesSet()) {
                for (int i = 0; i < series.size(); i++) {
                    final Number thisX = series.getX(i);
                    final Number thisY = series.getY(i);
                    if (thisX != null && (thisY != null)) {
                        final double thisDistX = LineRegion.measure(x, thisX).doubleValue();
                        final double thisDistY = LineRegion.measure(y, thisY).doubleValue();
                        if (selection == null) {
                            selection = new Pair<Integer, XYSeries>(i, series);
                            distX = thisDistX;
                            distY = thisDistY;
                        } else if (thisDistX < distX) {
                            selection = new Pair<Integer, XYSeries>(i, series);
                            distX = thisDistX;
                            distY = thisDistY;
                        } else if (thisDistX == distX) {
                            // if it's a toss-up, pick the higher value:
                            if (thisDistY < distY && thisY.doubleValue() >= y.doubleValue()) {
                                selection = new Pair<Integer, XYSeries>(i, series);
                                distY = thisDistY;
                            }
                        }
                    }
                }
            }

            String selectionText = new String();
            // A bar at 0, such as a hidden yellow or red entry, leaves the label unchanged.
            if(selection.second.getY(selection.first).floatValue()>0) {
                final String val = selection.second.getY(selection.first).toString();
                // Index 0 is the unfiltered band in both tables; index 2 with value 1.24 and
                // accuracy 0.9 in the octave table gives "250Hz; 1.24s; 90% claps".
                if (LABELS[selection.first].equals("Unfilt.")) {
                    selectionText = "Unfiltered decay; " + val + "s; " + Math.round(Float.valueOf(accuracy[selection.first]) * 100.0f) + "% claps";
                } else {
                    selectionText = LABELS[selection.first] + "Hz; " + val + "s; " + Math.round(Float.valueOf(accuracy[selection.first]) * 100.0f) + "% claps";
                }
                selectionWidget.setText(selectionText);
                plot.redraw();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps in selectionFormatter for the one bar whose series, compared by identity, and index
     * match selection; every other bar keeps its own series formatter.
     */
    class MyBarRenderer extends BarRenderer<MyBarFormatter> {

        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }

        /**
         * The selection formatter is given to the bar that is currently selected
         */
        @Override
        public MyBarFormatter getFormatter(int i, XYSeries series) {
            if(selection != null &&
                    selection.second == series && selection.first == i) {
                return selectionFormatter;
            } else {
                return getFormatter(series);
            }
        }
    }

    /**
     * Bar formatter whose only change is naming MyBarRenderer, so the plot creates that renderer
     * for the series it formats.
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
     * Turns a domain value into a band name by rounding it to an index into the table; the value
     * must round to 0 through 7.
     */
    private static class OneOctaveBandLabels extends Format {

        private static final long serialVersionUID = 1L;

        private static String[] LABELS = {
                "Unfilt.",
                "125", "250", "500",
                "1000",
                "2000","4000","8000"
        };

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // The value goes through its string form and is rounded, so both 2.0 and 1.6 select
            // index 2, "250".
            Number num = Float.parseFloat(object.toString());
            int index = Math.round(num.floatValue());
            buffer.append(LABELS[index]);
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Reverse lookup gives the label's index, or -1 for an unknown label; the position
            // argument is neither read nor advanced.
            return Arrays.asList(LABELS).indexOf(string);
        }
    }

    /**
     * Same rounding-to-index mapping as the octave labels, over 22 third-octave entries with index
     * 0 unfiltered.
     */
    private static class OneThirdOctaveBandLabels extends Format {

        private static final long serialVersionUID = 1L;

        private static String[] LABELS = {
                "Unfilt.",
                "100", "125", "160",
                "200", "250", "315", "400",
                "500", "630", "800",
                "1000",
                "1250", "1600", "2000", "2500", "3150", "4000",
                "5000", "6300", "8000",
                "10000"
        };

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            Number num = Float.parseFloat(object.toString());
            int index = Math.round(num.floatValue());
            buffer.append(LABELS[index]);
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return Arrays.asList(LABELS).indexOf(string);
        }
    }
}
