// Stand-in for the Android Support Library's v7 AppCompatDelegate (not served): hands content views,
// menus and the title on to the activity's own framework Window and ActionBar; the lifecycle calls
// need nothing more, as the framework Activity handles them itself.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class AppCompatDelegate {
    private final Activity activity;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback is ignored here; the support library reports action mode events to it.
     */
    public static AppCompatDelegate create(Activity activity, Object callback) {
        return new AppCompatDelegate(activity);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = activity.getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    public MenuInflater getMenuInflater() {
        return new MenuInflater(activity);
    }

    public void setContentView(int layoutResId) {
        activity.getWindow().setContentView(layoutResId);
    }

    public void setContentView(View view) {
        activity.getWindow().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    public void addContentView(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    public void invalidateOptionsMenu() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    public void setTitle(CharSequence title) {
        activity.getWindow().setTitle(title);
    }

    /**
     * Empty here; the support library installs a LayoutInflater factory that inflates AppCompat
     * widgets in place of framework ones.
     */
    public void installViewFactory() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onPostResume() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
