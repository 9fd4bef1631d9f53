/*
 * Gson target for the cloud list reply, carrying either error messages or the list of shared
 * entries.
 */
package com.zenrarex.directreader.loader.cloud;

import java.util.List;

public class CloudListResponse {
    public String[] errors = null;
    public List<CloudResponse> clouds = null;
}
