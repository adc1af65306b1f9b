package sylara.misc;

public final class BuildInfo {
	public static final String DEBUG_BUILD = "debug";
	public static final String RELEASE_BUILD = "release";

	/**
	 * Any value of com.obnonex.debug.log, even an empty one, selects the debug build.
	 */
	public static String BUILD_TYPE = RELEASE_BUILD;
	static {
		// Setting com.obnonex.debug.log turns this into a debug build.
		if (System.getProperty("com.obnonex.debug.log") != null){
			BUILD_TYPE = DEBUG_BUILD;
		}
		else{
			BUILD_TYPE = RELEASE_BUILD;
		}
	}

	public static boolean isDebugBuild() {
		return BUILD_TYPE.equals(DEBUG_BUILD);
	}

	public static boolean __isLoggingEnabled() {
		return isDebugBuild();
	}
}
