/*
 * Orders folder list items by priority, highest first, then by extension ignoring case; if either
 * item has no extension, the pair is compared by name ignoring case instead.
 */
package com.zenrarex.directreader.comparator;

import com.zenrarex.directreader.ui.FolderListItem;

import java.util.Comparator;

/**
 * Compares file types.
 */
public class FileTypeComparator implements Comparator<FolderListItem> {
    @Override
    public int compare(FolderListItem item1, FolderListItem item2) {
        // Subtracting priorities gives the order directly: for priorities 3 and 1 the result is
        // -2, so item1 sorts first.
        if (item1.priority != item2.priority) {
            // descending order
            return item2.priority - item1.priority;
        } else {
            if (item1.ext != null && item2.ext != null) {
                return item1.ext.compareToIgnoreCase(item2.ext);
            } else {
                return item1.name.compareToIgnoreCase(item2.name);
            }
        }
    }
}
