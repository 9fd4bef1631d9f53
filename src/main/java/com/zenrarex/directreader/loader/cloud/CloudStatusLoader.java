/*
 * Background loader that asks the injected client for the status of one shared file, identified by
 * the hash given at construction. It parses the reply into a CloudResponse and wraps it in a
 * CloudStatus with a share link built from the uuid. A security, I/O or cast failure, or a reply
 * without a uuid, yields null.
 */
package com.zenrarex.directreader.loader.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.loader.AsyncLoader;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Loads cloud status.
 */
public class CloudStatusLoader extends AsyncLoader<CloudStatus> {

    private static String TAG = "CloudStatusLoader";

    /**
     * The hash passed to getCloudStatus; the constructor sets it.
     */
    public String mHash;

    @Inject
    private Gson mGson;

    @Inject
    private DirectlyClient mClient;

    public CloudStatusLoader(Context context, String hash) {
        super(context);
        mHash = hash;
    }

    @Override
    public CloudStatus loadInBackground() {
        String response;
        CloudResponse cloudResponse;
        CloudStatus status = null;
        try {
            response = mClient.getCloudStatus(mHash);
            Log.v(TAG, "response => " + response);
            cloudResponse = mGson.fromJson(response, CloudResponse.class);
            // A reply without a uuid is treated as not found; otherwise the link is the fixed
            // prefix followed by the uuid.
            if (cloudResponse.uuid != null) {
                status = new CloudStatus(cloudResponse.status,
                        "http://link.example/" + cloudResponse.uuid,
                        Long.toString(cloudResponse.size),
                        cloudResponse.filename);
            }
        } catch (GeneralSecurityException | IOException | ClassCastException e) {
            // status stays null on failure
        }
        return status;
    }

}
