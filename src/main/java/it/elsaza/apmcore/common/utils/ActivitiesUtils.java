/*
 * Shared helpers that launch other apps through intents (browser, mail chooser, direct phone call)
 * and show a custom-layout toast, all reached through one eagerly created instance returned by
 * getInstance. Most methods take the application context from MyApplication.getContext, so
 * MyApplication.onCreate must have run first. The app version name stored in SharedPreferences
 * selects the FileProvider authority that sendMail uses for attachments. When no app can handle a
 * launch, the browser and mail helpers show a toast instead of throwing. callPhoneNumber registers
 * an inner listener that only logs call-state changes.
 */
package it.elsaza.apmcore.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import it.elsaza.apmcore.R;

import java.io.File;

public class ActivitiesUtils {
    /**
     * displayToast compares type only with SHORT_TOAST, so any other int, not just LONG_TOAST,
     * gives a long toast.
     */
    public static final int SHORT_TOAST = 0;
    public static final int LONG_TOAST = 1;

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same phoneListener.
     */
    private static final ActivitiesUtils activitiesUtils = new ActivitiesUtils();
    private Typeface fontlight;
    private Typeface fontregular;
    /**
     * Created lazily by callPhoneNumber and then kept, so later calls register the same object
     * again instead of a new one.
     */
    private PhoneStateListener phoneListener;

    private ActivitiesUtils() {
    }

    public static ActivitiesUtils getInstance() {
        return activitiesUtils;
    }

    /**
     * Opens the tutorial link from string resources in whatever app handles ACTION_VIEW for that
     * URI; if none is installed, a short toast says so instead.
     */
    public void visitDefaultTutorial() {
        Context myapp = MyApplication.getContext();
        try {
            String tutorialURL = myapp.getResources().getString(R.string.tutorialLink);
            Intent tutorialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(tutorialURL));
            tutorialIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // tells the OS that this activity should not nest on the current activity.
            // Starting an activity from the application context, which is not an Activity, works
            // only because of the NEW_TASK flag set above.
            myapp.startActivity(tutorialIntent);
        } catch (ActivityNotFoundException anfe) {
            String noBrowser = myapp.getResources().getText(R.string.no_browser_found).toString();
            displayToast(myapp, noBrowser, SHORT_TOAST);
        }
    }

    /**
     * Inflates toast_layout, puts the text into its text view with the app's light font, and shows
     * it near the bottom of the screen; any exception on the way, such as a missing view id, is
     * logged as a warning and no toast appears.
     */
    public void displayToast(Context context, String text, int type) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.toast_layout, null);

            // set a message
            View toastRoot = layout.findViewById(R.id.toast_layout_root);
            TextView tv = layout.findViewById(R.id.text);
            tv.setText(text);
            tv.setTypeface(MyApplication.getFont());

            Toast toast = new Toast(context);
            // The y offset of 100 pixels lifts the toast above the bottom edge.
            toast.setGravity(Gravity.BOTTOM, 0, 100);
            if (type == SHORT_TOAST) {
                toast.setDuration(Toast.LENGTH_SHORT);
            } else
                toast.setDuration(Toast.LENGTH_LONG);
            // The view handed to the toast is the root found inside the inflated layout, so the
            // toast_layout_root id must exist there; if it is missing, the resulting failure is
            // caught below.
            toast.setView(toastRoot);
            toast.show();
        } catch (Exception e) {
            Log.w("TOAST_EXCEPTION", e.toString());
        }
    }

    /**
     * Replaces every occurrence of the placeholder with the installed app's label from
     * PackageManager; for example, "Welcome to $APP_LABEL$" with the label "Demo" yields "Welcome
     * to Demo".
     */
    public String adaptStringToAppVersion(String givenString) {
        Context context = MyApplication.getContext().getApplicationContext();
        SharedPreferences appVersionSharedPref = context.getSharedPreferences(CommonConstants.APP_VERSION_SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        String appVersion = appVersionSharedPref.getString(CommonConstants.APP_VERSION_SHARED_PREF_KEY_NAME, "0");
        String appName = MyApplication.getContext().getPackageManager().getApplicationLabel(MyApplication.getContext().getApplicationInfo()).toString();
        // The dollar signs are escaped because an unescaped $ in a regex is an end-of-input
        // anchor; escaped, the pattern matches CommonConstants.APP_VERSION_PLACEHOLDER literally.
        return givenString.replaceAll("\\$APP_LABEL\\$", appName);
    }

    /**
     * Maps the stored version name to the FileProvider authority that sendMail passes to
     * getUriForFile, which needs it to match a provider the app declares.
     */
    public String getAuthority() {
        String authorityString = "";
        Context context = MyApplication.getContext().getApplicationContext();
        SharedPreferences appVersionSharedPref = context.getSharedPreferences(CommonConstants.APP_VERSION_SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        String appVersion = appVersionSharedPref.getString(CommonConstants.APP_VERSION_SHARED_PREF_KEY_NAME, "0");
        // valueOf needs the stored string to equal an ApplicationVersions constant name exactly;
        // any other value, including the default "0" when nothing has been saved, makes it throw
        // IllegalArgumentException.
        switch (ApplicationVersions.valueOf(appVersion)) {
            case APM_TOOL_LITE:
                authorityString = "it.elsaza.apmtoollite.provider";
                break;
            case APM_SWEEP:
                authorityString = "it.elsaza.apmsweep.provider";
                break;
        }
        return authorityString;
    }

    /**
     * Returns the raw stored version name, or "0" if none was ever written.
     */
    public String getAppVersion() {
        Context context = MyApplication.getContext();
        SharedPreferences appVersionSharedPref = context.getSharedPreferences(CommonConstants.APP_VERSION_SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        String appVersion = appVersionSharedPref.getString(CommonConstants.APP_VERSION_SHARED_PREF_KEY_NAME, "0");
        return appVersion;
    }

    /**
     * Reads the versionName of this app's own package; flags 0 ask for no extra package data.
     */
    public String getAppVersionName() throws PackageManager.NameNotFoundException {
        Context context = MyApplication.getContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    /**
     * Looks up this app's own package info, so the result is the same name the context reports for
     * itself.
     */
    public String getPackageName() throws PackageManager.NameNotFoundException {
        Context context = MyApplication.getContext();
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
    }

    /**
     * Same flow as visitDefaultTutorial for a caller-supplied URL: on ActivityNotFoundException
     * the message text comes from the caller's context, but the toast is shown with the
     * application context.
     */
    public void visitWebsite(Context context, String URL) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // tells the OS that this activity should not nest on the current activity.
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            Context myapp = MyApplication.getContext();
            String noBrowser = context.getResources().getText(R.string.no_browser_found).toString();
            ActivitiesUtils.getInstance().displayToast(myapp, noBrowser, SHORT_TOAST);
        }
    }

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 so the chooser offers mail apps, fills in
     * subject, recipients and body, and attaches the file at the given path only when that path is
     * not null.
     */
    public void sendMail(Context context, String subject, String recipients[], String text, String attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // tells the OS that this activity should not nest on the current activity.
        intent.setType("message/rfc822");
        try {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_EMAIL, recipients);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (attachment != null) {
                File file = new File(attachment);
                // The path becomes a content URI through FileProvider with the authority for the
                // stored app version; getUriForFile throws IllegalArgumentException for a file
                // outside the provider's configured paths, and only ActivityNotFoundException is
                // caught below.
                Uri uri = FileProvider.getUriForFile(MyApplication.getContext(), ActivitiesUtils.getInstance().getAuthority(), file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            // The chooser title comes from the send_file_with string; if no app can take the
            // intent, a short no-client toast appears instead.
            context.startActivity(Intent.createChooser(intent, String.valueOf(MyApplication.getContext().getResources().getText(R.string.send_file_with))));
        } catch (ActivityNotFoundException anfe) {
            Context myapp = MyApplication.getContext();
            String noClient = myapp.getResources().getText(R.string.no_client_found).toString();
            ActivitiesUtils.getInstance().displayToast(myapp, noClient, SHORT_TOAST);
        }
    }

    /**
     * Places the call directly, without a dialer, which needs the CALL_PHONE permission; without
     * it startActivity throws SecurityException. One listener serves every call.
     */
    public void callPhoneNumber(Context context) {
        TelephonyManager TelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneListener == null)
            phoneListener = new Listener();
        // Registration happens before startActivity, so the outgoing call's state changes reach
        // the listener.
        TelephonyMgr.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // tells the OS that this activity should not nest on the current activity.
        intent.setData(Uri.parse("tel:+390200000000"));
        context.startActivity(intent);
    }

    /**
     * Logs the offhook and idle states under one tag; ringing is matched but does nothing, and
     * incomingNumber is never used.
     */
    private class Listener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // CALL_STATE_RINGING
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // CALL_STATE_OFFHOOK
                    // A call is established, offhook because the user has answered the call
                    // or has dialed out
                    Log.i("CHIAMATA IN USCITA", "TERMINALE IMPEGNATO");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // CALL_STATE_IDLE
                    Log.i("CHIAMATA IN USCITA", "IDLE");
                    break;
            }
        }
    }

}
