package com.callador.kicaumania;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. onCreate lets the screen set its layout through the setContentView() hook
 * and then sets up the toolbar, so a screen can look up its views right after super.onCreate.
 * Once the screen's own onCreate is done, the toolbar's colours are handed to
 * onToolbarSwatchReady and onDelayedAdLoad follows on the main looper.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to: true only when a class named in
     * its getParentClassNamesArray() exists. The key is passed by every screen and does not
     * change the answer.
     */
    public static class ParentChecker {
        public boolean check(Activity activity, String key) {
            return findParentClass(activity) != null;
        }
    }

    private static Class<?> findParentClass(Activity activity) {
        if (activity instanceof AndromoActivity) {
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();

            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // The next name is tried.
                    }
                }
            }
        }

        return null;
    }

    /** Sets the screen's layout; called from onCreate before the toolbar is set up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /** Whether the Up button shows and leads to the parent screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the possible parent screens, first existing one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Receives the toolbar's background and text colours once the screen is created; -1 stands
     * for a colour the toolbar does not have (or no toolbar).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int contrastColor);

    /** Called once the content is up. Ads are not rebuilt, so the base loads nothing. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            final ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int background = -1;
        int text = -1;
        final Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;

        if (toolbar != null) {
            final Drawable drawable = toolbar.getBackground();

            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
            }

            text = ThemeUtils.getTextColor(toolbar.getContext());
        }

        onToolbarSwatchReady(background, text);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own menu with the inflater.
     * Every screen passes false as the last argument; nothing here depends on it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            final Intent intent = new Intent(this, findParentClass(this));

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /** The base's own handling, which the screens skip by overriding with an empty body. */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
