/*
 * Runs one request-response exchange per call over TCP: runSocketOp binds a non-blocking server
 * channel on the port chosen by purpose, waits for one client, reads one message, writes back a
 * length-prefixed reply and broadcasts PCNetworkAvailable. Each call opens and closes its own
 * selector and server channel, so callers loop it to keep serving. The channel of the current
 * round is kept in mServerSocketChannel so another thread can close it through returnServerSocket.
 * Static helpers encode the length prefix and look up device identity.
 */
package com.garnenor.v11.pcdetect;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.Log;

import com.garnenor.v11.homeloader.utils.ZSUtils;
import com.garnenor.v11.signing.data.CurrentScreenData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class SocketOperations {
	protected static final String	TAG						= "SocketOperations";

	/**
	 * Holds the text of the latest read; it is overwritten on every read and kept after the call
	 * returns.
	 */
	protected String			receivedMessage;

	private CurrentScreenData	mCurrentScreenData      = CurrentScreenData
																.getInstance();
	/**
	 * Replaced on each runSocketOp call; null until the first call opens a channel.
	 */
	private ServerSocketChannel mServerSocketChannel;
	
	public ServerSocketChannel returnServerSocket(){
		return mServerSocketChannel;
	}
	public static boolean sCloseOperations = false;
	/**
	 * Returns after one client has been answered, after the client closes before sending, or after
	 * any exception; the finally block closes the client, the selector and the server channel in
	 * each case.
	 */
	public void runSocketOp(int purpose, Context context) {
    	InetSocketAddress	mInetSocketAddress;
    	ByteBuffer 			buf  = ByteBuffer.allocate(4096);
    	
		int					port = 0;
		// Any purpose other than PURPOSE_DEVICE_AVAILABILITY binds the recognition port, so both 2
		// and an unknown 7 end up on PORT_RECOGNISE_DEVICE.
		if (purpose == PURPOSE_DEVICE_AVAILABILITY) {
			port = PORT_DETECT_DEVICE_AVAILABILITY;
		} else {
			port = PORT_RECOGNISE_DEVICE;
		}
		Selector mSelector = null;
		SocketChannel mSocketChannel = null;
		Log.e(TAG, "Starting Operation " + purpose + " at port " + port);
		try {
			mSelector = Selector.open();
			mServerSocketChannel = ServerSocketChannel.open();
			mServerSocketChannel.configureBlocking(false);

			ServerSocket mServerSocket = mServerSocketChannel.socket();
			mInetSocketAddress = new InetSocketAddress(port);
			
			// Binding throws while the port is still held, which ends this round through the catch
			// blocks.
			mServerSocket.bind(mInetSocketAddress);
			mServerSocketChannel.register(mSelector, SelectionKey.OP_ACCEPT);

			if (!mSelector.isOpen()) {
				mSelector = Selector.open();
			}
			// Blocks until the only registered key, the accept key, is ready, so this is where the
			// call waits for a client.
			int mNumOfChannelsReady = mSelector.select();

			Log.d(TAG,
					"the number of channels that are ready for operation: "
							+ mNumOfChannelsReady);

			Iterator<SelectionKey> mSelectorIterator = mSelector.selectedKeys().iterator();

			if (mSelectorIterator.hasNext()) {
				SelectionKey mSelectionKey = mSelectorIterator.next();

				Log.d(TAG, "Inside Iteration : " + mSelectionKey);
				
				// Removing the key from the selected set keeps later selects from reporting it
				// again.
				mSelectorIterator.remove();

				if (mSelectionKey.isAcceptable()) {
					Log.d(TAG, "Accept new connection............");

					ServerSocketChannel mServerSocketChan = (ServerSocketChannel) mSelectionKey.channel();
					mSocketChannel    = mServerSocketChan.accept();
					mSocketChannel.configureBlocking(false);
					Socket 				mSocket           = mSocketChannel.socket();
					
					Log.d(TAG, "Client socket info : " + mSocket);
										
					// mClientId grows by one per accepted client for the lifetime of this
					// instance, so ids stay distinct across rounds.
					ClientInfo clientInfo = new ClientInfo(mSocket.getPort(), mClientId++);				
					mSocketChannel.register(mSelector, SelectionKey.OP_READ, clientInfo);
											
					// Selects again and takes the first selected key, which is expected to be the
					// client's read key.
					SelectionKey 		sKey   = getNextSelectionKey(mSelector);
					boolean isReadable = true;
					while(isReadable){
						isReadable = sKey.isReadable();
						Log.e(TAG, mSocket + " ITERATOR :"+isReadable);
						if(!isReadable){
							break;
						}
						
						if (isReadable) {
							// One read of up to 4096 bytes is taken as the whole request; a
							// negative count means the client closed, and the loop ends with no
							// reply.
							int      mBytesRead = mSocketChannel.read(buf);
							if (mBytesRead < 0) {
								break;
							}
							receivedMessage = new String(buf.array(), 0, mBytesRead);
							sKey.interestOps(SelectionKey.OP_READ);
							buf.clear();
							
							// Interest moves to write so the next select returns once the client
							// channel can take the reply.
							sKey.interestOps(SelectionKey.OP_WRITE);
							SelectionKey writeKey = getNextSelectionKey(mSelector);
							ByteBuffer answerBuffer = ByteBuffer.allocate(4096);
							
							boolean isWritable = writeKey.isWritable();
							if (isWritable) {
								String message;
								// Availability replies fill ?1 with the progress string and ?2
								// with the connect IP; recognition replies send the version name
								// only for a case-insensitive match of VERSION_QUERY and the
								// device name otherwise.
								if (purpose == PURPOSE_DEVICE_AVAILABILITY) {
									message = AVAILABILITY_RESPONSE.replace(
											"?1", mCurrentScreenData
													.getProgressString())
											.replace("?2",
													mCurrentScreenData
															.getConnectIpString());
								} else {
									if(receivedMessage != null && receivedMessage.equalsIgnoreCase(VERSION_QUERY)){
										message = ZSUtils.findVersionName(context);
									}else{
									message = ZSUtils
											.findDeviceName(context);
									}
								}
								Log.e(TAG, "message " + message);
								byte[] messageBytes;
								messageBytes = message.getBytes();
								// The reply is a 4-byte big-endian byte count followed by the
								// message bytes, so a 5-byte name goes out as 0,0,0,5 and then the
								// name; more than 4092 message bytes overflow answerBuffer and end
								// in the catch.
								answerBuffer.put(SocketOperations
										.intToBytes(messageBytes.length));
								answerBuffer.put(messageBytes);
								// Rewind the buffer to start reading from the beginning
								answerBuffer.flip();
								// Now read from the buffer, write to the channel
								int mBytesWritten = mSocketChannel.write(answerBuffer);
								Log.d(TAG, receivedMessage + " => Bytes Written [" + mBytesWritten
										+ "]:" + message);

								// Sent only after a reply was written, telling listeners that a PC
								// reached this device.
								Intent netAvailable = new Intent("com.garnenor.v11.homeloader.app.PCNetworkAvailable");
								context.sendBroadcast(netAvailable);
								
								break;
							}	
						} 					    	
					}
				}
			}
			mServerSocketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (mSocketChannel != null) {
					mSocketChannel.close();
				}
				mSelector.close();
				mServerSocketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    }
    
	/**
	 * Blocks in select, then returns the first selected key without removing it from the set;
	 * returns null if the selector is closed or select throws.
	 */
	protected SelectionKey getNextSelectionKey(Selector mSelector) {
    	SelectionKey sk = null;
		try {
			if (mSelector.isOpen()) {
				mSelector.select();
				Iterator<SelectionKey> iter = mSelector.selectedKeys()
						.iterator();
				while (iter.hasNext()) {
					sk = iter.next();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sk;
	}
    
	/**
	 * Big-endian order: i = 0 takes bits 24 to 31. For example, 300 becomes {0, 0, 1, 44}.
	 */
	public static byte[] intToBytes(int value) {
		final byte[] data = new byte[4];
		for (int i = 0; i < 4; i++) {
			final int offset = (data.length - 1 - i) * 8;
			data[i] = (byte) ((value >> offset) & 0xff);
		}
		return data;
	}
	
	
	/**
	 * Pairs the client's remote port with a per-instance id and is attached to the client's read
	 * key.
	 */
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
		
		public boolean equals(ClientInfo cmp) {
			if (this.port == cmp.getPort() && this.id == cmp.getId()) {
				return true;
			}
			else {
				return false;
			}
		}
		
		public String toString() {
			return "ClientInfo[port = " + this.port + ", id = " + this.id + "]";
		}
	}

	/**
	 * Reads ANDROID_ID from the secure settings.
	 */
	public static String getDeviceId(Context context) {
		return Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
	}
	
	/**
	 * Keeps the value of the last bluetooth_name row and falls back to Build.MODEL when there is
	 * no row or the value is null; the cursor is closed before returning.
	 */
	public static String findDeviceName(Context context){
		 Cursor cursor = context.getContentResolver().query(Secure.CONTENT_URI,
		    new String[] { Secure.VALUE },
		    Secure.NAME + " = ?",
		    new String[] {"bluetooth_name"},
		    null);
		 String btName = null;
		 if (cursor != null && cursor.getCount() > 0) {
		    while (cursor.moveToNext()) {
		          btName = cursor.getString(cursor.getColumnIndex(Secure.VALUE));
		    }
		   
		 }
		 if(cursor!=null){
			 cursor.close();
		 }
		 if(btName == null){
			 btName =  Build.MODEL;
		 }
		 return btName;
	}
	
	private int mClientId = 0;
	public static final int PURPOSE_DEVICE_AVAILABILITY = 1;
	public static final int PURPOSE_DEVICE_RECOGNITION = 2;
	/**
	 * Availability and recognition listen on separate ports, so both services can run a round at
	 * the same time.
	 */
	public static final int PORT_DETECT_DEVICE_AVAILABILITY = 50051;
	public static final int PORT_RECOGNISE_DEVICE = 50052;
	/**
	 * ?1 and ?2 are placeholders that runSocketOp fills with String.replace.
	 */
	public static final String AVAILABILITY_RESPONSE = "<AVAILABILITY>DONE?1?2<AVAILABILITY>";
	public static final String RECOGNITION_RESPONSE ="<DEVICENAME>?1<UID>?2<UID></DEVICENAME>";
	public static final String VERSION_RESPONSE ="<DEVICENAME>?1<UID>?2<UID></DEVICENAME>";
	public static final String VERSION_QUERY = "<Query>VERSIONNUMBER</Query>";
}
