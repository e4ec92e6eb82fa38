/*
 * Builds the results options screen. It inflates the layout, applies the regular font to its
 * labels and controls, and fills the controls from shared application state. The filename box
 * writes every edit back to the application object. The position radio buttons shown depend on how
 * many results entries the application holds, and the two separator choices are restored from
 * private shared preferences. The save and export buttons pass the hosting activity to the results
 * service, and export also passes whether the email box is ticked.
 */
package it.elsaza.apmcore.activities.results;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.services.ResultsService;
import it.elsaza.apmcore.common.services.ResultsServiceImpl;
import it.elsaza.apmcore.common.utils.MyApplication;

public class OptionsFragment extends Fragment {

    /**
     * Preference keys for the stored separator indexes. A value of 0 selects colon (values) or
     * semicolon (rows); any other value selects tab or return.
     */
    public static final String VALUES_SEPARATOR = "VAL_SEP";
    public static final String ROWS_SEPARATOR = "ROW_SEP";
    private ResultsService resultsService;

    private EditText filename;
    private RadioButton one;
    private RadioButton two;
    private RadioButton thr;
    private RadioButton fou;

    private RadioButton colon;
    private RadioButton tab;
    private RadioButton semicolon;
    private RadioButton ret;

    private Button saveMeasure;
    private Button exportCsv;

    private MyApplication app;
    /**
     * Read once per view creation from the application's results list, so later changes to that
     * list only show after the view is rebuilt.
     */
    private int numberOfPositions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fview = inflater.inflate(R.layout.fragment_results_opt, container, false);
        resultsService = ResultsServiceImpl.getInstance();

        // The cast assumes the context returned is the MyApplication instance; any other context
        // type throws ClassCastException here.
        this.app = (MyApplication) MyApplication.getContext();
        this.numberOfPositions = app.getResults().getRes().size();

        Typeface tf = MyApplication.getFontregular();

        TextView t_save = fview.findViewById(R.id.textView_Save);
        t_save.setTypeface(tf);

        filename = fview.findViewById(R.id.editText_savedfilename);
        filename.setTypeface(tf);
        TextView t_singlePosition = fview.findViewById(R.id.textView_PositionChoice);
        t_singlePosition.setTypeface(tf);
        TextView t_separator = fview.findViewById(R.id.textView_SeparatorChoice);
        t_separator.setTypeface(tf);
        TextView t_valuesSep = fview.findViewById(R.id.textView_valuesSeparator);
        t_valuesSep.setTypeface(tf);
        TextView t_rowsSep = fview.findViewById(R.id.textView_rowsSeparator);
        t_rowsSep.setTypeface(tf);

        saveMeasure = fview.findViewById(R.id.button_saveResults);
        exportCsv = fview.findViewById(R.id.button_exportResults);

        filename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This also runs for the programmatic setText below, because the listener is
                // attached first, so restoring a name writes the same value back to the
                // application.
                app.setFilename(filename.getText().toString());
            }
        });


        one=fview.findViewById(R.id.pos_one);
        one.setTypeface(tf);


        two=fview.findViewById(R.id.pos_two);
        two.setTypeface(tf);
        thr=fview.findViewById(R.id.pos_thr);
        thr.setTypeface(tf);
        fou=fview.findViewById(R.id.pos_fou);
        fou.setTypeface(tf);


        // All four buttons start hidden and disabled so that only the switch branch below reveals
        // the ones it needs.
        one.setEnabled(false);
        one.setVisibility(RadioButton.INVISIBLE);
        two.setEnabled(false);
        two.setVisibility(RadioButton.INVISIBLE);
        thr.setEnabled(false);
        thr.setVisibility(RadioButton.INVISIBLE);
        fou.setEnabled(false);
        fou.setVisibility(RadioButton.INVISIBLE);


        // For example, with 3 entries, one is checked and gets text_pos_mean, two and thr get
        // text_pos_one and text_pos_two, and fou is removed. Counts of 0, 2 or above 4 take the
        // default branch.
        switch (numberOfPositions) {
            // Removing the unused buttons from their parent frees their space, which INVISIBLE
            // alone would not. The cast requires that parent to be a ViewManager.
            case 1:
                one.setEnabled(true);
                one.setVisibility(RadioButton.VISIBLE);
                one.setChecked(true);
                ((ViewManager)one.getParent()).removeView(two);
                ((ViewManager)one.getParent()).removeView(thr);
                ((ViewManager)one.getParent()).removeView(fou);
                break;

            case 3:
                one.setEnabled(true);
                one.setVisibility(RadioButton.VISIBLE);
                one.setChecked(true);
                one.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_mean)));
                two.setEnabled(true);
                two.setVisibility(RadioButton.VISIBLE);
                two.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_one)));
                thr.setEnabled(true);
                thr.setVisibility(RadioButton.VISIBLE);
                thr.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_two)));
                ((ViewManager)one.getParent()).removeView(fou);
                break;

            // All four buttons stay and are relabelled, with one still checked by default.
            case 4:
                one.setEnabled(true);
                one.setVisibility(RadioButton.VISIBLE);
                one.setChecked(true);
                one.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_mean)));
                two.setEnabled(true);
                two.setVisibility(RadioButton.VISIBLE);
                two.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_one)));
                thr.setEnabled(true);
                thr.setVisibility(RadioButton.VISIBLE);
                thr.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_two)));
                fou.setEnabled(true);
                fou.setVisibility(RadioButton.VISIBLE);
                fou.setText(String.valueOf(MyApplication.getContext().getResources().getText(R.string.text_pos_thr)));
                break;

            // Same layout as a single entry, so 0 or 2 entries show one checked button.
            default:
                one.setEnabled(true);
                one.setVisibility(RadioButton.VISIBLE);
                one.setChecked(true);
                ((ViewManager)one.getParent()).removeView(two);
                ((ViewManager)one.getParent()).removeView(thr);
                ((ViewManager)one.getParent()).removeView(fou);
                break;
        }

        String name = (app.getFilename());

        // "empty" marks that no name is stored, and the box is then left blank. A null stored name
        // would throw here, because equals is called on it.
        if (!name.equals("empty"))
            filename.setText(name);

        colon = fview.findViewById(R.id.colon);
        colon.setTypeface(tf);
        tab = fview.findViewById(R.id.tab);
        tab.setTypeface(tf);
        semicolon = fview.findViewById(R.id.semicolon);
        semicolon.setTypeface(tf);
        ret = fview.findViewById(R.id.ret);
        ret.setTypeface(tf);

        // Listening to button event
        saveMeasure.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                resultsService.saveResults(getActivity());
            }
        });

        // Declared final so the export listener can read the box's state when clicked, not its
        // state at creation.
        final CheckBox sendMail = fview.findViewById(R.id.chkSendEmail);
        sendMail.setTypeface(tf);

        exportCsv = (Button) fview.findViewById(R.id.button_exportResults);
        exportCsv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            resultsService.exportCsvResults(getActivity(), sendMail.isChecked());
            }
        });

        //REMEMBER: 1 dp != 1 px
        //LDPI: Approximately 120dpi
        //MDPI: Approximately 160dpi
        //HDPI: Approximately 240dpi
        //XHDPI: Approximately 320dpi
        float scaleFactor = getResources().getDisplayMetrics().density;

        // Density exactly 2 falls in this branch. For example, at density 1.5 the left padding
        // shrinks by (int)(12*1.5+0.5) = 18 px; the +0.5 rounds to the nearest pixel.
        if (scaleFactor >= 1 && scaleFactor <= 2) {
            sendMail.setPadding((sendMail.getPaddingLeft() - (int) (12 * scaleFactor+0.5f)), sendMail.getPaddingTop(), sendMail.getPaddingRight(), sendMail.getPaddingBottom());

        } else if (scaleFactor > 2 && scaleFactor < 3) {
            // At density 2.5, (int)(6*2.5+0.5) = 15 px is subtracted.
            sendMail.setPadding((sendMail.getPaddingLeft() - (int) (6 * scaleFactor+0.5f)), sendMail.getPaddingTop(), sendMail.getPaddingRight(), sendMail.getPaddingBottom());

        } else  {
            // Reached for densities of 3 or more and below 1. At density 3, (int)(3*3+1) = 10 px
            // is added rather than subtracted.
            sendMail.setPadding((sendMail.getPaddingLeft() + (int) (3 * scaleFactor+1f)), sendMail.getPaddingTop(), sendMail.getPaddingRight(), sendMail.getPaddingBottom());
        }

        // restore the saved values and rows separator choices
        SharedPreferences sp = getActivity().getSharedPreferences("T60PrefsFile", Context.MODE_PRIVATE);

        // When the key is absent, the default of 1 preselects tab. This method only reads the key;
        // nothing here writes it.
        int valSep = sp.getInt(VALUES_SEPARATOR, 1);

        if (valSep == 0)
            colon.setChecked(true);
        else
            tab.setChecked(true);

        // When the key is absent, the default of 1 preselects return, matching the values
        // separator's first-run behaviour.
        int rowSep = sp.getInt(ROWS_SEPARATOR, 1);

        if (rowSep == 0)
            semicolon.setChecked(true);
        else
            ret.setChecked(true);

        // The returned view already has its listeners attached and its restored choices set.
        return fview;
    }

}
