/*
 * Draws a bar chart of mean D50 values, one bar per frequency band, for the result position the
 * application marks as current, using androidplot. onCreateView reads the results from the
 * application object and rounds each mean to two decimals. It then loads them as a Y-only series
 * and sets up axes, band labels and density-dependent padding. A touch listener passes each touch
 * point to onPlotClicked, which finds the nearest bar and stores it in the shared selection field.
 * MyBarRenderer reads that field while drawing to paint the chosen bar in the selection colours,
 * and the text widget shows its band and value.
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
 * A fragment representing a single section of the results window. D50
 * 
 * <p>
 * It displays a different result from those available.
 *
 */
public class D50Fragment extends Fragment {
	/**
	 * Result set for the current position, read once each time the view is created.
	 */
	private ResultsInAPosition resultsToShow;
	private MyApplication app;
	private View view;
	private XYPlot plot;
	private XYSeries greenSeries;
	private MyBarFormatter greenFormatter;
	private MyBarFormatter selectionFormatter;
	/**
	 * Bar index and series of the last touched bar, or null before any touch. MyBarRenderer reads
	 * it on every draw, so a change shows only after the plot is redrawn.
	 */
	private Pair<Integer, XYSeries> selection;
	/**
	 * Label table that matches the domain formatter chosen in onCreateView; onPlotClicked indexes
	 * it with the selected bar index.
	 */
	private String[] labs;
	private TextLabelWidget selectionWidget;
	/**
	 * Resolved when the fragment is constructed, so the application context must already be
	 * available at that point.
	 */
	private String NO_SELECTION_TXT = String.valueOf(MyApplication.getContext().getResources().getText(R.string.touch_a_bar));
	/**
	 * Rounded mean D50 values, one per band, in the same order as the bars.
	 */
	private Float greenRes[];

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The application context must be a MyApplication instance, or this cast throws
		// ClassCastException.
		app = (MyApplication) MyApplication.getContext();
		resultsToShow = app.getResults().getRes().get(app.getCurrentResultsPositionToShow());

		view = inflater.inflate(R.layout.fragment_results_onegraph, container, false);
		// initialize the plot
		plot = (XYPlot) view.findViewById(R.id.plot);

		// create a simple text label widget that we can reuse for displaying information about
		// the current selection.
		selectionWidget = new TextLabelWidget(
				plot.getLayoutManager(),
				NO_SELECTION_TXT,
				new SizeMetrics(25,
						SizeLayoutType.ABSOLUTE, 200, SizeLayoutType.ABSOLUTE),
						TextOrientationType.HORIZONTAL);

		// An alpha of 0 makes the widget background fully transparent, so the label sits over the
		// plot without a box.
		Paint bgPaint = new Paint();
		bgPaint.setARGB(0, 0, 0, 0);
		selectionWidget.setBackgroundPaint(bgPaint);
		selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));

		// attach the selection widget to the top edge of the plot:
		selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
				12, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
		// Sizes the widget to fit its current text and position.
		selectionWidget.pack();
		
		//retrieve the mean D50 values
		int lenr = resultsToShow.getMeanD50s().length;
		greenRes = new Float[lenr];
		//Format to decimal two digits
		DecimalFormat twoDForm = new DecimalFormat("0.##");
		// If the runtime lacks these methods, the NoSuchMethodError is swallowed and the format
		// keeps its default rounding. With CEILING, 12.341 becomes "12.35" and 12.3 stays "12.3".
		try {
			twoDForm.setRoundingMode(RoundingMode.CEILING);
			DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance();
			twoDForm.setDecimalFormatSymbols(dfs);
		} catch (NoSuchMethodError e) {}
		for (int i = 0; i < lenr; i++) {
			// Locale symbols may use a comma as the decimal separator, which Float.valueOf
			// rejects, so "12,35" is turned into "12.35" and parsed as 12.35f.
			String mon = twoDForm.format(resultsToShow.getMeanD50s()[i]).replace(',', '.');
			greenRes[i] = Float.valueOf(mon);
		}
		// create the series of y-values to plot:
		greenSeries = new SimpleXYSeries(Arrays.asList(greenRes), 
				SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "D50 Results");
		// setup the bar formatters:
		greenFormatter = new MyBarFormatter(Color.argb(200, 100, 150, 100), Color.LTGRAY);
		// Magenta fill with a black outline marks the touched bar; MyBarRenderer switches to it
		// for the selected index.
		selectionFormatter = new MyBarFormatter(Color.MAGENTA, Color.BLACK);
		
		// add the series to the xyplot:
		plot.addSeries(greenSeries, greenFormatter);
		// The returned renderer is not used here.
		plot.getRenderer(BarRenderer.class);
		// fix the range between boundaries
		plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

		// attach a listener to handle mouse/touch events on the graph:
		plot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {

				PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
				onPlotClicked(point);

				// Returning true consumes every touch event, including moves, so dragging keeps
				// updating the selection.
				return true;
			}
		});
		
		// Labels only every third range tick.
		plot.setTicksPerRangeLabel(3); //To reduce the number of numbers printed on Y axis
		// remove title and legend from the top
		plot.getLayoutManager().remove(plot.getTitleWidget());
		plot.getLayoutManager().remove(plot.getLegendWidget());
		plot.setDomainLabel("Fc [Hz]");
	    plot.setRangeLabel("D50 [%]");
		// The choice depends on the count of D50 values. Eight or fewer use the octave table,
		// indexes 0–7; more use the third-octave table with a label on every second tick.
		if (resultsToShow.getD50s().length <= 8){
			plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
			plot.setDomainValueFormat(new OneOctaveBandLabels());
			labs = OneOctaveBandLabels.LABELS;
		} else {
			plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
			plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
			plot.setTicksPerDomainLabel(2);
			labs = OneThirdOctaveBandLabels.LABELS;
		}
		((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH);
		((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarGap(1f);
		plot.setRangeValueFormat(new DecimalFormat("0.##"));
		// Makes the grid background transparent so only the bars and border show.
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
		//Set the font to titles and labels
		plot.getDomainLabelWidget().getLabelPaint().setTypeface(MyApplication.getFontregular());
		plot.getRangeLabelWidget().getLabelPaint().setTypeface(MyApplication.getFontregular());
		plot.getLegendWidget().getTextPaint().setTypeface(MyApplication.getFontregular());
		
		//Adjust labels and padding according to screen density
        float dnsty = this.getResources().getDisplayMetrics().density;
        // Density ranges are ≤1, (1,2], (2,3) and ≥3. For example, a density of 2.625 takes the
        // third branch, with a label offset of 18 and grid padding of 80 on both sides. Each
        // branch repositions the selection widget, overriding the offset of 12 set earlier.
        if (dnsty<=1) { //Density = ldpi, mdpi
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    4, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(4);
            plot.getGraphWidget().setPaddingLeft(1);
            plot.getGraphWidget().setPaddingTop(4);
            plot.getGraphWidget().setGridPadding(30, 12, 30, 0);
        } else if (dnsty<=2 && dnsty>1) { //Density = tvdpi, hdpi, xhdpi
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    13, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(12);
            plot.getGraphWidget().setPaddingBottom(15);
            plot.getGraphWidget().setPaddingLeft(10);
            plot.getGraphWidget().setPaddingTop(10);
            plot.getGraphWidget().setGridPadding(50, 15, 55, 0);
        } else if (dnsty<3 && dnsty>2){ //Density between xhdpi and xxhdpi
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    18, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
            selectionWidget.pack();
            plot.getGraphWidget().setPaddingRight(16);
            plot.getGraphWidget().setPaddingBottom(30);
            plot.getGraphWidget().setPaddingLeft(30);
            plot.getGraphWidget().setPaddingTop(15);
            plot.getGraphWidget().setGridPadding(80, 18, 80, 0);
        } else {    //Density = xxhdpi and higher
            selectionWidget.position(0f, XLayoutStyle.ABSOLUTE_FROM_CENTER,
                    25, YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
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
	 * Custom format to print a representation of band frequencies
	 *
	 */
	private static class OneOctaveBandLabels extends Format {
		private static final long serialVersionUID = 1L;
		/**
		 * Index 0 is the unfiltered decay; the others are band centres in Hz, matching bar
		 * positions 0–7.
		 */
		private static String[] LABELS = {"Unfilt.", "125",  "250","500" ,"1000","2000" ,"4000" ,"8000" };
		
		@Override
        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
            // The domain value arrives as an object, is parsed through its string form and rounded
            // to the nearest index, so 3.0 gives "500". An index outside 0–7 throws
            // ArrayIndexOutOfBoundsException.
            Number num = Float.parseFloat(object.toString());
            int i = Math.round(num.floatValue());
            return buffer.append(LABELS[i]);
        }

        @Override
        public Object parseObject(String string, ParsePosition position) {
            // Returns the label's index, or -1 when the string is not in the table; the parse
            // position is not used.
            return Arrays.asList(LABELS).indexOf(string);
        }
	}

	/**
	 * Custom format to print a representation of band frequencies
	 *
	 */
	private static class OneThirdOctaveBandLabels extends Format {
		private static final long serialVersionUID = 1L;
		/**
		 * Twenty-two entries; index 0 is unfiltered, and for example index 11 is "1000".
		 */
		private static String[] LABELS = {"Unfilt.", "100", "125", "160", "200", "250", "315", "400", "500", "630", "800", "1000", "1250", "1600", "2000", "2500", "3150", "4000", "5000", "6300", "8000", "10000"};

		@Override
		public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
			Float num = Float.parseFloat(object.toString());
		    int i = Math.round(num);
		    return buffer.append(LABELS[i]);
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
	        return Arrays.asList(LABELS).indexOf(string);
	    }
	}
	

	/**
	 * Renderer that lets the formatter vary per bar, so the touched bar can be drawn differently
	 * from the rest.
	 */
	class MyBarRenderer extends BarRenderer<MyBarFormatter> {

		public MyBarRenderer(XYPlot plot) {
			super(plot);
		}

		/**
		 * Implementing this method allows us to inspect each point as it is drawn and
		 * potentially adjust it's formatting parameters according to some external criteria.
		 */
		@Override
		public MyBarFormatter getFormatter(int index, XYSeries series) {
			// Matches only the exact series object at the exact index stored in selection.
			if (selection != null &&
					selection.second == series &&
					selection.first == index) {
				return selectionFormatter;
			} else {
				// Every other bar uses the formatter registered with the series.
				return getFormatter(series);
			}
		}
	}

	class MyBarFormatter extends BarFormatter {

		public MyBarFormatter(int fillColor, int lineColor) {
			super(fillColor, lineColor);
		}

		/**
		 * We require a custom renderer in order to customize the formatting of individual points,
		 * so we must override this method to pass our custom renderer class back.
		 */
		@Override
		public Class<? extends SeriesRenderer> getRendererClass() {
			// Tells the plot which renderer class handles series formatted with this formatter.
			return MyBarRenderer.class;
		}

		/**
		 * We must return an instance of our custom renderer back to the XYPlot. 
		 */
		@Override
		public SeriesRenderer getRendererInstance(XYPlot plot) {
			// Called by the plot to create the renderer that pairs with this formatter.
			return new MyBarRenderer(plot);
		}
	}

	/**
	 * Converts a touch point to graph values and selects the bar whose x value is closest. On an x
	 * tie, it prefers the smaller y distance, but only if that bar's top is at or above the touch.
	 * It then updates the label and redraws.
	 */
	private void onPlotClicked(PointF point) {
		try {
				// convert the screen coordinates to graph coordinates
				Number x = plot.getXVal(point);
				Number y = plot.getYVal(point);

				// Cleared before the search so that the first qualifying point seeds the best
				// candidate.
				selection = null;
				double xdbl = 0;
				double ydbl = 0;
				for(XYSeries series : plot.getSeriesSet()) {
					for(int i = 0; i < series.size(); i++) {
						Number thisX = series.getX(i);
						Number thisY = series.getY(i);
						if(thisX != null && thisY != null) {
							// Distances between the touch and this point on each axis, as computed
							// by LineRegion.measure.
							double thisXDouble = LineRegion.measure(x, thisX).doubleValue();
							double thisYDouble = LineRegion.measure(y, thisY).doubleValue();
							if(selection == null) {
								selection = new Pair<Integer, XYSeries>(i, series);
								xdbl = thisXDouble;
								ydbl = thisYDouble;
							} else {
								// A strictly smaller x distance always wins, so with equal x
								// distances the earlier point stays unless the y rule below
								// applies.
								if(thisXDouble < xdbl) {
									// current best candidate!
									selection = new Pair<Integer, XYSeries>(i, series);
									xdbl = thisXDouble;
									ydbl = thisYDouble;
								} else if(thisXDouble == xdbl && thisYDouble < ydbl && thisY.doubleValue() >= y.doubleValue()) {
									// same x distance: choose the point with the
									// smallest positive y distance:
									selection = new Pair<Integer, XYSeries>(i, series);
									xdbl = thisXDouble;
									ydbl = thisYDouble;
								}
							}
						}
					}
				}
				// Only bars with a positive height update the text and trigger a redraw; touching
				// a zero bar changes selection but not the label. Any exception in this method,
				// including when no point was selected, ends in the catch below.
				if (selection.second.getY(selection.first).floatValue() > 0) {
					// Index 0 is spelled out as unfiltered. Otherwise, for example, octave index 3
					// with a value of 45.5 reads "500Hz; 45.5%".
					if (labs[selection.first].equals("Unfilt.")) {
						selectionWidget.setText("Unfiltered decay; "
								+ selection.second.getY(selection.first) + "%");
					} else selectionWidget.setText(labs[selection.first] + "Hz; "
							+ selection.second.getY(selection.first) + "%");
					// Redrawing makes MyBarRenderer pick up the new selection and paint that bar
					// magenta.
					plot.redraw();
				}
		} catch (Exception e) {
			// Errors are only printed; the touch is still consumed by the listener.
			e.printStackTrace();
		}
	}
	
}
