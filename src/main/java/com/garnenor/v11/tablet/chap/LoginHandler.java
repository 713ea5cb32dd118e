/*
 * Runs a two-phase CHAP exchange carried in XML LoginRequest messages. In phase 1 the handler
 * issues a random identifier and challenge, stores the MD5 response it expects back, and returns
 * them. In phase 2 it compares the peer's ChapResponse with that stored value and answers the
 * peer's own challenge with the agent secret. The expected value lives in mDeviceResponse, so
 * phase 2 needs the same instance or a value passed in through setDeviceResponse, and parseRequest
 * must run before prepareResponse.
 */
package com.garnenor.v11.tablet.chap;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.tablet.utils.Utils;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LoginHandler extends ChapRequestHandler
{
  private static final int LEN_CH = 1024;
  private static final int LEN_ID = 1;
  public static final int LOGIN_STEP_ONE = 1;
  public static final int LOGIN_STEP_TWO = 2;
  public static final String TAG_CHAP = "CHAP";
  public static final String TAG_CHAPAVAIL = "ChapAvailability";
  public static final String TAG_CHAPCLE = "ChapChallenge";
  public static final String TAG_CHAPID = "ChapIdentifier";
  public static final String TAG_CHAPRP = "ChapResponse";
  public static final String TAG_NAME = "Name";
  public static final String TAG_PHASE = "Phase";
  public static final String TAG_STATUS = "Status";
  private String chapChallenge;
  private String chapId;
  private String mAgentSecret = "AGENT_SECRET_PLACEHOLDER";
  private String mDeviceResponse;
  private String mDeviceSecret = "DEVICE_SECRET_PLACEHOLDER";
  private String mName;
  private int mPhaseStep;
  private String response;

  public LoginHandler(Context context, String string)
  {
    super(context, string);
  }

  /**
   * Null in phase 1. In other phases it is the parsed ChapResponse, or, once prepareResponse has
   * run for phase 2, the value this handler computed.
   */
  public String getAgentResponse()
  {
    return this.mPhaseStep == 1 ? null : this.response;
  }

  public String getDeviceResponse()
  {
    Log.d("LoginHandler", "getDeviceResponse, login step:" + this.mPhaseStep);
    // Null in phase 2; otherwise it is the response stored for the challenge this handler issued.
    return this.mPhaseStep == 2 ? null : this.mDeviceResponse;
  }

  public int getPhaseStep()
  {
    return this.mPhaseStep;
  }

  public boolean parseRequest()
  {
    XmlPullParser parser = Xml.newPullParser();
    try
    {
      InputStream is = stringToInputStream(this.mRequestXML);
      parser.setInput(is, "UTF-8");
      // Only start tags matter. For a known tag, next() moves to its text, so <Phase>2</Phase>
      // sets mPhaseStep to 2. Tag names match without regard to case, and a repeated tag
      // overwrites the earlier value.
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
      {
        if (eventType != XmlPullParser.START_TAG)
          continue;
        String tagName = parser.getName();
        if ("Name".equalsIgnoreCase(tagName))
        {
          parser.next();
          this.mName = parser.getText();
        }
        else if ("Phase".equalsIgnoreCase(tagName))
        {
          parser.next();
          // A non-numeric Phase throws NumberFormatException, which the catch below turns into a
          // false return.
          this.mPhaseStep = Integer.parseInt(parser.getText());
          Log.d("LoginHandler", ">>>>>>>>Current login step>>>>>" + this.mPhaseStep);
        }
        else if ("ChapResponse".equalsIgnoreCase(tagName))
        {
          parser.next();
          this.response = parser.getText();
        }
        else if ("ChapIdentifier".equalsIgnoreCase(tagName))
        {
          parser.next();
          this.chapId = parser.getText();
        }
        else if ("ChapChallenge".equalsIgnoreCase(tagName))
        {
          parser.next();
          this.chapChallenge = parser.getText();
        }
      }
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  public String prepareResponse()
  {
    List<ChapRequestHandler.XMLElement> responseItems = new ArrayList<>();
    String loginStatus = "Accept";
    // Only phase 2 can reject: the peer's parsed ChapResponse must equal the response stored in
    // phase 1, ignoring case. This check runs before the phase-2 branch overwrites response with
    // this side's own answer.
    if ((this.mPhaseStep == 2) && (!this.mDeviceResponse.equalsIgnoreCase(this.response)))
      loginStatus = "Reject";
    responseItems.add(new ChapRequestHandler.XMLElement("Status", loginStatus, 3));
    responseItems.add(new ChapRequestHandler.XMLElement("Name", this.mName, 3));
    // Any phase other than 1, including an unparsed 0, is reported as 2.
    if (this.mPhaseStep == 1)
      responseItems.add(new ChapRequestHandler.XMLElement("Phase", "1", 3));
    else
      responseItems.add(new ChapRequestHandler.XMLElement("Phase", "2", 3));
    responseItems.add(new ChapRequestHandler.XMLElement("CHAP", null, 1));
    if (this.mPhaseStep == 1)
    {
      // getRandomString takes a byte count, so the identifier is 2 hex characters and the
      // challenge is 2048.
      String deviceId = getRandomString(1);
      String deviceChallenge = getRandomString(1024);
      responseItems.add(new ChapRequestHandler.XMLElement("ChapIdentifier", deviceId, 3));
      responseItems.add(new ChapRequestHandler.XMLElement("ChapChallenge", deviceChallenge, 3));
      responseItems.add(new ChapRequestHandler.XMLElement("ChapAvailability", CurrentScreenData.getInstance().getConnectIpString(), 3));
      // Hashes the same identifier and challenge sent out, so the phase-2 check has a value to
      // compare against.
      this.mDeviceResponse = getResponse(deviceId, this.mDeviceSecret, deviceChallenge);
      Log.d("LoginHandler", ">>>>>>>>>>>>get device response>>>>>>>>");
    }
    else if (this.mPhaseStep == 2)
    {
      // Answers the identifier and challenge parsed from this request, using mAgentSecret.
      this.response = getResponse(this.chapId, this.mAgentSecret, this.chapChallenge);
      responseItems.add(new ChapRequestHandler.XMLElement("ChapResponse", this.response, 3));
    }
    responseItems.add(new ChapRequestHandler.XMLElement("CHAP", null, 2));
    return createResponseXML("LoginRequest", responseItems);
  }

  // MD5 over identifier bytes, secret bytes and challenge bytes
  private String getResponse(String id, String secret, String hexChallenge)
  {
    // id and hexChallenge are hex text. With a 1-byte id, an S-byte secret and a 1024-byte
    // challenge, the hash input is 1025+S bytes, laid out as id, secret, challenge.
    byte[] idData = Utils.hexStr2Byte(id);
    Log.d("Debug", ">>>>>>id length = " + idData.length);
    byte[] secretData = secret.getBytes();
    byte[] challengeData = Utils.hexStr2Byte(hexChallenge);
    byte[] hashInput = new byte[idData.length + secretData.length + challengeData.length];
    System.arraycopy(idData, 0, hashInput, 0, idData.length);
    System.arraycopy(secretData, 0, hashInput, idData.length, secretData.length);
    System.arraycopy(challengeData, 0, hashInput, idData.length + secretData.length, challengeData.length);
    return Utils.md5(hashInput);
  }

  // Returns strLen random bytes as a hex string, or null when strLen is not positive
  private String getRandomString(int strLen)
  {
    char[] hexcode = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    if (strLen > 0)
    {
      byte[] randomBytes = new byte[strLen];
      SecureRandom random = new SecureRandom();
      random.nextBytes(randomBytes);
      // Each byte becomes two characters, high nibble first and then low nibble.
      char[] randChar = new char[strLen * 2];
      int j = 0;
      for (int i = 0; i < randomBytes.length; i++)
      {
        byte randomByte = randomBytes[i];
        randChar[j++] = hexcode[Math.abs(randomByte >> 4)];
        randChar[j++] = hexcode[randomByte & 0xf];
      }
      return new String(randChar);
    }
    return null;
  }

  /**
   * Replaces the expected response that the phase-2 comparison in prepareResponse checks against.
   */
  public void setDeviceResponse(String deviceResponse)
  {
    this.mDeviceResponse = deviceResponse;
  }
}
