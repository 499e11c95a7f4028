/*
 * Robolectric tests for VpnNotifications. The status notice uses id 100; states 10, 20 and 90
 * choose its icon and text, and each new state replaces the last. The push notice uses id 101 and
 * opens ResultActivity or SplashActivity with a push extra. assertStatusNotice inflates a notice's
 * custom view and checks its image resource and state text; the service tests reuse it.
 */
package master.app.vpnmaster.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import master.app.vpnmaster.settings.AppSettingsProvider;
import master.app.vpnmaster.ui.MainActivity;
import master.app.vpnmaster.ui.ResultActivity;
import master.app.vpnmaster.ui.SplashActivity;
import site.concomitant.alert.checkup.devotee.R;

@RunWith(RobolectricTestRunner.class)
public class VpnNotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Unwraps the notification's content PendingIntent into the Intent it was built from.
     */
    private Intent contentIntent(int id) {
        return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
    }

    /**
     * Asserts the icon and text that the status notice shows.
     */
    public static void assertStatusNotice(Notification notice, int icon, int text) {
        Application app = RuntimeEnvironment.getApplication();
        // apply inflates the RemoteViews into a real view tree, so its children can be inspected.
        View view = notice.contentView.apply(app, null);
        // getCreatedFromResId gives the resource id the shadowed drawable was loaded from.
        assertEquals(icon, shadowOf(((ImageView) view.findViewById(R.id.notice_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(text), ((TextView) view.findViewById(R.id.notice_connected_state)).getText().toString());
    }

    @Test
    public void statusNoticeStoresTheFirstConnectTimeAndIsReplacedByTheOtherStates() {
        VpnNotifications.showConnectionNotice(10, app);
        Notification connected = shadowOf(nm).getNotification(100);
        // An ongoing notice cannot be swiped away by the user.
        assertTrue((connected.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), contentIntent(100).getComponent().getClassName());
        assertStatusNotice(connected, R.mipmap.connected, R.string.vpn_connected);
        // Robolectric's clock does not move unless advanced, so elapsedRealtime still equals the
        // value stored during the call.
        assertEquals(SystemClock.elapsedRealtime(), AppSettingsProvider.getInstance().getConnectTime());

        AppSettingsProvider.getInstance().setConnectTime(1);
        // With a time already stored, a second connected notice keeps it: 1 stays 1 instead of
        // becoming the current time.
        VpnNotifications.showConnectionNotice(10, app);
        assertEquals(1, AppSettingsProvider.getInstance().getConnectTime());

        VpnNotifications.showConnectionNotice(20, app);
        // Size 1 means the disconnected notice replaced the connected one under id 100 rather than
        // adding a second.
        assertEquals(1, shadowOf(nm).size());
        assertStatusNotice(shadowOf(nm).getNotification(100), R.mipmap.disconnected, R.string.vpn_disconnected);
        // icon is the small status-bar icon, separate from the image in the custom view.
        assertEquals(R.mipmap.notice_small_icon_disconnect, shadowOf(nm).getNotification(100).icon);

        VpnNotifications.showConnectionNotice(90, app);
        assertEquals(1, shadowOf(nm).size());
        assertStatusNotice(shadowOf(nm).getNotification(100), R.mipmap.connected_failed, R.string.connected_failed);
        assertEquals(R.mipmap.notice_small_icon_disconnect, shadowOf(nm).getNotification(100).icon);
    }

    @Test
    public void pushNoticeOpensTheResultOrTheSplashScreen() {
        VpnNotifications.showPushNotice(10, app);
        Intent connected = contentIntent(101);
        assertEquals(ResultActivity.class.getName(), connected.getComponent().getClassName());
        assertEquals("connect_push", connected.getStringExtra("connected_push"));

        // Posting under 101 again replaces the first push notice, so contentIntent(101) now reads
        // the second one.
        VpnNotifications.showPushNotice(20, app);
        Intent disconnected = contentIntent(101);
        assertEquals(SplashActivity.class.getName(), disconnected.getComponent().getClassName());
        assertEquals("disconnect_push", disconnected.getStringExtra("disconnected_push"));
    }
}
