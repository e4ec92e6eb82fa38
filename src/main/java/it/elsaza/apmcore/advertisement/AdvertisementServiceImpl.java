/*
 * Shows a full-screen advertisement dialog and, once it is closed, optionally moves to another
 * activity. The three launcher methods choose a layout and URL, either at random or fixed, and all
 * route to loadAdvAndGoToNewActivity. That method builds the dialog and wires its two views: the
 * banner dismisses and opens the URL, while the close button dismisses and calls goToNextActivity
 * when a target class was given. A single lazily created instance is shared through getInstance,
 * and the class holds no other state.
 */
package it.elsaza.apmcore.advertisement;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;

import java.util.Random;

public class AdvertisementServiceImpl implements AdvertisementService {

    /**
     * Holds the one shared instance, created on the first getInstance call; the private
     * constructor keeps callers from making others.
     */
    private static AdvertisementServiceImpl instance;

    private AdvertisementServiceImpl() {

    }

    public static AdvertisementService getInstance() {
        if (instance == null)
            instance = new AdvertisementServiceImpl();

        return instance;
    }

    @Override
    public void prepareForSponsorAdvertisementLauncher(final Context context, final Class nextActivityClass, final Bundle transfertBundle) {

        Random rand = new Random();
        // nextInt(5) returns 0 to 4, so exactly one of the five sponsor cases always runs; each
        // has roughly a one-in-five chance. A fresh Random is built on every call.
        switch (rand.nextInt(5)) {
            case 0:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_vipres, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.VIPRES, "http://www.sponsor-one.example/",
                        nextActivityClass, transfertBundle);
                break;
            case 1:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_celenit, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.CELENIT, "http://www.sponsor-two.example/",
                        nextActivityClass, transfertBundle);
                break;
            case 2:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_phonolook, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.PHONOLOOK, context.getResources().getString(R.string.sito_phonolook),
                        nextActivityClass, transfertBundle);
                break;
            case 3:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_isoldesign, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.ISOLDESIGN, "https://www.sponsor-three.example/controsoffitti-monolitici-acustici/",
                        nextActivityClass, transfertBundle);
                break;
            case 4:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_giovanardi, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.GIOVANARDI, context.getResources().getString(R.string.sito_giovanardi_generale),
                        nextActivityClass, transfertBundle);
                break;
        }

    }

    @Override
    public void prepareForElsazaAdvertisementLauncher(Context context, Class nextActivityClass, Bundle transfertBundle) {
        Random rand = new Random();
        // nextInt(3) yields 0, 1 or 2, so each of the three own-product advertisements is shown
        // with roughly equal chance.
        switch (rand.nextInt(3)) {
            case 0:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_noisecalc, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.NOISECALC, "https://play.google.com/store/apps/details?id=com.noisecalc.android.abc&hl=it&gl=US",
                        nextActivityClass, transfertBundle);
                break;
            case 1:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_elsaza, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.ELSAZA, context.getResources().getString(R.string.servizi_sito),
                        nextActivityClass, transfertBundle);
                break;
            case 2:
                loadAdvAndGoToNewActivity(context, R.layout.ads_layout_apmsweep, R.id.imClose, R.id.bannerUrl,
                        AdvertisementSubjects.APM_SWEEP, "https://play.google.com/store/apps/details?id=it.elsaza.apmsweep",
                        nextActivityClass, transfertBundle);
                break;
        }
    }

    @Override
    public void prepareForTuneyourStudioAdvertisementLauncher(Context context, Class nextActivityClass, Bundle transfertBundle) {
        //adv
        loadAdvAndGoToNewActivity(context, R.layout.ads_layout_tuneyourstudio, R.id.imClose, R.id.bannerUrl,
                AdvertisementSubjects.TUNEYOURSTUDIO, context.getResources().getString(R.string.tuneyourstudio_website),
                null, transfertBundle);
    }

    @Override
    public void loadAdvAndGoToNewActivity(final Context context, final int layout, final int closeBtn, final int bannerImg,
                                          final AdvertisementSubjects advertisement, final String url, final Class nextActivityClass,
                                          final Bundle transfertBundle) {

        // Uses the full-screen Theme_Light style without a title bar. The layout must contain
        // views with the bannerImg and closeBtn ids, or the findViewById calls below return null.
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes every key, including Back. The dialog can therefore only
                // be left through the banner or the close button.
                return true;
            }
        });
        dialog.show();
        dialog.findViewById(bannerImg);
        // Tapping the banner dismisses the dialog and opens the URL, but it never starts
        // nextActivityClass; only the close button leads on.
        dialog.findViewById(bannerImg).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ActivitiesUtils.getInstance().visitWebsite(context, url);
            }
        });

        dialog.findViewById(closeBtn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With a null class, as TuneyourStudio passes, the caller stays on its current
                // screen after closing.
                if (nextActivityClass != null)
                    goToNextActivity(context, nextActivityClass, transfertBundle);
            }
        });

    }

    private void goToNextActivity(Context context, final Class nextActivityClass, Bundle transfertBundle) {
        // The Intent is built against the application context rather than the passed context.
        // FLAG_ACTIVITY_NEW_TASK lets it start even when the context is not an Activity.
        Intent i = new Intent(MyApplication.getContext().getApplicationContext(),
                nextActivityClass);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Extras are copied only when a bundle was given; a null bundle starts the activity
        // without extras.
        if (transfertBundle != null) {
            i.putExtras(transfertBundle);
        }
        context.startActivity(i);
    }

}
