/*
 * Shows the credits screen. It fills the title, a version line and several text lines in the
 * application's regular typeface, then makes three lines tappable: one opens a mail composer, one
 * opens the website from a string resource, and one opens a fixed privacy page. If the version
 * name can't be found, the version line is left blank instead of failing.
 */
package it.elsaza.apmtoollite;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;

public class CreditsActivity extends AppCompatActivity {

    private TextView tMail, tWebsite, tPrivacy;
    private Context context;
    /**
     * Holds this activity so the anonymous listener can pass it to sendMail as the activity to
     * start the composer from.
     */
    private CreditsActivity myReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credits);
        myReference = this;
        getSupportActionBar().hide();
        // The flag applies to this window only, so the screen stays on just while the credits are
        // shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Typeface fontregular = MyApplication.getFontregular();
        // Stored in a field but not read again in this class.
        context = MyApplication.getContext();

        TextView txt0 = (TextView) findViewById(R.id.line0);
        txt0.setTypeface(fontregular);
        // A placeholder token goes through adaptStringToAppVersion, and its result is upper-cased
        // for the title.
        txt0.setText(ActivitiesUtils.getInstance().adaptStringToAppVersion("$APP_LABEL$").toUpperCase());

        TextView txt1 = (TextView) findViewById(R.id.line1);
        txt1.setTypeface(fontregular);
        TextView txt2 = (TextView) findViewById(R.id.line2);
        txt2.setTypeface(fontregular);
        TextView txt3 = (TextView) findViewById(R.id.line3);
        txt3.setTypeface(fontregular);
        TextView txt4 = (TextView) findViewById(R.id.line4);
        txt4.setTypeface(fontregular);
        TextView txt5 = (TextView) findViewById(R.id.line5);
        txt5.setTypeface(fontregular);

        TextView txt9 = (TextView) findViewById(R.id.line9);
        txt9.setTypeface(fontregular);

        TextView t_rel_num = (TextView) findViewById(R.id.rel_num);
        t_rel_num.setTypeface(fontregular);
        // getAppVersionName declares NameNotFoundException; the catch clears the label so no stale
        // layout text remains.
        try {
            String versionName = ActivitiesUtils.getInstance().getAppVersionName();
            t_rel_num.setText("Software version: " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            t_rel_num.setText("");
        }

        tMail = (TextView) findViewById(R.id.line6);
        tMail.setTypeface(fontregular);
        tMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The subject goes through adaptStringToAppVersion, and the single recipient comes
                // from a string resource, with an empty body and a null last argument.
                ActivitiesUtils.getInstance().sendMail(myReference, ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.subject)),
                        new String[]{getResources().getString(R.string.mail_apmtool_elsaza)}, "", null);
            }
        });
        tWebsite = (TextView) findViewById(R.id.line8);
        tWebsite.setTypeface(fontregular);
        tWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The application context is passed rather than the activity, and the address is
                // the text of the line7 string resource.
                ActivitiesUtils.getInstance().visitWebsite(CreditsActivity.this.getApplicationContext(), getResources().getString(R.string.line7));
            }
        });
        tPrivacy = (TextView) findViewById(R.id.privacy_text);
        tPrivacy.setTypeface(fontregular);
        tPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike the website line, the privacy address is a literal in code rather than a
                // resource.
                ActivitiesUtils.getInstance().visitWebsite(CreditsActivity.this.getApplicationContext(), "https://protezionedatipersonali.it/regolamento-generale-protezione-dati");
            }
        });
    }
}
