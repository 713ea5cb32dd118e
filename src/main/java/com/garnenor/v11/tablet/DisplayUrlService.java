/*
 * Serves an UpdateURL binder that records the URL currently on screen in GetConfigHandler's static
 * mCurrentUrl and sets mError from it.
 */
package com.garnenor.v11.tablet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garnenor.v11.tablet.chap.GetConfigHandler;

public class DisplayUrlService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return mURLservice;
	}
	private final UpdateURL.Stub mURLservice = new UpdateURL.Stub() {
		
		@Override
		public void updateDisplaingUrl(String aCurrentDisplayingUrl,
				boolean pageDisplayed) throws RemoteException {
			GetConfigHandler.mCurrentUrl = aCurrentDisplayingUrl;
			
			Log.v("DisplayUrlService_updateDisplaingUrl", pageDisplayed+"Hello confighandler00000 "+GetConfigHandler.mCurrentUrl
					+"========================"+GetConfigHandler.mError);
			// mError becomes "NONE" only when the page was displayed and the URL equals the
			// previous mError, ignoring case. For example, with mError "ABC", "abc" with
			// pageDisplayed true gives "NONE", while pageDisplayed false gives "Error: abc".
			if(!(aCurrentDisplayingUrl.equalsIgnoreCase(GetConfigHandler.mError) && pageDisplayed))
			GetConfigHandler.mError = "Error: "+aCurrentDisplayingUrl;
			else
			GetConfigHandler.mError = "NONE";
			
			
		}
	};

}
