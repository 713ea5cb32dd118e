/*
 * Runs a non-blocking TCP server that takes one client at a time through a CHAP-style exchange:
 * login phase 1, then login phase 2 checked against the device's phase-one response, then further
 * requests answered by request handlers. A bound caller starts it through startChapService, which
 * stores device details in GetConfigHandler's static fields and, unless a server is already set
 * up, builds a Server and runs it on its own thread. Server's loop accepts connections and hands
 * each to a CommunicationHandler, which alternates read and write selections on the shared
 * selector. Every session ends in a ChapException whose message decides what happens next.
 * mServerSetUp, mServer and mThread are shared by the binder thread, the server thread and
 * onDestroy, and are cleared whenever the server is torn down so the next start builds a new one.
 */
package com.garnenor.v11.tablet;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.garnenor.v11.tablet.chap.ChapException;
import com.garnenor.v11.tablet.chap.ChapRequestHandler;
import com.garnenor.v11.tablet.chap.GetConfigHandler;
import com.garnenor.v11.tablet.chap.LoginHandler;
import com.garnenor.v11.tablet.chap.RequestProxy;
import com.garnenor.v11.tablet.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class ChapService extends Service {
	private static final String TAG = "ChapService";

	/**
	 * Port the listening channel binds to; if the bind fails, the IOException reaches
	 * initService's catch.
	 */
	private static final int CHAP_PORT = 50050;
	private Thread mThread = null;
	private Server mServer = null;
	/**
	 * The Server constructor sets this before it binds, and initService's catch clears it on
	 * failure. startChapService builds a server only while it is false. It is cleared again on
	 * destroy, on an IO error, on RESET and when the loop ends.
	 */
	private static boolean mServerSetUp = false;


	/*
	 * Notifies the home loader's socket observer once bound, then unbinds.
	 */

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		private SocketStateObserver mSocketObserver;

		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSocketObserver = SocketStateObserver.Stub.asInterface(service);
			if (mSocketObserver != null) {
				try {
					mSocketObserver.clientSocketClosed();
					// Unbinding inside the callback keeps the binding alive for exactly one
					// notification; a RemoteException skips the unbind and leaves the binding in
					// place.
					unbindService(mServiceConnection);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	public void onCreate() {
		Log.d(TAG, "[onCreate]Create " + TAG + "...");

		super.onCreate();
		// Publishes this instance through the static Config.context; onDestroy does not clear it.
		Config.context = this;

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same startup binder.
		return mChapServiceStartupBinder;
	}

	private final ChapServiceStartup.Stub mChapServiceStartupBinder = new ChapServiceStartup.Stub() {

		@Override
		public int startChapService(String battery, String serialNo,
				String deviceName) throws RemoteException {

			// These are static, so every call overwrites them, even when a server is already
			// running.
			GetConfigHandler.mBattery = battery;
			GetConfigHandler.mSerialNum = serialNo;
			GetConfigHandler.mDeviceName = deviceName;

			Log.v(serialNo + "------serialNo " + battery,
					"=====   ======battery " + mServerSetUp);

			// Repeated calls only refresh the device details; the return value is this process's
			// id either way.
			if (!mServerSetUp)
				initService();
			return android.os.Process.myPid();
		}
	};

	/**
	 * Keeps an existing mServer and otherwise builds one, whose constructor binds and registers it
	 * or throws. A constructor that returns has always set mIsPrepared, so the else branch is
	 * reached only for a kept server.
	 */
	void initService() {

		try {
			Log.d(TAG, "Device local IP : " + Utils.getLocalAddress());
			if (mServer == null)
				mServer = new Server(CHAP_PORT);
			if (mServer.isPrepared()) {
				mThread = new Thread(mServer, TAG);
				mThread.start();
			} else {
				Log.d(TAG, "Prepare chap server failed~~");
			}
		} catch (IOException e) {
			// The port could not be had: the next start tries again.
			mServerSetUp = false;
		}

	}

	/**
	 * Lines are joined without separators, so "a\nb" becomes "ab"; an IOException gives null, and
	 * the stream is left open for the caller.
	 */
	String inputStream2String(InputStream is) {
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		StringBuffer buffer = new StringBuffer();
		String line = "";
		try {
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The thread ends its loop on the quit flag. Because the flag is set, the tail of run does not
	 * start a new server.
	 */
	public void onDestroy() {

		Log.d(TAG, "[onDestroy]Create " + TAG + "...");

		mServerSetUp = false;

		if (mServer != null) {
			Log.e(TAG, "QUITTING SOCKET OBSERVATION .... ");
			mServer.quitSocketObservation = true;
			try {
				mServer.mServerSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The server thread sees the quit flag once its select returns.
			mServer.mSelector.wakeup();
		}
		super.onDestroy();
	}

	/**
	 * True only when there is an active network and it reports connected; no active network gives
	 * false.
	 */
	static public boolean isConnectionAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The constructor opens a selector and a non-blocking listening channel, binds it and
	 * registers it for accepts. run then serves one client at a time on this thread.
	 */
	class Server implements Runnable {

		CommunicationHandler mCommunicationHandler = null;
		ServerSocketChannel server = null;
		SocketChannel client = null;
		/**
		 * Volatile because onDestroy writes it on the main thread while the server thread reads
		 * it.
		 */
		private volatile boolean quitSocketObservation;

		// Selector: multiplexor of SelectableChannel objects
		private Selector mSelector;

		// ServerSocketChannel: selectable channel for stream-oriented listening
		// sockets
		private ServerSocketChannel mServerSocketChannel;
		private ServerSocket mServerSocket;

		public Server(int port) throws IOException {
			Log.d(TAG, "Entered into server class ...");
			mServerSetUp = true;
			// Create a new selector
			mSelector = Selector.open();
			// Open a listener on the port
			mServerSocketChannel = ServerSocketChannel.open();
			// configure non-blocking mode
			mServerSocketChannel.configureBlocking(false);
			// get the server-socket of the channel
			mServerSocket = mServerSocketChannel.socket();
			// Bind the server socket to the specified port

			InetSocketAddress address = new InetSocketAddress(port);

			try {
				mServerSocket.bind(address);
			} catch (IOException e) {
				// A failed bind holds neither the selector nor the channel when the exception
				// leaves the constructor.
				mServerSocketChannel.close();
				mSelector.close();
				throw e;
			}
			// register the channel with the selector for incoming connections
			// OP_ACCEPT: value is 16
			mServerSocketChannel.register(mSelector, SelectionKey.OP_ACCEPT);
			mIsPrepared = true;
			Log.d(TAG, "Prepare chap server success, waiting for connection...");
		}
		/**
		 * Becomes true only after both bind and register succeed; the IO error path in run sets it
		 * back to false.
		 */
		private boolean mIsPrepared = false;
		public boolean isPrepared() {
			return mIsPrepared;
		}

		/**
		 * Ids start at 1 and grow with each accepted client, so each ClientInfo of this Server
		 * gets its own id.
		 */
		private int mClientId = 1;

		// Entry point method
		public void run() {
			// At most 15 sessions per run. "Session completed ." and "Download Over" reset the
			// counter to 0 (then ++ makes it 1), so only sessions that end other ways, such as
			// failed logins, count toward 15 in a row; RESET sets it to 15 and ends the loop.
			for (int sessions = 0; sessions < 15 && !quitSocketObservation; sessions++) {
				try {
					if (!mSelector.isOpen())
						mSelector = Selector.open();
					// A wakeup from onDestroy returns here with no selected keys, so the loop goes
					// on to test the quit flag.
					mSelector.select(); // blocks until a channel is selected
					Iterator<SelectionKey> iter = mSelector.selectedKeys()
							.iterator();
					if (iter.hasNext()) {
						SelectionKey selectionKey = iter.next();
						// Removing the key keeps the next select from handing back this accept
						// event again.
						iter.remove();
						if (selectionKey.isAcceptable()) {

							Intent intent = new Intent();
							intent.setAction("com.garnenor.v11.NotifyServerStatus");
							// Adding some data
							intent.putExtra(
									"chap_status",
									"Garnenor Home Loader Status: Connecting with nForm Connect server, Please wait ...");
							sendBroadcast(intent);

							Log.d(TAG, "Accept new connection............");
							server = (ServerSocketChannel) selectionKey
									.channel();
							client = server.accept();
							client.configureBlocking(false);
							Socket clientSocket = client.socket();

							Log.d(TAG, "Client socket info : " + clientSocket);

							// Attached to the client's read key, so CommunicationHandler can tell
							// this client's keys from others on the same selector.
							ClientInfo attachmentInfo = new ClientInfo(
									clientSocket.getPort(), mClientId++);

							client.register(mSelector,
									SelectionKey.OP_READ, attachmentInfo);
							try {
								// The whole session runs on this thread, so no other connection is
								// accepted until it ends. startHandler never returns normally: it
								// always ends by throwing, so each session lands in one of the
								// catches below.
								mCommunicationHandler = new CommunicationHandler(
										mSelector, attachmentInfo);
								mCommunicationHandler.startHandler();
							}catch (NullPointerException npe) {
							}
						}
						mSelector.selectedKeys().remove(selectionKey);
					}
				} catch (ChapException ce) {
					ce.printStackTrace();
					Log.d(TAG,
							"Handle CHAP request failed, close the client socket channel.");
					try {
						// The exception message chooses the outcome. A normal end or a delivered
						// config closes the client and restarts the counter. RESET replies,
						// notifies and shuts the server down. Any other failure only closes the
						// client.
						if (ce.getMessage() != null
								&& ce.getMessage().equalsIgnoreCase(
										"Session completed .")) {
							mCommunicationHandler.getClientChannel().close();
							sessions = 0;
						} else if (ce.getMessage() != null
								&& ce.getMessage().equalsIgnoreCase("RESET")) {

							if (!quitSocketObservation) {

								// Same framing as ordinary responses: a length prefix from
								// Utils.intToBytes, then the text bytes.
								ByteBuffer sendBuffer = ByteBuffer
										.allocate(4096);
								mCommunicationHandler
									   .getClientChannel().register(
											   mSelector,
											   SelectionKey.OP_WRITE);

								int value = 0;
								// Keeps selecting until a write reports at least one byte written.
								// It writes through client, the channel accepted last.
								while (value == 0) {

									SelectionKey writeKey = getNextSelectionKey(mSelector);
									if (writeKey.isWritable()) {
										sendBuffer
												.put(Utils
														.intToBytes("<RESET>DONE<RESET>"
																.getBytes().length));
										sendBuffer
												.put("<RESET>DONE<RESET>"
														.getBytes());
										sendBuffer.flip();
										value = client.write(sendBuffer);
										System.out
												.println("-------VALUE------->"
														+ value);
										writeKey.interestOps(SelectionKey.OP_WRITE);
									}
								}

								// Notify the home loader's reset observer
								Intent updateHomeLoaderIntent = new Intent();
								// The bound ResetObserver is notified once through
								// mServiceConnection, which then unbinds.
								updateHomeLoaderIntent
										.setClassName(
												"com.garnenor.v11.homeloader",
												"com.garnenor.v11.pcdetect.ResetObserver");
								// Binding the observer with home loader
								bindService(updateHomeLoaderIntent,
										mServiceConnection,
										Context.BIND_AUTO_CREATE);

								// mServer is now null, so the tail of run sees mServer != this and
								// does not restart; only a new startChapService call builds the
								// next server.
								mServerSetUp = false;

								mServer = null;

								mThread = null;

								mServerSocketChannel.close();

							}
							// break loop
							sessions=15;
							mCommunicationHandler.getClientChannel().close();
						} else if (ce.getMessage() != null
								&& ce.getMessage().equalsIgnoreCase(
										"Download Over")) {
							// Thrown after a GetConfig response has been sent. Here it only closes
							// the client and restarts the counter; the server keeps running.
							Log.e(TAG,
									"DownLoadOver ==>=== Service must Restart");
							mCommunicationHandler.getClientChannel().close();
							sessions = 0;
						} else {
							// Parse, order and login failures end up here: the client is closed
							// and the failed session keeps counting toward the limit of 15.
							mCommunicationHandler.getClientChannel().close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (IOException ie) {
					System.out
							.println(">>>>>>>>>>>>>>>>>>>1<<<<<<<<<<<<<<<<<2>>>>>>>>>>>3<<<<<<<<<<<<<<<");
					ie.printStackTrace();

					// An IO error tears everything down and starts a fresh server through
					// initService, then breaks. Since mServer is cleared first, initService builds
					// a new Server. The tail then finds mServer pointing at that new one, or null
					// if it failed, and so does not restart a second time.
					mServerSetUp = false;
					/**
					 * If occured unexception in main loop, try to reboot
					 * service.
					 */
					Log.d(TAG, "CHAP server occured unexception.");
					try {
						Log.d(TAG,
								"CHAP server occured unexception, shutdown server.");
						mSelector.close();
						if (mCommunicationHandler != null && mCommunicationHandler.getClientChannel() != null)
							mCommunicationHandler.getClientChannel().close();
						mServerSocketChannel.close();
						mServer = null;
						mIsPrepared = false;
						// mThread is normally the thread running this loop, so this waits a second
						// and marks that thread interrupted before initService starts a new one.
						if (mThread != null && mThread.isAlive()) {
							try {
								Thread.sleep(1000);
								mThread.interrupt();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							mThread = null;
						}
						initService();
						break;
					} catch (IOException e) {
					}
				}
			}
			// The loop has ended: closing the selector also lets go of the port of a channel
			// closed while still registered with it. A server that still serves stops on
			// destroy, and after 15 failed sessions in a row starts afresh, as after an IO error.
			try {
				mSelector.close();
				mServerSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (mServer == this) {
				mServer = null;
				mServerSetUp = false;
				if (!quitSocketObservation)
					initService();
			}
		}

		/**
		 * Blocks on select and returns the first selected key without removing it from the
		 * selected set, so callers remove it themselves. It returns null when the selector is
		 * closed or a wakeup returns no keys.
		 */
		private SelectionKey getNextSelectionKey(Selector mSelector)
				throws IOException {
			if (mSelector.isOpen()) {
				mSelector.select();
				Iterator<SelectionKey> iter = mSelector.selectedKeys()
						.iterator();
				if (iter.hasNext()) {
					return iter.next();
				}
			}
			return null;
		}

		/**
		 * One per accepted client. Each round waits for this client's readable key, reads a whole
		 * request, enforces the login order and parses it with RequestProxy. It then waits for a
		 * writable key and writes the length-prefixed response, switching the key's interest
		 * between read and write as it goes.
		 */
		class CommunicationHandler {

			private static final int BUF_SIZE = 4096;
			/** Empty reads, 10 ms apart, that a request may pause for before its rest arrives. */
			private static final int REQUEST_IDLE_READS = 1000;
			/**
			 * Both buffers are reused across rounds; receiveBuffer is cleared before every read,
			 * and sendBuffer is replaced by a larger one when a response does not fit.
			 */
			private ByteBuffer receiveBuffer = ByteBuffer
					.allocate(BUF_SIZE);
			private ByteBuffer sendBuffer = ByteBuffer.allocate(BUF_SIZE);
			/**
			 * mLastEvent starts at ACCEPT, and the first readable key turns it into WRITE, so the
			 * first read does not switch the key's interest early.
			 */
			private static final int ACCEPT = 1;
			private static final int READ = 2;
			private static final int WRITE = 3;
			/**
			 * Counts requests that passed validation: at 0 only login phase 1 is accepted, at 1
			 * only login phase 2.
			 */
			private int mRequestCount = 0;
			private int mLastEvent;

			private ClientInfo mTargetClient;
			private SocketChannel mClientChannel;
			private Selector mSelector;

			/** Variables refer to original response handler of each request. */
			private ChapRequestHandler mHandler;

			/**
			 * Device response of the first login phase, compared with the
			 * agent response in the second phase.
			 */
			private String mLoginPhaseOneResponse;

			/**
			 * Set once a chunk contains "<Request cmd=", meaning more chunks must be read until
			 * "</Request>"; cleared after the request is complete.
			 */
			private boolean isReceiveRequestSent = false;

			private boolean isSetConfigRequest = false;

			public CommunicationHandler(Selector selector, ClientInfo target) {
				mSelector = selector;
				mTargetClient = target;
				mLastEvent = ACCEPT;
			}

			public SocketChannel getClientChannel() {
				return mClientChannel;
			}

			public void setClientChannel(SocketChannel socketChannel) {
				mClientChannel = socketChannel;
				try {
					mClientChannel.configureBlocking(false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			/**
			 * Rounds 0 to 8 each serve one request, and reaching i == 9 throws "Session completed
			 * .", so a session handles at most 9 requests.
			 */
			public void startHandler() throws ChapException, IOException {
				for (int i = 0; i < 10; i++) {
					System.out.println("----------" + i + "--------------");
					if (i == 9)
						throw new ChapException("Session completed .");

					SelectionKey selectionKey = getNextSelectionKey();
					// attachment() is typed Object, so this calls Object.equals (identity), not
					// ClientInfo.equals(ClientInfo). It still matches because the same ClientInfo
					// instance was attached at registration.
					if (mTargetClient.equals(selectionKey.attachment())) {
						if (selectionKey.isReadable()) {
							int requestSize;
							if (mLastEvent == ACCEPT) {
								mLastEvent = WRITE;
							}
							if (mLastEvent != WRITE) {
								selectionKey.interestOps(SelectionKey.OP_WRITE);
								mSelector.selectedKeys().remove(selectionKey);
							}
							mClientChannel = (SocketChannel) selectionKey
									.channel();
							receiveBuffer.clear();
							// -1 means the peer closed, which ends the session normally; 0 bytes
							// gives an empty string.
							requestSize = mClientChannel.read(receiveBuffer);
							if (requestSize == -1)
								throw new ChapException("Session completed .");

							String requestString = new String(receiveBuffer
									.array(), 0, requestSize);

							if (!isReceiveRequestSent) {
								isReceiveRequestSent = requestString
										.contains("<Request cmd=");
							}
							if(isReceiveRequestSent) {
								int idleReads = 0;
								// Chunks are appended until the text ends with "</Request>". Empty
								// reads are counted over the whole request and are not reset by
								// data, so 1000 of them at 10 ms apart, about 10 s of silence in
								// total, end the session.
								while(!requestString.endsWith("</Request>")) {
									selectionKey.interestOps(SelectionKey.OP_READ);
									receiveBuffer.clear();
									requestSize = mClientChannel.read(receiveBuffer);
									if (requestSize == -1)
										throw new ChapException("Session completed .");
									// Nothing has come yet: wait a little, and give up on a client
									// that stays silent in the middle of its request.
									if (requestSize == 0) {
										if (++idleReads > REQUEST_IDLE_READS)
											throw new ChapException("Client stopped in the middle of a request.");
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
											throw new ChapException("Client stopped in the middle of a request.");
										}
									}
									requestString = requestString+new String(receiveBuffer.array(), 0, requestSize);

								}
								isReceiveRequestSent = false;
								// Drops every character outside printable ASCII 0x20–0x7e (such as
								// binary length bytes or line breaks) and every '~', then cuts off
								// everything before "<?xml". Text without the request marker skips
								// this and is passed on as read.
								requestString = requestString.replaceAll("[^\\x20-\\x7e]",
										"");
								requestString = requestString.replaceAll("[~]", "");
								int xmlStart = requestString.indexOf("<?xml");
								if (xmlStart < 0)
									throw new ChapException(
											"Parse CHAP request failed.");
								requestString = requestString.substring(xmlStart, requestString.length());
							}
							Log.d(TAG, "Request string : " + requestString);
							// RESET is passed up as an exception so run's RESET branch can reply
							// and shut down.
							if (requestString != null
									&& requestString
											.contains("<Query>RESET</Query>")) {
								throw new ChapException("RESET");
							}

							// Parse request string and do special process for
							// specify request type.
							RequestProxy proxy = null;

							try {
								// Any failure while building or processing the request, including
								// processRequest returning false, ends the session with a
								// ChapException.
								proxy = new RequestProxy(getBaseContext(),
										requestString);
								mHandler = proxy;
								if (!proxy.processRequest())
									throw new ChapException(
											"Parse CHAP request incomplete.");
							} catch (Exception e) {
								throw new ChapException(
										"Parse CHAP request failed.");
							}

							// The first request must be login phase 1. The second must be phase 2,
							// and its agent response must be non-empty and equal, ignoring case,
							// to the device response remembered after the first reply.
							if (mRequestCount == 0
									&& (!(proxy.getDelegateHandler() instanceof LoginHandler)
											|| ((LoginHandler) proxy
											.getDelegateHandler())
											.getPhaseStep() != 1))
								throw new ChapException(
										"Client should request login phase 1 first!");

							if (mRequestCount == 1) {
								if (!(proxy.getDelegateHandler() instanceof LoginHandler))
									throw new ChapException(
											"Client should request login phase at 2th!");
								LoginHandler delegateHandler = (LoginHandler) proxy
										.getDelegateHandler();
								if (delegateHandler.getPhaseStep() != 2)
									throw new ChapException(
											"Client should request login phase at 2th!");

								String agentResponse = delegateHandler
										.getAgentResponse();

								Log.d(TAG, "MD5(Agent response) : "
										+ agentResponse);
								/** Compare response from agent with device. */
								if (TextUtils.isEmpty(agentResponse)
										|| !agentResponse
												.equalsIgnoreCase(mLoginPhaseOneResponse)) {
									throw new ChapException(
											"CHAP login failed.");
								} else {
									Log.d(TAG, "CHAP login success.");
								}

							}
							mRequestCount++;
							Log.d(TAG,
									"Request info : [current count = "
											+ mRequestCount + ", method = "
											+ proxy.getMethod() + "]");

							// After a valid read the key switches to OP_WRITE and is removed from
							// the selected set, so the next select reports it as writable.
							mLastEvent = READ;
							selectionKey.interestOps(SelectionKey.OP_WRITE);
							mSelector.selectedKeys().remove(selectionKey);
						}
					}
					SelectionKey writeKey = getNextSelectionKey();
					if (mTargetClient.equals(writeKey.attachment())) {
						if (writeKey.isWritable()) {
							if (mLastEvent != READ) {
								selectionKey.interestOps(SelectionKey.OP_READ);
								mSelector.selectedKeys()
										.remove(selectionKey);
							}
							mClientChannel = (SocketChannel) selectionKey
									.channel();
							sendBuffer.clear();

							String responseString;
							// A count of 2 means the phase-2 request was just read, so the
							// phase-one device response is handed to its handler before the reply
							// is built.
							if (mRequestCount == 2) {
								LoginHandler delegateHandler = (LoginHandler) ((RequestProxy) mHandler)
										.getDelegateHandler();
								delegateHandler
										.setDeviceResponse(mLoginPhaseOneResponse);
								responseString = delegateHandler
										.prepareResponse();
							} else {
								responseString = mHandler
										.prepareResponse();
							}

							Log.d(TAG, "Send packet ---> " + responseString);
							// After the phase-1 reply is built, its device response is kept for
							// the phase-2 comparison.
							if (mRequestCount == 1) {
								LoginHandler delegateHandler = (LoginHandler) ((RequestProxy) mHandler)
										.getDelegateHandler();
								mLoginPhaseOneResponse = delegateHandler
										.getDeviceResponse();
								Log.d(TAG, "MD5(Device response"
										+ "---------------------) : "
										+ mLoginPhaseOneResponse);
							}
							/**
							 * Prepare send buffer.
							 * 
							 * Xml length comes first, actual xml content
							 * follows after length.
							 */
							byte[] xmlLength = Utils
									.intToBytes(responseString.getBytes().length);

							Log.d(TAG, "----------------"
									+ responseString + "content "
									+ "---------------------- length : "
									+ responseString.getBytes().length);
							// A response larger than the buffer gets a buffer sized exactly to
							// prefix plus body, and that larger buffer stays for later rounds.
							if (sendBuffer.capacity() < xmlLength.length + responseString.getBytes().length)
								sendBuffer = ByteBuffer.allocate(xmlLength.length + responseString.getBytes().length);
							sendBuffer.put(xmlLength);
							sendBuffer.put(responseString.getBytes());
							sendBuffer.flip();
							int bytesWritten = mClientChannel.write(sendBuffer);
							// A non-blocking write may send only part of the buffer, so it repeats
							// until nothing remains.
							while (sendBuffer.hasRemaining())
								bytesWritten += mClientChannel.write(sendBuffer);
							Log.e("Test", "Test Length ==*****************************==>" + bytesWritten);
							mLastEvent = WRITE;
							selectionKey.interestOps(SelectionKey.OP_READ);
							mSelector.selectedKeys().remove(selectionKey);
							// Sending the config reply ends the session with "Download Over".
							if (responseString.contains("<Response cmd=\"GetConfig\">")) {
								throw new ChapException("Download Over");
							}

						}

					}

				}
			}

			/**
			 * Same as Server's selection helper: blocks, returns the first selected key without
			 * removing it, and returns null when the selector is closed or nothing is selected.
			 */
			private SelectionKey getNextSelectionKey() throws IOException {
				if (mSelector.isOpen()) {
					mSelector.select();
					Iterator<SelectionKey> iter = mSelector.selectedKeys()
							.iterator();
					if (iter.hasNext()) {
						return iter.next();
					}
				}
				return null;
			}
		}
	}

	class ClientInfo {
		private int port;
		private int id;

		public ClientInfo(int port, int id) {
			this.port = port;
			this.id = id;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		/**
		 * An overload taking ClientInfo, not Object: it matches port and id only when the
		 * argument's static type is ClientInfo.
		 */
		public boolean equals(ClientInfo cmp) {
			return (port == cmp.getPort()) && (id == cmp.getId());
		}

		@Override
		public String toString() {
			return "ClientInfo[port = " + port + ", id = " + id + "]";
		}
	}
}
