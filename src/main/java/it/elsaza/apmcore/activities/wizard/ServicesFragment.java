/*
 * Builds the wizard's services page: onCreateView inflates the layout, reads the current room from
 * the wizard service and, depending on whether the additional-advices feature is enabled for the
 * app version, either shows volume and purpose advices with editable width and length boxes or
 * hides them behind a purchase prompt and link. Edits to those boxes update the width and length
 * fields, push them to the wizard service through onAdditionalRoomFieldChanged, and then query the
 * advices service to pick one advanced hint. Below that, the service labels, the website link, the
 * mail link and the phone link hand off to ActivitiesUtils or to a service dialog.
 * extendedServiceAlert and sendMail are shared by the labels and the dialog buttons.
 */
package it.elsaza.apmcore.activities.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepository;
import it.elsaza.apmcore.common.repositories.VersionSpecificFeaturesRepositoryImpl;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;
import it.elsaza.apmcore.common.utils.VersionSpecificFeatures;
import it.elsaza.apmcore.wizard.repositories.RoomRepository;
import it.elsaza.apmcore.wizard.services.AdvicesService;
import it.elsaza.apmcore.wizard.services.AdvicesServiceImpl;
import it.elsaza.apmcore.wizard.services.WizardService;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class ServicesFragment extends Fragment {

    RoomInfoFragment.OnFieldChangedListener mListener;

    @Override
    public void onAttach(Context activity) {
        // Runs before super.onAttach, so a host that is not an AppCompatActivity is rejected with
        // IllegalStateException before the fragment attaches.
        if (!(activity instanceof AppCompatActivity)) {
            throw new IllegalStateException(
                    getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
        }
        super.onAttach(activity);
    }

    private WizardService wizardService;
    private VersionSpecificFeaturesRepository versionSpecificFeaturesRepository;
    private AdvicesService advicesService;
    private EditText editLength;
    private EditText editWidth;
    private TextView advanced1Text;
    private TextView supCurveText;
    /**
     * Measurement unit read from preferences, defaulting to 0 when unset; only the value 1
     * switches labels and prefills to feet, and it is read only when the additional-advices
     * feature is on.
     */
    private int mesUnit;
    /**
     * Latest width and length in the displayed unit: seeded from the stored room sizes, then
     * overwritten by each parsable keystroke and passed to the wizard service as they stand.
     */
    private float width;
    private float length;
    private TextView roomVolText;
    private TextView roomUseText;
    private TextView servizio1Text;
    private TextView servizio2Text;
    private TextView servizio3Text;
    private TextView servizio4Text;
    private TextView servizio5Text;
    private MyApplication app;
    private RoomRepository stanza;
    private SharedPreferences settings;
    /**
     * Kept so onAdditionalRoomFieldChanged can look up the advanced hint view after onCreateView
     * has returned.
     */
    private View view;
    /**
     * Holds the last dialog built by extendedServiceAlert; each call replaces it.
     */
    AlertDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Services come from getInstance rather than from fragment arguments, so the room shown
        // here is whatever the wizard service currently holds.
        wizardService = WizardServiceImpl.getInstance();
        versionSpecificFeaturesRepository = VersionSpecificFeaturesRepositoryImpl.getInstance();
        advicesService = AdvicesServiceImpl.getInstance();
        // One format with at most two decimals and no trailing zeros is reused for both prefills;
        // the branches below set ceiling rounding and default-locale symbols on it before
        // formatting.
        final DecimalFormat df = new DecimalFormat("0.##");

        app = (MyApplication) MyApplication.getContext();

        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        view = inflater.inflate(R.layout.fragment_wizard_services,
                container, false);

        // The measurement unit is read from this preferences file.
        settings = MyApplication.getContext().getSharedPreferences(
                "T60PrefsFile", Context.MODE_PRIVATE);

        stanza = wizardService.getRoom();

        Typeface fontregular = MyApplication.getFontregular();

        supCurveText = (TextView) view.findViewById(R.id.supCurve_text);
        supCurveText.setTypeface(fontregular);
        roomVolText = (TextView) view.findViewById(R.id.roomVol_text);
        roomVolText.setTypeface(fontregular);
        roomUseText = (TextView) view.findViewById(R.id.roomUse_text);
        roomUseText.setTypeface(fontregular);

        final TextView textView_width = (TextView) view
                .findViewById(R.id.textView_width);
        textView_width.setTypeface(fontregular);

        final TextView textView_length = (TextView) view
                .findViewById(R.id.textView_length);
        textView_length.setTypeface(fontregular);
        final TextView m1 = (TextView) view.findViewById(R.id.metri1);
        final TextView m2 = (TextView) view.findViewById(R.id.metri2);

        editWidth = (EditText) view.findViewById(R.id.editText_width);
        editWidth.setTypeface(fontregular);
        editLength = (EditText) view.findViewById(R.id.editText_length);
        editLength.setTypeface(fontregular);

        /*
           Advices code block
         */

        if (versionSpecificFeaturesRepository.isFeatureEnabledForAppVersion(VersionSpecificFeatures.ADDITIONAL_WIZARD_ADVICES)) {

        /*
            General advices about the room volume and purpose.
         */
            mesUnit = settings.getInt("MEASUREMENT_UNIT", 0);
            // Unit 1 means feet: only the labels and the prefilled numbers are converted here,
            // while the listeners pass the typed value on unchanged, and the service converts it.
            if (mesUnit == 1) {
                m1.setText("ft");
                m2.setText("ft");
            }

            // At most one volume advice is shown: a too-small volume wins, and only otherwise does
            // the high-volume special-purpose case show both the big-volume and the
            // special-purpose notes.
            if (advicesService.isVolumeTooSmall()) {
                roomVolText.setText(getResources().getString(R.string.smallVol));
                roomVolText.setVisibility(View.VISIBLE);

            } else if (!advicesService.isVolumeTooSmall() && advicesService.isPurposeSpecialWithHighVolume()) {
                roomVolText.setText(getResources().getString(R.string.bigVol));
                roomVolText.setVisibility(View.VISIBLE);
                roomUseText.setText(getResources().getString(R.string.specialPurpose));
                roomUseText.setVisibility(View.VISIBLE);
            }

            // Checked independently of the volume advices, so a music purpose shows the
            // special-purpose note even when the volume is too small; it uses the same text as the
            // high-volume case.
            if (advicesService.isMusicActivityPurpose()) {
                roomUseText.setText(getResources().getString(R.string.specialPurpose));
                roomUseText.setVisibility(View.VISIBLE);
            }

        /*
            Advices:
            Prefill width and length in the selected unit; any change triggers the advanced advices.
         */

            // The stored sizes in the unit shown, so that editing only one box keeps the other.
            width = wizardService.getRoom().getWidth() * (mesUnit == 1 ? 3.2808f : 1);
            length = wizardService.getRoom().getLength() * (mesUnit == 1 ? 3.2808f : 1);
            // A stored width of 0 leaves the box empty rather than showing 0; the prefill happens
            // before the text watcher is attached below, so it does not trigger
            // onAdditionalRoomFieldChanged.
            if (wizardService.getRoom().getWidth() != 0) {

            /*
                imperial
             */

                if (mesUnit == 1) {
                    df.setRoundingMode(RoundingMode.CEILING);
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    df.setDecimalFormatSymbols(decimalFormatSymbols);
                    // Example: 4 m becomes 4 × 3.2808 = 13.1232 ft, which CEILING rounding at two
                    // decimals shows as 13.13; replacing commas keeps the text parsable by
                    // Float.valueOf in locales whose decimal separator is a comma.
                    editWidth.setText(String.valueOf(df.format(wizardService.getRoom().getWidth() * 3.2808).replace(',', '.')));
                } else {
            /*
                metric
             */

                    df.setRoundingMode(RoundingMode.CEILING);
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    df.setDecimalFormatSymbols(decimalFormatSymbols);
                    // Metric example: a stored 3.451 m is shown as 3.46, since CEILING rounds any
                    // extra fraction up.
                    editWidth.setText(String.valueOf(df.format(wizardService.getRoom().getWidth()).replace(',', '.')));
                }
            }

            // Attached only after the prefill above, so only later text changes, such as user
            // edits, reach it.
            editWidth.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    try {
                        // Empty or non-numeric text, such as a cleared box, makes Float.valueOf
                        // throw; the exception is printed, width keeps its previous value and the
                        // advices are not refreshed for that change.
                        width = Float.valueOf(s.toString());
                        onAdditionalRoomFieldChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same rule as the width: a stored length of 0 leaves the box empty, and the prefill
            // precedes the watcher, so it fires no update.
            if (wizardService.getRoom().getLength() != 0) {
            /*
                imperial
             */
                if (mesUnit == 1) {
                    df.setRoundingMode(RoundingMode.CEILING);
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    df.setDecimalFormatSymbols(decimalFormatSymbols);
                    editLength.setText(String.valueOf(df.format(wizardService.getRoom().getLength() * 3.2808).replace(',', '.')));
                } else {

             /*
              metric
             */

                    df.setRoundingMode(RoundingMode.CEILING);
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
                    df.setDecimalFormatSymbols(decimalFormatSymbols);
                    editLength.setText(String.valueOf(df.format(wizardService.getRoom().getLength()).replace(',', '.')));
                }
            }

            editLength.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    try {
                        // Mirrors the width watcher: only text that parses as a float updates
                        // length and refreshes the advices.
                        length = Float.valueOf(s.toString());
                        onAdditionalRoomFieldChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Without the feature, the box is retitled, the curve text becomes a purchase prompt,
            // a link to the tool's site is shown, and the advice views and both size boxes are
            // hidden; no watchers are attached, so onAdditionalRoomFieldChanged is never reached.
            TextView title = (TextView) view.findViewById(R.id.textView_basic_advices);
            title.setText(getResources().getString(R.string.titolo_advices_box));

            supCurveText.setText(getResources().getString(R.string.buyAPM));

            TextView apmsweep = (TextView) view.findViewById(R.id.apmsweep);
            apmsweep.setVisibility(View.VISIBLE);
            apmsweep.setTypeface(fontregular);
            apmsweep.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    //Go to APM Tool page
                    ActivitiesUtils.getInstance().visitWebsite(getActivity(), getResources().getString(R.string.apmsweep_site));
                }
            });

            FrameLayout frameAdvanced = (FrameLayout) view.findViewById(R.id.frame_advanced_advices);
            frameAdvanced.setVisibility(View.GONE);

            TextView altriConsigli = (TextView) view.findViewById(R.id.textView_altri_consigli);
            altriConsigli.setVisibility(View.GONE);

            RelativeLayout frag1 = (RelativeLayout) view.findViewById(R.id.wiz_services_frag_1);
            frag1.setVisibility(View.GONE);
            RelativeLayout frag2 = (RelativeLayout) view.findViewById(R.id.wiz_services_frag_2);
            frag2.setVisibility(View.GONE);

            roomVolText.setVisibility(View.GONE);
            roomUseText.setVisibility(View.GONE);
            editWidth.setVisibility(View.GONE);
            editLength.setVisibility(View.GONE);

        }
        /**
         * Our Services
         */

        servizio1Text = (TextView) view.findViewById(R.id.textView_servizio1);
        servizio1Text.setTypeface(fontregular);

        // Each service label opens extendedServiceAlert with its title and long description; only
        // the first description passes through adaptStringToAppVersion.
        servizio1Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //show extended service description
                extendedServiceAlert(getResources().getString(R.string.servizio1), ActivitiesUtils.getInstance().adaptStringToAppVersion(getResources().getString(R.string.servizio1Ext)));
            }
        });

        servizio2Text = (TextView) view.findViewById(R.id.textView_servizio2);
        servizio2Text.setTypeface(fontregular);

        servizio2Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String servizio = getResources().getString(R.string.servizio2);
                //show extended service description
                extendedServiceAlert(servizio, getResources().getString(R.string.servizio2Ext));
            }
        });

        servizio3Text = (TextView) view.findViewById(R.id.textView_servizio3);
        servizio3Text.setTypeface(fontregular);

        servizio3Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String servizio = getResources().getString(R.string.servizio3);
                //show extended service description
                extendedServiceAlert(servizio, getResources().getString(R.string.servizio3Ext));
            }
        });

        servizio4Text = (TextView) view.findViewById(R.id.textView_servizio4);
        servizio4Text.setTypeface(fontregular);

        servizio4Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String servizio = getResources().getString(R.string.servizio4);
                //show extended service description
                extendedServiceAlert(servizio, getResources().getString(R.string.servizio4Ext));
            }
        });

        servizio5Text = (TextView) view.findViewById(R.id.textView_servizio5);
        servizio5Text.setTypeface(fontregular);

        servizio5Text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String servizio = getResources().getString(R.string.servizio5);
                //show extended service description
                extendedServiceAlert(servizio, getResources().getString(R.string.servizio5Ext));
            }
        });

        //visit web site
        final TextView linkSito = (TextView) view.findViewById(R.id.line8);
        linkSito.setTypeface(fontregular);

        // Opens the services page address from resources through ActivitiesUtils.visitWebsite with
        // the host activity.
        linkSito.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Go to services page
                ActivitiesUtils.getInstance().visitWebsite(getActivity(), getResources().getString(R.string.servizi_sito));
            }
        });

        //Send mail
        final TextView linkMail = (TextView) view.findViewById(R.id.line6);
        linkMail.setTypeface(fontregular);
        // Uses the same sendMail helper as the neutral button of the service dialogs.
        linkMail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //send mail intent
                sendMail();
            }
        });

        //Call phone number.
        final TextView linkTel = (TextView) view.findViewById(R.id.line9);
        linkTel.setTypeface(fontregular);
        // Delegates straight to ActivitiesUtils.callPhoneNumber; the negative button of the
        // service dialogs makes the same call.
        linkTel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //show call dialog
                ActivitiesUtils.getInstance().callPhoneNumber(getActivity());
            }
        });

        return view;
    }

    /**
     * Pushes the current width and length to the wizard service, then recomputes the single
     * advanced hint. Any exception from onAdditionalInfoInserted is swallowed, so the advice
     * checks still run against whatever room state the service holds. The hint view is looked up
     * again on every call through the stored root view.
     */
    private void onAdditionalRoomFieldChanged() {
        try {
            wizardService.onAdditionalInfoInserted(width, length);
        } catch (Exception e) {
        }
        advanced1Text = (TextView) view.findViewById(R.id.advanced1_text);

        // Tests the typed fields, not the stored room, so a box reading 0 hides the hint; for
        // example, width 5 and length 0 end in the else branch and hide advanced1Text.
        if (length != 0 && width != 0) {
            float height = wizardService.getRoom().getHeight();
            float length = wizardService.getRoom().getLength();
            float width = wizardService.getRoom().getWidth();
            String purpose = wizardService.getRoom().getRoomPurposeSelected()
                    .getPurposeForPurposeList();

            //advanced advices handling.


            if (advicesService.isBigPrivateOffice()) {
                advanced1Text.setText(R.string.divisori);
                advicesService.addAdvices(advanced1Text.getText().toString());
                advanced1Text.setVisibility(View.VISIBLE);

            } else if (advicesService.isCounterCeilingSufficient()) {
                advanced1Text.setText(R.string.oKControsof);
                advicesService.addAdvices(advanced1Text.getText().toString());
                advanced1Text.setVisibility(View.VISIBLE);
            } else if (advicesService.isWallCorrectionNecessary()) {
                advanced1Text.setText(R.string.ControsoffInsuff);
                advicesService.addAdvices(advanced1Text.getText().toString());
                advanced1Text.setVisibility(View.VISIBLE);
            } else {
                advanced1Text.setText(R.string.no_advanced_hint);
                advanced1Text.setVisibility(View.VISIBLE);
            }
        } else {
            advanced1Text.setVisibility(View.GONE);
        }
    }

    /**
     * Vibrates for 60 ms, then shows a dialog titled headLine with line1 as its message and three
     * buttons: the positive one cancels the dialog, the negative one calls the phone number and
     * the neutral one starts the mail.
     */
    public void extendedServiceAlert(String headLine, String line1) {
        // The vibrator is taken from the application context rather than from the host activity.
        Vibrator v = (Vibrator) MyApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(60);

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        builder.setIcon(R.drawable.dialog_icon);
        builder.setMessage(line1)
                .setTitle(headLine);
        builder.setPositiveButton(R.string.oKcontinue,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        builder.setNegativeButton(getResources().getString(R.string.chiama_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ActivitiesUtils.getInstance().callPhoneNumber(getActivity());
                    }
                });

        builder.setNeutralButton(getResources().getString(R.string.mail_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        sendMail();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts a mail through ActivitiesUtils with the subject string adapted to the app version and
     * a one-element recipient array read from resources; the last two arguments are passed as an
     * empty string and null.
     */
    private void sendMail() {
        ActivitiesUtils.getInstance().sendMail(getActivity(),
                ActivitiesUtils.getInstance()
                        .adaptStringToAppVersion(getResources()
                                .getString(R.string.subject)),
                new String[]{getResources().getString(R.string.mail_apmtool_elsaza)}, "", null);

    }

}
