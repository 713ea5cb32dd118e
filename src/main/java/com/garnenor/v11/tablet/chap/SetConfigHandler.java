/*
 * Handles a SetConfig request: parseRequest broadcasts a status intent, pull-parses the request
 * XML into fields and expands each page entry into a list of numbered page URLs. When
 * CurrentScreenData holds no connect IP string, it then binds to a download service. Binding is
 * asynchronous, and the ServiceConnection callback later reads mShowHelp, scrollInfo,
 * mWebserverUrl, mNumberOfPages, mMaxIdleTime, mUrlsToDownLoad and mProgressUrl, so these fields
 * are the state shared between parsing and download. Any exception while parsing broadcasts a
 * failure status and returns false, while prepareResponse always reports Success.
 */
package com.garnenor.v11.tablet.chap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.tablet.DownloadHtmlPages;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SetConfigHandler extends ChapRequestHandler{
    private static final String TAG = "SetConfigHandler";
    /**
     * Element names compared case-insensitively with each start tag in parseRequest; Status names
     * the single element of the response.
     */
    public static final String TAG_NAME = "Name";
    public static final String TAG_CONTIMEOUT = "ConnectionTimeout";
    public static final String TAG_WIFISSID = "SSID";
    public static final String TAG_WIFIPWD = "WifiPassword";
    public static final String TAG_PROGRESS_URL = "ProgressURL";
    public static final String TAG_WEBURL = "URL";
    public static final String TAG_WEBTIMEOUT = "Timeout";
    public static final String TAG_MAXPAGES = "MaxPages";
    public static final String TAG_SHOW_HELP = "ShowHelp";
    public static final String TAG_NO_SCROLL = "NoScrolling";
    public static final String TAG_START_URL = "start-url";
    public static final String TAG_PAGE_COUNT = "page-count";
    public static final String TAG_WIFI = "WIFI";
    public static final String TAG_WEB = "WebServer";
    public static final String TAG_STATUS = "Status";
    public static final String TAG_PAGES = "pages";
    public static final String TAG_PAGE = "page";
    private static final String TAG_IDLE_TIME = "DisconnectSessionInMinutes";
    private String mName;
    private int mConnectTimeout;
    private String mSSID;
    private String mWifiPwd;
    private String mProgressUrl;
    private String mWebserverUrl;
    private int mWebserverTimeout;
    private int mNumberOfPages;
    private int mMaxIdleTime;
    private boolean mNoScrolling;
    private boolean mShowHelp;
    /**
     * Gets one UrlInfo per closed page element and is never cleared, so a second parseRequest on
     * the same handler would add to the earlier entries.
     */
    private ArrayList<UrlInfo> mUrlInfos = new ArrayList<UrlInfo>();

    /**
     * Holds the start-url and page-count text of one page entry; the count stays a string until
     * the URL expansion parses it.
     */
    private class UrlInfo{
        private String mUrl;
        private String mPageCount;
    }

    /**
     * Numbered page URLs built from mUrlInfos; created only after the XML loop ends and read later
     * by the service callback.
     */
    private ArrayList<String> mUrlsToDownLoad;

    public SetConfigHandler(Context context, String requestXML) {
        super(context, requestXML);
        mLogTag = TAG;
    }

    /**
     * Per-page flags from NoScrolling, sized by mNumberOfPages at the moment that element is read;
     * stays null when the request has no NoScrolling element.
     */
    private boolean[] scrollInfo;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        private DownloadHtmlPages mDownloadHtmlPages;
        @Override
        public void onServiceDisconnected(ComponentName name) {
            
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Runs once bindService has connected, possibly well after parseRequest returned, and
            // hands all parsed settings to the remote interface in one call; a RemoteException is
            // only printed.
            mDownloadHtmlPages = DownloadHtmlPages.Stub.asInterface(service);
            try {
                mDownloadHtmlPages.downloadConfigData(mShowHelp,scrollInfo,mWebserverUrl,mNumberOfPages,mMaxIdleTime,mUrlsToDownLoad.toArray(new String[0]),mProgressUrl);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public boolean parseRequest() {
        // Starts as a fresh entry so that a start-url or page-count outside a page element still
        // has a target; each page start tag replaces it.
        UrlInfo info = new UrlInfo();
        XmlPullParser parser;
        
        // Notify listeners of the server status
        Intent serverStatusIntent = new Intent();
        serverStatusIntent.setAction("com.garnenor.v11.NotifyServerStatus");
        serverStatusIntent.putExtra("chap_status", "Garnenor Home Loader Status: Connected with nForm Connect server !");
        // The Connected status goes out before any parsing, so listeners see it even when the
        // request later fails.
        mContext.sendBroadcast(serverStatusIntent);
        
        parser = Xml.newPullParser();
        try {
            InputStream is = stringToInputStream(mRequestXML);
            parser.setInput(is, "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (TAG_NAME.equalsIgnoreCase(tag)) {
                        // Each value tag advances one event and reads its text, so the value must
                        // be the first child text of the element.
                        parser.next();
                        mName = parser.getText();
                    } else if (TAG_CONTIMEOUT.equalsIgnoreCase(tag)) {
                        parser.next();
                        // Non-numeric text makes parseInt throw, which ends in the failure branch;
                        // the same holds for every integer field.
                        mConnectTimeout = Integer.parseInt(parser.getText());
                    } else if (TAG_WIFISSID.equalsIgnoreCase(tag)) {
                        parser.next();
                        mSSID = parser.getText();
                    } else if (TAG_WIFIPWD.equalsIgnoreCase(tag)) {
                        parser.next();
                        mWifiPwd = parser.getText();
                    } else if (TAG_PROGRESS_URL.equalsIgnoreCase(tag)) {
                        parser.next();
                        mProgressUrl = parser.getText();
                    } else if (TAG_WEBURL.equalsIgnoreCase(tag)) {
                        parser.next();
                        mWebserverUrl = parser.getText();
                    } else if (TAG_WEBTIMEOUT.equalsIgnoreCase(tag)) {
                        parser.next();
                        mWebserverTimeout = Integer.parseInt(parser.getText());
                    } else if (TAG_MAXPAGES.equalsIgnoreCase(tag)) {
                        parser.next();
                        mNumberOfPages = Integer.parseInt(parser.getText());
                    } else if (TAG_SHOW_HELP.equalsIgnoreCase(tag)) {
                        parser.next();
                        mShowHelp = Boolean.parseBoolean(parser.getText());
                    } else if (TAG_NO_SCROLL.equalsIgnoreCase(tag)) {
                        parser.next();
                        // Depends on MaxPages appearing earlier in the document, since
                        // evaluateScrollInfo sizes its array from mNumberOfPages.
                        evaluateScrollInfo(parser.getText());
                    } else if (TAG_IDLE_TIME.equalsIgnoreCase(tag)) {
                        parser.next();
                        mMaxIdleTime = Integer.parseInt(parser.getText());
                    } else if (TAG_PAGE.equalsIgnoreCase(tag)) {
                        info = new UrlInfo();
                    } else if (TAG_START_URL.equalsIgnoreCase(tag)) {
                        parser.next();
                        info.mUrl = parser.getText();
                        System.out.println("--------------><||*||><--------------->" + info.mUrl);
                    } else if (TAG_PAGE_COUNT.equalsIgnoreCase(tag)) {
                        parser.next();
                        info.mPageCount = parser.getText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tag = parser.getName();
                    if (TAG_PAGE.equalsIgnoreCase(tag)) {
                        // Adding on the page end tag, with a new UrlInfo made at each page start,
                        // keeps every list entry a separate object.
                        mUrlInfos.add(info);
                    }
                    break;
                default:
                    break;
                }
            }
            mUrlsToDownLoad = new ArrayList<String>();
            for (int i = 0; i < mUrlInfos.size(); i++) {
                // A missing page-count leaves mPageCount null, so parseInt throws and the request
                // takes the failure branch.
                int pageCount = Integer.parseInt(mUrlInfos.get(i).mPageCount);
                String baseUrl = mUrlInfos.get(i).mUrl;
                for (int j = 0; j < pageCount; j++) {
                    // Replaces everything from the last underscore: a base "dir/page_7.html" with
                    // page-count 3 gives "dir/page_0.html", "dir/page_1.html" and
                    // "dir/page_2.html"; a base with no underscore makes substring(-1) throw and
                    // the request fail.
                    int index = baseUrl.lastIndexOf("_");
                    String subStringToReplace = baseUrl.substring(index);
                    String localUrl = baseUrl.replace(subStringToReplace, "" + "_" + j + ".html");
                    Log.e("Download", ">>>>" + localUrl);
                    mUrlsToDownLoad.add(localUrl);
                }
            }
            String serverUrl = CurrentScreenData.getInstance().getConnectIpString();
            // Download starts only when no connect IP string is held; otherwise the method returns
            // false without binding, even though parsing succeeded.
            if(TextUtils.isEmpty(serverUrl)){
                final Intent serviceIntent = new Intent();
                serviceIntent.setClassName("com.garnenor.v11.homeloader","com.garnenor.v11.progress.HtmlPageDownload");
                // BIND_AUTO_CREATE creates the service if needed; the settings reach it only later
                // in onServiceConnected.
                final boolean isStarted = mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                Log.e("IS STARTED", "==============<"+isStarted+">==================");
                // Stores the web server URL in the static mError field of GetConfigHandler before
                // reporting success.
                GetConfigHandler.mError = mWebserverUrl;
                return true;
            }else{
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Notify listeners that the connection failed
            serverStatusIntent.putExtra("chap_status", "Garnenor Home Loader Status: Connection Failed with nForm Connect server,Please Retry.. ");
            // Reuses the same intent, with its chap_status extra replaced by the failure text.
            mContext.sendBroadcast(serverStatusIntent);
            return false;
        }
    }

    
    /**
     * The first comma-separated token picks the mode: "A,T,F,T" with three pages gives true,
     * false, true; "N" marks every page true; "S" or any other token leaves all false. A null text
     * still leaves a new all-false array in scrollInfo.
     */
    private void evaluateScrollInfo(String noScroll){
        scrollInfo = new boolean[mNumberOfPages];
        if(noScroll != null){
            String[] noScrollInfo = noScroll.split(",");
            if(noScrollInfo[0].equalsIgnoreCase("S")){
                //Single Page
            }else if(noScrollInfo[0].equalsIgnoreCase("A")){
               // Bounded by both the token count and the array length, so extra tokens are ignored
               // and missing ones leave later pages false.
               for(int i = 1 ; i < noScrollInfo.length && i <= scrollInfo.length;i++){
                  scrollInfo[i-1] =  noScrollInfo[i].equalsIgnoreCase("T");
               }
            }else if(noScrollInfo[0].equalsIgnoreCase("N")){
                //N mode marks every page
                for(int i = 0 ; i<scrollInfo.length;i++){
                    scrollInfo[i] = true;
                }
            }
        }
    }
    
    @Override
    public String prepareResponse() {
       List<XMLElement> elements = new ArrayList<XMLElement>();
       // Reports Success whatever parseRequest returned.
       elements.add(new XMLElement (TAG_STATUS ,"Success", 3));
       String responseXml = createResponseXML("SetConfig", elements);
       
        return responseXml;
    }
}
