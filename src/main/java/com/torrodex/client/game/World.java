package com.torrodex.client.game;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.cell.ArmorMeshData;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.animation.ForwardKinematics;
import com.torrodex.client.renderer.structures.StructureTiles;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.shared.constants.PlayerAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game world of one client: the local player, the terrain and cave buffers, the renderers,
 * HUD and sound engine set on it, the game clock, and the state the server's messages fill
 * (kingdoms, item models, corpses). Built by WurmClientBase before the HUD, sound engine and
 * renderer, which are set later.
 */
public final class World {
   private static int jarFileSize;
   private static int jarFileHash;

   private WurmClientBase client;
   private PlayerObj player;
   private HeadsUpDisplay hud;
   private CellRenderer cellRenderer;
   private WorldRender worldRenderer;
   private SoundEngine<?> soundEngine;
   private Weather weather;
   private Sky sky;
   private SeasonManager seasonManager;
   private CollisionManager collisionManager;
   private NearTerrainDataBuffer nearTerrainBuffer;
   private DistantTerrainDataBuffer distantTerrainBuffer;
   private CaveDataBuffer caveBuffer;
   private InventoryMetaWindowManager inventoryManager;
   private StructureTiles structureTiles;
   private ForwardKinematics forwardKinematics;
   private ModelResourceWrapper pickingForFloor;
   private ModelResourceWrapper pickingForBridge;

   private final Map<Byte, KingdomInfo> kingdomList = new HashMap<>();
   private final Map<Integer, String> templateItemModelNameList = new HashMap<>();
   /** Corpses waiting for their creature's death animation, by the dying creature's id. */
   private final Map<Long, CellRenderable> corpsesToAddLaterList = new HashMap<>();
   private final List<CellRenderable> removeDeadCreatureCellRenderableList = new ArrayList<>();
   private Map<String, ArmorMeshData> armorMeshDataList;

   private float renderOriginX;
   private float renderOriginY;
   private float tickFraction;
   private float secondsPlayed;
   private long wurmTimeOffset;

   private PickableUnit currentHoveredObject;
   private boolean ownBodyAdded;
   private boolean refreshWanted;
   private boolean playSoundFromServer = true;
   private boolean drumrollEffectRequested;

   private int serverCluster;
   private boolean epicServer;
   private String serverName;

   private boolean screenShotRequired;
   private long screenshotSeries = -1L;
   private long screenshotID = -1L;

   /** Builds the player, the buffers and the world's own subsystems. */
   public World(WurmClientBase client) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Called by the graphics pack with its entry count and hash. */
   public static void setJarFileStuff(int size, int hash) {
      jarFileSize = size;
      jarFileHash = hash;
   }

   /** One game tick (24 a second): the player's movement, the clock, the render origin. */
   public void tick() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Drops all world state for a new session. */
   public void clear() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The player moved onto tile x, y. */
   public void signalTileChange(int tileX, int tileY) {
      throw new UnsupportedOperationException("not written yet");
   }

   public WurmClientBase getClient() {
      return client;
   }

   /** The client's connection; null before the first connect. */
   public SimpleServerConnectionClass getServerConnection() {
      return client.getServerConnection();
   }

   public String getUsername() {
      return WurmClientBase.getUsername();
   }

   public PlayerObj getPlayer() {
      return player;
   }

   public HeadsUpDisplay getHud() {
      return hud;
   }

   public void setHud(HeadsUpDisplay hud) {
      this.hud = hud;
   }

   public CellRenderer getCellRenderer() {
      return cellRenderer;
   }

   public void setCellRenderer(CellRenderer cellRenderer) {
      this.cellRenderer = cellRenderer;
   }

   public WorldRender getWorldRenderer() {
      return worldRenderer;
   }

   public void setWorldRenderer(WorldRender worldRenderer) {
      this.worldRenderer = worldRenderer;
   }

   public SoundEngine<?> getSoundEngine() {
      return soundEngine;
   }

   public void setSoundEngine(SoundEngine<?> soundEngine) {
      this.soundEngine = soundEngine;
   }

   public Weather getWeather() {
      return weather;
   }

   public Sky getSky() {
      return sky;
   }

   public SeasonManager getSeasonManager() {
      return seasonManager;
   }

   public CollisionManager getCollisionManager() {
      return collisionManager;
   }

   public NearTerrainDataBuffer getNearTerrainBuffer() {
      return nearTerrainBuffer;
   }

   public DistantTerrainDataBuffer getDistantTerrainBuffer() {
      return distantTerrainBuffer;
   }

   public CaveDataBuffer getCaveBuffer() {
      return caveBuffer;
   }

   /** The light manager of the layer (0 surface, -1 cave). */
   public MasterLightManager getLightManager(int layer) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Fills the light managers' caches for the frame's view and shadow frustums. */
   public void prepareLightCaches(Frustum viewFrustum, Frustum shadowFrustum) {
      throw new UnsupportedOperationException("not written yet");
   }

   public InventoryMetaWindowManager getInventoryManager() {
      return inventoryManager;
   }

   public StructureTiles getStructureTiles() {
      return structureTiles;
   }

   public ForwardKinematics getForwardKinematics() {
      return forwardKinematics;
   }

   /** Loads the models picking uses for floors and bridges. */
   public void initializeGlobalPickingModels() {
      throw new UnsupportedOperationException("not written yet");
   }

   public ModelResourceWrapper getPickingForFloor() {
      return pickingForFloor;
   }

   public ModelResourceWrapper getPickingForBridge() {
      return pickingForBridge;
   }

   /** Kingdoms by id, as the server announced them. */
   public Map<Byte, KingdomInfo> getKingdomList() {
      return kingdomList;
   }

   /** Model names of item templates, by template id. */
   public Map<Integer, String> getTemplateItemModelNameList() {
      return templateItemModelNameList;
   }

   public Map<Long, CellRenderable> getCorpsesToAddLaterList() {
      return corpsesToAddLaterList;
   }

   /** Dead creatures the client removes from the cell renderer after the frame. */
   public List<CellRenderable> getRemoveDeadCreatureCellRenderableList() {
      return removeDeadCreatureCellRenderableList;
   }

   /** Armour meshes by name; null until first loaded. */
   public Map<String, ArmorMeshData> getArmorMeshDataList() {
      return armorMeshDataList;
   }

   public void setArmorMeshDataList(Map<String, ArmorMeshData> armorMeshDataList) {
      this.armorMeshDataList = armorMeshDataList;
   }

   /** The player's x as drawn this frame. */
   public float getPlayerPosX() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getPlayerPosY() {
      throw new UnsupportedOperationException("not written yet");
   }

   public float getPlayerPosH() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The player's yaw in degrees as drawn this frame. */
   public float getPlayerRotX() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The player's pitch in degrees as drawn this frame. */
   public float getPlayerRotY() {
      throw new UnsupportedOperationException("not written yet");
   }

   public int getPlayerLayer() {
      return player.getLayer();
   }

   public int getPlayerCurrentTileX() {
      return player.getPos().getTileX();
   }

   public int getPlayerCurrentTileY() {
      return player.getPos().getTileY();
   }

   /** Renderers draw relative to this point, near the player, to keep floats precise. */
   public float getRenderOriginX() {
      return renderOriginX;
   }

   public float getRenderOriginY() {
      return renderOriginY;
   }

   /** How far the frame is between the last tick and the next, 0 to 1. */
   public float getTickFraction() {
      return tickFraction;
   }

   public float getSecondsPlayed() {
      return secondsPlayed;
   }

   /** Advances the play time to the frame at tick fraction alpha. */
   public void setSecondsPlayed(float alpha) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The server's game time at login, in seconds. */
   public void setInitialWurmTime(long wurmTimeSeconds) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The server's game time, in seconds. */
   public void setWurmTime(long wurmTimeSeconds) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The game time now, in seconds, with the offset. */
   public long getWurmTime() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Seconds added to the game time (weather controls, effects). */
   public long getWurmTimeOffset() {
      return wurmTimeOffset;
   }

   public void setWurmTimeOffset(long wurmTimeOffset) {
      this.wurmTimeOffset = wurmTimeOffset;
   }

   /** Sets the offset so that the game clock shows hour:minute:second. */
   public void setWurmTimeOffsetFromTime(int hour, int minute, int second) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The time of day, 0 at midnight to 1. */
   public double getDayFraction() {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sends the action to the hovered object. */
   public void sendHoveredAction(PlayerAction action) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sends the action to the player's own position. */
   public void sendLocalAction(PlayerAction action) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Activates the hovered item (as the active tool). */
   public void activateHoveredItem() {
      throw new UnsupportedOperationException("not written yet");
   }

   public PickableUnit getCurrentHoveredObject() {
      return currentHoveredObject;
   }

   public void setCurrentHoveredObject(PickableUnit currentHoveredObject) {
      this.currentHoveredObject = currentHoveredObject;
   }

   public void clearCurrentHoveredObject() {
      this.currentHoveredObject = null;
   }

   /** Adds the player's body to the cell renderer. */
   public void addOwnBody() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeOwnBody() {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean isOwnBodyAdded() {
      return ownBodyAdded;
   }

   /** True when the renderers should rebuild (options changed). */
   public boolean isRefreshWanted() {
      return refreshWanted;
   }

   public void setWantsRefresh(boolean refreshWanted) {
      this.refreshWanted = refreshWanted;
   }

   /** True when sounds the server asks for are played. */
   public boolean getPlaySoundFromServer() {
      return playSoundFromServer;
   }

   public void toggleServerSound() {
      playSoundFromServer = !playSoundFromServer;
   }

   public void setDrumrollEffectRequested(boolean drumrollEffectRequested) {
      this.drumrollEffectRequested = drumrollEffectRequested;
   }

   public void setServerInformation(int cluster, boolean epic, String name) {
      this.serverCluster = cluster;
      this.epicServer = epic;
      this.serverName = name;
   }

   public boolean isScreenShotRequired() {
      return screenShotRequired;
   }

   /** Asks for a screenshot after the frame; series and id are -1 for a single one. */
   public void setScreenShotRequired(boolean required, long series, long id) {
      this.screenShotRequired = required;
      this.screenshotSeries = series;
      this.screenshotID = id;
   }

   public long getScreenshotSeries() {
      return screenshotSeries;
   }

   public long getScreenshotID() {
      return screenshotID;
   }
}
