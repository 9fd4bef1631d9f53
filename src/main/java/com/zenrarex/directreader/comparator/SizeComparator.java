/*
 * Orders folder list items by priority, highest first, then by size, largest first; if either size
 * is null, the pair is compared by name ignoring case.
 */
package com.zenrarex.directreader.comparator;

import com.zenrarex.directreader.ui.FolderListItem;

import java.util.Comparator;

/**
 * Compares file size.
 */
public class SizeComparator implements Comparator<FolderListItem> {
    @Override
    public int compare(FolderListItem item1, FolderListItem item2) {
        int ret;
        if (item1.priority != item2.priority) {
            // descending order
            ret = item2.priority - item1.priority;
        } else {
            if (item1.size != null && item2.size != null) {
                // Sizes are held as strings and parsed as doubles, so a non-numeric string makes
                // Double.valueOf throw NumberFormatException.
                double item1Size = Double.valueOf(item1.size);
                double item2Size = Double.valueOf(item2.size);
                // The larger size returns -1, so "2048" against "10" gives -1 and the bigger file
                // comes first.
                if (item1Size > item2Size)
                    ret = -1;
                else if (item1Size < item2Size)
                    ret = 1;
                else
                    ret = 0;
            } else {
                ret = item1.name.compareToIgnoreCase(item2.name);
            }
        }
        return ret;
    }
}
