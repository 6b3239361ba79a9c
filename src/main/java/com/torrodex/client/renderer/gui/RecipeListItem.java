/*
 * Represents one node in a tree of recipes, either a recipe entry with an id of 0 or above or a
 * heading with id -1, such as a skill, tool or ingredient-rule group, with child nodes. The colour
 * code sets the node's text colour through setColourCode, and toggling favourite rewrites that
 * code. Opening a recipe node asks the owning window to show that recipe. Hovering fills a pick
 * description chosen by id or name prefix, and right-clicking builds a popup whose buttons call
 * back into the window.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.Texture;

import java.util.ArrayList;
import java.util.List;

public class RecipeListItem extends TreeListItem {
	RecipeListWindow recipeListWindow;
	final short recipeId;
	private String name;
	private final boolean isKnown;
	private final short iconId;
	private final List<RecipeListItem> childList;
	/**
	 * Bit field: 16 unknown, 8 favourite, 4 globally known, and the low two bits a rarity level
	 * that is used when none of those bits is set.
	 */
	private byte colourCode;
	private boolean isFavourite;
	String notes;
	private boolean isLootable = false;
	private boolean isUnknown = false;
	private boolean isGloballyKnown = false;
	private boolean isOpen = false;
	private boolean isContainer = false;

	public RecipeListItem(short recipeId, String name, boolean isKnown, byte colourCode, short imageNumber, boolean isLootable, boolean isFavourite, String notes, RecipeListWindow recipeListWindow) {
		this.recipeId = recipeId;
		this.name = name;
		this.isKnown = isKnown;
		this.iconId = imageNumber;
		this.isLootable = isLootable;
		this.isFavourite = isFavourite;
		this.notes = notes;
		this.childList = new ArrayList();
		this.recipeListWindow = recipeListWindow;
		// Goes through setColourCode rather than the field, so the custom colour and the unknown
		// and globally-known flags are derived at construction.
		this.setColourCode(colourCode);
	}

	boolean isFavourite() {
		return this.isFavourite;
	}

	void setIsFavourite(boolean newIsFavourite) {
		this.isFavourite = newIsFavourite;
		if (newIsFavourite) {
			// Setting bit 8 makes gold win unless bit 16 is also set; e.g. code 2 becomes 10.
			this.setColourCode((byte) (this.colourCode | 8));
		} else {
			// -9 has every bit set except 8, so only the favourite bit is cleared; e.g. code 10
			// becomes 2 and shows cyan again.
			this.setColourCode((byte) (this.colourCode & -9));
		}
	}

	String getNotes() {
		return this.notes;
	}

	void setNotes(String newNotes) {
		this.notes = newNotes;
	}

	boolean isKnown() {
		return this.isKnown;
	}

	short getRecipeId() {
		return this.recipeId;
	}

	public void setRecipeListWindow(RecipeListWindow recipeListWindow) {
		this.recipeListWindow = recipeListWindow;
	}

	public void addChild(RecipeListItem child) {
		this.childList.add(child);
	}

	public List<RecipeListItem> getChilds() {
		return this.childList;
	}

	public byte getColourCode() {
		return this.colourCode;
	}

	void setName(String newName) {
		this.name = newName;
	}

	/**
	 * Bits are checked in the order 16, 8, 4, so only the highest set bit decides the colour; e.g.
	 * code 12 (8|4) shows gold and does not set the globally known flag.
	 */
	void setColourCode(byte newColourCode) {
		this.colourCode = newColourCode;
		if ((this.colourCode & 16) != 0) {
			this.isUnknown = true;
			super.setCustomColor(1.0f, 0.5f, 0.5f);
		} else if ((this.colourCode & 8) != 0) {
			super.setCustomColor(1.0f, 0.8745098f, 0.21568628f);
		} else if ((this.colourCode & 4) != 0) {
			this.isGloballyKnown = true;
			super.setCustomColor(0.5f, 1.0f, 0.5f);
		} else {
			// The low two bits choose white (0), blue (1), cyan (2) or magenta (3).
			byte rarity = (byte) (this.colourCode & 3);
			switch (rarity) {
				default: {
					super.setCustomColor(1.0f, 1.0f, 1.0f);
					break;
				}
				case 2: {
					super.setCustomColor(0.0f, 1.0f, 1.0f);
					break;
				}
				case 1: {
					super.setCustomColor(0.25882354f, 0.6f, 1.0f);
					break;
				}
				case 3: {
					super.setCustomColor(1.0f, 0.0f, 1.0f);
				}
			}
		}
	}

	@Override
	void leftClick(int xMouse, int yMouse) {
	}

	@Override
	boolean isContainer() {
		// Any recipe entry with an id of 0 or above can expand; other nodes expand only when
		// flagged.
		return this.recipeId > -1 || this.isContainer;
	}

	void setIsContainer(boolean isContainer) {
		this.isContainer = isContainer;
	}

	@Override
	void opening() {
		this.isOpen = true;
		// Id -1 marks a heading, which has no recipe to show.
		if (this.recipeId != -1) {
			this.recipeListWindow.showRecipe(this.recipeId);
		}
	}

	@Override
	void closing() {
		this.isOpen = false;
	}

	boolean isOpen() {
		return this.isOpen;
	}

	@Override
	public void getHoverDescription(PickData pd) {
		pd.addText(this.getName() + ".");
		if (this.recipeId != -1) {
			if (this.isUnknown) {
				pd.addText("You do not know this recipe!");
			}
			if (this.isGloballyKnown) {
				pd.addText("This recipe is known to everyone.");
			}
			if (this.notes.length() > 0) {
				pd.addText(this.notes);
			}
			pd.addDevText("(RecipeId:" + this.recipeId + ")", this.recipeListWindow.isDev());
		} else if (this.getName().startsWith("Skill:")) {
			// Skips the seven characters of "Skill: ", including the space; e.g. "Skill: Cooking"
			// gives "Cooking", whose value the window supplies.
			String skill = this.getName().substring(7);
			float skillLevel = this.recipeListWindow.getSkillValue(skill);
			pd.addText(skill + ": " + skillLevel);
		} else if (this.getName().startsWith("Active:")) {
			if (this.getName().equalsIgnoreCase("Active: hand")) {
				pd.addText("You can use any active item for this recipe.");
			} else {
				pd.addText("You need to activate this item to be able to make this recipe.");
			}
		} else if (!this.getName().startsWith("Tool:") && !this.getName().startsWith("Target:")) {
			if (this.getName().equalsIgnoreCase("Cookers")) {
				// Cooker and container lists carry the caveat only when the globally known bit was
				// not seen in setColourCode.
				if (!this.isGloballyKnown) {
					pd.addText("This list of cookers may not include all the cookers that can be used to make this recipe.");
				}
			} else if (this.getName().equalsIgnoreCase("Containers")) {
				if (!this.isGloballyKnown) {
					pd.addText("This list of containers may not include all the containers that can be used to make this recipe.");
				}
			} else if (this.getName().equalsIgnoreCase("Mandatory")) {
				pd.addText("The following ingredients MUST be used in this recipe.");
			} else if (this.getName().equalsIgnoreCase("Zero or one")) {
				pd.addText("You may use a maximum of one of these ingredients.");
			} else if (this.getName().equalsIgnoreCase("One of")) {
				pd.addText("You MUST use one of the following ingredients.");
			} else if (this.getName().equalsIgnoreCase("One or more")) {
				pd.addText("You MUST use at least one of the following ingredients.");
			} else if (this.getName().equalsIgnoreCase("Optional")) {
				pd.addText("You may optionally use any of the following ingredients.");
			} else if (this.getName().equalsIgnoreCase("Any")) {
				pd.addText("You can use any of the following ingredients.");
			}
		}
	}

	@Override
	void rightClick(int xMouse, int yMouse) {
		// Open child windows are closed first, even for a heading that gets no menu.
		this.recipeListWindow.closeChildWindows();
		if (this.getRecipeId() > -1) {
			// Captured because inside the anonymous buttons this refers to the button, not the
			// item.
			RecipeListItem rli = this;
			WurmPopup popup = new WurmPopup("recipe_menu", this.getName(), xMouse, yMouse);
			popup.addSeparator();
			if (this.isFavourite()) {
				// The buttons only send the change through the window; the local favourite flag
				// and colour change only when setIsFavourite is called.
				popup.addButton(popup.new WPopupLiveButton("Clear favourite flag", null) {

					@Override
					protected void handleLeftClick() {
						recipeListWindow.sendRecipeFavourite(recipeId, false);
					}
				});
			} else {
				popup.addButton(popup.new WPopupLiveButton("Set as favourite", null) {

					@Override
					protected void handleLeftClick() {
						recipeListWindow.sendRecipeFavourite(recipeId, true);
					}
				});
			}
			popup.addButton(popup.new WPopupLiveButton("Edit notes", null) {

				@Override
				protected void handleLeftClick() {
					recipeListWindow.showNotes(rli, notes, xMouse, yMouse);
				}
			});
			// Marking for writing is offered only for recipes that are neither globally known nor
			// lootable.
			if (!(this.isGloballyKnown || this.isLootable)) {
				WurmPopup popup_opt = new WurmPopup("recipe_submenu");
				popup_opt.addButton(popup_opt.new WPopupLiveButton("Mark recipe to be written", null) {

					@Override
					protected void handleLeftClick() {
						recipeListWindow.markRecipe(rli);
					}
				});
				popup.addButton(popup.new WPopupDeadButton("Options", popup_opt));
			}
			this.recipeListWindow.showPopup(popup);
		}
	}

	@Override
	void doubleClick(int xMouse, int yMouse) {
	}

	@Override
	String getName() {
		return this.name;
	}

	@Override
	String getParameter(int param) {
		switch (param) {
		}
		return "";
	}

	@Override
	int compareTo(TreeListItem item, int sortOn) {
		// Only sort key -2 orders by name, ignoring case; every other key reports the items as
		// equal.
		switch (sortOn) {
			case -2: {
				return this.name.compareToIgnoreCase(item.getName());
			}
		}
		return 0;
	}

	@Override
	public Texture getIcon() {
		// -1 means no icon, so callers must handle a null texture.
		if (this.iconId != -1) {
			return InventoryListComponent.getIcon(this.iconId);
		}
		return null;
	}
}
