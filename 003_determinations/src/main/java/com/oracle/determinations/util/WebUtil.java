package com.oracle.determinations.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Collection of methods for common web-related tasks.
 * 
 *
 */
public class WebUtil {
	
	/**
	 * Given a String representing an IPv4 or IPv6 address, returns a String that represents the "canonical" form of
	 * the IP address. For IPv4 and IPv6 addresses, the canonical form is:
	 * <ul>
	 * <li>an address in dotted-quad form (e.g, 123.34.212.13) for IPv4</li>
	 * <li>an address that uses lower-case hexadecimal representation of the address for IPv6 (e.g, a8::34:212:13)
	 * - the canonical form does not include leading zeroes in a group, and if there is a sequence of all-zero groups,
	 * they are represented by "::"
	 * </ul>
	 * 
	 * Because host names can resolve to an IP address in this form, calling formatCanonicalIP on the host name
	 * <b>may cause a DNS lookup operation be performed if the supplied value of {@code ipAddress} is a host name</b>.
	 * Note that if the validity of the IP address has already been verified, it should not be necessary to call
	 * formatCanonicalIP to obtain the canonical IP address.
	 * 
	 * @param ipAddress the string representation of an IP address, or host name that resolves to an IP address
	 * @return the canonical formatting of the IP address specified by {@code ipAddresss}
	 * 
	 * @throws UnknownHostException indicating the host name or IP address could not be determined from
	 *         {@code ipAddress}
	 */
	public static final String formatCanonicalIP(String ipAddress) throws UnknownHostException {
		
		try {
			// A literal address is parsed without a network call, but a host name is resolved and
			// so may block. Null resolves to the loopback address.
			byte[] address = InetAddress.getByName(ipAddress).getAddress();
			
			switch(address.length) {
			case 4:
				return formatCanonicalIPv4(address);
				
			case 16:
				return formatCanonicalIPv6(address);
				
			default:
				// this would be an internal error - getAddress() should only return 4- or 16-byte arrays
				throw new IllegalArgumentException("Address must have 4 (IPv4) or 16 (IPv6) bytes");
			}
		} catch(IllegalArgumentException ex) {
			throw new UnknownHostException("Value '" + ipAddress + "' is not a valid IP address: " + ex.getMessage());
		}
		
	}
	
	/**
	 * Given an array of four bytes, returns a string containing the canonical form of the IPv4 address
	 * represented by the array of bytes - the bytes are assumed to be in network byte order (big-endian).
	 * 
	 * @param address the byte array representing an IPv4 address (must have four bytes, most significant byte first)
	 * @return a string containing the canonical representing of {@code address} (a 123.34.212.13-style representation)
	 * @throws IllegalArgumentException indicating {@code address} did not have 4 bytes
	 */
	private final static String formatCanonicalIPv4(byte[] address) throws IllegalArgumentException {
		
		if (address.length != 4)
			throw new IllegalArgumentException("IPv4 address must have four bytes");
		
		StringBuilder b = new StringBuilder();
		
		for (int i = 0; i < address.length; i++) {
			if (i > 0)
				b.append('.');
			// Java bytes are signed, so masking turns, for example, -44 into 212.
			b.append(address[i] & 0xff);  // make sure the byte is positive
		}

		return b.toString();
	}
	

	/**
	 * Given an array of eight 2-byte words, returns a string containing the canonical form of the IPv6 address
	 * represented by the array of bytes - the bytes are assumed to be in network byte order (big-endian).
	 * 
	 * @param address the byte array representing an IPv6 address
	 * @return a string containing the canonical lower-case representing of {@code address} (e.g, a8::34:212:13)
	 * @throws IllegalArgumentException indicating {@code address} did not have 16 bytes
	 */
	
	private final static String formatCanonicalIPv6(byte[] address) throws IllegalArgumentException {
		
		if (address.length != 16)
			throw new IllegalArgumentException("IPv6 address must have 16 bytes");
		
		int[] groups = new int[8];
		int currentZeroStart = -1;
		int currentZeroLength = 0;
		int longestZeroStart = -1;
		int longestZeroLength = 0;
		
		for(int i = 0; i < groups.length; i++) {
			// Each 16-bit group is built from two big-endian bytes. For example, bytes 0x20 and
			// 0x01 give 0x2001.
			groups[i] = ((address[i * 2] & 0xff) << 8 & 0xff00) | (address[i * 2 + 1] & 0xff);
			
			// To replace sequences of '0000' with '::', we need to find the first longest sequential group of zeroes

			if (groups[i] == 0) {
				currentZeroLength = (currentZeroStart == -1) ? 1 : currentZeroLength + 1;
				currentZeroStart = (currentZeroStart != -1) ? currentZeroStart : i;
								
				// The strict '>' keeps the first run when two zero runs tie in length.
				if (currentZeroLength > longestZeroLength) {
					longestZeroLength = currentZeroLength;
					longestZeroStart = currentZeroStart;
				}
			} else {
				currentZeroLength = 0;  // reset current zero count and location
				currentZeroStart = -1;
			}
		}
		
		StringBuilder b = new StringBuilder();
		
		for(int i = 0; i < groups.length; i++) {
			// A single zero group is printed as "0" rather than "::", because the compression
			// needs a run of at least two zero groups.
			if (i == longestZeroStart && longestZeroLength > 1) {
				i += longestZeroLength - 1;  // skip the all-zero group sequence
				// Skipping the run means the next group adds its own ':' in front of it. A run
				// that ends the address needs the doubled "::". For example, 1:0:0:0:0:0:0:0
				// prints as "1::", and 0:0:0:0:0:0:0:1 prints as "::1".
				b.append((i == groups.length - 1) ? "::" : ":");
			} else {
				if (i > 0)
					b.append(':');
				
				// "%x" prints lower-case hex without leading zeros, so 0x00a8 prints as "a8".
				b.append(String.format("%x", groups[i]));
			}
		}
		
		return b.toString();
	}
	
	
	
	/**
	 * Formats ip address and port for HTTP(S) communications. If ip is an IPv6 address, it is enclosed
	 * in brackets - this format is needed when composing URLs or any other formatting wherein
	 * contiguous un-separated pairs of hex digits may be interpreted as one value, rather than two.
	 * 
	 * @param ipAddress the IP address to format with a port
	 * @param port the port number
	 * @return the formatted host name and port
	 */
	public final static String formatHostName(String ipAddress, int port) {
		// Any ':' in the address is taken as IPv6 and bracketed. For example, ("::1",
		// 80) gives "[::1]:80", while ("a8::13", 443) gives
		// "[a8::13]:443".
		return (ipAddress.indexOf(':') >= 0 ? '[' + ipAddress + ']' : ipAddress) + ":" + String.valueOf(port);
	}

}
