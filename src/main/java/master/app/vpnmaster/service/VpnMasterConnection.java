/*
 * Sets up a VPN tunnel whose file descriptor is handed to a tun2socks process pointed at an
 * in-process SOCKS server and a pdnsd DNS process. run starts pdnsd, then a thread hosting the
 * SOCKS server, then establishes the tun interface and launches tun2socks on it, and finally
 * reports onEstablish or onError to the listener. A guard thread restarts the SOCKS thread while
 * the service's connect state is 10. Callers set the listener and the configure intent before run,
 * and call destroy to stop the processes and the server.
 */
package master.app.vpnmaster.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.mopub.R;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import master.app.vpnmaster.helper.FileUtils;
import master.app.vpnmaster.proxy.config.ProxyConfig;
import master.app.vpnmaster.proxy.server.RemoteProxy;
import master.app.vpnmaster.proxy.server.SocksServer;
import master.app.vpnmaster.settings.AppSettingsProvider;

public class VpnMasterConnection implements Runnable {

    private static final String TAG = VpnMasterConnection.class.getSimpleName();

    /**
     * pdnsd listens on this port, and the same value goes into pdnsd.conf and into tun2socks'
     * --dnsgw, so all three must agree.
     */
    private static final int PDNSD_PORT = 1053;
    private static final int VPN_MTU = 1500;
    private static final String VPN_ADDRESS = "26.26.26.1";
    private static final int LOCAL_SOCKS_SERVER_PORT = 1080;
    private Context mContext;

    private PendingIntent mConfigureIntent;

    private Process mPdnsdProcess;
    private Process mRedsocksProcess;
    private ParcelFileDescriptor mVpnInterface;
    private Process mTun2socksProcess;
    private int mFd;

    private EstablishListener mEstablishListener;
    private SocksServer mSocksProxyServer;
    private Thread mSocksProxyThread;

    private String mServer;
    private int mPort;

    private boolean mGuardThreadIsRunning = false;

    private final VpnMasterService mService;

    public void setEstablishListener(EstablishListener listener) {
        mEstablishListener = listener;
    }

    /**
     * Read in startVpn, so it has to be set before run for the VPN builder to get it.
     */
    public void setConfigureIntent(PendingIntent intent) {
        mConfigureIntent = intent;
    }

    public VpnMasterConnection(VpnMasterService service, String server, int port) {
        mService = service;
        mContext = mService.getApplicationContext();

        mServer = server;
        mPort = port;
    }

    public void run() {
        // pdnsd and the SOCKS thread are launched before tun2socks is pointed at them; if the
        // tunnel fails, run does not stop them.
        startPdnsd();
        startLocalSocksServer();
        mFd = startVpn();

        if (mFd == -1) {
            if (mEstablishListener != null) {
                mEstablishListener.onError();
            }
        } else {
            startTun2Socks();

            // Without tun2socks nothing forwards the tunnel's traffic.
            if (mTun2socksProcess == null) {
                try {
                    mVpnInterface.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mEstablishListener != null) {
                    mEstablishListener.onError();
                }
            } else if (mEstablishListener != null) {
                mEstablishListener.onEstablish(mVpnInterface);
            }
        }
    }

    private int startVpn() {
        // VpnService.Builder is an inner class, so it needs the service instance as its outer
        // object.
        VpnService.Builder builder = mService.new Builder();

        builder.setSession(mContext.getString(R.string.app_name));
        builder.setConfigureIntent(mConfigureIntent);
        builder.setMtu(VPN_MTU);
        builder.addAddress(VPN_ADDRESS, 24);
        builder.addDnsServer("8.8.8.8");
        builder.addRoute("0.0.0.0", 0);

        //L<=============================处理分应用模式============================>L
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //分应用添加处理
            List<String> packages = AppSettingsProvider.getInstance().getDisallowedPackages();
            // Per-app exclusion exists only from Lollipop on; an uninstalled package throws
            // NameNotFoundException and is skipped, so the remaining packages still apply.
            for (String packageName : packages) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        builder.addRoute("8.8.0.0", 16);
        //L<=============================处理分应用模式============================>L

        mVpnInterface = builder.establish();
        // establish returns null when the app is not prepared for VPN or the permission was
        // revoked; -1 makes run report an error.
        if (mVpnInterface == null) {
            Log.e(TAG, "vpn interface is null");
            return -1;
        }

        return mVpnInterface.getFd();
    }

    /**
     * Launches tun2socks from the files directory with the tun fd, then calls sendfd on that fd up
     * to four times, one second apart, stopping at the first result other than -1. A failed launch
     * leaves mTun2socksProcess null, which run treats as an error.
     */
    private void startTun2Socks() {
        List<String> cmd = new ArrayList<>();

        cmd.add(mContext.getFilesDir().getAbsolutePath() + "/tun2socks");
        cmd.add("--netif-ipaddr");
        cmd.add("26.26.26.2");
        cmd.add("--netif-netmask");
        cmd.add("255.255.255.0");
        cmd.add("--socks-server-addr");
        cmd.add("127.0.0.1:" + LOCAL_SOCKS_SERVER_PORT);
        cmd.add("--tunfd");
        cmd.add(Integer.toString(mFd));
        cmd.add("--tunmtu");
        cmd.add(Integer.toString(VPN_MTU));
        cmd.add("--loglevel");
        cmd.add("1");
        cmd.add("--dnsgw");
        cmd.add(VPN_ADDRESS + ":" + PDNSD_PORT);

        try {
            mTun2socksProcess = new ProcessBuilder()
                    .command(cmd)
                    .redirectErrorStream(false)
                    .start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mFd != -1) {
            for (int i = 1; i < 5; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int n = master.app.vpnmaster.jni.System.sendfd(mFd);

                if (n != -1) {
                    break;
                }
            }
        }
    }

    /**
     * Fills the raw pdnsd_local template with the files directory and PDNSD_PORT, writes
     * pdnsd.conf and starts pdnsd with it; a failed start leaves mPdnsdProcess null, which run
     * does not check.
     */
    private void startPdnsd() {
        String pdnsdCfgTpl = FileUtils.readRawResource(mContext,
                site.concomitant.alert.checkup.devotee.R.raw.pdnsd_local);

        String cfgContent = String.format(Locale.ENGLISH, pdnsdCfgTpl,
                                          mContext.getFilesDir().getAbsoluteFile(), PDNSD_PORT);
        //生成配置文件内容
        File file = new File(mContext.getFilesDir().getAbsolutePath() + "/pdnsd.conf");
        FileUtils.writeToFile(file, cfgContent);

        StringBuilder cmd = new StringBuilder();

        cmd.append(mContext.getFilesDir().getAbsolutePath() + "/pdnsd -c ");
        cmd.append(mContext.getFilesDir().getAbsolutePath() + "/pdnsd.conf");

        try {
            // exec(String) splits the command on whitespace, so the files directory path must
            // contain none.
            mPdnsdProcess = Runtime.getRuntime().exec(cmd.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startLocalSocksServer() {

        // On each run it picks the remote proxy, sets it on SocksServer, then starts a new server
        // on port 1080 bound to the local host. The custom host and port are used only when custom
        // servers are enabled and one is configured.
        final Runnable socksTask = new Runnable() {
            @Override
            public void run() {
                RemoteProxy remoteProxy = null;
                try {

                    if(AppSettingsProvider.getInstance().isCustomServerEnabled()) {
                    	
                    	if(AppSettingsProvider.getInstance().hasCustomServer()) {
                    		remoteProxy = new RemoteProxy(AppSettingsProvider.getInstance().getCustomServerHost(), AppSettingsProvider.getInstance().getCustomServerPort(), mService);
                    	} else {
                    		remoteProxy = new RemoteProxy(mServer, mPort, mService);
                    	}
                    	
                    } else {
                    	remoteProxy = new RemoteProxy(mServer, mPort, mService);
                    }

                    SocksServer.setProxy(remoteProxy);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                mSocksProxyServer = new SocksServer(new ProxyConfig(null, null));
                try {
                    mSocksProxyServer.start(LOCAL_SOCKS_SERVER_PORT, 5, InetAddress.getLocalHost());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        };
        mSocksProxyThread = new Thread(socksTask);

        mSocksProxyThread.start();
        //guard thread
        if (!mGuardThreadIsRunning) {
            // Every two seconds, while the connect state is 10, it starts a fresh SOCKS thread if
            // the last one has terminated; it exits once the state differs, even on its first
            // check.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mGuardThreadIsRunning = true;
                    while (mService.getConnectState() == 10) {
                        if (mSocksProxyThread.getState() == Thread.State.TERMINATED) {
                            // a finished thread cannot be started again
                            mSocksProxyThread = new Thread(socksTask);
                            mSocksProxyThread.start();
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * The tun interface is not closed here, and the guard thread keeps running until the connect
     * state leaves 10, so it may restart the SOCKS thread until then. Processes are nulled so a
     * second call skips them.
     */
    public void destroy() {
        if (mPdnsdProcess != null) {
            mPdnsdProcess.destroy();
            mPdnsdProcess = null;
        }

        if (mSocksProxyServer != null) {
            mSocksProxyServer.stop();
        }

        if (mSocksProxyThread != null) {
            mSocksProxyThread.interrupt();
        }

        if (mTun2socksProcess != null) {
            mTun2socksProcess.destroy();
            mTun2socksProcess = null;
        }
    }

    /**
     * Callbacks run on the thread executing run: onEstablish receives the open tun interface, and
     * onError fires when establish or the tun2socks launch fails.
     */
    public interface EstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);

        void onError();
    }
}
