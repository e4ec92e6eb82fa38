/*
 * Presents measurement results as a ViewPager whose pages are paired one to one with action-bar
 * tabs through the nested TabsAdapter, after optionally loading saved results from a file path
 * passed in the intent. The report fragment calls back into the two listener methods. The
 * edit-text one stores height and floor surface into the wizard service's room, rebuilds the
 * purpose spinner and then hands off to the purpose one, which reads the spinner and colours the
 * intelligibility and purpose badges. The methods taking a View open alert dialogs or handle radio
 * buttons that set the position to show and the export separators, and some of them write to the
 * same preferences file that decides which tabs appear. The settings field is assigned only in
 * onCreate's success path and tuneyourstudio only in the edit-text listener, so both must run
 * before the handlers that read them.
 */
package it.elsaza.apmcore.activities.results;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.advertisement.AdvertisementService;
import it.elsaza.apmcore.advertisement.AdvertisementServiceImpl;
import it.elsaza.apmcore.common.engine.ResultsInAPosition;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.services.ResultsService;
import it.elsaza.apmcore.common.services.ResultsServiceImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.CustomAdapter;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.TypefaceSpan;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.wizard.beans.RoomPurposeBean;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Attività relativa alla visualizzazione dei risultati.
 */
public class ResultsActivity extends AppCompatActivity implements ReportFragment.OnReportPurposeFieldChangedListener {
	public static final boolean MAILCCSUONOEVITA = false;
    public static String LOAD_FILE_NAME = "empty";
    /**
     * Intent extra key whose string value is a saved-results path; when present, onCreate asks the
     * results service to deserialize that file and, on success, records the file name in the
     * application.
     */
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String STANZA = "stanza";
    /**
     * Target for leaving this screen: an intent for the class of the application's main activity,
     * used by the failed-load path and the back key.
     */
    private Intent intent;
    private TextView tuneyourstudio;
    /**
     * Results of the first position in the application's result list, refreshed on each report
     * callback; its TMid value feeds the purpose check.
     */
    private ResultsInAPosition results;
    /**
     * Outcome of the last purpose check in onReportPurposeFieldChangedListener, read by
     * infoTabPurpose to pick its message; false until that check first runs.
     */
    private boolean okForPurpose;
    /**
     * Names of the purposes whose volume check passed, rebuilt from scratch by
     * popolaSpinnerPurposes and used as the spinner's data.
     */
    private ArrayList<String> purposeList;
    private Spinner purposeSpinner;
	/**
	 * Reference to this activity, used inside the anonymous click listener to hand the activity to
	 * the advertisement service.
	 */
	private ResultsActivity myreference = this;

	private ViewPager mViewPager;
    //tab management
    private TabsAdapter mTabsAdapter;
    /**
     * Preferences file "T60PrefsFile"; it decides the tab set and the measurement unit, and the
     * separator and alert handlers write to it.
     */
    SharedPreferences settings;
    private MyApplication app;
    /**
     * Shared by every alert method; each call replaces both the builder and the dialog it creates.
     */
    AlertDialog.Builder builder;
	AlertDialog dialog;

	/**
	 * Singleton services fetched in onCreate; the wizard service's room is the state shared by
	 * both report listeners and popolaSpinnerPurposes.
	 */
	private AdvertisementService advertisementService;
    private WizardService wizardService;
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;
    private ResultsService resultsService;

    /**
     * @param savedInstanceState
     *          Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) MyApplication.getContext();
        // Keeps the display on for as long as this window is showing.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.advertisementService = AdvertisementServiceImpl.getInstance();
        this.wizardService = WizardServiceImpl.getInstance();
        this.versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();
        this.resultsService = ResultsServiceImpl.getInstance();

        // Built before any loading so that both the failed-load branch and the back key have a
        // destination.
        intent = new Intent(this, app.getMainActivity().getClass());

        // The pager is created in code but still needs an id, because FragmentPagerAdapter builds
        // its fragment tags from the container id.
        mViewPager = new ViewPager(this);
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);
        // Stays true when no file extra is given, so results already held by the application get
        // the full tab setup.
        boolean success=true;

        if (getIntent().hasExtra(EXTRA_FILE_PATH))//risultati salvati caricati da file
        {
            String PATH = getIntent().getStringExtra(EXTRA_FILE_PATH);
            // Returns whether the file could be read; the toast below shows a "no_supported"
            // message on failure.
            success=resultsService.deserializeResults(PATH);
            if(!success){
            intent = new Intent(this, app.getMainActivity().getClass());
            ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.no_supported)),
	    			Toast.LENGTH_SHORT);
            // On failure the main activity is started and the tab setup below is skipped, so
            // settings stays null for this instance.
            startActivity(intent);

            }
            else{
            // Keeps the text after the last '/' and drops the last four characters:
            // "/a/b/room.xyz" has its last slash at 4 and length 13, giving substring(5, 9) =
            // "room". With no slash, i is -1 and the name starts at index 0.
            int i = PATH.lastIndexOf("/");
            this.app.setFilename(PATH.substring(i + 1, PATH.length() - 4));
            // Marks the results as coming from a file, so the back key leaves without a
            // confirmation dialog.
            this.app.setSavedResults(true);
            }
        }
        if(success){
        SpannableString s = new SpannableString(String.valueOf(getResources().getText(R.string.results)));
        // Applies the "robotoregular" typeface to the whole title through the span covering index
        // 0 to its length.
        s.setSpan(new TypefaceSpan(this, "robotoregular"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final ActionBar bar = getSupportActionBar();
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.setTitle(s);
        // The constructor attaches the adapter to the pager, so tabs added below become pages in
        // the same order.
        mTabsAdapter = new TabsAdapter(this, mViewPager);
        // The report tab is always added first, so it is page 0; the listeners find its fragment
        // through the fragment manager.
        mTabsAdapter.addTab(bar.newTab().setText("REP"), ReportFragment.class, null);
        settings = getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
        // Any entry at all makes the file non-empty, including VAL_SEP or ROW_SEP written by the
        // separator handlers. After that, only tabs whose SHOW_* flag is non-zero appear, instead
        // of the default T20, T30 and D50 or C50.
        if(settings.getAll().isEmpty()){
	        mTabsAdapter.addTab(bar.newTab().setText("T20"), T20Fragment.class, null);
	        mTabsAdapter.addTab(bar.newTab().setText("T30"), T30Fragment.class, null);
			// D50 takes precedence: C50 is added only when the D50 default feature is off, and
			// neither is added if both are off.
			if (this.versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.DEFAULT_D50)) {
		        mTabsAdapter.addTab(bar.newTab().setText("D50"), D50Fragment.class, null);
			} else if (this.versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.DEFAULT_C50)) {
		        mTabsAdapter.addTab(bar.newTab().setText("C50"), C50Fragment.class, null);
			}
        }
        else{
	        // Each flag is read as an int with default 0, so a missing key hides its tab; the tab
	        // order is fixed at T20, T30, EDT, C50, C80, D50, D80.
	        if(settings.getInt("SHOW_T20", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("T20"), T20Fragment.class, null);
	        }
	        if(settings.getInt("SHOW_T30", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("T30"), T30Fragment.class, null);
	        }
	        if(settings.getInt("SHOW_EDT", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("EDT"), EDTFragment.class, null);
	        }
	        if(settings.getInt("SHOW_C50", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("C50"), C50Fragment.class, null);
	        }
	        if(settings.getInt("SHOW_C80", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("C80"), C80Fragment.class, null);
	        }
	        if(settings.getInt("SHOW_D50", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("D50"), D50Fragment.class, null);
	        }
	        if(settings.getInt("SHOW_D80", 0)!=0){
	        mTabsAdapter.addTab(bar.newTab().setText("D80"), D80Fragment.class, null);
	        }
        }
        // OPT always follows the measurement tabs, and INFO comes last only when sweep info
        // visualization is enabled for this app version.
        mTabsAdapter.addTab(bar.newTab().setText("OPT"), OptionsFragment.class, null);
        if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SWEEP_INFO_VISUALIZATION))
        	mTabsAdapter.addTab(bar.newTab().setText("INFO"), InfoFragment.class, null);
        }
    }

    /**
     * Called by the report fragment when height or area text changes. It stores both values into
     * the wizard room, then sets up the report's visibility: an info-needed state when the volume
     * is 0, a red message when no purpose fits, otherwise the purpose spinner plus a call to
     * onReportPurposeFieldChangedListener. Throws when no ReportFragment is attached.
     */
    @Override
    public void onReportEditTextFieldChangedListener() throws Exception {
        ReportFragment r = this.getReportFragment(getSupportFragmentManager());
        // Always uses position 0 of the result list, whatever position the radio buttons selected.
        results = app.getResults().getRes().get(0);
        if (r != null) {
            Float Height = 0.0f;
            Float Surface = 0.0f;
            EditText heightEditText = (EditText) findViewById(R.id.editText_rep_altezza);
            if (heightEditText != null) {
                try {
                    // Any parse failure, such as empty or non-numeric text, lands in the catch and
                    // sets height 0. With MEASUREMENT_UNIT 1 the value is divided by 3.2808, so 10
                    // is stored as about 3.048. Unit 0 stores it unchanged, and any other unit
                    // value leaves the room's height as it was.
                    Height = Float.valueOf(heightEditText.getText().toString());
                    if (Height != null && settings.getInt("MEASUREMENT_UNIT", 0) == 1)
                        wizardService.getRoom().setHeight((float) (Height / 3.2808));
                    else if (Height != null && settings.getInt("MEASUREMENT_UNIT", 0) == 0)
                        wizardService.getRoom().setHeight(Height);
                } catch (Exception e) {
                    wizardService.getRoom().setHeight(0.f);
                }
            }
            EditText areaEditText = (EditText) findViewById(R.id.editText_rep_area);
            if (areaEditText != null) {
                try {
                    // Same handling as the height: unparsable text stores a floor surface of 0,
                    // and a unit other than 0 or 1 leaves it unchanged.
                    Surface = Float.valueOf(areaEditText.getText().toString());
                    // The surface is converted with the square of the height's factor. An input
                    // of 100 stores about 9.29.
                    if (Surface != null && settings.getInt("MEASUREMENT_UNIT", 0) == 1)
                        wizardService.getRoom().setFloorSurface((float) (Surface / (3.2808 * 3.2808)));
                    else if (Surface != null && settings.getInt("MEASUREMENT_UNIT", 0) == 0)
                        wizardService.getRoom().setFloorSurface(Surface);
                } catch (Exception e) {
                    wizardService.getRoom().setFloorSurface(0.0f);
                }
            }
            // These two views are looked up in the report fragment's own view; the rest are found
            // through the activity, whose hierarchy contains the fragment's views.
            TextView imgPurpose = (TextView) r.getView().findViewById(R.id.imgPurpose_rep);
            TextView purpAct = (TextView) r.getView().findViewById(R.id.imgPurposeToSwitchWithSpinner);
            TextView moveToWizard = (TextView) this.findViewById(R.id.textView_move_to_wizard);
            tuneyourstudio = (TextView) this.findViewById(R.id.tuneyourstudio);
            // The listener is set again on every text change; the button is only made visible
            // further down, for the recording studio or home cinema purposes.
            tuneyourstudio.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
					advertisementService.prepareForTuneyourStudioAdvertisementLauncher(myreference, null, null);
                }
            });
            TextView no_purpose = (TextView) this.findViewById(R.id.textView_no_purposes_found);
            TextView vol = (TextView) this.findViewById(R.id.rep_textView_volume_calcolato);
            TextView volPied = (TextView) this.findViewById(R.id.rep_textView_volume_calcolato_ft);
            RelativeLayout relativeLayout = (RelativeLayout) this.findViewById(R.id.rep_volume_stimato);
            RelativeLayout relativeLayoutPied = (RelativeLayout) this.findViewById(R.id.rep_volume_stimato_ft);
            RelativeLayout purpose_layout = (RelativeLayout) this.findViewById(R.id.rep_frag_purpose);
            purposeSpinner = (Spinner) this.findViewById(R.id.spinner_rep_frag_utilizzo);

            TextView imgIntel = (TextView) this.findViewById(R.id.imgIntellegibility);

            // Read after the height and surface setters above, so it reflects the values just
            // typed.
            float v = wizardService.getRoom().getVolume();
            // Zero volume means the room data is incomplete: the purpose badge turns yellow with
            // "info needed", the placeholder text takes the spinner's place, and all purpose
            // controls are hidden.
            if (v == 0) {
                // utilizzo
                imgPurpose.setBackgroundResource(R.color.yellow);
                imgPurpose.setText(getResources().getString(R.string.info_needed));
                imgPurpose.setTextColor(getResources().getColor(R.color.black));
                purpAct.setVisibility(TextView.VISIBLE);
                purposeSpinner.setVisibility(Spinner.GONE);
                moveToWizard.setVisibility(TextView.GONE);
                tuneyourstudio.setVisibility(TextView.GONE);
                no_purpose.setVisibility(TextView.GONE);
                purpose_layout.setVisibility(RelativeLayout.GONE);
                relativeLayout.setVisibility(RelativeLayout.GONE);
            } else if (v != 0) {

                purpAct.setVisibility(TextView.GONE);
                purposeSpinner.setVisibility(Spinner.VISIBLE);
				// Unit 1 shows the rounded value in the _ft layout (see the conversion note);
				// other units show the raw float, so 100 appears as "100.0".
				if (settings.getInt("MEASUREMENT_UNIT", 0) == 1) {
					relativeLayoutPied.setVisibility(RelativeLayout.VISIBLE);
                    // Converts the metric volume with 3.2808 cubed. For example, v = 100 gives
                    // 100 * 35.3134 = 3531.34, which is shown as 3531.
                    volPied.setText(String.valueOf(Math.round(v * 3.2808 * 3.2808 * 3.2808)));
				} else {
    				relativeLayout.setVisibility(RelativeLayout.VISIBLE);
    				vol.setText(String.valueOf(v));
				}

                // Besides counting, this call leaves the room's selected purpose set to the last
                // purpose it tried, whether or not that purpose fit.
                if (this.popolaSpinnerPurposes() == 0) {// vuol dire che NESSUN scopo è applicabile per questo volume
                    moveToWizard.setVisibility(TextView.GONE);
                    tuneyourstudio.setVisibility(TextView.GONE);
                    purpose_layout.setVisibility(RelativeLayout.GONE);

                    purpAct.setVisibility(TextView.GONE);
                    purposeSpinner.setVisibility(Spinner.GONE);

                    no_purpose.setBackgroundColor(getResources().getColor(R.color.red));
                    no_purpose.setText(R.string.no_purposes);
                    no_purpose.setTextColor(getResources().getColor(R.color.black));
                    no_purpose.setVisibility(TextView.VISIBLE);

                } else {

                    // At this point the selected purpose is the last one tried by
                    // popolaSpinnerPurposes. The call at the end of this branch selects the
                    // spinner's item and sets this visibility again.
                    if (wizardService.getRoom().getRoomPurposeSelected().getPurposeForPurposeList().equals(getResources().getString(R.string.recording_studio))
                            || wizardService.getRoom().getRoomPurposeSelected().getPurposeForPurposeList().equals(getResources().getString(R.string.home_cinema))) {
                        tuneyourstudio.setVisibility(TextView.VISIBLE);
                    }
                    moveToWizard.setVisibility(TextView.VISIBLE);
                    no_purpose.setVisibility(TextView.GONE);

                    purpose_layout.setVisibility(RelativeLayout.VISIBLE);

                    // The spinner was just given a new adapter, so its selection is the first
                    // listed purpose; the delegate makes that the room's purpose and fills in the
                    // badges.
                    this.onReportPurposeFieldChangedListener();
                }
            }
        } else {
            throw new Exception("Exception mentre tento di recuperare i fragments di results activity");

        }
    }

    /**
     * Called when the spinner selection changes, and by the edit-text listener. It copies the
     * selected name into the wizard room, shows the advert button only for home cinema or
     * recording studio, and colours the intelligibility and purpose badges green or red. It needs
     * a selected spinner item and relies on tuneyourstudio having been assigned by the edit-text
     * listener.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onReportPurposeFieldChangedListener() throws Exception {
        ReportFragment r = this.getReportFragment(getSupportFragmentManager());
        results = app.getResults().getRes().get(0);
        if (r != null) {
            purposeSpinner = (Spinner) this.findViewById(R.id.spinner_rep_frag_utilizzo);

			wizardService.setRoomPurposeSelected(purposeSpinner
                    .getSelectedItem().toString());

            TextView imgIntel = (TextView) this.findViewById(R.id.imgIntellegibility);

            if (wizardService.getRoom().getRoomPurposeSelected().getPurposeForPurposeList().equals(getResources().getString(R.string.home_cinema))
                    || wizardService.getRoom().getRoomPurposeSelected().getPurposeForPurposeList().equals(getResources().getString(R.string.recording_studio)))
                tuneyourstudio.setVisibility(TextView.VISIBLE);
            else
            	tuneyourstudio.setVisibility(TextView.GONE);
            // The results service decides intelligibility from this activity; only the badge's
            // colour and text are set here.
            if (this.resultsService.isIntellegibilityOk(this)) {
                imgIntel.setBackgroundResource(R.color.green);
                imgIntel.setText(R.string.good);
                imgIntel.setTextColor(getResources().getColor(R.color.black));
            } else {
                imgIntel.setBackgroundResource(R.color.red);
                imgIntel.setText(R.string.alert);
                imgIntel.setTextColor(getResources().getColor(R.color.black));
            }
            TextView imgPurpose = (TextView) r.getView().findViewById(R.id.imgPurpose_rep);
            // The purpose check compares the room's newly selected purpose against the TMid of the
            // first position's results; its outcome is also kept in okForPurpose.
            if (wizardService.getRoom().isRT60AdattoAlloScopo(results.getTMid())) {
                imgPurpose.setBackgroundResource(R.color.green);
                imgPurpose.setText(R.string.roomOk);
                imgPurpose.setTextColor(getResources().getColor(R.color.black));
                okForPurpose = true;
            } else {
                imgPurpose.setBackgroundResource(R.color.red);
                imgPurpose.setText(R.string.roomNotOk);
                imgPurpose.setTextColor(getResources().getColor(R.color.black));
                okForPurpose = false;
            }

        } else {
            throw new Exception("Exception mentre tento di recuperare i fragments di results activity");
        }
    }

    /**
     * Popola lo spinner con gli scopi utilizzo a seconda del volume della stanza
     * 
     * @return il numero di scopi utilizzo trovati
     */
    private int popolaSpinnerPurposes() {
        // Tries every purpose from the wizard service in its order, selecting each on the room in
        // turn and keeping those whose volume check passes. For purposes A, B, C where only A and
        // C fit, the spinner lists A and C and the room ends with C selected. Returns the number
        // kept, so 0 means no purpose fits.
        purposeSpinner = (Spinner) findViewById(R.id.spinner_rep_frag_utilizzo);
        this.purposeList = new ArrayList<>();

        for (RoomPurposeBean rp : wizardService.getRoomPurposes()) {
            wizardService.getRoom().setRoomPurposeSelected(rp);
            if (wizardService.getRoom().isVolumeAdattoAlloScopo()) {

                purposeList.add(wizardService.getRoom().getRoomPurposeSelected().getPurposeForPurposeList());
            }
        }

        CustomAdapter adapter = new CustomAdapter(this, R.layout.custom_spinner_list, this.purposeList);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		// Setting a new adapter moves the spinner selection to the first item, or to no item when
		// the list is empty.
		purposeSpinner.setAdapter(adapter);
        return purposeList.size();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is always consumed, so the default back handling never runs. Saved results leave at
    	// once; live results ask first, and choosing to stay does nothing.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// se i risultati sono stati salvati su file esco senza chiedere all'utente
    		if (this.app.isSavedResults()) {
    			// Here the main activity is started before the application state is reset, while
    			// the dialog path resets first.
    			startActivity(intent);
    			this.app.reset();
    		} else { // altrimenti chiedo conferma
    			new AlertDialog.Builder(this)
    			.setIcon(android.R.drawable.ic_dialog_alert)
    			.setTitle(R.string.quit_dialog)
    			.setMessage(R.string.quit_question)
    			.setPositiveButton(R.string.really_quit, new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					app.reset();
    					startActivity(intent);
    				}
    			})
    			.setNegativeButton(R.string.dont_quit, null)
    			.show();
    		}
            return true;
        }
         
        return super.onKeyDown(keyCode, event);
    }

    public void onPositionRadioButtonClicked(View view) {
        // Maps pos_one to pos_fou onto positions 0 to 3, storing the position only when the button
        // is checked. Any of these four ids vibrates for 50 ms, and other ids are ignored.
        boolean checked = ((RadioButton) view).isChecked();
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (view.getId() == R.id.pos_one) {
            if (checked) {
                app.setCurrentResultsPositionToShow(0);

            }
            v.vibrate(50);
        } else if (view.getId() == R.id.pos_two) {
            if (checked)
                app.setCurrentResultsPositionToShow(1);
            v.vibrate(50);
        } else if (view.getId() == R.id.pos_thr) {
            if (checked)
                app.setCurrentResultsPositionToShow(2);
            v.vibrate(50);
        } else if (view.getId() == R.id.pos_fou) {
            if (checked)
                app.setCurrentResultsPositionToShow(3);
            v.vibrate(50);
        }
    }

    public void onValueSeparatorRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Writes to the settings file, so it depends on onCreate having loaded the results
        // successfully.
        SharedPreferences.Editor editor = settings.edit();

        // The colon button sets a comma separator and stores VAL_SEP 0, the tab button sets a tab
        // character and stores 1. The preference is written even when the button reports
        // unchecked, while the service changes only when checked.
        if (view.getId() == R.id.colon) {
            if (checked)
				this.resultsService.setValueSeparator(",");
            vibratorService.vibrate(50);
            editor.putInt("VAL_SEP", 0);

        } else if (view.getId() == R.id.tab) {
            if (checked)
				this.resultsService.setValueSeparator("\t");
            vibratorService.vibrate(50);
            editor.putInt("VAL_SEP", 1);
        }
        // commit writes synchronously; for any other view id it commits an empty edit.
        editor.commit();

    }

    public void onRowSeparatorRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        SharedPreferences.Editor editor = settings.edit();

        // Same pattern as the value separator: semicolon stores ";" with ROW_SEP 0, ret stores a
        // newline with ROW_SEP 1.
        if (view.getId() == R.id.semicolon) {
            if (checked)
				this.resultsService.setRowSeparator(";");
            vibratorService.vibrate(50);
            editor.putInt("ROW_SEP", 0);

        } else if (view.getId() == R.id.ret) {
            if (checked)
				this.resultsService.setRowSeparator("\n");
            vibratorService.vibrate(50);
            editor.putInt("ROW_SEP", 1);
        }
        editor.commit();
    }

    /* ***********************************************************************/
    /* ALERT ****************************************************************/
    /* ***********************************************************************/

    public void infoTabIntellegibilityAlert(View v) {
        // Shows a fixed explanation of the intelligibility badge whose only button closes it.
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon);
        builder.setMessage(R.string.clarity_alert_box_dialog_message).setTitle(R.string.clarity_alert_box_dialog_title);
        builder.setPositiveButton(R.string.oKcontinue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
        dialog.show();

    }

    public void infoTabClipAlert(View v) {
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon);
        // Reads the flag from the application's results. When the check is off, the turn-on button
        // stores CLIP_TOLERANCE 220 in the preferences but leaves the results object's flag as it
        // is.
        if (app.getResults().isClipCheckOn()) {
            builder.setMessage(R.string.clip_alert_box_dialog_message_enable).setTitle(R.string.clip_alert_box_dialog_title);
            builder.setPositiveButton(R.string.oKcontinue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            builder.setMessage(R.string.clip_alert_box_dialog_message_disable).setTitle(R.string.clip_alert_box_dialog_title);
            builder.setPositiveButton(R.string.oKturnOn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("CLIP_TOLERANCE", 220);
                    editor.commit();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.oKstayOff, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        dialog = builder.create();
        dialog.show();

    }

    public void infoTabAGCAlert(View v) {
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon);
        // Same two-way dialog as the clip alert, but turning on stores AGC_CHECK 1.
        if (app.getResults().isAgcCheckOn()) {
            builder.setMessage(R.string.agc_alert_box_dialog_message_enable).setTitle(R.string.agc_alert_box_dialog_title);
            builder.setPositiveButton(R.string.oKcontinue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            builder.setMessage(R.string.agc_alert_box_dialog_message_disable).setTitle(R.string.agc_alert_box_dialog_title);
            builder.setPositiveButton(R.string.oKturnOn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("AGC_CHECK", 1);
                    editor.commit();
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.oKstayOff, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }
        dialog = builder.create();
        dialog.show();

    }

    public void infoTabPurpose(View v) {
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon);
        // Zero volume gives the info-needed message. Otherwise okForPurpose picks the message; it
        // still holds the outcome of the last purpose check, or false if none has run.
        if (wizardService.getRoom().getVolume() == 0) {
            builder.setMessage(R.string.purpose_box_dialog_message_info_needed).setTitle(R.string.purpose_alert_box_dialog_title);
        } else {

            if (okForPurpose) {
                builder.setMessage(R.string.purpose_ok_alert_box_dialog_message).setTitle(R.string.purpose_alert_box_dialog_title);
            } else {
                builder.setMessage(R.string.purpose_bad_alert_box_dialog_message).setTitle(R.string.purpose_alert_box_dialog_title);
            }
        }
        builder.setPositiveButton(R.string.oKcontinue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public void volumeNeeded(View v) {
        Vibrator vibratorService = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon);
        // The message text goes through adaptStringToAppVersion before it is shown.
        builder.setMessage(
                ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.info_needed_dialog_message)))
                .setTitle(R.string.info_needed_dialog_title);
        builder.setPositiveButton(R.string.oKcontinue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Classe che rappresenta l'adapter di ogni tab di risultati.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
        /**
         * The pager and the action bar are kept in step through index: page i and tab i come from
         * the same TabInfo. Swiping selects the tab and tapping a tab moves the pager.
         */
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        /**
         * Insertion order here is both page order and tab order; the list is only appended to.
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<>();

        /**
         * Classe che definisce le informazioni di ogni tab (classe concreta e bundle associato eventuale)
         */
        static final class TabInfo {
            /**
             * Fragment class instantiated for the page, and the arguments handed to it, which may
             * be null.
             */
            private final Class<?> clss;
            private final Bundle args;

            /**
             * @param _class
             *            fragment class
             * @param _args
             *            bundle
             */
            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        /**
         * Costruttore dell'adapter.
         * 
         * @param activity
         *            {@link AppCompatActivity}
         * @param pager
         *            {@link ViewPager}
         */
        public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
            // Uses the activity's support fragment manager, which is why getReportFragment can
            // find the pager's fragments there.
            super(activity.getSupportFragmentManager());
            mContext = activity;
            mActionBar = activity.getSupportActionBar();
            mViewPager = pager;
            // The adapter registers itself as both adapter and page listener, so creating it is
            // enough to wire the pager.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Aggiunta di un tab.
         * 
         * @param tab
         *            {@link ActionBar}.Tab
         * @param clss
         *            {@link Class}
         * @param args
         *            {@link Bundle}
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            // The TabInfo is the tab's tag so onTabSelected can match the tapped tab to its index
            // by identity.
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            mActionBar.addTab(tab);
            // Tells the pager that the count changed, so the new page is reachable.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Fragment.instantiate builds a fresh instance by class name, so each fragment class
            // needs a public no-argument constructor. FragmentPagerAdapter calls this only when no
            // fragment for the position exists yet.
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page index and navigation index match because pages and tabs are added together in
            // addTab.
            mActionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
            // Compares references against each stored TabInfo; every addTab creates a new one, so
            // at most one index matches.
            Object tag = tab.getTag();
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tag) {
                    mViewPager.setCurrentItem(i);
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
        }
    }

    /**
     * @param manager
     *            {@link FragmentManager}
     * @return {@link ReportFragment}
     */
    private ReportFragment getReportFragment(FragmentManager manager) {
        // Returns the first ReportFragment held by the manager, or null when none is attached;
        // both listeners throw in that case.
        ReportFragment result = null;
        List<Fragment> fragments = manager.getFragments();

        for (ListIterator<Fragment> itr = fragments.listIterator(); itr.hasNext(); ) {
            Fragment f = itr.next();
            if (f instanceof ReportFragment) {
                result = (ReportFragment) f;
                break;
            }

        }
        return result;
    }

}
