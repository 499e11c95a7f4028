package master.app.vpnmaster.proxy.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import master.app.vpnmaster.service.VpnMasterService;

/**
 * The remote SOCKS5 server that the local SOCKS server relays every connection through.
 */
public class RemoteProxy {

    private final InetAddress mAddress;
    private final int mPort;
    private final VpnMasterService mService;

    public RemoteProxy(String host, int port, VpnMasterService service) throws UnknownHostException {
        mAddress = InetAddress.getByName(host);
        mPort = port;
        mService = service;
    }

    /**
     * Opens a connection to host:port through the remote server. The socket is protected, so its
     * own traffic does not loop back into the tunnel.
     */
    public Socket connect(String host, int port) throws IOException {
        Socket socket = new Socket();
        try {
            mService.protect(socket);
            socket.connect(new InetSocketAddress(mAddress, mPort));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            out.write(new byte[]{5, 1, 0});
            if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 0) {
                throw new IOException("remote proxy refused the greeting");
            }

            byte[] name = host.getBytes(StandardCharsets.US_ASCII);
            out.write(new byte[]{5, 1, 0, 3, (byte) name.length});
            out.write(name);
            out.writeShort(port);

            byte[] reply = new byte[4];
            in.readFully(reply);
            if (reply[1] != 0) {
                throw new IOException("remote proxy replied " + reply[1]);
            }
            // The bound address and port that end the reply are not needed.
            SocksServer.readAddress(in, reply[3]);
            in.readUnsignedShort();
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
