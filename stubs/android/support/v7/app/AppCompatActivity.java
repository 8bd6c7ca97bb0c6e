// Stand-in for the Android Support Library's v7 AppCompatActivity (not served): the framework
// android.app.Activity does the work.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
