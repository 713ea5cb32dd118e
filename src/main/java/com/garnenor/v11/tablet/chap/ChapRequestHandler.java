/*
 * Base for handlers that answer XML requests arriving over a socket. A subclass receives the raw
 * request string, and parseRequest extracts its fields. prepareResponse builds a list of
 * XMLElement entries and turns it into a Response document through createResponseXML, and
 * sendResponse writes that text to the socket. Subclasses share mContext and mRequestXML, and they
 * set mLogTag to change the tag LOGD uses.
 */
package com.garnenor.v11.tablet.chap;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public abstract class ChapRequestHandler
{
  public static final String ATTR_CMD = "cmd";
  public static final String CMD_GETCONF = "GetConfig";
  public static final String CMD_LOGIN = "LoginRequest";
  public static final String CMD_PING = "Ping";
  public static final String CMD_SETCONF = "SetConfig";
  public static final String REQUEST = "Request";
  public static final String RESPONSE = "Response";
  private static final String TAG = "ChapRequestHandler";
  protected Context mContext;
  protected String mLogTag = "ChapRequestHandler";
  protected String mRequestXML;

  public ChapRequestHandler(Context context, String requestString)
  {
    this.mContext = context;
    this.mRequestXML = requestString;
  }

  protected void LOGD(String msg)
  {
    Log.d(this.mLogTag, msg);
  }

  /**
   * Wraps the items in a Response element that carries a cmd attribute. Items are applied in list
   * order as a start tag (1), an end tag (2) or a text-wrapped element (3), so callers must pair
   * every start with a later end. Other types are skipped, and any serializer failure makes the
   * method return null instead of throwing.
   */
  protected String createResponseXML(String cmd, List<XMLElement> items)
  {
    XmlSerializer serializer = Xml.newSerializer();
    StringWriter writer = new StringWriter();
    try
    {
      serializer.setOutput(writer);
      serializer.startDocument("UTF-8", Boolean.valueOf(true));
      serializer.startTag("", "Response");
      serializer.attribute("", "cmd", cmd);
      for (int i = 0; i < items.size(); i++)
      {
        XMLElement element = items.get(i);
        switch (element.getType())
        {
        // Type 1 only opens the tag, so the items [(CHAP,1), (ChapIdentifier,x,3), (CHAP,2)] nest
        // as <CHAP><ChapIdentifier>x</ChapIdentifier></CHAP>.
        case 1:
          serializer.startTag("", element.getKey());
          break;
        case 2:
          serializer.endTag("", element.getKey());
          break;
        case 3:
          serializer.startTag("", element.getKey());
          serializer.text(element.getText());
          serializer.endTag("", element.getKey());
          break;
        default:
          break;
        }
      }
      serializer.endTag("", "Response");
      serializer.endDocument();
      serializer.flush();
      return writer.toString();
    }
    catch (Exception e)
    {
    }
    return null;
  }

  public abstract boolean parseRequest();

  public abstract String prepareResponse();

  public boolean sendResponse(Socket socket, String response)
    throws Exception
  {
    // Encodes the text with the platform default charset and writes the bytes with no length
    // prefix or terminator; the socket stays open.
    byte[] sendBuffer = response.getBytes();
    DataOutputStream output = new DataOutputStream(socket.getOutputStream());
    output.write(sendBuffer, 0, sendBuffer.length);
    output.flush();
    return true;
  }

  protected InputStream stringToInputStream(String string)
  {
    ByteArrayInputStream inputStream = new ByteArrayInputStream(string.getBytes());
    return inputStream;
  }

  public static class XMLElement
  {
    public static final int TAG_END = 2;
    public static final int TAG_START = 1;
    public static final int TAG_WRAP = 3;
    private String key;
    private String text;
    private int type;

    public XMLElement(String key, String text, int type)
    {
      this.key = key;
      this.text = text;
      this.type = type;
    }

    public String getKey()
    {
      return this.key;
    }

    public String getText()
    {
      return this.text;
    }

    public int getType()
    {
      return this.type;
    }

    public void setKey(String key)
    {
      this.key = key;
    }

    public void setText(String text)
    {
      this.text = text;
    }

    public void setType(int type)
    {
      this.type = type;
    }
  }
}
