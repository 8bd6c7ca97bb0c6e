/*
 * Activity with no screen of its own that copies the data URI of the launching intent to the
 * clipboard as plain text labelled URL, shows a short confirmation toast, and closes at once.
 */
package com.lordedex.gallery;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * this activity shows nothing, it only copies the incoming link
 * to clipboard
 */
public class CopyToClipboardActivity extends Activity {
private void copyToClipboard(String url) {

    ClipboardManager clipboard = (ClipboardManager)
        getSystemService(Context.CLIPBOARD_SERVICE);

    ClipData clip = ClipData.newPlainText("URL", url);
    
    clipboard.setPrimaryClip(clip);    
}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri uri = getIntent().getData();
		if (uri != null) {
			copyToClipboard(uri.toString());
			Toast.makeText(this, "Link copied to clipboard", Toast.LENGTH_SHORT).show();
		}
		
		// Reached whether or not a URI arrived, so the activity closes on every launch.
		finish();
	}
}
