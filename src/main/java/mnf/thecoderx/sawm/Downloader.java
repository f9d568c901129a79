/*
 * Downloads a zip from the first URL passed to execute and unpacks it into a folder on external
 * storage. The background step streams the body to disk in 8192-byte chunks, publishing a
 * percentage after each chunk when the length is known. It then extracts every entry beside the
 * zip and deletes it. A horizontal, non-cancelable dialog is created before the work starts,
 * updated with each published value and dismissed at the end, when a toast reports success or the
 * returned error text.
 */
package mnf.thecoderx.sawm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Fetches a volume zip into <external storage root><location><fileName>, unzips it there and
 * deletes the zip. doInBackground returns null, or the error.
 */
public class Downloader extends AsyncTask<String, Integer, String> {
	final Context context;
	final String location, fileName;
	ProgressDialog dialog;

	public Downloader(Context context, String location, String fileName) {
		this.context = context;
		this.location = location;
		this.fileName = fileName;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setMessage("جاري تحميل الملفات");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected String doInBackground(String... urls) {
		// The path is plain concatenation with no separator added, so location needs its own
		// leading and trailing separator; for example, a location of "/sawm/" and a fileName of
		// "sawm0.zip" give <root>/sawm/sawm0.zip.
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + location;
		File zip = new File(folder + fileName);
		byte[] buffer = new byte[8192];
		try {
			zip.getParentFile().mkdirs();
			HttpURLConnection con = (HttpURLConnection) new URL(urls[0]).openConnection();
			// A non-200 answer returns "HTTP <code>" as the error before any file is written.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "HTTP " + con.getResponseCode();
			}
			// getContentLength is -1 when the server sends no length, and then the check below
			// skips progress entirely.
			long total = con.getContentLength(), done = 0;
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(zip);
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				// The percentage is computed in long so that done * 100 cannot overflow an int on
				// large files; for example, 4096 of 8192 bytes gives 50.
				if (total > 0) publishProgress((int) (done * 100 / total));
			}
			out.close();
			in.close();
			ZipInputStream unzip = new ZipInputStream(new FileInputStream(zip));
			for (ZipEntry entry; (entry = unzip.getNextEntry()) != null; ) {
				// Entry names are resolved against the same folder as the zip, so an entry
				// "30.bok" becomes <folder>30.bok and nested names keep their sub-folders.
				File file = new File(folder + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parent folders are created here as well, because a zip may hold a file entry
				// without a separate directory entry.
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				// read returns -1 at the end of the current entry rather than the whole archive,
				// so each pass of this loop copies exactly one entry.
				for (int n; (n = unzip.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				out.close();
			}
			unzip.close();
			// The zip is removed only after every entry is extracted; an IOException before this
			// point leaves the zip and any files already written.
			zip.delete();
			return null;
		} catch (IOException e) {
			// Any IOException, including a refused connection, becomes the error text that
			// onPostExecute appends to the failure toast.
			return e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// values[0] is the 0 to 100 percentage from doInBackground, which matches the progress
		// dialog's default maximum of 100.
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(String error) {
		dialog.dismiss();
		// A null result means success; any other value is shown after the failure message.
		Toast.makeText(context, error == null ? "تم تحميل ملفات الفصل" : "فشل التحميل، الرجاء التأكد من اتصالك بالانترنت: " + error, Toast.LENGTH_LONG).show();
	}
}
