/*
 * Holds one ingredient line of a recipe: its display name, colour code and icon, plus a link to
 * another recipe id with known, favourite and notes flags. Favourite and notes depend on the known
 * flag, so a link that is not known reports false and an empty string whatever values were stored.
 */
package com.torrodex.client.renderer.gui;

public class RecipeIngredient {
	private String name;
	private byte colourCode;
	private final short iconId;
	private final short linkRecipeId;
	private boolean isLinkKnown;
	private boolean isLinkFavourite = false;
	private String linkNotes = "";
	private boolean isTool = false;

	public RecipeIngredient(String name, byte colourCode, short iconId, short linkRecipeId, boolean isLinkKnown, boolean linkFavourite, String linkNotes) {
		this.name = name;
		this.colourCode = colourCode;
		this.iconId = iconId;
		this.linkRecipeId = linkRecipeId;
		this.isLinkKnown = isLinkKnown;
		this.isLinkFavourite = linkFavourite;
		this.linkNotes = linkNotes;
	}

	public void setIsTool(boolean isTool) {
		this.isTool = isTool;
	}

	boolean isTool() {
		return this.isTool;
	}

	String getName() {
		return this.name;
	}

	short getLinkRecipeId() {
		return this.linkRecipeId;
	}

	boolean isLinkKnown() {
		return this.isLinkKnown;
	}

	/**
	 * The stored favourite counts only while the link is known; e.g. known=false with
	 * favourite=true returns false.
	 */
	boolean isLinkFavourite() {
		return this.isLinkKnown && this.isLinkFavourite;
	}

	String getLinkNotes() {
		if (this.isLinkKnown) {
			return this.linkNotes;
		}
		return "";
	}

	byte getColourCode() {
		return this.colourCode;
	}

	short getIconId() {
		return this.iconId;
	}

	void setName(String newName) {
		this.name = newName;
	}

	void setColourCode(byte newColourCode) {
		this.colourCode = newColourCode;
	}

	void setLinkKnown(boolean isLinkKnown) {
		this.isLinkKnown = isLinkKnown;
	}
}
