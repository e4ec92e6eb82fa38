/*
 * Application subclass that keeps app-wide state in memory for the life of the process:
 * measurement results, a text log, the chosen file name, spinner positions, unit and measurement
 * mode, and a reference to the main activity. onCreate loads two fonts from assets and stores the
 * application context in a static field, so the static getters return null until it has run.
 * getFreqs derives the center frequency bands from the first result's C50 count, and reset
 * restores the per-measurement fields to their starting values.
 */
package it.elsaza.apmcore.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.common.engine.Results;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.util.ArrayList;

public class MyApplication extends Application {

    /**
     * Same values as the ActivitiesUtils constants that displayToast compares its type against.
     */
    public static int SHORT_TOAST = 0;
    public static int LONG_TOAST = 1;
    private static Typeface fontlight;
    private static Typeface fontregular;
    private static Context context;
    private String filename;
    private Float[] freqs;
    private ArrayList<String> log;
    private Results results;
    private boolean savedResults;
    // questi 2 servono per persistere la posizione del pinner in mainactivity
    private int posizioneSpinnerPurpose;
    private int posizioneSpinnerMaterialeTettoFinale;
    private int unitaMisura;
    private int currentResultsPositionToShow;
    private int measurementMode;
    private AppCompatActivity mainActivity;
    /**
     * Starts true in each new process; only setFirstMainActivityOpening changes it, and reset
     * leaves it as it is.
     */
    private boolean firstMainActivityOpening = true;
    private WizardService wizardService;

    public boolean getFirstMainActivityOpening() {
        return this.firstMainActivityOpening;
    }

    public void setFirstMainActivityOpening(boolean firstOpening) {
        this.firstMainActivityOpening = firstOpening;
    }

    public int getUnitaMisura() {
        return unitaMisura;
    }

    public void setUnitaMisura(int unitaMisura) {
        this.unitaMisura = unitaMisura;
    }

    public int getPosizioneSpinnerMaterialeTettoFinale() {
        return posizioneSpinnerMaterialeTettoFinale;
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(AppCompatActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setPosizioneSpinnerMaterialeTettoFinale(int posizioneSpinnerMaterialeTettoFinale) {
        this.posizioneSpinnerMaterialeTettoFinale = posizioneSpinnerMaterialeTettoFinale;
    }

    public int getPosizioneSpinnerPurpose() {
        return posizioneSpinnerPurpose;
    }

    public void setPosizioneSpinnerPurpose(int posizioneSpinnerPurpose) {
        this.posizioneSpinnerPurpose = posizioneSpinnerPurpose;
    }

    public void storeCenterFrequencies(Float freqs[])
    {
        this.freqs = freqs;
    }

    /**
     * Chooses the band set from how many C50 values the first result holds and stores it in freqs:
     * fewer than 10 gives 7 octave bands from 125 to 8000 Hz, otherwise 21 third-octave bands from
     * 100 to 10000 Hz. For example, 7 values give the octave set and 21 give the third-octave set.
     * results must hold at least one entry, or get(0) throws.
     */
    public Float[] getFreqs()
    {
        Float defaultFreq[];
        int length;

        length = results.getRes().get(0).getC50s().length;
        if (length < 10) {
            defaultFreq = new Float[]{125F, 250F, 500F, 1000F, 2000F, 4000F, 8000F};
        }
        else
        {
            defaultFreq = new Float[]{100F, 125F, 160F, 200F, 250F, 315F, 400F, 500F, 630F, 800F, 1000F, 1250F, 1600F, 2000F, 2500F, 3150F, 4000F, 5000F, 6300F, 8000F, 10000F};
        }
        freqs = defaultFreq;
        return freqs;
    }

    public ArrayList<String> getLog() {
        return this.log;
    }

    /**
     * log is created in onCreate and never cleared by reset, so entries build up for the life of
     * the process.
     */
    public void addToLog(String text) {
        log.add(text);
    }

    /**
     * Returns the light font, not the regular one; both are null until onCreate has loaded them.
     */
    public static Typeface getFont() {
        return fontlight;
    }

    public static Typeface getFontregular() {
        return fontregular;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String Filename) {
        this.filename = Filename;
    }

    public Results getResults() {
        return this.results;
    }

    public void setMeasurementMode(int misura) {
        measurementMode = misura;
    }

    public int getMeasurementMode() {
        return measurementMode;
    }

    public void setResults(Results results) {
        this.results = results;
    }

    public boolean isSavedResults() {
        return savedResults;
    }

    public void setSavedResults(boolean savedResults) {
        this.savedResults = savedResults;
    }

    public int getCurrentResultsPositionToShow() {
        return this.currentResultsPositionToShow;
    }

    public void setCurrentResultsPositionToShow(int currentResultsPositionToShow) {
        this.currentResultsPositionToShow = currentResultsPositionToShow;
    }

    @Override
    public void onCreate() {
        // These asset names must exist in the app's assets, or createFromAsset throws while the
        // application is starting.
        fontlight = Typeface.createFromAsset(getAssets(), "robotolight.ttf");
        fontregular = Typeface.createFromAsset(getAssets(), "robotoregular.ttf");
        // The application context lives as long as the process, so keeping it in a static field
        // holds on to no activity.
        MyApplication.context = getApplicationContext();
        log = new ArrayList<>();
        results = new Results();
        wizardService = WizardServiceImpl.getInstance();
        currentResultsPositionToShow = 0;
        posizioneSpinnerMaterialeTettoFinale = 0;
        posizioneSpinnerPurpose = 0;
        // "empty" stands for no chosen file; reset restores the same value.
        this.setFilename("empty");
        savedResults = false;
        super.onCreate();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Clears only per-measurement state (results, the shown position, the file name and the saved
     * flag); the log, spinner positions, unit, mode, main activity and fonts stay as they were.
     */
    public void reset() {
        results = new Results();
        currentResultsPositionToShow = 0;
        this.setFilename("empty");
        savedResults = false;
    }

}
