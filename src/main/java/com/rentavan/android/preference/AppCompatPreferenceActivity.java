/*
 * Lets the old framework PreferenceActivity show an AppCompat toolbar and action bar. The
 * AppCompatDelegate is created the first time it is needed, and each lifecycle callback is passed
 * on to it. In onCreate the delegate must come before the activity's own onCreate, and the later
 * callbacks reach it after super.
 */
package com.rentavan.android.preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity with the AppCompat action bar: an AppCompatDelegate does the AppCompat
 * part and gets the activity's lifecycle calls.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed before any layout is inflated, so that the inflated
        // widgets are replaced with their AppCompat versions.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After super, so the delegate does its set-up once the activity's own set-up is complete.
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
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
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * The delegate puts the layout into its own content view and reports the change, so the
     * preference list is found.
     */
    @Override
    public void setContentView(int layoutResID) {
        // super.setContentView is not called; the delegate puts the layout into its own decor,
        // where the AppCompat toolbar can live.
        getDelegate().setContentView(layoutResID);
    }

    /**
     * Makes the given Toolbar the action bar. getSupportActionBar then returns a wrapper around
     * it.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // A null callback means the delegate uses no extra window callback of its own. The
            // same delegate is then used for the rest of the activity's life.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
