/*
 * Shows a run of HTML page files from external storage in a swipeable pager and lets the user save
 * the visible page as a favourite. The intent extras indexnum, startP, EndP and SetPage set the
 * volume, the inclusive page range and the opening page. Pager position p stands for page startP +
 * p in both the adapter and onClick. Each PageFragment reads its whole file into a WebView, and
 * the save button stores an "indexnum_page" key in the "favorite" preferences.
 */
package mnf.thecoderx.sawm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** The reader: pages startP to EndP of volume indexnum, opened at SetPage. */
public class FragSaveStateBrower extends FragmentActivity implements View.OnClickListener {
	/**
	 * Kept after onCreate because onClick and the adapter turn pager positions back into page
	 * numbers.
	 */
	int indexnum, startP;
	ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader);
		Intent in = getIntent();
		indexnum = in.getIntExtra("indexnum", 0);
		startP = in.getIntExtra("startP", 0);
		pager = findViewById(R.id.pager);
		// The range is inclusive, so startP 184 and EndP 340 give 157 items; without EndP there is
		// exactly one item.
		pager.setAdapter(new PagesAdapter(getSupportFragmentManager(), in.getIntExtra("EndP", startP) - startP + 1));
		// SetPage 200 with startP 184 opens item 16.
		pager.setCurrentItem(in.getIntExtra("SetPage", startP) - startP);
		findViewById(R.id.save).setOnClickListener(this);
	}

	/** Saves the shown page as a favourite, in the form that Tab2Fragment.RefreshFav reads. */
	@Override
	public void onClick(View v) {
		int page = startP + pager.getCurrentItem();
		// Saving page 201 of volume 1 writes key "1_201" with value "1"; saving the same page
		// again overwrites that key instead of adding a second entry.
		getSharedPreferences("favorite", MODE_PRIVATE).edit().putString(indexnum + "_" + page, String.valueOf(indexnum)).apply();
		Toast.makeText(this, "تمت إضافة الصفحة " + page + " إلى المفضلة", Toast.LENGTH_SHORT).show();
	}

	class PagesAdapter extends FragmentStatePagerAdapter {
		final int count;

		PagesAdapter(FragmentManager fm, int count) {
			super(fm);
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			// The page number travels in the arguments so the pager can rebuild the fragment from
			// its saved state.
			args.putInt("page", startP + position);
			Fragment page = new PageFragment();
			page.setArguments(args);
			return page;
		}
	}

	/** Shows the page file <external storage root><ProgLocation><page>.bok, which holds HTML. */
	public static class PageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			WebView web = new WebView(getActivity());
			File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ getString(R.string.ProgLocation) + getArguments().getInt("page") + ".bok");
			String html = "";
			try {
				// A missing file has length 0 and the stream constructor throws, so the catch
				// leaves html empty and a blank page is loaded.
				byte[] bytes = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				in.readFully(bytes);
				in.close();
				html = new String(bytes, "UTF-8");
			} catch (IOException e) {
				Log.e("PageFragment", file.getPath(), e);
			}
			web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			return web;
		}
	}
}
