/*
 * Shows one inventory item as a bordered plate of stacked labels: description, name, examine text,
 * creator, quality, weight and damage. show() stores the item and moves the plate, and storing an
 * item always reruns updateData, which rewrites every label from that item. As an inventory
 * listener it reloads when an update with the same id arrives, and it drops the item and asks the
 * HUD to hide the plate when that item is removed. A left click on the plate also hides it.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaListener;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.backend.Queue;

public class WurmItemPlate extends WurmBorderPanel implements InventoryMetaListener {
	
	// Item currently shown on the plate.
	private InventoryMetaItem item;
	
	// Components
	private final WurmLabel lblName = new WurmLabel("This is the name label...", "name", false, this);
	/**
	 * Each label gets this plate as its parent. The constructor text is only placeholder content
	 * until the first updateData call.
	 */
	private final WurmLabel lblDescription = new WurmLabel("This is the description label...", "description", false, this);
	private final WurmLabel lblQL = new WurmLabel(" QL", "Quality", false, this);
	private final WurmLabel lblWT = new WurmLabel("WGT", "Weight", false, this);
	private final WurmLabel lblDMG = new WurmLabel("DMG", "Damage", false, this);
	private final WurmLabel lblCreator = new WurmLabel("Creator", "Creator", false, this);
	private final WurmLabel lblExamine = new WurmLabel("Examine...", "Creator", false, this);

	WurmItemPlate() {
		super("WurmItemPlate Component");
		
		// The labels stack in the order they are added, so the description shows above the name
		// even though the name field is declared first.
		WurmArrayPanel<WurmLabel> arrayPanel = new WurmArrayPanel<>(0);
		arrayPanel.addComponent(lblDescription);
		arrayPanel.addComponent(lblName);
		arrayPanel.addComponent(lblExamine);
		arrayPanel.addComponent(lblCreator);
		arrayPanel.addComponent(lblQL);
		arrayPanel.addComponent(lblWT);
		arrayPanel.addComponent(lblDMG);

		setComponent(arrayPanel, 4);
		// The plate takes its size from the stacked labels once, at construction; later label text
		// changes do not resize it.
		setSize(arrayPanel.width, arrayPanel.height);
	}
	
	void setInventoryItem(final InventoryMetaItem inventoryItem) {
		this.item = inventoryItem;
		// Every new item, including null from hide(), goes through updateData right away.
		updateData();
	}
	
	void updateData() {
		// For a null item the labels keep the previous item's text.
		if(item == null) return;
		
		// Two decimals, e.g. quality 42.5 becomes "QL:  42.50". String.format uses the default
		// locale, so the decimal separator can differ.
		lblQL.setLabel(String.format("QL:  %.2f", item.getQuality()));
		lblDMG.setLabel(String.format("DMG: %.2f", item.getDamage()));
		lblWT.setLabel(String.format("WT:  %.2f", item.getWeight()));
		
		String lName = item.getBaseName();
		String description = item.getCustomName();
		
		// With no custom name, the description falls back to a sentence built from the item id.
		if(description == null) {
			lblDescription.setLabel("Description: " + item.getId() + " does not have a description.");
		} else {
			lblDescription.setLabel("Description: " + description);
		}
		
		if(lName != null) {
			lblName.setLabel("Name: " + lName);
		} else {
			lblName.setLabel("Name: ");
		}
		
		// The two-argument setLabel also sets the hover tooltip. The one-argument calls above
		// clear any tooltip on those labels.
		lblExamine.setLabel("Examine string goes here.", "Tooltip for examine string.\nIt has a line break.\nI don't know if it works.");
		lblCreator.setLabel("Creator: No creator information yet.", "Creator: No creator information yet.");
	}

	@Override
	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		// The plate is hidden before the click goes on to the base class.
		hud.hideItemPlate();
		super.leftPressed(xMouse, yMouse, clickCount);
	}

	@Override
	public void setPosition(int newX, int newY) {
		super.setPosition(newX, newY);
	}

	@Override
	protected void renderComponent(Queue queue, float tickAlpha) {
		// The GUI transparency option is scaled to a quarter, e.g. an option value of 0.8 gives a
		// background alpha of 0.2.
		final float bgAlpha = Options.guiTransparancy.value() * .25f;

		drawTexture(queue, backgroundTexture, r, g, b, bgAlpha, x, y, width, height, 0, 0, 2 * width, 2 * height);
		super.renderComponent(queue, tickAlpha);
	}

	//#################################################################
	// INVENTORY META LISTENER
	//#################################################################
	@Override
	public void addFakeInventoryItem(long parentId) {
		
	}

	@Override
	public void addInventoryItem(final InventoryMetaItem inventoryItem) {
		
	}

	@Override
	public void removeFakeInventoryItem(long parentId) {
		// Compares the removed fake item's parent id with the shown item's id.
		if(item.getId() == parentId) {
			item = null;
			hud.hideItemPlate();
		}
	}

	@Override
	public void updateInventoryItem(final InventoryMetaItem newItem) {
		// Matches by id, so a new object for the same item replaces the stored one and the labels
		// refresh.
		if(newItem.getId() == item.getId()) {
			setInventoryItem(newItem);
			updateData();
		}
	}

	@Override
	public void removeInventoryItem(final InventoryMetaItem aItem) {
		if(aItem.getId() == item.getId()) {
			item = null;
			hud.hideItemPlate();
		}
	}

	/**
	 * Loads the item first, then places the plate at the mouse position.
	 */
	public void show(final InventoryMetaItem newItem, final int xMouse, final int yMouse) {
		setInventoryItem(newItem);
		setPosition(xMouse, yMouse);
	}

	public void hide() {
		setInventoryItem(null);
	}
}
