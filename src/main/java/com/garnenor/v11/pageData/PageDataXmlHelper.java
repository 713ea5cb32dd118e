/*
 * Keeps signature data for pages in one XML file, with a root pages element holding one page
 * element per saved page. createXmlFile must run first, because it sets the file path and URI that
 * every other method reads. Each add, delete or lookup parses the file again with a new
 * DocumentBuilder, changes the in-memory tree and rewrites the whole file through writeXml.
 * addNode(String) stores the page name and values Base64-encoded, and lookups encode their
 * argument the same way before comparing. parseByName reads the file with a pull parser and
 * decodes each stored value.
 */
package com.garnenor.v11.pageData;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.garnenor.v11.homeloader.app.ParsedData;
import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.webPages.SignatureDataHandler;
import com.garnenor.v11.webPages.WebDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PageDataXmlHelper {

	public static final String NAME = "name";

	public static final String PAGE = "page";

	public static final String PAGES = "pages";

	public static final String REQUEST = "Request";

	private static final String SIGNATURE_TAG = "SignatureFields";

	private static final String SIGNATURE_FIELD_COLOR = "SignatureFieldColor";

	private static final String SIGNATURE_FIELD_PATH = "SignatureFieldCoordinates";

	private static final String SIGNATURE_FIELD_PRESSURE = "SignatureFieldPressure";

	private static final String SIGNATURE_FIELD_SPEED = "SignatureFieldSpeed";

	private static final String SIGNATURE_WEB_VIEW_HEIGHT = "WebViewHeight";

	private static final String SIGNATURE_WEB_VIEW_WIDTH = "WebViewWidth";

	private static final String SIGNATURE_WEB_VIEW_IMAGE = "CapturedImage";

	private static final String SIGNATURE_WEB_VIEW_GPS = "GPSCoordinates";

	public static final String ATTR_CMD = "cmd";

	public static final String SIGNATURE_FILE = "SignatureFile.xml";

	/**
	 * Stays null until createXmlFile runs; writeXml opens this path for every write.
	 */
	private String signatureFilePath = null;

	/**
	 * File URI string form of signatureFilePath, which the DOM-based methods pass to
	 * DocumentBuilder.parse.
	 */
	private String signatureFileURI = null;

	private Document doc = null;

	private DocumentBuilderFactory docBuilderFactory = null;

	private DocumentBuilder docBuilder = null;

	/**
	 * Singleton whose current values addNode(String) reads at call time.
	 */
	private CurrentScreenData mCurrentScreenData = CurrentScreenData.getInstance();

	/**
	 * Creates a xml file which serves as a data store for
	 * {@link #addNode(SignatureDataHandler.PageTagData)},
	 * {@link #deleteNode(String)},{@link #isNodeAvailable(String)},
	 * {@link #parseByName(Context, String)}
	 *
	 * @param mContext
	 * @param isFreshRun
	 *            if this flag is true then a new xml file will be created else
	 *            the existing file is kept
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 * @throws IOException
	 */
	public void createXmlFile(Context mContext, boolean isFreshRun)
			throws ParserConfigurationException, TransformerException,
			IOException {
		// Resolves the file location through WebDocument; the same call is repeated in
		// parseByName, so both read the same file.
		signatureFilePath = WebDocument.returnFilePath(mContext, SIGNATURE_FILE);
		// On a fresh run any old file is removed, so earlier pages do not survive. The boolean
		// result of delete is ignored, and a missing file is not an error.
		if (isFreshRun) {
			File mNewFile = new File(signatureFilePath);
			mNewFile.delete();
		}
		// Concatenating with a String turns the Uri into its text form, such as a file: URI, which
		// parse accepts as a system id.
		String textFileUri = "" + Uri.fromFile(new File(signatureFilePath));
		signatureFileURI = textFileUri;
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.newDocument();

		// Only a fresh run writes a new file with an empty pages root. Otherwise the new document
		// is discarded and later calls rely on the file already on disk.
		if (isFreshRun) {
			Element rootElement = doc.createElement(PAGES);
			doc.appendChild(rootElement);
			// Passes true so the first write leaves out the XML declaration.
			writeXml(true, doc);
		}
	}

	/**
	 * Writes document in xml file
	 *
	 * @param isStart
	 *            if this flag is true then xml header will be omitted
	 * @param doc
	 * @throws TransformerException
	 * @throws IOException
	 */
	private void writeXml(boolean isStart, Document doc)
			throws TransformerException, IOException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();

		// Indentation adds whitespace text nodes between elements, so code that walks child nodes
		// sees them alongside the real elements.
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		if (isStart) {
			// Later writes pass false and so include the declaration.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}

		File xmlFile = new File(signatureFilePath);
		// Creates an empty file if none exists; transform then overwrites it with the whole
		// serialized tree.
		if (!xmlFile.exists()) {
			xmlFile.createNewFile();
		}
		StreamResult result = new StreamResult(xmlFile);
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
	}

	/**
	 * Appends a new page element on every call without checking for an existing page of the same
	 * name, so repeated calls leave duplicates, and lookups stop at the first match. The name and
	 * values are written as returned, without the Base64 step that addNode(String) applies, while
	 * parseByName decodes everything it reads.
	 */
	public void addNode(SignatureDataHandler.PageTagData mPageTagData)
			throws SAXException, IOException, ParserConfigurationException {
		// create Document object of the xml file
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilder = docBuilderFactory.newDocumentBuilder();
		final Document mDoc = docBuilder.parse(signatureFileURI);
		final Element root = mDoc.getDocumentElement();

		Element mPageElement = mDoc.createElement(PAGE);
		System.out.println("------------------------>" + mPageTagData.getmPageName());
		mPageElement.setAttribute(NAME,mPageTagData.getmPageName());
		root.appendChild(mPageElement);
		// Writes one SignatureFields element per entry, each with coordinates, speed, pressure and
		// color children in that order.
		for (int i = 0; i < mPageTagData.getmSignatureData().size(); i++) {
			SignatureDataHandler.SignatureData signatureData = mPageTagData.getmSignatureData().get(i);
			Element mSignatureElement = mDoc.createElement(SIGNATURE_TAG);
			mSignatureElement.setAttribute(NAME,signatureData.getmSignatureFieldName());
			mPageElement.appendChild(mSignatureElement);

			Element mFieldPathNode = mDoc.createElement(SIGNATURE_FIELD_PATH);
			mFieldPathNode.appendChild(mDoc.createTextNode(signatureData.getmSignatureFieldCoordinates().getText()));
			mSignatureElement.appendChild(mFieldPathNode);

			Element mFieldSpeedNode = mDoc.createElement(SIGNATURE_FIELD_SPEED);
			mFieldSpeedNode.appendChild(mDoc.createTextNode(signatureData.getmSignatureFieldSpeed().getText()));
			mSignatureElement.appendChild(mFieldSpeedNode);

			Element mFieldPressureNode = mDoc.createElement(SIGNATURE_FIELD_PRESSURE);
			mFieldPressureNode.appendChild(mDoc.createTextNode(signatureData.getmSignatureFieldPressure().getText()));
			mSignatureElement.appendChild(mFieldPressureNode);

			Element mFieldColorNode = mDoc.createElement(SIGNATURE_FIELD_COLOR);
			mFieldColorNode.appendChild(mDoc.createTextNode(signatureData.getmSignatureFieldColor().getText()));
			mSignatureElement.appendChild(mFieldColorNode);
		}
		// Page-level GPS, width, height and image elements follow all SignatureFields elements.
		Element mGpsNode = mDoc.createElement(SIGNATURE_WEB_VIEW_GPS);
		mGpsNode.appendChild(mDoc.createTextNode(mPageTagData.getmGPSCoordinates().getText()));
		mPageElement.appendChild(mGpsNode);

		Element mWebViewWidth = mDoc.createElement(SIGNATURE_WEB_VIEW_WIDTH);
		mWebViewWidth.appendChild(mDoc.createTextNode(mPageTagData.getmWebViewWidth().getText()));
		mPageElement.appendChild(mWebViewWidth);

		Element mWebViewHeight = mDoc.createElement(SIGNATURE_WEB_VIEW_HEIGHT);
		mWebViewHeight.appendChild(mDoc.createTextNode(mPageTagData.getmWebViewHeight().getText()));
		mPageElement.appendChild(mWebViewHeight);

		Element mWebViewData = mDoc.createElement(SIGNATURE_WEB_VIEW_IMAGE);
		mWebViewData.appendChild(mDoc.createTextNode(mPageTagData.getmCapturedImage()));
		mPageElement.appendChild(mWebViewData);

		// A TransformerException is only printed, so the caller is not told when the file was not
		// rewritten.
		try {
			writeXml(false, mDoc);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a new page node with the current screen's signature data to the
	 * signature file
	 *
	 * @param mPath
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	public void addNode(String mPath) throws SAXException, IOException,
			ParserConfigurationException {
		// create Document object of the xml file
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Parses the current file again, so a page added earlier in this run is kept in the
		// rewrite.
		docBuilder = docBuilderFactory.newDocumentBuilder();
		final Document mDoc = docBuilder.parse(signatureFileURI);
		final Element root = mDoc.getDocumentElement();

		Element mPageElement = mDoc.createElement(PAGE);
		// The name is stored Base64-encoded; deleteNode, isNodeAvailable, testNodeAvailability and
		// parseByName encode their argument the same way, so they compare encoded forms.
		mPageElement.setAttribute(NAME, encode(mPath));
		root.appendChild(mPageElement);

		// The loop runs exactly once and writes a single signature field named with the encoding
		// of Field1.
		for (int i = 0; i < 1; i++) {
			Log.e("Tracking", "===TRACK =====WRITING TAG NAME=============" + mPath);
			Element mSignatureElement = mDoc.createElement(SIGNATURE_TAG);
			mSignatureElement.setAttribute(NAME, encode("Field1"));
			mPageElement.appendChild(mSignatureElement);

			Log.e("Tracking", "===TRACK =====WRITING SIG PATH=============");
			Element mFieldPathNode = mDoc.createElement(SIGNATURE_FIELD_PATH);
			// Coordinates, speed and pressure come from the singleton at the moment of the call,
			// so they must be filled in before this method runs.
			mFieldPathNode.appendChild(mDoc.createTextNode(encode(mCurrentScreenData.returnPlottedCoordinatesFormattedAsSvg())));
			mSignatureElement.appendChild(mFieldPathNode);

			Log.e("Tracking", "===TRACK =====WRITING SPEED DATA=============");
			Element mFieldSpeedNode = mDoc.createElement(SIGNATURE_FIELD_SPEED);
			mFieldSpeedNode.appendChild(mDoc.createTextNode(encode(mCurrentScreenData.returnVelocityCoordinatesFormattedAsSvg())));
			mSignatureElement.appendChild(mFieldSpeedNode);

			Log.e("Tracking", "===TRACK =====WRITING PRESSURE DATA=============");
			Element mFieldPressureNode = mDoc.createElement(SIGNATURE_FIELD_PRESSURE);
			mFieldPressureNode.appendChild(mDoc.createTextNode(encode(mCurrentScreenData.returnPressureValuesFormattedAsSvg())));
			mSignatureElement.appendChild(mFieldPressureNode);

			Log.e("Tracking", "===TRACK =====WRITING FIELD COLOR=============");
			Element mFieldColorNode = mDoc.createElement(SIGNATURE_FIELD_COLOR);
			mFieldColorNode.appendChild(mDoc.createTextNode(encode("")));
			mSignatureElement.appendChild(mFieldColorNode);
		}
		// Page-level values are added after the signature field. The color and image elements are
		// filled from an encoded empty string, not from screen data.
		Log.e("Tracking", "===TRACK =====WRITING GPS DATA=============");
		Element mGpsNode = mDoc.createElement(SIGNATURE_WEB_VIEW_GPS);
		mGpsNode.appendChild(mDoc.createTextNode(encode(mCurrentScreenData.getCurrentGPSLocation())));
		mPageElement.appendChild(mGpsNode);

		Log.e("Tracking", "===TRACK =====WRITING WIDTH=============");
		Element mWebViewWidth = mDoc.createElement(SIGNATURE_WEB_VIEW_WIDTH);
		mWebViewWidth.appendChild(mDoc.createTextNode(encode(mCurrentScreenData.getWebViewWidth())));
		mPageElement.appendChild(mWebViewWidth);

		Log.e("Tracking", "===TRACK =====WRITING HEIGHT=============");
		Element mWebViewHeight = mDoc.createElement(SIGNATURE_WEB_VIEW_HEIGHT);
		mWebViewHeight.appendChild(mDoc.createTextNode(encode(mCurrentScreenData.getWebViewHeight())));
		mPageElement.appendChild(mWebViewHeight);

		Log.e("Tracking", "===TRACK =====WRITING IMAGE=============");
		Element mWebViewData = mDoc.createElement(SIGNATURE_WEB_VIEW_IMAGE);
		mWebViewData.appendChild(mDoc.createTextNode(encode("")));
		mPageElement.appendChild(mWebViewData);

		// As in the other overload, a failed write is only printed.
		try {
			writeXml(false, mDoc);
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete the node
	 *
	 * @param mPath
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws TransformerException
	 */
	public boolean deleteNode(String mPath) throws SAXException, IOException,
			ParserConfigurationException, TransformerException {
		boolean isNodeHadAvailabilityFlag = false;
		// Encodes the argument so it can match the encoded name attribute written by
		// addNode(String).
		mPath = encode(mPath);
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilder = docBuilderFactory.newDocumentBuilder();
		final Document mDoc = docBuilder.parse(signatureFileURI);
		NodeList mNodeList = mDoc.getElementsByTagName(PAGE);
		/* As we delete node length of the list gets reduced */
		for (int i = 0; i < mNodeList.getLength(); i++) {
			Node node = mNodeList.item(i);
			/* When node found is delete the node */
			if (node.getAttributes().item(0).getNodeValue().equalsIgnoreCase(mPath) == true) {
				// Removes only the first matching page, then writes the file and stops. With no
				// match the file is not rewritten and false is returned.
				node.getParentNode().removeChild(node);
				writeXml(false, mDoc);
				isNodeHadAvailabilityFlag = true;
				break;
			}
		}
		return isNodeHadAvailabilityFlag;
	}

	/**
	 * Checks for availability of node
	 *
	 * @param mPath
	 * @return true if node is available else false
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public boolean isNodeAvailable(String mPath)
			throws ParserConfigurationException, SAXException, IOException {
		boolean isNodeHadAvailabilityFlag = false;
		// Same encoding and matching as deleteNode, but read-only.
		mPath = encode(mPath);
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilder = docBuilderFactory.newDocumentBuilder();
		final Document mDoc = docBuilder.parse(signatureFileURI);
		NodeList mNodeList = mDoc.getElementsByTagName(PAGE);
		for (int i = 0; i < mNodeList.getLength(); i++) {
			Node node = mNodeList.item(i);
			if (node.getAttributes().item(0).getNodeValue().equalsIgnoreCase(mPath) == true) {
				isNodeHadAvailabilityFlag = true;
				break;
			}
		}
		return isNodeHadAvailabilityFlag;
	}

	/**
	 * Returns two flags that both start false: index 0 is true when a page with the encoded name
	 * exists; index 1 is true when that page's coordinates element has non-empty first text. For
	 * example, a page whose coordinates text is abc gives {true, true}; an unknown name gives
	 * {false, false}.
	 */
	public boolean[] testNodeAvailability(String mPath) throws SAXException,
			IOException, ParserConfigurationException {
		mPath = encode(mPath);
		boolean isNodeHadAvailabilityFlag[] = new boolean[2];
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilder = docBuilderFactory.newDocumentBuilder();
		final Document mDoc = docBuilder.parse(signatureFileURI);
		NodeList mNodeList = mDoc.getElementsByTagName(PAGE);

		for (int i = 0; i < mNodeList.getLength(); i++) {
			Node node = mNodeList.item(i);

			if (node.getAttributes().item(0).getNodeValue().equalsIgnoreCase(mPath) == true) {

				isNodeHadAvailabilityFlag[0] = true;

				// Child lists include whitespace text nodes from indented output; their names
				// never match, so only the element children are examined.
				for (int j = 0; j < node.getChildNodes().getLength(); j++) {
					if (node.getChildNodes().item(j).getNodeName().equalsIgnoreCase("SignatureFields") == true) {
						node = node.getChildNodes().item(j);
						for (int k = 0; k < node.getChildNodes().getLength(); k++) {
							if (node.getChildNodes().item(k).getNodeName().equalsIgnoreCase("SignatureFieldCoordinates") == true) {
								node = node.getChildNodes().item(k);
								// An element with no child text leaves index 1 unchanged, which is
								// false unless set earlier.
								if (node.getChildNodes() != null && node.getChildNodes().getLength() > 0) {
									String pathData = node.getChildNodes().item(0).getNodeValue();
									if (pathData != null && !pathData.equalsIgnoreCase("")) {
										isNodeHadAvailabilityFlag[1] = true;
									} else {
										isNodeHadAvailabilityFlag[1] = false;
									}
								}
							}
						}
					}
				}
			}

		}
		return isNodeHadAvailabilityFlag;
	}

	/**
	 * null passes through. The decoded bytes become a String in the platform default charset,
	 * matching how encode takes bytes from its input.
	 */
	private String decode(String input) {
		if (input == null)
			return null;
		else
			return new String(Base64.decode(input.getBytes(), Base64.DEFAULT));
	}

	/**
	 * Base64.DEFAULT wraps lines and ends with a newline, and the same flag is used for every
	 * stored value and every lookup key, so the forms compare equal.
	 */
	private String encode(String input) {
		if (input == null)
			return null;
		else
			return Base64.encodeToString(input.getBytes(), Base64.DEFAULT);
	}

	public ParsedData parseByName(Context mContext, String mName) {
		InputStream is = null;
		// Encodes the name exactly as encode does, so it matches stored names; a null name throws
		// here before any file access.
		String encodedString = Base64.encodeToString(mName.getBytes(), Base64.DEFAULT);
		String mSetConfigXmlpath = WebDocument.returnFilePath(mContext, SIGNATURE_FILE);
		XmlPullParser mParser = Xml.newPullParser();
		ParsedData mParsedData = new ParsedData();
		try {
			is = new FileInputStream(mSetConfigXmlpath);
			boolean foundFlag = false;
			mParser.setInput(is, "UTF-8");
			int eventType = mParser.getEventType();
			System.out.println("->>>--Start Parsing For--->---" + encodedString);
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String tagName = mParser.getName();
						if (PAGES.equalsIgnoreCase(tagName) == true) {
							// Do nothing
						} else if (PAGE.equalsIgnoreCase(tagName) == true) {
							// Each page start tag sets or clears foundFlag, so child elements of
							// other pages are ignored.
							String value = mParser.getAttributeValue("", NAME);
							if (value.equalsIgnoreCase(encodedString) == true) {
								foundFlag = true;
								// Stores the decoded stored name.
								mParsedData.setPageName(decode(value));
							} else {
								foundFlag = false;
							}
						} else if (SIGNATURE_FIELD_COLOR.equalsIgnoreCase(tagName) == true && foundFlag == true) {

						} else if (SIGNATURE_FIELD_PATH.equalsIgnoreCase(tagName) == true && foundFlag == true) {
							// Moves to the text event inside the element and reads it. If the
							// element is empty, the next event is its end tag, getText yields null
							// and decode passes that null through. With several SignatureFields
							// under one page, later values overwrite earlier ones.
							mParser.next();
							mParsedData.setSignatureFieldCoordinates(decode(mParser.getText()));
						} else if (SIGNATURE_TAG.equalsIgnoreCase(tagName) == true && foundFlag == true) {

						} else if (SIGNATURE_FIELD_PRESSURE.equalsIgnoreCase(tagName) == true && foundFlag == true) {
							mParser.next();
							mParsedData.setSignatureFieldPressure(decode(mParser.getText()));
						} else if (SIGNATURE_FIELD_SPEED.equalsIgnoreCase(tagName) == true && foundFlag == true) {
							mParser.next();
							mParsedData.setSignatureFieldSpeed(decode(mParser.getText()));
						} else if (SIGNATURE_WEB_VIEW_HEIGHT.equalsIgnoreCase(tagName) == true && foundFlag == true) {
							mParser.next();
							mParsedData.setWebViewHeight(decode(mParser.getText()));
						} else if (SIGNATURE_WEB_VIEW_WIDTH.equalsIgnoreCase(tagName) == true && foundFlag == true) {
							mParser.next();
							mParsedData.setWebViewWidth(decode(mParser.getText()));
						} else if (SIGNATURE_WEB_VIEW_IMAGE.equalsIgnoreCase(tagName) == true && foundFlag == true) {
						} else if (SIGNATURE_WEB_VIEW_GPS.equalsIgnoreCase(tagName) == true && foundFlag == true) {
							mParser.next();
							mParsedData.setGPSCoordinates(decode(mParser.getText()));
						}
						break;
					case XmlPullParser.END_TAG:
						// Returns as soon as the matching page closes, so only the first page with
						// that name is read.
						if (mParser.getName().equalsIgnoreCase(PAGE) && foundFlag) {
							return mParsedData;
						}
						break;
				}
				eventType = mParser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream whether parsing returned early, finished or failed.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached when no page matched or parsing failed; callers cannot tell these cases apart.
		return null;
	}

}
