/*
 * Static helpers that append text to log files in the app's external files directory, send debug
 * logs under a build-prefixed tag, ask the media scanner to index a file and show a yes/no dialog.
 * Both file-writing entry points first build the path with accessFileOnExternalStorage and then
 * write through createLogFile only when checkAvailability reports mounted, writable storage. DEBUG
 * is a constant true, so the logging, availability and scan branches always run; with it false,
 * checkAvailability would always return false and nothing would be written.
 */
package com.garnenor.v11.tablet.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ReceiverCallNotAllowedException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class StorageHelper {
    private static String tag;
    private static final String BUILD_NUMBER = "1";
    private static final String PROJECT_NAME = "GARNENOR";
    private static final String FILE_NAME = "LOG_FILE_GARNENOR_1.txt";
    /**
     * Used as the tag prefix in v and w.
     */
    private static final String PROJECT_BUILD = PROJECT_NAME + "_" + BUILD_NUMBER;
    private static int counter = 0;
    /**
     * "true" only in debug_mode
     */
    private static final boolean DEBUG = true;

    /**
     * Append data to the SetConfig log file
     * 
     * @param context
     *            current context
     * @param data
     *            current data
     */

    public static void addToSetConfigRequest(Context context, String data) {
        tag = PROJECT_NAME;
        // The path is built even when storage is unavailable; only the write is skipped then.
        String filePath = StorageHelper.accessFileOnExternalStorage(StorageHelper.FILE_NAME, context);
        if (StorageHelper.checkAvailability()) {
            StorageHelper.createLogFile(filePath, data, context);
        }
    }

    /**
     * Log the current navigation of a user from one page to another
     * 
     * @param context
     *            current context
     * @param filePath
     *            name of the log file
     * @param data
     *            current data
     * @return the path of the log file
     */
    public static String logAppNavigation(Context context, String filePath, String data) {
        tag = PROJECT_NAME;
        // Here filePath is a bare file name; the full path under the external files directory is
        // returned whether or not the write happened.
        String filePathToReturn = StorageHelper.accessFileOnExternalStorage(filePath, context);
        if (StorageHelper.checkAvailability()) {
            StorageHelper.createLogFile(filePathToReturn, data, context);
        }

        return filePathToReturn;
    }

    /**
     * Logger for Verbose type
     * 
     * @param t
     *            Current TAG
     * @param msg
     *            Custom message to be printed for the current step
     */
    public static void v(String t, String msg) {
        if (DEBUG) {
            // The tag is PROJECT_BUILD joined straight to t with no separator, and w builds its
            // tag the same way.
            Log.v(PROJECT_BUILD + t, msg);
        }
    }

    /**
     * Logger for Warning type
     * 
     * @param t
     *            Current TAG
     * @param msg
     *            Custom message to be printed for the current step
     */
    public static void w(String t, String msg) {
        if (DEBUG) {
            Log.w(PROJECT_BUILD + t, msg);
        }
    }

    /**
     * Constructs the file path-name and returns it
     * 
     * @param fileName
     *            the name of the file
     * @param context
     *            the current application context
     * @return the file path inside the app's external files directory
     */
    private static String accessFileOnExternalStorage(String fileName, Context context) {
        File logDir = context.getExternalFilesDir(null);

        // Joins the file name with a plain slash onto the directory returned for a null type,
        // which is the app's own external files directory.
        String filePath = logDir + "/" + fileName;

        return filePath;
    }

    /**
     * Creates the requested File if needed and appends data to it
     * 
     * @param filePath
     *            the file-path for the file to be created
     * @param data
     *            the current string which is to be written in the file
     * @param context
     *            the current application context
     */
    private static void createLogFile(String filePath, String data, Context context) {
        File file;
        file = new File(filePath);
        BufferedWriter bufferedWriter;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode keeps earlier entries; data is written as given, with no line break
            // added, so callers must supply their own separators.
            FileWriter fileWriter = new FileWriter(filePath, true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(data);
            bufferedWriter.close();
        } catch (IOException e) {
            // An IOException is only printed, so the caller gets no sign that the entry was lost.
            e.printStackTrace();
        }

    }

    private static boolean checkAvailability() {
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWritable = false;
        String state = Environment.getExternalStorageState();

        if (DEBUG) {
            // Only MEDIA_MOUNTED counts; a read-only mount sets available but not writable, so the
            // result is still false.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageAvailable = mExternalStorageWritable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageAvailable = true;
                mExternalStorageWritable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                // to know is we can neither read nor write
                mExternalStorageAvailable = mExternalStorageWritable = false;
            }
        }

        return (mExternalStorageAvailable && mExternalStorageWritable);
    }

    /**
     * makes possible for the android system to assess the available file immediately
     * 
     * @param context
     *            current application context
     * @param fileToScan
     *            the file to be scanned
     * @throws ReceiverCallNotAllowedException
     */
    @SuppressLint("NewApi")
    private static void enableImmediateAvailability(Context context, File fileToScan) throws ReceiverCallNotAllowedException {

        if (DEBUG) {
            // scan the file
            MediaScannerConnection.scanFile(context, new String[] { fileToScan.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        }
    }

    public static String returnFilePath(Context context) {

        // Returns the same path that addToSetConfigRequest writes to, so callers can find that
        // log.
        return accessFileOnExternalStorage(StorageHelper.FILE_NAME, context);
    }

    public static void showDialog(Context c, DialogInterface.OnClickListener noListener, DialogInterface.OnClickListener yesListener) {

        // Title and message are fixed; the caller supplies the listeners for both buttons.
        new AlertDialog.Builder(c).setTitle("Under Development").setMessage("Do you wish to see the DEMO of SetConfig Html Data being rendered ? ")
                .setNegativeButton("No", noListener).setPositiveButton("Yes", yesListener).show();
    }

}
