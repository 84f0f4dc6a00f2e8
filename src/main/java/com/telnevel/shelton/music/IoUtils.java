/*
 * Blocking byte copying; neither method closes the streams it is given, so the caller keeps
 * ownership of them.
 */
package com.telnevel.shelton.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers shared by the loaders, the info tasks and the services that copy files. */
final class IoUtils {
    private IoUtils() {
    }

    static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        // Returns the number of bytes copied, which is 0 for an empty stream.
        for (int n; (n = in.read(buffer)) != -1; total += n) {
            out.write(buffer, 0, n);
        }
        return total;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // All bytes are collected before decoding, so a multibyte character split across two reads
        // still decodes whole.
        return out.toString("UTF-8");
    }
}
