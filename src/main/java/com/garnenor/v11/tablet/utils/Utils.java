/*
 * Byte and address helpers: an int to bytes through SocketOperations, hex text to bytes, MD5 as
 * hex text, and the device's IPv4 address.
 */
package com.garnenor.v11.tablet.utils;

import com.garnenor.v11.pcdetect.SocketOperations;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;

public class Utils {

	/** The value as 4 bytes, big-endian. */
	public static byte[] intToBytes(int value) {
		return SocketOperations.intToBytes(value);
	}

	/** "0aff" gives { 0x0a, (byte) 0xff }. */
	public static byte[] hexStr2Byte(String hex) {
		// Two hex digits make one byte, and an odd last digit is dropped, e.g. "abc" gives the
		// single byte 0xab; a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** The MD5 digest of data as lower-case hex. */
	public static String md5(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff keeps negative bytes as two digits, so a 16-byte digest always
				// yields 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/** This device's first non-loopback IPv4 address, or null when it has none. */
	public static String getLocalAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					// Interfaces and addresses are taken in enumeration order, and the first IPv4
					// address that is not loopback wins.
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
}
