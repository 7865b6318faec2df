package com.norrofen.job.shadows;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;

/** The app's screens are ActivityGroups (BaseActivity), which Robolectric would give its own
 *  ShadowActivityGroup: give them the parent-aware activity shadow instead. */
@Implements(ActivityGroup.class)
public class ParentAwareShadowActivityGroup extends ParentAwareShadowActivity {}
