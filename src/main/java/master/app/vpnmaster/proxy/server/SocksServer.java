package master.app.vpnmaster.proxy.server;

import android.util.Log;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import master.app.vpnmaster.proxy.config.ProxyConfig;

/**
 * A SOCKS5 server for CONNECT requests without authentication. Each connection goes through the
 * remote proxy when one is set, else straight to its target.
 */
public class SocksServer {

    private static final String TAG = SocksServer.class.getSimpleName();

    private static volatile RemoteProxy sProxy;

    private final ProxyConfig mConfig;
    private volatile ServerSocket mServerSocket;
    private volatile boolean mStopped;

    public static void setProxy(RemoteProxy proxy) {
        sProxy = proxy;
    }

    public SocksServer(ProxyConfig config) {
        mConfig = config;
    }

    /**
     * Serves in the calling thread until stop() is called or the port cannot be bound.
     */
    public void start(int port, int backlog, InetAddress bindAddress) {
        try (ServerSocket serverSocket = new ServerSocket()) {
            mServerSocket = serverSocket;
            if (mStopped) {
                return;
            }
            serverSocket.bind(new InetSocketAddress(bindAddress, port), backlog);
            while (true) {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            }
        } catch (IOException e) {
            Log.i(TAG, "socks server on port " + port + " ended: " + e);
        }
    }

    public void stop() {
        mStopped = true;
        closeQuietly(mServerSocket);
    }

    private void serve(final Socket client) {
        Socket remote = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();

            // Greeting: version 5 and the offered methods, of which only 0, no authentication, is taken.
            byte[] methods = new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0];
            in.readFully(methods);
            boolean noAuthentication = false;
            for (byte method : methods) {
                noAuthentication |= method == 0;
            }
            out.write(new byte[]{5, (byte) (noAuthentication ? 0 : 0xFF)});

            // Request: version, command, reserved, address type (1 IPv4, 3 domain, 4 IPv6), address, port.
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] address = readAddress(in, head[3]);
            String host = head[3] == 3 ? new String(address, StandardCharsets.US_ASCII)
                    : head[3] == 1 || head[3] == 4 ? InetAddress.getByAddress(address).getHostAddress() : null;
            int port = in.readUnsignedShort();
            if (!noAuthentication || head[1] != 1 || host == null) {
                reply(out, 7);
                throw new IOException("unsupported request");
            }

            RemoteProxy proxy = sProxy;
            try {
                remote = proxy != null ? proxy.connect(host, port) : new Socket(host, port);
            } catch (IOException e) {
                reply(out, 5);
                throw e;
            }
            reply(out, 0);

            final Socket target = remote;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    pipe(client, target);
                }
            }).start();
            pipe(remote, client);
        } catch (IOException e) {
            Log.i(TAG, "socks client ended: " + e);
            closeQuietly(client);
            closeQuietly(remote);
        }
    }

    /**
     * Reads a SOCKS5 address of the given type: 1 IPv4, 4 IPv6, else a length byte and a name.
     */
    static byte[] readAddress(DataInputStream in, int type) throws IOException {
        byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
        in.readFully(address);
        return address;
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[]{5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
    }

    /**
     * Copies until either side closes, then closes both, which ends the copy the other way.
     */
    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // a closed socket ends the copy
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
