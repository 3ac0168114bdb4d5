package com.torsaria.dofcamera;

/**
 * String resource identifiers used by the application
 *
 */
public final class StringResourceIds {
	/**
	 * Must match the generated string resource identifiers.
	 */
	public static final int idA = 0x7f060001;
	public static final int idB = 0x7f060000;
}
