/*
 * Runs a bound service that, when a client calls downloadConfigData through the DownloadHtmlPages
 * binder, downloads each listed URL on a background thread through one ServerConnection. It
 * reports progress by broadcasting a single action carrying an integer download_state extra. The
 * loop records each page's file name, broadcasts per-page progress, retries some failures and
 * stops early once a reset broadcast sets isNotifiedToStop. If the loop ends without such a stop,
 * it broadcasts a bundle describing the pages and the first page's local file URI, then stops the
 * service.
 */
package com.garnenor.v11.progress;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.tablet.DownloadHtmlPages;
import com.garnenor.v11.webPages.LogEvents;
import com.garnenor.v11.webPages.ServerException;
import com.garnenor.v11.webPages.WebDocument;
import com.garnenor.v11.webPages.ZSUncaughtExceptionHandler;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class HtmlPageDownload extends Service implements ZSConstants {

	/**
	 * Static, so all instances and outside callers share one value; the loop sets it true just
	 * before each fetch, and it is cleared on stop, at loop end, on bind, on destroy and on reset.
	 */
	private static boolean isDownloadUnderway = false;
	
	/**
	 * Holds file names by URL position; a new download request replaces the list, and a retried
	 * index overwrites its slot instead of appending.
	 */
	private ArrayList<String> mFileNamesList = new ArrayList<String>();
	
	/**
	 * One connection object per service, so its malformed-HTML counter carries across pages and
	 * across requests handled by this instance.
	 */
	private ServerConnection mServerConnection = new ServerConnection();
	
	/**
	 * Set by the reset receiver; the download loop polls it before each page, before each fetch
	 * and after a failure, and it also suppresses the final completion broadcast.
	 */
	private boolean isNotifiedToStop = false;

	/** Pause before a page that failed with an IO error is fetched again. */
	static final int IO_RETRY_DELAY = 500;
	
	@Override
	public void onCreate() {
		if(ZSUncaughtExceptionHandler.sCatchException){
			Thread.setDefaultUncaughtExceptionHandler(new ZSUncaughtExceptionHandler(this));
		}
		IntentFilter intentFilter = new IntentFilter(
				"com.garnenor.v11.homeloader.app.restartGarnenorHomeloader");
		// Registered here and unregistered in onDestroy; the receiver deletes downloaded files and
		// halts a running loop.
		registerReceiver(mResetReceiver, intentFilter);
		super.onCreate();
	}

	/**************************to notify service is bound to a process**********************/
	@Override
	public IBinder onBind(Intent intent) {
		// Clears a flag left over from an earlier run before a new client can start a download.
		isDownloadUnderway = false;
		return mBinder;
	};
	
	/************************** Resets the app Data**********************/
	private BroadcastReceiver mResetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				// When discovered the Resetting of App
				LogEvents.logAppExecution(HtmlPageDownload.this, "RESET THE APP");
				// Files are deleted first, then the flags are changed so the running loop breaks
				// at its next check, then state 5 is broadcast.
				WebDocument.deleteAllFiles(HtmlPageDownload.this);
				isDownloadUnderway = false;
				isNotifiedToStop = true;
				broadCastIntent(5, null);
			}
			catch(IllegalArgumentException excep) {
				LogEvents.logAppExecution(
						HtmlPageDownload.this, "RESET FAILED: " + excep.toString());
				excep.printStackTrace();
			}
		}
	}; 
	
	@Override
	public void onDestroy() {
		try{
			unregisterReceiver(mResetReceiver);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		isDownloadUnderway = false;
		super.onDestroy();
	}
	/**************************AIDL Service Configuration******************************************/
	private final DownloadHtmlPages.Stub mBinder = new DownloadHtmlPages.Stub() {
		
		@Override
		public boolean downloadConfigData(final boolean showHelp, final boolean[] noScroll,
				final String formUrl, final int pageCount, final int maxIdleTime, 
				final String[] urlsToDownload,
				final String progressUpdateLink) throws RemoteException {
			
			// A malformed progress link is only printed; the download still goes ahead.
			try {
				CurrentScreenData.getInstance().setResetAppRequestUrl(
						progressUpdateLink);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			// Clears any earlier stop request and starts an empty name list before broadcasting
			// state 3 and spawning the worker.
			isNotifiedToStop = false;
			mFileNamesList = new ArrayList<String>();
			broadCastIntent(3, null);
			
/**************************Download all Files  ******************************************/
			Thread downloadThread = new Thread(new Runnable() {
				// Keeps a failure broadcast from repeating and hides per-page progress broadcasts
				// until a page succeeds again.
				private boolean downloadErrorDisplayed;
				
				@Override
				public void run() {
					
					if(ZSUncaughtExceptionHandler.sCatchException){
						Thread.setDefaultUncaughtExceptionHandler(new ZSUncaughtExceptionHandler(HtmlPageDownload.this));
					}

					String url = "";
					for (int i = 0; i < urlsToDownload.length; i++) {
						if(isNotifiedToStop){
							isDownloadUnderway = false;
							break;
						}
						url = urlsToDownload[i];
						String fileName =addToDownloadedFilesList(url, i);	
						
						// This reserved name gets an empty placeholder file instead of a fetch.
						if(fileName.equalsIgnoreCase("fileOnRetrievalError.html")){
							try{
									new File(WebDocument.returnFilePath(
											HtmlPageDownload.this, "fileOnRetrievalError.html")).createNewFile();
							}
							catch(IOException e){
							}
						}
						else{
							if(!downloadErrorDisplayed){
								Intent intent = new Intent();
								int[] progressIndices = new int[2];
								// Progress is 1-based against the caller's pageCount, so i = 0
								// with pageCount 5 sends {1, 5}.
								progressIndices[0] = i+1;
								progressIndices[1] = pageCount;
								intent.putExtra("page_progress", progressIndices);
								broadCastIntent(4, intent);
							}
							try{
								if(isNotifiedToStop){
									isDownloadUnderway = false;
									break;
								}
								// Set just before the fetch, so the first failure after it
								// qualifies for an error broadcast.
								isDownloadUnderway = true;
								mServerConnection.downloadWebPages(HtmlPageDownload.this, url);
								// A success clears the malformed-HTML tally, so later pages start
								// counting from zero.
								mServerConnection.resetMalformedUrlCounter();
								downloadErrorDisplayed = false;
							}catch(ServerException e){	
								if(isNotifiedToStop){
									isDownloadUnderway = false;
									break;
								}
								// This call also clears the counter when it returns true, so it is
								// made exactly once per failure.
								boolean thresholdCrossed = mServerConnection.isMalformedDownloadReattemptsThresholdCrossed();
								// Broadcasts at most once per run of failures, except that
								// crossing the threshold always broadcasts, with 12 instead of 2.
								if((!downloadErrorDisplayed && isDownloadUnderway) || thresholdCrossed){
									downloadErrorDisplayed = true;
									if(thresholdCrossed){
										broadCastIntent(12, null);
									}
									else{
										broadCastIntent(2, null);
									}
								}
								
								// Retry the same page on an IO failure
								if(e.getMessage().equalsIgnoreCase("IO Exception")){
									// Decrementing here makes the loop's i++ revisit the same URL
									// after the delay, and this repeats until the page stops
									// failing this way or a stop is requested.
									i--;
									try {
										Thread.sleep(IO_RETRY_DELAY);
									} catch (InterruptedException interrupted) {
									}
								}
								e.printStackTrace();
							}
						}
					}
					
//					NOTIFY THAT DOWNLOADING HAS COME TO A STOP
					isDownloadUnderway = false;
					
					// Completion data is sent only when no reset stopped the loop.
					if(!isNotifiedToStop){
						String firstPageName = formUrl.substring(formUrl
								.lastIndexOf("/") + 1);
						String uriOfFirstFileToBeDisplayed = Uri.fromFile(
								new File(WebDocument.returnFilePath(HtmlPageDownload.this,
										firstPageName))).toString();

						Intent intentNotifier = new Intent();
						Bundle bundle = new Bundle();
						intentNotifier.putExtra("DownloadedData", bundle);
						bundle.putBoolean("show_help", showHelp);
						bundle.putBooleanArray("no_scroll", noScroll);
						bundle.putStringArrayList("html_fileNames", mFileNamesList);
						bundle.putString("authority_url", formUrl);
						bundle.putString("ProgressUpdateLink", progressUpdateLink);
						bundle.putString("form_url", uriOfFirstFileToBeDisplayed);
						bundle.putInt("page_count", pageCount);
						bundle.putInt("max_idle_time", maxIdleTime);
						
						// State 1 carries the bundle under "DownloadedData"; after it, stopSelf
						// ends the service whether or not the run was stopped.
						broadCastIntent(1, intentNotifier);
					}
					
					//STOP THE SERVICE ON COMPLETION OF ACTIVITY
					stopSelf();
				}
			});
			downloadThread.start();
			// Returns at once; all results reach the client only through broadcasts from the
			// worker thread.
			return false;
		}
	};
	
	public static boolean isDownloadUnderway(){
		return isDownloadUnderway;
	}
	
	/**
	 * Lets other code override the shared flag, though the worker thread may overwrite it at its
	 * next step.
	 */
	public static void setDownloadUnderway(boolean isDownload){
		isDownloadUnderway = isDownload;
	}

/***************************Broadcast & Other Intents*****************************************************************/
	
	private void broadCastIntent(int notifyingPurpose, Intent intentNotifier){
		// Every broadcast uses the same action; a passed intent keeps its extras and only gets the
		// action set, so receivers tell states apart by download_state alone.
		if(intentNotifier == null)
			intentNotifier = new Intent("com.garnenor.v11.homeloader.app.notifyDownloadProgress");
		else intentNotifier.setAction("com.garnenor.v11.homeloader.app.notifyDownloadProgress");
		
		intentNotifier.putExtra("download_state",
				notifyingPurpose);
		
		sendBroadcast(intentNotifier);
	}
	
	/**
	 * Takes the text after the last '/'; a URL with no slash comes back whole.
	 */
	private String addToDownloadedFilesList(String url, int fileIndex){
		String filename;
		try{
			filename = url
					.substring(url.lastIndexOf("/") + 1);
		}
		catch(IndexOutOfBoundsException exception){
			filename = "fileOnRetrievalError.html";
			LogEvents.logAppExecution(HtmlPageDownload.this, "ERROR WHILE DOWNLOADING FILES " + exception.toString());
		}
		
		// Appends when the index is new and overwrites when it already exists, keeping positions
		// aligned with urlsToDownload.
		if(fileIndex == mFileNamesList.size())
			mFileNamesList.add(filename);
		else mFileNamesList.set(fileIndex, filename);

		return filename;
	}
	
}
