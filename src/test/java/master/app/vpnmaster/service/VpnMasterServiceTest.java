/*
 * Runs VpnMasterService end to end under Robolectric. The builder shadow records the tunnel
 * settings, and tun2socks is a link to /bin/true. A loopback echo server is the final target, and
 * a library SOCKS server on a free port plays the remote SOCKS5 server. Each test starts the
 * service, waits for the status notice, then checks the state, notice, pdnsd config and builder
 * settings, or echoes text through the local SOCKS server on port 1080. Teardown destroys the
 * service and waits for port 1080 to close before stopping the remote and echo servers.
 */
package master.app.vpnmaster.service;

import static master.app.vpnmaster.helper.VpnNotificationsTest.assertStatusNotice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.bbottema.javasocksproxyserver.SocksServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import master.app.vpnmaster.settings.AppSettingsProvider;
import master.app.vpnmaster.stubs.ShadowVpnServiceBuilder;
import master.app.vpnmaster.ui.MainActivity;
import site.concomitant.alert.checkup.devotee.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class VpnMasterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServerSocket echo;
    /**
     * The library's SOCKS server, not the app's SocksServer of the same name.
     */
    private SocksServer remote;
    private int remotePort;
    private ServiceController<VpnMasterService> controller;

    @Before
    public void grantVpnAndStartEchoAndRemoteProxy() throws IOException {
        // A null prepare result means VPN permission is granted, so the shadow's establish returns
        // a descriptor.
        ShadowVpnService.setPrepareResult(null);
        // /bin/true exits with status 0 at once. aMissingTun2socksFailsTheTunnel deletes this link
        // to test the failure case.
        Files.createSymbolicLink(new File(app.getFilesDir(), "tun2socks").toPath(), Paths.get("/bin/true"));
        // Port 0 picks any free port; the socket is bound to loopback only, with a backlog of 5.
        echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // Serves a single connection, echoing each byte back until the client closes or the socket
        // is closed in teardown.
        new Thread(() -> {
            try (Socket socket = echo.accept()) {
                InputStream in = socket.getInputStream();
                for (int b; (b = in.read()) != -1; ) {
                    socket.getOutputStream().write(b);
                }
            } catch (IOException ignored) {
                // the test is over
            }
        }).start();
        // freePort closes its probe socket before returning, so the port is only likely to still
        // be free when the remote binds it.
        remotePort = freePort();
        remote = new SocksServer(remotePort);
        remote.start();
    }

    @After
    public void stopAll() throws Exception {
        // This is null when a test never started the service or has already destroyed it itself.
        if (controller != null) {
            controller.destroy();
        }
        // Waits until nothing accepts on port 1080, so the next test's local server can bind it.
        await(() -> !listening());
        remote.stop();
        echo.close();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening() {
        // A refused connect to port 1080 on the local host address means no listener.
        try (Socket ignored = new Socket(InetAddress.getLocalHost(), 1080)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms up to 150 times, about 15 seconds. It then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private VpnMasterService startAndAwaitNotice(String server, int port) throws Exception {
        Intent intent = new Intent(app, VpnMasterService.class).putExtra("server", server).putExtra("port", port);
        // create() then startCommand(0, 1) run onCreate and onStartCommand, with flags 0 and
        // startId 1, on the test thread.
        controller = Robolectric.buildService(VpnMasterService.class, intent).create().startCommand(0, 1);
        // onStartCommand returns before the connection thread is done, so the test polls for
        // notice 100; that notice is posted on success and on failure alike.
        await(() -> shadowOf(nm).getNotification(100) != null);
        return controller.get();
    }

    private String echoThroughTunnel(String text) throws IOException {
        // A java.net SOCKS proxy makes the socket negotiate SOCKS with port 1080, where the
        // service's local server should listen.
        Proxy local = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(InetAddress.getLocalHost(), 1080));
        try (Socket socket = new Socket(local)) {
            // The echo server is reached through the local server and then the remote proxy.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), echo.getLocalPort()));
            socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
            // readFully blocks until every byte is back; the echo server returns them one at a
            // time.
            byte[] back = new byte[text.length()];
            new DataInputStream(socket.getInputStream()).readFully(back);
            return new String(back, StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void upBuildsTheTunnelAndRelaysThroughTheRemoteProxy() throws Exception {
        // removed.app is not installed, so the shadow's addDisallowedApplication throws for it.
        // Only the app's own package is expected to reach the builder.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putStringSet("disallowed_packages", new HashSet<>(Arrays.asList("removed.app", app.getPackageName()))).apply();

        VpnMasterService service = startAndAwaitNotice("127.0.0.1", remotePort);

        assertEquals(10, service.getConnectState());
        assertStatusNotice(shadowOf(nm).getNotification(100), R.mipmap.connected, R.string.vpn_connected);
        // Read in the default charset; only two settings are checked, by substring.
        String conf = new String(Files.readAllBytes(new File(app.getFilesDir(), "pdnsd.conf").toPath()));
        assertTrue(conf.contains("cache_dir = \"" + app.getFilesDir().getAbsolutePath() + "\""));
        assertTrue(conf.contains("server_port = 1053;"));
        // Static, so the builder whose establish ran last can still be read after the service's
        // call returns.
        ShadowVpnServiceBuilder builder = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(app.getString(R.string.app_name), builder.session);
        assertEquals(MainActivity.class.getName(),
                shadowOf(builder.configureIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1500, builder.mtu);
        assertEquals(Collections.singletonList("26.26.26.1/24"), builder.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0", "8.8.0.0/16"), builder.routes);
        assertEquals(Collections.singletonList(app.getPackageName()), builder.disallowedApplications);

        // The round trip shows the chain of local server, remote server and echo server carries
        // data both ways.
        assertEquals("hello through the tunnel", echoThroughTunnel("hello through the tunnel"));
    }

    @Test
    public void anEnabledCustomServerReplacesTheStartedOne() throws Exception {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("custom_server_enabled", true)
                .putString("custom_server_host", "127.0.0.1")
                .putInt("custom_server_port", remotePort).apply();

        // The started port has no listener, so the echo can only succeed if the custom server on
        // remotePort is used instead.
        startAndAwaitNotice("127.0.0.1", freePort());

        assertEquals("custom", echoThroughTunnel("custom"));
    }

    @Test
    public void anUnreachableRemoteProxyGetsTheClientAFailureReply() throws Exception {
        // Nothing listens on the given port, so the local server cannot reach the remote proxy.
        startAndAwaitNotice("127.0.0.1", freePort());

        // Java's SOCKS client throws a SocketException when the server's reply reports a failure.
        assertThrows(SocketException.class, () -> echoThroughTunnel("lost"));
    }

    @Test
    public void refusedPermissionFailsTheTunnel() throws Exception {
        // A non-null prepare result means permission is not granted, so the shadow's establish
        // returns null.
        ShadowVpnService.setPrepareResult(new Intent(app, VpnService.class));

        VpnMasterService service = startAndAwaitNotice("127.0.0.1", remotePort);

        assertEquals(90, service.getConnectState());
        assertStatusNotice(shadowOf(nm).getNotification(100), R.mipmap.connected_failed, R.string.connected_failed);
    }

    @Test
    public void aMissingTun2socksFailsTheTunnel() throws Exception {
        // Without the link there is no tun2socks to run; the service should then end in state 90.
        new File(app.getFilesDir(), "tun2socks").delete();

        assertEquals(90, startAndAwaitNotice("127.0.0.1", remotePort).getConnectState());
    }

    @Test
    public void downStopsEverythingAndPostsTheDisconnectedNotice() throws Exception {
        VpnMasterService service = startAndAwaitNotice("127.0.0.1", remotePort);
        // The connected notice stored a nonzero connect time.
        assertNotEquals(0, AppSettingsProvider.getInstance().getConnectTime());
        // Waits until the local server accepts, so the later check that it stopped means
        // something.
        await(() -> listening());

        controller.destroy();
        // Clearing the field keeps stopAll from destroying the service a second time.
        controller = null;

        assertEquals(20, service.getConnectState());
        assertStatusNotice(shadowOf(nm).getNotification(100), R.mipmap.disconnected, R.string.vpn_disconnected);
        assertEquals(0, AppSettingsProvider.getInstance().getConnectTime());
        // Destroying the service must also close the local server on port 1080.
        await(() -> !listening());
    }
}
