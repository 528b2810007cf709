/*
 * Holds client-wide flags parsed from string literals and a mutable client version string.
 */
package com.daldeza.samy;

public final class SamyClient {
	
	public final static boolean DEBUG = Boolean.parseBoolean("true");
	
	public final static boolean DROP_TABLES = Boolean.parseBoolean("true");
	
	public static String CLIENT_VERSION = "1525"; 

}
