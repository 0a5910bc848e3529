/*
 * Shows a static help screen inside ActivityMain. onCreateView inflates the layout, turns on the
 * options menu and calls initialize. initialize first sets the host's toolbar, search box,
 * floating button menu and bottom bar for a plain page, then fills each section's title and body
 * from string resources. The overview body carries one clickable phrase that opens ActivityNote on
 * a bundled file. The fragment must be hosted by ActivityMain, since initialize casts the activity
 * to it.
 */
package scd.lcexpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class FragmentInfo extends Fragment {

    private SharedPreferences mPrefs;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With readAgain false, the settings defaults are only applied if they have never been
        // applied before, so saved choices are left as they are.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_settings, false);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mRootView = inflater.inflate(R.layout.fragment_info, container, false);
        // Without this call, onCreateOptionsMenu below is not invoked for this fragment.
        setHasOptionsMenu(true);
        initialize();
        return mRootView;
    }

    public void initialize() {
        // A host that is not ActivityMain throws ClassCastException here.
        ActivityMain parent = ((ActivityMain) getActivity());
        parent.setTitle(getResources().getString(R.string.info_title));
        parent.expandToolbar();
        parent.hideSearchbox();
        parent.collapseFabMenu();
        parent.hideFabMenu();
        parent.hideBottomBar();
        parent.allowToolbarScroll(false);

        // Overview
        ((TextView) mRootView.findViewById(R.id.info_tvoverview_title)).setText(
                getResources().getString(R.string.info_overview_title));

        CustomTextView linkTextView = mRootView.findViewById(R.id.info_tvoverview);
        // The phrase and its click span are registered before setTextWithLink receives the
        // overview text. A click opens ActivityNote with the extra ASSETS_FILENAME set to COPYING.
        linkTextView.addLink("StandOut library", new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityNote.class);
                intent.putExtra(""+"ASSETS_FILENAME", "COPYING");
                startActivity(intent);
            }
        });
        linkTextView.setTextWithLink(getResources().getString(R.string.info_overview));


        // Controls
        ((TextView) mRootView.findViewById(R.id.info_tvcontrols_title)).setText(
                getResources().getString(R.string.info_controls_title));
        ((CustomTextView) mRootView.findViewById(R.id.info_tvcontrols)).setText(
                getResources().getString(R.string.info_controls));

        // Permission
        ((TextView) mRootView.findViewById(R.id.info_tvpermission_title)).setText(
                getResources().getString(R.string.info_permission_title));
        ((CustomTextView) mRootView.findViewById(R.id.info_tvpermission)).setText(
                getResources().getString(R.string.info_permission));
        ((TextView) mRootView.findViewById(R.id.info_tvpermission_command)).setText(
                getResources().getString(R.string.info_permission_command));

        // Parameters
        ((TextView) mRootView.findViewById(R.id.info_tvparameters_title)).setText(
                getResources().getString(R.string.info_parameters_title));
        ((CustomTextView) mRootView.findViewById(R.id.info_tvparameters)).setText(
                getResources().getString(R.string.info_parameters));

        // About
        ((TextView) mRootView.findViewById(R.id.info_tvabout_title)).setText(
                getResources().getString(R.string.info_about_title));
        ((CustomTextView) mRootView.findViewById(R.id.info_tvabout)).setText(
                getResources().getString(R.string.info_about));

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs because setHasOptionsMenu(true) was called in onCreateView.
        inflater.inflate(R.menu.menu_fragment_info, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }
}
