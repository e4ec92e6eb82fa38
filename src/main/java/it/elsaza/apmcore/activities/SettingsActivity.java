/*
 * Builds a settings screen from a set of spinners and seven checkboxes and keeps their state in
 * one private SharedPreferences file. onCreate fills each spinner with localized labels, hides or
 * locks the controls that VersionSpecificFeaturesRepository reports as disabled, and then selects
 * entries from the stored int values. onStop maps the visible selections back to ints by comparing
 * the selected label text with the same string resources, warns about too many or no checked tabs,
 * and commits everything before the activity stops. restoreDefaultPreferences and advisor change
 * only the on-screen controls. Any change they make is persisted by the next onStop.
 */
package it.elsaza.apmcore.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmcore.common.utils.CustomAdapter;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;

import java.util.ArrayList;

/**
 * Holds no state beyond its views and lists. The only persistent state is the preferences file,
 * which is reread in every onCreate and rewritten in every onStop.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Every key below is stored as an int in this one file. The constants are public, so other
     * code can open the same file with the same keys.
     */
    public static final String PREFS_NAME 	= "T60PrefsFile";						//Nome del file di preferenze
    public static final String AUDIO_FEEDBACK_KEY = "AUDIO_FEEDBACK";
    public static final String FILTERING_BANDS_SETTINGS_KEY = "FILTERING_BANDS_SETTINGS";
    /**
     * onStop writes 0 when the metric label is selected and 1 otherwise, but only when the
     * measurement-unit feature is enabled.
     */
    public static final String MEASUREMENT_UNIT 	= "MEASUREMENT_UNIT";			//1=Imperiale
    /**
     * onStop writes only 16000, 22000 or 26000. onCreate falls back to 22000 and puts any value
     * other than 16000 or 22000 on the third entry.
     */
    public static final String TRIGGER_AMPLITUDE_KEY = "TRIGGER_AMPLITUDE";
    /**
     * Written as 3000 for the short label and 6000 otherwise. On load, only an exact 3000 selects
     * the first entry.
     */
    public static final String DURATION_KEY 	= "DURATION";
    /**
     * Written as 44, 220 or 88200. On load, anything that is not 44 or 220, including an
     * unexpected value, selects the third entry.
     */
    public static final String CLIP_TOLERANCE_KEY = "CLIP_TOLERANCE";
    /**
     * Written as 0, 1 or 2 to match the three AGC entries. A missing key loads as 1, which selects
     * the second entry.
     */
    public static final String AGC_CHECK_KEY = "AGC_CHECK";
    /**
     * Each SHOW key holds 0 for hidden and 1 for shown. The load defaults differ per key: T20, T30
     * and C50 fall back to 1 and the others to 0.
     */
    public static final String SHOW_T20_KEY 		= "SHOW_T20";							//Stabilisce se visualizzare i relativ0 tab 0 = disabilitati - 1 = abilitati
    public static final String SHOW_T30_KEY 		= "SHOW_T30";							//Idem come sopra
    public static final String SHOW_EDT_KEY 		= "SHOW_EDT";							//Idem come sopra
    public static final String SHOW_C50_KEY 		= "SHOW_C50";							//Idem come sopra
    public static final String SHOW_C80_KEY 		= "SHOW_C80";							//Idem come sopra
    public static final String SHOW_D50_KEY 		= "SHOW_D50";							//Idem come sopra
    public static final String SHOW_D80_KEY 		= "SHOW_D80";

    /**
     * Each spinner's position is tied to its list's order. Loading selects entries by index, while
     * saving matches by label text, so both depend on the order of the add calls in onCreate.
     */
    private Spinner afSpinner;
    private Spinner freqSpinner;
    private Spinner mesUnitSpinner;
    private Spinner taSpinner;
    private Spinner srdSpinner;
    private Spinner ctSpinner;
    private Spinner agcSpinner;
    /**
     * The lists hold display strings read from resources. No int values are stored in them, so
     * renaming a resource string changes which branch onStop takes.
     */
    private ArrayList<String> afList;
    private ArrayList<String> freqList;
    private ArrayList<String> mesUnitList;
    private ArrayList<String> taList;
    private ArrayList<String> srdList;
    private ArrayList<String> ctList;
    private ArrayList<String> agcList;
    /**
     * These seven boxes are also counted by checkboxCounter and saved unconditionally in onStop,
     * whether or not the parameter-choice feature is enabled.
     */
    private CheckBox chk_t20;
    private CheckBox chk_t30;
    private CheckBox chk_edt;
    private CheckBox chk_c50;
    private CheckBox chk_c80;
    private CheckBox chk_d50;
    private CheckBox chk_d80;
    /**
     * Queried several times in onCreate and again in onStop. Both passes must see the same answer,
     * or a control shown on load could be skipped on save, or the reverse.
     */
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().hide();
        // A single shared typeface is applied to each label and to the restore button so they
        // share one font.
        Typeface tf = MyApplication.getFontregular();
        versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();

        //Mantiene lo schermo acceso
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TextView Tv_BasicSettings =  findViewById(R.id.textView_BasicSettings);
        Tv_BasicSettings.setTypeface(tf);

        TextView Tv_AudioFeedback =  findViewById(R.id.textView_audioFeedback);
        Tv_AudioFeedback.setTypeface(tf);
        TextView Tv_MesUnit =  findViewById(R.id.textView_mesUnit);
        Tv_MesUnit.setTypeface(tf);

        TextView Tv_AdvancedSettings =  findViewById(R.id.textView_AdvancedSettings);
        Tv_AdvancedSettings.setTypeface(tf);

        TextView Tv_TriggerAmplitude =  findViewById(R.id.textView_amplitudeThreshold);
        Tv_TriggerAmplitude.setTypeface(tf);
        TextView Tv_singleRecordingDuration =  findViewById(R.id.textView_singleRecordingDuration);
        Tv_singleRecordingDuration.setTypeface(tf);
        TextView Tv_clipTolerance =  findViewById(R.id.textView_clipTolerance);
        Tv_clipTolerance.setTypeface(tf);
        TextView Tv_AGCCheck =  findViewById(R.id.textView_AGCCheck);
        Tv_AGCCheck.setTypeface(tf);

        Button restoreDefPref=  findViewById(R.id.button_restoreDefaultPreferences);
        restoreDefPref.setTypeface(tf);

        ActivitiesUtils.getInstance().getAppVersion();

        chk_t20 = findViewById(R.id.chkT20);
        chk_t30 = findViewById(R.id.chkT30);
        chk_edt = findViewById(R.id.chkEDT);
        chk_c50 = findViewById(R.id.chkC50);
        chk_c80 = findViewById(R.id.chkC80);
        chk_d50 = findViewById(R.id.chkD50);
        chk_d80 = findViewById(R.id.chkD80);
        // When parameter choice is disabled, every checkbox gets a click listener that routes to
        // advisor. advisor snaps the box back to a fixed state, so the user cannot change it.
        if(!versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ACOUSTICAL_PARAM_CHOICE)) {
            chk_t20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });

            chk_t30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });

            // In this locked mode EDT and C50 start unchecked, while the other boxes keep whatever
            // state the layout gives them.
            chk_edt.setChecked(false);
            chk_edt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });

            chk_c50.setChecked(false);
            chk_c50.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });

            chk_c80.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });

            chk_d50.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });

            chk_d80.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    advisor(view);
                }
            });
        }

        /******************************* Creo Lo spinner per la scelta delle opzioni audiofeedback *************************/
        afSpinner = findViewById(R.id.spinner_audioFeedback);
        // The order here is the contract for AUDIO_FEEDBACK_KEY: position 0 loads from and saves
        // as 0, position 1 as 1.
        afList = new ArrayList<String>();
        afList.add(String.valueOf(getResources().getText(R.string.af_disabled)));
        afList.add(String.valueOf(getResources().getText(R.string.af_enabled)));

        CustomAdapter af_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,afList);

        af_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // attaching data adapter to spinner
        afSpinner.setAdapter(af_adapter);

        /******************************* Creo Lo spinner per la scelta delle opzioni divisione in bande *************************/
        freqSpinner = findViewById(R.id.spinner_freqBandDivision);
        freqList = new ArrayList<String>();
        freqList.add(String.valueOf(getResources().getText(R.string.freq_octave)));
        freqList.add(String.valueOf(getResources().getText(R.string.freq_third_octave)));

        CustomAdapter freq_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,freqList);

        freq_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // attaching data adapter to spinner
        freqSpinner.setAdapter(freq_adapter);

        /******************************* Creo Lo spinner per la scelta delle opzioni unità di misura ***************************/
        mesUnitSpinner = findViewById(R.id.spinner_mesUnit);
        // With the feature off, mesUnitList stays null and the spinner gets no adapter. The later
        // load and save steps are guarded by the same check, so they never touch it.
        if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.MEASUREMENT_UNIT_CHOICE)) {
            mesUnitList = new ArrayList<String>();
            mesUnitList.add(String.valueOf(getResources().getText(R.string.mesUnit_Metric)));
            mesUnitList.add(String.valueOf(getResources().getText(R.string.mesUnit_Imperial)));

            CustomAdapter mesUnit_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,mesUnitList);

            mesUnit_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

            // attaching data adapter to spinner
            mesUnitSpinner.setAdapter(mesUnit_adapter);
        } else {
            // Both the spinner and its label are hidden, so no empty row remains in the layout.
            mesUnitSpinner.setVisibility(View.GONE);
            Tv_MesUnit.setVisibility(View.GONE);

        }

        /******************************* Creo Lo spinner per la scelta delle opzioni Trigger Amplitude ***************************/
        taSpinner = findViewById(R.id.spinner_triggerAmplitude);
        taList = new ArrayList<String>();
        taList.add(String.valueOf(getResources().getText(R.string.ta_low)));
        taList.add(String.valueOf(getResources().getText(R.string.ta_normal)));
        taList.add(String.valueOf(getResources().getText(R.string.ta_high)));

        CustomAdapter ta_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,taList);

        ta_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // attaching data adapter to spinner
        taSpinner.setAdapter(ta_adapter);

        /******************************* Creo Lo spinner per la scelta delle opzioni Single Recording Duration **************************/
        srdSpinner = findViewById(R.id.spinner_singleRecordingDuration);
        srdList = new ArrayList<String>();
        srdList.add(String.valueOf(getResources().getText(R.string.srd_short)));
        srdList.add(String.valueOf(getResources().getText(R.string.srd_long)));

        CustomAdapter srd_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,srdList);

        srd_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // attaching data adapter to spinner
        srdSpinner.setAdapter(srd_adapter);

        /******************************* Creo Lo spinner per la scelta delle opzioni Clip Tolerance **************************/
        ctSpinner = findViewById(R.id.spinner_clipTolerance);
        ctList = new ArrayList<String>();
        ctList.add(String.valueOf(getResources().getText(R.string.ct_normal)));
        ctList.add(String.valueOf(getResources().getText(R.string.ct_high)));
        ctList.add(String.valueOf(getResources().getText(R.string.ct_disabled)));

        CustomAdapter ct_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,ctList);

        ct_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // attaching data adapter to spinner
        ctSpinner.setAdapter(ct_adapter);

        /******************************* Creo Lo spinner per la scelta delle opzioni AGC Check **************************/
        agcSpinner = findViewById(R.id.spinner_AGCCheck);
        agcList = new ArrayList<String>();
        agcList.add(String.valueOf(getResources().getText(R.string.agc_disabled)));
        agcList.add(String.valueOf(getResources().getText(R.string.agc_normal)));
        agcList.add(String.valueOf(getResources().getText(R.string.agc_advanced)));

        CustomAdapter agc_adapter = new CustomAdapter(this,R.layout.custom_spinner_list,agcList);

        agc_adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // attaching data adapter to spinner
        agcSpinner.setAdapter(agc_adapter);


        /*********************** Attingo i vari setting dalle shared preference per selezionare quello corrente ***************/
        //Shared preference per il salvataggio delle opzioni scelte dall'utente
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Any nonzero stored value, not only 1, selects the enabled entry.
        if ((prefs.getInt(AUDIO_FEEDBACK_KEY, 0)) == 0) { afSpinner.setSelection(0); }
        else { afSpinner.setSelection(1); }

        if ((prefs.getInt(FILTERING_BANDS_SETTINGS_KEY, 0)) == 0) { freqSpinner.setSelection(0); }
        else { freqSpinner.setSelection(1); }

        if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.MEASUREMENT_UNIT_CHOICE)) {
            if (prefs.getInt(MEASUREMENT_UNIT, 0) == 0) { mesUnitSpinner.setSelection(0); }
            else { mesUnitSpinner.setSelection(1); }
        }

        // The 22000 default matches the middle entry. For example, a first launch with no stored
        // key shows the normal amplitude, and onStop writes 22000 back.
        int ta_selected = (prefs.getInt(TRIGGER_AMPLITUDE_KEY, 22000));
        if ( ta_selected == 16000) { taSpinner.setSelection(0); }
        else if(ta_selected == 22000) { taSpinner.setSelection(1); }
        else{ taSpinner.setSelection(2); }

        // If the key is missing, the default of 3000 selects the short entry. Any other stored
        // value shows the long entry.
        if ((prefs.getInt(DURATION_KEY, 3000)) == 3000) { srdSpinner.setSelection(0); }
        else { srdSpinner.setSelection(1); }

        // The default 44 selects the first entry. A stored 88200 falls through to the else branch
        // and selects the third entry.
        int ct_selected = (prefs.getInt(CLIP_TOLERANCE_KEY, 44));
        if ( ct_selected == 44) { ctSpinner.setSelection(0); }
        else if(ct_selected == 220) { ctSpinner.setSelection(1); }
        else{ ctSpinner.setSelection(2); }

        // The three branches mirror the three values onStop writes. A stored value above 2 also
        // lands on the third entry.
        int agc_selected =(prefs.getInt(AGC_CHECK_KEY, 1));
        if ( agc_selected == 0) { agcSpinner.setSelection(0); }
        else if(agc_selected == 1) { agcSpinner.setSelection(1); }
        else{ agcSpinner.setSelection(2); }

        // Stored visibility is applied only when parameter choice is enabled. Otherwise the boxes
        // keep the locked states set up earlier in onCreate.
        if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ACOUSTICAL_PARAM_CHOICE)) {
            if ((prefs.getInt(SHOW_T20_KEY, 1)) == 0) { chk_t20.setChecked(false); } else { chk_t20.setChecked(true); }

            if ((prefs.getInt(SHOW_T30_KEY, 1)) == 0) { chk_t30.setChecked(false); } else { chk_t30.setChecked(true); }

            if ((prefs.getInt(SHOW_EDT_KEY, 0)) == 0) { chk_edt.setChecked(false); } else { chk_edt.setChecked(true); }

            if ((prefs.getInt(SHOW_C50_KEY, 1)) == 0) { chk_c50.setChecked(false); } else { chk_c50.setChecked(true); }

            if ((prefs.getInt(SHOW_C80_KEY, 0)) == 0) { chk_c80.setChecked(false); } else { chk_c80.setChecked(true); }

            if ((prefs.getInt(SHOW_D50_KEY, 0)) == 0) { chk_d50.setChecked(false); } else { chk_d50.setChecked(true); }

            if ((prefs.getInt(SHOW_D80_KEY, 0)) == 0) { chk_d80.setChecked(false); } else { chk_d80.setChecked(true); }
        }
    }

    /**
     * Saves on every stop, including when another activity covers this one. Edits on the editor
     * are collected first and commit is called once at the end, so later puts to the same key
     * override earlier ones.
     */
    @Override
    public void onStop()
    {
        /*********************** Salva le opzioni selezionate per i vari settaggi ***************/
        SharedPreferences prefs2 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor toSave2 = prefs2.edit();

        SharedPreferences prefs3 = getSharedPreferences("APPLICATION_VERSIOM", MODE_PRIVATE);
        prefs3.getString("APP_VERSIOM", "0");

        // The selection is identified by comparing its text with the resource string. Anything
        // that does not match the disabled label is saved as 1.
        if( String.valueOf(afSpinner.getSelectedItem() ).equals( String.valueOf(getResources().getText(R.string.af_disabled) ) )  ) { toSave2.putInt(AUDIO_FEEDBACK_KEY, 0); }
        else { toSave2.putInt(AUDIO_FEEDBACK_KEY, 1); }

        if( String.valueOf(freqSpinner.getSelectedItem() ).equals( String.valueOf(getResources().getText(R.string.freq_octave) ) ) )  { toSave2.putInt(FILTERING_BANDS_SETTINGS_KEY, 0); }
        else{ toSave2.putInt(FILTERING_BANDS_SETTINGS_KEY, 1); }
        if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.MEASUREMENT_UNIT_CHOICE)) {
            if( String.valueOf(mesUnitSpinner.getSelectedItem() ).equals( String.valueOf(getResources().getText(R.string.mesUnit_Metric) ) ) )  { toSave2.putInt(MEASUREMENT_UNIT, 0); }
             else{ toSave2.putInt(MEASUREMENT_UNIT, 1); }
        }

        // The label is read once and compared in order: low gives 16000, normal gives 22000, and
        // anything else gives 26000.
        String ta_selected = String.valueOf(taSpinner.getSelectedItem() );

        if( ta_selected.equals( String.valueOf(getResources().getText(R.string.ta_low) ) ) )  { toSave2.putInt(TRIGGER_AMPLITUDE_KEY, 16000); }
        else if(ta_selected.equals( String.valueOf(getResources().getText(R.string.ta_normal) ) ) ) { toSave2.putInt(TRIGGER_AMPLITUDE_KEY, 22000); }
        else { toSave2.putInt(TRIGGER_AMPLITUDE_KEY, 26000); }

        // Choosing the long duration writes 6000 and also shows a long toast, each time onStop
        // runs with that selection.
        if( String.valueOf(srdSpinner.getSelectedItem() ).equals( String.valueOf(getResources().getText(R.string.srd_short) ) ) )  { toSave2.putInt(DURATION_KEY, 3000); }
        else{ toSave2.putInt(DURATION_KEY, 6000); ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.alert_6_secondi)),Toast.LENGTH_LONG); }

        // The third entry is saved as 88200, a value that onCreate maps back to the third
        // position.
        String ct_selected = String.valueOf(ctSpinner.getSelectedItem() );
        if( ct_selected.equals( String.valueOf(getResources().getText(R.string.ct_normal) ) ) )  { toSave2.putInt(CLIP_TOLERANCE_KEY, 44); }
        else if( ct_selected.equals( String.valueOf(getResources().getText(R.string.ct_high) ) ) ) { toSave2.putInt(CLIP_TOLERANCE_KEY, 220); }
        else{ toSave2.putInt(CLIP_TOLERANCE_KEY, 88200); }

        // The AGC label maps to 0, 1 or 2 in list order. Any label other than the first two
        // becomes 2.
        String agc_selected = String.valueOf(agcSpinner.getSelectedItem());
        if( agc_selected.equals( String.valueOf(getResources().getText(R.string.agc_disabled) ) ) )  { toSave2.putInt(AGC_CHECK_KEY, 0); }
        else if( agc_selected.equals( String.valueOf(getResources().getText(R.string.agc_normal) ) ) ) { toSave2.putInt(AGC_CHECK_KEY, 1); }
        else{ toSave2.putInt(AGC_CHECK_KEY, 2); }

        /** Se checkbox checked salvare 1 se unchecked salvare 0 **/
        if (chk_t20.isChecked()) {
            toSave2.putInt(SHOW_T20_KEY, 1);
        } else {
            toSave2.putInt(SHOW_T20_KEY, 0);
        }

        if (chk_t30.isChecked()) {
            toSave2.putInt(SHOW_T30_KEY, 1);
        } else {
            toSave2.putInt(SHOW_T30_KEY, 0);
        }

        if (chk_edt.isChecked()) {
            toSave2.putInt(SHOW_EDT_KEY, 1);
        } else {
            toSave2.putInt(SHOW_EDT_KEY, 0);
        }

        if (chk_c50.isChecked()) {
            toSave2.putInt(SHOW_C50_KEY, 1);
        } else {
            toSave2.putInt(SHOW_C50_KEY, 0);
        }

        if (chk_c80.isChecked()) {
            toSave2.putInt(SHOW_C80_KEY, 1);
        } else {
            toSave2.putInt(SHOW_C80_KEY, 0);
        }

        if (chk_d50.isChecked()) {
            toSave2.putInt(SHOW_D50_KEY, 1);
        } else {
            toSave2.putInt(SHOW_D50_KEY, 0);
        }

        if (chk_d80.isChecked()) {
            toSave2.putInt(SHOW_D80_KEY, 1);
        } else {
            toSave2.putInt(SHOW_D80_KEY, 0);
        }

        /** Se la densità dello schermo è al massimo 1, il numero massimo di schede visualizzabili è 5 **/
        float density = getResources().getDisplayMetrics().density;
        // Density only sets how many checked tabs trigger a warning toast. The values are still
        // saved as they are. For example, density 1.5 with seven boxes checked shows six_par_max.
        // Above 2.0, no count limit is checked.
        if (density <= 1.0) {
            /** Avviso se sono selezionate più di 5 schede **/
            if(checkboxCounter() >= 6) { ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.five_par_max)),Toast.LENGTH_LONG); }
        }
        /** Invece, se la densità è compresa tra 1 e 2, il numero massimo di schede visualizzabili è 6 **/
        else if (density > 1.0 && density <= 2.0) {
            // The first branch already handled density 1.0 or below, so here density is greater
            // than 1.0 and at most 2.0, and seven checked boxes trigger the warning.
            if(checkboxCounter() >= 7)
            { ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.six_par_max)),Toast.LENGTH_LONG); }
        }

        /** Regola per controllare che venga selezionata almeno una riga, altrimenti di default abilitiamo i par T20, T30 e C50 **/
        if(checkboxCounter() == 0)
        { ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.def_tabs)),Toast.LENGTH_LONG);
            // These puts come after the zero writes above on the same editor, so T20, T30 and C50
            // are stored as 1. The checkboxes on screen stay unchecked.
            toSave2.putInt(SHOW_T20_KEY, 1);
            toSave2.putInt(SHOW_T30_KEY, 1);
            toSave2.putInt(SHOW_C50_KEY, 1);
        }

        //Salvo i settings
        toSave2.commit();

        // The superclass call runs after commit, so the preferences are written to disk before the
        // stop finishes.
        super.onStop();
    }

    /** Restore delle preferenze di default **/
    public void restoreDefaultPreferences(View v){

        // Only the four advanced spinners are reset, to positions matching the onCreate defaults:
        // normal amplitude (22000), short duration (3000), normal clip tolerance (44) and normal
        // AGC (1). Nothing is written here. The values reach the preferences file only in the next
        // onStop.
        taSpinner.setSelection(1);
        srdSpinner.setSelection(0);
        ctSpinner.setSelection(0);
        agcSpinner.setSelection(1);

        Vibrator vibro = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // A short toast confirms the reset.
        Toast.makeText(this, String.valueOf(getResources().getText(R.string.val_def)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns how many of the seven boxes are checked, from 0 to 7. onStop calls it up to twice,
     * for the density warning and the empty-selection fallback.
     */
    private int checkboxCounter()
    {
        int checked_par = 0;

        if (chk_t20.isChecked() == true) { checked_par++; }
        if (chk_t30.isChecked() == true) { checked_par++; }
        if (chk_edt.isChecked() == true) { checked_par++; }
        if (chk_c50.isChecked() == true) { checked_par++; }
        if (chk_c80.isChecked() == true) { checked_par++; }
        if (chk_d50.isChecked() == true) { checked_par++; }
        if (chk_d80.isChecked() == true) { checked_par++; }

        return checked_par;
    }

    /** Le checkbox non sono modificabili in questa versione: il metodo ripristina il valore fisso
     * della checkbox cliccata e mostra un avviso **/
    public void advisor(View view){

        // The view id picks which box to restore. A click on a view that is not one of the seven
        // boxes changes nothing and still shows the toast.
        int id = view.getId();

        if(id == R.id.chkT20)
        { chk_t20.setChecked(true); }

        if(id == R.id.chkT30)
        { chk_t30.setChecked(true); }

        if(id == R.id.chkEDT)
        { chk_edt.setChecked(false); }

        if(id == R.id.chkC50)
        { chk_c50.setChecked(false); }

        if(id == R.id.chkC80)
        { chk_c80.setChecked(false); }

        if(id == R.id.chkD50)
        { chk_d50.setChecked(true); }

        if(id == R.id.chkD80)
        { chk_d80.setChecked(false); }

        // After any click on a locked box, the notice text from ApplicationUtils is shown as a
        // short toast.
        ActivitiesUtils.getInstance().displayToast(this, ApplicationUtils.getInstance().getAdvisor2(), Toast.LENGTH_SHORT);

    }
}
