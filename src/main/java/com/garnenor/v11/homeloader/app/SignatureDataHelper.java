/*
 * Static helpers used while showing a signature page: a heap-headroom check against the app's
 * memory class, the signature view's size as strings, and sizing of two side-bar views from a page
 * bitmap. The side-bar code scans one pixel column from top to bottom, first for a gray band and
 * then, below it, for a second band. It sizes the matching view from each band's height. The only
 * shared state is the constant tag and the exact ARGB colors the scan compares against.
 */
package com.garnenor.v11.homeloader.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Debug;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garnenor.v11.homeloader.utils.ZSLog;
import com.garnenor.v11.webPages.LogEvents;

public class SignatureDataHelper {
	
	private static final String TAG = SignatureDataHelper.class.getName();
	
	
	private final static int GRAY_AREA_SIDE_BAR_1200_BOTTOM = (int)0xffb2b2b2; 
	private final static int GRAY_AREA_SIDE_BAR_1200_TOP = (int)0xfff7f7f7;
	
	private final static int ORANGE_AREA_SIDE_BAR_1200_BOTTOM = (int)0x00000000;
	private final static int ORANGE_AREA_SIDE_BAR_1200_TOP = (int)0xffa0a0a0;
	
	private final static int GRAY_AREA_SIDE_BAR_1280_BOTTOM = (int)0xffc4c4c4; 
	private final static int GRAY_AREA_SIDE_BAR_1280_TOP = (int)0xfff8f8f8;
	
	private final static int ORANGE_AREA_SIDE_BAR_1280_BOTTOM = (int)0x00000000;
	private final static int ORANGE_AREA_SIDE_BAR_1280_TOP = (int)0xff9f9f9f;
	
	
	/**
	 * Returns true when the memory class, in MB, leaves less than 10 MB above this process's total
	 * private dirty memory.
	 */
	public static boolean isThresholdCrossed(Context context) {
		boolean status=true;
		ActivityManager activityManager=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int allocatedMemory=0;
		int allocatedLargeMemory=0;
		allocatedMemory=activityManager.getMemoryClass();
		allocatedLargeMemory=activityManager.getLargeMemoryClass();
		// Only this process's pid is passed, so the result has one entry, read at index 0.
		Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(new int[]{ android.os.Process.myPid()});		           
		// Converts KB to MB with integer division: 57344 KB * 1024 / 1048576 = 56.
		long occupiedHeap=(long) ((memoryInfoArray[0].getTotalPrivateDirty() * 1024) / (1048576));
		System.out.println(allocatedMemory+"=THRESHOLD====TOTAL PRIVATE DIRTY========>"+occupiedHeap);
		System.out.println(allocatedMemory+"=THRESHOLD=====dalvikPrivateDirty========>"+((memoryInfoArray[0].dalvikPrivateDirty * 1024) / (1048576)));
		System.out.println(allocatedMemory+"=THRESHOLD=====nativePrivateDirty========>"+((memoryInfoArray[0].nativePrivateDirty * 1024) / (1048576)));
		System.out.println(allocatedMemory+"=THRESHOLD=====otherPrivateDirty========>"+((memoryInfoArray[0].otherPrivateDirty * 1024) / (1048576)));
		LogEvents.logAppExecution(context, "************\nALLOCATED LARGE MEMORY: "+allocatedLargeMemory);
		LogEvents.logAppExecution(context, "ALLOCATED MEMORY: "+allocatedMemory);
		LogEvents.logAppExecution(context, android.os.Process.myPid()+" == "+"MEMORY PROFILING: OCCUPIED HEAP: "+ occupiedHeap);
		// Example: memory class 64 and 56 MB occupied leave 8, so the method returns true; with 50
		// occupied it returns false.
		if(allocatedMemory-occupiedHeap<10){
			status=true;
		} else {
			status=false;
		}
		return status;
	}
	
	/**
	 * Returns the view's height in pixels as a decimal string, or null when parent is null; id is
	 * not read.
	 */
	public static String getWebviewHeightById(ZSFormViewActivity_Alternate.SignatureView parent, String id){
		String h=null;
		
		if(parent != null){
			ZSLog.i(TAG,"      H    "+parent.getHeight());
			h = String.valueOf(parent.getHeight());
		}
		
		
		return h;
	}
	
	/**
	 * Same as the height helper, but for width.
	 */
	public static String getWebviewWidthById(ZSFormViewActivity_Alternate.SignatureView parent, String id){
		String w=null;
		
		if(parent != null){
			ZSLog.i(TAG,"    W      "+parent.getWidth());
			w = String.valueOf(parent.getWidth());
		}
		
		return w;
		
	}
	
	/**
	 * Scans the pixel column at x=10 for the gray area and then the orange area of the side bar
	 * and sizes the navigation container and the submit button to their heights.
	 */
	public static void adjustSignatureSideBar(Bitmap pageBitmap, LinearLayout navigationParentFl, ImageView navigationSourceBgFl){
		// Zero means "not found yet", so a band starting at row 0 cannot be detected.
		int mGrayTopBoundary=0;
		int mGrayBottomBoundary=0;
		int color=0;
		for(int j=0; j<pageBitmap.getHeight(); j++){
			// Reads column x=10, which requires a bitmap at least 11 pixels wide; colors must
			// match the constants exactly.
			color = pageBitmap.getPixel(10, j);
			
			if(mGrayTopBoundary == 0 && 
					(color == GRAY_AREA_SIDE_BAR_1200_TOP || color == GRAY_AREA_SIDE_BAR_1280_TOP)) {
				mGrayTopBoundary = j;
			}
			
			// The bottom color only counts after a top has been found. Example: top at row 120 and
			// bottom at row 480 give a height of 360.
			if(mGrayBottomBoundary == 0 && mGrayTopBoundary != 0 &&
					(color == GRAY_AREA_SIDE_BAR_1200_BOTTOM || color == GRAY_AREA_SIDE_BAR_1280_BOTTOM)) {
				mGrayBottomBoundary = j;
				
				int grayHeight = mGrayBottomBoundary - mGrayTopBoundary;
				
				// The cast requires the view's parent to be a RelativeLayout.
				RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) navigationParentFl.getLayoutParams();
				rl.height=(int)grayHeight;
				navigationParentFl.setLayoutParams(rl);
				
				// Resets the markers so they can be reused for the second band.
				mGrayBottomBoundary = 0;
				mGrayTopBoundary = 0;
				
				// Continues from the gray band's bottom row rather than restarting the scan.
				for(; j<pageBitmap.getHeight(); j++) {
					color = pageBitmap.getPixel(10, j);
					
					if(mGrayTopBoundary == 0 && 
							(color == ORANGE_AREA_SIDE_BAR_1200_TOP || color == ORANGE_AREA_SIDE_BAR_1280_TOP)) {
						mGrayTopBoundary = j;
					}
					
					if(mGrayBottomBoundary == 0 && mGrayTopBoundary != 0 &&
							(color == ORANGE_AREA_SIDE_BAR_1200_BOTTOM || color == ORANGE_AREA_SIDE_BAR_1280_BOTTOM)) {
						mGrayBottomBoundary = j;
						
						grayHeight = mGrayBottomBoundary - mGrayTopBoundary;
						
						rl = (RelativeLayout.LayoutParams) navigationSourceBgFl.getLayoutParams();
						rl.height=(int)grayHeight;
						navigationSourceBgFl.setLayoutParams(rl);
						// Stops once both views are sized.
						return;
					}
				}
				// Returns here when the second band has no bottom, leaving only the first view
				// resized. If the gray band never closes, neither view changes.
				return;
			}
		}
		
	}

}
