package com.norrofen.job.shadows;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabHost.ShadowTabSpec so setIndicator/setContent run for real. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
