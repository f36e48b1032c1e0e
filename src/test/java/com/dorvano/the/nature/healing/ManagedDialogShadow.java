package com.dorvano.the.nature.healing;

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
 * The device's managed dialogs for the tests and the runner: showDialog prepares the dialog
 * through onPrepareDialog on every show, and removeDialog closes it, as the framework does
 * (Robolectric's own ShadowActivity prepares a dialog only when it creates it and leaves a removed
 * dialog on screen). Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Calling activity.showDialog here would come straight back to this shadow; the @Direct
        // reflector runs Activity's own body, which calls onPrepareDialog on every show.
        return reflector(Framework.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        // Same route for removal, so the framework's own code closes the dialog.
        reflector(Framework.class, activity).removeDialog(id);
    }

    /** Activity's own code for managed dialogs. */
    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
