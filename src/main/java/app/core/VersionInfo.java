package app.core;

public class VersionInfo {
	
	/**
	 * Version number. Should have major, minor and build revision.
	 */
	public static final int[] version = new int[] { 27, 1, 0 };

	/**
	 * Product name with the major and minor version and the beta suffix.
	 */	
	static public String getShortVersion() {
		return "Fora Dictionary Pro v" + version[0] + "." + version[1] + (isBeta() ? "b" : ""); 
	}	

	public static String getLabeledVersion() {
		return "Fora Dictionary Pro v" + getFullVersion();
	}
	
	static public boolean isBeta() {
		return false;
	}
	
	/**
	 * Joins all three parts, so { 27, 1, 0 } gives "27.1.0", with "b" appended only while isBeta()
	 * is true.
	 */
	static public String getFullVersion() {
		return version[0] + "." + version[1] + "." + version[2] + (isBeta() ? "b" : ""); 
	}

}
