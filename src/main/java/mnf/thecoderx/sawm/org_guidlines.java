/*
 * Shows the org_guidline dialog on each call until the user ticks its checkbox and presses OK,
 * which stores a true "dontshowagain" flag in the "orgguidline" preferences and makes every later
 * call return at once.
 */
package mnf.thecoderx.sawm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class org_guidlines {
	public static void showGuide(final Context context) {
		SharedPreferences showorg = context.getSharedPreferences("orgguidline", Context.MODE_PRIVATE);
		boolean user_deactive_it = showorg.getBoolean("dontshowagain", false);
		if (user_deactive_it) return;

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.org_guidline);
		dialog.setTitle("معلومة مهمة!");

		// Closing by an outside touch or by back dismisses without saving, so the dialog returns
		// next time even if the box was ticked.
		dialog.setCanceledOnTouchOutside(true);
		final CheckBox dontShowAgain = dialog.findViewById(R.id.dialogcheckBox);
		Button ok = dialog.findViewById(R.id.dialogButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dontShowAgain.isChecked()) {
					SharedPreferences showorg = context.getSharedPreferences("orgguidline", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = showorg.edit();
					editor.putBoolean("dontshowagain", true);
					// apply writes to disk in the background, but the in-memory value changes at
					// once, so an immediate next call already returns early.
					editor.apply();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
