/*
 * Builds a pager with one centred text page per PAGES entry, and a row of dot indicators. On every
 * page change, showPage redraws the dots and relabels the Next button. Next moves one page forward
 * until the last page; after that, both Next and Skip call launchMain, which stores the welcome
 * flag before starting Main.
 */
package com.gardelor.streamer.addon.knox.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gardelor.streamer.addon.knox.R;

/**
 * First-start pages of the activity_welcome pager, one per main feature. Skip, or Next on the
 * last page, stores the welcome flag and goes on to Main.
 */
public class WelcomeActivity extends BaseActivity {
    /**
     * The array order sets the page order. Its length drives the adapter count, the number of dots
     * and the last-page test.
     */
    private static final int[] PAGES = {R.string.app_name, R.string.card_disable, R.string.card_firewall, R.string.card_shield};
    private ViewPager pager;
    private LinearLayout dots;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        pager = findViewById(R.id.view_pager);
        dots = findViewById(R.id.layoutDots);
        Button skipButton = findViewById(R.id.btn_skip);
        nextButton = findViewById(R.id.btn_next);
        skipButton.setText(getString(R.string.skip));
        skipButton.setOnClickListener(view -> launchMain());
        nextButton.setOnClickListener(this::onNextClicked);
        pager.setAdapter(new WelcomePagerAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // ViewPager does not report the first page through onPageSelected, so the first dots and
        // button label are drawn here by hand.
        showPage(0);
    }

    private void onNextClicked(View view) {
        // With four pages, Next on item 2 moves to item 3. On item 3, 3 + 1 is not below 4, so
        // Main opens.
        if (pager.getCurrentItem() + 1 < PAGES.length) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            launchMain();
        }
    }

    private void showPage(int position) {
        // The dots are rebuilt each time instead of being recoloured, so their count always
        // matches PAGES.
        dots.removeAllViews();
        for (int i = 0; i < PAGES.length; i++) {
            TextView dot = new TextView(this);
            dot.setText("\u2022");
            dot.setTextSize(30);
            // The dot at the current position gets the primary colour and the others the light
            // one.
            dot.setTextColor(getColor(i == position ? R.color.colorPrimary : R.color.dot_light_screen1));
            dots.addView(dot);
        }
        // With four pages, position 3 shows the begin label and positions 0 to 2 show next.
        nextButton.setText(getString(position == PAGES.length - 1 ? R.string.begin : R.string.next));
    }

    private void launchMain() {
        // The value comes first and the key second. The flag is stored before Main starts.
        prefs.putBoolean(true, "welcome");
        startActivity(new Intent(this, MainActivity.class));
        // Finishing keeps Back from Main from returning to these pages.
        finish();
    }

    private class WelcomePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(WelcomeActivity.this);
            // PAGES holds string resource ids, so setText resolves each one to its text.
            page.setText(PAGES[position]);
            page.setTextSize(28);
            page.setGravity(Gravity.CENTER);
            container.addView(page);
            return page;
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page is its own key object, so a view matches a key only by identity.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the page TextView itself, so it can be cast back and removed directly.
            container.removeView((View) object);
        }
    }
}
