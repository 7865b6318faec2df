package com.norrofen.job.shadows;

import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 34+ ActivityThread.performLaunchActivity asks SdkSandboxActivityAuthority whether the
 * intent is an SDK-sandbox activity, using ActivityThread.mSystemContext (null under Robolectric)
 * and IPackageManager.getSdkSandboxPackageName (unsupported by Robolectric's proxy). That path is
 * only taken by LocalActivityManager (ActivityGroup/TabHost), not by Robolectric.buildActivity.
 */
@Implements(
    className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
    isInAndroidSdk = false,
    minSdk = 34)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
