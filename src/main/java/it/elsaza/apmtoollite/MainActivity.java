/*
 * Runs the launcher screen of the lite app. onCreate records the app version in shared preferences
 * and asks for permissions. It then wires buttons to credits, tutorial, settings, load, start and
 * a services dialog, and finally sets up a rating prompt. Load and start check a banners feature
 * flag on each tap: when it is on, the target activity is handed to the advertisement service with
 * any extras in a Bundle; when it is off, it is started directly. The services dialog also opens
 * by itself while the application object's first-opening flag is set, and this screen clears that
 * flag.
 */
package it.elsaza.apmtoollite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import im.delight.apprater.AppRater;

import it.elsaza.apmcore.activities.ChoosingActivity;
import it.elsaza.apmcore.activities.LoadListActivity;
import it.elsaza.apmcore.activities.SettingsActivity;
import it.elsaza.apmcore.advertisement.AdvertisementService;
import it.elsaza.apmcore.advertisement.AdvertisementServiceImpl;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmcore.common.utils.ApplicationVersions;
import it.elsaza.apmcore.common.utils.CommonConstants;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;

import java.util.ArrayList;

// ** INIZIO classe ===========================================================================
public class MainActivity extends AppCompatActivity {

    /**
     * Used in onCreate only, for the permission check.
     */
    private ApplicationUtils applicationUtils;
    private MyApplication myApplication;
    private AdvertisementService advertisementService;
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

    /**
     * Self reference so anonymous listeners can pass the activity and read its class name.
     */
    private AppCompatActivity myReference;
    /**
     * Holds the last dialog built by extendedServiceAlert; each call replaces it.
     */
    private AlertDialog dialog;
    private ActivitiesUtils activitiesUtils;

    private boolean ad_visible = true;
    private boolean ad_apm_visible = true;

    // -----------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myReference = this;
        applicationUtils = ApplicationUtils.getInstance();
        activitiesUtils = ActivitiesUtils.getInstance();
        // Fetched once and captured by the button listeners; extendedServiceAlert fetches its own.
        final Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The cast relies on getContext returning the MyApplication instance; this activity then
        // registers itself there.
        myApplication = (MyApplication) MyApplication.getContext();
        myApplication.setMainActivity(this);
        advertisementService = AdvertisementServiceImpl.getInstance();
        versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();

        System.out.println(myApplication == null);
        System.out.println(MyApplication.getContext() == null);

        // Writes the lite version's enum name under the preference key as it stands. commit writes
        // at once, before permissions and buttons are set up.
        SharedPreferences.Editor versionEditor = this.getSharedPreferences("APPLICATION_VERSIOM", Context.MODE_PRIVATE).edit();
        versionEditor.putString("APP_VERSIOM", ApplicationVersions.APM_TOOL_LITE.toString());
        versionEditor.commit();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs on every onCreate, including when the activity is recreated.
        applicationUtils.checkPermissions(myReference);

// ----------------------------------------------------------------------------------------------------
        Button b_credits = (Button) findViewById(R.id.button_credits);
        b_credits.setTypeface(MyApplication.getFontregular());
        b_credits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A 60 ms pulse as tap feedback. Tutorial, preferences and the non-banner load and
                // start paths don't vibrate, while the banner helpers do.
                vibe.vibrate(60);
                Intent a = new Intent(MyApplication.getContext().getApplicationContext(), CreditsActivity.class);
                startActivity(a);
            }
        });
// ----------------------------------------------------------------------------------------------------
        Button b_tutorial = (Button) findViewById(R.id.button_tutorial);
        b_tutorial.setTypeface(MyApplication.getFontregular());
        b_tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activitiesUtils.visitDefaultTutorial();
            }
        });
// ----------------------------------------------------------------------------------------------------
        Button b_load = (Button) findViewById(R.id.button_load);
        b_load.setTypeface(MyApplication.getFontregular());
        b_load.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at tap time, not cached in onCreate.
                if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ELSAZA_BANNERS)) {
                    loadElsazaAdVAndloadRecord(vibe);
                }else{
                    // Direct path: the same extras as the banner load helper below, except that no
                    // file_path is given.
                    Intent mIntent = new Intent(MyApplication.getContext(), LoadListActivity.class);
                    mIntent.putExtra("show_hidden_files",false);
                    // The receiving screen gets this activity's fully qualified class name.
                    mIntent.putExtra("sourceActivity", myReference.getClass().getName());
                    ArrayList<String> accepted_file_extensions = new ArrayList<String>();
                    // Only files with the .ser extension are offered.
                    accepted_file_extensions.add(".ser");
                    mIntent.putExtra("accepted_file_extensions", accepted_file_extensions);
                    startActivity(mIntent);
                }
            }
        });
// ----------------------------------------------------------------------------------------------------
        Button b_preferences = (Button) findViewById(R.id.button_preferences);
        b_preferences.setTypeface(MyApplication.getFontregular());
        b_preferences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent mIntent = new Intent(MyApplication.getContext(), SettingsActivity.class);
                startActivity(mIntent);
            }
        });
// ----------------------------------------------------------------------------------------------------
        Button b_start = (Button) findViewById(R.id.button_start);
        b_start.setTypeface(MyApplication.getFontregular());
        b_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ELSAZA_BANNERS)) {
                    loadElsazaAdvAndstartRecord(vibe);
                }else{
                    Intent mIntent = new Intent(MyApplication.getContext(), ChoosingActivity.class);
                    startActivity(mIntent);
                }
            }
        });
// ----------------------------------------------------------------------------------------------------
        Button b_servizi = (Button) findViewById(R.id.button_services);
        b_servizi.setTypeface(MyApplication.getFontregular());
        b_servizi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vibe.vibrate(60);
                extendedServiceAlert(getResources().getString(R.string.service_title), getResources().getString(R.string.service_message));
            }
        });
// ----------------------------------------------------------------------------------------------------

        if(myApplication.getFirstMainActivityOpening()){
            // Clearing the flag before showing the dialog keeps it from opening again
            // automatically when this screen is recreated.
            myApplication.setFirstMainActivityOpening(false);
            extendedServiceAlert(getResources().getString(R.string.service_title), getResources().getString(R.string.service_message));
        }

        ////////////////////// APP RATER /////////////////////////////////////////////////////////////
        try {
            // The package name lookup can throw NameNotFoundException; then no rating prompt is
            // set up and only the stack trace is printed.
            AppRater app_rater = new AppRater(this, ActivitiesUtils.getInstance().getPackageName());
            // Thresholds of 3 days and 5 launches are set before show(), which AppRater checks to
            // decide whether to display the prompt.
            app_rater.setDaysBeforePrompt(3);
            app_rater.setLaunchesBeforePrompt(5);
            app_rater.setPhrases(
                    getResources().getString(R.string.rate_title),
                    ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.rate_explanation)),
                    getResources().getString(R.string.rate_now),
                    getResources().getString(R.string.rate_later),
                    getResources().getString(R.string.rate_never));
            app_rater.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ////////////////////////////////////////////////////////////////////////////////////////////////
        getSupportActionBar().hide();
    }

    // Main methods -----------------------------------------------------------------------------------------

    private void loadElsazaAdvAndstartRecord(Vibrator vibe) {
        vibe.vibrate(60);
        // Banner start path: ChoosingActivity is passed with no extras, and this activity is given
        // to the service to launch from.
        advertisementService.prepareForElsazaAdvertisementLauncher(this, ChoosingActivity.class, null);
    }

    private void loadElsazaAdVAndloadRecord(Vibrator vibe) {
        vibe.vibrate(60);
        // Extras go in a Bundle because the advertisement service, not this class, builds the
        // launch for LoadListActivity.
        Bundle bundle = new Bundle();
        // The folder where saved results are written; only ".ser" files are listed.
        bundle.putString("file_path", getExternalFilesDir(null) + CommonConstants.SER_RESULTS_OUT_DIRECTORY);
        // Same source, hidden-file and extension extras as the direct load path.
        bundle.putString("sourceActivity", myReference.getClass().getName());
        bundle.putBoolean("show_hidden_files", false);
        ArrayList<String> accepted_file_extensions = new ArrayList<>();
        accepted_file_extensions.add(".ser");
        bundle.putStringArrayList("accepted_file_extensions", accepted_file_extensions);
        advertisementService.prepareForElsazaAdvertisementLauncher(this, LoadListActivity.class, bundle);
    }

    /**
     * Builds a three-button dialog. Positive dismisses it, negative places a phone call through
     * the utilities, and neutral opens mail with the same subject and recipient as the credits
     * screen. It vibrates on every show, including the automatic one on first opening.
     */
    public void extendedServiceAlert(String titolo, String messaggio) {

        Vibrator vibe = (Vibrator) MyApplication.getContext().getSystemService(VIBRATOR_SERVICE);
        vibe.vibrate(60);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.dialog_icon);
        builder.setMessage(messaggio).setTitle(titolo);
        builder.setPositiveButton(R.string.oKcontinue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.chiama_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // AlertDialog buttons dismiss the dialog by default, so this and the mail button
                // close it too without an explicit cancel.
                ActivitiesUtils.getInstance().callPhoneNumber(MyApplication.getContext());
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.mail_dialog), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivitiesUtils.getInstance().sendMail(myReference, ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.subject)),
                        new String[]{getResources().getString(R.string.mail_apmtool_elsaza)}, "", null);
            }
        });

        // Kept in the field so it stays reachable after this method returns.
        dialog = builder.create();
        dialog.show();
    }

    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back doesn't finish this activity. It brings the home screen forward with a new-task
        // intent and returns true so the default back handling is skipped, leaving this activity
        // in its task.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return super.onKeyDown(keycode, e);
        }
    }
}
