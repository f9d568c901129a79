/*
 * Shows the org_help_gaza dialog until the user ticks its checkbox and presses OK; it uses its own
 * "orgguidline1" file and "dontshowagain1" key, so suppressing it never suppresses the
 * org_guidlines dialog.
 */
package mnf.thecoderx.sawm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class org_help_gaza {
	public static void showGuide(final Context context) {
		SharedPreferences showorg = context.getSharedPreferences("orgguidline1", Context.MODE_PRIVATE);
		boolean user_deactive_it = showorg.getBoolean("dontshowagain1", false);
		if (user_deactive_it) return;

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.org_help_gaza);
		dialog.setTitle("هام جدا");

		// Only OK with the box ticked saves the flag; an outside touch or back leaves it unset, so
		// the dialog appears again.
		dialog.setCanceledOnTouchOutside(true);
		final CheckBox dontShowAgain = dialog.findViewById(R.id.dialogcheckBox);
		Button ok = dialog.findViewById(R.id.dialogButtonOK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dontShowAgain.isChecked()) {
					SharedPreferences showorg = context.getSharedPreferences("orgguidline1", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = showorg.edit();
					editor.putBoolean("dontshowagain1", true);
					editor.apply();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
