/*
 * Lists the advertisement subjects the launchers pass into loadAdvAndGoToNewActivity.
 */
package it.elsaza.apmcore.advertisement;

public enum AdvertisementSubjects {
    APM_SWEEP,
    ELSAZA,
    NOISECALC,
    TUNEYOURSTUDIO,
    PHONOLOOK,
    ISOLDESIGN,
    VIPRES,
    GIOVANARDI,
    CELENIT
}
