package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.HttpTextureBuilder;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoadListener;

class WurmImage extends FlexComponent implements TextureLoadListener {

	/**
	 * Render gate: while false, the component draws nothing.
	 */
	private boolean resourceExists = true;

	private String hoverText;

	private Texture texture;
	private String resourceName;

	private boolean overlayResourceExists = false;
	private Texture overlayTexture;
	private String overlayResourceName;

	WurmImage(String aResourceName, String hoverText) {
		this(aResourceName, hoverText, 16, 16);
	}

	WurmImage(String aResourceName, String hoverText, int width, int height) {
		// An empty overlay name means no overlay.
		this(aResourceName, hoverText, width, height, "");
	}

	WurmImage(String aResourceName, String hoverText, int width, int height, String aOverlayResourceName) {
		super("Image src=" + aResourceName);

		this.hoverText = hoverText;

		if (aResourceName.startsWith("http://")) {
			HttpTextureBuilder builder = new HttpTextureBuilder(aResourceName);
			WurmClientBase.getTextureLoader().submitTask(builder, this);
			resourceExists = false;
		} else {
			if (WurmClientBase.getResourceManager().getResource(aResourceName) == null) {
				resourceExists = false;
			} else {
				texture = ResourceTextureLoader.getNearestTextureNonScaling(aResourceName);
				resourceName = aResourceName;
			}
		}

		if (aOverlayResourceName.length() == 0) {
			overlayResourceExists = false;
		} else if (aOverlayResourceName.startsWith("http://")) {
			HttpTextureBuilder builder = new HttpTextureBuilder(aOverlayResourceName);
			// This callback sets only the overlay fields; textureLoaded on this object sets only
			// the base texture.
			WurmClientBase.getTextureLoader().submitTask(builder, new TextureLoadListener() {
				@Override public void textureLoaded(Texture newTexture) {
					overlayTexture = newTexture;
					overlayResourceExists = true;
				}
			});
			overlayResourceExists = false;
		} else {
			if (WurmClientBase.getResourceManager().getResource(aOverlayResourceName) == null) {
				overlayResourceExists = false;
			} else {
				overlayTexture = ResourceTextureLoader.getNearestTextureNonScaling(aOverlayResourceName);
				overlayResourceName = aOverlayResourceName;
				overlayResourceExists = true;
			}
		}

		sizeFlags = 3;

		setSize(width, height);
	}

	public void setImage (WurmImage wurmImage) {
		// Copies texture, hover text and name but leaves resourceExists as it is.
		texture = wurmImage.getTexture();
		hoverText = wurmImage.getHoverText();
		resourceName = wurmImage.getResourceName();
	}

	public void setOverlayImage(WurmImage wurmImage) {
		overlayTexture = wurmImage.getTexture();
		overlayResourceName = wurmImage.getResourceName();
		// The overlay is drawn only when the copied texture is non-null.
		overlayResourceExists = overlayTexture != null;
	}

	public String getHoverText() {
		return hoverText;
	}

	public Texture getTexture() {
		return texture;
	}

	public String getResourceName() {
		return resourceName;
	}

	public Texture getOverlayTexture() {
		return overlayTexture;
	}

	public String getOverlayResourceName() {
		return overlayResourceName;
	}

	@Override protected void renderComponent(Queue queue, float alpha) {
		if (!resourceExists) return;

		// Both layers are drawn over the full component bounds with source area 0, 0, 256, 256.
		drawTexture(queue, texture, r, g, b, 1.0f, x, y, width, height, 0, 0, 256, 256);

		if (overlayResourceExists) {
			drawTexture(queue, overlayTexture, r, g, b, 1.0f, x, y, width, height, 0, 0, 256, 256);
		}
	}

	@Override public void pick(PickData pickData, int xMouse, int yMouse) {
		// Empty hover text adds nothing to the pick data.
		if (!hoverText.isEmpty()) pickData.addText(hoverText);
	}

	@Override boolean isCenterable() { return true; }

	/**
	 * Called by the texture loader for the base image; from then on renderComponent draws it.
	 */
	@Override public void textureLoaded(Texture newTexture) {
		texture = newTexture;
		resourceExists = true;
	}

	@Override void itemDropped(int xMouse, int yMouse, DraggableComponent draggedItem) {
		super.itemDropped(xMouse, yMouse, draggedItem);
	}

	/**
	 * Sets the fields directly and then reports the change through componentResized.
	 */
	@Override void setSize(int newWidth, int newHeight) {
		this.height = newHeight;
		this.width = newWidth;
		componentResized();
	}
}
