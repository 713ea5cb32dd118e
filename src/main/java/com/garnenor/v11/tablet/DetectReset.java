/*
 * Reports whether a client that connects to the given listening channel later closes its
 * connection. isConnectionReset waits for a client, registers it for reads on the given selector
 * and waits for one selection. If that key is readable, it reads until end of stream and then
 * returns true. It returns false when another thread sets sBreakIfLoopRunning, when the first key
 * is missing or not readable, or on an IO error, and it always closes the accepted client.
 */
package com.garnenor.v11.tablet;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

public class DetectReset {

	private static final String TAG = DetectReset.class.getName();
	/**
	 * Another thread sets this to stop a running read loop; the loop clears it when it stops.
	 */
	public static volatile boolean sBreakIfLoopRunning;

	private static final int BUF_SIZE = 4096;
	/**
	 * Shared by all callers, and replaced with fresh buffers at the start of every
	 * isConnectionReset call.
	 */
	private static ByteBuffer receiveBuffer = ByteBuffer.allocate(BUF_SIZE);
	private static ByteBuffer sendBuffer = ByteBuffer.allocate(BUF_SIZE);

	/**
	 * Unlike ChapService's helper, this removes the returned key from the selected set; any
	 * exception is printed and gives null.
	 */
	protected static SelectionKey getNextSelectionKey(Selector mSelector) {
		try{
			if (mSelector.isOpen()) {
				mSelector.select();
				Iterator<SelectionKey> iter = mSelector.selectedKeys()
						.iterator();
				if (iter.hasNext()) {
					SelectionKey key = iter.next();
					iter.remove();
					return key;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean isConnectionReset(ServerSocketChannel serverSocketChannel, Selector selector) {
	
		receiveBuffer = ByteBuffer.allocate(BUF_SIZE);
		sendBuffer = ByteBuffer.allocate(BUF_SIZE);
		
		SocketChannel client = null;
		try {
			// Retries accept until it returns a channel; on a non-blocking channel this polls
			// without any pause.
			while(client == null) {
				
				client = serverSocketChannel.accept();
				
			}
				client.configureBlocking(false);
				Socket clientSocket = client.socket();
				System.out.println("----------------------"+clientSocket+"-------------------------------");
				client.register(selector,
						SelectionKey.OP_READ);
				
				SelectionKey selectionKey = DetectReset.getNextSelectionKey(selector);
				if (selectionKey != null && selectionKey.isReadable()) {
					int requestSize;
					requestSize = client.read(receiveBuffer);
					
					// In non-blocking mode, reads of 0 keep the loop going; only -1, the peer
					// closing, leaves it with true.
					while(requestSize != -1) {	
						if(sBreakIfLoopRunning) {
							sBreakIfLoopRunning = false;
							return false;
						}
						String requestString = new String(receiveBuffer
								.array(), 0, requestSize);
						requestString = requestString + requestString;
						System.out.println("=====STRING=+++++++=========>"+requestString);
						sendBuffer.clear();
						selectionKey.interestOps(SelectionKey.OP_READ);
						receiveBuffer.clear();
						requestSize = client.read(receiveBuffer);
						System.out.println("=====READ SIZE====>>>><<<<===========>"+requestSize);
					}
					// The peer closed the connection.
					return true;
				}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (client != null)
					client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
}
