/*
 * Builds a dashboard pager whose first page is always ComingUpFragment, with SummaryFragment added
 * as a second page when config.summaryEnabled is set. The pages go into MapPagerAdapter through a
 * map keyed "page_N" along with the page count. A page-change listener updates the activity title
 * from the current page. The activity's TabLayout is linked to the pager, cleared, and then
 * refilled with one tab carrying an icon and text, or two tabs carrying icons only. onResume()
 * records a "dashboard" analytics event.
 */
package com.melvonor.appschov2.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvonor.appschov2.adapters.MapPagerAdapter;
import com.melvonor.appschov2.igefi.R;
import com.melvonor.appschov2.util.Config;

import java.util.HashMap;

public class DashboardFragment extends Fragment {

    private Config config;
    private String logTag = this.getClass().getSimpleName();
    private ViewPager viewPager;

    public DashboardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashbord, container, false);

        config = (Config) view.getContext().getApplicationContext();

        viewPager = (ViewPager) view.findViewById(R.id.pager_dashboard);

        HashMap<String, Fragment> fragmentHashMap = new HashMap<String, Fragment>();

        // The keys "page_0" and "page_1" must match the page positions, and pageCount must equal
        // the number of entries.
        fragmentHashMap.put("page_0", new ComingUpFragment());


        // Counts page_0, then goes up to 2 when the summary page is added.
        int pageCount = 1;
        if (config.summaryEnabled) {
            // Map fragment to adapter
            fragmentHashMap.put("page_1", new SummaryFragment());
            pageCount++;
        }

        // Setting the limit to the page count keeps all pages alive. With 2 pages, neither one is
        // destroyed when swiping.
        viewPager.setOffscreenPageLimit(pageCount);
        // The pages are nested in this fragment, so they go to the child fragment manager and not
        // the activity's.
        MapPagerAdapter mapPagerAdapter = new MapPagerAdapter(getChildFragmentManager(), pageCount, fragmentHashMap);
        viewPager.setAdapter(mapPagerAdapter);
        // Set page change listener
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The title comes from getCurrentItem(), not from position. It is set only when
                // isAdded() holds and getActivity() is non-null.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        if ((isAdded()) && getActivity() != null)
                            getActivity().setTitle(getResources().getString(R.string.dashboard_coming_up));
                        break;
                    case 1:
                        if ((isAdded()) && getActivity() != null)
                            getActivity().setTitle(getResources().getString(R.string.dashboard_summary));
                        break;
                    default:
                        Log.i(logTag, "in default");
                        if ((isAdded()) && getActivity() != null)
                            getActivity().setTitle(getResources().getString(R.string.dashboard_coming_up));
                }
            }

        });
        // Set startup fragment
        viewPager.setCurrentItem(0);

        // This assumes getActivity()'s layout contains table_layout. A missing view throws
        // NullPointerException.
        TabLayout tabLayout = (TabLayout) getActivity().findViewById(R.id.table_layout);
        tabLayout.setVisibility(View.VISIBLE);
        // setupWithViewPager() fills the tabs from the adapter. removeAllTabs() then drops them so
        // that the addTab() calls below decide what the tabs show.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.removeAllTabs();
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // With two pages the tabs show icons only. A single page gets an icon plus the "coming up"
        // text.
        if (config.summaryEnabled) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_event_black_24dp));
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_school_black_24dp));

        } else {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_event_black_24dp).setText(getResources().getString(R.string.dashboard_coming_up)));

        }
        // The value is in pixels, so the indicator height does not scale with screen density.
        tabLayout.setSelectedTabIndicatorHeight(8);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Record a Countly view event
        if ("YOUR_COUNTLY_APP_KEY" != null) {
            ly.count.android.sdk.Countly.sharedInstance().recordEvent("dashboard", 1);
            Log.i("Countly", ly.count.android.sdk.Countly.userData.toString());
        }
    }
}
