/*
 * Contract for the full-screen advertisement dialog. Each of the three launcher methods picks an
 * advertisement for its group and passes it to loadAdvAndGoToNewActivity. That method shows the
 * given layout, opens the URL when the banner is tapped, and on close can start the next activity
 * with the bundle.
 */
package it.elsaza.apmcore.advertisement;

import android.content.Context;
import android.os.Bundle;

public interface AdvertisementService {

    void prepareForSponsorAdvertisementLauncher(final Context context, final Class nextActivityClass, final Bundle transfertBundle);

    void prepareForElsazaAdvertisementLauncher(final Context context, final Class nextActivityClass, final Bundle transfertBundle);

    void prepareForTuneyourStudioAdvertisementLauncher(final Context context, final Class nextActivityClass, final Bundle transfertBundle);

    void loadAdvAndGoToNewActivity(final Context context, final int layout, final int closeBtn, final int bannerImg,
                                          final AdvertisementSubjects advertisement, final String url, final Class nextActivityClass,
                                          final Bundle transfertBundle);
}
