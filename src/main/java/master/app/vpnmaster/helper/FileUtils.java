/*
 * Reads a raw resource as UTF-8 text and writes text to a file as UTF-8. Both methods print I/O
 * errors and swallow them rather than throwing.
 */
package master.app.vpnmaster.helper;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    public static String readRawResource(Context context, int id) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = context.getResources().openRawResource(id)) {
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                content.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // After a read error, the bytes read so far are still decoded, so a failure gives
            // partial or empty text.
            e.printStackTrace();
        }
        return new String(content.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * FileOutputStream truncates an existing file first, so a failed write can leave the file
     * partly written.
     */
    public static void writeToFile(File file, String content) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
