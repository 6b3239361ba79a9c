/*
 * Degrees-to-radians factor, pi/180: 90 times it is about 1.5708.
 */
package com.torrodex.client.util;

public final class WurmUtility
{
	public static final float DEGS_TO_RADS = 0.017453292F;
	
	private WurmUtility() {}
}
