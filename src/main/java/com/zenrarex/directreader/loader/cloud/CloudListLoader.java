/*
 * Background loader that fetches the user's shared cloud files through the injected client. It
 * parses the JSON reply with Gson and maps each entry to a FolderListItem of type SHARED. The
 * result is null when there is no client, when the reply carries errors, or when the fetch throws.
 * A security failure also logs the client out.
 */
package com.zenrarex.directreader.loader.cloud;

import android.content.Context;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.loader.AsyncLoader;
import com.zenrarex.directreader.ui.FolderListItem;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads cloud list.
 */
public class CloudListLoader extends AsyncLoader<List<FolderListItem>> {

    private static final String TAG = "CloudListLoader";

    /**
     * Gson and the client are filled by field injection; of the two, loadInBackground checks only
     * mClient for null.
     */
    @Inject
    private Gson mGson;

    @Inject
    private DirectlyClient mClient;

    public CloudListLoader(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<FolderListItem> loadInBackground() {

        String jsonResponse;
        CloudListResponse cloudListResponse;
        List<FolderListItem> cloudList = null;
        if (mClient == null) {
            Log.v(TAG, "loadInBackground::drAccount is null");
        } else {
            try {
                jsonResponse = mClient.fetchCloudList();
                Log.v(TAG, "jsonResponse => " + jsonResponse);
                cloudListResponse = mGson.fromJson(jsonResponse, CloudListResponse.class);
                // Any error discards the whole reply and leaves the result null; only the first
                // error message is logged.
                if (cloudListResponse.errors != null && cloudListResponse.errors.length > 0) {
                    Log.v(TAG, "Fail to fetch cloud list: " + cloudListResponse.errors[0]);
                } else {
                    cloudList = new ArrayList<FolderListItem>();
                    for (CloudResponse cloudResponse : cloudListResponse.clouds) {
                        FolderListItem flt = new FolderListItem();
                        flt.type = "SHARED";
                        // The cloud uuid is stored as the item's path.
                        flt.path = cloudResponse.uuid;
                        flt.name = cloudResponse.filename;
                        // The size is stored as a decimal string, so 2048 becomes "2048", which is
                        // the form SizeComparator parses.
                        flt.size = Long.toString(cloudResponse.size);
                        flt.scope = cloudResponse.scope;
                        flt.message = cloudResponse.message;
                        flt.modified = cloudResponse.created_at;
                        flt.device = cloudResponse.device;
                        if (cloudResponse.filename != null) {
                            // The extension is the text after the last dot, so "notes.v2.pdf"
                            // gives "pdf"; a name with no dot keeps the default ext.
                            int pos = flt.name.lastIndexOf('.');
                            if (pos != -1) {
                                flt.ext = flt.name.substring(pos + 1);
                            }
                        }
                        cloudList.add(flt);
                    }
                }
            } catch (IOException e) {
                Log.v(TAG, "Fail to load cloud list", e);
            } catch (GeneralSecurityException e) {
                Log.v(TAG, "Fail to load cloud list", e);
                // A security failure also logs the client out, while an I/O failure is only
                // logged; in both cases the result stays null.
                mClient.logout();
            }
        }

        return cloudList;
    }

}
