/*
 * Builds, fills and draws the Valrei map window: a background texture, one tile object per hex
 * type, and a button that toggles the fight list. The constructor creates every tile once, keyed
 * by hex number. The add, update and remove methods then place creatures, collectibles and source
 * tokens on those tiles. Creatures are also indexed by id so later updates can find and move them.
 * The background only draws once load has set its texture, and reset empties both the tiles and
 * the id index.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.maps.valrei.Creatures.ValreiCreatureCustomDeity;
import com.torrodex.client.renderer.gui.maps.valrei.Creatures.ValreiCreatureDemigod;
import com.torrodex.client.renderer.gui.maps.valrei.Creatures.ValreiCreatureEntity;
import com.torrodex.client.renderer.gui.maps.valrei.Creatures.ValreiCreatureStandard;
import com.torrodex.client.renderer.gui.maps.valrei.ValreiCollectibleEntity;
import com.torrodex.client.renderer.gui.maps.valrei.ValreiCreatureType;
import com.torrodex.client.renderer.gui.maps.valrei.ValreiMapHexTiles;
import com.torrodex.client.renderer.gui.maps.valrei.ValreiMapHexType;
import com.torrodex.client.renderer.gui.maps.valrei.ValreiSourceTokenEntity;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValreiMap extends WWindow {

	public static int EntityTypeSourceToken = 1;
	public static int EntityTypeCollectible = 2;
	public static int EntityTypeDemiGod = 7;
	public static int EntityTypeCustomGod = 30;
	
	private final WurmBorderPanel mainPanel;
	private final int windowSizeWidht = 920;
	private final int windowSizeHeight = 620;

	/**
	 * One tile per ValreiMapHexType value, Error included, keyed by getHexNumber; if two types
	 * shared a number, the later one in enum order would replace the earlier.
	 */
	private Map<Integer, ValreiMapHexTiles> mapHexTiles = new HashMap<>();
	/**
	 * Holds creatures, demigods and custom deities only; collectibles and source tokens live
	 * solely on their tiles.
	 */
	private Map<Long, ValreiCreatureEntity> creatureEntityList = new HashMap<>();
	final List<ValreiMapHexType> valreiMapHexList;
	final List<ValreiCreatureType> creatureTypes;
	
	final List<TextureButton> testList = new ArrayList<TextureButton>();
	
	
	private ResourceTexture map;
	private TextureButton fightsButton;

	public ValreiMap() {
		super("Valrei Map");
		setTitle("Valrei Map");

		this.mainPanel = new WurmBorderPanel("Valrei Map");
		setComponent(mainPanel);

		this.resizable = false;	
		
		// Fixed-size lists in enum declaration order; getValreiHexType and getValreiCreatureType
		// scan them linearly.
		valreiMapHexList = Arrays.asList(ValreiMapHexType.values());
		creatureTypes= Arrays.asList(ValreiCreatureType.values());
		
		for(ValreiMapHexType types : valreiMapHexList) {
			
			mapHexTiles.put(types.getHexNumber(), new ValreiMapHexTiles(types));
		}
		
		fightsButton = new TextureButton("img.valrei.fights", 114, 28, 760, 530, "Valrei Fights", 0, 0);
		
		// The outer size adds 6 px of width and 25 px of height around the 920x620 map, leaving
		// room for the 3 px left and 21 px top offsets used by renderBackground.
		setInitialSize(windowSizeWidht+6, windowSizeHeight+25, false);
		setSize(windowSizeWidht+6, windowSizeHeight+25);
	}

	
	public void load() {

		for (ValreiMapHexTiles tiles : mapHexTiles.values()) {
			tiles.loadTexture();
		}
		
		map = ResourceTextureLoader.getNearestTextureNonScaling("map.valrei");		
		fightsButton.loadTexture();
	}
	

	/**
	 * True only if something is stored under id; the add methods never store null, so a present
	 * key always means a creature.
	 */
	public boolean hasCreatureWithId(long id)
	{
		if(creatureEntityList.get(id) != null)
			return true;
		return false;			
	}
	
	public void addCreatureEntity(long id, int hexId, float bodyStr, float bodySta, float bodyCon, 
			float mindLog, float mindSpe, float soulStr, float soulDep, String collectibleName, 
			int numberOfCollectibles, int numberOfSourceTokens, long timeToNextMove, int targetHexId) {
		
		// Ids with no matching ValreiCreatureType resolve to ValreiCreatureType.Error instead of
		// null.
		ValreiCreatureType creatureType = getValreiCreatureType(id);
		ValreiMapHexType hexType = getValreiHexType(hexId);
		// An unknown hexId resolves to the Error hex, which also has a tile, so the creature is
		// stored there but never drawn because renderValreiMap skips Error.
		ValreiMapHexTiles tile = mapHexTiles.get(hexType.getHexNumber());
		ValreiMapHexType targethexType = getValreiHexType(targetHexId);
		ValreiCreatureStandard creature = new ValreiCreatureStandard(creatureType, hexType, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, 
				timeToNextMove, targethexType.getName());
		creature.setCollectible(collectibleName, numberOfCollectibles);
		creature.setSourceToken(numberOfSourceTokens);
		// Keyed by the raw id, the key the lookups by id use.
		creatureEntityList.put(id, creature);	
		
		// Reusing an id replaces the index entry, while the earlier object stays on whatever tile
		// it was added to.
		if(tile!=null)
		tile.addEntity(creature);
	}
	
	/**
	 * Unlike standard creatures, the demigod is built from the given name with no move timer or
	 * target hex.
	 */
	public void addDemiGodEntity(long id, String demiGodName, int hexId, float bodyStr, float bodySta, float bodyCon, 
			float mindLog, float mindSpe, float soulStr, float soulDep, String collectibleName, 
			int numberOfCollectibles, int numberOfSourceTokens, long timeToNextMove, int targetHexId) {
		
		ValreiCreatureType creatureType = getValreiCreatureType(id);
		ValreiMapHexType hexType = getValreiHexType(hexId);
		ValreiMapHexTiles tile = mapHexTiles.get(hexType.getHexNumber());
		
		ValreiCreatureDemigod demigod = new ValreiCreatureDemigod(demiGodName, hexType, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep);
		demigod.setCollectible(collectibleName, numberOfCollectibles);
		demigod.setSourceToken(numberOfSourceTokens);
		creatureEntityList.put(id, demigod);	
		
		if(tile!=null)
		tile.addEntity(demigod);
	}
	
	/**
	 * Named like a demigod but built with a move timer and target hex name, like a standard
	 * creature.
	 */
	public void addCustomDeityEntity(long id, String demiGodName, int hexId, float bodyStr, float bodySta, float bodyCon, 
			float mindLog, float mindSpe, float soulStr, float soulDep, String collectibleName, 
			int numberOfCollectibles, int numberOfSourceTokens, long timeToNextMove, int targetHexId) {
		
		ValreiMapHexType hexType = getValreiHexType(hexId);
		ValreiMapHexTiles tile = mapHexTiles.get(hexType.getHexNumber());
		ValreiMapHexType targethexType = getValreiHexType(targetHexId);
		ValreiCreatureCustomDeity customDeity = new ValreiCreatureCustomDeity(demiGodName, hexType, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep,
				timeToNextMove, targethexType.getName());
		customDeity.setCollectible(collectibleName, numberOfCollectibles);
		customDeity.setSourceToken(numberOfSourceTokens);
		creatureEntityList.put(id, customDeity);		
		
		if(tile!=null)
		tile.addEntity(customDeity);
	}
	
	
	public void updateCreatureEntity(long id, int moveToHexId, float bodyStr, float bodySta, float bodyCon, float mindLog, float mindSpe, float soulStr, float soulDep, 
			String collectibleName, int numberOfCollectibles, int numberOfSourceTokens, long timeToNextMove, int targetHexId) {
		
		// Unknown ids are ignored; this never creates a creature.
		ValreiCreatureEntity creature = getValreiCreatureEntity(id);
		if(creature != null) {
			// Removal from the current tile is by display name, so it must happen before setMapHex
			// changes the hex the creature reports.
			removeEntityFromHex(creature.getMapHex().getHexNumber(), creature.getName());
			ValreiMapHexTiles moveToTile = getMapHexTile(getValreiHexType(moveToHexId).getHexNumber());
			if(moveToTile!=null) {
			creature.setMapHex(getValreiHexType(moveToHexId));
			moveToTile.addEntity(creature);
			}
			
			// Stats, collectibles, tokens, timer and target are overwritten even when the
			// destination tile was missing and the hex was left unchanged.
			creature.setBodyStr(bodyStr);
			creature.setBodySta(bodySta);
			creature.setBodyCon(bodyCon);
			creature.setMindLog(mindLog);
			creature.setMindSpe(mindSpe);
			creature.setSoulStr(soulStr);
			creature.setSoulDep(soulDep);	
			creature.setCollectible(collectibleName, numberOfCollectibles);
			creature.setSourceToken(numberOfSourceTokens);
			creature.setTimeToNextMove(timeToNextMove);
			creature.setTargethexTileName(getValreiHexType(targetHexId).getName());
			
		}
	}
	/**
	 * Touches only the move countdown, leaving position and stats as they were.
	 */
	public void updateCreatureTimeToMove(long id, long timeToNextMove)
	{
		ValreiCreatureEntity creature = getValreiCreatureEntity(id);
		if(creature != null)
		{
			creature.setTimeToNextMove(timeToNextMove);
		}
	}
	/**
	 * Not indexed by id, so the only way to take it off the map is removeEntityFromHex with its
	 * name.
	 */
	public void addCollectibleEntityToHex(int hexId, String collectibleName, String locationDescription) {
		
		ValreiMapHexType hexType = getValreiHexType(hexId);
		ValreiMapHexTiles tile = mapHexTiles.get(hexType.getHexNumber());
		if(tile!=null) {
			ValreiCollectibleEntity collectible = new ValreiCollectibleEntity(collectibleName, hexType, locationDescription);
			tile.addEntity(collectible);
		}
	}
	
	public void addSourceTokenEntityToHex(int hexId, String locationDescription) {
		
		ValreiMapHexType hexType = getValreiHexType(hexId);
		ValreiMapHexTiles tile = mapHexTiles.get(hexType.getHexNumber());
		if(tile!=null) {
			ValreiSourceTokenEntity sourceToken = new ValreiSourceTokenEntity(hexType, locationDescription);
			tile.addEntity(sourceToken);
		}
	}
	
	/**
	 * Takes a hex number, the same key used by mapHexTiles; an unknown number does nothing.
	 */
	public void removeEntityFromHex(int hexId, String entityName) {
		
		ValreiMapHexTiles tile = mapHexTiles.get(hexId);
		if(tile!=null)
			tile.remove(entityName);
	}

	@Override
	protected void renderComponent(Queue queue, float alpha) {
		// Order sets layering: window chrome, then the background, then the hex tiles over it,
		// then the fights button on top.
		super.renderComponent(queue, alpha);
		renderBackground(queue);

		renderValreiMap(queue);

		// The button gets the window origin, so its own coordinates are offsets inside the window.
		fightsButton.gameTick(x, y);
		fightsButton.render(queue, false);
	}

	private void renderBackground(Queue queue) {

		renderResourceTexture(queue, x + 3, y + 21, windowSizeWidht, windowSizeHeight, map);

	}

	private void renderValreiMap(Queue queue) {

		for (ValreiMapHexTiles tiles : mapHexTiles.values()) 
		{
			if(tiles.getHexType() == ValreiMapHexType.Error) continue;
			// Tile textures are loaded again on every frame, not only in load.
			tiles.loadTexture();
			tiles.render(queue, x, y);
		}

	}

	/**
	 * A press over the button only arms it; the action waits for the release.
	 */
	@Override
	protected void leftPressed(int xMouse, int yMouse, int clickCount) {
		if (fightsButton.checkIfHovered(xMouse, yMouse)) {
			fightsButton.setIsToggled(true);
		}
	}

	@Override
	protected void leftReleased(int xMouse, int yMouse) {

		// Fires only when both the press and the release landed on the button, so dragging off it
		// cancels the click.
		if (fightsButton.checkIfHovered(xMouse, yMouse) && fightsButton.getIsToggled()) {
			hud.toggleValreiFightListWindow();

		}
		// Disarmed on every release, wherever it happens.
		fightsButton.setIsToggled(false);

	}

	@Override
	public void pick(PickData pickData, int xMouse, int yMouse) {

		// All picking areas are cleared first so a tile picked on an earlier call does not keep
		// its highlight.
		for (ValreiMapHexTiles tiles : mapHexTiles.values())
			tiles.resetPickingArea();

		for (ValreiMapHexTiles tiles : mapHexTiles.values()) {

			// Stops at the first tile that accepts the pick, so at most one tile reports per call
			// even where hex areas overlap.
			if (tiles.pick(pickData, xMouse, yMouse))
				break;
		}

		// The button is picked whether or not a tile accepted the pick.
		fightsButton.pick(pickData, xMouse, yMouse);

	}

	protected void renderResourceTexture(Queue queue, int xPosition, int yPosition, int width1, int height1, ResourceTexture texture) {

		if (texture != null) {

			// Draws the whole texture (u and v from 0 to 1) at full opacity, tinted by the
			// window's r, g and b values; a null texture, as before load, draws nothing.
			Renderer.texturedQuadAlphaBlend(queue, texture, r, g, b, 1.0F, xPosition, yPosition, width1, height1, 0.0F, 0.0F, 1.0F, 1.0F);

		}

	}

	/**
	 * Never returns null: unknown numbers give ValreiMapHexType.Error, so callers can chain
	 * getHexNumber or getName directly.
	 */
	public ValreiMapHexType getValreiHexType(int id) {
		for (ValreiMapHexType valreiMapHexType : valreiMapHexList) {
			if (valreiMapHexType.getHexNumber() == id) {
				return valreiMapHexType;
			}
		}
		return ValreiMapHexType.Error;
	}

	/**
	 * Same fallback as getValreiHexType, comparing the long id with each type's getId.
	 */
	public ValreiCreatureType getValreiCreatureType(long id) {
		for (ValreiCreatureType valreiCreatureType : creatureTypes) {
			if (valreiCreatureType.getId() == id) {
				return valreiCreatureType;
			}
		}

		return ValreiCreatureType.Error;
	}
	
	public ValreiCreatureEntity getValreiCreatureEntity(long id)
	{
		return creatureEntityList.get(id);		
	}
	
	public ValreiMapHexTiles getMapHexTile(int hexId)
	{
		return mapHexTiles.get(hexId);
	}
	
	@Override
	public void closePressed() 
	{
		// Toggles visibility through the HUD rather than discarding the window, so the entities on
		// the map survive closing.
		hud.toggleComponent(this);
	}

	/**
	 * Tiles, textures and the button are kept, so the map can be refilled with the add methods
	 * without calling load again.
	 */
	public void reset() 
	{
		for(ValreiMapHexTiles valreiMapHexTiles : mapHexTiles.values())
		{
			valreiMapHexTiles.clearEntityList();
		}
		creatureEntityList.clear();
	}
}
