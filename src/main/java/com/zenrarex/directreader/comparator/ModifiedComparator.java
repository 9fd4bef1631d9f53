/*
 * Orders folder list items by priority, highest first, then by modification date, newest first; if
 * either date is null, the pair is compared by name ignoring case.
 */
package com.zenrarex.directreader.comparator;

import com.zenrarex.directreader.ui.FolderListItem;

import java.util.Comparator;

/**
 * Compares date modified.
 */
public class ModifiedComparator implements Comparator<FolderListItem> {
    @Override
    public int compare(FolderListItem item1, FolderListItem item2) {
        if (item1.priority != item2.priority) {
            // descending order
            return item2.priority - item1.priority;
        } else {
            if (item1.modified != null && item2.modified != null) {
                // The arguments are swapped so that later dates sort before earlier ones.
                return item2.modified.compareTo(item1.modified);
            } else {
                return item1.name.compareToIgnoreCase(item2.name);
            }
        }
    }
}
