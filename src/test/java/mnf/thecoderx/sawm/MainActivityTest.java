/*
 * Robolectric tests drive MainActivity's notices and tabs, the favourites list and the reader.
 * Each test seeds shared preferences and .bok files under the external "sawm" folder, and may
 * start a local HttpServer that stands in for the book list or a volume archive. Background work
 * is awaited first, either by joining Tab3Fragment.gb or by getting the download task. The main
 * looper is then idled so the results posted to the UI thread have run before the assertions.
 */
package mnf.thecoderx.sawm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Tab3Fragment shows this same text both when the connection fails and when the server answers
	 * with a non-200 status.
	 */
	static final String NO_INTERNET = "الرجاء التأكد من اتصالك بالانترنت لتحميل قائمة الكتب الاخرى";
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The folder the app reads page files from, as the reader and download tests show.
	 */
	final File pages = new File(Environment.getExternalStorageDirectory(), "sawm");
	/**
	 * The local server must listen on the port that BooksUrl names, so the app's book-list fetch
	 * reaches it.
	 */
	final int booksPort = URI.create(context.getString(R.string.BooksUrl)).getPort();
	HttpServer server;

	@After
	public void stopServer() {
		// Stopping at once frees the port for the next test; tests that serve nothing leave server
		// null.
		if (server != null) server.stop(0);
	}

	/** Starts the app and waits for the other books tab's fetch. */
	MainActivity startApp() throws InterruptedException {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Waits up to 10 seconds for the book-list thread. The idle that follows runs the Runnable
		// it posted, so the list or the toast exists on return.
		Tab3Fragment.gb.join(10000);
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView favouritesTab(MainActivity activity) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		return Tab2Fragment.lv;
	}

	static String row(ListView list, int position) {
		android.view.View row = list.getAdapter().getView(position, null, list);
		// Joins the two text views of a freshly built row with a space, e.g. "المجلد الثاني 200".
		return ((TextView) row.findViewById(R.id.textView)).getText() + " " + ((TextView) row.findViewById(R.id.textView2)).getText();
	}

	static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	void favourite(String key, String volume) {
		// commit writes synchronously, so the app sees the entry as soon as it starts.
		context.getSharedPreferences("favorite", Context.MODE_PRIVATE).edit().putString(key, volume).commit();
	}

	void page(int number) throws IOException {
		pages.mkdirs();
		FileWriter writer = new FileWriter(new File(pages, number + ".bok"));
		// Each page holds "<p>N</p>", so the reader test can compare the exact HTML handed to the
		// WebView.
		writer.write("<p>" + number + "</p>");
		writer.close();
	}

	void serve(int port, String path, byte[] body) throws IOException {
		// A context path matches by prefix, and requests outside it get a 404 from HttpServer; the
		// failure test relies on this.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose a free port. The socket is closed right away, so nothing
		// listens there until a test serves on it.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void start() throws Exception {
		MainActivity activity = startApp();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		List<Fragment> tabs = activity.getSupportFragmentManager().getFragments();
		// Fragments are listed in the order the manager holds them: the other-books tab first,
		// then favourites.
		assertTrue(tabs.get(0) instanceof Tab3Fragment);
		assertTrue(tabs.get(1) instanceof Tab2Fragment);
	}

	@Test
	public void favouritesTabListsEachVolumeEntry() throws Exception {
		favourite("0_30", "0");
		favourite("1_200", "1");
		// Volume "9" yields no row: only the two entries with volumes 0 and 1 appear.
		favourite("2_7", "9");
		ListView list = favouritesTab(startApp());
		Set<String> rows = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(row(list, i));
		// Compared as a set because the order of the preference entries is not fixed.
		assertEquals(Set.of("المجلد الاول 30", "المجلد الثاني 200"), rows);
	}

	@Test
	public void eachNoticeStaysAwayOnlyAfterItsTickAndOk() throws Exception {
		startApp();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		Dialog guide = shown.get(0), gaza = shown.get(1);
		((CheckBox) guide.findViewById(R.id.dialogcheckBox)).setChecked(true);
		guide.findViewById(R.id.dialogButtonOK).performClick();
		gaza.findViewById(R.id.dialogButtonOK).performClick();
		assertFalse(guide.isShowing() || gaza.isShowing());
		// Clears the record of shown dialogs so the count below covers only the second start.
		ShadowDialog.reset();
		startApp();
		// Only the notice closed without its tick comes back.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("هام جدا", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void tapOnSavedPageOpensReader() throws Exception {
		favourite("1_200", "1");
		page(200);
		MainActivity activity = startApp();
		// A row tapped before the tab's first refresh opens its own volume too.
		tap(Tab2Fragment.lv, 0);
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("indexnum", -1));
		// Clearing leaves "0_30" as the only favourite, so row 0 is that entry.
		context.getSharedPreferences("favorite", Context.MODE_PRIVATE).edit().clear().commit();
		favourite("0_30", "0");
		page(30);
		tap(favouritesTab(activity), 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(FragSaveStateBrower.class.getName(), reader.getComponent().getClassName());
		assertEquals(0, reader.getIntExtra("indexnum", -1));
		// Volume 0 spans pages 22 to 185, and the key gives SetPage 30, so the reader would open
		// at item 8 of 164.
		assertEquals(22, reader.getIntExtra("startP", -1));
		assertEquals(185, reader.getIntExtra("EndP", -1));
		assertEquals(30, reader.getIntExtra("SetPage", -1));
	}

	/** Taps the favourite "0_30" while its page is missing, and answers yes with the given URL. */
	Tab2Fragment downloadAfterYes(MainActivity activity, String url) throws Exception {
		// No page(30) file is written, so the tap asks whether to download the volume.
		favourite("0_30", "0");
		tap(favouritesTab(activity), 0);
		Tab2Fragment tab = (Tab2Fragment) activity.getSupportFragmentManager().getFragments().get(1);
		assertEquals("sawm0.zip", tab.downloadTask.fileName);
		// Points the download at the test's URL before the yes button starts it.
		tab.Urls = url;
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Waits up to 10 seconds for the download to finish; the idle then runs its completion on
		// the main looper.
		tab.downloadTask.get(10, TimeUnit.SECONDS);
		idle();
		return tab;
	}

	@Test
	public void tapOnMissingPageDownloadsVolumeAfterYes() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (String name : new String[] {"30.bok", "31.bok"}) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes());
		}
		out.close();
		int port = freePort();
		serve(port, "/sawm0.zip", zip.toByteArray());
		MainActivity activity = startApp();
		downloadAfterYes(activity, "http://127.0.0.1:" + port + "/sawm0.zip");
		// The archive's entries are unpacked into the pages folder and the archive itself is
		// removed.
		assertTrue(new File(pages, "30.bok").exists() && new File(pages, "31.bok").exists());
		assertFalse(new File(pages, "sawm0.zip").exists());
		tap(Tab2Fragment.lv, 0);
		assertEquals(FragSaveStateBrower.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadWithNothingAnsweringToastsTheError() throws Exception {
		// Nothing listens on a fresh free port, so the connection fails and no page is written.
		downloadAfterYes(startApp(), "http://127.0.0.1:" + freePort() + "/sawm0.zip");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("فشل التحميل"));
		assertFalse(new File(pages, "30.bok").exists());
	}

	@Test
	public void readerShowsPageAndSavesShownPageAsFavourite() throws Exception {
		page(200);
		page(201);
		// startP 184 and SetPage 200 open item 16, which is page 200.
		Intent intent = new Intent(context, FragSaveStateBrower.class).putExtra("indexnum", 1)
				.putExtra("startP", 184).putExtra("EndP", 340).putExtra("SetPage", 200);
		FragSaveStateBrower reader = Robolectric.buildActivity(FragSaveStateBrower.class, intent).setup().get();
		assertEquals("<p>200</p>", shownPage(reader));
		// Item 17 is page 201, so saving here stores "1_201".
		reader.pager.setCurrentItem(reader.pager.getCurrentItem() + 1);
		idle();
		assertEquals("<p>201</p>", shownPage(reader));
		reader.findViewById(R.id.save).performClick();
		ListView list = favouritesTab(startApp());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("المجلد الثاني 201", row(list, 0));
	}

	static String shownPage(FragSaveStateBrower reader) {
		// instantiateItem returns the fragment already attached at the current position rather
		// than building a new one.
		Fragment page = (Fragment) reader.pager.getAdapter().instantiateItem(reader.pager, reader.pager.getCurrentItem());
		return shadowOf((WebView) page.getView()).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void otherBooksTabListsServedTitles() throws Exception {
		// The stub file is read relative to the test's working directory.
		serve(booksPort, "/books.xml", Files.readAllBytes(Paths.get("stubs/books.xml")));
		startApp();
		ListView list = Tab3Fragment.gb.tab3Fragment.lv;
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("رياض الصالحين", list.getAdapter().getItem(0));
	}

	@Test
	public void otherBooksTabToastsOnEachFailure() throws Exception {
		startApp();
		assertEquals(NO_INTERNET, ShadowToast.getTextOfLatestToast());
		// Readxml never runs on failure, so the list has no adapter.
		assertNull(Tab3Fragment.gb.tab3Fragment.lv.getAdapter());
		// Only /other.xml is served, so /books.xml gets a 404 and the status branch shows the
		// second toast.
		serve(booksPort, "/other.xml", new byte[0]);
		startApp();
		assertEquals(2, ShadowToast.shownToastCount());
		assertNull(Tab3Fragment.gb.tab3Fragment.lv.getAdapter());
	}
}
