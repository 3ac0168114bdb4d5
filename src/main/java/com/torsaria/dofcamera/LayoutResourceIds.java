package com.torsaria.dofcamera;

/**
 * Layout resource identifiers used by the application
 *
 */
public final class LayoutResourceIds {
	/**
	 * Must match the generated layout resource identifier.
	 */
	public static final int idA = 0x7f030000;
}
