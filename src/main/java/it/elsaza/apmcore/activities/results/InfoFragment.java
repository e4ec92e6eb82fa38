/*
 * Shows the static information page of the results screen and sets the application's regular
 * typeface on each text block. The info4 text opens the site address from the string resources
 * through visitWebsite. That method hands the address to any app that handles a view intent and
 * shows a toast when no app does.
 */
package it.elsaza.apmcore.activities.results;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.common.utils.ActivitiesUtils;
import it.elsaza.apmcore.common.utils.MyApplication;

public class InfoFragment extends Fragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        view = inflater.inflate(R.layout.fragment_results_info, container, false);

        // Each id looked up here must exist in fragment_results_info, otherwise setTypeface is
        // called on null.
        TextView t0 = view.findViewById(R.id.info0);
        t0.setTypeface(MyApplication.getFontregular());

        TextView t4 = view.findViewById(R.id.info4);
        t4.setTypeface(MyApplication.getFontregular());
        t4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                visitWebsite(getResources().getString(R.string.apmsweep_site));
            }
        });

        TextView t5 = view.findViewById(R.id.info5);
        t5.setTypeface(MyApplication.getFontregular());
        TextView t6 = view.findViewById(R.id.info6);
        t6.setTypeface(MyApplication.getFontregular());
        TextView t7 = view.findViewById(R.id.info7);
        t7.setTypeface(MyApplication.getFontregular());
        TextView t8 = view.findViewById(R.id.info8);
        t8.setTypeface(MyApplication.getFontregular());
        TextView t9 = view.findViewById(R.id.info9);
        t9.setTypeface(MyApplication.getFontregular());
        TextView t10 = view.findViewById(R.id.info10);
        t10.setTypeface(MyApplication.getFontregular());
        TextView t11 = view.findViewById(R.id.info11);
        t11.setTypeface(MyApplication.getFontregular());

        return view;
    }

    /**
     *  Opens the given URL in a browser
     */
    public void visitWebsite(String myUrl){
        // ACTION_VIEW lets the system pick the handling app; with none installed startActivity
        // throws ActivityNotFoundException, which is turned into a short toast instead of a crash.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(myUrl)));
        } catch (ActivityNotFoundException anfe) {
            ActivitiesUtils.getInstance().displayToast(MyApplication.getContext(),
                    String.valueOf(getResources().getText(R.string.no_browser_found)), Toast.LENGTH_SHORT);
        }
    }

}
