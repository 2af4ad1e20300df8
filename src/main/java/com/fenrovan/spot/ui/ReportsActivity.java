/*
 * A screen with three tabs of report lists (recents, authored, favorites), each a
 * ReportListFragment given a different view id in its arguments. A TabLayout and a ViewPager are
 * kept in step by listeners in both directions, and the tab named by REPORT_VIEW_ID in the
 * launching Intent is shown first. While the screen is resumed, a SyncStateObserver listens for
 * sync state and is handed the refresh menu item. The options menu offers refresh, a new report,
 * and a map of the current tab's reports.
 */
package com.fenrovan.spot.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.fenrovan.spot.R;
import com.fenrovan.spot.Spot;
import com.fenrovan.spot.SpotConstants;
import com.fenrovan.spot.fragments.ReportListFragment;
import com.fenrovan.spot.observers.SyncStateObserver;
import com.fenrovan.util.MenuUtil;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ReportsActivity extends AppCompatActivity {
	
	public static final String TAG = "MainActivity";
	
	public static final String REPORT_VIEW = "ReportView";
	
	ReportListFragment recentsFragment;
	ReportListFragment authoredFragment;
	ReportListFragment favoritesFragment;

	ActionBar.Tab homeTab;
	ActionBar.Tab recentsTab;
	ActionBar.Tab authoredTab;
	ActionBar.Tab favoritesTab;

	ViewPager viewPager;
	TabsAdapter tabsAdapter;

	MenuItem refreshItem;
	SyncStateObserver syncStateObserver;
	
	/**
	 * Feeds fragments to the pager from the list of TabInfo entries; FragmentStatePagerAdapter
	 * calls getItem whenever a page is needed and may destroy off-screen fragments, keeping their
	 * saved state.
	 */
	public class TabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Title, fragment class and arguments for one page.
         */
        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;
            private final String title;

            TabInfo (String title, Class<?> cls, Bundle args) {
                this.title = title;
                this.clss = cls;
                this.args = args;
            }
        }

        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
        private final ArrayList<TabInfo> mTabs;

        public TabsAdapter(FragmentActivity activity, ViewPager pager) {

            super(activity.getSupportFragmentManager());

            mTabs = new ArrayList<>();
            mContext = activity;
            // Reads the enclosing activity's action bar, so the adapter must be built after
            // setSupportActionBar.
            mActionBar = getSupportActionBar();
            mViewPager = pager;

            // The adapter attaches itself to the pager as adapter and page listener, so the pager
            // must exist before construction.
            mViewPager.setAdapter(this);
            mViewPager.addOnPageChangeListener(this);
        }

            public void addTab(String tabTitle, Class<?> clss, Bundle args) {

                TabInfo info = new TabInfo(tabTitle, clss, args);
                mTabs.add(info);

                // Notifying lets the pager pick up the new page count after each addition.
                notifyDataSetChanged();
            }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = mTabs.get(position);
            // Fragment.instantiate creates the class by reflection through its public no-argument
            // constructor and sets args as its arguments.
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int position) {
            mViewPager.setCurrentItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The layout must supply the pager, my_toolbar and my_tablayout views looked up below.
		setContentView(R.layout.activity_reports);
		viewPager = (ViewPager) findViewById(R.id.pager);

		// Custom toolbar for reports
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		myToolbar.setLogo(R.drawable.branding_logo);
		myToolbar.setLogoDescription(R.string.app_name);
		// Must come before getSupportActionBar and before TabsAdapter is built, since both read
		// the action bar set here.
		setSupportActionBar(myToolbar);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(false);
		ab.setTitle(getString(R.string.label_reports));

		// Custom tab layout
		TabLayout myTabLayout = (TabLayout) findViewById(R.id.my_tablayout);

		// Explicitly add tabs to layout
		myTabLayout.addTab(myTabLayout.newTab().setText(getString(R.string.label_reports_recents)));
		myTabLayout.addTab(myTabLayout.newTab().setText(getString(R.string.label_reports_authored)));
		myTabLayout.addTab(myTabLayout.newTab().setText(getString(R.string.label_reports_favorites)));
		// GRAVITY_FILL spreads the three tabs across the full width.
		myTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		tabsAdapter = new TabsAdapter(this, viewPager);

		// Add data to new tabs
		Bundle recentsBundle = new Bundle();
		int reportViewId = R.id.reports_recents;
		recentsBundle.putInt(SpotConstants.REPORT_VIEW_ID, reportViewId);
		// Pages are added in the same order as the TabLayout tabs; positions 0, 1 and 2 are relied
		// on below and in onOptionsItemSelected.
		tabsAdapter.addTab(getString(R.string.label_reports_recents), ReportListFragment.class, recentsBundle);
		Bundle authoredBundle = new Bundle();
		int authoredViewId = R.id.reports_authored;
		authoredBundle.putInt(SpotConstants.REPORT_VIEW_ID, authoredViewId);
		tabsAdapter.addTab(getString(R.string.label_reports_authored), ReportListFragment.class, authoredBundle);
		Bundle favoritesBundle = new Bundle();
		int favoritesId = R.id.reports_favorites;
		favoritesBundle.putInt(SpotConstants.REPORT_VIEW_ID, favoritesId);
		tabsAdapter.addTab(getString(R.string.label_reports_favorites), ReportListFragment.class, favoritesBundle);

		// Explicitly set adapter and listeners for tabs
		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(tabsAdapter);
		// Swiping the pager updates the selected tab.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(myTabLayout));

		myTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Tapping a tab moves the pager to the same position.
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// Show intended tab
		Bundle extras = null;
		if (getIntent() != null) {
			extras = getIntent().getExtras();
		}
		if (extras != null) {
			// If extras exist without the key, getInt returns 0, which matches neither branch
			// below, so recents stays selected.
			reportViewId = extras.getInt(SpotConstants.REPORT_VIEW_ID);
		}
		if (reportViewId == R.id.reports_authored) {
			// E.g. presentReportsActivity with R.id.reports_favorites lands on position 2.
			viewPager.setCurrentItem(1);
		} else if (reportViewId == R.id.reports_favorites) {
			viewPager.setCurrentItem(2);
		}

		// Created here because onResume and onCreateOptionsMenu both use it.
		syncStateObserver = new SyncStateObserver(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listening is paired with stopListening in onPause, so updates are received only while
		// the screen is in the foreground.
		syncStateObserver.startListening();
		syncStateObserver.updateAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		syncStateObserver.stopListening();
	}

	// Options Menu

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_reports, menu);

		final int textWhiteColor = getResources().getColor(R.color.spot_options_menu_text_color);

		// The map item is hidden when the account_map_hide resource equals "true", ignoring case.
		boolean isMapHidden = getString(R.string.account_map_hide).equalsIgnoreCase("true");
		// The map item is chosen by position, the third item in R.menu.activity_reports, so
		// reordering that menu changes which item gets hidden.
		MenuItem item = menu.getItem(2);
		item.setVisible(!isMapHidden);

		// Set menu text color
		MenuUtil.setMenuTextColor(menu, textWhiteColor);

		refreshItem = menu.findItem(R.id.menu_refresh);
		// The observer gets the refresh item so it can reflect sync state on it.
		syncStateObserver.setRefreshItem(refreshItem);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_refresh) {
			// Sync starts only when online; otherwise ensureOnline shows its toast.
			if (Presenter.ensureOnline(this)) {
				Spot.service.sync();
			}
		} else if (item.getItemId() == R.id.menu_new) {
			Presenter.presentSelectServiceActivity(this, null);
		} else if (item.getItemId() == R.id.menu_item_map) {
			// Maps the pager position back to a view id, the reverse of the mapping in onCreate.
			int reportViewId = R.id.reports_recents;
			if (viewPager.getCurrentItem() == 1) {
				reportViewId = R.id.reports_authored;
			} else if (viewPager.getCurrentItem() == 2) {
				reportViewId = R.id.reports_favorites;
			}
			Presenter.presentMapReportsActivity(this, reportViewId);
		}

		// True is returned for every item, including ones not handled above.
		return true;
	}
}
