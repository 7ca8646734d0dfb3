/*
 * Checks the launcher screen, which sorts the Alrodor client by which actions resolve. No action
 * resolving gives an install prompt, com.alrodor.SEND_MSG alone gives an update prompt, and both
 * SEND_MSG and com.alrodor.BUTTON_MANAGE make the screen hand over to button management and
 * finish. Each test first has install() teach the package manager shadow which actions resolve,
 * and then starts the screen from the package's own launch intent. The market button opens the
 * client's market page in a new task; the quit button only finishes.
 */
package com.alrodor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrodor.paythru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlrodorInstallCheckActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the screen as the launcher does. */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest makes another activity the launcher entry.
        assertEquals(AlrodorInstallCheckActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(AlrodorInstallCheckActivity.class, launcher).setup().get();
    }

    /** Plays an installed Alrodor client that answers the given action. */
    private void install(String action) {
        // Each call makes one action resolvable; the tests combine calls to play a missing, an
        // outdated or a current client.
        ResolveInfo info = new ResolveInfo();
        info.isDefault = true;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutAlrodorPromptsInstall() {
        Activity activity = launch();
        assertEquals("PayThru", text(activity, R.id.alrodor_sdk_app_name));
        assertNotNull(((ImageView) activity.findViewById(R.id.alrodor_sdk_app_icon)).getDrawable());
        // Compared with the string resource rather than fixed words, so the test holds whatever
        // wording that resource has.
        assertEquals(activity.getString(R.string.alrodor_sdk_button_desc), text(activity, R.id.alrodor_sdk_button_desc));
        assertEquals("Install Alrodor", text(activity, R.id.alrodor_sdk_launch_market));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void outdatedAlrodorPromptsUpdate() {
        install("com.alrodor.SEND_MSG");
        Activity activity = launch();
        assertEquals(activity.getString(R.string.alrodor_sdk_update_desc), text(activity, R.id.alrodor_sdk_button_desc));
        assertEquals("Install latest Alrodor", text(activity, R.id.alrodor_sdk_launch_market));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void currentAlrodorOpensButtonManagementAndFinishes() {
        install("com.alrodor.SEND_MSG");
        install("com.alrodor.BUTTON_MANAGE");
        Activity activity = launch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.alrodor.BUTTON_MANAGE", started.getAction());
        // Both the handover and the market page are started in a new task, which is checked as a
        // flag bit.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void marketButtonOpensAlrodorInTheMarket() {
        Activity activity = launch();
        activity.findViewById(R.id.alrodor_sdk_launch_market).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=com.alrodor.client"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Opening the market leaves the screen running, unlike the handover.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void quitButtonFinishes() {
        Activity activity = launch();
        activity.findViewById(R.id.alrodor_sdk_quit).performClick();
        assertTrue(activity.isFinishing());
    }
}
