/*
 * Shows a fixed-size window that draws the current cluster map, lets the user zoom and pan it, and
 * manages map annotations from a right-click menu. The mouse handlers record the last pointer
 * position. A drag with the left button held while zoomed shifts textureX/textureY, which are
 * clamped so the zoomed view stays inside the map. Each render calls update, which passes the
 * window position, view offset and scale to the cluster's gameTick before the cluster draws. A
 * right press stores the click point and requests map permissions. openContextMenu builds its
 * popup from that stored point and from the village and alliance flags set by setPermissions.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.maps.ClusterMap;
import com.torrodex.client.renderer.gui.maps.MapXml;

import java.util.ArrayList;
import java.util.Map;

public class WorldMap extends WWindow {
	private final WurmBorderPanel mainPanel;
	final private int windowSizeWidht = 920;
	final private int windowSizeHeight = 620;

	/**
	 * Cluster with an empty map list, built in the constructor. It stays current when load finds
	 * no clusters, so every call on currentCluster always has an object to act on.
	 */
	private ClusterMap ifFailedCluster;
	private ClusterMap currentCluster;

	// Display Mode
	private boolean isLeftDown;
	/**
	 * Top-left offset of the visible part of the map texture, in map pixels. While zoomed, the
	 * clamps keep it between 0 and mapSize * (1 - textureScale); unzooming resets it to 0.
	 */
	private float textureX = 0;
	private float textureY = 0;
	private int lastMouseX = 0;
	private int lastMouseY = 0;
	/**
	 * 1 when unzoomed; otherwise the cluster's current zoom scale, the fraction of the map that is
	 * shown.
	 */
	float textureScale = 1.0f;
	private boolean isZoomed = false;
	protected AddAnnotationWindow addAnnotationWindow;
	private boolean haveVillagePermission = false;
	private boolean haveAlliancePermission = false;

	WorldMap() {
		super("World Map");
		this.setTitle("World Map");
		this.resizable = false;

		mainPanel = new WurmBorderPanel("World Map");
		this.setComponent(mainPanel);
		ifFailedCluster = new ClusterMap(this, "failed", "map.failed", new ArrayList<>());
		currentCluster = ifFailedCluster;
		// The window is 6 wider and 25 taller than the 920x620 map area; update reapplies this
		// same size on every call.
		this.setInitialSize(windowSizeWidht + 6, windowSizeHeight + 25, false);
		addAnnotationWindow = new AddAnnotationWindow();

	}

	public void load() {
		// Only the first cluster the returned map yields in iteration is made current and loaded;
		// if the map is empty, the failed cluster stays current.
		Map<Integer, ClusterMap> clusterMapList = MapXml.load(this);
		if (clusterMapList.size() > 0) {
			for (ClusterMap map : clusterMapList.values()) {
				this.currentCluster = map;
				currentCluster.load();
				break;
			}
		}
		this.addAnnotationWindow.load();
	}

	/**
	 * Builds "map." plus the lower-cased server name, so server "Alpha" gives "map.alpha", then
	 * switches to that map through changeToPlayersMap, which unzooms first when needed.
	 */
	public void setStartingArea(int cluster, String serverName) {
		String startingMapName = "map.";
		startingMapName += serverName.toLowerCase();
		currentCluster.setStartingMap(startingMapName);
		changeToPlayersMap();
	}

	@Override
	public void pick(PickData pickData, int xMouse, int yMouse) {
		currentCluster.pick(pickData, xMouse, yMouse);
		lastMouseX = xMouse;
		lastMouseY = yMouse;
	}

	@Override
	protected void leftReleased(int xMouse, int yMouse) {
		currentCluster.leftReleased(xMouse, yMouse);
		isLeftDown = false;
	}

	@Override
	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		isLeftDown = true;
	}

	@Override
	protected void rightPressed(int xMouse, int yMouse, int clickCount) {
		// Stored so that openContextMenu places the popup, and the zoom and annotation actions, at
		// the right-click point rather than at wherever the mouse moves later.
		rightClickXMouse = xMouse;
		rightClickYMouse = yMouse;
		this.hud.getWorld().getServerConnection().sendRequestMapPermissions();
	}

	@Override
	protected void mouseMoved(int xMouse, int yMouse) {
		lastMouseX = xMouse;
		lastMouseY = yMouse;
	}

	@Override
	protected void mouseDragged(int xMouse, int yMouse) {
		int mapSizeWidht = currentCluster.getCurrentMapWidth();
		int mapSizeHeight = currentCluster.getCurrentMapHeight();

		// Panning while zoomed
		int deltaMouseX = lastMouseX - xMouse;
		int deltaMouseY = lastMouseY - yMouse;
		if (isLeftDown && this.isZoomed) {
			textureX += deltaMouseX;
			textureY += deltaMouseY;

			if (textureX < 0) {
				textureX = 0;
			}
			if (textureY < 0) {
				textureY = 0;
			}

			// With width 920 and scale 0.5 the largest offset is 460, so a textureX of 500 is set
			// back to 460, keeping the right edge of the view on the map.
			if (textureX + mapSizeWidht * textureScale >= mapSizeWidht) {
				textureX = (mapSizeWidht * (1 - textureScale));
			}
			if (textureY + mapSizeHeight * textureScale >= mapSizeHeight) {
				textureY = (mapSizeHeight * (1 - textureScale));
			}
		}
		// Updated even when not panning, so the next drag measures its delta from this event.
		lastMouseX = xMouse;
		lastMouseY = yMouse;
	}

	int lastShowingCluster = 0;

	public void update() {
		this.setSize(windowSizeWidht + 6, windowSizeHeight + 25);
		// The view offsets are truncated to int for gameTick, but render receives them as floats.
		currentCluster.gameTick(x, y, (int) textureX, (int) textureY, textureScale);
	}

	/**
	 * Zooming in centres the view: with width 920 and scale 0.5, textureX = 460 - 230 = 230, which
	 * is inside [0, 460]. Zooming out shows the whole map from the origin.
	 */
	public void toggleZoomCenter() {
		int mapSizeWidht = currentCluster.getCurrentMapWidth();
		int mapSizeHeight = currentCluster.getCurrentMapHeight();
		float mapZoomScale = currentCluster.getCurrentZoomScale();

		// Toggle Zoom
		isZoomed = !isZoomed;
		textureScale = isZoomed ? currentCluster.getCurrentZoomScale() : 1;

		if (isZoomed) {
			textureX = mapSizeWidht / 2;
			textureY = mapSizeHeight / 2;

			// Offset so that texture zooms towards center of map
			textureX -= (mapSizeWidht * (mapZoomScale / 2));
			textureY -= (mapSizeHeight * (mapZoomScale / 2));

			if (textureX < 0) {
				textureX = 0;
			}
			if (textureY < 0) {
				textureY = 0;
			}

			if (textureX + mapSizeWidht * textureScale >= mapSizeWidht) {
				textureX = (mapSizeWidht * (1 - textureScale));
			}
			if (textureY + mapSizeHeight * textureScale >= mapSizeHeight) {
				textureY = (mapSizeHeight * (1 - textureScale));
			}

		} else {
			textureX = 0;
			textureY = 0;
		}
	}

	/**
	 * Zooms toward the given screen point. The point's position within the map area (minus the
	 * 3-pixel left and 21-pixel top offsets) is divided by 2 * scale and then shifted back by half
	 * the visible size. With scale 0.5 and a point 400 pixels in, textureX becomes 400 - 230 =
	 * 170.
	 */
	protected void toggleZoom(int xMouse, int yMouse) {

		int mapSizeWidht = currentCluster.getCurrentMapWidth();
		int mapSizeHeight = currentCluster.getCurrentMapHeight();
		float mapZoomScale = currentCluster.getCurrentZoomScale();

		// Toggle Zoom
		isZoomed = !isZoomed;
		textureScale = isZoomed ? currentCluster.getCurrentZoomScale() : 1;

		if (isZoomed) {
			float textureScaleWeight = 0.5f;
			textureScaleWeight = textureScale / textureScaleWeight;
			// Keeps the divisor positive when the zoom scale is zero or negative, so the division
			// below cannot divide by zero.
			if (textureScaleWeight <= 0) {
				textureScaleWeight = 0.00001f;
			}

			// Map Zoom Center
			textureX = (xMouse - x - 3) / textureScaleWeight;
			textureY = (yMouse - y - 21) / textureScaleWeight;

			// Offset so that texture zooms towards center of map
			textureX -= (mapSizeWidht * (mapZoomScale / 2));
			textureY -= (mapSizeHeight * (mapZoomScale / 2));

			if (textureX < 0) {
				textureX = 0;
			}
			if (textureY < 0) {
				textureY = 0;
			}

			if (textureX + mapSizeWidht * textureScale >= mapSizeWidht) {
				textureX = (mapSizeWidht * (1 - textureScale));
			}
			if (textureY + mapSizeHeight * textureScale >= mapSizeHeight) {
				textureY = (mapSizeHeight * (1 - textureScale));
			}

		} else {
			textureX = 0;
			textureY = 0;
		}

	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		super.renderComponent(queue, alpha);
		// update runs on every render, so the cluster gets the current window position and view
		// before it draws.
		update();
		currentCluster.render(queue, textureX, textureY, textureScale);
	}

	@Override
	public void closePressed() {
		hud.toggleWorldMapVisible();
	}

	protected void changeToPlayersMap() {
		// When zoomed, toggleZoom flips isZoomed off and resets the offsets; its coordinates are
		// unused in that branch, so (0, 0) is enough.
		if (!currentCluster.isShowingStartingMap() && isZoomed) {
			toggleZoom(0, 0);
		}
		currentCluster.changeToStartMap();
	}

	private void addZoomPopUp(WurmPopup popup, final int xMouse, final int yMouse) {
		// The button captures the right-click point, so the zoom centres where the menu was
		// opened.
		popup.addButton(popup.new WPopupLiveButton("Toggle zoom", null) {
			@Override
			protected void handleLeftClick() {
				toggleZoom(xMouse, yMouse);
			}
		});

	}

	private void popUpforAnnotations(WurmPopup popup, final int xMouse, final int yMouse) {
		// If an annotation lies under the point, only a remove entry is offered. Otherwise a
		// private add entry is offered, plus village and alliance add entries when those
		// permissions are held. Types 0, 1 and 2 match the order used in
		// getTypeToRemoveFromAnnotation.
		final long annotationId = getIdToRemoveFromAnnotation(xMouse, yMouse);
		// if annotation ID is -1 we want to add Annotation
		if (annotationId != -1) {
			final String serverName = currentCluster.getCurrentMapName();
			final byte annotationType = getTypeToRemoveFromAnnotation(xMouse, yMouse);
			if (annotationType != -1) {
				popup.addButton(popup.new WPopupLiveButton("Remove annotation", null) {
					@Override
					protected void handleLeftClick() {
						// remove annotation
						hud.getWorld().getServerConnection().sendRemoveAnnotation(annotationId, annotationType);
						// The server is told first, then the local copy is dropped at once.
						removeAnnotation(annotationId, annotationType, serverName);
					}
				});

			}
			
		} else {
			// What mouse pos is within map
			float textureScaleWeight = 0.5f;
			// Converts the screen point to map coordinates as (point in area) * scale + textureX *
			// 2 * scale. At scale 0.5 this becomes point * 0.5 + textureX.
			textureScaleWeight = textureScale / textureScaleWeight;
			final int xToAdd = (int) ((xMouse - x - 3) * textureScale) + (int) (textureX * textureScaleWeight);
			final int yToAdd = (int) ((yMouse - y - 21) * textureScale) + (int) (textureY * textureScaleWeight);
			// Captured when the menu is built, so the annotation is tied to the map shown at
			// right-click time.
			final String serverName = currentCluster.getCurrentMapName();
			popup.addButton(popup.new WPopupLiveButton("Add annotation", null) {
				@Override
				protected void handleLeftClick() {
					addAnnotationWindow.SetAnnotationProperies(serverName, xToAdd, yToAdd, (byte) 0);
					hud.addDynamicComponent(addAnnotationWindow);
				}
			});
			
			if(haveVillagePermission) {
				popup.addButton(popup.new WPopupLiveButton("Add village annotation", null) {
					@Override
					protected void handleLeftClick() {
						addAnnotationWindow.SetAnnotationProperies(serverName, xToAdd, yToAdd, (byte) 1);
						hud.addDynamicComponent(addAnnotationWindow);
					}
				});
			}
			
			if(haveAlliancePermission) {
				popup.addButton(popup.new WPopupLiveButton("Add alliance annotation", null) {
					@Override
					protected void handleLeftClick() {
						addAnnotationWindow.SetAnnotationProperies(serverName, xToAdd, yToAdd, (byte) 2);
						hud.addDynamicComponent(addAnnotationWindow);
					}
				});
			}
			
			
		}
	}

	/**
	 * Searches private annotations, then village and alliance annotations only when those
	 * permissions are held, and returns -1 if none matches. This is the same order
	 * getTypeToRemoveFromAnnotation uses, so the id and the type come from the same layer.
	 */
	private long getIdToRemoveFromAnnotation(int xMouse, int yMouse) {

		long id = currentCluster.getCurrentMapsPrivateAnnotations().getAnnotationId(xMouse, yMouse);
		if (id == -1 && haveVillagePermission) {
			id = currentCluster.getCurrentMapsVillageAnnotations().getAnnotationId(xMouse, yMouse);
		}

		if (id == -1 && haveAlliancePermission) {
			id = currentCluster.getCurrentMapsAllianceAnnotations().getAnnotationId(xMouse, yMouse);
		}
		return id;
	}

	/**
	 * Returns 0 for private, 1 for village, 2 for alliance, or -1 when nothing lies under the
	 * point.
	 */
	private byte getTypeToRemoveFromAnnotation(int xMouse, int yMouse) {
		long id = currentCluster.getCurrentMapsPrivateAnnotations().getAnnotationId(xMouse, yMouse);
		if (id != -1) {
			return (byte) 0;
		}

		if (haveVillagePermission) {
			id = currentCluster.getCurrentMapsVillageAnnotations().getAnnotationId(xMouse, yMouse);
			if (id != -1) {
				return (byte) 1;
			}
		}

		if (haveAlliancePermission) {
			id = currentCluster.getCurrentMapsAllianceAnnotations().getAnnotationId(xMouse, yMouse);
			if (id != -1) {
				return (byte) 2;
			}
		}
		return (byte) -1;
	}

	public void addAnnotation(long id, byte type, String serverName, int positionX, int positionY,
			String annotationName, byte iconId) {
		currentCluster.addAnnotation(id, type, serverName, positionX, positionY, annotationName, iconId);
	}

	public void removeAnnotation(long id, byte type, String serverName) {
		currentCluster.removeAnnotation(id, type, serverName);
	}

	public void clearAnnotationByType(byte type) {
		currentCluster.clearAnnotationByType(type);
	}
	
	/**
	 * These flags gate both the menu entries and the hit-testing of village and alliance
	 * annotations.
	 */
	public void setPermissions(boolean haveVillagePermission, boolean haveAlliancePermission) {
		this.haveVillagePermission = haveVillagePermission;
		this.haveAlliancePermission = haveAlliancePermission;
	}
	
	private int rightClickXMouse = 0;
	private int rightClickYMouse = 0;
	
	/**
	 * Dragger entries are always added. Zoom and annotation entries are added only while the
	 * cluster is not showing its overview map.
	 */
	public void openContextMenu() {
		WurmPopup popup = new WurmPopup("Map", "Options", rightClickXMouse, rightClickYMouse);
		popup.addSeparator();
		dragger.addContextMenuEntry(popup);
					
		// feature popup
		if (!currentCluster.getShowingOverViewMap()) {
			this.addZoomPopUp(popup, rightClickXMouse, rightClickYMouse);
			this.popUpforAnnotations(popup, rightClickXMouse, rightClickYMouse);
		}

		hud.showPopupComponent(popup);
	}

	public void reset() {
		currentCluster.reset();
	}

	public boolean getIsZoomed() {
		return this.isZoomed;
	}

}
