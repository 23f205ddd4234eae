/*
 * A three-page introduction. A ViewPager's adapter builds one PlaceholderFragment per entry of the
 * static page arrays, a row of dot indicators is rebuilt on every page change, and the pager
 * background blends between page colours while swiping. currentPage is shared between the page
 * listener and the next button. Skip and finish both open MelvoNorActivity and close this
 * activity.
 */
package com.melvonor.appschov2.mActivity;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonor.appschov2.igefi.R;

public class OnBoardingActivity extends AppCompatActivity {

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager pager;
    private ImageButton nextButton; // Button next pour faire défiler les cards du tour de présentation
    private Button skipButton; // Button pour terminer le tuto en skipant
    private Button finishButton; // Button final pour terminer le tuto

    private LinearLayout indicatorList;

    /**
     * The four arrays are indexed in parallel by page, so they must keep the same length;
     * pageTitles.length sets both the page count and the number of dots.
     */
    private static int[] pageIcons = {R.drawable.analytics, R.drawable.diploma, R.drawable.calendar};
    private static int[] pageTitles = {R.string.private_dashboard, R.string.private_grades, R.string.private_planning};
    private static int[] pageDescriptions = {R.string.dashboard_desc, R.string.grades_desc, R.string.planning_desc};
    private static int[] pageColors = {R.color.onboard_dashboard, R.color.onboard_grades, R.color.onboard_planning};

    /**
     * Index of the visible page, written by onPageSelected and by the next button; it starts at 0,
     * so the first page shows on creation.
     */
    private int currentPage = 0;

    /**
     * Rebuilds the dot row from scratch: one dot per page, the current one fully opaque and the
     * others at half alpha. Each dot is a square sized by appbar_padding_top with
     * item_padding_content margins on all sides. For position 1 of 3, the alphas are 0.5, 1.0,
     * 0.5.
     */
    void updateIndicators(int position) {

        indicatorList.removeAllViews();

        for (int i = 0; i < pageTitles.length; i++) {

            ImageView indicator = new ImageView(getApplicationContext());
            indicator.setImageResource(R.drawable.day_today);
            indicator.setAlpha(i == position ? 1.0f : 0.5f);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top),
                    getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top));

            params.setMargins(
                    getResources().getDimensionPixelOffset(R.dimen.item_padding_content),
                    getResources().getDimensionPixelOffset(R.dimen.item_padding_content),
                    getResources().getDimensionPixelOffset(R.dimen.item_padding_content),
                    getResources().getDimensionPixelOffset(R.dimen.item_padding_content));

            indicator.setLayoutParams(params);

            indicatorList.addView(indicator);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.
        SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        nextButton = (ImageButton) findViewById(R.id.intro_btn_next);
        nextButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_expand_less_white_24dp));

        skipButton = (Button) findViewById(R.id.intro_btn_skip);
        finishButton = (Button) findViewById(R.id.intro_btn_finish);

        // Set up the ViewPager with the sections adapter.
        pager = (ViewPager) findViewById(R.id.container);
        pager.setAdapter(pagerAdapter);

        indicatorList = (LinearLayout) findViewById(R.id.indicator_list);

        // The listener is attached only after this, so no onPageSelected fires for the first page,
        // and its dots are drawn explicitly.
        pager.setCurrentItem(currentPage);

        updateIndicators(currentPage);

        final ArgbEvaluator
                evaluator = new ArgbEvaluator();

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, float positionOffset, final int positionOffsetPixels) {

                // positionOffset runs from 0 to 1 as the page at position slides away, blending
                // its colour toward the next page's; at position 2 both ends are the same colour.
                // For example, offset 0.25 at position 0 gives a colour a quarter of the way from
                // onboard_dashboard to onboard_grades.
                final int colorUpdate = (Integer) evaluator
                        .evaluate(positionOffset, ContextCompat.getColor(getApplicationContext(),
                                pageColors[position]), ContextCompat
                                .getColor(getApplicationContext(), pageColors[position == 2 ? position :
                                        position + 1]));

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        pager.setBackgroundColor(colorUpdate);

                    }
                });
            }

            @Override
            public void onPageSelected(int position) {

                currentPage = position;

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        updateIndicators(currentPage);

                        // Index 2 is written in as the last page and must match pageTitles.length
                        // - 1 if pages change. On that page the next and skip buttons are hidden
                        // and finish is shown.
                        nextButton.setVisibility(currentPage == 2 ? View.GONE : View.VISIBLE);

                        skipButton.setVisibility(currentPage == 2 ? View.GONE : View.VISIBLE);

                        finishButton.setVisibility((currentPage == 2) ? View.VISIBLE : View.GONE);

                    }
                });

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Turning the upward chevron by 90 degrees makes it point right.
        nextButton.setRotation(90.0f);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // currentPage is advanced here as well as in onPageSelected; the button is hidden
                // on the last page, which keeps it from going past index 2.
                currentPage += 1;
                pager.setCurrentItem(currentPage, true);

            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Skip and finish lead to the same screen; finish() removes the introduction so
                // back does not return to it.
                Intent intent = new Intent(getApplicationContext(), MelvoNorActivity.class);
                startActivity(intent);
                finish();

            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), MelvoNorActivity.class);
                startActivity(intent);
                finish();

            }
        });
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        private ImageView imageView;

        /**
         * The empty public constructor lets the framework recreate the fragment; the page it shows
         * comes from its arguments, not from fields.
         */
        public PlaceholderFragment() {

        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {

            // The 1-based section number is kept in the arguments bundle, which the framework
            // restores along with the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_on_boarding, container, false);
            TextView textView = (TextView) rootView.findViewById(R.id.section_label);
            // Section numbers start at 1, hence the minus one: section 1 shows pageTitles[0],
            // pageDescriptions[0] and pageIcons[0].
            textView.setText(getString(pageTitles[getArguments().getInt(ARG_SECTION_NUMBER) - 1]));

            TextView descriptionView = (TextView) rootView.findViewById(R.id.section_description);
            descriptionView.setText(getString(pageDescriptions[getArguments().getInt(ARG_SECTION_NUMBER) - 1]));

            imageView = (ImageView) rootView.findViewById(R.id.section_img);
            imageView.setImageResource(pageIcons[getArguments().getInt(ARG_SECTION_NUMBER) - 1]);

            return rootView;
        }
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Passes position + 1 because fragments take 1-based section numbers; FragmentPagerAdapter
         * calls this only when no fragment exists yet for that position.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return pageTitles.length;
        }
    }
}
