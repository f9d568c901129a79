/*
 * A Runnable that keeps the GetBooks it was built with and, when run, calls Readxml on
 * Tab3Fragment's static field gb.
 */
package mnf.thecoderx.sawm;

class Tab3Fragment$GetBooks$3 implements Runnable {
	                    final Tab3Fragment.GetBooks getBooks;

	                    Tab3Fragment$GetBooks$3(Tab3Fragment.GetBooks books) {
		                    getBooks = books;
	                    }

	                    public void run() {


		                    Tab3Fragment.gb.Readxml();

	                    }
                    }
