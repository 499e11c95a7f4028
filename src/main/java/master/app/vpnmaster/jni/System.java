/*
 * Passes a file descriptor to another process as ancillary data on a filesystem-namespace local
 * socket. The class is named System, so inside this package it shadows java.lang.System for any
 * code that leaves the name unqualified.
 */
package master.app.vpnmaster.jni;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import master.app.vpnmaster.AppApplication;

public class System {

    /**
     * Hands the tun descriptor to tun2socks, which listens on the local socket files/sock_path.
     * Returns 0 when it was sent, -1 otherwise.
     */
    public static int sendfd(int fd) {
        File path = new File(AppApplication.getContext().getFilesDir(), "sock_path");
        try (LocalSocket socket = new LocalSocket()) {
            socket.connect(new LocalSocketAddress(path.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            // fromFd duplicates the descriptor, so closing tun after the write leaves the caller's
            // fd open.
            try (ParcelFileDescriptor tun = ParcelFileDescriptor.fromFd(fd)) {
                socket.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
                // Descriptors set for sending travel only with written data, so a single byte is
                // written to carry them.
                socket.getOutputStream().write(42);
            }
            return 0;
        } catch (IOException e) {
            // Any failure to connect or write, such as no listener on the socket yet, yields -1.
            return -1;
        }
    }
}
