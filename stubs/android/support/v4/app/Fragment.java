// Stand-in for the Android Support Library's v4 Fragment (not served): the framework
// android.app.Fragment does the work.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
