/*
 * Replaces Robolectric's handling of Activity's four managed-dialog calls. Each call is passed
 * straight to the real Activity code through a reflector, so the platform's own dialog bookkeeping
 * runs.
 */
package com.callador.kicaumania;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part for an activity's managed dialogs, as Android keeps them: showDialog prepares
 * the dialog every time it shows, removeDialog dismisses it, and the dialogs still open are saved
 * with the activity's state and shown again after recreation. Robolectric's own ShadowActivity
 * keeps them in a map of its own, without any of that. Every test runs with it (robolectric.properties).
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        // Because of @Direct, the call skips this shadow and runs Activity's real code; a plain
        // call would come back into this method.
        reflector(ActivityDialogs.class, activity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ActivityDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ActivityDialogs.class, activity).removeDialog(id);
    }

    /** Android's own Activity code for these calls. */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
