// Stand-in for the Android Support Library's v7 ActionBar (not served): wraps the framework
// android.app.ActionBar of the activity; the code calls none of its members.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }
}
