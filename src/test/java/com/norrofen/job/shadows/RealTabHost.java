package com.norrofen.job.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's ShadowTabHost (which fakes addTab/setCurrentTab and never starts
 *  Intent tab content) with a pass-through shadow: every TabHost method runs the real code. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
