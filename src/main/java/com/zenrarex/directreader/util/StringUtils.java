/*
 * Picks a display name for a path: the text after its last slash, or the default when the path is
 * empty.
 */
package com.zenrarex.directreader.util;

public class StringUtils {
    public static String getFolderName(String defaultFolderName, final String currentPath) {
        String folderName = defaultFolderName;
        if (currentPath.equals(""))
            return folderName;
        folderName = currentPath.substring(currentPath.lastIndexOf("/")+1);
        // A trailing slash, as in "/", leaves nothing after it, so the whole path is returned.
        if (folderName.length() == 0) // root folder
            folderName = currentPath;
        return folderName;
    }
}
