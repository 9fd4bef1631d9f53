/*
 * Holds a shared file's status, share link, size as a string and file name, as built by
 * CloudStatusLoader.
 */
package com.zenrarex.directreader.loader.cloud;

public class CloudStatus {
    public String mStatus;
    public String mLink;
    public String mSize;
    public String mName;

    public CloudStatus(String status, String link, String size, String fileName) {
        mStatus = status;
        mLink = link;
        mSize = size;
        mName = fileName;
    }
}
