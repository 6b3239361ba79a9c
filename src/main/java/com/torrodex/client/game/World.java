package com.torrodex.client.game;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.collision.CollisionManager;
import com.torrodex.client.collision.advanced.CollisionManagerAdvanced;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.WorldRender;
import com.torrodex.client.renderer.cell.ArmorMeshData;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CellRenderer;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.light.LightReference;
import com.torrodex.client.renderer.light.MasterLightManager;
import com.torrodex.client.renderer.light.SurfaceLightManager;
import com.torrodex.client.renderer.model.ModelResourceLoader;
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
   private final SurfaceLightManager surfaceLightManager;
   private final MasterLightManager caveLightManager;

   private final Map<Byte, KingdomInfo> kingdomList = new HashMap<>();
   private final Map<Integer, String> templateItemModelNameList = new HashMap<>();
   /** Corpses waiting for their creature's death animation, by the dying creature's id. */
   private final Map<Long, CellRenderable> corpsesToAddLaterList = new HashMap<>();
   private final List<CellRenderable> removeDeadCreatureCellRenderableList = new ArrayList<>();
   private Map<String, ArmorMeshData> armorMeshDataList;

   private long ticks;
   private float tickFraction;
   private float secondsPlayed;
   private long timeOffset;

   /** The game time the server sent last, in seconds, and when it arrived (real ms). */
   private long lastTime;
   private long lastTimeMillis;
   /** Game seconds per real second, measured between the last two server times. */
   private double timeRate = 1.0;
   private boolean timeKnown;

   private PickableUnit currentHoveredObject;
   private boolean ownBodyAdded;
   private boolean refreshWanted;
   private boolean playSoundFromServer = true;
   private boolean drumrollEffectRequested;

   private int serverCluster;
   private boolean epicServer;
   private String serverName;

   /** Written by the capture threads and read by the game loop, after the series and id. */
   private volatile boolean screenShotRequired;
   private long screenshotSeries = -1L;
   private long screenshotID = -1L;

   /**
    * Builds the player, the buffers and the world's own subsystems; the HUD, sound engine and
    * renderers are set later. Collision is the advanced manager (no option selects another; the
    * simple ones are built the same way, from the world).
    */
   public World(WurmClientBase client) {
      this.client = client;
      // Every cell renderable (the player's body first) reads the world from here.
      CellRenderable.init(this);
      // The season, weather and sky follow the clock; the collision manager comes before the
      // buffers, which feed it cave walls, and the player comes last, as it reads them all.
      seasonManager = new SeasonManager(this);
      weather = new Weather(this);
      sky = new Sky(this);
      collisionManager = new CollisionManagerAdvanced(this);
      nearTerrainBuffer = new NearTerrainDataBuffer(this);
      distantTerrainBuffer = new DistantTerrainDataBuffer();
      caveBuffer = new CaveDataBuffer(this);
      surfaceLightManager = new SurfaceLightManager(this);
      caveLightManager = new MasterLightManager(this);
      inventoryManager = new InventoryMetaWindowManager();
      structureTiles = new StructureTiles();
      forwardKinematics = new ForwardKinematics();
      player = new PlayerObj(this);
      // The profile dumps the player's skills on quit (none when started without a profile).
      if (WurmClientBase.getProfileManager() != null) {
         WurmClientBase.getProfileManager().registerSkillSet(player.getSkillSet());
      }
   }

   /** Called by the graphics pack with its entry count and hash. */
   public static void setJarFileStuff(int size, int hash) {
      jarFileSize = size;
      jarFileHash = hash;
   }

   /** One game tick (24 a second): the player's movement, then the cells and what ticks in them. */
   public void tick() {
      ticks++;
      player.gametick();
      if (cellRenderer != null) {
         cellRenderer.tick();
      }
   }

   /** Drops all world state for a new session. */
   public void clear() {
      nearTerrainBuffer.clear();
      player.clear();
      collisionManager.clear();
      kingdomList.clear();
      corpsesToAddLaterList.clear();
      removeDeadCreatureCellRenderableList.clear();
      currentHoveredObject = null;
   }

   /** The player moved onto tile x, y: once the tiles around it are held, it may move on. */
   public void signalTileChange(int tileX, int tileY) {
      nearTerrainBuffer.playerTileChanged(tileX, tileY);
   }

   public WurmClientBase getClient() {
      return client;
   }

   /** The client's connection; null before the first connect (and for a world without client). */
   public SimpleServerConnectionClass getServerConnection() {
      return client == null ? null : client.getServerConnection();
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

   /** The light manager of the layer (0 and up surface, below 0 cave). */
   public MasterLightManager getLightManager(int layer) {
      return layer >= 0 ? surfaceLightManager : caveLightManager;
   }

   /**
    * Readies the light managers for the frame: lights no longer alive leave them. The frustums
    * are those of the view and the shadow pass; the managers keep no per-frustum state.
    */
   public void prepareLightCaches(Frustum viewFrustum, Frustum shadowFrustum) {
      dropDeadLights(surfaceLightManager);
      dropDeadLights(caveLightManager);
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

   /**
    * Loads the models picking uses for floors and bridges ("model.structure.floor.picking",
    * "model.structure.bridge.picking"); a pack without them gives the broken model.
    */
   public void initializeGlobalPickingModels() {
      pickingForFloor = ModelResourceLoader.getModel("model.structure.floor.picking");
      pickingForBridge = ModelResourceLoader.getModel("model.structure.bridge.picking");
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
      return player.getPos().xPos.getValue(tickFraction);
   }

   public float getPlayerPosY() {
      return player.getPos().yPos.getValue(tickFraction);
   }

   public float getPlayerPosH() {
      return player.getPos().hPos.getValue(tickFraction);
   }

   /** The player's yaw in degrees as drawn this frame. */
   public float getPlayerRotX() {
      return player.getPos().xRot.getValue(tickFraction);
   }

   /** The player's pitch in degrees as drawn this frame. */
   public float getPlayerRotY() {
      return player.getPos().yRot.getValue(tickFraction);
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

   /**
    * Renderers draw relative to this point, near the player, to keep floats precise; the world
    * renderer keeps it (0 before there is one).
    */
   public float getRenderOriginX() {
      return worldRenderer == null ? 0.0f : worldRenderer.getRenderOriginX();
   }

   public float getRenderOriginY() {
      return worldRenderer == null ? 0.0f : worldRenderer.getRenderOriginY();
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
      tickFraction = alpha;
      secondsPlayed = (ticks + alpha) / 24.0f;
   }

   /** The server's game time at login, in seconds. */
   public void setInitialWurmTime(long seconds) {
      lastTime = seconds;
      lastTimeMillis = System.currentTimeMillis();
      timeRate = 1.0;
      timeKnown = true;
   }

   /**
    * The server's game time, in seconds. Between two of them the clock runs on at the rate they
    * showed.
    */
   public void setWurmTime(long seconds) {
      long now = System.currentTimeMillis();
      if (timeKnown && now > lastTimeMillis && seconds > lastTime) {
         timeRate = (seconds - lastTime) * 1000.0 / (now - lastTimeMillis);
      }
      lastTime = seconds;
      lastTimeMillis = now;
      timeKnown = true;
   }

   /** The game time now, in seconds, with the offset. */
   public long getWurmTime() {
      return getServerTime() + timeOffset;
   }

   /** Seconds added to the game time (weather controls, effects). */
   public long getWurmTimeOffset() {
      return timeOffset;
   }

   public void setWurmTimeOffset(long timeOffset) {
      this.timeOffset = timeOffset;
   }

   /** The server's game time now, in seconds, without the offset. */
   private long getServerTime() {
      if (!timeKnown) {
         return 0L;
      }
      return lastTime + (long) ((System.currentTimeMillis() - lastTimeMillis) * timeRate / 1000.0);
   }

   /** True once the server told the game time. */
   boolean isTimeKnown() {
      return timeKnown;
   }

   /** Sets the offset so that the game clock shows hour:minute:second. */
   public void setWurmTimeOffsetFromTime(int hour, int minute, int second) {
      long serverTime = getServerTime();
      long dayStart = serverTime - Math.floorMod(serverTime, 86400L);
      timeOffset = dayStart + hour * 3600L + minute * 60L + second - serverTime;
   }

   /** The time of day, 0 at midnight to 1. */
   public double getDayFraction() {
      return Math.floorMod(getWurmTime(), 86400L) / 86400.0;
   }

   /** Sends the action to the hovered object; nothing when nothing is hovered. */
   public void sendHoveredAction(PlayerAction action) {
      if (currentHoveredObject != null) {
         getServerConnection().sendAction(currentHoveredObject.getId(), action.getId());
      }
   }

   /** Sends an action that needs no target. */
   public void sendLocalAction(PlayerAction action) {
      getServerConnection().sendLocalAction(action.getId());
   }

   /** Activates the hovered item as the source of following actions; -1 (none) when nothing is hovered. */
   public void activateHoveredItem() {
      getServerConnection().sendActivateItem(currentHoveredObject == null ? -1L : currentHoveredObject.getId());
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
      if (!ownBodyAdded) {
         cellRenderer.addRenderable(player.getPlayerBody());
         ownBodyAdded = true;
      }
   }

   public void removeOwnBody() {
      if (ownBodyAdded) {
         cellRenderer.removeRenderable(player.getPlayerBody(), false);
         ownBodyAdded = false;
      }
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

   public boolean isDrumrollEffectRequested() {
      return drumrollEffectRequested;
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
      this.screenshotSeries = series;
      this.screenshotID = id;
      this.screenShotRequired = required;
   }

   public long getScreenshotSeries() {
      return screenshotSeries;
   }

   public long getScreenshotID() {
      return screenshotID;
   }

   private static void dropDeadLights(MasterLightManager lightManager) {
      for (LightReference reference : lightManager.getLightSources()) {
         if (reference != null && !reference.source.isAlive()) {
            lightManager.removeLight(reference.source);
         }
      }
   }
}
