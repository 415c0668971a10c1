package com.garnonex.valentinedayvideostatus.task;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garnonex.valentinedayvideostatus.PlayVideoActivity;
import com.garnonex.valentinedayvideostatus.R;
import com.garnonex.valentinedayvideostatus.util.AppActionsHelper;
import com.garnonex.valentinedayvideostatus.util.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<String, String, String> {

  int maxProgress = 100;
  int progress = 0;
  Context context;
  String fileName, downloadUrl, saveDir, title, appName, sharePackage;
  NotificationCompat.Builder notificationBuilder;
  NotificationManagerCompat notificationManager;
  Boolean notifyEnabled, showDialog, useInternet;
  ProgressDialog progressDialog;
  File outputFile;
  private SharedPreferences sharedPrefs;
  AppActionsHelper appHelper;
  String storagePath;

  /**
   * link is a remote name for live videos and a local file name otherwise; the two flags pick the
   * feedback (notification or blocking dialog) and, through prepareFile, the destination.
   */
  public VideoDownloadTask(Context context, String link, String title, Boolean isFromLive, Boolean useNotification, Boolean useProgressDialog, String sharePackage){
    this.context = context;
    this.title = title;
    fileName = link;
    appHelper = new AppActionsHelper(context);

    appName = context.getString(R.string.app_name);
    sharedPrefs = context.getSharedPreferences(appHelper.getPackageName(), Context.MODE_PRIVATE);
    storagePath = sharedPrefs.getString(AppConstants.contentUrlKey, null);

    // Local files are percent-encoded with Uri.encode, so a name like "a b.mp4" becomes
    // "a%20b.mp4".
    downloadUrl = isFromLive ? AppConstants.buildPath(storagePath, link) :  Environment.getExternalStorageDirectory()+ File.separator + context.getString(R.string.app_name)+"/"+ Uri.encode(link);
    notifyEnabled = useNotification;
    showDialog = useProgressDialog;
    useInternet = isFromLive;
    this.sharePackage = sharePackage;
    if(useNotification){
      createNotificationChannel(this.context);
      notificationManager = NotificationManagerCompat.from(this.context);
      notificationBuilder = new NotificationCompat.Builder(this.context, appName);
    }

    if(useProgressDialog){
      if(isFromLive){
        // With the dialog, live videos are written to the fixed temporary name, which replaces
        // fileName for the rest of the task.
        saveDir = Environment.getExternalStorageDirectory()+ File.separator + context.getString(R.string.tmp_files_dir);
        fileName = context.getString(R.string.tmp_filename);
      }
      else{
        saveDir = Environment.getExternalStorageDirectory()+ File.separator + context.getString(R.string.app_name);
      }

      progressDialog = new ProgressDialog(this.context);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setCancelable(false);
      progressDialog.setIndeterminate(false);
      progressDialog.setMax(maxProgress);
      progressDialog.setProgress(0);
    }

    // Runs in the constructor, before execute, so outputFile is decided on the calling thread.
    prepareFile();
  }
  /**
   * False when the download failed; a file it had begun is deleted.
   */
  private boolean downloadFile() {
    try {
      // prepareFile leaves this null when the name escapes the target folder; the download is
      // skipped and reported as failed.
      if (outputFile == null) {
        throw new IOException("Invalid file name: " + fileName);
      }
      URL url = new URL(downloadUrl);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      // Asking for an unencoded body keeps getContentLength equal to the bytes read, so the
      // percentage can reach 100.
      c.setRequestProperty("Accept-Encoding", "identity");
      c.connect();
      long lenghtOfFile = c.getContentLength();
      // The input is opened first, so an error status such as 404 creates no file; both streams
      // and the connection are closed however the copy ends.
      try (InputStream is = c.getInputStream(); FileOutputStream fos = new FileOutputStream(outputFile)) {

        byte[] buffer = new byte[4096]; //largest block to be read (buffer)

        long total = 0;
        int len = -1;
        try {
          while ((len = is.read(buffer)) > 0) {
            total += len;
            // Progress can only be computed when the server sent a content length
            if (lenghtOfFile > 0) {
              // Example: 2048 of 8192 bytes gives 2048*100/8192 = 25; the multiply is done in long so
              // large files do not overflow.
              publishProgress("" + (int) ((total * 100) / lenghtOfFile));
            }
            fos.write(buffer, 0, len); //till bytes read is greater than zero, write to the file
          }
        } catch (IOException e) {
          // A copy that breaks off leaves no partial file behind.
          outputFile.delete();
          throw e;
        }
        //close the output stream when complete
        fos.close();
      } finally {
        c.disconnect();
      }
      return true;
    } catch(IOException e) {
      Log.d("Error....", e.toString() + "");
      return false;
    }
  }

  private void prepareFile() {
  // Dialog mode always writes to the temporary name in the temporary folder; otherwise the file
  // keeps its own name in the app folder.
  String finalFileName = showDialog ? context.getString(R.string.tmp_filename) : fileName;
  String path = showDialog ? Environment.getExternalStorageDirectory()+ File.separator + context.getString(R.string.tmp_files_dir) : Environment.getExternalStorageDirectory()+ File.separator + context.getString(R.string.app_name);
  File dir = new File(path);
    if (!dir.exists()) {
      // mkdir creates only the last folder; its result is not checked, and a failure surfaces
      // later as an IOException when the file is opened.
      dir.mkdir();
    }

    File candidate = new File(dir, finalFileName);
    try {
      String base = dir.getCanonicalPath() + File.separator;
      // Comparing canonical paths with a trailing separator rejects names such as "../x" that
      // resolve outside dir, and also a sibling folder that only shares a prefix.
      if (candidate.getCanonicalPath().startsWith(base)) {
        outputFile = candidate;
      }
    } catch (IOException e) {
      Log.d("Error....", e.toString() + "");
    }
  }

  /**
   * Requires the dialog constructor path: progressDialog and saveDir are set only when the dialog
   * is requested.
   */
  private void openDownloaded(){
    progressDialog.dismiss();
    File dir = new File(saveDir);
    String url =  Uri.parse(useInternet ? saveDir + "/" + fileName : dir.getAbsolutePath() + "/" + fileName ).toString();

    // A non-empty share package sends the video straight to WhatsApp; it must not be null.
    Boolean toWhatsApp = !sharePackage.equals("");

    appHelper.shareVideo(url, toWhatsApp);
  }

  @Override
  protected String doInBackground(String... f_urls) {
    if (isCancelled())
      return "";

    // A video that is already saved locally needs no download
    if (useInternet && !downloadFile()) {
      return "Download failed";
    }
    return null;

  }

  public void createNotificationChannel(Context context) {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }
    int importance = NotificationManager.IMPORTANCE_DEFAULT;
    NotificationChannel channel = new NotificationChannel(appName, context.getString(R.string.app_name), importance);
    channel.setDescription(context.getString(R.string.app_name));
    // Register the channel with the system; you can't change the importance
    // or other notification behaviors after this
    NotificationManager channelManager = context.getSystemService(NotificationManager.class);
    channelManager.createNotificationChannel(channel);
  }

  @Override
  protected void onPostExecute(String result) {
    // when it is done, with the download
    super.onPostExecute(result);

    // A task cancelled in onPreExecute for lack of network skips notifications and sharing.
    if (isCancelled())
      return;

    // A failed download ends its notification and dialog with the failure and shares nothing.
    if (result != null) {
      if (notifyEnabled) {
        notificationBuilder.setContentText(result);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setProgress(0, 0, false);
        notificationManager.notify(101, notificationBuilder.build());
      }
      if (showDialog) {
        progressDialog.dismiss();
      }
      Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
      return;
    }

    if (notifyEnabled) {
      // The same id 101 is reused, so completion replaces the ongoing progress notification.
      notificationBuilder.setContentText("Download complete");
      notificationBuilder.setOngoing(false);
      notificationBuilder.setProgress(maxProgress, maxProgress, false);
      // Issue the notification.
      notificationManager.notify(101, notificationBuilder.build());
    }
    if (showDialog) {
      openDownloaded();
    }
    else{
      Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onProgressUpdate(String... progressValues) {
    super.onProgressUpdate(progressValues);
    if (notifyEnabled) {
      notificationBuilder.setContentText("Downloading : " + progressValues[0] + "% complete");
      // Values come from the percentage published in downloadFile, always 0 to 100 as text.
      notificationBuilder.setProgress(maxProgress, Integer.parseInt(progressValues[0]), false);
      notificationManager.notify(101, notificationBuilder.build());
    }

    if (showDialog) {
      progressDialog.setProgress(Integer.parseInt(progressValues[0]));
    }
  }

  @Override
  protected void onPreExecute() {
    // Only live downloads need the network; cancelling here still lets doInBackground run, where
    // isCancelled stops it.
    if (useInternet && !appHelper.isNetworkAvailable()) {
        Toast.makeText(context, "Please connect to Internet", Toast.LENGTH_SHORT).show();
      this.cancel(true);
    }else{
      if (notifyEnabled) {
        Intent playIntent = new Intent(context, PlayVideoActivity.class);
        playIntent.putExtra("video_name", fileName);
        playIntent.putExtra("video_title", title);
        playIntent.putExtra("isFromLive", useInternet);


        // Clearing the task means tapping the notification starts the player in a fresh task.
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Updating the existing intent gives this download's extras to the notification it replaces.
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Toast.makeText(context, "Download Started...", Toast.LENGTH_SHORT).show();

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText("Downloading : 0% complete");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setProgress(maxProgress, progress, false);
        notificationBuilder.setOngoing(true);
        notificationManager.notify(101, notificationBuilder.build());
      }
      if (showDialog) {
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait, we are processing video for you...");
        progressDialog.show();
      }
      else{
        Toast.makeText(context, "Download Started", Toast.LENGTH_SHORT).show();
      }
    }

  }
}
