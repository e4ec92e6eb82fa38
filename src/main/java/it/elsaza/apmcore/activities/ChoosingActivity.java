/*
 * Shows a screen with three choices: direct recording, an options screen reached through the
 * second button, and measurement advice. onCreate inflates the layout, applies the application's
 * regular font to the label and buttons, and wires each button to start the matching activity or
 * give feedback. The advice button's behaviour is fixed once, at creation, from the
 * version-specific features repository. The back key is intercepted so that it opens the
 * application's main activity instead of simply finishing this one.
 */
package it.elsaza.apmcore.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.ApplicationUtils;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;

public class ChoosingActivity extends AppCompatActivity {

	Vibrator vibe;
	private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;

    MyApplication app;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosing);
		 // The cast needs MyApplication.getContext() to return the MyApplication instance,
		 // otherwise a ClassCastException is thrown here; the button listeners below use this
		 // field to build their intents.
		 app = (MyApplication)MyApplication.getContext();

        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();

		TextView desc_rec_methods = (TextView) findViewById(R.id.desc_rec_methods);
        desc_rec_methods.setTypeface(MyApplication.getFontregular());

		final Button directRec = (Button) findViewById(R.id.button_direct_rec);
        directRec.setTypeface(MyApplication.getFontregular());

		directRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent recordingIntent = new Intent(app.getApplicationContext(),
                        RecordingActivity.class);

                startActivity(recordingIntent);
            }
        });

		final Button essRec= (Button) findViewById(R.id.button_ess_rec);
        essRec.setTypeface(MyApplication.getFontregular());
        essRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent essOptionsIntent = new Intent(app.getApplicationContext(), EssOptionsActivity.class);
                // If starting the options screen throws, the stack trace is printed and the click
                // has no visible effect, so the exception never reaches the caller.
                try {
                    startActivity(essOptionsIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });




		final Button measureAdviceButton = (Button) findViewById(R.id.measure_advice_button);
        measureAdviceButton.setTypeface(MyApplication.getFontregular());
        ActivitiesUtils.getInstance().getAppVersion();
        // The check is negated: when the measurement-advice feature is not enabled for this app
        // version, a tap shows only a short toast with the advisor text, and when it is enabled, a
        // tap opens a dialog with the advice title and text.
        if(!versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.MEASUREMENT_ADVICES)){
            measureAdviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivitiesUtils.getInstance().displayToast(MyApplication.getContext(),
                            ApplicationUtils.getInstance().getAdvisor(), Toast.LENGTH_SHORT);
                }
            });
        }else {
            measureAdviceButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    displayPopup(getResources().getString(R.string.titolo_consigli_per_misura),
							getResources().getString(R.string.consigli_per_misura));
                }
            });
        }
		// Hidden after the layout is set, so the screen appears without the action bar.
		getSupportActionBar().hide();

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes the back key, so the default handling never runs; the main
        // activity is started by the runtime class of the instance the application holds.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent= new Intent(MyApplication.getContext(),((MyApplication) MyApplication.getContext()).getMainActivity().getClass());
            startActivity(intent);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a modal dialog from the given title and text, with a single positive button, and
     * shows it at once.
     */
    public void displayPopup(String titolo, String txt){
        final Vibrator vibe = (Vibrator) MyApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(txt).setTitle(titolo);
        builder1.setPositiveButton(R.string.okContinue,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling closes the dialog and returns the user to the choosing
                        // screen.
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }
}
