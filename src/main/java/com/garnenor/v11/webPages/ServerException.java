/*
 * Exception whose message is chosen from its cause. An IOException gives "IO Exception", a wrapped
 * ServerException passes its own message on, any other cause gives its toString, and a null cause
 * gives "null".
 */
package com.garnenor.v11.webPages;

import java.io.IOException;

/**
 * A failure to talk to the PC's web server. An IO failure, also one wrapped in another
 * ServerException, carries the message "IO Exception", on which the download retries the page.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(Exception cause) {
		super(messageOf(cause), cause);
	}

	private static String messageOf(Exception cause) {
		if (cause instanceof ServerException) {
			return cause.getMessage();
		}
		if (cause instanceof IOException) {
			return "IO Exception";
		}
		return String.valueOf(cause);
	}
}
