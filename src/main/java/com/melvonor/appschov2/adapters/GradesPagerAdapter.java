/*
 * Builds one GradeSemesterFragment per page from a JSON array string and hands page i element i of
 * that array, as a string, under the "grades" key.
 */
package com.melvonor.appschov2.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.melvonor.appschov2.fragments.GradeSemesterFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class GradesPagerAdapter extends FragmentPagerAdapter {
    private String grades;
    private int pageCount;
    private String tag = getClass().getSimpleName();

    public GradesPagerAdapter(FragmentManager manager, int pageCount, String grades) {
        super(manager);
        this.grades = grades;
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int i) {
        try {
            Bundle bundle = new Bundle();
            // The string is parsed again on every call. An index past the end of the array throws
            // JSONException and null is returned, and pageCount is not checked against the array
            // length.
            bundle.putString("grades", new JSONArray(this.grades).getString(i));
            return GradeSemesterFragment.newInstance(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }
}
