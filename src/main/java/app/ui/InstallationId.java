/*
 * Provides a per-installation identifier: a random UUID written once to a file in app storage and
 * read back on later calls. It is cached in a static field, and access is synchronized on the
 * class.
 */
package app.ui;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class InstallationId {

    private static String installationId;

    public static synchronized String getInstallationId(Context context) {
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            // Any read or write failure is swallowed and null is returned. Because the cache stays
            // null, the next call tries again.
            try {
                if (!installation.exists()) {
                    writeNewId(installation);
                }
                installationId = readFile(installation);
            } catch (Exception ignore) {}
        }
        return installationId;
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        // Reads the entire file, so the id is its full contents.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeNewId(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }
}
