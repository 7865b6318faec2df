package com.norrofen.job.shadows;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric's ShadowActivity.getParent() returns a shadow-only field (set by setParent());
 *  fall back to the real Activity.mParent that LocalActivityManager sets through attach(). */
@Implements(Activity.class)
public class ParentAwareShadowActivity extends ShadowActivity {
    @RealObject private Activity real;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity p = super.getParent();
        return p != null ? p : ReflectionHelpers.<Activity>getField(real, "mParent");
    }
}
