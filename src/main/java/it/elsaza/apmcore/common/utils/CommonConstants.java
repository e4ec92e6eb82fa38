/*
 * Names the SharedPreferences file and key that hold the app version name, the label placeholder
 * that adaptStringToAppVersion replaces, and three output directory names.
 */
package it.elsaza.apmcore.common.utils;

public class CommonConstants {
    public static final String APP_VERSION_SHARED_PREF_FILE_NAME = "APPLICATION_VERSIOM";
    public static final String APP_VERSION_SHARED_PREF_KEY_NAME = "APP_VERSIOM";
    public static final String APP_VERSION_PLACEHOLDER = "$APP_LABEL$";
    public static final String CSV_RESULTS_OUT_DIRECTORY = "/exported_csv_files";
    public static final String SER_RESULTS_OUT_DIRECTORY = "/loadable_results";
    public static final String WIZARD_OUT_DIRECTORY = "/wizard_output";
}
