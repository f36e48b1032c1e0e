/*
 * Builds the home list from the home_screen_classes array: each class name plus "_activity_title"
 * names a string resource that becomes its title. A tap starts the activity with that class name
 * inside the app's package. The list position indexes the same array that the titles were built
 * from, so the titles and classes stay aligned. The remaining overrides set the layout, toolbar,
 * analytics labels and top-level navigation.
 */
package com.dorvano.the.nature.healing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the station screens by their titles and opens the chosen one. It is the
 * parent that the station screens go Up to.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    /**
     * Simple class names without the package, read in onCreate and indexed by list position in
     * onItemClick.
     */
    private String[] stationClassNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        stationClassNames = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = new String[stationClassNames.length];
        for (int i = 0; i < titles.length; i++) {
            // getIdentifier gives 0 when no such string exists, and getString(0) then throws, so
            // every listed class needs its title string.
            titles[i] = getString(getResources().getIdentifier(
                    stationClassNames[i] + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.stations);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The package name and a dot are prefixed, so each array entry must be a class directly in
        // the app's package.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + stationClassNames[position]));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The home screen is the top level, with no parent to go Up to.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
