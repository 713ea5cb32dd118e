/*
 * Answers a GetConfig request with a fixed set of device facts. parseRequest accepts any input.
 * prepareResponse reads the screen size from the system window service and combines it with
 * constant values and the static fields mSerialNum, mDeviceName, mBattery, mCurrentUrl and mError.
 * Because these fields are static, every request reports whatever was last assigned to them,
 * whichever instance handles it.
 */
package com.garnenor.v11.tablet.chap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.garnenor.v11.tablet.Config;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"NewApi"})
public class GetConfigHandler extends ChapRequestHandler
{
  public static final String SN_CURRENT_URL = "CurrentUrl";
  public static final String SN_ERROR = "SNError";
  private static final String TAG = "GetConfigHandler";
  public static final String TAG_BATTERY = "Battery";
  public static final String TAG_CONTIMEOUT = "ConnectionTimeout";
  private static final String TAG_DEVICE_NAME = "DeviceName";
  public static final String TAG_DISPLAY_HEIGHT = "DisplayHeight";
  public static final String TAG_DISPLAY_WIDTH = "DisplayWidth";
  public static final String TAG_NAME = "Name";
  public static final String TAG_SN = "SerialNum";
  public static final String TAG_STATUS = "Status";
  public static final String TAG_TABLET_TYPE = "TabletType";
  public static final String TAG_VERSION = "FWVersion";
  public static final String TAG_WEBSERVER = "WebServer";
  public static final String TAG_WEBTIMEOUT = "TimeOut";
  public static final String TAG_WEBURL = "URL";
  public static final String TAG_WIFI = "WIFI";
  public static final String TAG_WIFIPWD = "WifiPassword";
  public static final String TAG_WIFISSID = "SSID";
  public static String mBattery = "";
  // Defaults to NONE, as mError does, so a reply sent before any assignment reports CurrentUrl and
  // SNError as NONE.
  public static String mCurrentUrl = "NONE";
  // Has no initial value, so until it is assigned the DeviceName element receives null as its
  // text.
  public static String mDeviceName;
  public static String mError = "NONE";
  public static String mSerialNum = "";
  public static final String mTabletType = "Android";

  public GetConfigHandler(Context context, String requestString)
  {
    super(context, requestString);
    this.mLogTag = "GetConfigHandler";
  }

  // The request body is not inspected; every GetConfig request counts as valid.
  public boolean parseRequest()
  {
    return true;
  }

  public String prepareResponse()
  {
    // Uses the static Config.context rather than mContext, so that field must be set before this
    // runs.
    WindowManager windowManager = (WindowManager)Config.context.getSystemService("window");
    Point size = new Point();
    // getSize fills the point with the display size in pixels; for example, a 1280x800 screen
    // yields DisplayWidth 1280 and DisplayHeight 800.
    windowManager.getDefaultDisplay().getSize(size);
    int width = size.x;
    int height = size.y;
    List<ChapRequestHandler.XMLElement> responseItems = new ArrayList<>();
    // Every element uses type 3, so the Response body is a flat list of text elements in this
    // order, starting with Status Accept.
    responseItems.add(new ChapRequestHandler.XMLElement("Status", "Accept", 3));
    responseItems.add(new ChapRequestHandler.XMLElement("SerialNum", mSerialNum, 3));
    responseItems.add(new ChapRequestHandler.XMLElement("DisplayWidth", String.valueOf(width), 3));
    responseItems.add(new ChapRequestHandler.XMLElement("DisplayHeight", String.valueOf(height), 3));
    responseItems.add(new ChapRequestHandler.XMLElement("FWVersion", "A.1.0.0", 3));
    responseItems.add(new ChapRequestHandler.XMLElement("Name", "ZAPP-SVEN", 3));
    responseItems.add(new ChapRequestHandler.XMLElement("ConnectionTimeout", "Keep-alive", 3));
    responseItems.add(new ChapRequestHandler.XMLElement("DeviceName", mDeviceName, 3));
    responseItems.add(new ChapRequestHandler.XMLElement("Battery", mBattery, 3));
    responseItems.add(new ChapRequestHandler.XMLElement("TabletType", "Android", 3));
    responseItems.add(new ChapRequestHandler.XMLElement("CurrentUrl", mCurrentUrl, 3));
    responseItems.add(new ChapRequestHandler.XMLElement("SNError", mError, 3));
    return createResponseXML("GetConfig", responseItems);
  }
}
