/*
 * Robolectric tests of MainActivity: the services dialog and stored values on first start, the
 * three buttons of the services dialog, and the tutorial link with and without an app to open it.
 * servicesDialog opens the dialog, clicks one button and idles the main looper, so the intent that
 * button starts is recorded before the test reads it.
 */
package it.elsaza.apmtoollite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.elsaza.apmcore.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsButtonsStoresVersionAndServicesDialogOnFirstOpeningOnly() {
        MainActivity main = TestSupport.startMain();
        // On first start exactly one dialog is shown, holding the services message.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(main.getString(R.string.service_message), TestSupport.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));

        int[] buttons = {R.id.button_start, R.id.button_load, R.id.button_preferences, R.id.button_services,
                R.id.button_tutorial, R.id.button_credits};
        int[] texts = {R.string.layout_start, R.string.layout_load, R.string.layout_preferences, R.string.layout_services,
                R.string.layout_tutorial, R.string.layout_credits};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(main.getString(texts[i]), TestSupport.text(main.getWindow().getDecorView(), buttons[i]));
        // The version value is stored under the file and key names as they stand.
        assertEquals("APM_TOOL_LITE", main.getSharedPreferences("APPLICATION_VERSIOM", Context.MODE_PRIVATE).getString("APP_VERSIOM", null));

        // A second MainActivity in the same test leaves the shown-dialog count at 1 but raises the
        // launch counter to 2, so the dialog appears on the first opening only while every launch
        // is counted.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(2, main.getSharedPreferences("apprater", Context.MODE_PRIVATE).getInt("launches", 0));
    }

    @Test
    public void servicesDialogContinuesCallsAndMails() {
        MainActivity main = TestSupport.startMain();
        // The positive button only dismisses the dialog.
        Dialog services = servicesDialog(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(!services.isShowing());

        // The negative button starts a call intent.
        servicesDialog(main, DialogInterface.BUTTON_NEGATIVE);
        Intent call = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+390200000000", call.getDataString());

        // The neutral button starts a mail chooser with the subject filled in.
        servicesDialog(main, DialogInterface.BUTTON_NEUTRAL);
        Intent chooser = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.mail_apmtool_elsaza), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("APM Tool Lite - information request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tutorialOpensTheLinkOrToastsWithoutBrowser() {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.button_tutorial).performClick();
        Intent tutorial = TestSupport.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, tutorial.getAction());
        assertEquals(main.getString(R.string.tutorialLink), tutorial.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no
        // activity resolves, as with no browser installed, and the app answers with a toast.
        shadowOf(main.getApplication()).checkActivities(true);
        main.findViewById(R.id.button_tutorial).performClick();
        assertEquals(main.getString(R.string.no_browser_found), TestSupport.lastToast());
    }

    private static Dialog servicesDialog(MainActivity main, int button) {
        main.findViewById(R.id.button_services).performClick();
        // The latest dialog is the one just opened, cast to the AppCompat AlertDialog so its
        // buttons can be reached.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
