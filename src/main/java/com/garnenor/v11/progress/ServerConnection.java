/*
 * Makes HTTPS requests for the download code: a POST that reports page progress, auto-submission
 * or reset to links taken from CurrentScreenData, and a GET that saves a page's lines to a local
 * file. Both build their connection with an SSL socket factory that trusts the certificate bundled
 * as an app asset, loaded once into a static field. Every failure reaches the caller as a
 * ServerException. Per-instance fields count back-to-back malformed downloads of one URL, which
 * callers read through isMalformedDownloadReattemptsThresholdCrossed and clear with
 * resetMalformedUrlCounter after a success.
 */
package com.garnenor.v11.progress;

import android.content.Context;

import com.garnenor.v11.signing.data.CurrentScreenData;
import com.garnenor.v11.webPages.LogEvents;
import com.garnenor.v11.webPages.ServerException;
import com.garnenor.v11.webPages.WebDocument;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class ServerConnection {
	/**
	 * Selector values for notifyProgress's intent argument; any other value leaves the URL empty,
	 * so the call fails with ServerException.
	 */
	public static final int AUTO_SUBMISSION = 2;
	public static final int NOTIFY_RESET = 3;
	public static final int PAGE_INDEX = 1;

	private String TAG = ServerConnection.class.getSimpleName();

	private static final int SOCKET_TIMEOUT_INTERVAL = 60000;
	private static final int CONNECTION_TIMEOUT_INTERVAL = 60000;
	
	private static final String PARAMETER_KEY = "currentFormProgress";

	private static final String POST_METHOD = "POST";
	private static final String GET_METHOD = "GET";

	private static final String DEFAULT_CHAR_SET = "UTF-8";
	
	private static final String RESET_REQUEST = "ResetConnection";
	private static final String AUTO_SUBMISSION_VALUE = "DisconnectedSessionAutoSubmissionCallback";

	private static final String SERVER_CERTIFICATE = "server_ca.crt";
	private static final String CERTIFICATE_TYPE = "X.509";
	private static final String CERTIFICATE_ALIAS = "ca";
	private static final String SSLCONTEXT_PROTOCOL = "TLS";

	private CurrentScreenData mCurrentScreenData = CurrentScreenData.getInstance();
	
	/**
	 * Counts back-to-back malformed downloads of mMalformedHtmlUrl, compared case-insensitively.
	 */
	private int mMalformedHtmlCounter = 0;
	private String mMalformedHtmlUrl = "";

	public void resetMalformedUrlCounter(){
		mMalformedHtmlCounter = 0;
		mMalformedHtmlUrl = "";
	}
	
	/**
	 * Returns true once the count reaches 7 and clears it at the same moment, so a second call
	 * right after returns false; seven malformed downloads of one URL in a row are needed.
	 */
	public boolean isMalformedDownloadReattemptsThresholdCrossed(){
		boolean thresholdCrossed = false;
		if(mMalformedHtmlCounter >= 7){
			mMalformedHtmlCounter = 0;
			mMalformedHtmlUrl = "";
			thresholdCrossed = true;
		}
		
		return thresholdCrossed;
	}
	
	/**
	 * A different URL restarts the count at 1, so only repeated failures of the same URL add up.
	 */
	private void incrementMalformedUrlCounter(String malformedUrl){
		if(mMalformedHtmlUrl.equalsIgnoreCase(malformedUrl)){
			mMalformedHtmlCounter++;
		}
		else{
			mMalformedHtmlUrl = malformedUrl;
			mMalformedHtmlCounter = 1;
		}
	}
	
	/**
	 * Built once and reused by every instance; each connection still gets a fresh SSLContext.
	 */
	private static TrustManager[] TRUST_MANAGERS;

	private void implementSSLProtocol(Context iContext, HttpsURLConnection conn)
			throws ServerException {
		try {
			// On first use, reads server_ca.crt from assets as X.509, stores it under alias "ca"
			// in an empty in-memory KeyStore and derives the trust managers from that store.
			if (TRUST_MANAGERS == null) {
				CertificateFactory cf = CertificateFactory
						.getInstance(CERTIFICATE_TYPE);
				InputStream caInput = iContext.getAssets().open(
						SERVER_CERTIFICATE);
				Certificate ca;
				try {
					ca = cf.generateCertificate(caInput);
				} finally {
					caInput.close();
				}

				// Create a KeyStore containing our trusted CAs
				String keyStoreType = KeyStore.getDefaultType();
				KeyStore keyStore = KeyStore.getInstance(keyStoreType);
				keyStore.load(null, null);
				keyStore.setCertificateEntry(CERTIFICATE_ALIAS, ca);

				// Create a TrustManager that trusts the CAs in our KeyStore
				String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
				TrustManagerFactory tmf = TrustManagerFactory
						.getInstance(tmfAlgorithm);
				tmf.init(keyStore);
				TRUST_MANAGERS = tmf.getTrustManagers();
			}

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance(SSLCONTEXT_PROTOCOL);
			context.init(null, TRUST_MANAGERS, null);
			conn.setSSLSocketFactory(context.getSocketFactory());
		} catch (Exception exception) {
			// Any failure, including a missing asset, reaches the caller as ServerException.
			throw new ServerException(exception);
		}
	}

//	SEPARATE METHOD TO POST DOWNLOADED PAGE INDEX
	public boolean notifyPageIndex(Context iContext,
			String progress) throws ServerException {
		return notifyProgress(iContext, progress, PAGE_INDEX);
	}
	
//	SEPARATE METHOD TO NOTIFY AUTO SUBMISSION

	public boolean notifyAutoSubmission(Context iContext)
			throws ServerException {
		// Auto-submission and reset send a fixed value and ignore the progress text.
		return notifyProgress(iContext, "", AUTO_SUBMISSION);
	}
//	SEPARATE METHOD TO NOTIFY APP RESET
	
	public boolean notifyReset(Context iContext)
	throws ServerException {
		return notifyProgress(iContext, "", NOTIFY_RESET);
	}
	
	public boolean notifyProgress(Context iContext,
			String progress, int intent) throws ServerException {
		try {
			boolean success = true;
			String value = "";
			String urlString = "";
			/*******************Type of value & url to post ( decided by intent)**********************/

				switch (intent) {
					// Example: PAGE_INDEX with progress "3" posts the value
					// "currentFormProgress@3" to the progress link, while NOTIFY_RESET posts
					// "ResetConnection" to the reset link.
					case PAGE_INDEX:
						value = PARAMETER_KEY + "@" + progress;
						urlString = mCurrentScreenData.getProgressUpdateLink();
						break;
					case AUTO_SUBMISSION:
						value = AUTO_SUBMISSION_VALUE;
						urlString = mCurrentScreenData.getProgressUpdateLink();
						break;
					case NOTIFY_RESET:
						value = RESET_REQUEST;
						urlString = mCurrentScreenData.getResetRequestLink();
						break;
					}
			
			System.out.println("=URL===============>" + urlString);

			/*************Setting TimeOut & Request Method, Connection Settings*****************************/

			URL url = new URL(urlString);
			// An empty urlString makes the URL constructor above throw, and a plain http link
			// fails this cast; both are caught and rethrown as ServerException.
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
			// Runs before the request is written, since the socket factory only takes effect for a
			// connection that has not yet been made.
			implementSSLProtocol(iContext, conn);

			conn.setReadTimeout(SOCKET_TIMEOUT_INTERVAL);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_INTERVAL);
			conn.setRequestMethod(POST_METHOD);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			/*************Setting Parameters to Post to server*****************************/
			OutputStream outputStream = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outputStream, DEFAULT_CHAR_SET));

			// The value goes out as one URL-encoded form field, so "currentFormProgress@3" is sent
			// as "xmldata=currentFormProgress%403".
			String postData = "xmldata="
					+ URLEncoder.encode(value, DEFAULT_CHAR_SET);
			writer.write(postData);

			writer.flush();
			writer.close();

			/*************Connecting & Reading data from server *****************************/
			conn.connect();
			
			/************* GET THE RESPONSE CODE-- if not 200 ( DID NOT SUCCEED*****************************/
			if(conn.getResponseCode() != HttpsURLConnection.HTTP_OK) return false;
			
			// Only a 200 status gives true; any other status gives false rather than an exception.
			return success;
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	public boolean downloadWebPages(Context iContext, String urlString)
			throws ServerException {
		try {
			/*************Setting Variable Initiators**************************/
			URL url = new URL(urlString);

			String fileName = url.getFile().substring(1);

			/*************Setting TimeOut & Request Method, Connection Settings*****************************/
			
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			
			conn.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		
			implementSSLProtocol(iContext, conn);

			conn.setReadTimeout(SOCKET_TIMEOUT_INTERVAL);
			conn.setConnectTimeout(CONNECTION_TIMEOUT_INTERVAL);
			conn.setRequestMethod(GET_METHOD);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			/*************Connect to Server from Above Settings*****************************/
			conn.connect();
			
			/*************Getting the Response Code and Converting response to string object*********/
			int code = conn.getResponseCode();

			// Holds the last line read; it stays empty for an empty body, which then counts as
			// malformed.
			String lastLine = "";
			String filePath = WebDocument
					.returnFilePath(iContext, fileName);
			
			LogEvents.logAppExecution(iContext,"DOWNLOAD: [" + code + "] filePath: " + filePath);

			// getInputStream throws for a status of 400 or higher, so such responses fail after
			// only the status is logged and before the file is opened.
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
			// Overwrites any earlier copy; each line is rewritten with the platform line
			// separator, so the original line endings are not kept.
			FileWriter fileWriter = new FileWriter(filePath, false);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			String inputLine;
			while ((inputLine = bufferedReader.readLine()) != null) {
				lastLine = inputLine;
				bufferedWriter.write(lastLine);
				bufferedWriter.newLine();
			}

			/*************Close the streams*****************************/
			bufferedReader.close();
			bufferedWriter.close();
			
//			CHECK FOR WELL FORMED ( SHOULD END WITH A HTML TAG)
			if(!lastLine.endsWith("</html>")) {
				// A page counts as complete only if its final line ends with "</html>", so
				// trailing spaces or a blank last line fail. The written file is kept, and the
				// failure is counted against this exact URL before the throw.
				incrementMalformedUrlCounter(url.toString());
				LogEvents.logAppExecution(iContext,"malformed Html for URL : " + url);
				throw new ServerException(new IOException("malformed Html for URL : " + url));
			}
				
			return true;
		} catch (Exception e) {
			// Every failure, including the malformed-page ServerException thrown above, is wrapped
			// again here.
			throw new ServerException(e);
		}
	}
}
