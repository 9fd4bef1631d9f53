/*
 * Turns folder entries into list rows and starts cloud uploads for file rows. A footer row is a
 * bare layout. A file row shows an icon for its extension, a date and size summary, and a cloud
 * button. Other rows show an icon for their type. A cloud button on an item with no status starts
 * CloudRequestTask, which posts the device, path and auth token to the relay cloud-create URL. The
 * task sets the item to "uploading" first, then to "completed" with the returned uuid or back to
 * no status, and it calls notifyDataSetChanged after each change so getView redraws the button. A
 * button on an item that has a status opens CloudStatusActivity for that uuid. The task reads the
 * token from the client given to setDirectlyClient, so that call must come before any click.
 */
package com.zenrarex.directreader.ui.folder;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.directreader.DRApplication;
import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.accounts.DirectlyClient;
import com.zenrarex.directreader.ui.FolderListItem;
import com.zenrarex.directreader.ui.cloud.CloudStatusActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FolderListArrayAdapter extends ArrayAdapter<FolderListItem>
                                    implements View.OnClickListener {
    private static final String TAG = "FolderListArrayAdapter";
    /**
     * Ten squared, which is 100. convertSize uses it to round sizes to two decimal places.
     */
    private static final double POWER_OF_ROUNDING_OFF_POSITION = Math.pow(10.0, 2);
    /**
     * Each step up in size unit divides the byte count by this value.
     */
    private static final double SIZE_FACTOR = 1024.0;
    private LayoutInflater mInflater;
    /**
     * Set by setDirectlyClient and handed to each CloudRequestTask for the auth token and the
     * cloud-create URL.
     */
    private DirectlyClient client;

    /**
     * The id and title resources go straight to the ArrayAdapter constructor. This getView
     * inflates its own layouts.
     */
    public FolderListArrayAdapter(Context context, int id, int title, List<FolderListItem> objects){
        super(context, id, title, objects);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setDirectlyClient(DirectlyClient client){
        this.client = client;
    }

    /**
     * Gson fills this from the JSON reply, so the field names must match the keys in the reply.
     */
    public static class CloudRequestResponse {
        public String uuid;
        public String[] errors;
    }

    /**
     * Sends one cloud-create request for one item. The item comes through the constructor, not
     * through execute, because callCloudRequestTask passes no parameters.
     */
    private class CloudRequestTask extends AsyncTask<FolderListItem, String, String> {
        private static final String TAG = "CloudRequestTask";

        private Context context;
        private DRApplication drapplication;
        private DirectlyClient client;
        private FolderListItem item;

        CloudRequestTask(Context context, FolderListItem item, DirectlyClient client) {
            this.context = context;
            this.item = item;
            this.client = client;
            this.drapplication = (DRApplication) context.getApplicationContext();
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request starts. getView shows the busy icon for
            // "uploading" and makes the button unclickable, so the same row cannot send a second
            // request.
            item.status = "uploading";
            FolderListArrayAdapter.this.notifyDataSetChanged();
        }
        @Override
        protected String doInBackground(FolderListItem... params) {
            String result = null;
            try {
                List<NameValuePair> parameter = new ArrayList<NameValuePair>();
                parameter.add(new BasicNameValuePair("device", this.item.device));
                parameter.add(new BasicNameValuePair("requestpath", this.item.path));
                parameter.add(new BasicNameValuePair("auth_token", this.client.getAuthToken()));

                // The whole response body is read into a string before it is parsed.
                HttpResponse response = drapplication.requestHttpPost(client.getRelayCloudCreateURL(), parameter);
                String responseString = EntityUtils.toString(response.getEntity());
                Gson gson = new Gson();
                CloudRequestResponse cloudResponse = gson.fromJson(responseString, CloudRequestResponse.class);
                // Gson returns null for an empty body. Turning that into a parse error sends it to
                // the catch block, which logs it and shows the generic message.
                if (cloudResponse == null) {
                    throw new JsonParseException("Empty cloud response");
                }

                // Only the first server error is shown. The result stays null, so onPostExecute
                // resets the item.
                if (cloudResponse.errors != null && cloudResponse.errors.length > 0) {
                    this.publishProgress(cloudResponse.errors[0]);
                } else {
                    result = cloudResponse.uuid;
                }
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "Error during creating cloud", e);
                this.publishProgress("Error during creating cloud");
            }
            return result;
        }


        @Override
        protected void onProgressUpdate(String... msgs){
            Toast.makeText(context, msgs[0], Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result covers both server errors and exceptions. Clearing status and uuid
            // brings back the upload icon, and the next click tries again.
            if (result != null) {
                this.item.status = "completed";
                this.item.uuid = result;
            } else {
                this.item.status = null;
                this.item.uuid = null;
            }
            FolderListArrayAdapter.this.notifyDataSetChanged();
        }
    }

    private void callCloudRequestTask(FolderListItem item){
        CloudRequestTask task = new CloudRequestTask(getContext(), item, this.client);
        // From Honeycomb on, execute() runs tasks one at a time. The thread-pool executor lets
        // uploads for several rows run together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (FolderListItem[]) null);
        else
            task.execute();
    }

    @Override
    public void onClick(View v) {
        // getView stores the bound FolderListItem in the button's tag. That tag is how a click
        // finds its item.
        FolderListItem item = (FolderListItem) v.getTag();
        // An item with no status starts an upload. An item with any other status opens the status
        // screen with its uuid.
        if (item.status == null) {
            this.callCloudRequestTask(item);
        } else {
            Intent cloudProgressIntent = new Intent(getContext(), CloudStatusActivity.class);
            cloudProgressIntent.putExtra("hash", item.uuid);
            // NEW_TASK is added because the adapter's context is used to start the activity.
            cloudProgressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(cloudProgressIntent);
        }
    }


    @Override
    public int getViewTypeCount() {
        return 3;
    }
    @Override
    public int getItemViewType(int position) {
        FolderListItem t = getItem(position);
        // Footer is 0, FILE or SHARED (in any case) is 1, and every other type is 2.
        if (t.type.equalsIgnoreCase("FooterLine")){
            return 0;
        }else if (t.type.equalsIgnoreCase("FILE") || t.type.equalsIgnoreCase("SHARED")){
            return 1;
        }else {
            return 2;
        }
    }

    /**
     * getView checks this before it shows the cloud button on file rows.
     */
    public boolean isCloudButtonAvailable() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderListItem t = getItem(position);
        View view = null;
        // A footer row is inflated fresh every time and gets no view holder.
        if (t.type.equalsIgnoreCase("FooterLine")){
            view = mInflater.inflate(R.layout.bottomline, null, false);
        }else{
            boolean file_mode = t.type.equalsIgnoreCase("FILE") || t.type.equalsIgnoreCase("SHARED");
            FolderViewHolder viewHolder;


            // The child views are looked up once, when the row is inflated, and kept in the holder
            // stored as the row's tag.
            if (convertView == null){
                if (file_mode){
                    convertView = mInflater.inflate(R.layout.dr_list_row, parent, false);
                }else{
                    convertView = mInflater.inflate(R.layout.dr_list_folder_row, parent, false);
                }

                viewHolder = new FolderViewHolder();
                viewHolder.title = (TextView) convertView.findViewById(R.id.row_name);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.row_image);
                viewHolder.ext = (TextView) convertView.findViewById(R.id.row_image_ext);
                viewHolder.summary = (TextView) convertView.findViewById(R.id.row_summary);
                viewHolder.bookmarkIcon = (ImageView) convertView.findViewById(R.id.bookmark_icon);
                viewHolder.cloudButton = (Button) convertView.findViewById(R.id.btn_cloud);
                // The folder row layout may have no cloud button, so the listener is set only when
                // one is found.
                if (viewHolder.cloudButton != null)
                    viewHolder.cloudButton.setOnClickListener(this);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (FolderViewHolder) convertView.getTag();
            }

            viewHolder.title.setText(t.name);
            if (file_mode){
                viewHolder.ext.setText("");
                viewHolder.icon.setImageResource(getImageResourceByFileType(t.ext));
                // The modified date uses the device's locale date format. For example, "1536"
                // becomes "1.5KB" through convertSize.
                String dateString = DateFormat.getDateFormat(getContext()).format(t.modified);
                String sizeString = convertSize(t.size);
                viewHolder.summary.setText(dateString + " / " + sizeString);

                // Only a type of exactly "SHARED" hides the cloud button. Every other file row
                // shows it, with an icon that depends on its status.
                if (isCloudButtonAvailable() && !t.type.equals("SHARED")) {
                    viewHolder.cloudButton.setVisibility(View.VISIBLE);
                    viewHolder.cloudButton.setClickable(true);
                    if (t.status == null) {
                        viewHolder.cloudButton.setBackgroundResource(R.drawable.cloud_upload_icon);
                    } else if (t.status.equals("uploading")){
                        viewHolder.cloudButton.setBackgroundResource(R.drawable.cloud_doing_icon);
                        viewHolder.cloudButton.setClickable(false);
                    } else {
                        viewHolder.cloudButton.setBackgroundResource(R.drawable.cloud_done_icon);
                    }
                    // The tag is set again on every bind, so a recycled button points to the item
                    // now shown.
                    viewHolder.cloudButton.setTag(t);
                }
                else {
                    viewHolder.cloudButton.setVisibility(View.GONE);
                }
            }
            else if (!t.type.equalsIgnoreCase("Fake")){
                viewHolder.icon.setImageResource(getImageResourceByFolderType(t.type));
            }
            else {
                // "Fake" rows get no icon, and the row itself is made unclickable.
                viewHolder.icon.setImageDrawable(null);
                convertView.setClickable(false);
            }

            // The icon is cleared when an item is not bookmarked, so a recycled row does not keep
            // the last row's bookmark icon.
            if (viewHolder.bookmarkIcon != null) {
                if (t.isBookmarked) {
                    viewHolder.bookmarkIcon.setImageResource(R.drawable.icon_bookmarked);
                } else {
                    viewHolder.bookmarkIcon.setImageDrawable(null);
                }
            }
            view = convertView;
        }
        return view;
    }

    /**
     * FOLDER and any type not listed keep icon_folder. The type check ignores case.
     */
    private int getImageResourceByFolderType(String type){
        int res = R.drawable.icon_folder;

        if (type.equalsIgnoreCase("COMPUTER")){
            res = R.drawable.list_icon_pc;
        } else if (type.equalsIgnoreCase("FOLDER")) {
            // plain folders keep the default folder icon
        } else if (type.equalsIgnoreCase("bookmark")) {
            res = R.drawable.list_icon_bookmark;
        } else if (type.equalsIgnoreCase("RECENTS")) {
            res = R.drawable.list_icon_recent;
        } else if (type.equalsIgnoreCase("inbox")){
            res =R.drawable.list_icon_inbox;
        } else if (type.equalsIgnoreCase("clouds")){
            res =R.drawable.list_icon_shared;
        } else if (type.equalsIgnoreCase("DRIVE_HDD")){
            res = R.drawable.icon_hdd_out;
        } else if (type.equalsIgnoreCase("DRIVE_REMOTE")){
            res = R.drawable.icon_remote_out;
        } else if (type.equalsIgnoreCase("DRIVE_CDROM")){
            res = R.drawable.icon_cdrom_out;
        } else if (type.equalsIgnoreCase("DRIVE_REMOVABLE")){
            res = R.drawable.icon_remote_out;
        }

        return res;
    }

    /**
     * Returns an empty string for extensions listed in file_type_without_text. Any other
     * extension, or null, is returned as it is.
     */
    private String textFieldWithExt(String ext){
        String ret = ext;
        if (ext != null && isInArray(R.array.file_type_without_text, ext)){
            ret = "";
        }

        return ret;
    }


    /**
     * The match ignores case. A null or unlisted extension gives icon_etc.
     */
    private int getImageResourceByFileType(String ext){
        int res = R.drawable.icon_etc;

        if (ext != null){
            if (ext.equalsIgnoreCase("txt")) {
                res = R.drawable.icon_txt;
            } else if (ext.equalsIgnoreCase("xls")) {
                res = R.drawable.icon_xls;
            } else if (ext.equalsIgnoreCase("xlsx")){
                res = R.drawable.icon_xlsx;
            } else if (ext.equalsIgnoreCase("ppt")){
                res = R.drawable.icon_ppt;
            } else if (ext.equalsIgnoreCase("pptx")){
                res = R.drawable.icon_pptx;
            } else if (ext.equalsIgnoreCase("pdf")){
                res = R.drawable.icon_pdf;
            }else if (ext.equalsIgnoreCase("doc")){
                res = R.drawable.icon_doc;
            }else if (ext.equalsIgnoreCase("docx")){
                res = R.drawable.icon_docx;
            }else if (ext.equalsIgnoreCase("hwp")){
                res = R.drawable.icon_hwp;
            }else if (ext.equalsIgnoreCase("bmp")){
                res = R.drawable.icon_bmp;
            }else if (ext.equalsIgnoreCase("gif")){
                res = R.drawable.icon_gif;
            }else if (ext.equalsIgnoreCase("jpg")){
                res = R.drawable.icon_jpg;
            }else if (ext.equalsIgnoreCase("png")){
                res = R.drawable.icon_png;
            }
        }
        return res;
    }


    /**
     * Compares ext against each string in the array, ignoring case. ext must not be null.
     */
    private boolean isInArray(int arrayID, String ext){
        String[] arr = getContext().getResources().getStringArray(arrayID);
        for (String iext : arr) {
            if ( ext.equalsIgnoreCase(iext) ) {
                return true;
            }
        }
        return false;
    }


    /**
     * Divides by 1024 until the value is below 1024 and counts each step. For example, "1536"
     * becomes 1.5 with unit 2, giving "1.5KB", and "1048576" becomes "1.0MB". The size string must
     * be a number.
     */
    private String convertSize(String size) {
        double convertedSize = Double.valueOf(size);
        int unit = 1;
        if (convertedSize >= SIZE_FACTOR) {
            unit++;
            convertedSize = convertedSize / SIZE_FACTOR;
            while (convertedSize >= SIZE_FACTOR){
                unit++;
                convertedSize = convertedSize / SIZE_FACTOR;
            }
        }
        // Rounds to two decimals. For example, 1.23456 becomes round(123.456) = 123, then 1.23.
        convertedSize = Math.round(POWER_OF_ROUNDING_OFF_POSITION * convertedSize) /
                POWER_OF_ROUNDING_OFF_POSITION;
        return convertedSize + sizeUnitSuffix(unit);
    }
    /**
     * Units 1 to 9 map to Bytes through YB. Any other value gives "NaN".
     */
    private String sizeUnitSuffix(int unit){
        String n = "NaN";
        switch(unit){
            case 1: n = "Bytes";
                break;
            case 2: n = "KB";
                break;
            case 3: n = "MB";
                break;
            case 4: n = "GB";
                break;
            case 5: n = "TB";
                break;
            case 6: n = "PB";
                break;
            case 7: n = "EB";
                break;
            case 8: n = "ZB";
                break;
            case 9: n = "YB";
                break;
        }
        return n;
    }

}
