/*
 * Runs the screen of a handclap-based recording session. onCreate builds the views, a growing log
 * of text lines and a RecordingHandler. The handler reports each recording state through
 * updateStatus, which recolours the log panel, appends messages and, through
 * playSoundAndStartNewRecording, asks for the next recording (after a feedback sound when audio
 * feedback is on). Both the change-position and results buttons need getCounter() - 1 to reach
 * MIN_CLAP_NUMBER_PER_POSITION. They stop the current recording and then either switch position or
 * copy the handler's results and clip/AGC preferences into MyApplication before opening
 * ResultsActivity. onPause and onStop kill the recording and set mWasPaused, and onResume then
 * decrements the handler's counter and starts a replacement recording.
 */
package it.elsaza.apmcore.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.advertisement.AdvertisementService;
import it.elsaza.apmcore.advertisement.AdvertisementServiceImpl;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.impulse.AudioRecording;
import it.elsaza.apmcore.impulse.RecordingHandler;

import java.util.ArrayList;
import java.util.Random;

//TODO: refactor the boolean behavior, events listeners code and PlaySoundAndStartNewRecording method, adv code repetitions
public class RecordingActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Threshold for getCounter() - 1. With a counter of 4 the check is 3 < 3, which is false, so
     * the action proceeds; a counter of 3 gives 2 < 3 and only shows the min_clap_number toast.
     */
    private static final int MIN_CLAP_NUMBER_PER_POSITION = 3;
    /**
     * Duration in ms of the white/red fades, and also the delay before the red-to-aqua fade back
     * starts.
     */
    private static final int TRANSITION_TIME = 1000;

    /**
     * Obtained only when audio feedback is on, otherwise null; onDestroy relies on that null to
     * skip restoring the volume.
     */
    private AudioManager audioManager;
    /**
     * Music volume saved before onCreate raises the stream to maximum, and written back in
     * onDestroy.
     */
    private int previousMusicVolume;
    /**
     * t1 shows the current status message; tLog shows every entry of log joined by newlines.
     */
    private TextView t1, tLog;
    private Button bMove, bResults;
    /**
     * intent holds the ResultsActivity intent built by resultsPage or forceGoToResultsPage;
     * onResumeWithAdv starts it when ad_visible is true.
     */
    private Intent intent, backwardIntent;
    private RecordingHandler recordingHandler;
    private ScrollView scrollView;
    /**
     * Source of the visual log: position headers, blank separators and state messages. Entries are
     * only ever appended.
     */
    private ArrayList<String> log;
    /**
     * Replaced by a new player for every feedback sound; each player releases itself in its
     * completion listener.
     */
    private MediaPlayer mediaPlayer;
    /**
     * From the AUDIO_FEEDBACK preference, default 0. A value of 1 plays sounds before the next
     * recording and takes over the music stream; 0 restarts the recording at once.
     */
    private int audioFeedbackEnabled;
    /**
     * Set by onPause and onStop; when it is true, a resume treats the last recording as discarded
     * and starts a replacement.
     */
    private boolean mWasPaused;

    private AdvertisementService advertisementService;
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;
    /**
     * Redrawn on every resume with sponsor banners; nextInt(5) yields 0 to 4.
     */
    private int random_ad = 0;
    /**
     * When true, the next onResumeWithAdv clears it and starts intent instead of going through the
     * paused-recording path.
     */
    private boolean ad_visible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        getSupportActionBar().hide();
        mWasPaused = false;
        // Both singletons are fetched once here and reused by onResume and the two results
        // methods.
        advertisementService = AdvertisementServiceImpl.getInstance();
        versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();

        //Keeps the screen turned on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tLog = findViewById(R.id.textView_log);
        tLog.setTypeface(MyApplication.getFontregular());

        t1 = findViewById(R.id.row1);
        t1.setTypeface(MyApplication.getFontregular());

        backwardIntent = new Intent(this, ChoosingActivity.class);

        //AudioManager initialized, music stream volume set to the maximum
        SharedPreferences prefs = this.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
	    // The default of 0 keeps feedback off when the preference was never written.
	    audioFeedbackEnabled = prefs.getInt("AUDIO_FEEDBACK", 0);
	    if (audioFeedbackEnabled == 1) {

            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested for STREAM_MUSIC with AUDIOFOCUS_GAIN; later focus changes reach
            // onAudioFocusChange, which does nothing with them.
            audioManager.requestAudioFocus(RecordingActivity.this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Must be read before the setStreamVolume below, otherwise onDestroy would "restore"
            // the maximum volume.
            previousMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        }

        tLog.setTextColor(getResources().getColor(R.color.black));

        scrollView = findViewById(R.id.scrollView_logRecordingActivity);

        // Position headers are the rec_pos text followed by a number: 1 here, then
        // recordingHandler.getPosition() after each change of position.
        log = new ArrayList<>();

        //Note: to decrease the position result by 1 when showing it in the GUI if using "i" as a counter
        log.add(getResources().getText(R.string.rec_pos) + "1");

        // Created before any lifecycle callback runs, since onPause, onStop, onResume and every
        // button handler dereference it.
        recordingHandler = new RecordingHandler(getApplicationContext(), RecordingActivity.this);

        bMove = findViewById(R.id.button_changePosition);
        bMove.setTypeface(MyApplication.getFontregular());

        bResults = findViewById(R.id.button_resultsPage);
        bResults.setTypeface(MyApplication.getFontregular());

        // Renders the single initial header line into tLog.
        updateVisualView();

    }

    @Override
    // If the user leaves or presses the "Back" button, the current recording is stopped
    public void onPause() {

        super.onPause();
        // killRec runs before onActivityPause. An exception from onActivityPause is only logged
        // under the AudioRecording class name, and is dropped silently when it has no message.
        recordingHandler.killRec();
        mWasPaused = true;

        try {
            recordingHandler.onActivityPause();
        } catch(Exception e) {

            if(e.getMessage()!=null){
                Log.e(AudioRecording.class.getName(), e.getMessage() + " in onPause()");
            }
        }

    }

    @Override
    // Stop the recording even when the app isn't destroyed
    public void onStop() {

        super.onStop();
        recordingHandler.killRec();
        mWasPaused = true;

        try {
            // Same pattern as onPause: a failure is logged and never rethrown, so the stop of the
            // activity carries on.
            recordingHandler.onActivityStop();
        } catch(Exception e) {

            if(e.getMessage()!=null){
                Log.e(AudioRecording.class.getName(), e.getMessage() + " in onStop()");
            }
        }

    }

    @Override
    // Gives back the audio focus and the music volume that onCreate took for the feedback sounds
    protected void onDestroy() {

        super.onDestroy();
        // audioManager is non-null only when feedback was enabled in onCreate, so focus and volume
        // are given back only when they were actually taken.
        if (audioManager != null) {
            audioManager.abandonAudioFocus(RecordingActivity.this);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousMusicVolume, 0);
        }

    }

    @Override
    // Each branch below calls super.onResume() once
    public void onResume() {

        // The sponsor-banner feature selects between two resume paths. They differ in the
        // ad_visible redirect and in the toast text: a fixed English string in one, the
        // last_deleted resource in the other.
        if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SPONSOR_BANNERS)){

            onResumeWithAdv();

        }else{

            onResumeStandard();

        }

    }

    private void onResumeStandard() {

        // Example: a recording is underway, the user switches app, and onPause sets mWasPaused. On
        // return the toast shows, decrementCounter runs, and then anotherRecording starts
        // capturing again.
        if (mWasPaused) {

            super.onResume();
            ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.last_deleted)), Toast.LENGTH_LONG);
            //decrement counter and perform another recording because the last one was deleted due the stop
            recordingHandler.decrementCounter();
            recordingHandler.anotherRecording();

        } else {

            super.onResume();

        }

    }


    private void onResumeWithAdv() {

        random_ad = new Random().nextInt(5);

        // A pending redirect takes priority; in that case no counter change or new recording
        // happens on this resume.
        if (ad_visible) {

            super.onResume();
            ad_visible = false;
           startActivity(intent);

        } else {

            if (mWasPaused) {

                super.onResume();
                ActivitiesUtils.getInstance().displayToast(this, "Last recording deleted, application resumed", Toast.LENGTH_LONG);
                //decrement counter and perform another recording because the last one was deleted due the stop
                recordingHandler.decrementCounter();
                recordingHandler.anotherRecording();

            } else {

                super.onResume();

            }

        }

    }

    // Update text and visual notification features
    public void updateStatus(AudioRecording.ExtraState state, int n, String mes) {

        // Each state sets a new TransitionDrawable background and then reads it back through
        // getBackground to start it. The padding is reapplied after every background swap so the
        // log keeps the same inset whichever drawable is in place.
        if (state == AudioRecording.ExtraState.NOT_TRIGGERED) {

            t1.setText(getResources().getText(R.string.waiting_for_handclap));
            scrollView.setBackgroundResource(R.drawable.trans_aqua_to_white);
            TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
            tr.startTransition(RecordingActivity.TRANSITION_TIME);
            scrollView.setPadding(11, 5, 9, 5);

            //Abilita i pulsanti quando torna allo stato iniziale
            bMove.setEnabled(true);
            // The buttons are enabled only while waiting for a clap and disabled on TRIGGERED, so
            // position changes and results are not requested while a clap is being captured.
            bResults.setEnabled(true);

        } else if (state == AudioRecording.ExtraState.TRIGGERED) {

            t1.setText(getResources().getText(R.string.triggered));

            bMove.setEnabled(false);
            bResults.setEnabled(false);
            scrollView.setBackgroundResource(R.drawable.trans_white_to_aqua);
            TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
            tr.startTransition(500);
            scrollView.setPadding(11, 5, 9, 5);

        } else if (state == AudioRecording.ExtraState.TIMER_STOP_USEFUL_REC && mes==null){

            //visualizza il countdown col verde e riprendo la registrazione
            Handler handler = new Handler();
            // Aqua-to-green runs at 1500 ms and green-to-aqua once that 1500 ms transition is over.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.setBackgroundResource(R.drawable.trans_aqua_to_green);
                    TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
                    tr.startTransition(1500);
                    scrollView.setPadding(11, 5, 9, 5);
                    // The next recording starts from this delayed runnable, 1500 ms after the
                    // state report, and not at once.
                    playSoundAndStartNewRecording(R.raw.keep);
                    //visualizza il valore reale del countdown e far vedere la riga del T60
                    updateVisualView();
                }
            }, 1500);
            // The 3000 ms delay equals the first runnable's 1500 ms delay plus its 1500 ms fade.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    scrollView.setBackgroundResource(R.drawable.trans_green_to_aqua);
                    TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
                    tr.startTransition(1500);
                    scrollView.setPadding(11, 5, 9, 5);
                }
            }, 3000);

        }//In the case of a "Clip" or a "AGC" detection or the time out of the recording
        else if(state == AudioRecording.ExtraState.TIMER_STOP_USEFUL_REC && mes!=null){

            // This branch only appends the message: no redraw, colour change or new recording
            // happens here. The line appears at the next updateVisualView call.
            log.add(mes);

        } else if (state == AudioRecording.ExtraState.AGC_DETECTED){

            // The AGC, clip and invalid branches differ only in status text. Each appends mes,
            // redraws, fades white-to-red over 1000 ms, schedules red-to-aqua after 1000 ms, then
            // plays the discard sound before the next recording.
            t1.setText(String.valueOf(getResources().getText(R.string.agc_detected)));
            log.add(mes);
            updateVisualView();
            scrollView.setBackgroundResource(R.drawable.trans_white_to_red);
            TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
            tr.startTransition(RecordingActivity.TRANSITION_TIME);
            scrollView.setPadding(11, 5, 9, 5);

            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    scrollView.setBackgroundResource(R.drawable.trans_red_to_aqua);
                    TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
                    tr.startTransition(RecordingActivity.TRANSITION_TIME);
                    scrollView.setPadding(11, 5, 9, 5);
                }
            }, RecordingActivity.TRANSITION_TIME);

            // Called straight away, so the discard sound and the next recording overlap the red
            // fade rather than waiting for it.
            playSoundAndStartNewRecording(R.raw.discard);

        } else if (state == AudioRecording.ExtraState.CLIPPED){

            t1.setText(String.valueOf(getResources().getText(R.string.clip_detected)));
            // mes is appended as given; a null mes would show as the text "null", because
            // updateVisualView concatenates the entries.
            log.add(mes);
            updateVisualView();
            scrollView.setBackgroundResource(R.drawable.trans_white_to_red);
            TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
            tr.startTransition(RecordingActivity.TRANSITION_TIME);
            scrollView.setPadding(11, 5, 9, 5);

            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    scrollView.setBackgroundResource(R.drawable.trans_red_to_aqua);
                    TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
                    tr.startTransition(RecordingActivity.TRANSITION_TIME);
                    scrollView.setPadding(11, 5, 9, 5);
                }
            }, RecordingActivity.TRANSITION_TIME);

            playSoundAndStartNewRecording(R.raw.discard);

        } else if (state == AudioRecording.ExtraState.TIMER_STOP_INVALID_REC) {

            // Reached for a recording stopped by the timer as invalid; it takes the same red-flash
            // and discard path as AGC and clipping.
            t1.setText(String.valueOf(getResources().getText(R.string.invalid_detected)));
            log.add(mes);
            updateVisualView();
            scrollView.setBackgroundResource(R.drawable.trans_white_to_red);
            TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
            tr.startTransition(RecordingActivity.TRANSITION_TIME);
            scrollView.setPadding(11, 5, 9, 5);

            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run() {
                    scrollView.setBackgroundResource(R.drawable.trans_red_to_aqua);
                    TransitionDrawable tr = (TransitionDrawable) scrollView.getBackground();
                    tr.startTransition(RecordingActivity.TRANSITION_TIME);
                    scrollView.setPadding(11, 5, 9, 5);
                }
            }, RecordingActivity.TRANSITION_TIME);

            playSoundAndStartNewRecording(R.raw.discard);

        }

        // Runs after every state, including ones matched by no branch, so the newest log line
        // stays in view.
        scrollView.fullScroll(View.FOCUS_DOWN);

    }

    public void playSoundAndStartNewRecording(int resId) {

        // With feedback off, the next recording starts synchronously; with it on, it starts only
        // in onCompletion, after the sound has finished playing.
        if(audioFeedbackEnabled==0)
            recordingHandler.anotherRecording();
        if (audioFeedbackEnabled==1) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), resId);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The player is released before the next recording starts, so each sound's
                    // player is freed exactly when it ends.
                    mp.release();
                    recordingHandler.anotherRecording();
                }
            });
            mediaPlayer.start();
        }

    }

    @Override
    //Called when the users presses the physical "Back" button, it redirects him to the "ChoosingActivity"
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the Back key, so the activity stays open unless the dialog's
        // positive button is chosen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // The negative button has no listener; it only dismisses the dialog, and the recording
            // keeps going.
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.quit_dialog)
                    .setMessage(R.string.quit_question)
                    .setPositiveButton(R.string.really_quit,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    recordingHandler.killRec();
                                    // Finishing lets the system stop the recording through onPause
                                    // and onStop before moving to ChoosingActivity.
                                    finish();
                                    // ChoosingActivity is started explicitly after finish() rather
                                    // than relying on whatever lies beneath in the back stack.
                                    Intent i = new Intent(MyApplication.getContext(), ChoosingActivity.class);
                                    startActivity(i);
                                }
                            }).setNegativeButton(R.string.dont_quit, null).show();

            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    //Update the T60 values for each position into visual log
    private void updateVisualView() {

        // Rebuilds the whole text on each call. Example: log ["P1", " ", "P2"] becomes "P1\n
        // \nP2\n", so the blank separator shows as an empty-looking line.
        tLog.setText("");

        for (int i = 0; i < log.size(); i++) {

            tLog.setText(tLog.getText() + log.get(i) + "\n");
        }

        scrollView.fullScroll(View.FOCUS_DOWN);

    }

    public void changePosition(View v) {

        ActivitiesUtils.getInstance().getAppVersion();

        // When the feature is off for this app version, only the advisor toast is shown and
        // recording is not touched.
        if(!versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.CHANGE_IMPULSE_MEASUREMENT_POSITION)){

            ActivitiesUtils.getInstance().displayToast(this, ApplicationUtils.getInstance().getAdvisor(), Toast.LENGTH_SHORT);

        }else {

            // Same threshold as the results buttons: getCounter() - 1 must be at least 3.
            if ((recordingHandler.getCounter() - 1) < MIN_CLAP_NUMBER_PER_POSITION) {

                ActivitiesUtils.getInstance().displayToast(RecordingActivity.this, getResources().getString(R.string.min_clap_number), Toast.LENGTH_SHORT);

            } else {

                // Stops any running recording
                recordingHandler.killRec();
                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

                // The mode is held in the button label. The first press shows Ready, disables
                // results and calls changePosition. The second press restores the label, logs a
                // blank line and the new position header, re-enables results and restarts
                // recording.
                if (bMove.getText().equals(getResources().getString(R.string.changePosition))) {

                    bMove.setText(String.valueOf(getResources().getText(R.string.ready)));
                    t1.setText(String.valueOf(getResources().getText(R.string.press_ready)));
                    bResults.setEnabled(false);
                    recordingHandler.changePosition();

                } else {

                    //Note: to decrease the position result by 1 when showing it in the GUI if using "i" as a counter
                    bMove.setText(getResources().getString(R.string.changePosition));
                    log.add(new String(" ")); // un po' di blank
                    // The header number comes from the handler's position after the earlier
                    // changePosition call.
                    log.add(new String("" + getResources().getText(R.string.rec_pos) + recordingHandler.getPosition()));
                    updateVisualView();
                    bResults.setEnabled(true);
                    ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.rec_sta)), Toast.LENGTH_SHORT);
                    recordingHandler.restart();
                }

            }

        }

    }

    /**
     * Shows the press_begin hint as a short toast; nothing in this class calls it.
     */
    public void showCPToast(){
        ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.press_begin)), Toast.LENGTH_SHORT);
    }

    public void forceGoToResultsPage() {

        // Uses the same threshold as resultsPage, but unlike resultsPage it neither kills the
        // recording nor checks a return value from the handler's preparation.
        if ((recordingHandler.getCounter() - 1) < MIN_CLAP_NUMBER_PER_POSITION) {

            ActivitiesUtils.getInstance().displayToast(RecordingActivity.this, getResources().getString(R.string.min_clap_number), Toast.LENGTH_SHORT);

        } else {

            recordingHandler.prepareForResultsPageWhenForcedMaxPositionReached();
            ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.force_result)), Toast.LENGTH_SHORT);

            MyApplication myApplication = (MyApplication) getApplicationContext();

            // Results are handed over through the application object rather than through the
            // intent extras.
            myApplication.setResults(recordingHandler.getResults());

            SharedPreferences prefs = this.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);

            // CLIP_TOLERANCE defaults to 44. Values above 1000 turn the clip check off: 44 or 1000
            // keep it on, while 1001 turns it off.
            if (prefs.getInt("CLIP_TOLERANCE", 44) > 1000) {

                myApplication.getResults().setClipCheckOn(false);

            } else {

                myApplication.getResults().setClipCheckOn(true);
            }

            // AGC_CHECK 0, which is also the default, turns the AGC check off; any other value
            // turns it on.
            if (prefs.getInt("AGC_CHECK", 0) == 0) {

                myApplication.getResults().setAgcCheckOn(false);

            } else {

                myApplication.getResults().setAgcCheckOn(true);
            }

            // Both routes to ResultsActivity set measurement mode 0 before launching it.
            myApplication.setMeasurementMode(0);

            if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SPONSOR_BANNERS)){

                // With banners, launching ResultsActivity is left to the advertisement service,
                // and the intent field is not assigned on this path.
                advertisementService.prepareForSponsorAdvertisementLauncher(MyApplication.getContext(), ResultsActivity.class, null);

            }else{

                intent = new Intent(RecordingActivity.this, ResultsActivity.class);
                startActivity(intent);

            }

        }

    }

    public void resultsPage(View view) {

        if ((recordingHandler.getCounter() - 1) < MIN_CLAP_NUMBER_PER_POSITION) {

            ActivitiesUtils.getInstance().displayToast(this, getResources().getString(R.string.min_clap_number), Toast.LENGTH_SHORT);

        } else {

            // Recording is stopped before prepareForResultsPage so the handler works on a settled
            // state.
            recordingHandler.killRec();
            intent = new Intent(this, ResultsActivity.class);

            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            //When clicking on this button the Recording Handler tells if we can go to the Results activity
            if (recordingHandler.prepareForResultsPage()) {
                MyApplication myApp = (MyApplication) getApplicationContext();
                myApp.setResults(recordingHandler.getResults());

                SharedPreferences prefs = this.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);

                if (prefs.getInt("CLIP_TOLERANCE", 44) > 1000) {
                    myApp.getResults().setClipCheckOn(false);
                } else {
                    myApp.getResults().setClipCheckOn(true);
                }

                if (prefs.getInt("AGC_CHECK", 0) == 0) {
                    myApp.getResults().setAgcCheckOn(false);
                } else {
                    myApp.getResults().setAgcCheckOn(true);
                }

                myApp.setMeasurementMode(0);

                if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.SPONSOR_BANNERS)){

                    advertisementService.prepareForSponsorAdvertisementLauncher(this, ResultsActivity.class, null);

                }else{

                    startActivity(intent);

                }

            } else {
                // When the handler has nothing to show, the user stays on this screen and
                // recording restarts.
                ActivitiesUtils.getInstance().displayToast(this, String.valueOf(getResources().getText(R.string.no_res_to_show)), Toast.LENGTH_LONG);
                recordingHandler.restart();
            }

        }

    }

    /**
     * Audio focus changes are received but ignored; the music volume set in onCreate is kept until
     * onDestroy.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        
    }
}
