/*
 * Holds what is drawn at one armor place: the texture names in the order addToTextureList added
 * them, and three maps from texture name to its material, dye and secondary colours.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerArmorBuilderComponent {
	/**
	 * Order matters: textures with alpha are appended as layers, and an opaque texture clears the
	 * list before it is added.
	 */
	private final List<String> textureList = new ArrayList<String>();
	/** Map<TextureName, Material color> */
	private final Map<String, Color> materialMap = new HashMap<String, Color>();
	/** Map<TextureName, dye color> */
	private final Map<String, Color> colorMap = new HashMap<String, Color>();
	private final Map<String, Color> secondaryColorMap = new HashMap<String, Color>();

	public List<String> getTextureList() {
		return textureList;
	}

	public Map<String, Color> getMaterialMap() {
		return materialMap;
	}

	public Map<String, Color> getColorMap() {
		return colorMap;
	}

	public Map<String, Color> getSecondaryColorMap() {
		return secondaryColorMap;
	}
}
