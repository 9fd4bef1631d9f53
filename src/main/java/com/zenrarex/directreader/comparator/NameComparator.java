/*
 * Orders folder list items by priority, highest first, then by name ignoring case.
 */
package com.zenrarex.directreader.comparator;

import com.zenrarex.directreader.ui.FolderListItem;

import java.util.Comparator;

/**
 * Compares file names.
 */
public class NameComparator implements Comparator<FolderListItem> {
    @Override
    public int compare(FolderListItem item1, FolderListItem item2) {
        if (item1.priority != item2.priority) {
            // descending order
            return item2.priority - item1.priority;
        } else {
            // When either name is null, the result is -1 whichever one is null, so item1 is
            // reported as the smaller.
            if (item1.name != null && item2.name != null)
                return item1.name.compareToIgnoreCase(item2.name);
            else
                return -1;
        }
    }
}
