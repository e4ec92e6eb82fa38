/*
 * Draws a bar chart of the mean D80 value in each frequency band for the result set the
 * application has selected, and lets the user touch a bar to highlight it and read its value.
 * onCreateView reads that result, rounds each mean up to two decimals, loads the values into one
 * bar series, picks octave or third-octave labels, and sets padding from the screen density.
 * Touches go to onPlotClicked, which stores the nearest bar in the shared selection field.
 * MyBarRenderer reads that field on every draw to paint the chosen bar with the magenta formatter.
 * The labs table set in onCreateView must exist before onPlotClicked indexes it.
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

import androidx.annotation.NonNull;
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
import java.util.Iterator;

public class D80Fragment extends Fragment {

    private MyApplication app;
    private XYPlot plot;
    /**
     * Looked up once in onCreateView, using the application's current position to index its
     * results list.
     */
    private ResultsInAPosition resultsToShow;
    private MyBarFormatter greenFormatter, selectionFormatter;
    private View view;
    private XYSeries greenSeries;
    private TextLabelWidget selectionWidget;
    /**
     * Holds the index of the touched point and the series that owns it. It is null until a touch
     * finds a point, and MyBarRenderer.getFormatter reads it on each redraw.
     */
    private Pair<Integer, XYSeries> selection;
    /**
     * Holds the mean D80 for each band after rounding up to two decimals; these are the bar
     * heights.
     */
    private Float[] greenRes;
    /**
     * Read from resources when the field is initialised, so the application context must already
     * be available when the fragment is constructed.
     */
    private String NO_SELECTION_TXT= MyApplication.getContext().getResources().getText(R.string.touch_a_bar)+"";
    /**
     * Band label table chosen in onCreateView. Series index i matches labs[i], so index 0
     * ("Unfilt.") is the first value.
     */
    private String[] labs;

    // class utile per la formattazione dei dati in octave band
    private static class OneOctaveBandLabels extends Format {
        private static final long serialVersionUID = 1L;
        /**
         * Index 0 is the unfiltered value, followed by the octave centre frequencies. The plot's
         * domain value is the series index, so it selects the entry directly.
         */
        private static String[] LABELS = {"Unfilt.", "125", "250", "500", "1000", "2000", "4000", "8000"};
        @Override
        public StringBuffer format(final Object o, @NonNull final StringBuffer buffer, @NonNull final FieldPosition field) {
            // The domain value is rounded and used as the array index, so 2.0 becomes "250". A
            // value outside 0..7 throws ArrayIndexOutOfBoundsException.
            final int parsedInt = Math.round(Float.parseFloat(o.toString()));
            buffer.append(LABELS[parsedInt]);
            return buffer;
        }
        @Override
        public Object parseObject(final String string, @NonNull final ParsePosition position) {
            // Returns the index of the label, or -1 if the label is unknown. The parse position is
            // not updated.
            return Arrays.asList(LABELS).indexOf(string);
        }
    }

    // class utile per la formattazione dei dati in one-third octave band
    private static class OneThirdOctaveBandLabels extends Format {
        private static final long serialVersionUID = 1L;
        /**
         * The 22 entries are the unfiltered value plus the third-octave centres from 100 Hz to
         * 10000 Hz, indexed the same way as the octave table.
         */
        private static String[] LABELS= {"Unfilt.", "100", "125", "160", "200", "250", "315", "400", "500", "630", "800", "1000", "1250", "1600", "2000", "2500", "3150", "4000", "5000", "6300", "8000", "10000"};
        @Override
        public StringBuffer format(final Object o, @NonNull final StringBuffer buffer, @NonNull final FieldPosition field) {
            final int parsedInt = Math.round(Float.parseFloat(o.toString()));
            buffer.append(LABELS[parsedInt]);
            return buffer;
        }
        @Override
        public Object parseObject(final String string, @NonNull final ParsePosition position) {
            return Arrays.asList(LABELS).indexOf(string);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.app = (MyApplication) MyApplication.getContext();
        this.resultsToShow = app.getResults().getRes().get(app.getCurrentResultsPositionToShow());

        view = inflater.inflate(R.layout.fragment_results_onegraph, container, false);
        plot = view.findViewById(R.id.plot);

        // The label is 25 by 200 pixels, sized in absolute units, and starts with the touch
        // prompt. Only onPlotClicked changes its text afterwards.
        selectionWidget = new TextLabelWidget(plot.getLayoutManager(), NO_SELECTION_TXT,
                new SizeMetrics(25, SizeLayoutType.ABSOLUTE, 200, SizeLayoutType.ABSOLUTE),
                TextOrientationType.HORIZONTAL);
        Paint p = new Paint();
        // Alpha 0 gives the label no visible background over the grid.
        p.setARGB(0, 0, 0, 0);
        selectionWidget.setBackgroundPaint(p);
        selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));

        // Every density branch further down sets this placement again with its own vertical
        // offset.
        selectionWidget.position(0,
                XLayoutStyle.ABSOLUTE_FROM_CENTER,
                12,
                YLayoutStyle.ABSOLUTE_FROM_TOP,
                AnchorPosition.TOP_MIDDLE);
        selectionWidget.pack();


        // ***** --------------------- load mean D80 in array ---------------------***** //
        int nBand = resultsToShow.getMeanD80s().length;
        // The array length comes from getMeanD80s. The choice between octave and third-octave
        // labels below uses the length of getD80s instead.
        greenRes = new Float[nBand];
        // formattatore del singolo valore
        DecimalFormat decimalFormat = new DecimalFormat("0.##");
        try {
            // CEILING with the pattern "0.##" rounds up at the second decimal, so 12.341 becomes
            // "12.35" and 12.3 stays "12.3". If these setters are missing, NoSuchMethodError is
            // caught and the format keeps its default rounding.
            decimalFormat.setRoundingMode(RoundingMode.CEILING);
            decimalFormat.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
        } catch (NoSuchMethodError e) {
            // ignorato se i metodi non sono disponibili
        }
        // converto i valori in Float[] usando la formattazione
        for (int i = 0; i < nBand; i++) {
            // The locale's symbols may use a comma as the decimal mark, which Float.valueOf
            // rejects. The replace turns "12,35" into "12.35".
            String string = decimalFormat.format(resultsToShow.getMeanD80s()[i]).replace(',', '.');
            greenRes[i] = Float.valueOf(string);
        }
        // ***** --------------------- load D80 in series ---------------------***** //
        greenSeries = new SimpleXYSeries(Arrays.asList(greenRes), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "D80 Results");

        // ------------------ formattazione del grafico
        greenFormatter = new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY);
        // This formatter is never registered with the plot. MyBarRenderer returns it only for the
        // selected bar.
        selectionFormatter = new MyBarFormatter(Color.MAGENTA, Color.BLACK);

        // aggiungo i valori al plot grafico
        plot.addSeries(greenSeries, greenFormatter);

        plot.getRenderer(BarRenderer.class);
        // Fixing the lower range bound at 0 makes every bar start from zero instead of the
        // smallest value.
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

        // Add a listener for clicking on the plot
        plot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch event, including down, move and up, runs the selection logic.
                // Returning true consumes the event so the plot handles no gestures of its own.
                PointF point = new PointF(event.getX(), event.getY());
                onPlotClicked(point);
                return true;
            }
        });

        plot.setTicksPerRangeLabel(3);
        plot.getLayoutManager().remove(plot.getTitleWidget());
        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.setDomainLabel("Fc [Hz]");
        plot.setRangeLabel("D80 [%]");
        // The series uses Y values only, so its X values are the indices 0..n-1. A step of 1 gives
        // one tick per band for the label formats.
        plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);

        // ------------------ carico i dati in formato ottava o terzi di ottava
        // se nBand <= 8 allora ottava altrimenti terzi di ottava
        if (resultsToShow.getD80s().length <= 8) {
            // Eight or fewer D80 entries fit the 8-entry octave table. More entries use the
            // third-octave table, and only every second tick gets a label.
            plot.setDomainValueFormat(new OneOctaveBandLabels());
            labs = OneOctaveBandLabels.LABELS;
        } else {
            plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
            plot.setTicksPerDomainLabel(2);
            labs = OneThirdOctaveBandLabels.LABELS;
        }

        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
        ((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarGap(1.0f);
        // Range labels show at most two decimals, matching the rounding applied to the values.
        plot.setRangeValueFormat(new DecimalFormat("0.##"));

        // cerchiamo di disporre al melgio il grafico
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);
        plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        plot.getBorderPaint().setStrokeWidth(2f);
        plot.getBorderPaint().setAntiAlias(false);
        plot.getBorderPaint().setColor(Color.DKGRAY);

        // Setup last few layout parameters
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


        // cerchiamo di impostare al meglio il padding e i font a seconda del dispositivo
        float widthDpi= getResources().getDisplayMetrics().density;
        // The four branches cover density ≤1, (1,2], (2,3) and ≥3. Each sets the label offset, the
        // graph padding and the grid padding as raw pixel counts that grow with density; for
        // example, density 2.0 takes the second branch with a 13 px offset.
        if(widthDpi <= 1.0f){
            selectionWidget.position(0,
                    XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    4,
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();

            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(4);
            plot.getGraphWidget().setPaddingLeft(1);
            plot.getGraphWidget().setPaddingTop(4);
            plot.getGraphWidget().setGridPadding(30f, 12f, 30f, 0);

        } else if (widthDpi > 1.0f && widthDpi <= 2.0f){
            selectionWidget.position(0,
                    XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    13,
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();

            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(15);
            plot.getGraphWidget().setPaddingLeft(10);
            plot.getGraphWidget().setPaddingTop(10);
            plot.getGraphWidget().setGridPadding(50f, 15f, 55f, 0);

        } else if(widthDpi > 2.0f && widthDpi<3.0f){
            selectionWidget.position(0,
                    XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    18,
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();

            plot.getGraphWidget().setPaddingRight(16);
            plot.getGraphWidget().setPaddingBottom(30);
            plot.getGraphWidget().setPaddingLeft(30);
            plot.getGraphWidget().setPaddingTop(15);
            plot.getGraphWidget().setGridPadding(80f, 18f, 80f, 0);

        }else{
            selectionWidget.position(0,
                    XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    25,
                    YLayoutStyle.ABSOLUTE_FROM_TOP,
                    AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();

            plot.getGraphWidget().setPaddingRight(20);
            plot.getGraphWidget().setPaddingBottom(40);
            plot.getGraphWidget().setPaddingLeft(50);
            plot.getGraphWidget().setPaddingTop(20);
            plot.getGraphWidget().setGridPadding(120f, 22f, 120f, 0);

        }

        return view;
    }

    /**
     * Converts the touch from pixels to data values, then scans every point of every series. The
     * smallest X distance wins. On an X tie, a point replaces the current one only if its Y
     * distance is smaller and its bar top is at or above the touched Y. For example, a touch at
     * x=2.3 picks index 2 (distance 0.3) over index 3 (0.7). Any exception, such as a touch that
     * cannot be mapped, is printed and ignored, and the label stays as it was.
     */
    private void onPlotClicked(PointF point){
        try {
            Number x = plot.getXVal(point); // x coordinate of the click
            Number y = plot.getYVal(point); // y coordinate of the click
            // Clearing the selection makes the first non-null point the starting candidate,
            // regardless of the starting distances below.
            selection = null;

            double lowestXSoFar = 0.0;
            double lowestYSoFar = 0.0;
            // find the closest value to the selection:
            for(XYSeries series : plot.getSeriesSet()) {
                for(int i = 0; i < series.size(); i++) {

                    Number thisX = series.getX(i);
                    Number thisY = series.getY(i);

                    if(thisX != null && thisY != null) {
                        // The distance between the touched value and the point's value on each
                        // axis.
                        double distX = LineRegion.measure(x, thisX).doubleValue();
                        double distY = LineRegion.measure(y, thisY).doubleValue();
                        if(selection == null) {
                            selection = new Pair<Integer, XYSeries>(i, series);
                            lowestXSoFar = distX;
                            lowestYSoFar = distY;
                        } else if(distX < lowestXSoFar) {
                            selection = new Pair<Integer, XYSeries>(i, series);
                            lowestXSoFar = distX;
                            lowestYSoFar = distY;
                        } else if(distX == lowestXSoFar) {
                            if(distY<lowestYSoFar && thisY.doubleValue() >= y.doubleValue() ){
                                selection = new Pair<Integer, XYSeries>(i, series);
                                lowestXSoFar = distX;
                                lowestYSoFar = distY;
                            }
                        }
                    }
                }
            }

            // The selection is stored even for a zero or negative bar, but the label and redraw
            // happen only for positive values. The highlight of such a bar therefore appears only
            // after a later redraw.
            if(selection.second.getY(selection.first).floatValue()>0) {
                // Index 0 is the unfiltered decay; any other index shows its frequency. For
                // example, third-octave index 11 at 23.5 gives "1000Hz; 23.5%".
                if(labs[selection.first].equals("Unfilt.")){
                    selectionWidget.setText("Unfiltered decay; " + selection.second.getY(selection.first) + "%");
                } else {
                    selectionWidget.setText(labs[selection.first] + "Hz; " + selection.second.getY(selection.first) + "%");
                }
                plot.redraw();
            }

        } catch (Exception errore) { errore.printStackTrace(); }
    }

    /**
     * Reports MyBarRenderer as its renderer class, so the plot builds a MyBarRenderer for series
     * added with this formatter. This is why the getRenderer(MyBarRenderer.class) casts in
     * onCreateView find a renderer.
     */
    class MyBarFormatter extends BarFormatter {
        public MyBarFormatter(final int fillColor, final int borderColor) {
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
     * An inner class, so it can read the fragment's selection and selectionFormatter while drawing
     * each bar.
     */
    class MyBarRenderer extends BarRenderer<MyBarFormatter> {
        public MyBarRenderer(final XYPlot plot) {
            super(plot);
        }

        @Override
        public MyBarFormatter getFormatter(int index, XYSeries series) {
            // The series must be the same object, while the Integer index is unboxed and compared
            // by value to the bar index.
            if(selection != null
                    && selection.second == series
                    && selection.first == index) {
                return selectionFormatter;
            } else {
                // Every other bar uses the formatter registered with its series, which is the
                // green one here.
                return getFormatter(series);
            }
        }
    }
}
