/*
 * Checks whether a path exists and reads a whole file as UTF-8 text.
 */
package cn.uc.gamesdk.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具
 */
public class FileUtil {

    public static boolean exists(String path) {
        // A null path returns false instead of reaching the File constructor, which throws on
        // null.
        return path != null && new File(path).exists();
    }

    /**
     * @return the file's text, read as UTF-8
     */
    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after the last read keeps a multi-byte character whole even when it is
            // split across two 4096-byte reads.
            return out.toString("UTF-8");
        } finally {
            // Closes the stream even when a read throws, so the IOException reaches the caller
            // without leaving the file open.
            in.close();
        }
    }

}
