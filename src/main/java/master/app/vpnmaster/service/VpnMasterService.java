/*
 * Runs the VPN as a service. onStartCommand builds a VpnMasterConnection from the intent extras
 * and runs it on a new thread. That connection reports back through onEstablish with the tun
 * descriptor, or through onError. onDestroy stops the connection, closes the kept interface,
 * clears the stored connect time and posts the disconnected notice.
 */
package master.app.vpnmaster.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import master.app.vpnmaster.helper.VpnNotifications;
import master.app.vpnmaster.settings.AppSettingsProvider;
import master.app.vpnmaster.ui.MainActivity;

/**
 * Started with the extras "server" and "port", the remote SOCKS5 server. Its state is 10 while
 * connected, 20 once disconnected and 90 when the tunnel could not be established.
 */
public class VpnMasterService extends VpnService implements VpnMasterConnection.EstablishListener {

    private static final String TAG = VpnMasterService.class.getSimpleName();

    /**
     * volatile so a thread calling getConnectState sees the latest write.
     */
    private volatile int mConnectState = 20;
    private VpnMasterConnection mConnection;
    private ParcelFileDescriptor mInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The connected state is reported from the start. onEstablish leaves it unchanged, and
        // only onError or onDestroy replace it.
        mConnectState = 10;
        // A missing "port" extra reads as 0.
        mConnection = new VpnMasterConnection(this, intent.getStringExtra("server"), intent.getIntExtra("port", 0));
        mConnection.setConfigureIntent(PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // The listener is set before the thread starts, so no callback can come before it.
        mConnection.setEstablishListener(this);
        // onStartCommand runs on the main thread, so the connection's work goes to its own thread.
        new Thread(mConnection).start();
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onEstablish(ParcelFileDescriptor tunInterface) {
        // Kept so that onDestroy can close it.
        mInterface = tunInterface;
        VpnNotifications.showConnectionNotice(10, this);
    }

    @Override
    public void onError() {
        // The state is set before destroy, so a reader never sees a torn-down connection still
        // reported as 10.
        mConnectState = 90;
        mConnection.destroy();
        VpnNotifications.showConnectionNotice(90, this);
    }

    @Override
    public void onDestroy() {
        // This is set even after a failure, so 90 does not outlive the service.
        mConnectState = 20;
        // This is null when the service is destroyed without onStartCommand having run.
        if (mConnection != null) {
            mConnection.destroy();
        }
        if (mInterface != null) {
            try {
                mInterface.close();
            } catch (IOException e) {
                Log.e(TAG, "cannot close the tun interface", e);
            }
        }
        // 0 is the "none stored" value, so the next connected notice records a fresh time.
        AppSettingsProvider.getInstance().setConnectTime(0);
        VpnNotifications.showConnectionNotice(20, this);
        super.onDestroy();
    }

    public int getConnectState() {
        return mConnectState;
    }
}
