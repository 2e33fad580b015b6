package com.draritia.pppbase;

/**
 * An object that PlistWriter stores as the plist value returned by toMap().
 */
public interface MapSerializable {
	/**
	 * The result is written like any other value but is not unwrapped a second time.
	 */
	Object toMap();
}
