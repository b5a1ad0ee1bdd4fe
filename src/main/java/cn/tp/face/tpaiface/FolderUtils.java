/*
 * Tells whether a path exists on disk; a null path yields false.
 */
package cn.tp.face.tpaiface;

import java.io.File;

public class FolderUtils {
    public static boolean file_is_exists(String path) {
        return path != null && new File(path).exists();
    }
}
