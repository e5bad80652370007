/*
 * Detects the operating system once, when the class loads, and publishes it as the static Platform
 * current with a numeric id, a name and a parsed OS version. Detection lowercases three system
 * properties, and the checks are tried in a fixed order: iOS first, then Android, then exactly one
 * of Linux, Mac or Windows. If no check matches, current keeps id -1 and name Unknown. The helpers
 * normalize and describeThrowable are independent of detection.
 */
package app.core;

import java.util.Locale;

public class Platform {

	public static final int type_windows = 1;

	public static final int type_mac = 2;

	public static final int type_linux = 3;
	
	public static final int type_android = 4;
	
	public static final int type_ios = 5;
	
	/**
	 * Initialized before the static block runs, so it is the fallback whenever no detection branch
	 * assigns a new value.
	 */
	public static Platform current = new Platform(-1, "Unknown");
	/**
	 * Defaults to 1.0 and stay unchanged when os.version is absent or fails to parse.
	 */
	public int major=1, minor=0;
	public float version = 1;
	
	public int id;
	
	public String name;
	
	public Platform(int id, String name) {
		this.id = id;
		this.name = name; 
	}

	static {
		
		String[] keys = new String[] { "os.name", "java.vendor.url", "java.specification.vendor" };
		
		String[] vals = new String[keys.length];
		for (int i=0; i<keys.length; i++) {
			// Lowercasing lets the contains checks below ignore case, and a missing property
			// becomes Unknown, so those checks never see null.
			vals[i] = normalize(System.getProperty(keys[i]));
			if ( vals[i] == null)
				vals[i] = "Unknown";
		}
		
		boolean isWindows = vals[0].contains("windows");
		
		boolean isMac = vals[0].contains("mac");

		boolean isLinux = vals[0].contains("linux");
		
		// The two values are joined with a newline so that a match cannot span the end of one
		// value and the start of the other.
		boolean isAndroid = (vals[1] + "\n" + vals[2]).contains("android");
		
		boolean isiOS = vals[0].contains("iphone");
		
		if ( isiOS ) {
			current = new Platform(type_ios, "iOS");
		} else if ( isAndroid ) {
			current = new Platform(type_android, "Android");
		} else if ( !isWindows && !isMac && isLinux ) {
			current = new Platform(type_linux, "Linux");
		} else if ( !isWindows && isMac && !isLinux ) {
			current = new Platform(type_mac, "Mac");
		} else if ( isWindows && !isMac && !isLinux ) {
			current = new Platform(type_windows, "Windows");
		}

		String version = System.getProperty("os.version", null);
		if (version != null) {		
			try {
				// For 10.15.7, major becomes 10, minor 15 and version 10.15f. For a bare 6,
				// split[1] throws and the exception is caught, leaving major 6, minor 0 and
				// version 1.
				String[] split = version.split("\\.");
				current.major = Integer.parseInt(split[0]);
				current.minor = Integer.parseInt(split[1]);
				current.version = Float.parseFloat(current.major + "." + current.minor);
			} catch ( Exception e ) {
				new RuntimeException("Failed to parse os.version system property: " + version).printStackTrace();
			}
		} 

	}
	
	public static String normalize(String value) {
		return value != null ? value.toLowerCase(Locale.ENGLISH) : null;
	}

	public static String describeThrowable(Throwable e) {
		// For example, an IOException with message disk full gives IOException: disk full; a null
		// message is written as null.
		return e.getClass().getSimpleName() + ": " + e.getMessage();
	}

}
