/*
 * Shows the saved bookmarks as rows of volume title and page number, and opens the tapped page in
 * FragSaveStateBrower, offering first to download the volume's archive when the page file is
 * missing. onCreateView reads the "favorite" preferences into the static list fav_array and binds
 * it through the adapter. setUserVisibleHint calls RefreshFav to rebuild that list each time the
 * tab is shown. The static fields lv, prefs, fav_array and gd are shared by every instance and
 * must be set by onCreateView before RefreshFav runs. onItemClick maps the tapped title back to a
 * volume index, which picks the page range, archive name and download address.
 */
package mnf.thecoderx.sawm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class Tab2Fragment extends Fragment implements AdapterView.OnItemClickListener {
	static ListView lv;
	static SharedPreferences prefs;
	/**
	 * The adapter's only data: getCount and getView read it directly, the adapter constructor
	 * fills it first and RefreshFav rebuilds it.
	 */
	static ArrayList<fav_class> fav_array;
	static getdataadapter gd;
	/**
	 * Set only in onItemClick when the page file is missing, together with Urls; the dialog's yes
	 * button runs it with that address.
	 */
	Downloader downloadTask = null;
	String Urls = null;
	String getLocation;
	/**
	 * Kept between clicks: if a title matches none of the five strings, the previous click's index
	 * (0 at first) is used.
	 */
	int indexnum;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates through a copy of the inflater whose context is wrapped with AppTheme, so the
		// layout is styled by that theme.
		LayoutInflater localinflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppTheme));
		View v = localinflater.inflate(R.layout.fragment_tab2, container, false);
		// Each entry maps "<prefix>_<page>" to a volume index "0" to "4".
		prefs =
		getActivity().getSharedPreferences("favorite", Context.MODE_PRIVATE);
		// Order matters: prefs and a fresh fav_array must exist before the adapter is built,
		// because its constructor reads the preferences into fav_array; a new list also keeps rows
		// from an earlier view from doubling up.
		fav_array = new ArrayList<>();
		lv = v.findViewById(R.id.listView1);
		gd = new getdataadapter(getActivity());
		lv.setAdapter(gd);
		lv.setOnItemClickListener(this);
		// The empty view is added to the list's parent and shown by the ListView in its place
		// while the adapter has no rows.
		View emptyView = localinflater.inflate(
				R.layout.empty_list_item, null);
		((ViewGroup) lv.getParent()).addView(emptyView);
		lv.setEmptyView(emptyView);
		return v;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears, by reflection, the child fragment manager that the support Fragment keeps in a
		// private field; if that field is absent in the library in use or access is refused, the
		// exception is rethrown unchecked.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Intent in = new Intent(getActivity(), FragSaveStateBrower.class);
		// With CLEAR_TOP, an instance of the browser already in the task is brought forward with
		// the activities above it closed, instead of a new one being stacked.
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		TextView title = view.findViewById(R.id.textView);

		// Turns the row's title back into the volume index that RefreshFav turned into that title.
		if (title.getText().toString().equals("المجلد الاول")) {
			indexnum = 0;
		} else if (title.getText().toString().equals("المجلد الثاني")) {
			indexnum = 1;

		} else if (title.getText().toString().equals("المجلد الثالث")) {
			indexnum = 2;

		} else if (title.getText().toString().equals("المجلد الرابع")) {
			indexnum = 3;

		} else if (title.getText().toString().equals("المجلد الخامس")) {
			indexnum = 4;

		}
		File fIn = null;
		getLocation = getActivity().getResources().getString(R.string.ProgLocation);

		// The page number comes from the row's second text view; text that is not an integer makes
		// parseInt throw NumberFormatException.
		final int PagNum = Integer.parseInt(((TextView) view.findViewById(R.id.textView2)).getText().toString());
		// Each volume passes its index, first and last page and the tapped page; neighbouring
		// ranges meet at their edges, e.g. volume 0 ends at 185 and volume 1 starts at 184.
		if (indexnum == 0) {
			in.putExtra("indexnum", indexnum);
			in.putExtra("startP", 22);
			in.putExtra("EndP", 185);
			in.putExtra("SetPage", PagNum);
			// The page file is external storage root + ProgLocation + page + ".bok", so page 30
			// gives <root><ProgLocation>30.bok.
			fIn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getLocation + PagNum + ".bok");
			if (!fIn.exists()) {
				downloadTask = new Downloader(getActivity(), getLocation, "sawm0.zip");
				Urls = "https://dl.dropboxusercontent.com/s/trom8ii0qxyxbve/sawm0.zip";
			}
		} else if (indexnum == 1) {
			in.putExtra("indexnum", indexnum);
			in.putExtra("startP", 184);
			in.putExtra("EndP", 340);
			in.putExtra("SetPage", PagNum);
			fIn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getLocation + PagNum + ".bok");
			if (!fIn.exists()) {
				downloadTask = new Downloader(getActivity(), getLocation, "sawm1.zip");
				Urls = "https://dl.dropboxusercontent.com/s/zzbra4yc1nncpco/sawm1.zip";
			}
		} else if (indexnum == 2) {
			in.putExtra("indexnum", indexnum);
			in.putExtra("startP", 340);
			in.putExtra("EndP", 495);
			in.putExtra("SetPage", PagNum);
			fIn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getLocation + PagNum + ".bok");
			if (!fIn.exists()) {
				downloadTask = new Downloader(getActivity(), getLocation, "sawm2.zip");
				Urls = "https://dl.dropboxusercontent.com/s/9uqzgq6lwqjp55z/sawm2.zip";
			}
		} else if (indexnum == 3) {
			in.putExtra("indexnum", indexnum);
			in.putExtra("startP", 494);
			in.putExtra("EndP", 649);
			in.putExtra("SetPage", PagNum);
			fIn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getLocation + PagNum + ".bok");
			if (!fIn.exists()) {
				downloadTask = new Downloader(getActivity(), getLocation, "sawm3.zip");
				Urls = "https://dl.dropboxusercontent.com/s/qbgf5pb3vbxne3o/sawm3.zip";
			}
		} else if (indexnum == 4) {
			in.putExtra("indexnum", indexnum);
			in.putExtra("startP", 649);
			in.putExtra("EndP", 847);
			in.putExtra("SetPage", PagNum);
			fIn = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getLocation + PagNum + ".bok");
			if (!fIn.exists()) {
				downloadTask = new Downloader(getActivity(), getLocation, "sawm4.zip");
				Urls = "https://dl.dropboxusercontent.com/s/20z1947456bqbmy/sawm4.zip";
			}
		}
		// fIn is always set here because indexnum only holds 0 to 4. A missing page asks first:
		// yes starts the download, no closes the dialog; the browser opens only when the file
		// already exists, not after the download.
		if (!fIn.exists()) {
			AlertDialog.Builder alertCrop = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
			alertCrop.setMessage("سوف يقوم البرنامج بتحميل ملفات هذا الفصل من الانترنت. هل تريد الاستمرار؟");
			alertCrop.setCancelable(true);
			alertCrop.setPositiveButton("نعم",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							downloadTask.execute(Urls);

						}
					});
			alertCrop.setNegativeButton("لا",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					});
			AlertDialog alert = alertCrop.create();
			alert.setTitle("تحميل ملفات");
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.show();
		} else {
			startActivity(in);
		}


	}


	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Rebuilding whenever the tab becomes visible makes bookmark changes made while it was
		// hidden appear.
		if (isVisibleToUser) {
			RefreshFav();
		} else {
			Log.e("isvi", "isv: " + isVisibleToUser);
		}
	}


	/**
	 * Works only on the static fields, so it needs onCreateView to have run, and it updates
	 * whichever instance set them last.
	 */
	public static void RefreshFav() {


		// Clearing first makes every call a full rebuild rather than appending duplicates.
		fav_array.clear();
		Map<String, ?> keys = prefs.getAll();
		// Row order follows the preference map's iteration order, which is unspecified. Values
		// other than the strings "0" to "4" are skipped; key "p_57" with value "2" gives the third
		// title and page "57", and a key without an underscore makes [1] throw.
		for (Map.Entry<String, ?> entry : keys.entrySet()) {


			if (entry.getValue().equals("0")) {
				fav_array.add(new fav_class("المجلد الاول", entry.getKey().split("_")[1]));
			} else if (entry.getValue().equals("1")) {
				fav_array.add(new fav_class("المجلد الثاني", entry.getKey().split("_")[1]));
			} else if (entry.getValue().equals("2")) {
				fav_array.add(new fav_class("المجلد الثالث", entry.getKey().split("_")[1]));
			} else if (entry.getValue().equals("3")) {
				fav_array.add(new fav_class("المجلد الرابع", entry.getKey().split("_")[1]));
			} else if (entry.getValue().equals("4")) {
				fav_array.add(new fav_class("المجلد الخامس", entry.getKey().split("_")[1]));
			}
		}
		gd.notifyDataSetChanged();

	}

	/**
	 * One bookmark row: the volume title and the page number, kept as the text cut from the
	 * preference key.
	 */
	static class fav_class {
		String Page_name, Page_num;

		fav_class(String n, String num) {
			Page_name = n;
			Page_num = num;
		}
	}

	class getdataadapter extends BaseAdapter {
		private Context context;
		TextView txt_index;
		TextView txt_titels;
		Typeface tf;

		/**
		 * Fills fav_array with the same mapping as RefreshFav, so the list has rows before the tab
		 * is first shown.
		 */
		getdataadapter(Context contex) {

			this.context = contex;
			// Loaded once per adapter through the fragment's getActivity(), which is why this
			// class is inner, and applied to both text views of every row.
			tf = Typeface.createFromAsset(getActivity().getAssets(),
					"fonts/geezapro.ttf");
			Map<String, ?> keys = prefs.getAll();
			for (Map.Entry<String, ?> entry : keys.entrySet()) {
				if (entry.getValue().equals("0")) {
					fav_array.add(new fav_class("المجلد الاول", entry.getKey().split("_")[1]));
				} else if (entry.getValue().equals("1")) {
					fav_array.add(new fav_class("المجلد الثاني", entry.getKey().split("_")[1]));
				} else if (entry.getValue().equals("2")) {
					fav_array.add(new fav_class("المجلد الثالث", entry.getKey().split("_")[1]));
				} else if (entry.getValue().equals("3")) {
					fav_array.add(new fav_class("المجلد الرابع", entry.getKey().split("_")[1]));
				} else if (entry.getValue().equals("4")) {
					fav_array.add(new fav_class("المجلد الخامس", entry.getKey().split("_")[1]));
				}
			}


		}

		@Override
		public int getCount() {
			return fav_array.size();

		}

		@Override
		public Object getItem(int index) {
			return fav_array.get(index);

		}

		@Override
		public long getItemId(int arg0) {
			// The position serves as the id, since rows carry no stable key.
			return arg0;

		}

		@Override
		public View getView(int position, View inflatedView, ViewGroup parent) {

			// Reuses a recycled row when given one and inflates singlerow_3 only otherwise; the
			// text views are looked up and rebound on every call either way.
			if (inflatedView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflatedView = inflater.inflate(R.layout.singlerow_3, parent,
						false);

			}

			txt_titels = inflatedView.findViewById(R.id.textView);
			txt_titels.setText(fav_array.get(position).Page_name);
			txt_titels.setTypeface(tf);


			txt_index = inflatedView.findViewById(R.id.textView2);
			txt_index.setText(fav_array.get(position).Page_num);
			txt_index.setTypeface(tf);

			return inflatedView;

		}

	}

}
