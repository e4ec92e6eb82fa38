/*
 * Shows the reverberation results held by the application for the first measured result: RT60 at
 * five octave bands, the mid value, a clarity figure derived from the mean C50 values, an
 * intelligibility verdict and the clip and AGC check states. It also lets the user edit room
 * height and floor surface, which are written to the room held by the wizard service. onAttach
 * must run first, because it stores the host activity as the listener that every text watcher, the
 * focus listener, the purpose spinner and onViewCreated notify afterwards. A preference selects
 * metres or feet, and that choice drives both the unit labels and the conversion of prefilled
 * values.
 */
package it.elsaza.apmcore.activities.results;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.activities.wizard.RoomInfoFragment;
import it.elsaza.apmcore.activities.wizard.WizardActivity;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.wizard.beans.RoomPurposeBean;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ReportFragment extends Fragment {

    public static final String VALUES_SEPARATOR = "VAL_SEP";
    public static final String ROWS_SEPARATOR = "ROW_SEP";
    
	EditText heightEditText;
	EditText areaEditText;
	private Spinner purpose;
	AlertDialog.Builder builder;
	AlertDialog dialog;
	/**
	 * Host activity cast in onAttach. Every edit, focus change and purpose selection calls it, so
	 * it must be set before onCreateView attaches its listeners.
	 */
	OnReportPurposeFieldChangedListener mReportListener;
	private MyApplication app;
	/**
	 * Singleton service whose room receives the parsed height and floor surface, and which
	 * supplies the saved values and the selected purpose.
	 */
	private WizardService wizardService;
	private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

	/**
	 * Rejects hosts that are not AppCompatActivity with IllegalStateException, and rejects hosts
	 * that do not implement the listener with a ClassCastException naming the activity. This fails
	 * early instead of at the first callback.
	 */
	@Override
	public void onAttach(Activity activity) {
		if(!(activity instanceof AppCompatActivity)) {
            throw new IllegalStateException(getClass().getSimpleName()+" must be attached to a SherlockFragmentActivity.");
        }
		super.onAttach(activity);
		try {
			mReportListener = (OnReportPurposeFieldChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnReportPurposeFieldChangedListener");
		}
	}

	// Container Activity must implement this interface
	public interface OnReportPurposeFieldChangedListener {
		/**
		 * Both callbacks may throw. Every caller in this fragment catches the exception, so a
		 * failing host never interrupts typing or view creation.
		 */
		void onReportPurposeFieldChangedListener() throws Exception;
		void onReportEditTextFieldChangedListener() throws Exception;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_results_rep,
				container, false);

		this.wizardService = WizardServiceImpl.getInstance();
		
		Typeface font = MyApplication.getFontregular();
		app = (MyApplication) MyApplication.getContext();
		// One formatter is reused for every value. Each use sets the same rounding mode and
		// symbols again, so the order in which values are formatted does not change the output.
		// The pattern keeps at most two decimals and drops trailing zeros.
		DecimalFormat df = new DecimalFormat("0.##");
		versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();
		// Private preferences file. Its MEASUREMENT_UNIT key defaults to 0 for metres, and the
		// value 1 switches labels and prefilled values to feet.
		SharedPreferences pref = this.getActivity().getSharedPreferences(
				"T60PrefsFile", AppCompatActivity.MODE_PRIVATE);

		TextView textView10 = (TextView) v.findViewById(R.id.textView_rep);
		textView10.setTypeface(font);

		TextView textView11 = (TextView) v.findViewById(R.id.textView11);
		
		// Every result value is read from entry 0 of the result list, so this view needs at least
		// one result to exist before it is created.
		Float valore11 = app.getResults().getRes().get(0)
				.getRT60at250Hz();
		
		// A value of exactly zero is shown as "--" rather than "0". The same rule holds for each
		// band and for the mid value below.
		if (valore11 == 0f) {
			textView11.setText("--");
		} else {
			try {
				// CEILING always rounds up at the second decimal, so 0.714 is shown as "0.72" and
				// 1.2 stays "1.2".
				df.setRoundingMode(RoundingMode.CEILING);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				// The comma is replaced so that locales using a comma as decimal separator still
				// show a point. For example, "0,72" becomes "0.72".
				String valore11str = df.format(valore11).replace(',','.');
				
				textView11.setText(valore11str);
			} catch (NoSuchMethodError e) {
				textView11.setText(String.valueOf(valore11));

			}
		}
		
		
		TextView textView12 = (TextView) v.findViewById(R.id.textView12);
		
		Float valore12 = app.getResults().getRes().get(0)
				.getRT60at500Hz();
		
		if (valore12 == 0f) {
			textView12.setText("--");
		} else {
			try {
				df.setRoundingMode(RoundingMode.CEILING);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				String valore12str = df.format(valore12).replace(',','.');
				
				textView12.setText(valore12str);
			} catch (NoSuchMethodError e) {
				textView12.setText(String.valueOf(valore12));

			}
		}
		

		TextView textView13 = (TextView) v.findViewById(R.id.textView13);
		Float valore13 = app.getResults().getRes().get(0)
				.getRT60at1kHz();
		if (valore13 == 0f) {
			textView13.setText("--");
		} else {
			try {
				df.setRoundingMode(RoundingMode.CEILING);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				String valore13str = df.format(valore13).replace(',','.');
				
				textView13.setText(valore13str);
			} catch (NoSuchMethodError e) {
				textView13.setText(String.valueOf(valore13));

			}
		}
		
		
		TextView textView14 = (TextView) v.findViewById(R.id.textView14);
		Float valore14 = app.getResults().getRes().get(0)
				.getRT60at2kHz();
		// Comparing with the int 0 unboxes the Float just like the 0f comparisons of the other
		// bands.
		if (valore14 == 0) {
			textView14.setText("--");
		} else {
			try {
				df.setRoundingMode(RoundingMode.CEILING);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				String valore14str = df.format(valore14).replace(',','.');
				
				textView14.setText(valore14str);
			} catch (NoSuchMethodError e) {
				textView14.setText(String.valueOf(valore14));

			}
		}
		

		TextView textView15 = (TextView) v.findViewById(R.id.textView15);
		Float valore15 = app.getResults().getRes().get(0)
				.getRT60at4kHz();
		if (valore15 == 0f) {
			textView15.setText("--");
		} else {
			try {
				df.setRoundingMode(RoundingMode.CEILING);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				String valore15str = df.format(valore15).replace(',','.');
				
				textView15.setText(valore15str);
			} catch (NoSuchMethodError e) {
				textView15.setText(String.valueOf(valore15));

			}
		}
		
		
		TextView textView51 = (TextView) v.findViewById(R.id.TextView51);
		// Mid-frequency value, with the same zero and rounding rules as the five bands above.
		Float valore51 = (app.getResults().getRes().get(0).getTMid());
		if (valore51 == 0f) {
			textView51.setText("--");
		} else {
			try {
				df.setRoundingMode(RoundingMode.CEILING);
				df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
				String valore51str = df.format(valore51).replace(',','.');
				textView51.setText(valore51str);
			} catch (NoSuchMethodError e) {
				textView51.setText(String.valueOf(valore51));

			}
		}
		
		
		RelativeLayout rLayoutAlert = (RelativeLayout) v.findViewById(R.id.rep_intellegibility_alert);
		// The intelligibility alert block is hidden unless the version feature repository enables
		// it for this app version. The verdict text below is still computed either way.
		if (!versionSpecificFeaturesRepository.
				isFeatureEnabledForAppVersion(VersionSpecificFeatures.INTELLIGIBILITY_ALERT)){
			rLayoutAlert.setVisibility(View.GONE);
		}
			
		TextView textView52 = (TextView) v.findViewById(R.id.textView_clarity_mid_calcolata);
		 final Float valore52;
		// With fewer than ten mean C50 entries, index 3 alone is used, which requires at least
		// four entries. Otherwise indices 7, 8 and 9 are averaged. For example, 1.0, 2.0 and 3.0
		// give 2.0. Unlike the RT60 values, zero is not replaced by "--".
		if(app.getResults().getRes().get(0).getMeanC50s().length < 10 ) {
			valore52 = (app.getResults().getRes().get(0).getMeanC50s()[3]);
		} else {
			valore52 =  (app.getResults().getRes().get(0).getMeanC50s()[7] +
					app.getResults().getRes().get(0).getMeanC50s()[8] +
					app.getResults().getRes().get(0).getMeanC50s()[9] ) / 3f;
		} 
		
		try {
			df.setRoundingMode(RoundingMode.CEILING);
			df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
			final String valore52str = df.format(valore52).replace(',','.');
			
			textView52.setText(valore52str);
		} catch (NoSuchMethodError e) {
			textView52.setText(String.valueOf(valore52));

		}
		
		
		TextView heightLabel = (TextView) v.findViewById(R.id.textView_rep_altezza);
		heightLabel.setTypeface(font);

		TextView metri2 = (TextView)  v.findViewById(R.id.metri2);
		metri2.setTypeface(font);
		// Only the feet case changes the label. In the metres case the layout's own text is left
		// in place. The same rule holds for the area label below.
		if(pref.getInt("MEASUREMENT_UNIT", 0) == 1){
			metri2.setText(R.string.piedi);
		}
		
		
		heightEditText = (EditText) v.findViewById(R.id.editText_rep_altezza);
		heightEditText.setTypeface(font);
		// Attached before the prefill so that setting the saved text below runs through it as
		// well.
		heightEditText.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Empty or non-numeric text throws inside Float.valueOf and is swallowed, so the
	        	// room keeps its last parsed height. The listener is still notified on every
	        	// change. The prefill below, made while the view is built, is not stored again.
	        	try {
	        		if (getView() != null)
	        			wizardService.getRoom().setHeight(Float.valueOf(s.toString()));
		        }
		        catch (Exception e) {
		        }
	        	
	        	try {
		        	mReportListener.onReportEditTextFieldChangedListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	    });
		
		// Fires on both gaining and losing focus, and does nothing but notify the host. It lets
		// the host refresh when the user leaves the field without typing.
		heightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					mReportListener.onReportEditTextFieldChangedListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// The saved height is written back only when it is non-zero, so a 0 leaves the field
		// empty. In metres the float's own decimals are rounded up, so 2.7 stays "2.7". When the
		// unit preference is 1, the stored value is multiplied by 3.2808 before display, so 3
		// becomes "9.85" after rounding up.
		if(wizardService.getRoom().getHeight() != 0 && pref.getInt("MEASUREMENT_UNIT", 0) == 0) {
			df.setRoundingMode(RoundingMode.CEILING);
	        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
			// The float is turned into a BigDecimal through its shortest decimal text. Without
			// this step the float's binary expansion, for example 2.7000000476 for 2.7, would be
			// rounded up by CEILING to "2.71".
			String altezzaStr = df.format(new BigDecimal(String.valueOf(wizardService.getRoom().getHeight()))).replace(',','.');
			heightEditText.setText(String.valueOf(altezzaStr));
		}
		else if(wizardService.getRoom().getHeight() != 0 && pref.getInt("MEASUREMENT_UNIT", 0) == 1) {
			df.setRoundingMode(RoundingMode.CEILING);
	        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
			// Setting the text here fires the watcher above, which leaves the room as it is
			// while the view is built.
			String altezzaStr = df.format(wizardService.getRoom().getHeight()*3.2808).replace(',','.');
			heightEditText.setText(String.valueOf(altezzaStr));
		}

		TextView areaLabel = (TextView)  v.findViewById(R.id.textView_rep_area);
		areaLabel.setTypeface(font);
		
		TextView metri3 = (TextView)  v.findViewById(R.id.metri3);
		metri3.setTypeface(font);
		if(pref.getInt("MEASUREMENT_UNIT", 0) == 1){
			metri3.setText(R.string.piedi_quadrati);
		}
		
		areaEditText = (EditText) v.findViewById(R.id.editText_rep_area);
		areaEditText.setTypeface(font);
		
		areaEditText.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Unparseable text is ignored in the same way as the height, so the room keeps its
	        	// last parsed floor surface, and the prefill is not stored again.
	        	try {
	        		if (getView() != null)
	        			wizardService.getRoom().setFloorSurface(Float.valueOf(s.toString()));
		        }
		        catch (Exception e) {
		        }
	        	try {
		        	mReportListener.onReportEditTextFieldChangedListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	    });
		
		// The floor surface follows the same rule as the height: it is prefilled only when
		// non-zero, and multiplied by 3.2808 squared when the unit preference is 1. For
		// example, 20 shows as "215.28".
		if(wizardService.getRoom().getFloorSurface() != 0 && pref.getInt("MEASUREMENT_UNIT", 0) == 0) {
			df.setRoundingMode(RoundingMode.CEILING);
	        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
			// BigDecimal from the float's text, for the same reason as the height: it keeps
			// CEILING from adding a hundredth.
			String superficieStr = df.format(new BigDecimal(String.valueOf(wizardService.getRoom().getFloorSurface()))).replace(',','.');
			areaEditText.setText(String.valueOf(superficieStr));
		}
		else if(wizardService.getRoom().getFloorSurface() != 0 && pref.getInt("MEASUREMENT_UNIT", 0) == 1) {
			df.setRoundingMode(RoundingMode.CEILING);
	        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance());
			String superficieStr = df.format(wizardService.getRoom().getFloorSurface()*3.2808*3.2808).replace(',','.');
			areaEditText.setText(String.valueOf(superficieStr));
		}
		
		TextView moveToWizard = (TextView)  v.findViewById(R.id.textView_move_to_wizard);
		moveToWizard.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		moveToWizard.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// A short 60 ms vibration confirms the tap before the dialog asks for
				// confirmation.
				Vibrator vibrate = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				vibrate.vibrate(60L);
				
				// The builder and dialog are stored in fields and replaced on each tap, so only
				// the latest dialog is referenced.
				builder = new AlertDialog.Builder(getActivity());
				builder.setIcon(R.drawable.dialog_icon);
				builder.setMessage(R.string.move_to_wizard_dialog_message).
					setTitle(R.string.move_to_wizard_dialog_title);
				builder.setPositiveButton(R.string.okContinue,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								// The wizard is started with the application context. This
								// fragment stays in the back stack beneath it.
								Intent i = new Intent(app.getApplicationContext(), WizardActivity.class);
								startActivity(i);
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												 int which) {
								// Declining only closes the dialog. Nothing about the room or the
								// results changes.
								dialog.cancel();
							}
						});
				dialog = builder.create();

				dialog.show();
			}
		});
	
		purpose = (Spinner) v.findViewById(R.id.spinner_rep_frag_utilizzo);
		
		// Selection only notifies the host, and the chosen item is not stored here. Android also
		// calls onItemSelected once for the initial selection when the spinner is laid out, so the
		// host is notified without a user action.
		purpose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					mReportListener.onReportPurposeFieldChangedListener();
				} catch (Exception e) {
					// Failures from the host are logged and not rethrown, so a selection never
					// crashes the fragment.
					Log.e(RoomInfoFragment.class.getName(), "Exception in Report Fragment");
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		TextView textViewIntello = (TextView) v.findViewById(R.id.imgIntellegibility);
		// With no purpose selected, purposeStr stays null and the general threshold below applies.
		RoomPurposeBean purposeSelected = wizardService.getRoom().getRoomPurposeSelected();
		String purposeStr = null;
		if(purposeSelected!=null){
			purposeStr = purposeSelected.getLabel();
		}
		// The purpose label "SPORTIVO_UNI11367" uses a lower clarity threshold of -2.0, while
		// every other purpose uses 2.0. For example, a value of 0.5 is shown as "good" for that
		// label and as "alert" otherwise. A value exactly at the threshold counts as good.
		if(purposeStr!=null&&purposeStr.equals("SPORTIVO_UNI11367")){
			if(valore52 < -2.0f){
				textViewIntello.setBackgroundResource(R.color.red);
				textViewIntello.setText(R.string.alert);
				textViewIntello.setTextColor(getResources().getColor(R.color.black));
			}else{
				textViewIntello.setBackgroundResource(R.color.green);
				textViewIntello.setText(R.string.good);
				textViewIntello.setTextColor(getResources().getColor(R.color.black));
			}
		}else{
			if(valore52 < 2.0f){
				textViewIntello.setBackgroundResource(R.color.red);
				textViewIntello.setText(R.string.alert);
				textViewIntello.setTextColor(getResources().getColor(R.color.black));
			}else{
				textViewIntello.setBackgroundResource(R.color.green);
				textViewIntello.setText(R.string.good);
				textViewIntello.setTextColor(getResources().getColor(R.color.black));
			}
		}	
		
		
		
		TextView textViewClip = (TextView) v.findViewById(R.id.imgClip);
		// Shows green "enabled" or red "disabled" from the results' clip check flag. The AGC
		// indicator below follows the same mapping. Text is black in every case.
		if(app.getResults().isClipCheckOn()){
			textViewClip.setBackgroundResource(R.color.green);
			textViewClip.setText(R.string.enabled);
			textViewClip.setTextColor(getResources().getColor(R.color.black));
		}else{
			textViewClip.setBackgroundResource(R.color.red);
			textViewClip.setText(R.string.disabled);
			textViewClip.setTextColor(getResources().getColor(R.color.black));
		}
		
		TextView textViewAgc = (TextView) v.findViewById(R.id.imgAgc);
		if(app.getResults().isAgcCheckOn()){
			textViewAgc.setBackgroundResource(R.color.green);
			textViewAgc.setText(R.string.enabled);
			textViewAgc.setTextColor(getResources().getColor(R.color.black));
		}else{
			textViewAgc.setBackgroundResource(R.color.red);
			textViewAgc.setText(R.string.disabled);
			textViewAgc.setTextColor(getResources().getColor(R.color.black));
		}
		
		// The returned view is not yet the fragment's view, which is why the text watchers'
		// getView() check skipped storing the prefilled values.
		return v;
	}

	/**
	 * The watchers that the prefilled height and area fire run before this view is set, so the
	 * report is filled in once the view exists.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			mReportListener.onReportEditTextFieldChangedListener();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Open web site
	private void openWebSite() {
		// Opens the site URL from string resources through an ACTION_VIEW intent. When no activity
		// can handle it, a short toast reports that no browser was found instead of throwing.
		try {
			Uri uri = Uri
					.parse(getResources().getString(R.string.tuneyourstudio_site));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			ActivitiesUtils.getInstance().displayToast(this.getActivity(),
					String.valueOf(getResources().getText(R.string.no_browser_found)),
					Toast.LENGTH_SHORT);
		}
	}
}
