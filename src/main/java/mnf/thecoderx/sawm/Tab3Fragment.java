/*
 * Tab3Fragment shows an empty ListView and starts a background thread that downloads the XML named
 * by the BooksUrl string into books.xml in the app's files folder. On success the thread posts
 * ShowBooks to the UI thread, which parses that file and fills the list with the text of each book
 * element. On a non-OK response or an IOException it posts a toast instead. The static gb field is
 * how ShowBooks reaches the thread that wrote the file.
 */
package mnf.thecoderx.sawm;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** Other books: the titles of the book-list XML that the BooksUrl setting names. */
public class Tab3Fragment extends Fragment {
	/**
	 * Replaced on every onCreateView, so ShowBooks always reads the most recently created thread.
	 */
	static GetBooks gb;
	ListView lv;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lv = new ListView(getActivity());
		gb = new GetBooks(this);
		gb.start();
		return lv;
	}

	/**
	 * Saves the book list into the files folder, then posts ShowBooks, or NoConnectionToast /
	 * ServerErrorToast on failure.
	 */
	static class GetBooks extends Thread {
		final Tab3Fragment tab3Fragment;
		final Activity activity;
		final File xml;

		/**
		 * The activity and file are captured while the fragment is attached, so the thread itself
		 * never calls getActivity.
		 */
		GetBooks(Tab3Fragment fragment) {
			tab3Fragment = fragment;
			activity = fragment.getActivity();
			xml = new File(activity.getFilesDir(), "books.xml");
		}

		@Override
		public void run() {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(activity.getString(R.string.BooksUrl)).openConnection();
				// Any status other than 200 shows the server-error toast and leaves any earlier
				// books.xml untouched.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					activity.runOnUiThread(new ServerErrorToast(this));
					return;
				}
				InputStream in = con.getInputStream();
				OutputStream out = new FileOutputStream(xml);
				byte[] buffer = new byte[4096];
				// read returns -1 at end of stream, and only n bytes are written, so a final short
				// chunk (say 1000 of 4096 bytes) is not padded.
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
				// Posted only after both streams close, so the file is complete when it is parsed.
				activity.runOnUiThread(new ShowBooks(this));
			} catch (IOException e) {
				// An IOException from connecting, the status check or the copy all end here.
				activity.runOnUiThread(new NoConnectionToast(this));
			}
		}

		/** Lists the text of each book element, as in books.xml: <books><book>title</book>...</books>. */
		void Readxml() {
			ArrayList<String> titles = new ArrayList<>();
			try {
				InputStream in = new FileInputStream(xml);
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals("book")) {
						// nextText returns the element's text and moves to its END_TAG; a book
						// element with child elements throws and is caught below.
						titles.add(parser.nextText());
					}
				}
				in.close();
			} catch (Exception e) {
				// Titles collected before a parse error are still shown.
				Log.e("Readxml", "books.xml", e);
			}
			// Runs on the UI thread through ShowBooks, as the ListView requires.
			tab3Fragment.lv.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, titles));
		}

		static class ShowBooks implements Runnable {
			final Tab3Fragment.GetBooks getBooks;

			ShowBooks(Tab3Fragment.GetBooks books) {
				getBooks = books;
			}

			public void run() {


				Tab3Fragment.gb.Readxml();

			}
		}

		static class NoConnectionToast implements Runnable {
			final Tab3Fragment.GetBooks getBooks;

			NoConnectionToast(Tab3Fragment.GetBooks books) {
				getBooks = books;
			}

			public void run() {

				Toast.makeText(getBooks.tab3Fragment.getActivity(), "الرجاء التأكد من اتصالك بالانترنت لتحميل قائمة الكتب الاخرى", Toast.LENGTH_SHORT).show();

			}
		}

		static class ServerErrorToast implements Runnable {
			final Tab3Fragment.GetBooks getBooks;

			ServerErrorToast(Tab3Fragment.GetBooks books) {
				getBooks = books;
			}

			public void run() {

				// Same message as NoConnectionToast.
				Toast.makeText(getBooks.tab3Fragment.getActivity(), "الرجاء التأكد من اتصالك بالانترنت لتحميل قائمة الكتب الاخرى", Toast.LENGTH_SHORT).show();

			}
		}
	}
}
