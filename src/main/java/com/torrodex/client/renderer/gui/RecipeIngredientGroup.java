/*
 * Gathers recipe ingredients under a name and icon, creating each one through addIngredient and
 * keeping them in insertion order.
 */
package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;

public class RecipeIngredientGroup {
	private List<RecipeIngredient> ingredientList;
	private final String name;
	private final short iconId;

	public RecipeIngredientGroup(String name, short iconId) {
		this.ingredientList = new ArrayList();
		this.name = name;
		this.iconId = iconId;
	}

	String getName() {
		return this.name;
	}

	short getIconId() {
		return this.iconId;
	}

	/**
	 * The tool flag is stored on the first ingredient, so this must follow at least one
	 * addIngredient call; on an empty group it does nothing.
	 */
	public void setIsTool(boolean isTool) {
		if (this.ingredientList.isEmpty()) {
			return;
		}
		this.ingredientList.get(0).setIsTool(isTool);
	}

	boolean isTool() {
		if (this.ingredientList.isEmpty()) {
			return false;
		}
		return this.ingredientList.get(0).isTool();
	}

	public RecipeIngredient addIngredient(String name, byte colourCode, short iconId, short linkRecipeId, boolean isLinkKnown, boolean linkFavourite, String linkNotes) {
		RecipeIngredient ri = new RecipeIngredient(name, colourCode, iconId, linkRecipeId, isLinkKnown, linkFavourite, linkNotes);
		this.ingredientList.add(ri);
		return ri;
	}

	/**
	 * Returns the backing list itself, so callers see any later additions.
	 */
	List<RecipeIngredient> getIngredients() {
		return this.ingredientList;
	}
}
