package com.ixtenix.funnetworks;

/**
 * The app's build configuration. Build type: 0 or less is a development build, more is a
 * release build; this is a release build.
 */
public class AppConfig {

	public static int getO7BuildType() {
		// Returning 0 or less here would make this a development build.
		return 1;
	}
}
