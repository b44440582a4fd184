package com.elnemex.pinevent;

/**
 * Wrapper class for the values of the AndroidManifest.xml
 *
 */
public final class Manifest {

	/**
	 * Wrapper class for the permissions of the AndroidManifest.xml
	 *
	 */
	public static final class permission {
		/**
		 * These names use the pineventwl package, not this class's package.
		 */
		public static final String MAPS_RECEIVE = "com.elnemex.pineventwl.permission.MAPS_RECEIVE";
		public static final String C2D_MESSAGE = "com.elnemex.pineventwl.permission.C2D_MESSAGE";
	}

}
