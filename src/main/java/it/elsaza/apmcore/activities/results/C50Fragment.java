/*
 * Shows the per-band mean C50 values of the results entry at the application's current position as
 * a bar chart, and lets the user touch a bar to read its band and value. onCreateView rounds each
 * value to at most two decimals and builds the drawn series: a single green series when element 0
 * of MyUtils.getBounds is non-negative, otherwise a green series of non-negative values plus a
 * grey series of negative values around a zero origin. It also builds a separate series that is
 * never drawn and is used only for hit-testing. Touches go to onPlotClicked, which picks the
 * nearest bar, stores it in the shared selection field and sets the caption text. The custom
 * renderer reads that field while drawing, to paint the chosen bar with the selection formatter,
 * and the two Format classes turn domain indices into band labels.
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
import it.elsaza.apmcore.common.utils.MyUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;

public class C50Fragment extends Fragment {
    private ResultsInAPosition resultsToShow;
    private MyApplication app;
    private XYPlot plot;

    /**
     * Parallel per-band arrays sized to the number of mean C50 values, where index i is bar i on
     * the domain: cover holds the negative parts, green the non-negative parts, and plotRes every
     * rounded value for hit-testing.
     */
    private Float[] cover;
    private Float[] green;
    private Float[] plotRes;

    /**
     * Label array of whichever Format class is chosen, indexed by bar position; onPlotClicked
     * builds the caption from it.
     */
    private String[] labs;

    /**
     * escursioni and riferimento are the drawn series, and riferimento stays null in the
     * single-series layout; touchSeries is never added to the plot and only serves to find the
     * touched bar.
     */
    private XYSeries escursioni, riferimento, touchSeries;

    private MyBarFormatter redFormatter;
    private MyBarFormatter greenFormatter;
    private MyBarFormatter selectionFormatter;
    /**
     * Touched bar as (index, series). MyBarRenderer compares the series by reference, so it must
     * point at a series actually added to the plot for the highlight to appear.
     */
    private Pair<Integer, XYSeries> selection;

    private TextLabelWidget selectionWidget;

    /**
     * Resolved through the application context when the fragment object is constructed, so it is
     * ready before onCreateView runs.
     */
    private String NO_SELECTION_TXT = String.valueOf(MyApplication.getContext().getResources().getText(R.string.touch_a_bar));

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The shown entry is picked by the application-wide current position, which must be a
        // valid index into the results list before this view is created.
        app = (MyApplication)MyApplication.getContext();
        resultsToShow = app.getResults().getRes().get(app.getCurrentResultsPositionToShow());

        /*************************  SETTING UP THE PLOT  ************************************************************************************************************/

        view = inflater.inflate(R.layout.fragment_results_onegraph, container, false);

        // initialize our XYPlot reference:
        plot = (XYPlot) view.findViewById(R.id.plot);

        // Setup the TextLabelWidget that we'll use to display information about
        // the current selection
        selectionWidget = new TextLabelWidget(plot.getLayoutManager(), NO_SELECTION_TXT,
                new SizeMetrics(
                        25, SizeLayoutType.ABSOLUTE,
                        200, SizeLayoutType.ABSOLUTE),
                TextOrientationType.HORIZONTAL);

        // permanently position the selectionWidget:
        Paint p = new Paint();
        // Alpha 0 makes the caption background fully transparent, so only its text shows over the
        // plot.
        p.setARGB(0, 0, 0, 0);

        selectionWidget.setBackgroundPaint(p);
        selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));

        // This starting offset is always replaced by one of the density tiers further down, each
        // of which positions and packs the widget again.
        selectionWidget.position(
                0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                12, YLayoutStyle.ABSOLUTE_FROM_TOP,
                AnchorPosition.TOP_MIDDLE);
        selectionWidget.pack();

        // hook up touch events to determine selections:
        plot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch action, including moves and lifts, re-runs the hit test, so dragging
                // a finger moves the highlight; returning true consumes the event.
                onPlotClicked(new PointF(event.getX(), event.getY()));
                return true;
            }
        });

        cover = new Float[resultsToShow.getMeanC50s().length];
        green = new Float[resultsToShow.getMeanC50s().length];

        plotRes = new Float[resultsToShow.getMeanC50s().length];



        // Keeps at most two decimals; CEILING rounds toward positive infinity, so 12.341 becomes
        // 12.35 and -3.456 becomes -3.45.
        final DecimalFormat numberFormat = new DecimalFormat("0.##");
        // If either setter is missing at run time, the NoSuchMethodError is caught and formatting
        // continues with the settings applied so far.
        try {
            numberFormat.setRoundingMode(RoundingMode.CEILING);
            DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance();

            // Default-locale symbols may use a comma as the decimal separator, which is why each
            // formatted string below has ',' replaced by '.' before Float.valueOf parses it, e.g.
            // "12,35" becomes 12.35.
            numberFormat.setDecimalFormatSymbols(otherSymbols);
        } catch (java.lang.NoSuchMethodError e) {

        }

        // Non-negative bars get a translucent green fill, negative bars dark grey, and the touched
        // bar magenta with a black border; all three are MyBarFormatter, so the plot draws with
        // MyBarRenderer.
        greenFormatter = new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY);
        redFormatter = new MyBarFormatter(Color.DKGRAY, Color.DKGRAY);
        selectionFormatter = new MyBarFormatter(Color.MAGENTA, Color.BLACK);

        // The sign of element 0 of the bounds picks the layout: non-negative gives one series on a
        // zero floor, negative gives a two-sided chart around zero.
        Float topC50 = MyUtils.getBounds(resultsToShow.getMeanC50s())[0];

        //INIZIALIZZO I VALORI DA PLOTTARE
        for (int i = 0; i < resultsToShow.getMeanC50s().length; i++) {
            // plotRes keeps every rounded value, negatives included, in bar order.
            String dapass = numberFormat.format(resultsToShow.getMeanC50s()[i]).replace(',', '.');
            plotRes[i] = Float.valueOf(dapass);
        }

        // series used only to find the touched bar
        touchSeries = new SimpleXYSeries(Arrays.asList(plotRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Touch Series");

        if(topC50 >= (float)0){
            for (int i = 0; i < resultsToShow.getMeanC50s().length; i++) {
                String dapass = numberFormat.format(resultsToShow.getMeanC50s()[i]).replace(',', '.');
                green[i] = Float.valueOf(dapass);
            }

            // Y_VALS_ONLY makes x the array index, so bar i sits at x = i, which the label
            // formatters rely on.
            escursioni = new SimpleXYSeries(Arrays.asList(green), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "C50 Green Results");

            // add the series to the plot:
            plot.addSeries(escursioni, greenFormatter);

            BarRenderer renderer = (BarRenderer) plot.getRenderer(BarRenderer.class);
            // The range starts at a fixed 0 and its top is left to the plot; a domain step of 1
            // gives each band its own tick.
            plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
            plot.setTicksPerRangeLabel(3);
            plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);


        }else {

            // Element 1 of the bounds sets the top of the range below and element 0 the bottom,
            // each padded by 0.5 dB.
            Float downC50 = MyUtils.getBounds(resultsToShow.getMeanC50s())[1];


            for(int i = 0; i < resultsToShow.getMeanC50s().length; i++){

                String dapass = numberFormat.format(resultsToShow.getMeanC50s()[i]).replace(',', '.');
                // Each value lands in exactly one series, with 0 in the other at that index: [2.1,
                // -1.3] gives green [2.1, 0] and cover [0, -1.3]. A zero goes to green.
                if(Float.valueOf(dapass) >= 0) {
                    green[i] = Float.valueOf(dapass);
                    cover[i] = (float) 0;
                } else {
                    green[i] = (float) 0;
                    cover[i] = Float.valueOf(dapass);
                }


            }

            escursioni = new SimpleXYSeries(Arrays.asList(green), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "C50 Green Results");
            riferimento = new SimpleXYSeries(Arrays.asList(cover), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "C50 Cover Results");


            // Origin at 0, so positive bars rise from the zero line and negative bars hang below
            // it; that line is drawn 1 px wide.
            plot.setUserRangeOrigin(0);
            plot.getGraphWidget().getRangeOriginLinePaint().setStrokeWidth(1);

            // add the series to the plot:
            plot.addSeries(riferimento, redFormatter);
            plot.addSeries(escursioni, greenFormatter);


            BarRenderer renderer = (BarRenderer) plot.getRenderer(BarRenderer.class);
            // With bounds -4.2 and 1.5, the range runs from -4.7 to 2.0 dB.
            plot.setRangeLowerBoundary(topC50 - 0.5, BoundaryMode.FIXED);
            plot.setRangeUpperBoundary(downC50 + 0.5, BoundaryMode.FIXED);

            plot.setTicksPerRangeLabel(1);

            plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);

            // All grid lines are hidden in this layout, leaving the zero origin line as the visual
            // reference.
            plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);

        }

        // Removing the title and legend from the layout manager keeps them from being drawn; the
        // legend object still exists and is styled further down.
        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.getLayoutManager().remove(plot.getLegendWidget());

        plot.setDomainLabel("Fc [Hz]");
        plot.setRangeLabel("C50 [dB]");

        // Up to 8 entries use octave labels (unfiltered plus 7 bands); more entries use
        // third-octave labels with a label on every second tick. The count comes from getC50s, not
        // from the mean array that sizes the bars.
        if(resultsToShow.getC50s().length <= 8) {

            plot.setDomainValueFormat(new OneOctaveBandLabels());
            labs = OneOctaveBandLabels.LABELS;

        } else {

            plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
            plot.setTicksPerDomainLabel(2);
            labs = OneThirdOctaveBandLabels.LABELS;

        }

        // The cast holds because MyBarFormatter names MyBarRenderer as its renderer, so adding
        // series with those formatters made the plot create one. VARIABLE_WIDTH sizes the bars
        // around a 1 px gap.
        MyBarRenderer renderer = ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class));
        renderer.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
        renderer.setBarGap(1.f);

        // Range labels use the default HALF_EVEN rounding, unlike the CEILING formatter applied to
        // the bar values.
        plot.setRangeValueFormat(new DecimalFormat("0.##"));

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

		// Screen density picks one of four tiers (up to 1, above 1 to 2, above 2 to below 3, and 3
		// or more), and each tier sets its own caption offset and graph paddings.
		float scale = getResources().getDisplayMetrics().density;

        if (scale <= 1.0f) {

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    4, YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(4);
            plot.getGraphWidget().setPaddingLeft(1);
            plot.getGraphWidget().setPaddingTop(4);
            plot.getGraphWidget().setGridPadding(30, 12, 35, 0);

        } else if (scale > 1.0f && scale <= 2.0f) {

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    13, YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(15);
            plot.getGraphWidget().setPaddingLeft(10);
            plot.getGraphWidget().setPaddingTop(10);
            plot.getGraphWidget().setGridPadding(50, 15, 60, 0);

        } else if (scale > 2.0f && scale < 3.0f) {

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    18, YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(16);
            plot.getGraphWidget().setPaddingBottom(30);
            plot.getGraphWidget().setPaddingLeft(30);
            plot.getGraphWidget().setPaddingTop(15);
            plot.getGraphWidget().setGridPadding(80, 18, 85, 0);

        } else {

            selectionWidget.position(
                    0, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    25, YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(20);
            plot.getGraphWidget().setPaddingBottom(40);
            plot.getGraphWidget().setPaddingLeft(50);
            plot.getGraphWidget().setPaddingTop(20);
            plot.getGraphWidget().setGridPadding(120, 22, 125, 0);

        }

        return view;
    }

    /**
     * Converts the touch from screen coordinates into domain and range values, then picks the
     * closest entry of touchSeries.
     */
    private void onPlotClicked(PointF point){

        // An IllegalArgumentException raised while resolving the touch is caught, and no caption
        // change or redraw follows.
        try {
            Number x = plot.getXVal(point);
            Number y = plot.getYVal(point);

            // find the closest value to the selection:
            selection = null;
            // Distances in x and y of the best bar found so far.
            double xMD = 0, yMD = 0;

            for (int i = 0; i < touchSeries.size(); i++) {
                Number xc = touchSeries.getX(i);
                Number yc = touchSeries.getY(i);

                if (xc != null && yc != null) {
                    double xD = LineRegion.measure(x, xc).doubleValue();
                    double yD = LineRegion.measure(y, yc).doubleValue();
                    if (selection == null) {
                        selection = new Pair(i, touchSeries);
                        xMD = xD;
                        yMD = yD;
                    } else if (xD < xMD) {
                        selection = new Pair(i, touchSeries);
                        xMD = xD;
                        yMD = yD;
                    } else if (xD == xMD) {
                        if (yD < yMD && yc.doubleValue() >= y.doubleValue()) {
                            selection = new Pair(i, touchSeries);
                            xMD = xD;
                            yMD = yD;
                        }
                    }
                }
            }

            // The touched bar is highlighted in the drawn series that holds its value.
            selection = new Pair(selection.first, selection.second.getY(selection.first).floatValue() < 0 ? riferimento : escursioni);

            // Positive values are read from escursioni and negative ones from riferimento; a value
            // of exactly 0 leaves the caption unchanged and triggers no redraw.
            if (selection.second.getY(selection.first).floatValue() > 0) {

                // The caption reads, for example, "500Hz; 3.2dB", or "Unfiltered decay; 3.2dB" for
                // the unfiltered entry.
                if (labs[selection.first].equals("Unfilt.")) {

                    selectionWidget.setText("Unfiltered decay; " + selection.second.getY(selection.first) + "dB");

                } else {

                    selectionWidget.setText(labs[selection.first] + "Hz; " + selection.second.getY(selection.first) + "dB");

                }

                // Redrawing makes MyBarRenderer repaint using the new selection.
                plot.redraw();

            } else if (selection.second.getY(selection.first).floatValue() < 0) {

                if (labs[selection.first].equals("Unfilt.")) {

                    selectionWidget.setText("Unfiltered decay; " + selection.second.getY(selection.first) + "dB");

                } else {

                    selectionWidget.setText(labs[selection.first] + "Hz; " + selection.second.getY(selection.first) + "dB");

                }

                plot.redraw();

            }

        }catch (IllegalArgumentException e){
            e.getMessage();
        }
    }


    /**
     * As an inner class, this renderer reads the fragment's selection field on every draw.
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
         * @return the formatter to use for this point.
         */
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            // Matches by series reference and bar index, so only the one bar in the series chosen
            // by onPlotClicked takes selectionFormatter; all other bars use their own series'
            // formatter.
            if(selection != null &&
                    selection.second == series &&
                    selection.first == index) {


                return selectionFormatter;
            } else {
                return getFormatter(series);
            }
        }
    }

    /**
     * Reports MyBarRenderer as both its renderer class and instance, so any series added with this
     * formatter is drawn by that renderer.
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
     * Maps domain values to third-octave band labels, with 22 entries where index 0 is the
     * unfiltered decay.
     */
    private static class OneThirdOctaveBandLabels extends Format {

        private static final long serialVersionUID = 1L;
        private static String[] LABELS = {"Unfilt.","100","125","160","200","250","315","400","500","630","800","1000","1250","1600","2000","2500","3150","4000","5000","6300","8000","10000"};

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // The value is rounded to the nearest index, so 3.0 gives "160".
            int i = Math.round(Float.parseFloat(object.toString()));
            return buffer.append(LABELS[i]);
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Returns the label's position in LABELS, or -1 when the string is not one of them.
            return Arrays.asList(LABELS).indexOf(string);
        }

    }

    /**
     * Same scheme for octave bands: 8 entries, with index 0 the unfiltered decay, so x = 3 shows
     * "500".
     */
    private static class OneOctaveBandLabels extends Format {

        private static final long serialVersionUID = 1L;
        private static String[] LABELS = {"Unfilt.","125", "250", "500", "1000", "2000", "4000", "8000"};

        @Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // Rounding lets a value such as 2.6 still show the label of bar 3.
            int i = Math.round(Float.parseFloat(object.toString()));
            return buffer.append(LABELS[i]);
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            return Arrays.asList(LABELS).indexOf(string);
        }

    }

}
