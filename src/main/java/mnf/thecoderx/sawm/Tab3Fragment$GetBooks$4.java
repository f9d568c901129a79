/*
 * A Runnable that shows a short toast, using the activity of the GetBooks instance's tab3Fragment.
 */
package mnf.thecoderx.sawm;

import android.widget.Toast;

class Tab3Fragment$GetBooks$4 implements Runnable {
	                    final Tab3Fragment.GetBooks getBooks;

	                    Tab3Fragment$GetBooks$4(Tab3Fragment.GetBooks books) {
		                    getBooks = books;
	                    }

	                    public void run() {

		                    // Toast.makeText needs a thread with a Looper, so run must execute on
		                    // one, such as the UI thread.
		                    Toast.makeText(getBooks.tab3Fragment.getActivity(), "الرجاء التأكد من اتصالك بالانترنت لتحميل قائمة الكتب الاخرى", Toast.LENGTH_SHORT).show();

	                    }
                    }
