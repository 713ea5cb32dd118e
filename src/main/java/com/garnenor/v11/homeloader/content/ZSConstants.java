/*
 * Shared constants: Msg is an empty marker interface, and UiMessages holds the two status-line
 * texts, one for server disconnection and one for waiting on the network.
 */
package com.garnenor.v11.homeloader.content;

/**
 * Constants shared by the home loader's screens, services and receivers.
 */
public interface ZSConstants {

	/** Marks a class that sends or handles the home loader's handler messages. */
	public interface Msg {
	}

	/** Texts shown on the home screen's status line. */
	public interface UiMessages {
		public static final String DISCONNECTED_FROM_SERVER = "Garnenor Home Loader Status: Disconnected from nForm Connect server";
		public static final String CONNECTED_TO_SERVER = "Garnenor Home Loader Status: On the network, waiting for nForm Connect server";
	}
}
