/*
 * Lets a preference screen use AppCompat features such as the support action bar by routing
 * content-view, menu, title and lifecycle calls through one lazily created AppCompatDelegate.
 * Subclasses inherit this forwarding, so their own setContentView and getSupportActionBar calls
 * reach the delegate rather than the platform window.
 */
package com.lordedex.main;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 *
 * A {@link PreferenceActivity} that uses an AppCompat delegate,
 * providing a support action bar
 *
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Shared by every overriding method below; it holds the AppCompat state for this activity's
     * whole lifetime.
     */
    private AppCompatDelegate delegate;

    /**
     * Creates the delegate on first use, with no callback, so whichever override runs first sets
     * up the single instance that all the others reuse.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed and the delegate created before super.onCreate, so
        // that views inflated during the platform's setup already come from AppCompat's inflater.
        AppCompatDelegate appCompatDelegate = getDelegate();
        appCompatDelegate.installViewFactory();
        appCompatDelegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The platform teardown runs first, and the delegate is released only after it.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Copies the window title into the delegate so the support action bar shows it; the color
        // argument is not passed on.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
