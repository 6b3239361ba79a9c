/*
 * Stores what a player wears in 28 numbered slots: model name, colour flag, two colours and
 * rarity. Adding or removing sets a change flag, which starts true and is cleared only through
 * setIsChanged, so a reader can tell whether anything changed since it last reset the flag.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;

public class PlayerArmorEquipement {
	private String[] modelNames = new String[28];
	private boolean[] hasColour = new boolean[28];
	private Color[] color = new Color[28];
	private Color[] secondaryColor = new Color[28];
	private byte[] rarity = new byte[28];
	private boolean isChanged = true;

	public void addEquipement(int equipmentSlot, String modelName, boolean hasColours, float red, float green, float blue, float secondaryRed, float secondaryGreen,
			float secondaryBlue, byte rarity1) {
		// Slots outside 0 to 27 are ignored, so nothing changes and the flag stays as it was.
		if (equipmentSlot < 0 || equipmentSlot >= 28) {
			return;
		}

		modelNames[equipmentSlot] = modelName;
		hasColour[equipmentSlot] = hasColours;
		// The primary colour always gets full alpha, 1.0.
		color[equipmentSlot] = new Color(red, green, blue, 1.0f);
		secondaryColor[equipmentSlot] = new Color(secondaryRed, secondaryGreen, secondaryBlue);
		rarity[equipmentSlot] = rarity1;
		isChanged = true;
	}

	public String getEquipementModelName(int equipmentSlot) {
		if (equipmentSlot < 0 || equipmentSlot >= 28) {
			// An out-of-range slot gives "Fail_Model" instead of an exception; an empty slot in
			// range gives null.
			return "Fail_Model";
		}

		return modelNames[equipmentSlot];
	}

	public byte getEquipementRarity(int equipmentSlot) {
		if (equipmentSlot < 0 || equipmentSlot >= 28) {
			return 0;
		}

		return rarity[equipmentSlot];
	}

	public void removeEquipement(int equipmentSlot) {
		if (equipmentSlot < 0 || equipmentSlot >= 28) {
			return;
		}

		// Clears every field of the slot, so its getters return null, false or 0 afterwards.
		modelNames[equipmentSlot] = null;
		hasColour[equipmentSlot] = false;
		color[equipmentSlot] = null;
		secondaryColor[equipmentSlot] = null;
		rarity[equipmentSlot] = 0;
		isChanged = true;
	}

	/**
	 * Unlike the other getters there is no range check, so a slot outside 0 to 27 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Color getColor(int equipmentSlot) {
		return color[equipmentSlot];
	}

	public Color getSecondaryColor(int equipmentSlot) {
		return secondaryColor[equipmentSlot];
	}

	public boolean getIsChanged() {
		return isChanged;
	}

	public void setIsChanged(boolean isChanged) {
		this.isChanged = isChanged;
	}
}
