/*
 * Works on the Results object held by the application and on settings read from a private
 * preferences file, through a lazily created single instance. saveResults stamps clip, AGC and
 * measurement-mode flags onto the current Results and serializes it to a .ser file under the app's
 * external files directory. deserializeResults reads such a file back and replaces the
 * application's Results. exportCsvResults writes the same data as one table per measurement
 * position, with version-dependent rows, and can pass the file to the mail helper. Saving and
 * exporting both name their file after the application's current filename.
 */
package it.elsaza.apmcore.common.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.activities.results.OptionsFragment;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.common.engine.Results;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.CommonConstants;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.MyUtils;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ResultsServiceImpl implements ResultsService {

    /**
     * At least one integer digit and exactly three decimals, e.g. 0.5 formats as 0.500 and
     * 12.34567 as 12.346.
     */
    public static final String NUMBER_FORMAT = "#0.000";

    private MyApplication app;
    /**
     * Preferences read for the clip tolerance, the AGC check and the CSV separator choices.
     */
    private SharedPreferences settings;
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;
    private WizardService wizardService;
    private static ResultsService resultsService;
    /**
     * Shared formatter used to round every measured value written to CSV.
     */
    private DecimalFormat formatter;
    private DecimalFormatSymbols dfs;
    /**
     * exportCsvResults overwrites both separators from the preferences at its start, so values
     * passed to the setters are replaced on the next export.
     */
    private String rowSeparator;
    private String valueSeparator;

    @Override
    public void setValueSeparator(String separator) {
        this.valueSeparator = separator;
    }

    @Override
    public void setRowSeparator(String separator) {
        this.rowSeparator = separator;
    }

    /**
     * Requires the application context to be a MyApplication, since it is cast directly;
     * collaborators are fetched once here and kept for the life of the instance.
     */
    private ResultsServiceImpl() {
        this.app = (MyApplication) MyApplication.getContext();
        this.settings = app.getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);
        this.versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();
        this.wizardService = WizardServiceImpl.getInstance();

        this.formatter = new DecimalFormat(NUMBER_FORMAT);
        // Symbols start from the default locale; only the decimal separator is overridden.
        this.dfs = new DecimalFormatSymbols();

        // The export reparses the formatted text with the Float constructor, which accepts only
        // '.' as decimal point; with a comma locale that parse would fail and the export would
        // abort.
        this.dfs.setDecimalSeparator('.'); //we use '.' decimal separator
        this.formatter.setDecimalFormatSymbols(dfs);
    }

    /**
     * Created on the first call and reused afterwards, so all callers share the same separators
     * and formatter.
     */
    public static ResultsService getInstance() {
        if (resultsService == null) {
            resultsService = new ResultsServiceImpl();
        }
        return resultsService;
    }

    /**
     * Saves the results object, in External Storage
     *
     * @param activityContext the context of the activity calling the method
     * @return true if it succeeded, false otherwise
     */

    public boolean saveResults(Context activityContext) {
        // Check if external storage media is available
        String state = Environment.getExternalStorageState();
        // Any storage state other than mounted, including read-only, stops the save with a toast.
        if (!Environment.MEDIA_MOUNTED.equals(state)) //if no SD card, alert user
        {
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.no_sd)), Toast.LENGTH_SHORT);
            return false;
        } else if ("empty".equals(app.getFilename()) || "\"".equals(app.getFilename()) || "".equals(app.getFilename())) { //no file name specified
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.no_name_spec)), Toast.LENGTH_SHORT);
            return false;
        }

        // Make sure that the external directory exists, create in case it does not exist

        File folder = new File(app.getExternalFilesDir(null) + CommonConstants.SER_RESULTS_OUT_DIRECTORY);
        if (!folder.exists()) {
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // stream fails and the IOException branch reports it.
            folder.mkdirs();
        }
        // Build full path for storing data file
        String fullpath = folder.getPath() + "/" + app.getFilename() + ".ser";

        // Create serialized file
        try (FileOutputStream fileOut = new FileOutputStream(fullpath);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {

            //Before serializing the results object, set flag for clipping check
            int clipTolerance;
            // 44 is used when the key is missing; only 44 and 220 turn clip checking on, any other
            // value turns it off.
            clipTolerance = settings.getInt("CLIP_TOLERANCE", 44);

            if (clipTolerance == 44) {
                app.getResults().setClipCheckOn(true);
            } else if (clipTolerance == 220) {
                app.getResults().setClipCheckOn(true);
            } else {
                app.getResults().setClipCheckOn(false);
            }

            //Before serializing the results object, set flag for AGC check

            int agcCheck = settings.getInt("AGC_CHECK", 1);
            if (agcCheck == 0) {
                app.getResults().setAgcCheckOn(false);
            } else if (agcCheck == 1) {
                app.getResults().setAgcCheckOn(true);
            } else {
                app.getResults().setAgcCheckOn(true);
            }

            //Before serializing the results object, set flag for Measurement mode check

            app.getResults().setMeasurementMode(app.getMeasurementMode());

            // Serializes the whole Results object graph; every object reachable from it must be
            // Serializable, otherwise writeObject throws an IOException and the save reports
            // failure.
            out.writeObject(app.getResults());
            out.close();

            // Marks the results as saved only after the write succeeded.
            app.setSavedResults(true);

            ActivitiesUtils.getInstance().displayToast(activityContext, activityContext.getResources().getText(R.string.saved) + app.getFilename() + "\'", Toast.LENGTH_SHORT);
            return true;

        } catch (IOException i) {
            Log.e(ResultsActivity.class.getName(), i.getLocalizedMessage());
            i.printStackTrace();
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.unable)), Toast.LENGTH_SHORT);
            return false;
        } catch (Exception e) {
            Log.e(ResultsActivity.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.unable)), Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Deserializes the Results object and sets the app Results to the deserialized object.
     *
     * @param filename the full path of the file to be loaded
     * @return true if the filename is loaded correctly; false otherwise
     */

    public boolean deserializeResults(String filename) {

        // Takes a full path, unlike saveResults, which builds its own path from the filename.
        try (FileInputStream fileIn = new FileInputStream(filename);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {

            Results results = (Results) in.readObject();
            // The app's Results is replaced only after reading and casting succeed, so a caught
            // failure leaves the current results untouched.
            app.setResults(results); //I load the deserialized Results into the app Results object
            in.close();

            return true;

        } catch (IOException i) {
            // Missing or corrupt files end here and return false without any message to the user.
            i.printStackTrace();
            return false;
        } catch (ClassNotFoundException c) {
            System.out.println("Results class not found");
            c.printStackTrace();
            return false;
        }
    }

    /**
     * Exports the results as a CSV file, optionally sending it by mail.
     *
     * @return true if the export is executed correctly, false in the opposite case
     */
    public boolean exportCsvResults(Context activityContext, boolean sendByMail) {

        //assess params
        if (settings.getInt(OptionsFragment.VALUES_SEPARATOR, 1) == 0) {
            valueSeparator = ",";
        } else {
            valueSeparator = "\t";
        }
        if (settings.getInt(OptionsFragment.ROWS_SEPARATOR, 1) == 0) {
            rowSeparator = ";";
        } else {
            rowSeparator = "\n";
        }

        // Check if external storage media is available
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) //if no SD card, alert user
        {
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.no_sd)), Toast.LENGTH_SHORT);
            return false;

        } else if ("empty".equals(app.getFilename())) //means no filename was provided
        {
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.no_name_spec)), Toast.LENGTH_SHORT);
            return false;

        } else if ("".equals(app.getFilename()) || "\"".equals(app.getFilename())) //means no filename was provided
        {
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.no_name_spec)), Toast.LENGTH_SHORT);
            return false;
        }

        // Make sure that the external directory exists, create in case it does not exist

        File folder = new File(app.getExternalFilesDir(null) + CommonConstants.CSV_RESULTS_OUT_DIRECTORY);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Create csv file
        try (FileWriter fw = new FileWriter(folder.getPath() + "/" + app.getFilename() + ".csv")) {

            // One entry per measurement position; an empty list makes get(0) throw, which the
            // catch turns into the unable toast and false.
            int nPos = app.getResults().getRes().size();

            // Example: a T20 array of length 11 gives Nfreq 10. The header then has the unfilt.
            // column plus freqs[0..9], and each value row writes indices 0..10, so index 0 sits
            // under unfilt. and index i+1 under freqs[i]. freqs needs at least Nfreq entries and
            // each position's arrays at least Nfreq+1.
            int Nfreq = app.getResults().getRes().get(0).getMeanT20s().length - 1; //-1 because summary band is not included

            Float[] freqs = app.getFreqs();

            // First Row: Mobile-id

            fw.append(activityContext.getResources().getText(R.string.mobile_id) + MyUtils.getDeviceName() + "\n");

            String clipDetectionState;
            if (app.getResults().isClipCheckOn())
                clipDetectionState = "ENABLED";
            else
                clipDetectionState = "DISABLED";

            fw.append(activityContext.getResources().getText(R.string.clip_det_status) + ": " + clipDetectionState + "\n");

            String agcState;
            if (app.getResults().isAgcCheckOn())
                agcState = "ENABLED";
            else
                agcState = "DISABLED";

            fw.append(activityContext.getResources().getText(R.string.agc_det_status) + ": " + agcState + "\n");

            String measureMode;
            // Modes 0 and 1 have labels; any other value writes an empty label.
            if (app.getResults().getMeasurementMode() == 0)
                measureMode = "IMPULSE RECORDING";
            else if (app.getResults().getMeasurementMode() == 1)
                measureMode = "LOG SINE SWEEP";
            else
                measureMode = "";

            fw.append(activityContext.getResources().getText(R.string.measurement_mode) + ": " + measureMode + "\n");

            fw.append("\n");

            //cycle to write data associated to measurement position

            for (int posIdx = 0; posIdx < nPos; posIdx++) {

                // With several positions, index 0 is labelled as the average and indices 1 to 3 as
                // R1 to R3; with a single position, index 0 is R1. Positions past index 3 get no
                // label line.
                if (posIdx == 0 && nPos > 1) {

                    fw.append("'Average' position evaluated values\n\n");
                }
                if (posIdx == 0 && nPos == 1) {

                    fw.append("R1 position evaluated values\n\n");

                }
                if (posIdx == 1 && nPos > 1) {

                    fw.append("R1 position evaluated values\n\n");

                }
                if (posIdx == 2 && nPos > 1) {

                    fw.append("R2 position evaluated values\n\n");

                }
                if (posIdx == 3 && nPos > 1) {

                    fw.append("R3 position evaluated values\n\n");

                }

                // Header row: a label cell, the unfilt. column, then one column per frequency.
                fw.append("Frq.band [Hz]");
                fw.append(valueSeparator);

                // write frequency bands
                fw.append("unfilt.");
                for (int i = 0; i < Nfreq; ++i) {
                    fw.append(valueSeparator + freqs[i]);
                }
                fw.append(rowSeparator);

                // C50 and C80 rows are written only when the running version enables DEFAULT_C50.
                if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.DEFAULT_C50)) {
                    // c50 values
                    fw.append("C50 [dB]"); // first column header

                    float c50;
                    for (int i = 0; i < Nfreq + 1; ++i) {
                        // Rounds through the three-decimal text and parses it back, so the cell
                        // holds the float's own text: 1.23456 becomes 1.235, and 2.0 stays 2.0
                        // rather than 2.000.
                        c50 = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanC50s()[i]));
                        fw.append(valueSeparator + c50);
                    }
                    fw.append(rowSeparator);

                    // c80 values
                    fw.append("C80 [dB]"); // first column header

                    float c80;
                    for (int i = 0; i < Nfreq + 1; ++i) {
                        c80 = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanC80s()[i]));
                        fw.append(valueSeparator + c80);
                    }
                    fw.append(rowSeparator);
                }

                //d50 values
                fw.append("D50 [%]"); // first column header

                float d50;
                for (int i = 0; i < Nfreq + 1; ++i) {
                    // D50 is written for every version, with the same round-and-reparse step.
                    d50 = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanD50s()[i]));
                    fw.append(valueSeparator + d50);
                }
                fw.append(rowSeparator);

                // D80 and EDT rows depend on ACOUSTICAL_PARAM_CHOICE being enabled for the running
                // version.
                if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ACOUSTICAL_PARAM_CHOICE)) {
                    // d80 values
                    fw.append("D80 [%]"); // first column header

                    float d80;
                    for (int i = 0; i < Nfreq + 1; ++i) {
                        d80 = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanD80s()[i]));
                        fw.append(valueSeparator + d80);
                    }
                    fw.append(rowSeparator);

                    // EDT values
                    fw.append("EDT [s]"); // first column header

                    float edt;
                    for (int i = 0; i < Nfreq + 1; ++i) {
                        edt = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanEDTs()[i]));
                        fw.append(valueSeparator + edt);
                    }
                    fw.append(rowSeparator);
                }

                // t20 values
                fw.append("T20 [s]"); // first column header

                float val;
                for (int i = 0; i < Nfreq + 1; ++i) {
                    val = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanT20s()[i]));
                    fw.append(valueSeparator + val);
                }
                fw.append(rowSeparator);

                // t30 values
                fw.append("T30 [s]"); // first column header


                for (int i = 0; i < Nfreq + 1; ++i) {
                    val = new Float(formatter.format(app.getResults().getRes().get(posIdx).getMeanT30s()[i]));
                    fw.append(valueSeparator + val);
                }
                fw.append(rowSeparator);

                // add Tmid value
                fw.append("T_mid [s]");

                // T_mid is one value per position, so this row has a single cell instead of
                // Nfreq+1.
                val = new Float(formatter.format(app.getResults().getRes().get(posIdx).getTMid()));
                fw.append(valueSeparator + val);
                fw.append(rowSeparator);

                //----number of valid handclaps for current measurement position

                fw.append("#valid events"); // first column header
                // Written as is, without the decimal formatting used for measured values.
                fw.append(valueSeparator + app.getResults().getRes().get(posIdx).getTotalNumberOfHandclaps());
                fw.append(rowSeparator);

                //----EDT valid measurement

                fw.append("#valid_EDT");

                int validCount;
                for (int i = 0; i < Nfreq + 1; ++i) {
                    // Validation counts are converted with intValue(), one per band including
                    // index 0.
                    validCount = app.getResults().getRes().get(posIdx).getEDTvalidations()[i].intValue();
                    fw.append(valueSeparator + validCount);
                }
                fw.append(rowSeparator);

                //----T20 valid measurement

                fw.append("#valid_T20");

                for (int i = 0; i < Nfreq + 1; ++i) {
                    validCount = app.getResults().getRes().get(posIdx).getT20validations()[i].intValue();
                    fw.append(valueSeparator + validCount);
                }
                fw.append(rowSeparator);

                //----T30 valid measurement

                fw.append("#valid_T30");

                for (int i = 0; i < Nfreq + 1; ++i) {
                    validCount = app.getResults().getRes().get(posIdx).getT30validations()[i].intValue();
                    fw.append(valueSeparator + validCount);
                }

                fw.append(rowSeparator);
                // Blank lines separate positions; they are literal newlines whatever the row
                // separator.
                fw.append("\n\n");

            }

            // Closed before mailing so the attachment is complete when the mail helper reads it;
            // the later close by try-with-resources has no further effect.
            fw.close();

            // Either mails the file or confirms the export with a toast; without an exception both
            // paths return true.
            if (sendByMail) {

                // send mail with csv file attached

                this.sendMeasuredParamViaMail(activityContext, app.getFilename());

            } else {


                ActivitiesUtils.getInstance().displayToast(activityContext, activityContext.getResources().getText(R.string.exported) + app.getFilename() + ".csv\'", Toast.LENGTH_SHORT);
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            ActivitiesUtils.getInstance().displayToast(activityContext, String.valueOf(activityContext.getResources().getText(R.string.unable)), Toast.LENGTH_SHORT);
            return false;
        }
    }

    private void sendMeasuredParamViaMail(Context context, String filename) {

        // Rebuilds the path exportCsvResults wrote to, so the folder constant and file naming must
        // stay in step with it.
        String path = MyApplication.getContext().getExternalFilesDir(null) + CommonConstants.CSV_RESULTS_OUT_DIRECTORY + "/" + filename + ".csv";
        // Arguments in order: context, a subject built from the version placeholder, a recipient
        // array holding one empty string, a body ending in the file name, and the attachment path.
        ActivitiesUtils.getInstance().sendMail(context,

                ActivitiesUtils.getInstance().adaptStringToAppVersion(CommonConstants.APP_VERSION_PLACEHOLDER) + ": " + "Results",

                new String[]{""},
                ActivitiesUtils.getInstance().adaptStringToAppVersion(context.getResources().getString(R.string.mail)) + filename + ".csv",
                path);

    }

    /**
     * Judges intelligibility from the C50 values of the first position, which is the average when
     * several positions exist.
     */
    public boolean isIntellegibilityOk(Context activityContext) {

        float bilanciamento;

        // With fewer than 10 entries the value at index 3 is used, which needs at least 4 entries;
        // otherwise the mean of indices 7, 8 and 9.
        if (app.getResults().getRes().get(0).getMeanC50s().length < 10) {

            bilanciamento = app.getResults().getRes().get(0).getMeanC50s()[3];
        } else {
            bilanciamento = (app.getResults().getRes().get(0).getMeanC50s()[7] + app.getResults().getRes().get(0).getMeanC50s()[8]
                    + app.getResults().getRes().get(0).getMeanC50s()[9]) / 3;
        }

        // The purpose is compared with the localized resource text, so it matches only when the
        // stored purpose equals that string in the current locale.
        if (wizardService.getRoom().getRoomPurposeSelected().getPurposeForPurposeList().equals(activityContext.getResources().getString(R.string.sportivo_uni11367))) {

            // Example: C50 values 1.0, -1.0 and -3.0 at indices 7 to 9 average -1.0, which passes
            // here (limit -2) but fails for any other purpose.
            if (bilanciamento < -2) {

                return false;
            }

        }

        else {

            // Other purposes fail on any negative value; exactly 0 still passes.
            if (bilanciamento < 0) {

                return false;
            }
        }

        return true;

    }
}
