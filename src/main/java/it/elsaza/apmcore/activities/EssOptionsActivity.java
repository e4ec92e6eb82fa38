/*
 * Lets the user pick sweep parameters, builds an exponential sine sweep, and hands it to a
 * RecordingEssHandler whose recording is level-checked and then either analyzed or deleted.
 * Spinner listeners write the chosen start frequency, end frequency and sweep length into fields
 * that the generate button reads when it creates the sweep and the handler. The buttons enable one
 * another in a fixed cycle: generate, then analyze or discard, then optionally move to a new
 * measuring position. The results button opens the spatially averaged data in ResultsActivity.
 * Results keep one ResultsInAPosition per position, indexed by currentPosition, and the
 * application object receives the center frequencies and the final results.
 */
package it.elsaza.apmcore.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.common.engine.Filter;
import it.elsaza.apmcore.common.engine.IntegratedDecayCurve;
import it.elsaza.apmcore.common.engine.Results;
import it.elsaza.apmcore.common.engine.ResultsInAPosition;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmcore.common.utils.CustomAdapter;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.sweep.GenerateESS;
import it.elsaza.apmcore.sweep.KirkebyInverseFilter;
import it.elsaza.apmcore.sweep.RecordingEssHandler;

import java.util.ArrayList;

public class EssOptionsActivity extends AppCompatActivity {

	/**
	 * Number of sweep cycles passed to calculateSweep; it is held at one.
	 */
	private final int numOfCycles = 1;
	
	/**
	 * Sample rate in Hz, used both to build the sweep and by the recording handler, so the two
	 * agree.
	 */
	public final static int FS = 44100;

	/**
	 * Each range below feeds popolaSpinner as an inclusive start, end and step; for example 20 to
	 * 200 by 10 gives nineteen entries: 20, 30, ..., 200.
	 */
	private static final int DEFAULT_STARTING_FREQ_START_RANGE = 20;
	private static final int DEFAULT_STARTING_FREQ_END_RANGE = 200;
	private static final int DEFAULT_STARTING_FREQ_PASSO = 10;

	private static final int DEFAULT_ENDING_FREQ_START_RANGE = 2000;
	private static final int DEFAULT_ENDING_FREQ_END_RANGE = 20000;
	private static final int DEFAULT_ENDING_FREQ_PASSO = 1000;

	private static final int DEFAULT_ESS_DURATION_START_RANGE = 2;
	private static final int DEFAULT_ESS_DURATION_END_RANGE = 8;
	private static final int DEFAULT_ESS_DURATION_PASSO = 1;

	private static final int DEFAULT_SIL_DURATION_START_RANGE = 6;
	private static final int DEFAULT_SIL_DURATION_END_RANGE = 13;
	private static final int DEFAULT_SIL_DURATION_PASSO = 1;

	/**
	 * Total length in seconds given to the recording handler: the sweep length plus the silence
	 * after it.
	 */
	private int recordingTime;
	/**
	 * Kept after generation because analyze later reads getIstFreq from the same generator that
	 * built the sweep.
	 */
	private GenerateESS generator;
	private float startingFreq;
	private float endingFreq;
	private int essTDuration;
	/**
	 * Set to essTDuration + 1 whenever the sweep length is set, so a 2 s sweep gets 3 s of
	 * silence.
	 */
	private int silenceTDuration;
	private float[] sweep;
	private Button analyze;
	private Button discard;
	private Button move;
	private Button generateESS;
	private Button results;
	private TextView progressTView;
	private ArrayList<Short> impResponse;
	
	/**
	 * Set only between generating a recording and analyzing or discarding it; both of those paths
	 * delete the recording and null this field, and the analyze and discard buttons are enabled
	 * only while it is set.
	 */
	private RecordingEssHandler recordingHandler;
	private Context context;
	private SharedPreferences settings;

	private MyApplication app;
	/**
	 * Holds one slot per measuring position; analyze overwrites the slot at currentPosition, so
	 * the list must already contain that index.
	 */
	private Results currentResults;
	/**
	 * Created on the first analysis and then reused, so every position in this activity uses the
	 * same band set even if the preference changes later.
	 */
	private Filter filter;
	/**
	 * Zero-based index of the position being measured; move raises it, and analysis allows moving
	 * only while it is below 2, which gives at most three positions.
	 */
	private int currentPosition;

	private KirkebyInverseFilter inverseFilter;
	/**
	 * Lets the anonymous listeners pass the activity itself, since this inside them refers to the
	 * listener.
	 */
	private final EssOptionsActivity obs = this;

	private float[] provareg;

	private ProgressBar progressBar;

	/**
	 * True when the volume spinner is at position 0; a recording must then pass
	 * checkRecordingVolume before analysis is offered.
	 */
	private boolean minVolCheck = true;

	public float getStartingFreq() {
		return startingFreq;
	}

	public void setStartingFreq(float startingFreq) {
		this.startingFreq = startingFreq;
	}

	public float getEndingFreq() {
		return endingFreq;
	}

	public void setEndingFreq(float endingFreq) {
		this.endingFreq = endingFreq;
	}

	public int getEssTDuration() {
		return essTDuration;
	}

	public void setEssTDuration(int essTDuration) {
		this.essTDuration = essTDuration;
	}

	public int getSilenceTDuration() {
		return silenceTDuration;
	}

	public void setSilenceTDuration(int silenceTDuration) {
		this.silenceTDuration = silenceTDuration;
	}

	private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ess_options);

		app = (MyApplication) MyApplication.getContext();
		Typeface fontregular = MyApplication.getFontregular();
		currentPosition = 0;

		context = getApplicationContext();

		versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();

		TextView text_intro = (TextView) findViewById(R.id.text_w1);
		text_intro.setTypeface(fontregular);

		TextView text_how_iter = (TextView) findViewById(R.id.text_w2);
		text_how_iter.setTypeface(fontregular);

		TextView text_custom = (TextView) findViewById(R.id.text_ess_dur);
		text_custom.setTypeface(fontregular);

		final Spinner startFreq = findViewById(R.id.start_freq);
		final ArrayList<String> list1 = popolaSpinner(DEFAULT_STARTING_FREQ_START_RANGE, DEFAULT_STARTING_FREQ_END_RANGE, DEFAULT_STARTING_FREQ_PASSO);
		CustomAdapter dataAdapter = new CustomAdapter(this, R.layout.custom_spinner_list, list1);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

		startFreq.setAdapter(dataAdapter);
		// Index 8 of 20, 30, ..., 200 selects 100 Hz as the default; reading the selection at once
		// sets the field before any listener fires.
		startFreq.setSelection(8);
		setStartingFreq(Float.valueOf(startFreq.getSelectedItem().toString()));

		// When sweep tuning is not enabled for this app version, the spinner is locked and the
		// default above is the value used; a toast at the end of onCreate tells the user.
		if(!versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SWEEP_TUNING_SETTINGS)) {
			startFreq.setEnabled(false);
		}

		startFreq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				setStartingFreq(Float.valueOf(startFreq.getSelectedItem().toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		final Spinner endFreq = findViewById(R.id.end_freq);
		final ArrayList<String> list2 = popolaSpinner(DEFAULT_ENDING_FREQ_START_RANGE, DEFAULT_ENDING_FREQ_END_RANGE, DEFAULT_ENDING_FREQ_PASSO);
		CustomAdapter dataAdapter2 = new CustomAdapter(this, R.layout.custom_spinner_list, list2);
		dataAdapter2.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

		endFreq.setAdapter(dataAdapter2);
		// Index 3 of 2000, 3000, ..., 20000 selects 5000 Hz.
		endFreq.setSelection(3);
		setEndingFreq(Float.valueOf(endFreq.getSelectedItem().toString()));

		if(!versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SWEEP_TUNING_SETTINGS)) {
			endFreq.setEnabled(false);
		}

		endFreq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				setEndingFreq(Float.valueOf(endFreq.getSelectedItem().toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		final Spinner essDuration = findViewById(R.id.ess_duration);
		final ArrayList<String> list3 = popolaSpinner(DEFAULT_ESS_DURATION_START_RANGE,
				DEFAULT_ESS_DURATION_END_RANGE, DEFAULT_ESS_DURATION_PASSO);
		CustomAdapter dataAdapter3 = new CustomAdapter(this, R.layout.custom_spinner_list, list3);
		dataAdapter3.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);


		essDuration.setAdapter(dataAdapter3);
		// No selection is set, so the first entry, 2 s, is the default; that gives 3 s of silence
		// and a 5 s recording.
		setEssTDuration(Integer.valueOf(essDuration.getSelectedItem().toString()));
		setSilenceTDuration(essTDuration + 1);

		if(!versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SWEEP_TUNING_SETTINGS)) {
			essDuration.setEnabled(false);
		}

		essDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				setEssTDuration(Integer.valueOf(essDuration.getSelectedItem().toString()));
				setSilenceTDuration(essTDuration + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		TextView text_min_volume_control = (TextView) findViewById(R.id.text_min_volume_control);
		text_min_volume_control.setTypeface(fontregular);

		final Spinner minVolumeCheckS = (Spinner) findViewById(R.id.min_volume_spinner);
		final ArrayList<String> list5 = new ArrayList<String>();
		list5.add(getResources().getString(R.string.enabled));
		list5.add(getResources().getString(R.string.disabled));
		CustomAdapter dataAdapter5 = new CustomAdapter(this, R.layout.custom_spinner_list, list5);

		dataAdapter5.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		minVolumeCheckS.setAdapter(dataAdapter5);

		minVolumeCheckS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				// Entry 0 is the enabled string and entry 1 the disabled one.
				if (minVolumeCheckS.getSelectedItemPosition() == 0) {
					minVolCheck = true;
				} else {
					minVolCheck = false;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
		
		generateESS = (Button) findViewById(R.id.generate_ess);
		generateESS.setTypeface(MyApplication.getFontregular());
		// The listeners here use analyze, discard, move, results and progressTView, which are
		// assigned further down; this works because clicks only arrive after onCreate has
		// finished.
		generateESS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				try {
					recordingTime = essTDuration + silenceTDuration;
					generator = new GenerateESS();

					// The sweep is rebuilt from the current fields on every click, so spinner
					// changes made since the last sweep take effect here.
					sweep = generator.calculateSweep(startingFreq, endingFreq, essTDuration, numOfCycles, silenceTDuration, FS);

					recordingHandler = new RecordingEssHandler(obs, recordingTime, essTDuration, FS, sweep);

					if (minVolCheck) {
						int result = recordingHandler.checkRecordingVolume();

						 // 0 means the level passed; only analyze and discard stay active, so the
						 // user must accept or reject this recording before doing anything else.
						 if (result == 0) {
							analyze.setEnabled(true);
							discard.setEnabled(true);
							generateESS.setEnabled(false);
							results.setEnabled(false);
							move.setEnabled(false);
							progressTView.setBackground(getResources().getDrawable(R.drawable.green_ess_background));
							progressTView.setText(getResources().getString(R.string.after_rec_good_text));
						} else if (result == -1) {
							recordingHandler.deleteRecording();
							recordingHandler = null;
							progressTView.setText(getResources().getString(R.string.after_rec_clip_text));
							progressTView.setBackground(getResources().getDrawable(R.drawable.red_ess_background));
						} else if (result == -2) {
							recordingHandler.deleteRecording();
							recordingHandler = null;
							progressTView.setText(getResources().getString(R.string.after_rec_too_low_text));
							progressTView.setBackground(getResources().getDrawable(R.drawable.red_ess_background));
						}

					} else {
						// With the check turned off, every recording is accepted as it is.
						analyze.setEnabled(true);
						discard.setEnabled(true);
						generateESS.setEnabled(false);
						results.setEnabled(false);
						move.setEnabled(false);
						progressTView.setBackground(getResources().getDrawable(R.drawable.green_ess_background));
						progressTView.setText(getResources().getString(R.string.after_rec_good_text));
					}


				} catch (Exception e) {
					// Any exception during generation or the volume check leaves the buttons as
					// they were and shows the failure message.
					e.printStackTrace();
					progressTView.setText(getResources().getString(R.string.ess_failed_text));
					progressTView.setBackground(getResources().getDrawable(R.drawable.red_ess_background));
				}
			}
		});
				
		analyze = (Button) findViewById(R.id.analyze);		
		analyze.setTypeface(MyApplication.getFontregular());
		analyze.setEnabled(false);
		
		analyze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)  {
				// Set only after every step below has run, so a partial failure is reported and
				// the results button stays locked.
				boolean analyzed = false;
				try {
					progressTView.setBackground(getResources().getDrawable(R.drawable.wizard_transparent_background));
					discard.setEnabled(false);

					if(filter == null) {
						filter = new Filter();
						settings = context.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
						// A stored value of 0 selects octave bands and any other value selects
						// third-octave bands; the matching center frequencies are stored in the
						// application for later screens.
						if (settings.getInt("FILTERING_BANDS_SETTINGS", 0) == 0) {
							filter.setfilteringType(Filter.FilteringType.ONE_OCTAVE);
						} else {
							filter.setfilteringType(Filter.FilteringType.ONE_THIRD_OCTAVE);
						}

						app.storeCenterFrequencies(filter.getCenterFrequencyToGiveToHandler());
					}

					// The start frequency is truncated to int, so 100.0 becomes 100.
					recordingHandler.analyzeRecording(generator.getIstFreq(), (int) startingFreq);
					impResponse = recordingHandler.getImpResponse();
					
					// The recording is deleted once the impulse response has been taken, which is
					// why analyze is disabled below and a new sweep is needed before the next
					// analysis.
					recordingHandler.deleteRecording();
					recordingHandler = null;

					// Creo l'oggetto di ResultsInAPosition con dentro le frequenze con cui ho fatto il filtraggio
					Float[] cFrequency = filter.getCenterFrequencyToGiveToHandler();
					// set replaces an existing slot rather than appending, which is why onCreate
					// and move add an empty ResultsInAPosition first.
					currentResults.getRes().set(currentPosition, new ResultsInAPosition(cFrequency));

					IntegratedDecayCurve idc = new IntegratedDecayCurve(impResponse);
					System.out.print("C50 : ");
					System.out.println(idc.getC50());
					// Slot 0 holds the broadband curve, and band i is stored at slot i + 1.
					currentResults.getRes().get(currentPosition).addResult(idc, 0);

					for (int i = 0; i < filter.getCenterFrequencyToGiveToHandler().length; i++) {
						ArrayList<Short> filteredEss = filter.filterEss(impResponse, i);

						IntegratedDecayCurve idc1 = new IntegratedDecayCurve(filteredEss);
						System.out.print("C50 : ");
						System.out.println(idc1.getC50());
						currentResults.getRes().get(currentPosition).addResult(idc1, i + 1);
					}

					// Counts this sweep as one more measurement at the current position.
					currentResults.getRes().get(currentPosition).incrementTotalNumberOfHandclaps();
					analyzed = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A new sweep can always be generated; the results open only after a complete
				// analysis, so no partly filled position is averaged.
				generateESS.setEnabled(true);
				results.setEnabled(analyzed);
				analyze.setEnabled(false);

				if (!analyzed) {
					progressTView.setText(getResources().getString(R.string.ess_failed_text));
					progressTView.setBackground(getResources().getDrawable(R.drawable.red_ess_background));
				} else if (currentPosition < 2) {
					move.setEnabled(true);
					progressTView.setText(getResources().getString(R.string.after_analyze_text));
				} else {
					progressTView.setText(getResources().getString(R.string.after_max_pos_text));
				}

			}	
		});

		discard = (Button) findViewById(R.id.discard);		
		discard.setTypeface(MyApplication.getFontregular());
		discard.setEnabled(false);
		
		discard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressTView.setBackground(getResources().getDrawable(R.drawable.wizard_transparent_background));
				// Discard is enabled only while a recording exists, so recordingHandler is not
				// null here.
				recordingHandler.deleteRecording();
				recordingHandler = null;
				
				generateESS.setEnabled(true);
				analyze.setEnabled(false);
				discard.setEnabled(false);
				
				progressTView.setText(getResources().getString(R.string.initial_text));
				
			}
			
		});

		move = (Button) findViewById(R.id.change_position);
		move.setTypeface(MyApplication.getFontregular());
		move.setEnabled(false);

		move.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Changing position depends on a version feature; without it a toast is shown and
				// the position stays the same.
				boolean premium = versionSpecificFeaturesRepository
						.isFeatureEnabledForAppVersion(VersionSpecificFeatures.CHANGE_IMPULSE_MEASUREMENT_POSITION);
				if(!premium) {
					ActivitiesUtils.getInstance()
						.displayToast(MyApplication.getContext(), ApplicationUtils.getInstance().getAdvisor(), Toast.LENGTH_SHORT);
					return;
				}

				// The new empty slot lines up with the new index, so the next analysis can call
				// set on it.
				currentPosition++;
				currentResults.getRes().add(new ResultsInAPosition(null));

				// Results stay locked until the new position has a completed analysis.
				move.setEnabled(false);
				results.setEnabled(false);

				progressTView.setText(getResources().getString(R.string.initial_text));



			}

		});
		
		results = (Button) findViewById(R.id.results);		
		results.setTypeface(MyApplication.getFontregular());
		results.setEnabled(false);
		
		results.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Averages over every position, then hands the results to the application with
					// measurement mode 1 before opening ResultsActivity.
					currentResults.obtainSpatialAveraging();
					app.setResults(currentResults);
					app.setMeasurementMode(1);
					Intent resultsActivity = new Intent(obs, ResultsActivity.class);
					startActivity(resultsActivity);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
		progressTView = (TextView) findViewById(R.id.progressText);
		progressTView.setTypeface(MyApplication.getFontregular());
		progressTView.setVisibility(View.VISIBLE);
		progressTView.setText(getResources().getString(R.string.initial_text));

		// The first slot belongs to position 0, so an analysis made before any move fills index 0.
		currentResults = new Results();

		currentResults.getRes().add(new ResultsInAPosition(null));

		getSupportActionBar().hide();

		if (!versionSpecificFeaturesRepository
				.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SWEEP_TUNING_SETTINGS)) {
			ActivitiesUtils.getInstance()
					.displayToast(MyApplication.getContext(), getResources().getString(R.string.sweep_param_blocked), Toast.LENGTH_LONG);
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens a confirmation dialog instead of leaving: confirming starts
		// ChoosingActivity and cancelling only closes the dialog. Returning true consumes the key
		// so the default back action does not run.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.quit_dialog)
					.setMessage(R.string.quit_question)
					.setPositiveButton(R.string.really_quit,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {

									Intent general = new Intent(MyApplication
											.getContext(), ChoosingActivity.class);
									startActivity(general);
								}
							}).setNegativeButton(R.string.dont_quit, null)
					.show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Builds string entries from iniziale to finale inclusive in steps of passo; 2 to 8 by 1 gives
	 * seven entries. The list is empty when iniziale is greater than finale, and a passo of zero
	 * would keep the loop running forever.
	 */
	private ArrayList<String> popolaSpinner(int iniziale, int finale, int passo){

		final ArrayList<String> list = new ArrayList<String>();

		for (int i = iniziale; i <= finale; i = i + passo){
			list.add(String.valueOf(i));
		}

		return list;
	}

	
}
