/*
 * Downloads one remote file to external storage while a horizontal progress dialog shows the bytes
 * received, then hands the saved file to a viewer app. onCreateDialog reads the request details
 * from the fragment arguments, builds the dialog and starts a DownloadFileTask. The task fetches
 * the file on a background thread and reports progress on the UI thread, then either opens the
 * file or shows an error toast, and in both cases dismisses the fragment. Cancelling the dialog
 * stops the task through currentTask, which is set to null once the task finishes or is cancelled.
 */
package com.zenrarex.directreader.ui.folder;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zenrarex.directreader.Log;
import com.zenrarex.directreader.R;
import com.zenrarex.directreader.net.HTTPHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectResource;

public class DownloadProgressDialogFragment extends RoboDialogFragment {
	
	private static String TAG = "DownloadProgressDialogFragment";
	/**
	 * Filled from the arguments bundle in onCreateDialog and read later by the task on its
	 * background thread.
	 */
	private String mName, mPath, mDevice, mEmail, mAuthToken, mRelayRequestUrl;
	/**
	 * Expected file size in bytes; it is both the progress maximum and the test for an already
	 * complete download.
	 */
	private double mSize;
	private Activity mActivity;
	private ProgressDialog mFileDownloadProgressDialog;
	private static final int FILE_BUFFER_SIZE = 10240;
	/**
	 * Null when no task is running; onCancel relies on this to skip cancelling twice.
	 */
	private DownloadFileTask currentTask;
	@InjectResource(R.string.Downloading) private String DOWNLOADING;
	
	@InjectResource(R.string.NoApplicationIsCapableOfOpening) private String NO_APPLICATION_IS_CAPABLE_OF_OPENING;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.v(TAG, "onCreateDialog(savedInstanceState)");
		Bundle b = getArguments();
		mName = b.getString("name");
		mDevice = b.getString("device");
		// Double.valueOf throws if "size" is missing or not numeric, so the caller must always
		// supply it.
		mSize = Double.valueOf(b.getString("size"));
		mPath = b.getString("path");
		mEmail = b.getString("email");
		mAuthToken = b.getString("auth_token");
		mRelayRequestUrl = b.getString("relayRequestUrl");
		mActivity = getActivity();
		
		mFileDownloadProgressDialog = new ProgressDialog(mActivity);
		mFileDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mFileDownloadProgressDialog.setMessage(DOWNLOADING);
		mFileDownloadProgressDialog.setCancelable(true);
		// The (int) cast clamps sizes above Integer.MAX_VALUE to that maximum.
		mFileDownloadProgressDialog.setMax((int) mSize);
		
		mFileDownloadProgressDialog.show();

		// Every call of onCreateDialog starts a new task, so recreating the dialog starts the
		// download again.
		currentTask = new DownloadFileTask();
		Log.v(TAG, "currentTask.execute()");
		currentTask.execute();
		
		return mFileDownloadProgressDialog;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.v(TAG, "onCancel(" + dialog + ") [currentTask==null? => " + (currentTask==null) + "]");
		if(currentTask!=null) {
			Log.v(TAG, "currentTask.cancel(true)");
			// cancel(true) interrupts the worker thread, which can end a blocked read with
			// InterruptedIOException; the read loop also checks isCancelled after each chunk.
			currentTask.cancel(true);
			currentTask = null;
		}
	}
	/**
	 * The extension is the text after the last dot, lowercased: "Report.PDF" gives "pdf". A name
	 * with no dot gives index 0, so the whole name is used. If no app accepts the type, a toast is
	 * posted to the main looper and the file is offered again as text/plain.
	 */
	private void OpenDownloadedFile(File outputFile) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		MimeTypeMap mime = MimeTypeMap.getSingleton(); 
		String ext=outputFile.getName().substring(outputFile.getName().lastIndexOf(".")+1).toLowerCase(Locale.US); 
		String type = mime.getMimeTypeFromExtension(ext);
		intent.setDataAndType(Uri.fromFile(outputFile),type); 
		try {
			startActivity(intent);
		} catch(Exception e) {
			Handler h = new Handler(mActivity.getMainLooper());
			h.post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(mActivity, NO_APPLICATION_IS_CAPABLE_OF_OPENING, Toast.LENGTH_LONG).show();
				}
			});
			// Fall back to opening the file as plain text
			intent.setDataAndType(Uri.fromFile(outputFile),"text/plain"); 
			try {
				startActivity(intent);
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		}
	}
	/**
	 * Canonical paths resolve ".." and links. The trailing separator keeps "/sdcard/DRDownloadX/a"
	 * from matching the base "/sdcard/DRDownload".
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	}
	/**
	 * Progress values are bytes received so far, or -1 when cancelled. The result is null on
	 * success and an error message otherwise.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {
		private File mFile;
		@Override
		protected String doInBackground(String... path) {
			Log.v(TAG, "DownloadFileTask::doInBackground(path...)");
			String strRet = null;
			File sdcard = Environment.getExternalStorageDirectory();
			// A path like "C:\Docs\a.txt" becomes "C-/Docs/a.txt" under
			// DRDownload/<email>/<device>/.
			File outputFile = new File(sdcard, "DRDownload/" + mEmail + "/" + mDevice + "/" + mPath.replace("\\", "/").replace(":", "-"));
			try {
				// Rejects any target that would resolve outside DRDownload, for example through
				// ".." in the path, email or device.
				if(!isInsideFolder(new File(sdcard, "DRDownload"), outputFile)) {
					return "An error occurred during download. Please try again later.";
				}
			} catch(IOException e) {
				Log.e(TAG, "DownloadFileTask path resolution error", e);
				return "An error occurred during download. Please try again later.";
			}
			mFile = outputFile;
			
			// Already downloaded completely
			if(outputFile.exists()==true && outputFile.length()==(long)mSize) {
				publishProgress((int) mSize);
				return strRet;
			}
			
			InputStream in = null;
			FileOutputStream outStream = null;
			try {
				// Device and path are URL-encoded as UTF-8; the auth token is appended unchanged.
				String requestData = mRelayRequestUrl + "?device=" + URLEncoder.encode(mDevice, "utf-8") +"&requestpath=" + URLEncoder.encode(mPath, "utf-8") + "&command=getfile&auth_token=" +mAuthToken;
				HttpGet get = new HttpGet(requestData);
				
				Log.v(TAG, "HTTPHelper.getInstance().sendRequest(new HttpGet(" + requestData + "))");
				HttpResponse response = HTTPHelper.getInstance().sendRequest(get);

				if(!outputFile.exists()) {
					File dirPath = outputFile.getParentFile();
					if(dirPath!=null) {
						dirPath.mkdirs();
					}
				}
				
				// FileOutputStream truncates any partial file, so an interrupted download always
				// restarts from byte zero.
				outStream = new FileOutputStream(outputFile);
				
				Log.v(TAG, "Getting 'InputStream in'");
				in = response.getEntity().getContent();
				byte[] buf = new byte[FILE_BUFFER_SIZE];
				int len;
				int downloaded = 0;

				// Each chunk is written and reported before the cancel check, so at most one extra
				// buffer is saved after cancellation.
				while((len=in.read(buf)) >0) {
					outStream.write(buf,0,len);
					downloaded += len;
					publishProgress(downloaded);
					if(isCancelled()) {
						get.abort();
						publishProgress(-1);
						break;
					}
				}
			} catch(ParseException e) {
				Log.v(TAG, "ParseException", e);
				strRet = "An error occurred during download. Please try again later.[ParseException]";
			} catch(InterruptedIOException  e) {
				Log.v(TAG, "InterruptedIOException", e);
				strRet = "An error occurred during download. Please try again later. [Interrupted]";
			} catch(IOException e) {
				Log.v(TAG, "IOException", e);
				Log.e(TAG, "DownloadFileTask IOEXCEPTION Error", e);
				strRet = "An error occurred during download. Please try again later.";
			} finally {
				Log.v(TAG, "finally");
				try {
					if(outStream!=null) {
						outStream.flush();
						outStream.close();
					}
					Log.v(TAG, "Output file stream is closed successefully");
				} catch (IOException e) {
					Log.e(TAG, "Can't close output file stream", e);
				}
				try {
					if(in!=null) {
						in.close();
					}
					Log.v(TAG, "Input file stream is closed");
				} catch (IOException e) {
					Log.e(TAG, "Can't close input file stream successefully", e);
				}
			}
			
			return strRet;
		}
		/**
		 * On -1, the progress dialog is dismissed and a "Cancelled" toast is shown.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// A negative value signals a cancelled download
			if(values[0]<0) {
				Toast.makeText(mActivity, "Cancelled", Toast.LENGTH_SHORT).show();
				mFileDownloadProgressDialog.dismiss();
			}
			mFileDownloadProgressDialog.setProgress(values[0]);
		}
		/**
		 * After cancellation this runs on the UI thread in place of onPostExecute.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "onCancelled()");
			currentTask = null;
			
			dismiss();
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v(TAG, "onPostExecute(" + result + ")");
			currentTask = null;
			// mFile is null only after an early return, and those returns always carry a message,
			// so a null result always has a file to open.
			if(mFile!=null && result==null) {
				OpenDownloadedFile(mFile);
			}
			if(result!=null) {
				Toast.makeText(mActivity, "Something's wrong during retrieving. (" + result +")", Toast.LENGTH_SHORT).show();
			}
			dismiss();
		}
	}
	
}
