/*
 * Shows a message as a toast whose view is a rotated CustomTextView, and one static Toast is
 * reused across calls. The context must be an Activity because show casts it to post its work onto
 * the UI thread.
 */
package com.lordedex.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public class CustomToast {

	static Toast sToast = null;
	static int rotation;
	
	@SuppressLint("RtlHardcoded") 	
	static public void setRotation(int r) {
		rotation = r;
	}
	
	static public void show(final Context context, final String msg, final int duration) {

		((Activity)context).runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					// made on the UI thread, which has the looper a toast needs
					if (sToast == null)
						sToast = new Toast(context);
					
					final CustomTextView textView = new CustomTextView(context);
					textView.setText(msg);
					textView.setRotation(rotation);
					// Each call gives the shared toast a new view, using the rotation in effect at
					// that call.
					sToast.setView(textView);
					sToast.setDuration(duration);
					sToast.show();
				}
			}
		);
	}	
}
