/*
 * Builds and posts two kinds of custom-layout notifications chosen by an integer type: a
 * connection status notice and a push notice. Type 10 gives the connected variant and type 20 the
 * disconnected one, and the status notice also takes 90 for a failed connection. Status notices
 * always post under id 100 and push notices under id 101, so each call replaces the earlier notice
 * of its kind. The connected status reads, and may seed, the connect time stored in
 * AppSettingsProvider, so its timer keeps counting across repeated calls.
 */
package master.app.vpnmaster.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import master.app.vpnmaster.AppApplication;
import master.app.vpnmaster.settings.AppSettingsProvider;
import master.app.vpnmaster.ui.MainActivity;
import master.app.vpnmaster.ui.ResultActivity;
import master.app.vpnmaster.ui.SplashActivity;

import site.concomitant.alert.checkup.devotee.R;

public class VpnNotifications {

    /**
     * A type other than 10, 20 or 90 posts the layout unchanged with only the default small icon;
     * tapping any status notice opens MainActivity.
     */
    public static void showConnectionNotice(int noticeType, Context context) {
        // A new builder on each call, so ongoing or auto-cancel settings never carry over from an
        // earlier notice.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);

        // Every notice needs a small icon; 10 and 20 set their own.
        mBuilder.setSmallIcon(R.mipmap.notice_small_icon_disconnect);
        switch (noticeType) {
            case 10:
                notificationView.setImageViewResource(R.id.notice_icon, R.mipmap.connected);
                notificationView.setTextViewText(R.id.notice_connected_state, context.getString(R.string.vpn_connected));

                long connectTime = SystemClock.elapsedRealtime();
                //计时之前就开始连接的情况
                long delayTime = AppSettingsProvider.getInstance().getConnectTime();
                if (delayTime != 0) {
                    delayTime = connectTime - delayTime;
                }

                // When a connect time is stored, timeBase works out to that time, so the
                // chronometer counts from the real start. Example: now 50000 ms and stored 20000
                // give delayTime 30000 and timeBase 20000, so the timer shows 0:30. With stored 0,
                // delayTime stays 0 and timeBase is now.
                long timeBase = connectTime - delayTime;
                // True only when delayTime is zero or negative, meaning no stored time or a stored
                // time later than now. The timer then starts at now, and that time is saved only
                // if none was stored, so later calls keep counting from it.
                if (connectTime <= connectTime - delayTime) {
                    timeBase = connectTime;
                    if (AppSettingsProvider.getInstance().getConnectTime() == 0) {
                        AppSettingsProvider.getInstance().setConnectTime(timeBase);
                    }
                }

                //设置时长
                notificationView.setViewVisibility(R.id.notice_timer, View.VISIBLE);
                notificationView.setChronometer(R.id.notice_timer, timeBase, null, true);
                mBuilder.setSmallIcon(R.mipmap.notice_small_icon_connected);
                mBuilder.setAutoCancel(false);
                // Ongoing, with auto-cancel off, keeps the connected notice from being swiped away
                // or cleared by a tap.
                mBuilder.setOngoing(true);
                break;
            case 20:
                notificationView.setViewVisibility(R.id.notice_timer, View.GONE);
                notificationView.setImageViewResource(R.id.notice_icon, R.mipmap.disconnected);
                notificationView.setTextViewText(R.id.notice_connected_state, context.getString(R.string.vpn_disconnected));
                mBuilder.setSmallIcon(R.mipmap.notice_small_icon_disconnect);
                break;
            case 90:
                notificationView.setViewVisibility(R.id.notice_timer, View.GONE);
                notificationView.setImageViewResource(R.id.notice_icon, R.mipmap.connected_failed);
                notificationView.setTextViewText(R.id.notice_connected_state, context.getString(R.string.connected_failed));
                break;
        }

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls and
        // refreshes its extras instead of creating another.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pIntent);

        mBuilder.setContent(notificationView);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notice = mBuilder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(100, notice);
    }

    /**
     * Picks one of two random text variants and posts a notice whose body and button both open
     * ResultActivity for type 10 or SplashActivity for type 20, each intent carrying a marker
     * extra. Any other type posts the bare layout without a content intent or small icon.
     */
    public static void showPushNotice(int noticeType, Context context) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.push_notification_layout);
        Intent intent = null;

        String[] disconnectMessage = context.getResources().getStringArray(R.array.disconnected_notification_message);
        String[] connectTitle = context.getResources().getStringArray(R.array.connected_notification_title);
        String[] connectMessage = context.getResources().getStringArray(R.array.connected_notification_message);
        String[] disconnectButton = context.getResources().getStringArray(R.array.disconnected_notification_button);
        String[] connectButton = context.getResources().getStringArray(R.array.push_connected_button);

        double r = Math.random();
        // Math.random is in [0, 1), so position is 0 or 1, and every string array indexed with it
        // needs at least two entries; for example r = 0.73 gives 1.
        int position = (int) (r * 2);
        switch (noticeType) {
            case 10:
                // The target class differs from case 20, so the two pending intents stay distinct
                // even though both use request code 0.
                intent = new Intent(AppApplication.getContext(), ResultActivity.class);
                intent.putExtra("connected_push", "connect_push");
                PendingIntent pIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pIntent);
                remoteViews.setImageViewResource(R.id.push_notice_icon, R.mipmap.push_connected_notice_icon);
                remoteViews.setTextViewText(R.id.push_notice_title, connectTitle[position]);
                remoteViews.setTextViewText(R.id.push_notice_connected_state, connectMessage[position]);
                remoteViews.setTextViewText(R.id.push_notice_button, connectButton[position]);
                remoteViews.setOnClickPendingIntent(R.id.push_notice_button, pIntent);
                mBuilder.setSmallIcon(R.mipmap.notice_small_icon_speed_up);
                break;
            case 20:
                intent = new Intent(AppApplication.getContext(), SplashActivity.class);
                intent.putExtra("disconnected_push", "disconnect_push");
                pIntent = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(pIntent);

                remoteViews.setImageViewResource(R.id.push_notice_icon, R.mipmap.push_disconnected_notice_icon);
                remoteViews.setTextViewText(R.id.push_notice_connected_state, disconnectMessage[position]);
                // Unlike case 10, the title and the button text are fixed strings; only the
                // message varies.
                remoteViews.setTextViewText(R.id.push_notice_title, context.getString(R.string.push_disconnected_notification_title));

                remoteViews.setTextViewText(R.id.push_notice_button, context.getString(R.string.push_notification_protect));
                remoteViews.setOnClickPendingIntent(R.id.push_notice_button, pIntent);
                mBuilder.setSmallIcon(R.mipmap.notice_small_icon_protect);
                break;
        }
        mBuilder.setCustomContentView(remoteViews);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        Notification notice = mBuilder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling first removes any earlier push notice, so the new one is posted afresh
        // instead of updating the old one in place.
        nm.cancel(101);
        nm.notify(101, notice);
    }
}
