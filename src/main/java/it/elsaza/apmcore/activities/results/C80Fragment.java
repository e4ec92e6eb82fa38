/*
 * Shows the C80 value of each frequency band for the selected result position as a bar chart, and
 * names the band and value of whichever bar the user touches. onCreateView reads the values,
 * rounds them to two decimals, and fills a touch-lookup series plus one or two drawn series: a
 * single series when no value is negative, or separate non-negative and negative series otherwise.
 * It then styles the plot to the screen density. onPlotClicked stores the touched bar in the
 * shared selection field, which MyBarRenderer reads on the next redraw to pick the highlight
 * formatter. The two Format classes turn bar indexes into band labels.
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

public class C80Fragment extends Fragment {
    private View view;
    private XYPlot plot;
    private XYSeries coverSeries;
    private XYSeries greenSeries;
    private XYSeries correctTouch;
    private MyBarFormatter coverFormatter;
    private MyBarFormatter greenFormatter;
    private MyBarFormatter selectionFormatter;
    /**
     * Index of the touched bar and the drawn series that holds it; null until the first touch, and
     * read by MyBarRenderer on every redraw.
     */
    private Pair<Integer, XYSeries> selection;
    private Float[] correctRes;
    private Float[] greenRes;
    private Float[] coverRes;
    private ResultsInAPosition resultsToShow;
    private MyApplication app;
    /**
     * Resolved once, when the fragment object is constructed, so the application context must
     * already be available at that point.
     */
    private String NO_SELECTION_TXT =  String.valueOf(MyApplication.getContext().getResources().getText(R.string.touch_a_bar));
    private TextLabelWidget selectionWidget;
    private String[] labs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = ((MyApplication)MyApplication.getContext());
        // Only one result position is shown, chosen by the application's current position at the
        // time the view is created.
        resultsToShow = app.getResults().getRes().get(app.getCurrentResultsPositionToShow());
        view = inflater.inflate(R.layout.fragment_results_onegraph, container, false);
        plot = (XYPlot)view.findViewById(R.id.plot);
        // Label is 25 by 200 pixels and shows the prompt text until a bar is touched; its position
        // is set again below once the screen density is known.
        selectionWidget = new TextLabelWidget(plot.getLayoutManager(), NO_SELECTION_TXT,
                new SizeMetrics(25, SizeLayoutType.ABSOLUTE, 200, SizeLayoutType.ABSOLUTE), TextOrientationType.HORIZONTAL);
        Paint p = new Paint();
        // Alpha 0 makes the label background fully transparent, so only the text is drawn over the
        // plot.
        p.setARGB(0, 0, 0, 0);
        selectionWidget.setBackgroundPaint(p);
        selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));
        selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 12,
                YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
        selectionWidget.pack();

        // Returning true consumes every touch event, so a drag repeats the nearest-bar lookup on
        // each move and the highlight follows the finger.
        plot.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        PointF point = new PointF(event.getX(), event.getY());
                        onPlotClicked(point);
                        return true;
                    }
                }
        );

        //Get Bounds and create "correct" DataSeries to have exact values
        int i, graphNum = resultsToShow.getMeanC80s().length;

        greenRes = new Float[graphNum];
        coverRes = new Float[graphNum];
        correctRes = new Float[graphNum];

        // At most two decimals. With CEILING, 1.234 becomes "1.24" and -1.236 becomes "-1.23", so
        // values are always rounded toward positive infinity.
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        try { // Not available on every platform version, so guarded by a try-catch
            decimalFormat.setRoundingMode(RoundingMode.CEILING);

            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
            decimalFormat.setDecimalFormatSymbols(symbols);
        } catch (NoSuchMethodError ignored) {
        }
        greenFormatter = new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY);
        coverFormatter = new MyBarFormatter(Color.DKGRAY, Color.DKGRAY);
        selectionFormatter = new MyBarFormatter(Color.MAGENTA, Color.BLACK);

        Float min, max;
        // Index 0 of the bounds is used as the lowest C80 value. The bounds are taken from the
        // unrounded values.
        min = MyUtils.getBounds(resultsToShow.getMeanC80s())[0];
        for(i = 0; i < graphNum; i++) {
            // In a locale that uses a comma decimal separator, 1.5 is formatted as "1,5", which
            // Float.valueOf cannot parse; replacing the comma gives "1.5".
            String number = decimalFormat.format(resultsToShow.getMeanC80s()[i]).replace(',', '.');
            correctRes[i] = Float.valueOf(number);
        }
        // This series holds the rounded value of every band, positive or negative. Touch lookup
        // reads from it rather than from the drawn series, which hold zeros in the split case.
        correctTouch = new SimpleXYSeries(Arrays.asList(correctRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Touch Series");

        // When no value is negative, a single series is drawn from a range floor fixed at 0, and
        // the cover series and coverRes stay unused.
        if (min >= 0) {
            for(i = 0; i < graphNum; i++) {
                String number = decimalFormat.format(resultsToShow.getMeanC80s()[i]).replace(',', '.');
                greenRes[i] = Float.valueOf(number);
            }
            greenSeries = new SimpleXYSeries(Arrays.asList(greenRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "C80 Green Results");
            plot.addSeries(greenSeries, greenFormatter);
            plot.getRenderer(BarRenderer.class);
            plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
            plot.setTicksPerRangeLabel(3);
            plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1D);
        } else {
            // Index 1 of the bounds is used as the highest value; both range ends get 0.5 dB of
            // margin. For values from -2.3 to 4.1 the axis runs from -2.8 to 4.6.
            max = MyUtils.getBounds(resultsToShow.getMeanC80s())[1];
            for (i = 0; i < graphNum; i++) {
                String number = decimalFormat.format(resultsToShow.getMeanC80s()[i]).replace(',', '.');
                float temp = Float.valueOf(number);
                // Each band contributes to exactly one drawn series and a 0 to the other. A zero
                // value lands in the green series as a zero-height bar.
                if (temp >= 0) {
                    greenRes[i] = Float.valueOf(number);
                    coverRes[i] = 0F;
                } else {
                    greenRes[i] = 0F;
                    coverRes[i] = Float.valueOf(number);
                }
            }
            greenSeries = new SimpleXYSeries(Arrays.asList(greenRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "C80 Green Results");
            coverSeries = new SimpleXYSeries(Arrays.asList(coverRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "C80 Cover Results");
            // Zero is the range origin, so positive bars rise from the origin line and negative
            // bars hang below it.
            plot.setUserRangeOrigin(0);
            plot.getGraphWidget().getRangeOriginLinePaint().setStrokeWidth(1F);
            // The cover series is added before the green one, so it is drawn first.
            plot.addSeries(coverSeries, coverFormatter);
            plot.addSeries(greenSeries, greenFormatter);
            plot.getRenderer(BarRenderer.class);
            plot.setRangeLowerBoundary(min-0.5, BoundaryMode.FIXED);
            plot.setRangeUpperBoundary(max+0.5, BoundaryMode.FIXED);
            plot.setTicksPerRangeLabel(1);
            plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1D);
            plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
            plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.TRANSPARENT);
        }
        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.setDomainLabel("Fc [Hz]");
        plot.setRangeLabel("C80 [dB]");

        //Pick octave or third-octave band labels by the number of bands
        if(resultsToShow.getC50s().length <= 8){
            // Octave mode has 8 labels, so the bar x values (the 0-based indexes 0 to 7) map
            // straight onto them.
            plot.setDomainValueFormat(new OneOctaveBandLabels());
            labs = OneOctaveBandLabels.LABELS;
        }
        else {
            plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
            // Third-octave mode has 22 bands, so only every second tick gets a label, to keep them
            // from overlapping.
            plot.setTicksPerDomainLabel(2);
            labs = OneThirdOctaveBandLabels.LABELS;
        }
        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class))
                .setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarGap(1);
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
        // ldpi (Low-Density) 120dpi -> 0.75
        // mdpi (Medium-Density) 160dpi -> 1
        // hdpi (High-Density) 240dpi -> 1.5
        // xhdpi (Extra-High-Density) 320dpi -> 2
        // xxhdpi (Extra-Extra-High-Density) 480dpi -> 3
        // xxxhdpi (Extra-Extra-Extra-High-Density) 640dpi -> 4
        float density = getResources().getDisplayMetrics().density;
        if(density <= 1){
            selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 4,
                    YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(4);
            plot.getGraphWidget().setPaddingLeft(1);
            plot.getGraphWidget().setPaddingTop(4);
            plot.getGraphWidget().setGridPadding(30, 12, 35, 0);
        }
        else if(density > 1 && density <=2){
            selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 13,
                    YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(15);
            plot.getGraphWidget().setPaddingLeft(10);
            plot.getGraphWidget().setPaddingTop(10);
            plot.getGraphWidget().setGridPadding(50, 15, 60, 0);
        }
        else if(density > 2 && density < 3){
            selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 18,
                    YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(16);
            plot.getGraphWidget().setPaddingBottom(30);
            plot.getGraphWidget().setPaddingLeft(30);
            plot.getGraphWidget().setPaddingTop(15);
            plot.getGraphWidget().setGridPadding(80, 18, 85, 0);
        }
        else {
            selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 25,
                    YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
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
     * Converts the touch pixel into plot values, finds the nearest bar, stores it in selection,
     * and updates the label text. Touches are resolved against the rounded values in correctTouch.
     */
    private void onPlotClicked(PointF point) {
        try {
            // Both coordinates are plot values: x is a fractional bar index and y is in dB.
            Number x = plot.getXVal(point);
            Number y = plot.getYVal(point);

            selection = null;
            double minXY = 0;
            double minYY = 0;
            // Picks the bar whose index is closest in x. The first bar checked wins an exact x
            // tie, unless a later bar is closer in y and its value is at or above the touched y.
            for (int i = 0; i < correctTouch.size(); ++i) {
                Number thisX = correctTouch.getX(i);
                Number thisY = correctTouch.getY(i);
                if (thisX != null && thisY != null) {
                    // LineRegion.measure gives the distance between the two numbers, so both
                    // minima are absolute gaps.
                    double thisXY = LineRegion.measure(x, thisX).doubleValue();
                    double thisYY = LineRegion.measure(y, thisY).doubleValue();
                    if (selection == null) {
                        selection = new Pair<>(i, correctTouch);
                        minXY = thisXY;
                        minYY = thisYY;
                    } else {
                        if (thisXY < minXY) {
                            selection = new Pair<>(i, correctTouch);
                            minXY = thisXY;
                            minYY = thisYY;
                        } else if (thisXY == minXY && thisYY < minYY && thisY.doubleValue() >= y.doubleValue()) {
                            selection = new Pair<>(i, correctTouch);
                            minXY = thisXY;
                            minYY = thisYY;
                        }
                    }
                }
            }
            // The touched bar is highlighted in the drawn series that holds its value.
            selection = new Pair<>(selection.first, selection.second.getY(selection.first).floatValue() < 0 ? coverSeries : greenSeries);

            // A value of exactly 0 matches neither branch, so the label text stays as it was and
            // no redraw is requested here.
            if(selection.second.getY(selection.first).floatValue() > 0){
                // The band label is read from labs by bar index, so labs must have at least as
                // many entries as there are bars. The unfiltered band gets a worded description
                // instead of a frequency.
                if(labs[selection.first].equals("Unfilt.")){
                    selectionWidget.setText("Unfiltered decay; "+ selection.second.getY(selection.first) + "dB");
                }
                else
                    selectionWidget.setText(labs[selection.first]+ "Hz; "+ selection.second.getY(selection.first) + "dB");
                // A redraw makes MyBarRenderer pick up the new selection and repaint the touched
                // bar in the highlight colours.
                plot.redraw();
            }

            else if(selection.second.getY(selection.first).floatValue() < 0)
            {
                if(labs[selection.first].equals("Unfilt.")){
                    selectionWidget.setText("Unfiltered decay; "+ selection.second.getY(selection.first) + "dB");
                }
                else
                    selectionWidget.setText(labs[selection.first]+ "Hz; "+ selection.second.getY(selection.first) + "dB");
                plot.redraw();
            }


        }
        catch (IllegalArgumentException e){
            // When the conversion or lookup throws IllegalArgumentException, the touch is dropped
            // and the previous selection and text stay in place.
            e.getMessage();
        }
    }

    /**
     * Inner, non-static class so it can read the fragment's selection and selectionFormatter on
     * each bar draw.
     */
    class MyBarRenderer extends BarRenderer<MyBarFormatter> {
        public MyBarRenderer(XYPlot plot) {
            super(plot);
        }
        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            // Matching is by series identity and bar index, so only the one bar in the series
            // chosen after the lookup is highlighted.
            if (selection != null && selection.second == series
                    && selection.first == index) {
                return selectionFormatter;
            } else {
                // Every other bar falls back to the formatter its series was added with.
                return getFormatter(series);
            }
        }
    }

    /**
     * Making getRendererClass return MyBarRenderer means the plot builds MyBarRenderer for these
     * series, and that is what enables per-bar highlighting.
     */
    class MyBarFormatter extends BarFormatter {
        public MyBarFormatter(int fillColor, int lineColor) {
            super(fillColor, lineColor);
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
     * Maps an x-axis value to an octave band label. Index 0 is the unfiltered decay, followed by 7
     * octave centre frequencies.
     */
    private static class OneOctaveBandLabels extends Format {
        private static final long serialVersionUID = 1L;
        private static String[] LABELS = {"Unfilt.","125","250","500","1000","2000","4000","8000"};

        @Override
        public StringBuffer format(Object object, StringBuffer buffer,
                                   FieldPosition field) {
            // The axis value is rounded to the nearest index, so 3.0 becomes "500". A value
            // outside 0 to 7 has no label entry.
            int parsedInt = Math.round(Float.parseFloat(object.toString()));
            buffer.append(LABELS[parsedInt]);
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Returns the index of an exact label match, or -1 for any other text; the parse
            // position is not advanced.
            return Arrays.asList(LABELS).indexOf(string);
        }
    }

    /**
     * Same mapping as the octave labels, over 22 entries: the unfiltered decay and then
     * third-octave centre frequencies from 100 Hz to 10 kHz.
     */
    private static class OneThirdOctaveBandLabels extends Format {
        private static final long serialVersionUID = 1L;
        private static String[] LABELS = {"Unfilt.",
                "100","125","160",
                "200","250","315",
                "400","500","630",
                "800","1000","1250",
                "1600","2000","2500",
                "3150","4000","5000",
                "6300","8000","10000"};

        @Override
        public StringBuffer format(Object object, StringBuffer buffer,
                                   FieldPosition field){
            // For example, 2.0 rounds to index 2, which is "125".
            int parsedInt = Math.round(Float.parseFloat(object.toString()));
            buffer.append(LABELS[parsedInt]);
            return buffer;
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Returns the label's index, or -1 when the text matches no label.
            return Arrays.asList(LABELS).indexOf(string);
        }
    }

}
