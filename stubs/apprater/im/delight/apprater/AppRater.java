package im.delight.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Replacement (stubs/) for the app rater library that MainActivity uses, which no registry serves:
 * counts launches and the days since the first launch in shared preferences and, once both
 * thresholds are passed, asks the user to rate the app with the given phrases.
 */
public class AppRater {

    private static final String PREFS = "apprater";
    private static final String LAUNCHES = "launches";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String NEVER = "never";

    private final Context context;
    private final String packageName;
    private int daysBeforePrompt = 3;
    private int launchesBeforePrompt = 7;
    private String title = "Rate this app";
    private String explanation = "";
    private String rateNow = "Rate now";
    private String rateLater = "Later";
    private String rateNever = "Never";

    public AppRater(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    public void setDaysBeforePrompt(int days) {
        this.daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        this.launchesBeforePrompt = launches;
    }

    public void setPhrases(String title, String explanation, String rateNow, String rateLater, String rateNever) {
        this.title = title;
        this.explanation = explanation;
        this.rateNow = rateNow;
        this.rateLater = rateLater;
        this.rateNever = rateNever;
    }

    /** Counts this launch and shows the dialog when due. */
    public void show() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(NEVER, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        int launches = prefs.getInt(LAUNCHES, 0) + 1;
        prefs.edit().putLong(FIRST_LAUNCH, firstLaunch).putInt(LAUNCHES, launches).apply();
        if (launches < launchesBeforePrompt || now - firstLaunch < daysBeforePrompt * 24L * 60 * 60 * 1000) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(rateNow, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }
                })
                .setNeutralButton(rateLater, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(FIRST_LAUNCH, System.currentTimeMillis()).putInt(LAUNCHES, 0).apply();
                    }
                })
                .setNegativeButton(rateNever, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(NEVER, true).apply();
                    }
                })
                .show();
    }
}
