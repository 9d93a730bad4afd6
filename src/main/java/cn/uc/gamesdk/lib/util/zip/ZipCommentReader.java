/*
 * Opens a zip file, returns its comment and closes the file in every case.
 */
package cn.uc.gamesdk.lib.util.zip;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * 读取zip文件注释
 */
public class ZipCommentReader {

    /**
     * @return the comment of the zip file at path, "" where it has none
     */
    public static String readComment(String path) throws IOException {
        // A missing path or a file that is not a zip throws IOException here, and nothing is
        // returned.
        ZipFile zip = new ZipFile(path);
        try {
            String comment = zip.getComment();
            return comment == null ? "" : comment;
        } finally {
            zip.close();
        }
    }

}
