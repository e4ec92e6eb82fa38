/*
 * Robolectric test of CreditsActivity, opened from MainActivity's credits button: it checks the
 * app label and version text, then the mail, website and privacy links.
 */
package it.elsaza.apmtoollite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.elsaza.apmcore.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CreditsActivityTest {

    @Test
    public void creditsShowLabelAndVersionAndOpenMailWebsiteAndPrivacy() {
        MainActivity main = TestSupport.startMain();
        main.findViewById(R.id.button_credits).performClick();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, TestSupport.nextStarted(main)).setup().get();
        View screen = credits.getWindow().getDecorView();
        assertEquals("APM TOOL LITE", TestSupport.text(screen, R.id.line0));
        assertEquals("Software version: 2.6.0.", TestSupport.text(screen, R.id.rel_num));

        screen.findViewById(R.id.line6).performClick();
        // line6 starts a chooser, so the mail intent is its EXTRA_INTENT, addressed to the mail
        // string resource.
        Intent mail = TestSupport.nextStarted(credits).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(credits.getString(R.string.mail_apmtool_elsaza), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        screen.findViewById(R.id.line8).performClick();
        // line8 opens the address held in the line7 string.
        assertEquals(credits.getString(R.string.line7), TestSupport.nextStarted(credits).getDataString());

        screen.findViewById(R.id.privacy_text).performClick();
        Intent privacy = TestSupport.nextStarted(credits);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://protezionedatipersonali.it/regolamento-generale-protezione-dati", privacy.getDataString());
    }
}
