/*
 * Immutable record of one waystone slot: whether a pointer or an arrow is shown, which of the
 * three gems is set, and the village name and distance the slot carries. Every field is set only
 * in the package-private constructor, and WaystoneData replaces whole instances rather than
 * changing them.
 */
package com.torrodex.client.renderer.cell;

public class WaystonePointerData {
	private boolean pointer;
	private boolean arrow;
	private boolean gemRed;
	private boolean gemBlue;
	private boolean gemGreen;
	private String village;
	private int distance;

	WaystonePointerData(boolean pointer, boolean arrow, boolean gemRed, boolean gemBlue, boolean gemGreen, String village, int distance) {
		this.pointer = pointer;
		this.arrow = arrow;
		this.gemRed = gemRed;
		this.gemBlue = gemBlue;
		this.gemGreen = gemGreen;
		this.village = village;
		this.distance = distance;
	}

	boolean getPointer() {
		return this.pointer;
	}

	boolean getArrow() {
		return this.arrow;
	}

	boolean getGemRed() {
		return this.gemRed;
	}

	boolean getGemBlue() {
		return this.gemBlue;
	}

	boolean getGemGreen() {
		return this.gemGreen;
	}

	String getVillage() {
		return this.village;
	}

	int getDistance() {
		return this.distance;
	}
}
