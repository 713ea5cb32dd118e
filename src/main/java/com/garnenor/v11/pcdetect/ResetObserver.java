/*
 * Gives bound clients a SocketStateObserver binder; each clientSocketClosed call broadcasts the
 * homeloader restart intent and always returns true, so callers learn nothing about whether anyone
 * received it.
 */
package com.garnenor.v11.pcdetect;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.tablet.SocketStateObserver;

public class ResetObserver extends Service implements ZSConstants {

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	private final SocketStateObserver.Stub mBinder = new SocketStateObserver.Stub() {

		@Override
		public boolean clientSocketClosed() throws RemoteException {
			Intent intent = new Intent("com.garnenor.v11.homeloader.app.restartGarnenorHomeloader");
			sendBroadcast(intent);
			return true;
		}
	
	};
	
}
