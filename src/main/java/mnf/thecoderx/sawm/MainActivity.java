/*
 * Sets up the main screen as a two-tab pager, with other books at position 0 and favourites at
 * position 1. After the adapter is attached it calls org_guidlines.showGuide and then
 * org_help_gaza.showGuide with this activity.
 */
package mnf.thecoderx.sawm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		((ViewPager) findViewById(R.id.pager)).setAdapter(new TabsAdapter(getSupportFragmentManager()));
		org_guidlines.showGuide(this);
		org_help_gaza.showGuide(this);
	}

	/**
	 * Tab2Fragment is not page 0: the pager calls setUserVisibleHint(true) on page 0 before its
	 * onCreateView, and Tab2Fragment.RefreshFav needs what onCreateView sets.
	 */
	static class TabsAdapter extends FragmentPagerAdapter {
		TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must agree with the two branches of getItem and getPageTitle.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions here and in getPageTitle must stay in step; moving Tab2Fragment to
			// position 0 breaks the order its refresh depends on.
			return position == 0 ? new Tab3Fragment() : new Tab2Fragment();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? "كتب اخرى" : "المفضلة";
		}
	}
}
