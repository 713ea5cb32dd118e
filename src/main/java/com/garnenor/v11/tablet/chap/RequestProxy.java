/*
 * Checks that a request XML string has a Request root element, reads its cmd attribute and picks a
 * concrete ChapRequestHandler for that command. It then forwards parsing and response building to
 * that handler. processRequest must run first: it fills mMethod through parseMethod, creates the
 * delegate from it and only then calls parseRequest, which, like prepareResponse, forwards to the
 * stored delegate. The first step that fails ends processing with false.
 */
package com.garnenor.v11.tablet.chap;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * this proxy class is for any chap request, it's job is:
 * 1. verify it's a valid chap request,
 * 2. extract the method of the chap request
 * 3. use the method to find one proper delegate to generate a delegate handler, then return the delegate handler for client.
 */
public class RequestProxy extends ChapRequestHandler {

	private static final String TAG = "ChapHandlerProxy";
	/**
	 * Command read from the cmd attribute; null until parseMethod succeeds, and an empty string
	 * when the root element has no cmd attribute.
	 */
	protected String mMethod;

	private ChapRequestHandler delegateHandler;

	public RequestProxy(Context context, String requestXML) {
		super(context, requestXML);
	}

	public RequestProxy(Context context, String requestString,
            ChapRequestHandler lastRequest) {
	    super(context, requestString);
	}

	public boolean processRequest() {
		boolean success = false;

		// The do/while(false) block lets each failed step break out to one return; success becomes
		// true only after all three steps pass.
		do {
			// fetch method
			if (!parseMethod()) {
				Log.e(TAG, "Get method(CMD) failed, maybe it's invalid chap request...");
				break;
			}
			
			// create the delegate handler
			delegateHandler = createDelegateFromMethod(mMethod);
			// Ping and unknown commands yield no delegate here, so processRequest returns false
			// for them.
			if (delegateHandler == null) {
				Log.e(TAG, "No delegate for this method(" + mMethod + ")");
				break;
			}
			
			// Runs only after a delegate exists, because this call is forwarded to it.
			if (!parseRequest()) {
				Log.e(TAG, "Parse request failed, maybe it's invalid chap request...");
				break;
			}
			
			Log.i(TAG, "Parse request successfully, method is [" + mMethod + "].");
			success = true;
		} while (false);
		
		return success;

	}

	// ------------------------ utility methods --------------------------  
	
	/**
	 * Parse the "cmd" attribute of the request root element
	 * 
	 * @return true if the method was read
	 */
	private boolean parseMethod() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		boolean success = false;
		
		try {
			// Rejects any DOCTYPE declaration where the parser supports the feature; if it does
			// not, the exception is ignored and parsing goes on without the restriction.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// the parser does not support this feature
		}
		
		try {  
			DocumentBuilder builder = factory.newDocumentBuilder();  
			InputStream is = stringToInputStream(mRequestXML);
			Document doc = null;
			doc = builder.parse(is);
			Element  root = doc.getDocumentElement();  
			if (!"Request".equals(root.getNodeName())) {
				// Thrown only to reach the catch below, which treats a root other than Request
				// like any other parse failure.
				throw (new ChapException("Unknow chap request."));
			}
			mMethod = root.getAttribute("cmd");
			success = true;
		} catch (Exception ce) {  
			// not a valid chap request
		}
		
		return success;
	}
	
	public String getMethod() {
		return mMethod;
	}
	
	public ChapRequestHandler getDelegateHandler() {
		return delegateHandler;
	}
	
	@Override
	public boolean parseRequest() {
		// Forwards to the delegate set in processRequest, so it must not run before one is set.
		return getDelegateHandler().parseRequest();
	}

	@Override
	public String prepareResponse() {
		return getDelegateHandler().prepareResponse();
	}

	
	/**
	 * Matches the command case-insensitively, so "getconfig" and "GetConfig" both give a
	 * GetConfigHandler; each delegate gets the same context and the full request XML and parses it
	 * again itself.
	 */
	private ChapRequestHandler createDelegateFromMethod(String method) {
		ChapRequestHandler handler = null;
		if ("LoginRequest".equalsIgnoreCase(method)) {
			// LoginRequest
			handler = new LoginHandler(mContext, mRequestXML);
		} else if ("GetConfig".equalsIgnoreCase(method)) {
			// GetConfig
			handler = new GetConfigHandler(mContext, mRequestXML);
		} else if ("SetConfig".equalsIgnoreCase(method)) {
			// SetConfig
			handler = new SetConfigHandler(mContext, mRequestXML);
		} else if ("Ping".equalsIgnoreCase(method)) {
			// Ping has no delegate
		} else {
			// Invalid cmd method!!!
			Log.e(TAG, "Invalid cmd method!");
		}
		
		return handler;
	}
}
