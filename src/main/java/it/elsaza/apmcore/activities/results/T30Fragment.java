/*
 * Draws a bar chart of the T30 values (in seconds) for one measurement position and shows a
 * one-line readout for the bar the user touches. onCreateView reads the position's results from
 * the application object and sorts each band into green, yellow or red series by the share of
 * handclaps whose T30 was validated. It then configures the XYPlot. Touch events go to
 * onPlotClicked, which finds the nearest bar and stores it in the shared selection field.
 * MyBarRenderer reads that field on redraw to paint the chosen bar with the selection formatter,
 * and the two Format classes turn integer domain indices into band-centre labels.
 */
package it.elsaza.apmcore.activities.results;

import android.content.res.Resources;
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

public class T30Fragment extends Fragment {
	private MyApplication app;

	private View view;
	private XYPlot plot;

	private ResultsInAPosition resultsToShow;

	/**
	 * Read when the fragment instance is constructed, so the application context must already be
	 * set up by then; it is the readout text until a bar with a positive value is touched.
	 */
	private String NO_SELECTION_TXT = String.valueOf(MyApplication.getContext()
			.getResources().getText(R.string.touch_a_bar));

	private XYSeries greenSeries;
	private XYSeries redSeries;
	private XYSeries yellowSeries;
	/**
	 * The four arrays run in parallel, one entry per band, and their index is the bar's x value in
	 * the plot.
	 */
	private Float[] greenRes;
	private Float[] yellowRes;
	private Float[] redRes;
	private Float[] accuracy;
	private MyBarFormatter greenFormatter;
	private MyBarFormatter yellowFormatter;
	private MyBarFormatter redFormatter;

	private String[] labs;
	/**
	 * Holds the touched bar as its index within a series plus that series; it is null until the
	 * first touch and is read by MyBarRenderer while drawing.
	 */
	private Pair<Integer, XYSeries> selection;

	private MyBarFormatter selectionFormatter;
	private TextLabelWidget selectionWidget;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {

		// The cast needs the application context to be a MyApplication.
		app = (MyApplication) MyApplication.getContext();
		// risultati della posizione da rappresentare
		resultsToShow = app.getResults().getRes()
				.get(app.getCurrentResultsPositionToShow());

		View view = inflater.inflate(R.layout.fragment_results_onegraph,
				parent, false); // permette di sfruttare il Fragment per
								// richiamare il loro layout
		plot = (XYPlot) view.findViewById(R.id.plot);

		Paint boxPaint = new Paint();
		// Alpha 0 makes the readout background fully transparent, whatever the RGB values are.
		boxPaint.setARGB(0, 0, 213, 255);

		// The readout is a fixed-size text label laid out by the plot's own layout manager; its
		// vertical offset is set again below to suit the screen density.
		selectionWidget = new TextLabelWidget(plot.getLayoutManager(),
				NO_SELECTION_TXT, new SizeMetrics(25, SizeLayoutType.ABSOLUTE,
						200, SizeLayoutType.ABSOLUTE),
				TextOrientationType.HORIZONTAL);
		selectionWidget.setBackgroundPaint(boxPaint);
		selectionWidget.getLabelPaint().setTextSize(PixelUtils.dpToPix(13));
		selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 12,
				YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
		selectionWidget.pack();

		// The band count comes from the mean T30 array, and every per-band array is indexed by it.
		int numberofbands = resultsToShow.getMeanT30s().length;

		greenRes = new Float[numberofbands];
		yellowRes = new Float[numberofbands];
		redRes = new Float[numberofbands];
		accuracy = new Float[numberofbands];

		// The pattern keeps at most two decimals. When CEILING can be set, values round upward, so
		// 1.234 becomes "1.24".
		DecimalFormat myFormatter = new DecimalFormat("0.##");
		// If either setter is missing at runtime, the NoSuchMethodError is swallowed and the
		// formatter keeps its default rounding and symbols.
		try {
			// questi metodi possono mancare su alcune versioni di Android
			myFormatter.setRoundingMode(RoundingMode.CEILING);
			myFormatter.setDecimalFormatSymbols(DecimalFormatSymbols
					.getInstance());
		} catch (NoSuchMethodError nsme) {
		}

		for (int i = 0; i < numberofbands; i++) {

			String formattednum = myFormatter.format(resultsToShow
					.getMeanT30s()[i]);
			// Locales that use a comma as the decimal separator would make Float.valueOf fail, so
			// the separator is forced to a period first.
			formattednum = formattednum.replace(',', '.');

			// Share of handclaps whose T30 was validated in this band. For example, 6 validated
			// out of 8 claps gives 0.75, which falls in the middle (yellow) branch.
			accuracy[i] = resultsToShow.getT30validations()[i]
					/ resultsToShow.getTotalNumberOfHandclaps();

			// The green series always carries the band's value. Yellow (above 0.35 and below 0.85)
			// or red (0.35 or below) gets the same value at the same index, and the other series
			// get 0 there. Both limits are inclusive: exactly 0.85 is green only, and exactly 0.35
			// gets a red bar.
			if (accuracy[i] >= 0.85) // accuracy 0.85
			{
				greenRes[i] = Float.valueOf(formattednum);
				yellowRes[i] = 0.0f;
				redRes[i] = 0.0f;
			}

			else if (accuracy[i] <= 0.35) // accuracy 0.35
			{
				greenRes[i] = Float.valueOf(formattednum);
				yellowRes[i] = 0.0f;
				redRes[i] = Float.valueOf(formattednum);
			} else {
				greenRes[i] = Float.valueOf(formattednum);
				yellowRes[i] = Float.valueOf(formattednum);
				redRes[i] = 0.0f;
			}
		}

		// Y_VALS_ONLY makes x the implicit index 0..n-1, which the label formats and the labs
		// lookup depend on.
		greenSeries = new SimpleXYSeries(Arrays.asList(greenRes),
				SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "T30 Green Results");

		yellowSeries = new SimpleXYSeries(Arrays.asList(yellowRes),
				SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "T30 Yellow Results");

		redSeries = new SimpleXYSeries(Arrays.asList(redRes),
				SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "T30 Red Results");

		greenFormatter = new MyBarFormatter(Color.argb(200, 100,150, 100),
				Color.LTGRAY);
		yellowFormatter = new MyBarFormatter(Color.argb(200, 200, 200, 75),
				Color.LTGRAY);
		redFormatter = new MyBarFormatter(Color.argb(200, 200, 75, 75),
				Color.LTGRAY);

		// This formatter is not attached to any series; MyBarRenderer returns it only for the
		// selected bar.
		selectionFormatter = new MyBarFormatter(Color.MAGENTA, Color.BLACK);

		// The order in which series are added is the order onPlotClicked scans them. Because its
		// comparisons are strict, the green series wins ties at the same x.
		plot.addSeries(greenSeries, greenFormatter);
		plot.addSeries(yellowSeries, yellowFormatter);
		plot.addSeries(redSeries, redFormatter);

		// Only the lower bound is fixed, so bars start at zero while the top of the range still
		// adapts to the data.
		plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);

		// Returning true consumes every touch event, including moves, so dragging across the plot
		// keeps updating the selection.
		plot.setOnTouchListener(new View.OnTouchListener() { // gestione del tocco
																// sullo schermo
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Handle a plot click event.
				onPlotClicked(new PointF(arg1.getX(), arg1.getY())); // converte
																		// il
																		// dato
																		// pixelnell'oggetto
																		// richiesto

				return true;
			}

		});

		plot.setTicksPerRangeLabel(3);
		plot.getLayoutManager().remove(plot.getTitleWidget()); // rimuove la
																// parte
																// superiore
																// contenente il
																// nome del
																// grafico
		plot.getLayoutManager().remove(plot.getLegendWidget());

		plot.setDomainLabel("Fc [Hz]");
		// One domain step per band index, so each bar gets its own tick.
		plot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, 1);
		plot.setRangeLabel("T30 [s]");

		// Up to 8 bands use the octave labels; longer arrays use the third-octave labels, with a
		// label on every second tick. labs must stay in step with the chosen format, because
		// onPlotClicked indexes it with the bar index to build the readout.
		if (resultsToShow.getT30s().length <= 8) {
			plot.setDomainValueFormat(new OneOctaveBandLabels());
			labs = (String[]) OneOctaveBandLabels.LABELS;

		} else {
			plot.setDomainValueFormat(new OneThirdOctaveBandLabels());
			plot.setTicksPerDomainLabel(2);
			labs = (String[]) OneThirdOctaveBandLabels.LABELS;
		}

		((MyBarRenderer) plot.getRenderer(MyBarRenderer.class))
				.setBarWidthStyle(BarRenderer.BarWidthStyle.VARIABLE_WIDTH); // grafico a
																				// barre
																				// variabili
		((MyBarRenderer) plot.getRenderer(MyBarRenderer.class)).setBarGap(1);

		// Range tick labels show at most two decimals, matching the rounding applied to the bar
		// values.
		plot.setRangeValueFormat(new DecimalFormat("0.##"));

		plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT); // sfondo della griglia trasparente
		plot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
		plot.getBorderPaint().setStrokeWidth(2);
		plot.getBorderPaint().setAntiAlias(false);
		plot.getBorderPaint().setColor(Color.DKGRAY);

		// rimuovo le linee della griglia per le frequenze
		plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
		plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.TRANSPARENT);

		plot.getGraphWidget().getDomainLabelPaint()
				.setTextSize(PixelUtils.dpToPix(12));
		plot.getGraphWidget().getRangeLabelPaint()
				.setTextSize(PixelUtils.dpToPix(12));
		plot.getDomainLabelWidget().getLabelPaint()
				.setTextSize(PixelUtils.dpToPix(12));
		plot.getDomainLabelWidget().pack();
		plot.getRangeLabelWidget().getLabelPaint()
				.setTextSize(PixelUtils.dpToPix(12));
		plot.getRangeLabelWidget().pack();


		plot.getGraphWidget().getDomainOriginLabelPaint()
				.setTextSize(PixelUtils.dpToPix(12));
		plot.getGraphWidget().getRangeOriginLabelPaint()
				.setTextSize(PixelUtils.dpToPix(12));

		plot.getDomainLabelWidget().getLabelPaint()
				.setTypeface(MyApplication.getFontregular());
		plot.getRangeLabelWidget().getLabelPaint()
				.setTypeface(MyApplication.getFontregular());
		plot.getLegendWidget().getTextPaint()
				.setTypeface(MyApplication.getFontregular());

		Resources r = getResources();

		// Layout constants are chosen by display density in four bands: up to 1, above 1 up to 2,
		// above 2 and below 3, and 3 or more. For example, a density of exactly 2.0 takes the
		// second branch (offset 13), and 3.0 takes the last (offset 25).
		float fromdpitopixels = r.getDisplayMetrics().density;
		if (fromdpitopixels <= 1) {
			selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 4,
					YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
			selectionWidget.pack();

			plot.getGraphWidget().setPaddingRight(12);
			plot.getGraphWidget().setPaddingBottom(4);
			plot.getGraphWidget().setPaddingLeft(1);
			plot.getGraphWidget().setPaddingTop(4);
			plot.getGraphWidget().setGridPadding(30, 12, 30, 0);
		} else if (fromdpitopixels > 1 && fromdpitopixels <= 2)
		{
			selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 13,
					YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
			selectionWidget.pack();

			plot.getGraphWidget().setPaddingRight(12);
			plot.getGraphWidget().setPaddingBottom(15);
			plot.getGraphWidget().setPaddingLeft(10);
			plot.getGraphWidget().setPaddingTop(10);
			plot.getGraphWidget().setGridPadding(50, 15, 55, 0);
		} else if (fromdpitopixels > 2 && fromdpitopixels < 3) {
			selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 18,
					YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
			selectionWidget.pack();

			plot.getGraphWidget().setPaddingRight(16);
			plot.getGraphWidget().setPaddingBottom(30);
			plot.getGraphWidget().setPaddingLeft(30);
			plot.getGraphWidget().setPaddingTop(15);
			plot.getGraphWidget().setGridPadding(80, 18, 80, 0);
		} else {
			selectionWidget.position(0, XLayoutStyle.ABSOLUTE_FROM_CENTER, 25,
					YLayoutStyle.ABSOLUTE_FROM_TOP, AnchorPosition.TOP_MIDDLE);
			selectionWidget.pack();

			plot.getGraphWidget().setPaddingRight(20);
			plot.getGraphWidget().setPaddingBottom(40);
			plot.getGraphWidget().setPaddingLeft(50);
			plot.getGraphWidget().setPaddingTop(20);
			plot.getGraphWidget().setGridPadding(120, 22, 120, 0);
		}

		// The local variable shadows the field, so the inflated view is copied into the field
		// here.
		this.view = view;

		return view;

	}

	/**
	 * Converts the touch pixel into domain and range values, then scans every point of every
	 * series. The smallest x distance wins. On an equal x distance, a point wins only if its y
	 * distance is smaller and its bar top is at or above the touch. Example: a touch at x 2.3, y
	 * 0.5 over a green and a yellow bar of 1.2 and a red 0 at index 2 keeps the green bar, because
	 * yellow's distance is not smaller and red's 0 lies below the touch.
	 */
	private void onPlotClicked(PointF point) {
		try {
			Number x = plot.getXVal(point);
			Number y = plot.getYVal(point);
			// The selection is cleared before the scan, so each touch picks afresh rather than
			// comparing against the previous bar.
			selection = null;
			double xDistance = 0;
			double yDistance = 0;

			// find the closest value to the selection:  
			for (XYSeries series : plot.getSeriesSet()) {
				for (int i = 0; i < series.size(); i++) {
					Number thisX = series.getX(i);
					Number thisY = series.getY(i);

					if (thisX != null && thisY != null) {
						double thisXDistance = LineRegion.measure(x, thisX)
								.doubleValue();
						double thisYDistance = LineRegion.measure(y, thisY)
								.doubleValue();
						// The first point with both coordinates present seeds the selection and
						// the distances to compare against.
						if (selection == null) {
							selection = new Pair<Integer, XYSeries>(i, series);
						} else if (thisXDistance < xDistance) {
							selection = new Pair<Integer, XYSeries>(i, series);
						} else if (thisXDistance == xDistance
								&& thisYDistance < yDistance
								&& thisY.doubleValue() >= y.doubleValue()) {
							selection = new Pair<Integer, XYSeries>(i, series);
						} else {
							continue; // nothing has changed, don't do
										// anything.
						}

						// if we've made it this far, it means we've found a
						// new
						// selection, so store the new distance measures:
						xDistance = thisXDistance;
						yDistance = thisYDistance;
					}
				}
			}

			String selectionText = new String();

			// update the selection display:
			if (selection.second.getY(selection.first).floatValue() > 0) {
				selectionText = selection.second.getY(selection.first)
						.toString();

				// Index 0 is the unfiltered band. For other bands the text looks like "500Hz;
				// 1.24s; 75% claps", where 75 is Math.round(0.75 * 100).
				if (labs[selection.first].equals("Unfilt.")) {
					selectionWidget.setText("Unfiltered decay; "
							+ selectionText + "s; "
							+ (Math.round(accuracy[selection.first] * 100))
							+ "% claps");
				} else {
					selectionWidget.setText(labs[selection.first] + "Hz; "
							+ selectionText + "s; "
							+ (Math.round(accuracy[selection.first] * 100))
							+ "% claps");
				}
				// The redraw lets MyBarRenderer paint the newly selected bar with the selection
				// formatter.
				plot.redraw();
			}
		} catch (Exception e) {
			// Any exception during hit testing is printed and the touch is otherwise ignored.
			e.printStackTrace();
		}
	}

	/*
	 * Renderer a barre che usa un formatter diverso per la barra selezionata.
	 */
	class MyBarRenderer extends BarRenderer<MyBarFormatter> {

		public MyBarRenderer(XYPlot plot) {
			super(plot);
		}

		/**
		 * The match compares the series by reference and the point index, so only one bar in the
		 * whole plot uses the selection formatter; every other bar uses its series' own formatter.
		 */
		@Override
		public MyBarFormatter getFormatter(int index, XYSeries series) {
			if (selection != null && selection.second == series
					&& selection.first == index) {
				return selectionFormatter;
			} else {
				return getFormatter(series);
			}
		}
	}

	/**
	 * By naming MyBarRenderer as its renderer class and instance, every series added with this
	 * formatter is drawn by MyBarRenderer, which is why plot.getRenderer(MyBarRenderer.class)
	 * finds one to configure.
	 */
	class MyBarFormatter extends BarFormatter {

		public MyBarFormatter(int fillColor, int borderColor) {
			super(fillColor, borderColor);
		}

		@SuppressWarnings("rawtypes")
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
	 * Turns a domain value into a third-octave label by rounding it to the nearest integer and
	 * using that as an index into LABELS, so 3.0 becomes "160" and index 0 becomes "Unfilt.".
	 * parseObject does the reverse lookup, returning -1 for an unknown label and ignoring the
	 * parse position.
	 */
	private static class OneThirdOctaveBandLabels extends Format {
		private static final long serialVersionUID = 1L;
		// static array of values that we'll relate indices to our points with:
		private static String[] LABELS = { "Unfilt.", "100", "125", "160", "200",
				"250", "315", "400", "500", "630", "800", "1000", "1250",
				"1600", "2000", "2500", "3150", "4000", "5000", "6300", "8000",
				"10000" };

		@Override
		public StringBuffer format(Object object, StringBuffer buffer,
				FieldPosition field) {
			// We know that we're only labeling domain values, and we know
			// that our domain values are actually indices mapped to points,
			// so we can do the following:
			float num = Float.parseFloat(object.toString());
			int roundedfrequency = Math.round(num);
			buffer.append(LABELS[roundedfrequency]);
			return buffer;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			// find the domain value's index based on its label:
			return Arrays.asList(LABELS).indexOf(string);
		}
	}

	/**
	 * Same index-to-label mapping as the third-octave format, but over eight octave labels, so 4.0
	 * becomes "1000".
	 */
	private static class OneOctaveBandLabels extends Format {
		private static final long serialVersionUID = 1L;
		// static array of values that we'll relate indices to our points with:
		private static String[] LABELS = { "Unfilt.", "125", "250", "500", "1000",
				"2000", "4000", "8000" };

		@Override
		public StringBuffer format(Object object, StringBuffer buffer,
				FieldPosition field) {
			// We know that we're only labeling domain values, and we know
			// that our domain values are actually indices mapped to points,
			// so we can do the following:
			float num = Float.parseFloat(object.toString());
			int roundedfrequency = Math.round(num);
			buffer.append(LABELS[roundedfrequency]);
			return buffer;
		}

		@Override
		public Object parseObject(String string, ParsePosition position) {
			// find the domain value's index based on its label:
			return Arrays.asList(LABELS).indexOf(string);
		}
	}

}
