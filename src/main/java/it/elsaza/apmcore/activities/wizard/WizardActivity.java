/*
 * Hosts four wizard pages in a ViewPager tied to action-bar tabs through
 * ResultsActivity.TabsAdapter, in the order ROOM, SOLUTION, SERVICES, REPORT. As
 * RoomInfoFragment's field listener, it reacts to room edits by reading the room held by the
 * WizardServiceImpl singleton. It then pushes the volume and the design choice into whichever of
 * those pages exist, finding them by class among the fragment manager's fragments.
 */
package it.elsaza.apmcore.activities.wizard;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import it.elsaza.apmcore.R;
import it.elsaza.apmcore.activities.results.ResultsActivity;
import it.elsaza.apmcore.wizard.services.WizardServiceImpl;

import java.text.DecimalFormat;

/**
 * Room correction wizard: room info, proposed solution, services and report, shown as tabs.
 */
public class WizardActivity extends AppCompatActivity implements RoomInfoFragment.OnFieldChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        setContentView(viewPager);

        final ActionBar bar = getSupportActionBar();
        // Tabs navigation mode is what makes the tabs added below appear in the bar.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ResultsActivity.TabsAdapter tabsAdapter = new ResultsActivity.TabsAdapter(this, viewPager);
        tabsAdapter.addTab(bar.newTab().setText("ROOM"), RoomInfoFragment.class, null);
        tabsAdapter.addTab(bar.newTab().setText("SOLUTION"), ProposedSolutionFragment.class, null);
        tabsAdapter.addTab(bar.newTab().setText("SERVICES"), ServicesFragment.class, null);
        tabsAdapter.addTab(bar.newTab().setText("REPORT"), ReportWizardFragment.class, null);
    }

    /**
     * Shows the room's volume on the room info page, and the design choice on the solution page
     * once the perimeter is known.
     */
    @Override
    public void onWizardRoomInfosFieldChanged() {
        RoomInfoFragment roomInfo = findPage(RoomInfoFragment.class);
        // Either page may be absent or have no view yet, since a pager builds its pages as needed;
        // such a page is left untouched.
        if (roomInfo != null && roomInfo.getView() != null) {
            TextView volume = (TextView) roomInfo.getView().findViewById(R.id.textView_volume_calcolato);
            // "0.##" keeps at most two decimals and drops trailing zeros, so 37.456 shows as
            // "37.46" and 40.0 as "40".
            volume.setText(new DecimalFormat("0.##").format(WizardServiceImpl.getInstance().getRoom().getVolume()));
        }
        ProposedSolutionFragment solution = findPage(ProposedSolutionFragment.class);
        if (solution != null && solution.getView() != null)
            solution.allowDesignChoice();
    }

    /**
     * The solution page stores its choices itself.
     */
    @Override
    public void onWizardProposedSolutionFieldChanged() {
    }

    /**
     * Returns the first attached fragment of that class, or null when there is none.
     */
    private <T extends Fragment> T findPage(Class<T> pageClass) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment))
                return pageClass.cast(fragment);
        }
        return null;
    }
}
