/*
 * Robolectric tests for ShareHelper.shareApp. On a live MainActivity it must start the Facebook
 * SDK's FacebookActivity with the app's share URL in its extras. On a finishing activity it must
 * start nothing.
 */
package master.app.vpnmaster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import master.app.vpnmaster.ui.MainActivity;
import site.concomitant.alert.checkup.devotee.R;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    /**
     * The host's part that Robolectric skips: the SDK's provider starts and INTERNET is granted.
     */
    @Before
    public void startTheSdkAsTheDeviceWould() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @Test
    public void shareAppOpensTheShareDialogWithTheShareUrl() {
        // setup() drives the activity through create, start and resume, so it is live and not
        // finishing.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ShareHelper.shareApp(activity);

        // getNextStartedActivity pops the first intent the activity started, or null when none was
        // started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        // The URL may appear anywhere in the extras' string form, not under a particular key.
        assertTrue(started.getExtras().toString().contains(activity.getString(R.string.share_url)));
    }

    @Test
    public void aFinishingActivityStartsNothing() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // finish() only marks the activity as finishing; shareApp is expected to check that and
        // open no dialog.
        activity.finish();

        ShareHelper.shareApp(activity);

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
