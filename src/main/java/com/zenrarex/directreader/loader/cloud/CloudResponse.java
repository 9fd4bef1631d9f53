/*
 * Gson target for one shared cloud entry; its field names match the JSON keys, and CloudListLoader
 * and CloudStatusLoader each copy selected fields from it.
 */
package com.zenrarex.directreader.loader.cloud;

import java.util.Date;

public class CloudResponse {

    public long id;

    public String uuid;

    public String status;

    public String filename;

    public long size;

    public String scope;

    public String message;

    public String path;

    public Date updated_at;

    public Date created_at;

    public String device;

    public long user_id;

}
