/*
 * Replaces Robolectric's check on service intents so that the stock check runs only when the
 * running app targets Lollipop (API 21) or above. For a lower target, every service intent is let
 * through, implicit or not.
 */
package com.alrodor.paythru;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Restores the platform's rule that Robolectric leaves out: an app that
 * targets an SDK below 21 may start a service with an implicit intent,
 * as PayThru starts the Alrodor client's com.alrodor.SEND_MSG.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceIntentShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // The target is read from the running application's info, so it follows the manifest's
        // targetSdkVersion.
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
