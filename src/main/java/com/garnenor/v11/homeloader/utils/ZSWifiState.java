/*
 * Interprets Wi-Fi and network connection states. It classifies a detailed state as live or not,
 * reads the current Wi-Fi or active network state from system services, and reports state changes
 * to a Handler as messages. The two checkStatus overloads use different message codes, 2 and 6, so
 * a receiving Handler sees different codes depending on which overload sent the message. getStatus
 * combines isLiveConnection with getPrintable.
 */
package com.garnenor.v11.homeloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.garnenor.v11.homeloader.R;
import com.garnenor.v11.homeloader.content.ZSConstants;
import com.garnenor.v11.webPages.LogEvents;

public class ZSWifiState implements ZSConstants.Msg {

    /**
     * Returns getPrintable's result only for a non-empty message with a state that is not live;
     * otherwise returns null.
     */
    public static String getStatus(Context context, String message, NetworkInfo.DetailedState detailedState) {
        return (!TextUtils.isEmpty(message) && !isLiveConnection(detailedState))
        							? getPrintable(context, detailedState)
        							: null;
    }

    public static void checkStatus(Context context, Handler handler, NetworkInfo.DetailedState detailedState) {
        // Every state is sent; only CONNECTED sets what to 2 and arg1 to the status_connected
        // string id, while other states arrive with what 0 and the state in obj.
        Message msg = new Message();
        msg.obj = detailedState;
        switch (detailedState) {
            case CONNECTED:
                    msg.what = 2;
                    msg.arg1 = R.string.status_connected;
                    break;
            
            default:
                    break;
        }

        handler.sendMessage(msg);
    }
   /**
    * Unlike the overload above, sends nothing for states other than CONNECTED, DISCONNECTED and
    * FAILED; each message carries code 6, the status string id in arg1 and 0 in arg2.
    */
   public static void checkStatus(Handler handler, NetworkInfo.DetailedState detailedState) {
	   LogEvents.e("NetworkInfo", ">>>>===>" + detailedState + "===>");
	        switch (detailedState) {
	            case CONNECTED:{
            	handler.sendMessage(handler.obtainMessage(6, R.string.status_connected,0));
                 	break;
                 }
                case DISCONNECTED:
                case FAILED :
                     	handler.sendMessage(handler.obtainMessage(6, R.string.status_disconnected,0));
                     	break;

                default:
                     	break;
            }

	    
	}

    /**
     * Any state other than DISCONNECTED, FAILED, IDLE and SCANNING counts as live, so CONNECTING
     * or OBTAINING_IPADDR already return true.
     */
    public static boolean isLiveConnection(NetworkInfo.DetailedState detailedState) {
        return (detailedState != NetworkInfo.DetailedState.DISCONNECTED
                && detailedState != NetworkInfo.DetailedState.FAILED
                && detailedState != NetworkInfo.DetailedState.IDLE && detailedState != NetworkInfo.DetailedState.SCANNING);
    }

    /*
     * wifiManager can  be <null>.
     */
    public static boolean isLiveConnection(Context context , WifiManager wifiManager) {
        NetworkInfo.DetailedState detailedState = null;
        WifiManager wm = wifiManager;
        if(wm == null) {
        	wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        }
        WifiInfo wi = wm.getConnectionInfo();
        // Converts the supplicant state to a detailed state so the same four-state test as in the
        // other overload applies.
        detailedState = WifiInfo.getDetailedStateOf(wi.getSupplicantState());

        return (detailedState != NetworkInfo.DetailedState.DISCONNECTED
                && detailedState != NetworkInfo.DetailedState.FAILED
                && detailedState != NetworkInfo.DetailedState.IDLE && detailedState != NetworkInfo.DetailedState.SCANNING);
    }
    

    public static boolean isConnectionAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means there is no network, which gives false.
        return (info != null && info.isConnected());
    }

    public static String getPrintable(Context context, NetworkInfo.DetailedState detailedState) {
        // The switch has no cases, so every state reaches the null return.
        switch (detailedState.ordinal()) {
        }
        return null;
    }
}
