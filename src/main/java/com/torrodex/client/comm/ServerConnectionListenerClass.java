/*
 * Applies decoded server events to the client World, updating the HUD, the player, the terrain
 * buffers, the cell renderer, the effect renderer, the light managers, the sound engine and the
 * inventory windows. Creatures, ground items, structures and server-keyed effects are kept in maps
 * keyed by id so later messages can find them again, and id -1 usually addresses the local player
 * body rather than a map entry. Attach and vehicle-control requests that name a carrier not yet
 * created are held in pending fields, and addTheCreature replays them once that carrier arrives.
 * loginResult clears that pending state and records the server time that serverTime measures from,
 * while reconnect empties the maps and removes every tracked effect. Model names for added
 * creatures, items and corpses first pass through a phobia filter, and addItem also applies season
 * and falling-animation rewrites.
 */
package com.torrodex.client.comm;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.Friend;
import com.torrodex.client.game.FriendsManager;
import com.torrodex.client.game.KingdomInfo;
import com.torrodex.client.game.SkillLogic;
import com.torrodex.client.game.SpellEffect;
import com.torrodex.client.game.Ticket;
import com.torrodex.client.game.TicketData;
import com.torrodex.client.game.TicketsManager;
import com.torrodex.client.game.World;
import com.torrodex.client.game.inventory.InventoryMetaWindowManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.GroundItemData;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.cell.LinkProtection;
import com.torrodex.client.renderer.cell.MountItems;
import com.torrodex.client.renderer.cell.PlayerArmorEquipement;
import com.torrodex.client.renderer.cell.PlayerCellRenderable;
import com.torrodex.client.renderer.cell.PlayerFace;
import com.torrodex.client.renderer.cell.WaystoneData;
import com.torrodex.client.renderer.effects.ArrowProjectile;
import com.torrodex.client.renderer.effects.CaptureTowers;
import com.torrodex.client.renderer.effects.CatapultProjectile;
import com.torrodex.client.renderer.effects.ChallangeDestructionEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.renderer.effects.CustomParticleEffectXml;
import com.torrodex.client.renderer.effects.DoomEffect;
import com.torrodex.client.renderer.effects.Effect;
import com.torrodex.client.renderer.effects.FireEffect;
import com.torrodex.client.renderer.effects.FirePillarEffect;
import com.torrodex.client.renderer.effects.FireworksEffect;
import com.torrodex.client.renderer.effects.FungusTrap;
import com.torrodex.client.renderer.effects.GlobalWarningEffect;
import com.torrodex.client.renderer.effects.IcePillar;
import com.torrodex.client.renderer.effects.IndentationEffect;
import com.torrodex.client.renderer.effects.IslandEffect;
import com.torrodex.client.renderer.effects.ItemSpawnEffect;
import com.torrodex.client.renderer.effects.LavaBoulderProjectile;
import com.torrodex.client.renderer.effects.LightBeamEffect;
import com.torrodex.client.renderer.effects.LightningBoltEffect;
import com.torrodex.client.renderer.effects.MeteorEffect;
import com.torrodex.client.renderer.effects.ParticleProjectileEffect;
import com.torrodex.client.renderer.effects.PlateauEffect;
import com.torrodex.client.renderer.effects.ProjectileLandEffect;
import com.torrodex.client.renderer.effects.RavineEffect;
import com.torrodex.client.renderer.effects.RiftSpawnEffect;
import com.torrodex.client.renderer.effects.ShardOfIce;
import com.torrodex.client.renderer.effects.Tentacles;
import com.torrodex.client.renderer.effects.TextureGroundEffect;
import com.torrodex.client.renderer.effects.VolcanoEruptEffect;
import com.torrodex.client.renderer.effects.XmasLightsEffect;
import com.torrodex.client.renderer.gui.CreationFrame;
import com.torrodex.client.renderer.gui.CreationListItem;
import com.torrodex.client.renderer.gui.Recipe;
import com.torrodex.client.renderer.gui.RecipeListItem;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.structures.BridgeData;
import com.torrodex.client.renderer.structures.FenceData;
import com.torrodex.client.renderer.structures.HouseData;
import com.torrodex.client.renderer.structures.MineDoorData;
import com.torrodex.client.renderer.structures.StructureData;
import com.torrodex.client.renderer.structures.StructureTiles;
import com.torrodex.client.renderer.structures.WallData;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.sound.FixedSoundSource;
import com.torrodex.client.util.SecureStrings;
import com.torrodex.math.Vector3f;
import com.torrodex.mesh.Tiles;
import com.torrodex.shared.constants.BridgeConstants;
import com.torrodex.shared.constants.CommonConstantsUtility;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.constants.PlayerOnlineStatus;
import com.torrodex.shared.constants.StructureConstants;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.StructureTypeEnum;
import com.torrodex.shared.constants.TicketGroup;
import com.torrodex.shared.util.MaterialUtilities;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConnectionListenerClass {
    private static final Logger logger = Logger.getLogger(ServerConnectionListenerClass.class.getName());
    /**
     * Class name string passed to logger.entering so the debug trace names this class.
     */
    private static final String CLASS_NAME = ServerConnectionListenerClass.class.getName();

    private final WurmClientBase wurmClient;
    private final World world;
    /**
     * Taken from the world once in the constructor, so every inventory message uses this
     * reference.
     */
    private final InventoryMetaWindowManager inventoryManager;

    /**
     * Ground item renderables by server id. addItem, the corpse path and the default projectile
     * path each remove an existing entry through removeItem before storing a new one, so the cell
     * renderer holds one renderable per id.
     */
    private final Map<Long, GroundItemCellRenderable> groundItems = new HashMap<>();
    /**
     * Creature renderables by server id. addTheCreature updates an existing entry in place rather
     * than making a second renderable; deleteCreature and playDeadThenReplaceWithCorpse drop
     * entries, and reconnect empties the map.
     */
    private final Map<Long, CreatureCellRenderable> creatures = new HashMap<>();
    /**
     * Houses, bridges, fences and mine doors by id. Fence ids are rebuilt from coordinates with
     * Tiles.getFenceId and mine door ids with Tiles.getTileId at layer 0, so those structures can
     * be found again from position data alone.
     */
    private final Map<Long, StructureData> structures = new HashMap<>();
    /**
     * Server-keyed effects stored by the private addEffect. The map holds one effect per id, the
     * one added last, and removeEffect uses it to find the effect to take out of the renderer and
     * light manager.
     */
    private final Map<Long, Effect> effects = new HashMap<>();

    // Stores pending rider and draggable animal creation. Only one can be active at a time.
    // for remounting an animal that can be ridden, see setVehicleController()
    private CarrierControllerPending pendingCarrierControl;
    /**
     * Held attachments whose carrier is unknown, keyed by passenger id; attachCreature keeps only
     * the first request per passenger. Because this is a ConcurrentHashMap, addTheCreature can
     * remove entries from inside its forEach without a ConcurrentModificationException.
     */
    private final ConcurrentHashMap<Long, CreatureAttachmentPending> pendingAttachments = new ConcurrentHashMap<>();

    /**
     * Filled lazily on the first checkForPhobiaModel call while the phobia option is on.
     * loadPhobiaList never returns null, so even an empty result stays cached and the resource is
     * not read again.
     */
    private List<String> phobiaList = null;
    /**
     * Server clock in milliseconds at login, set by loginResult; serverTime counts elapsed ticks
     * from it.
     */
    private long serverTimeAtLogin;
    // guards against adding the same projectile twice in a row
    private long oldProjectileId = -1;

    /**
     * The world must already hold its inventory manager here, because it is read once and cached.
     */
    public ServerConnectionListenerClass(WurmClientBase aWurmClient, World aWorld) {
        world = aWorld;
        inventoryManager = world.getInventoryManager();
        wurmClient = aWurmClient;
    }

    /**
     * Places the player for a new session. Body position and layer are set before teleportTo, and
     * the cell renderer position is refreshed right after the teleport. Coordinates go in as (x,
     * h, y), with height in the middle. Model, kingdom, blood kingdom, bridge and ground offset
     * follow. The float ground offset is truncated to int, so 2.9 becomes 2.
     */
    public void loginResult(String message, String model, float x, float y, float h, float yRot, int layer,
            long wurmTimeSeconds, long serverTimeMillis, byte commandType, byte kingdomId,
            int counter, byte bloodKingdom, long bridgeId, float groundOffset) {
        world.getHud().textMessage(":Event", 1.0f, 1.0f, 1.0f, message);

        world.getPlayer().getPlayerBody().setPos(x, h, y);
        world.getPlayer().getPlayerBody().setLayer(layer);

        world.getPlayer().teleportTo(x, h, y, yRot, false, layer, true, commandType, true, counter);
        world.getCellRenderer().updatePos();
        world.getPlayer().getPlayerBody().setBodyModel(model);
        world.getPlayer().getPlayerBody().setKindgomId(kingdomId);
        world.getPlayer().getPlayerBody().setBloodKindgomId(bloodKingdom);
        world.getPlayer().setBridgeId(bridgeId);
        world.getPlayer().setGroundOffset((int)groundOffset, true, false);
        // The login server time is the zero point for serverTime's tick count, so the client's
        // expected ticks are cleared to match.
        serverTimeAtLogin = serverTimeMillis;
        wurmClient.clearExpectedTicks();
        // Sets the starting game clock in seconds; serverTime later moves it with setWurmTime.
        world.setInitialWurmTime(wurmTimeSeconds);

        // Controller and attachment requests from before this login are dropped, so none is
        // replayed onto a creature that arrives in the new session.
        pendingCarrierControl = null;
        pendingAttachments.clear();
    }

    /**
     * Converts server milliseconds since login into ticks at 24 per second. For example, 150000 ms
     * gives 150000 * 24 / 1000 = 3600 ticks. That is above the 2880 threshold (120 seconds), so
     * the client is told to expect 3600. Smaller counts push nothing. The world clock is set on
     * every call.
     */
    void serverTime(long wurmTimeSeconds, long serverTimeMillis) {
        int expectedTicks = (int)((serverTimeMillis - serverTimeAtLogin) * 24L / 1000L);
        if (expectedTicks > 1440 * 2) {
            wurmClient.setExpectedTicks(expectedTicks);
        }

        world.setWurmTime(wurmTimeSeconds);
    }

    public void clearTextWindow(final String window) {
        world.getHud().clearWindow(window);
    }

    /**
     * Every message goes to the named chat window. A non-zero onScreenType also shows it on screen
     * in the same colour, and the type is passed through unchanged.
     */
    public void textMessage(final String title, final float r, final float g, final float b, final String message, final byte onScreenType) {
        world.getHud().textMessage(title, r, g, b, message);

        if (onScreenType != 0) {
            world.getHud().addOnscreenMessage(message, r, g, b, onScreenType);
        }
    }

    /**
     * The window keeps each segment's colour. The on-screen copy is the segments' text joined with
     * no separator and drawn with 255 on every channel, whereas the plain variant passes its r, g,
     * b unchanged.
     */
    void textMessage(final String title, final List<MulticolorLineSegment> segments, final byte onScreenType) {
        world.getHud().textMessage(title, segments);

        if (onScreenType != 0) {
            StringBuilder message = new StringBuilder();

            for (MulticolorLineSegment segment : segments) {
                message.append(segment.getText());
            }

            world.getHud().addOnscreenMessage(message.toString(), 255.0F, 255.0F, 255.0F, onScreenType);
        }
    }

    /**
     * Unlike loginResult, this passes the local flag and disembark through, passes false in the
     * argument where login passes true, and asks the cell renderer for a cleanup instead of a
     * position update. Coordinates go in as (x, h, y).
     */
    void teleport(boolean local, float x, float y, float h, float yRot, int layer, int count, boolean disembark, byte commandType, int teleportCounter) {
        world.getPlayer().teleportTo(x, h, y, yRot, local, layer, disembark, commandType, false, teleportCounter);
        world.getCellRenderer().requestCleanup();
    }

    /**
     * The entry trace is built only when dev debug is on and FINE logging is enabled, so normal
     * runs just forward the speed.
     */
    void setSpeedModifier(final float speed) {
        if (Options.USE_DEV_DEBUG) {
            if (logger.isLoggable(Level.FINE)) {
                logger.entering(CLASS_NAME, "setSpeedModifier", new Object[] { speed });
            }
        }

        world.getPlayer().setSpeedModifier(speed);
    }

    /**
     * Creates or refreshes a creature renderable. For a known id it renames the renderable and
     * sets hover text, kingdom and bridge, then snaps position, layer and rotation only when they
     * differ. For a new id, type 1 builds a PlayerCellRenderable with the sound source id. Any
     * other type builds a plain CreatureCellRenderable, and type 2 is also marked as an item. Both
     * paths end by replaying held controller and attachment requests.
     */
    public void addTheCreature(final long id, final String modelName, final String lName, final String hoverText, final byte materialId, final float x,
            final float y, final float h, final float rot, final byte layer, final boolean floating, final byte type, final boolean solid,
            final int soundSourceID, byte kingdomId, byte bloodKingdom, byte rarity, long bridgeId, byte modtype) {
        if (Options.USE_DEV_DEBUG) {
            if (logger.isLoggable(Level.FINER)) {
                logger.entering(getClass().getName(), "addCreature");
            }
        }

        // The phobia filter may swap the model for a blob model before either path uses the name.
        String modelnameToUse = checkForPhobiaModel(modelName);

        if (creatures.containsKey(id)) {
            CreatureCellRenderable creatureRenderable = creatures.get(id);
            creatureRenderable.rename(lName, modelnameToUse, materialId);
            creatureRenderable.setHoverText(hoverText);
            creatureRenderable.setKingdomId(kingdomId);
            creatureRenderable.setBridgeId(bridgeId);

            // Position is snapped only when x, y or h changed, so a re-sent creature standing
            // still keeps any smoothing in progress.
            if ((creatureRenderable.getXPos() != x) || (creatureRenderable.getYPos() != y) || (creatureRenderable.getHPos() != h)) {
                creatureRenderable.setPosImmediately(x, y, h, false, false);
            }

            if (creatureRenderable.getLayer() != layer) {
                creatureRenderable.setLayer(layer);
            }

            // The server rotation is mirrored and turned half a turn, so a server value of 90 is
            // stored as -90 + 180 = 90 and 0 as 180. Comparing against the converted value avoids
            // a needless snap.
            if (creatureRenderable.getRot() != (-rot + 180.0f)) {
                creatureRenderable.setRotImmediately(-rot + 180.0f);
            }
        } else {
            // The new creature gets the same converted rotation as the update path, so both paths
            // store rotation the same way.
            CreatureData creature = new CreatureData(id, modelnameToUse, lName, materialId, x, y, h, (-rot + 180.0F), layer, floating, kingdomId, rarity, bloodKingdom, bridgeId, modtype);
            CreatureCellRenderable creatureRenderable;

            if (type == 1) {
                creatureRenderable = new PlayerCellRenderable(world, creature, soundSourceID);
                creatureRenderable.initialize();
            } else {
                creatureRenderable = new CreatureCellRenderable(world, creature);
                creatureRenderable.initialize();

                if (type == 2) {
                    creatureRenderable.setItem(true);
                }
            }

            creatureRenderable.setHoverText(hoverText);

            // If the player's carrier has this id, the player is relinked to the new renderable so
            // the player stays attached to the object now in the map.
            if (world.getPlayer().getCarrierCreature() != null) {
                if (id ==  world.getPlayer().getCarrierCreature().getId()) {
                    world.getPlayer().replaceCarrierCreature(creatureRenderable);
                }
            }

            // Lets the select bar adopt this renderable if it was set to keep this id selected.
            world.getHud().getSelectBar().setNewSelectedIfKeepId(creatureRenderable);

            // Collision is only switched on here. A non-solid creature keeps the renderable's
            // default.
            if (solid) {
                creatureRenderable.setCollidable(solid);
            }

            // Stored in the map before being added to the cell renderer; the replay below also
            // looks creatures up in this map.
            creatures.put(creature.getId(), creatureRenderable);
            world.getCellRenderer().addRenderable(creatureRenderable);
        }

        // Apply any controller or attachments that were waiting for this creature.
        if (pendingCarrierControl != null && pendingCarrierControl.getCarrier() == id) {
            // Replays the held controller call with its stored values. setVehicleController now
            // finds the carrier in creatures and takes its attach branch, and the held request is
            // then cleared so it is applied only once.
            setVehicleController(pendingCarrierControl.getController(), pendingCarrierControl.getCarrier(), pendingCarrierControl.getxOffset(),
                    pendingCarrierControl.getyOffset(), pendingCarrierControl.gethOffset(), pendingCarrierControl.getMaxDepth(),
                    pendingCarrierControl.getMaxHeight(), pendingCarrierControl.getMaxHeightDiff(), pendingCarrierControl.getVehicleRotation(),
                    pendingCarrierControl.getPlaceId());
            pendingCarrierControl = null;
        }
        // Every held attachment whose carrier is now known is applied and removed, not only those
        // naming this id. Attachments whose carrier is still missing stay for a later creature.
        if (pendingAttachments.size() > 0) {
            pendingAttachments.forEach((passenger, pending) -> {
                if (creatures.containsKey(pending.getCarrierId())) {
                    attachCreature(pending.getPassengerId(), pending.getCarrierId(), pending.getOffx(), pending.getOffy(),
                            pending.getOffz(), pending.getPlaceId());
                    pendingAttachments.remove(passenger);
                }
            });
        }
    }

    /**
     * Passes a fixed height of -3000.0 to moveCreature along with the packed deltas and rotation.
     */
    public void moveTheCreature(final long id, final byte x, final byte y, final byte rot) {
        moveCreature(id, x, y, -3000.0F, rot);
    }

    /**
     * x and y are deltas in tenths, so bytes 5 and -3 move by 0.5 and -0.3. The rotation byte maps
     * 256 steps to 360 degrees and is then mirrored and shifted by 180: byte 64 gives -(64 * 360 /
     * 256) + 180 = -90 + 180 = 90. When the player controls this creature as its carrier, the
     * deltas are replaced by zero and only height and rotation apply.
     */
    void moveCreature(long id, final byte x, final byte y, final float h, final byte rot) {
        CreatureCellRenderable creature = creatures.get(id);

        if (creature != null) {
            float rotA = -(rot * 360.0f / 256.0f) + 180.0f;

            if (world.getPlayer().isCarrierController() && (world.getPlayer().getCarrierCreature() == creature)) {
                creature.move(0.0f, 0.0f, h, rotA);
            } else {
                creature.move(x / 10.0f, y / 10.0f, h, rotA);
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("Can't move creature " + id + " because it doesn't exist");
            }
        }
    }

    /**
     * Takes a creature out of the scene. If it was not in the select bar but rides a carrier, the
     * carrier's select bar entry is refreshed instead. The map entry is removed in every case, so
     * later messages with this id treat it as gone. A player renderable also clears its texture.
     */
    void deleteCreature(long id) {
        CreatureCellRenderable creature = creatures.get(id);

        if (creature != null) {
            boolean didUpdateItem = world.getHud().getSelectBar().removeItem(creature.getId());

            if (!didUpdateItem && (creature.getCarrierCreature() != null)) {
                world.getHud().getSelectBar().updateItem(creature.getCarrierCreature().getId());
            }

            // A creature already playing or queued for its "die" animation is flagged to remove
            // itself when that animation ends, rather than being removed from the cell renderer
            // now.
            if (((creature.getCurrentAnimation() != null) && creature.getCurrentAnimation().getName().equals("die"))
                    || creature.hasDeathAnimationQueued()) {
                creature.setRemoveWhenDeadAnimIsDone(true);
            } else {
                world.getCellRenderer().removeRenderable(creature, true);
            }

            creatures.remove(id);

            if (creature instanceof PlayerCellRenderable) {
                ((PlayerCellRenderable) creature).clearTexture();
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("Can't delete creature " + id + " because it doesn't exist");
            }
        }
    }

    /**
     * Turns a creature into a corpse ground item. A known creature gives the corpse its current
     * rotation, X scale and bridge id; otherwise rotation 0, the given size and bridge -10 are
     * used. If the creature has a "die" animation it plays once and the corpse waits in the
     * world's corpses-to-add-later list under the creature's id. Without that animation, or for an
     * unknown creature, the corpse is added at once.
     */
    void playDeadThenReplaceWithCorpse(long creatureId, long corpseId, final String modelName, final String lName, final String hoverText,
    		final byte materialId, final float x, final float y, final float h, final float rot, final byte layer, final String description,
    		final short iconId, float size, int cMod) {
        boolean addCorpseNow = false;
        float creatureRot = 0.0F;
        float creatureSize = size;
        String modelnameToUse = checkForPhobiaModel(modelName);
        CreatureCellRenderable creature = creatures.get(creatureId);
        long bridgeId = -10;

        if (creature != null) {
            boolean didUpdateItem = world.getHud().getSelectBar().removeItem(creature.getId());

            if (!didUpdateItem && (creature.getCarrierCreature() != null)) {
                world.getHud().getSelectBar().updateItem(creature.getCarrierCreature().getId());
            }

            creatureRot = creature.getRot();
            creatureSize = creature.getXScaleWithoutOffset();

            if (creature.getAnimation("die") != null) {
                // Plays "die" once without looping, and the creature removes itself when the
                // animation finishes.
                creature.playAnimation("die", false, true);
                creature.setRemoveWhenDeadAnimIsDone(true);
            } else {
                world.getCellRenderer().removeRenderable(creature, true);
                addCorpseNow = true;
            }

            bridgeId = creature.getBridgeId();
            creatures.remove(creatureId);
        }

        // The rotation comes from the creature renderable, which already stores the converted
        // form, so it is not negated as in addItem.
        GroundItemData item = new GroundItemData(corpseId, modelnameToUse, lName, hoverText, materialId, x, y, h, creatureRot, 1.0F, 1.0F, 1.0F, 0.0F,
                layer, description, iconId, creatureSize, (byte)0, bridgeId, (byte)0, -10, cMod);
        GroundItemCellRenderable groundItemRenderable = new GroundItemCellRenderable(item);
        groundItemRenderable.initialize();
        groundItemRenderable.touch();

        // An older ground item with the corpse id is fully removed first, which also clears it
        // from the delayed-corpse list and the select bar.
        if (groundItems.containsKey(item.getId())) {
            removeItem(item.getId());
        }

        // The corpse goes into groundItems right away even when its rendering is delayed, so
        // removeItem can find it and remove it from the delayed list before it appears.
        groundItems.put(item.getId(), groundItemRenderable);

        if (addCorpseNow || (creature == null)) {
            world.getCellRenderer().addRenderable(groundItemRenderable);
        } else {
            if (creature != null) {
                world.getCorpsesToAddLaterList().put(creature.getId(), groundItemRenderable);
            }
        }
    }

    void startMoving() {
    	world.getPlayer().startMoving();
    }

    /**
     * Distant terrain takes short heights plus type bytes. The arguments are reordered so the
     * start coordinates come first, as the buffer expects.
     */
    void tileSomeStripFar(short width, short height, short[][] tileData, short xStart, short yStart, byte[][] types) {
    	world.getDistantTerrainBuffer().tileStrip(xStart, yStart, width, height, tileData, types);
    }

    /**
     * Near terrain takes int tile data with water heights and extra bytes, reordered to start
     * coordinates first.
     */
    public void tileSomeStrip(short width, short height, int[][] tileData, short[][] waterHeights, short xStart, short yStart, byte[][] extra) {
    	world.getNearTerrainBuffer().tileStrip(xStart, yStart, width, height, tileData, waterHeights, extra);
    }

    /**
     * Hands the action list for a popup request to the HUD, which matches it by requestId.
     */
    void addAvailableActions(final byte requestId, final List<PlayerAction> actionList, final String helpTopic) {
    	world.getHud().popupReceived(requestId, actionList, helpTopic);
    }

    public void addAvailableSelectionBarActions(final byte requestId, final List<PlayerAction> actionList) {
        world.getHud().getSelectBar().addActions(requestId, actionList);
    }

    public void updateSelectionbarActions(long id) {
    	world.getHud().getSelectBar().updateItem(id);
    }

    public void setSelectedItemForKeeping(long id) {
    	world.getHud().getSelectBar().keepSelectedItem(id);
    }

    /**
     * Model names pass through the phobia, season and falling-animation filters in that order, and
     * the rotation is negated for the renderable. The parent link is resolved before insertion. An
     * existing item with this id is fully removed first, so the cell renderer, delayed-corpse list
     * and select bar keep no old copy.
     */
    void addItem(final long id, final String modelName, final String lName, final String hoverText, final byte materialId, final float x,
    		final float y, final float h, final float rot, final byte layer, final String description, final short iconId, float scale,
    		long bridgeId, byte rarity, byte placeable, long parent, int cMod) {
        String modelnameToUse = checkForPhobiaModel(modelName);
        modelnameToUse = checkForSeasonMapping(modelnameToUse);
        modelnameToUse = checkIfShouldRemoveAnimatingFalling(modelnameToUse);

        GroundItemData item = new GroundItemData(id, modelnameToUse, lName, hoverText, materialId, x, y, h, -rot, 1.0F, 1.0F, 1.0F, 0.0F, layer,
                description, iconId, scale, rarity, bridgeId, placeable, parent, cMod);
        GroundItemCellRenderable groundItemRenderable = new GroundItemCellRenderable(item);
        groundItemRenderable.initialize();
        groundItemRenderable.updateParent();

        if (groundItems.containsKey(item.getId())) {
            removeItem(item.getId());
        }

        world.getHud().getSelectBar().setNewSelectedIfKeepId(groundItemRenderable);
        groundItems.put(item.getId(), groundItemRenderable);
        world.getCellRenderer().addRenderable(groundItemRenderable);
    }

    /**
     * Builds a projectile from position and velocity vectors. Only type 2 produces anything, a
     * CatapultProjectile; other types return without effect or log.
     */
    void addNewProjectile(final long id, final byte type, final String modelName, final String lName, final byte materialId, final Vector3f startingPosition,
            final Vector3f startingVelocity, final Vector3f endingPosition, final float rotation, final byte layer) {
        if (Options.USE_DEV_DEBUG) {
            logger.log(Level.INFO, "New projectile type added: " + id + ", starting at: " + startingPosition.toString() + ", velocity of: " + startingVelocity.toString() + ", ending at: " + endingPosition.toString());
        }

        if (type == 2) {
            CatapultProjectile catapultProjectile = new CatapultProjectile(world, new SecureStrings(modelName), startingPosition, startingVelocity,
                    endingPosition, rotation, layer);
            world.getWorldRenderer().getEffectRenderer().addEffect(catapultProjectile);
        }
    }

    /**
     * Dispatches a projectile by type. Source and target resolve the same way: -1 is the player
     * body, otherwise creatures are checked first and then ground items, and an unknown id stays
     * null. isCreatuer is true when the target is the player or a creature and is passed to
     * arrows. Type 4 needs a target; 1 is an arrow; 3 a lava boulder; 2 and 9 catapults that
     * differ only in one flag; 5 to 8 particle bolts. Any other type becomes a ground item.
     */
    void addProjectile(final long id, final byte type, final String modelName, final String lName, final byte materialId, final float startX, final float startY, final float startH,
            final float rot, final byte layer, final float endX, final float endY, final float endH, long sourceId, long targetId, float secondsInAir, float realSecondsInAir) {
        // For ids 7, 7, 7 in a row, the first is accepted, the second dropped with the memory
        // reset to -1, and the third accepted again. For 7, 8, 7 all three are accepted.
        if (oldProjectileId == id) {
            if (Options.USE_DEV_DEBUG) {
                logger.log(Level.WARNING, "Should not add same projectile twice.");
            }
            oldProjectileId = -1;
            return;
        }
        oldProjectileId = id;
        CellRenderable sourceCreature = null;
        if (sourceId == -1) {
            sourceCreature = world.getPlayer().getPlayerBody();
        } else {
            if (creatures.containsKey(sourceId)) {
                sourceCreature = creatures.get(sourceId);
            } else {
            	if (groundItems.containsKey(sourceId)) {
            		sourceCreature = groundItems.get(sourceId);
            	}
            }
        }
        CellRenderable targetCreature = null;
        boolean isCreatuer = false;
        if (targetId == -1) {
            targetCreature = world.getPlayer().getPlayerBody();
            isCreatuer = true;
        } else {
            if (creatures.containsKey(targetId)) {
                targetCreature = creatures.get(targetId);
                isCreatuer = true;
            } else	{
            	if (groundItems.containsKey(targetId)) {
            		targetCreature = groundItems.get(targetId);
            		isCreatuer = false;
            	}
            }
        }
        if (type == 4) {
            if (targetCreature != null) {
                // The ice shard follows a target rather than an end point and takes its start as
                // (x, h, y). It is also registered as a light on the projectile's layer.
                ShardOfIce shardOfIce = new ShardOfIce(world, new SecureStrings("model.spell.iceshard"), startX, startH, startY, rot,
                        targetCreature, layer);
                world.getLightManager(layer).addLight(shardOfIce);
                world.getWorldRenderer().getEffectRenderer().addEffect(shardOfIce);
            } else {
                if (Options.USE_DEV_DEBUG) {
                    logger.warning("Can't find target creature " + targetId + " because it doesn't exist");
                }
            }
        } else {
            if (type == 1) {
                // Arrows take the start as (x, h, y) but the end as (x, y, h). They also get the
                // target renderable, its id, whether it is a creature, and the source for the
                // flight.
                ArrowProjectile arrowProjectile = new ArrowProjectile(world, new SecureStrings(modelName), startX, startH, startY, rot, endX, endY, endH, targetCreature, targetId, layer, secondsInAir, isCreatuer, sourceCreature);
                world.getWorldRenderer().getEffectRenderer().addEffect(arrowProjectile);
            } else {
            	if (type == 3) {
            		// Lava boulders and catapults take both start and end in (x, y, h) order.
            		LavaBoulderProjectile lavaBoulderProjectile = new LavaBoulderProjectile(world, new SecureStrings(modelName),
            				startX, startY, startH, endX, endY, endH, secondsInAir, rot, layer);
            		world.getWorldRenderer().getEffectRenderer().addEffect(lavaBoulderProjectile);
            	} else if (type == 2) {
            		CatapultProjectile catapultProjectile = new CatapultProjectile(world, new SecureStrings(modelName), startX, startY, startH, endX, endY, endH,
            				secondsInAir, realSecondsInAir, rot, layer, true, sourceCreature);
            		world.getWorldRenderer().getEffectRenderer().addEffect(catapultProjectile);
            	} else if (type == 9) {
            		CatapultProjectile catapultProjectile = new CatapultProjectile(world, new SecureStrings(modelName), startX, startY, startH, endX, endY, endH,
            				secondsInAir, realSecondsInAir, rot, layer, false, sourceCreature);
            		world.getWorldRenderer().getEffectRenderer().addEffect(catapultProjectile);
            	} else if (type == 6) {
            		// Each bolt type names its particle definitions, with a head first and one or
            		// more tails.
            		addPewProjectile(sourceCreature, targetCreature, startX, startY, startH, endX, endY, endH, layer, secondsInAir, "acidBolt1", "acidTail1");
            	} else if (type == 7) {
            		addPewProjectile(sourceCreature, targetCreature, startX, startY, startH, endX, endY, endH, layer, secondsInAir, "fireBolt1", "fireTail1", "fireTail2");
            	} else if (type == 5) {
            		addPewProjectile(sourceCreature, targetCreature, startX, startY, startH,
            				endX, endY, endH, layer, secondsInAir, "iceBolt1", "iceTail1");
            	} else if (type == 8) {
            		addPewProjectile(sourceCreature, targetCreature, startX, startY, startH, endX, endY, endH, layer,
            				secondsInAir, "lightningBolt1", "lightningTail1");
            	} else {
            		// Unknown Projectile type create a default item
            	    GroundItemData item = new GroundItemData(id, modelName, lName, "", materialId, startX, startY, startH, -rot, 1.0F, 1.0F, 1.0F, 0.0F, layer,
                            "", (short)0, 1.0f, (byte)0, -10, (byte)0, -10, 0);
            	    GroundItemCellRenderable groundItemRenderable = new GroundItemCellRenderable(item);
            	    groundItemRenderable.initialize();

            	    if (groundItems.containsKey(item.getId())) {
            	        removeItem(item.getId());
            	    }

            	    groundItems.put(item.getId(), groundItemRenderable);
            	    world.getCellRenderer().addRenderable(groundItemRenderable);
            	}
            }
        }
    }

    /**
     * Runs a particle projectile built from one or more named particle definitions. The start is
     * passed as (x, h, y) and the end as (x, y, h). A known source plays "shoot" once, not looped
     * and not frozen.
     */
    private void addPewProjectile(CellRenderable sourceCreature, CellRenderable targetCreature, float startX, float startY, float startH, float endX, float endY,
            float endH, byte layer, float secondsInAir, String... customParticleNames) {
		ParticleProjectileEffect effect = new ParticleProjectileEffect(world, startX, startH,
				startY, endX, endY, endH, sourceCreature, targetCreature, layer, secondsInAir, customParticleNames);
		world.getWorldRenderer().getEffectRenderer().addEffect(effect);
		if (sourceCreature != null) {
			sourceCreature.playAnimation("shoot", false, false);
		}
    }

    /**
     * Returns the started effect, or null when effectName has no entry in the custom particle
     * list. The position is given as (x, z, y). The effect is not stored in effects, so
     * removeEffect cannot reach it and the caller keeps the only handle.
     */
    public CustomParticleEffect addGenericParticle(String effectName, float xPos, float yPos,
            float zPos, byte layer) {
        CustomParticleEffect particleEffect = new CustomParticleEffect(world, effectName, "");
        CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get(effectName);
        if (effectInfo != null) {
            particleEffect.initialize(world, effectInfo, null, layer, 0f);
            particleEffect.setPosition(xPos, zPos, yPos);
            world.getWorldRenderer().getEffectRenderer().addEffect(particleEffect);
            return particleEffect;
        }
        return null;
    }

    /**
     * Removes the renderable from the cell renderer and the map, then also from the delayed-corpse
     * list and the select bar, so a corpse removed before its death animation ends never appears.
     */
    void removeItem(long id) {
        GroundItemCellRenderable item = groundItems.get(id);

        if (item != null) {
            world.getCellRenderer().removeRenderable(item, true);

            groundItems.remove(id);
            removeFromCorpsesToAddLaterListWithId(id);
            world.getHud().getSelectBar().removeItem(id);
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("Can't remove item " + id + " because it doesn't exist");
            }
        }
    }

    /**
     * The delayed-corpse list is keyed by creature id, not corpse id, so the entry is found by
     * scanning values for the corpse's own id. Only the first match is removed.
     */
    private void removeFromCorpsesToAddLaterListWithId(long id) {
        Long itemToRemoveId = null;

        for (Map.Entry<Long, CellRenderable> it : world.getCorpsesToAddLaterList().entrySet()) {
            CellRenderable corpse = it.getValue();

            if ((corpse != null) && (corpse.getId() == id)) {
                itemToRemoveId = it.getKey();
                break;
            }
        }

        if (itemToRemoveId != null) {
            world.getCorpsesToAddLaterList().remove(itemToRemoveId);
        }
    }

    /**
     * Cave strips arrive with width before the tile data and height after it. The buffer gets them
     * in start, width, height order.
     */
    void tileSomeStripCave(short xStart, short yStart, short width, int[][] tiles, short height, short[][] waterHeights, byte[][] extra) {
        world.getCaveBuffer().tileStrip(xStart, yStart, width, height, tiles, waterHeights, extra);
    }

    /**
     * -1 sets the player's HUD action bar. timeleft is in tenths of seconds, so 35 shows 3.5. For
     * another creature it sets the animation loop length. At zero it also resets the loop on the
     * creature's animation target and clears that link, so the target stops repeating the action.
     */
    void setActionString(long creatureID, String actionString, short timeleft) {
        if (creatureID == -1) {
            world.getHud().setAction(actionString, timeleft / 10.0F);
        } else {
            CreatureCellRenderable creature = creatures.get(creatureID);

            if (creature != null) {
                creature.setCalculateAnimationLoop(timeleft / 10.0F);

                if ((timeleft / 10.0F) == 0.0F) {
                    if (creature.getAnimationTarget() != null) {
                        creature.getAnimationTarget().setCalculateAnimationLoop(0.0F);
                    }

                    creature.setAnimationTarget(null);
                }
            }
        }
    }

    void setUpdatePlayerKingdom(byte kingdomId) {
    	world.getPlayer().getPlayerBody().setKindgomId(kingdomId);
    }

    /**
     * The HUD always receives the id, even when no creature matches and it gets null. The player's
     * target flag follows whether the id resolved.
     */
    void setTargetCreature(final long creatureID) {
        CreatureCellRenderable creature = creatures.get(creatureID);
        world.getHud().setTargetCreature(creatureID, creature);

        if (creature != null) {
        	world.getPlayer().setHasTarget(true);
        } else {
        	world.getPlayer().setHasTarget(false);
        }
    }

    /**
     * Marks whether a known creature has a target; unknown ids are ignored without logging.
     */
    public void setHasTarget(final long creatureID, final boolean hasTarget) {
        CreatureCellRenderable creature = creatures.get(creatureID);

        if (creature != null) {
            creature.setHasTarget(hasTarget);
        }
    }

    /**
     * The value is handed to setPercentHealth unchanged.
     */
    void setCreatureDamage(final long creatureID, final float damage) {
        CreatureCellRenderable creature = creatures.get(creatureID);

        if (creature != null) {
            creature.setPercentHealth(damage);
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't set damage of creature " + creatureID + " because it doesn't exist");
            }
        }
    }

    void setItemState(final long itemId, short newStateId) {
        GroundItemCellRenderable item = groundItems.get(itemId);

        if (item != null) {
            return;
        }

        StructureData structure = structures.get(itemId);

        if (structure != null) {
            return;
        }

        if (Options.logExtraErrors.value()) {
            System.out.println("Can't update item state of item " + itemId + " to " + newStateId + " because it doesn't exist");
        }
    }

    void resetMovement() {
    	world.getPlayer().resetMovement();
    }

    void stopSoundEngine() {
    	world.getSoundEngine().stopPersonalSounds();
    }

    void checkIfStartSoundEngine() { }

    /**
     * Starts a ground effect keyed by server id. Only fire receives the hover name of a ground
     * item with this id. Types 5 to 9 pass their own number to FireworksEffect, 16 and 17 build
     * the same GlobalWarningEffect, 20 to 23 pass stages 1 to 4, and 24 ties capture towers to the
     * ground item with this id, which may be null. Unlisted types add nothing.
     */
    void addEffect(long id, short type, float x, float y, float h, int layer, String effectName, float timeout, float rotationOffset) {
        String name;

        if (groundItems.containsKey(id)) {
            name = groundItems.get(id).getHoverName();
        } else {
            name = "";
        }

        switch (type) {
            case 0:
                addEffect(id, new FireEffect(world, name, x, y, h), layer);
                break;
            case 1:
                addEffect(id, new LightningBoltEffect(world, x, y, h), layer);
                break;
            case 2:
                addEffect(id, new LightBeamEffect(world, x, y, h, true), layer);
                break;
            case 3:
                addEffect(id, new LightBeamEffect(world, x, y, h, false), layer);
                break;
            case 4:
                addEffect(id, new XmasLightsEffect(world, x, y, h, true), layer);
                break;
            case 5:
                addEffect(id, new FireworksEffect(world, x, y, h, (short) 5), layer);
                break;
            case 6:
                addEffect(id, new FireworksEffect(world, x, y, h, (short) 6), layer);
                break;
            case 7:
                addEffect(id, new FireworksEffect(world, x, y, h, (short) 7), layer);
                break;
            case 8:
                addEffect(id, new FireworksEffect(world, x, y, h, (short) 8), layer);
                break;
            case 9:
                addEffect(id, new FireworksEffect(world, x, y, h, (short) 9), layer);
                break;
            case 16:
            	addEffect(id, new GlobalWarningEffect(world, x, y, h, 0, false, true, false), layer);
            	break;
            case 17:
            	addEffect(id, new GlobalWarningEffect(world, x, y, h, 0, false, true, false), layer);
            	break;
            case 19:
            	addEffect(id, new ItemSpawnEffect(world, x, y, h), layer);
            	break;
            case 20:
            	addEffect(id, new ChallangeDestructionEffect(world, 1), layer);
            	break;
            case 21:
            	addEffect(id, new ChallangeDestructionEffect(world, 2), layer);
            	break;
            case 22:
            	addEffect(id, new ChallangeDestructionEffect(world, 3), layer);
            	break;
            case 23:
            	addEffect(id, new ChallangeDestructionEffect(world, 4), layer);
            	break;
            case 24:
            	addEffect(id, new CaptureTowers(world, h, groundItems.get(id), layer), layer);
            	break;
            case 25:
            	addEffect(id, new RiftSpawnEffect(world, x, y, h), layer);
            	break;
            case 26:
            	addEffect(id, new ProjectileLandEffect(world, x, y, h), layer);
            	break;
            case 27:
            	// Uses the named custom particle definition, and an unknown name adds nothing. For
            	// a positive id the effect follows a creature with that id if one exists, and it
            	// is stored in effects so removeEffect can end it. An id of 0 or below goes
            	// straight to the renderer untracked.
            	CustomParticleEffect particleEffect = new CustomParticleEffect(world, effectName, "genericEffect");
                CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get(effectName);
                if (effectInfo != null) {
                    particleEffect.initialize(world, effectInfo, null, layer, rotationOffset);
                    particleEffect.setPosition(x, h, y);
                    particleEffect.setTimeout(timeout);
                    if (id > 0 && creatures.get(id) != null) {
                        particleEffect.attachToRenderable(creatures.get(id));
                    }
                    if (id > 0) {
                    	addEffect(id, particleEffect, layer);
                    } else {
                        world.getWorldRenderer().getEffectRenderer().addEffect(particleEffect);
                    }
                }
            	break;
        }
    }

    /**
     * Starts large terrain effects. Plateau, volcano, indentation and island each also add a
     * GlobalWarningEffect under the same id, so that warning is the one left in the effects map
     * for removeEffect. The meteor gets a fixed 1000 followed by the target x, y, h, and
     * lengthMeters truncated to int. Unlisted types add nothing.
     */
    void addComplexEffect(final long id, long target, short type, float x, float y, float h, int layer, float radiusMeters,
            float lengthMeters, final int direction, byte kingdom, byte entityId) {
        switch (type) {
	        case 10:
	    		addEffect(id, new MeteorEffect(world, x, y, 1000, x, y, h, layer, (int) lengthMeters, entityId), layer);
	    		break;
            case 11:
            	addEffect(id, new PlateauEffect(world, x, y, h, radiusMeters), layer);
            	addEffect(id, new GlobalWarningEffect(world, x, y, h, entityId, true, false, true), layer);
            	break;
            case 12:
            	addEffect(id, new VolcanoEruptEffect(world, x, y, (int) radiusMeters), layer);
            	addEffect(id, new GlobalWarningEffect(world, x, y, h, entityId, true, true, true), layer);
            	break;
            case 13:
            	addEffect(id, new IndentationEffect(world, x, y, h, radiusMeters, entityId), layer);
            	addEffect(id, new GlobalWarningEffect(world, x, y, h, entityId, true, true, true), layer);
            	break;
            case 14:
            	addEffect(id, new RavineEffect(world, x, y, direction, lengthMeters, entityId), layer);
            	break;
            case 15:
            	addEffect(id, new IslandEffect(world, x, y, radiusMeters, lengthMeters), layer);
            	addEffect(id, new GlobalWarningEffect(world, x, y, h, entityId, true, false, true), layer);
            	break;
            case 18:
            	addEffect(id, new DoomEffect(world), layer);
            	break;
        }
    }

    /**
     * All tracked effects pass through here. The layer is set first so getLayer picks the right
     * light manager. A LightSource is also registered as a light. The id entry replaces any
     * earlier effect under the same id in the map.
     */
    private void addEffect(long id, Effect effect, final int layer) {
        effect.setLayer(layer);
    	world.getWorldRenderer().getEffectRenderer().addEffect(effect);

        if (effect instanceof LightSource) {
            world.getLightManager(effect.getLayer()).addLight((LightSource) effect);
        }

        effects.put(id, effect);
    }

    /**
     * Removes the effect from the map, calls its removed() hook, and takes it out of the effect
     * renderer. The light manager for its layer is used only when the effect is a LightSource.
     */
    void removeEffect(long id) {
    	Effect effect = effects.remove(id);

        if (effect != null) {
            effect.removed();
        }

        world.getWorldRenderer().getEffectRenderer().removeEffect(effect);

        if (effect instanceof LightSource) {
            world.getLightManager(effect.getLayer()).removeLight((LightSource) effect);
        }
    }

    /**
     * Stamina and damage arrive together and are stored on the player separately.
     */
    void setStamina(final float stamina, float damage) {
    	world.getPlayer().setStamina(stamina);
    	world.getPlayer().setDamage(damage);
    }

    void setHunger(final float hunger, final byte nutrition) {
    	world.getPlayer().setHunger(hunger, nutrition);
    }

    /**
     * Extended hunger form that also carries the four nutrient bytes; the two-argument overload
     * carries only nutrition.
     */
    void setHunger(final float hunger, final byte nutrition, final byte calories, final byte carbs, final byte fats, final byte protein) {
    	world.getPlayer().setHunger(hunger, nutrition, calories, carbs, fats, protein);
    }

    void setThirst(final float thirst) {
    	world.getPlayer().setThirst(thirst);
    }

    void setWeight(final float weight) {
    	world.getPlayer().setWeight(weight);
    }

    /**
     * Time left arrives in tenths of a second, so 25 shows as 2.5.
     */
    void setTimeleft(short timeleft) {
    	world.getHud().setTimeLeft(timeleft / 10.0F);
    }

    /**
     * Houses and bridges are registered through addStructure, which replaces any structure already
     * under the id. Their walls, floors, roofs and parts arrive by later messages that look them
     * up here.
     */
    public void addHouse(final long id, final String name, final short xCenter, final short yCenter, final byte layer) {
        StructureData house = new HouseData(id, name, xCenter, yCenter, layer);
        addStructure(id, house);
    }

    public void addBridge(long id, String name, short xCenter, short yCenter, byte layer) {
    	StructureData bridge = new BridgeData(id, name, xCenter, yCenter, layer);
        addStructure(id, bridge);
	}

    /**
     * An older structure under this id is only taken off the cell renderer before the new one is
     * stored and added. removeStructure is the path that also clears collision data and structure
     * tiles.
     */
    private void addStructure(long id, StructureData structure) {
        StructureData oldStructure = structures.get(id);

        if (oldStructure != null) {
            world.getCellRenderer().removeStructure(oldStructure);

            if (Options.logExtraErrors.value()) {
                System.out.println("WARNING: StructureData " + id + " already existed.");
            }
        }

        structures.put(id, structure);
        world.getCellRenderer().addStructure(structure);
    }

    void removeHouse(final long id) {
    	removeStructure(id);
    }

    /**
     * Removes a structure from the map, calls its own remove(), and clears it from the cell
     * renderer, the collision manager and the world's structure tile store. For a non-zero layer,
     * each freed tile also loses the cave ceiling collision that buildMark added.
     */
    void removeStructure(long id) {
    	StructureData oldStructure = structures.remove(id);
    	if (oldStructure != null) {
    		oldStructure.remove();
    		world.getCellRenderer().removeStructure(oldStructure);
    		world.getCollisionManager().removeStructure(oldStructure);
    		StructureTiles.StructureTile[] structureTiles = world.getStructureTiles().removeStructure(id, (byte) oldStructure.getLayer());
    		if (oldStructure.getLayer() != 0) {
    			for (StructureTiles.StructureTile st : structureTiles) {
    				world.getCollisionManager().removeCaveCeiling(world.getCaveBuffer(), st.getX(), st.getY());
    			}
    		}
    	} else {
    		if (Options.logExtraErrors.value()) {
    			System.out.println("Failed to remove structure " + id + ", as it doesn't exist!");
    		}
    	}
    }

    /**
     * toggleTile's result sets the direction. True records the tile for this house and, on a
     * non-zero layer, adds cave ceiling collision; false removes both. The same message therefore
     * marks or unmarks a tile depending on its current state.
     */
    void buildMark(final long id, final short x, final short y, final byte layer) {
        StructureData structure = structures.get(id);

        if (structure != null) {
            if (structure instanceof HouseData) {
                if (((HouseData) structure).toggleTile(x, y, layer)) {
                	world.getStructureTiles().add(id, x, y, layer);

                    if (layer != 0) {
                    	world.getCollisionManager().addCaveCeiling(world.getCaveBuffer(), x, y);
                    }
                } else {
                	world.getStructureTiles().remove(id, x, y, layer);

                    if (layer != 0) {
                    	world.getCollisionManager().removeCaveCeiling(world.getCaveBuffer(), x, y);
                    }
                }
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + id + " isnt a house. Can't mark tile");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + id + " doesn't exist! Can't mark tile");
            }
        }
    }

    /**
     * Walls exist only on houses. A missing id or a non-house structure is reported only when
     * extra error logging is on.
     */
    public void addWall(final long houseId, final int x, final int y, final int heightOffset, final byte dir, final StructureTypeEnum type, final String material,
            final float r, final float g, final float b, final float a, final byte layer, final String doorName, boolean overrideReverse) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).addWall(x, y, heightOffset, dir, type, material, r, g, b, a, layer, doorName, overrideReverse);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isnt a house. Can't add wall");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist! Can't add wall");
            }
        }
    }

    /**
     * HouseData.setWallOpen takes layer before dir, the reverse of this method's parameter order.
     */
    void setWallOpen(final long houseId, final int x, final int y, final int heightOffset, final byte dir, final boolean open, byte layer) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).setWallOpen(x, y, heightOffset, layer, dir, open);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isn't a house!");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist!");
            }
        }
    }

    /**
     * As with setWallOpen, layer is passed before dir into HouseData.
     */
    public void setWallPassable(final long houseId, final int x, final int y, final int heightOffset, final byte dir, final boolean passable, byte layer) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).setWallPassable(x, y, heightOffset, layer, dir, passable);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isn't a house!");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist!");
            }
        }
    }

    /**
     * Raises a warning through GameCrashedException.warn instead of showing any HTML.
     */
    void showHtml(final String title, final String content) {
        GameCrashedException.warn("HTML display not supported.");
    }

    /**
     * type picks the target. 0 renames a house or bridge, 2 a creature, 3 sets the player's body
     * model to name. For 1, finding the item raises GameCrashedException; ground item renames go
     * through renameItem. The select bar entry for the id is refreshed after every branch that
     * does not throw, including unknown types.
     */
    void rename(int type, final long id, final String name) {
        if (type == 0) {
            StructureData structure = structures.get(id);

            if (structure != null) {
                if (structure instanceof HouseData) {
                    ((HouseData) structure).setName(name);
                } else if (structure instanceof BridgeData) {
                    ((BridgeData) structure).setName(name);
                } else {
                    if (Options.logExtraErrors.value()) {
                        logger.warning("Can't rename structure " + id + " because it isn't a house");
                    }
                }
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Can't rename structure " + id + " because it doesn't exist");
                }
            }
        } else if (type == 2) {
            CreatureCellRenderable creature = creatures.get(id);

            if (creature != null) {
                creature.rename(name);
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Can't rename creature " + id + " because it doesn't exist");
                }
            }
        } else if (type == 1) {
            GroundItemCellRenderable groundItem = groundItems.get(id);

            if (groundItem != null) {
                throw GameCrashedException.forFailure("Object rename on invalid item.");
            } else if (Options.logExtraErrors.value()) {
            	System.out.println("Could not rename item " + id + " because it doesn't exist.");
            }
        } else if (type == 3) {
        	world.getPlayer().getPlayerBody().setBodyModel(name);
        }

        world.getHud().getSelectBar().updateItem(id);
    }

    void openTradeWindow(final String opponent, final boolean playerInitiated) {
        world.getHud().openTradeWindow(opponent, playerInitiated);
    }

    void closeTradeWindow() {
        world.getHud().closeTradeWindow();
    }

    void setTradeAgree(final boolean isAgree) {
        world.getHud().setTradeAgree(isAgree);
    }

    void tradeChanged(final int changeId) {
        world.getHud().tradeChanged(changeId);
    }

    /**
     * Ground items are tried first, then creatures, and only the ground item path refreshes the
     * select bar. The model goes through the phobia and season filters but not the
     * falling-animation filter that addItem adds.
     */
    void renameItem(final long id, final String name, final String modelName, final byte materialId, final String lDesc, final short iconId, final byte rarity) {
        GroundItemCellRenderable groundItem = groundItems.get(id);
        String modelnameToUse = checkForPhobiaModel(modelName);
        modelnameToUse = checkForSeasonMapping(modelnameToUse);

        if (groundItem != null) {
            groundItem.rename(name, modelnameToUse, materialId, lDesc, iconId, rarity);
            world.getHud().getSelectBar().updateItem(id);
        } else {
            CreatureCellRenderable creature = creatures.get(id);

            if (creature != null) {
                creature.rename(name, modelnameToUse, materialId);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("Cannot rename item " + id + " because it doesn't exist.");
                }
            }
        }
    }

    /**
     * Same lookup order and filters as renameItem, but only the model changes.
     */
    void changeModelName(final long id, final String modelName) {
        GroundItemCellRenderable groundItem = groundItems.get(id);
        String modelnameToUse = checkForPhobiaModel(modelName);
        modelnameToUse = checkForSeasonMapping(modelnameToUse);

        if (groundItem != null) {
            groundItem.changeModelName(modelnameToUse);
        } else {
            CreatureCellRenderable creature = creatures.get(id);

            if (creature != null) {
                creature.changeModelName(modelnameToUse);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("Cannot change model name on " + id + " because it doesn't exist.");
                }
            }
        }
    }

    /**
     * The fence id is derived from position, height offset, layer and direction, so removeFence
     * and openFence rebuild the same id from the same five values. The fence is initialized and
     * coloured before being stored, and is registered with the collision manager as well as the
     * cell renderer.
     */
    void addFence(final int x, final int y, final int heightOffset, final byte dir, final StructureConstantsEnum type, final float r, final float g, final float b, final float a, final byte layer, final String name) {
        long id = Tiles.getFenceId(x, y, heightOffset, layer, dir);
        FenceData fence = new FenceData(id, x, y, heightOffset, dir, type, false, layer, name);
        fence.initialize();
        fence.setColor(r, g, b, a);
        addStructure(id, fence);
        world.getCollisionManager().addStructure(fence);
    }

    void removeFence(final int x, final int y, final int heightOffset, final byte dir, final byte layer) {
        long id = Tiles.getFenceId(x, y, heightOffset, layer, dir);
        removeStructure(id);
    }

    /**
     * Looks the wall up by the same fence id scheme. Open state, passability and collision are all
     * updated together.
     */
    void openWall(final int x, final int y, final int heightOffset, final byte dir, final boolean open, final boolean mayPass, byte layer) {
        long id = Tiles.getFenceId(x, y, heightOffset, layer, dir);
        StructureData structure = structures.get(id);

        if (structure == null) {
            if (Options.logExtraErrors.value()) {
                System.out.println("Failed to open fence " + id + " because it doesn't exist.");
            }

            return;
        }

        WallData fence = (WallData) structure;
        fence.setOpen(open);
        fence.setMayPass(mayPass);
        world.getCollisionManager().setMayPass(fence, mayPass);
    }

    /**
     * The open state always changes. Passability and its collision entry change only when
     * changePassable is set, so a purely visual open leaves movement rules alone.
     */
    void openFence(final int x, final int y, final int heightOffset, final byte dir, final boolean open, final boolean changePassable, final boolean mayPass, byte layer) {
        long id = Tiles.getFenceId(x, y, heightOffset, layer, dir);
        StructureData structure = structures.get(id);

        if (structure == null) {
            if (Options.logExtraErrors.value()) {
                System.out.println("Failed to open fence " + id + " because it doesn't exist.");
            }

            return;
        }

        FenceData fence = (FenceData) structure;
        fence.setOpen(open);

        if (changePassable) {
            fence.setMayPass(mayPass);
            world.getCollisionManager().setMayPass(fence, mayPass);
        }
    }

    /**
     * Mine door ids use layer 0 regardless of any layer, so the remove, open and close methods
     * rebuild the id from x and y alone.
     */
    void addMineDoor(final int x, final int y, final byte doorType) {
        long id = Tiles.getTileId(x, y, 0);
        MineDoorData door = new MineDoorData(id, x, y, doorType);
        addStructure(id, door);
    }

    void removeMineDoor(final int x, final int y) {
        long id = Tiles.getTileId(x, y, 0);
        removeStructure(id);
    }

    /**
     * Ids that do not hold a MineDoorData are ignored without logging, here and in closeMineDoor.
     */
    void openMineDoor(final int x, final int y) {
        long id = Tiles.getTileId(x, y, 0);
        StructureData data = structures.get(id);

        if (data instanceof MineDoorData) {
            MineDoorData door = (MineDoorData) data;
            door.setOpen(true);
        }
    }

    void closeMineDoor(final int x, final int y) {
        long id = Tiles.getTileId(x, y, 0);
        StructureData data = structures.get(id);

        if (data instanceof MineDoorData) {
            MineDoorData door = (MineDoorData) data;
            door.setOpen(false);
        }
    }

    /**
     * Server sounds play only while the world allows them. Each plays from a fixed source at the
     * given point, with prio passed before pitch.
     */
    void playSound(final String soundName, final float x, final float y, final float h, final float pitch, final float volume, final float prio, final boolean isPersonal) {
        if (world.getPlaySoundFromServer()) {
            world.getSoundEngine().play(soundName, new FixedSoundSource(x, y, h), volume, prio, pitch, isPersonal, false);
        }
    }

    /**
     * Music is anchored to the player's current position rather than to the given point.
     */
    void playMusic(final String soundName, final float x, final float y, final float h, final float pitch, final float volume, final float prio) {
        world.getSoundEngine().playMusic(soundName, world.getPlayer().getPos(), volume, prio, pitch);
    }

    void setStatusString(final String status) {
        world.getHud().setStatusString(status);
    }

    void joinGroup(final String group, final String name, final long id) {
        world.getHud().addCreature(group, name, id);
    }

    void partGroup(final String group, final String name) {
        world.getHud().removeCreature(group, name);
    }

    /**
     * The HUD is told the attitude even for unknown ids; only the creature renderable update needs
     * the id to resolve.
     */
    void setCreatureAttitude(final long id, final int attitude) {
        world.getHud().setCreatureAttitude(id, attitude);

        CreatureCellRenderable creature = creatures.get(id);

        if (creature != null) {
            creature.setAttitude(attitude);
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't set attitude of creature " + id + " because it doesn't exist");
            }
        }
    }

    /**
     * The numeric achievement id only appears in the debug print; the HUD list is keyed by the
     * other fields.
     */
    final void addToAchievementList(final int achievement, final String name, final String description, final byte type, long timeAchieved, int counter) {
        world.getHud().addAchievementToList(name, description, type, timeAchieved, counter);

        if (Options.USE_DEV_DEBUG) {
            System.out.println("Adding achievement to list " + name + "(" + achievement + ") " + description + " type:"
                    + type + " counter=" + counter);
        }
    }

    /**
     * A new achievement shows the popup, joins the list and plays the achievement sound. An update
     * shows the popup and the update sound only when isPlaySoundOnUpdate is set, and always
     * updates the list counter by name.
     */
    final void addAchievement(boolean isNew, boolean isPlaySoundOnUpdate, final int achievement, final String name, final String description, final byte type, long timeAchieved, int counter) {
    	if (isNew) {
            world.getHud().addNewAchievement(name, type);
            addToAchievementList(achievement, name, description, type, timeAchieved, counter);

            world.getSoundEngine().playMusic("sound.achievement", world.getPlayer().getPos(), 1.0F, 1.0F, 1.0F);
    	} else {
    		if (isPlaySoundOnUpdate) {
            	world.getHud().addNewAchievement(name, type);
            	world.getSoundEngine().playMusic("sound.achievement.update", world.getPlayer().getPos(), 1.0f, 1.0f, 1.0f);
    		}

    		world.getHud().updateAchievementToList(name, counter);
    	}

        if (Options.USE_DEV_DEBUG) {
            System.out.println("Achievement " + name + "(" + achievement + ") " + description + " type:" + type + " counter=" + counter);
        }
    }

    void openPersonalGoalsWindow() {
        world.getHud().openPersonalGoalWindow();
    }

    final void addToPersonalGoalList(final int id, final String name, final String description, final byte type, boolean isDone) {
        world.getHud().addPersonalGoalToList(id, name, description, type, isDone);
    }

    void updatePersonalGoalList(int id, boolean isDone) {
        world.getHud().UpdatePersonalGoalList(id, isDone);
    }

    /**
     * The suffix is cut at its first dot, so "abc.def" is stored as "abc" and a suffix without a
     * dot is kept whole. The entry replaces any earlier one for the same id.
     */
    final void addToKingdomList(byte id, String name, String suffix) {
        String resultSuffix = suffix;

        if (suffix.indexOf('.') != -1) {
            resultSuffix = suffix.substring(0, suffix.indexOf('.'));
        }

        KingdomInfo kingdomInfo = new KingdomInfo(id, name, resultSuffix);
        world.getKingdomList().put(id, kingdomInfo);

        if (Options.USE_DEV_DEBUG) {
            System.out.println("Adding kingdom to list Id: " + id + " Name: " + name + " Suffix: " + resultSuffix);
        }
    }

    /**
     * Weather, player wind and sound are updated from the same values, so wind direction and power
     * stay consistent across all three.
     */
    void setWeather(final float cloudiness, final float fog, final float rain, final float windRot, final float windPower, final float temp) {
    	world.getWeather().setWeather(cloudiness, fog, rain, windRot, windPower, temp);
    	world.getPlayer().setWindSpeed(windRot, windPower);
        world.getSoundEngine().signalWeatherChange(rain, windPower);
    }

    /**
     * Clears the world, then the three maps, then removes every tracked effect through
     * removeEffect, iterating over a copy of the keys because removeEffect changes the map. The
     * held controller and attachment requests are reset by loginResult, not here.
     */
    public void reconnect() {
        world.clear();
        groundItems.clear();
        creatures.clear();
        structures.clear();
        // Effects also leave the effect renderer and the light managers.
        for (Long id : new ArrayList<>(effects.keySet())) {
            removeEffect(id);
        }
        // Drops queued animation updates so none run for renderables cleared above.
        ColladaAnimationHandler.getInstance().clearToUpdateQueue();
        world.getHud().reconnected();
        world.initializeGlobalPickingModels();
    }

    void setClimbing(final boolean climbing) {
    	world.getPlayer().setClimbing(climbing);
    }

    void setStunned(final boolean stunned) {
        world.getHud().fightWindow.toggleStunned(stunned);
    }

    void setToggle(final int toggle, final int value) {
        world.getHud().setToggle(toggle, value);
    }

    void toggleArcheryMode(int value) {
        world.getHud().fightWindow.toggleRanged.setRangedValue(value);
    }

    /**
     * Only the player's dead flag changes; creature renderables are untouched.
     */
    void setDead(final boolean isDead) {
        world.getPlayer().setDead(isDead);
    }

    /**
     * -1 moves the player through changeLayer. Otherwise the creature moves and so does every
     * creature whose carrier is that creature, one level deep; riders of those riders are not
     * visited.
     */
    void setCreatureLayer(long id, final int layer) {
        if (id == -1) {
            world.getPlayer().changeLayer(layer);
        } else {
            CreatureCellRenderable creature = creatures.get(id);

            if (creature != null) {
                creature.setLayer(layer);

                for (CreatureCellRenderable cr : creatures.values()) {
                    if (cr.getCarrierCreature() == creature) {
                        cr.setLayer(layer);
                    }
                }
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Can't set layer of creature " + id + " because it doesn't exist");
                }
            }
        }
    }

    /**
     * 0 sets the compass quality, 1 switches binoculars on for any non-zero value, and 2 sets the
     * toolbelt quality. Other types print a notice and change nothing.
     */
    void toggleClientFeature(int type, int value) {
        switch (type) {
            case 0:
                world.getHud().setCompassQl(value);
                break;
            case 1:
                if (value != 0) {
                    world.getPlayer().setUsingBinoculars(true);
                } else {
                    world.getPlayer().setUsingBinoculars(false);
                }
                break;
            case 2:
            	world.getHud().setToolbeltQl(value);
            	break;
            default:
                System.out.println("Don't know how to toggle " + type + ".. Ignoring");
                break;
        }
    }

    /**
     * Resolves -1 to the player body, otherwise creatures and then ground items. An unknown id
     * returns after the optional logs. The data bytes reach the renderable as received; only the
     * debug description reads them as unsigned with & 255, so byte -1 prints as 255.
     */
    public void attachEffect(final long wurmId, final byte effectType, final byte data0, final byte data1, final byte data2, final byte data3) {
        CellRenderable renderable;

        if (wurmId == -1) {
            renderable = world.getPlayer().getPlayerBody();
        } else {
            renderable = creatures.get(wurmId);

            if (renderable == null) {
                renderable = groundItems.get(wurmId);
            }
        }

        if (renderable == null) {
            if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINE)) {
                logger.warning("Can't find renderable " + wurmId + ", so I can't attach effect " + CommonConstantsUtility.getAttachEffectDescription((short) effectType)
                        + " to it.");
            }
            if (Options.logExtraErrors.value()) {
                System.out.println("Can't add effect to " + wurmId + " because it doesn't exist.");
            }

            return;
        }

        if (Options.USE_DEV_DEBUG) {
            if (logger.isLoggable(Level.FINER)) {
                String dataFieldsDescription;

                // The labels follow the effect type: 0 and 3 read three bytes as a colour, 1 and 4
                // one byte as a radius, and 2 an alpha plus a type.
                switch (effectType) {
                    case 0:
                        dataFieldsDescription = " Colour RGB " + (data0 & 255) + '.' + (data1 & 255) + '.' + (data2 & 255);
                        break;
                    case 1:
                        dataFieldsDescription = " Radius is " + (data0 & 255);
                        break;
                    case 2:
                        dataFieldsDescription = " Alpha = " + (data0 & 255) + ", type: " + (data1 & 255);
                        break;
                    case 3:
                        dataFieldsDescription = " Colour RGB " + (data0 & 255) + '.' + (data1 & 255) + '.' + (data2 & 255);
                        break;
                    case 4:
                        dataFieldsDescription = " Radius is " + (data0 & 255);
                        break;
                    default:
                        dataFieldsDescription = "";
                }

                if (renderable instanceof PlayerBodyRenderable) {
                    logger.finer("Attaching " + CommonConstantsUtility.getAttachEffectDescription((short) effectType) + dataFieldsDescription
                            + " to PlayerBodyRenderable: " + renderable.getHoverName());
                } else if (renderable instanceof GroundItemCellRenderable) {
                    logger.finer("Attaching " + CommonConstantsUtility.getAttachEffectDescription((short) effectType) + dataFieldsDescription
                            + " to GroundItemCellRenderable: " + renderable.getHoverName());
                } else if (renderable instanceof CreatureCellRenderable) {
                    logger.finer("Attaching " + CommonConstantsUtility.getAttachEffectDescription((short) effectType) + dataFieldsDescription
                            + " to CreatureCellRenderable: " + renderable.getHoverName());
                }
            }
        }

        renderable.addEffect(effectType, data0, data1, data2, data3);
    }

    /**
     * Uses the same lookup as attachEffect and removes the effect of this type only.
     */
    public void unattachEffect(final long wurmId, final byte effectType) {
        CellRenderable renderable = null;

        if (wurmId == -1) {
            renderable = world.getPlayer().getPlayerBody();
        } else {
            renderable = creatures.get(wurmId);

            if (renderable == null) {
                renderable = groundItems.get(wurmId);
            }
        }

        if (renderable == null) {
            if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINE)) {
                logger.warning("Can't find renderable " + wurmId + ", so I can't remove effect " + CommonConstantsUtility.getAttachEffectDescription(effectType)
                        + " from it.");
            }

            if (Options.logExtraErrors.value()) {
                System.out.println("Can't remove effect from " + wurmId + " because it doesn't exist.");
            }

            return;
        }

        renderable.removeEffect(effectType);
    }

    /**
     * Colour channels arrive from 0 to 255 and are scaled to 0 to 1, so 128 becomes about 0.502. A
     * null model skips the phobia filter, which calls contains on the name, and is passed on as
     * null. Other ids are read from creatures as PlayerCellRenderable.
     */
    void setEquipment(long wurmId, final int slot, String model, final byte rarity, final float red, final float green, final float blue,
            final float secondaryRed, final float secondaryGreen, final float secondaryBlue) {
        String modelNameToUse = model;

        if (modelNameToUse != null) {
            modelNameToUse = checkForPhobiaModel(modelNameToUse);
        }

        if (wurmId == -1L) {
            world.getPlayer().getPlayerBody().setEquipment(slot, modelNameToUse, rarity, red / 255.0f, green / 255.0f, blue / 255.0f, secondaryRed / 255.0f,
                    secondaryGreen / 255.0f, secondaryBlue / 255.0f);
        } else {
            PlayerCellRenderable renderable = (PlayerCellRenderable) creatures.get(wurmId);

            if (renderable != null) {
                renderable.setEquipmentSlot(slot, modelNameToUse, rarity, red / 255.0f, green / 255.0f, blue / 255.0f, secondaryRed / 255.0f, secondaryGreen / 255.0f,
                        secondaryBlue / 255.0f);
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Can't set equipment of creature " + wurmId + " because it doesn't exist");
                }
            }
        }
    }
    
    /**
     * Damage for a whole structure. Ids that are not structures are ignored silently.
     */
    void setDamageState(long wurmId, byte damage) {
    	if (structures.containsKey(wurmId)) {
    		StructureData sd = structures.get(wurmId);
    		sd.setDamageState(damage);
    	}
    }

    /**
     * Damage for one wall or bridge piece, identified by wallId inside the house or bridge.
     */
    void setDamageState(final long houseId, long wallId, final byte damage) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).setDamageState(wallId, damage);
            } else if (structure instanceof BridgeData) {
            	((BridgeData) structure).setDamageState(wallId, damage);
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Can't set damage to wall as it's structure " + houseId + " isn't a house");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't set damage to wall as it's structure " + houseId + " doesn't exist");
            }
        }
    }

    /**
     * Rarity defaults to 0 for senders that omit it.
     */
    void useItem(long wurmId, final String model, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen,
            final float secondaryBlue) {
        useItem(wurmId, model, (byte) 0, red, green, blue, secondaryRed, secondaryGreen, secondaryBlue);
    }

    /**
     * Shows the tool in hand. Colours are scaled from 0-255 to 0-1 as in setEquipment, and the
     * model is not filtered.
     */
    void useItem(long wurmId, final String model, final byte rarity, final float red, final float green, final float blue, final float secondaryRed, final float secondaryGreen,
            final float secondaryBlue) {
        if (wurmId == -1L) {
            world.getPlayer().getPlayerBody().setEquippedTool(model, rarity, red / 255.0f, green / 255.0f, blue / 255.0f, secondaryRed / 255.0f, secondaryGreen / 255.0f,
                    secondaryBlue / 255.0f);
        } else {
            PlayerCellRenderable renderable = (PlayerCellRenderable) creatures.get(wurmId);

            if (renderable != null) {
                renderable.setEquippedTool(model, rarity, red / 255.0f, green / 255.0f, blue / 255.0f, secondaryRed / 255.0f, secondaryGreen / 255.0f,
                        secondaryBlue / 255.0f);
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Can't use item with creature " + wurmId + " because it doesn't exist");
                }
            }
        }
    }

    /**
     * Creatures are tried before ground items; paintType is passed through unchanged.
     */
    void repaint(final long id, final float r, final float g, final float b, final float a, final int paintType) {
        CreatureCellRenderable creature = creatures.get(id);
        GroundItemCellRenderable groundItem = groundItems.get(id);

        if (creature != null) {
            creature.setPaint(r, g, b, a, paintType);
        } else if (groundItem != null) {
            groundItem.setPaint(r, g, b, a, paintType);
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't (re)paint creature " + id + " because it doesn't exist");
            }
        }
    }

    void resize(long id, final float xScale, final float hScale, final float yScale) {
        CreatureCellRenderable creature = creatures.get(id);

        if (creature != null) {
            creature.setScale(xScale, hScale, yScale);
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't resize creature " + id + " because it doesn't exist");
            }
        }
    }

    void setRarity(long id, final byte rarity) {
    	// -1 sets rarity on the player body. The same id is then also looked up among creatures.
    	if (id == -1L) {
    		world.getPlayer().getPlayerBody().setRarity(rarity);
    	}

        CreatureCellRenderable creature = creatures.get(id);

        if (creature != null) {
            creature.setRarity(rarity);
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't resize creature " + id + " because it doesn't exist");
            }
        }
    }

    /**
     * -1 sets the player's bridge with false as the second argument; unknown creatures are
     * ignored.
     */
    public void setBridgeId(long wurmId, long bridgeId) {
        if (wurmId != -1L) {
            CreatureCellRenderable movingObject = creatures.get(wurmId);

            if (movingObject != null) {
                movingObject.setBridgeId(bridgeId);
            }
        } else {
            world.getPlayer().setBridgeId(bridgeId, false);
        }
    }

    /**
     * With a positive carrier id that is not loaded, the request is held in pendingAttachments and
     * addTheCreature applies it later; the player is flagged as awaiting. Otherwise the player
     * passenger attaches to a known carrier. When carrier is 0 or negative and no creature has
     * that id, a known passenger is attached to null; only carrier 0 also triggers the
     * unknown-carrier logs.
     */
    public void attachCreature(long passenger, long carrier, float xOffset, float yOffset, float hOffset, byte placeId) {
        CreatureCellRenderable carrierCreature = creatures.get(carrier);

        if (carrier > 0 && carrierCreature == null) {
            if (!pendingAttachments.containsKey(passenger)) {
                pendingAttachments.put(passenger, new CreatureAttachmentPending(passenger, carrier, xOffset, yOffset, hOffset, placeId));
            }

            if (passenger == -1L) {
                world.getPlayer().setAwaitingAttachment(true);
            }

            return;
        }

        if (passenger == -1 && carrierCreature != null) {
            world.getPlayer().attachTo(carrierCreature, xOffset, yOffset, hOffset, placeId);
        } else if (carrierCreature == null && carrier >= 0) {
            CreatureCellRenderable passengerCreature = creatures.get(passenger);

            if (passengerCreature != null) {
                passengerCreature.attachTo(null, xOffset, yOffset, hOffset, placeId);
            }

            if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINE)) {
                logger.warning("Can't attach passenger to unknown carrier " + carrier);
            }

            if (Options.logExtraErrors.value()) {
                System.out.println("Cannot set passenger on " + carrier + " because it doesn't exist.");
            }
        } else {
            CreatureCellRenderable passengerCreature = creatures.get(passenger);

            if (passengerCreature != null) {
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer("Attaching " + passengerCreature + " [" + passenger + "] to " + carrierCreature + " [" + carrier + "]+!");
                }

                passengerCreature.attachTo(carrierCreature, xOffset, yOffset, hOffset, placeId);
            } else {
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINE)) {
                    logger.warning("can't attach unknown passenger " + passenger + " to carrier " + carrierCreature + " [" + carrier + "]");
                }

                if (Options.logExtraErrors.value() && (passenger != -1L)) {
                    System.out.println("Cannot add passenger " + passenger + " because it doesn't exist.");
                }
            }
        }
    }

    /**
     * Only one controller request can wait at a time, and a newer one overwrites it.
     * addTheCreature replays it when the carrier appears.
     */
    void setVehicleController(long controller, long carrier, float xOffset, float yOffset, float hOffset, float maxDepth, float maxHeight,
            float maxHeightDiff, float vehicleRotation, byte placeId) {
        CreatureCellRenderable carrierCreature = creatures.get(carrier);

        // The player is the controller
        if (controller == -1L) {
            // Our controlled creature already exists
            if (carrierCreature != null) {
                world.getPlayer().setController(carrierCreature, xOffset, yOffset, hOffset, maxDepth, maxHeight, maxHeightDiff, vehicleRotation, placeId);
                world.getPlayer().startMoving();
            } else {
                // We need to remove control of the creature
                if (carrier == -1) {
                    world.getPlayer().unsetController(xOffset, yOffset, hOffset);
                } else {
                    // Cache creature data for later when the creature has been created by the server
                    pendingCarrierControl = new CarrierControllerPending(controller, carrier, xOffset, yOffset, hOffset, maxDepth, maxHeight, maxHeightDiff, vehicleRotation,
                        placeId);
                    world.getPlayer().setAwaitingControllerCreature(true);
                }
            }
        } else if (carrierCreature != null) {
            // Attaching another creature as controller.
            CreatureCellRenderable controllerCreature = creatures.get(controller);

            // The controller already exists
            if (controllerCreature != null) {
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer("Attaching " + controllerCreature + " [" + controller + "] to " + carrierCreature + " [" + carrier + "]+!");
                }

                controllerCreature.attachTo(carrierCreature, xOffset, yOffset, hOffset, placeId);
            } else {
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINE)) {
                    logger.warning("can't attach unknown controller " + controller + " to carrier " + carrierCreature + " [" + carrier + "]");
                }

                if (Options.logExtraErrors.value()) {
                    System.out.println("Cannot add controller " + controller + " because it doesn't exist.");
                }
            }
        } else {
            // A non-player controller with an unknown carrier is also held, and the player is
            // still flagged as awaiting a controller creature.
            pendingCarrierControl = new CarrierControllerPending(controller, carrier, xOffset, yOffset, hOffset, maxDepth, maxHeight, maxHeightDiff, vehicleRotation,
                    placeId);
            world.getPlayer().setAwaitingControllerCreature(true);
        }
    }

    /**
     * Writes only to the near terrain buffer. The height is narrowed to short, so 40000 would be
     * stored as 40000 - 65536 = -25536.
     */
    void setWater(final int tilex, final int tiley, final int layer, final int waterHeight) {
        world.getNearTerrainBuffer().putWaterHeight(tilex, tiley, (short) waterHeight);
    }

    /**
     * -1 animates the player body; otherwise creatures are tried before ground items.
     */
    public void playAnimation(long id, final String animationName, final boolean looping, final boolean freeze) {
        if (id == -1) {
        	world.getPlayer().getPlayerBody().playAnimation(animationName, looping, freeze);
        } else {
            CellRenderable animationTarget = creatures.get(id);

            if (animationTarget == null) {
                animationTarget = groundItems.get(id);
            }

            if (animationTarget != null) {
                animationTarget.playAnimation(animationName, looping, freeze);
            } else {
                if (Options.logExtraErrors.value()) {
                    logger.warning("Cannot play animation for " + id + " because it doesn't exist.");
                }
            }
        }
    }

    /**
     * Plays the actor's animation, then looks the target up among ground items first and then
     * creatures. A player target is left alone. Otherwise the actor records the target, and the
     * target plays the same animation with its loop length set to the actor's action timer length,
     * 0 if the actor is unknown.
     */
    void playAnimationWithTargetItem(long id, final String animationName, final boolean looping, final boolean freeze, final long targetItemId) {
        float actionTimerLength = 0.0F;

        playAnimation(id, animationName, looping, freeze);

        CellRenderable animationTarget = groundItems.get(targetItemId);

        if (animationTarget == null) {
            animationTarget = creatures.get(targetItemId);
        }

        if (animationTarget != null) {
            if (animationTarget instanceof PlayerCellRenderable) {
                return;
            }

            if (id == -1) {
            	world.getPlayer().getPlayerBody().setAnimationTarget(animationTarget);
                actionTimerLength = world.getPlayer().getPlayerBody().getActionTimerLength();
            } else {
                CellRenderable creature = creatures.get(id);

                if (creature != null) {
                    creature.setAnimationTarget(animationTarget);
                    actionTimerLength = creature.getActionTimerLength();
                }
            }

            animationTarget.playAnimation(animationName, looping, freeze);
            animationTarget.setCalculateAnimationLoop(actionTimerLength);
        }
    }

    /**
     * -1 sets the player's stance; unknown creature ids are ignored.
     */
    public void setStance(long creature, byte stance) {
    	if (creature == -1) {
    		world.getPlayer().setCurrentFightStance(stance);
    	} else {
    		CreatureCellRenderable targetCreature = creatures.get(creature);

    		if (targetCreature != null) {
    			targetCreature.setCurrentFightStance(stance);
    		}
    	}
    }

    /**
     * Passes true as the third argument, while loginResult passes false there.
     */
    void setGroundOffset(int offset, boolean immediately) {
    	world.getPlayer().setGroundOffset(offset, immediately, true);
    }

    void setWindImpact(byte windImpact) {
    	world.getPlayer().setWindImpact(windImpact);
    }

    void setMountSpeed(short mountSpeed) {
    	world.getPlayer().setMountSpeed(mountSpeed);
    }

    /**
     * Any negative target gets a fresh PlayerFace built from the player body's sex and blood
     * kingdom. Other players reuse their existing face object when they have one, and it is
     * reloaded in place. Non-player creatures are ignored.
     */
    public void setNewFace(long target, long newFace) {
        if (target < 0) {
        	// -1 is the player body renderer.
            PlayerFace playerFace = new PlayerFace();
            playerFace.loadFace(newFace, world.getPlayer().getPlayerBody().isMale(), world.getPlayer().getPlayerBody().getBloodKingdomId());
            world.getPlayer().getPlayerBody().setFace(playerFace);
        } else {
            CreatureCellRenderable targetCreature = creatures.get(target);

            if (targetCreature != null && targetCreature instanceof PlayerCellRenderable) {
            	PlayerCellRenderable playerCell = (PlayerCellRenderable)targetCreature;
            	PlayerFace playerFace;

            	if (playerCell.getFace() != null) {
            		playerFace = playerCell.getFace();
                } else {
                    playerFace = new PlayerFace();
                }

            	playerFace.loadFace(newFace, playerCell.isMale(), playerCell.getBloodKingdomId());
            	playerCell.setFace(playerFace);
            }
        }
    }

    void openPortalMap() {
        world.getHud().addPortalWindow();
    }

    /**
     * The world stores the server details and the world map uses the cluster and name as its
     * starting area.
     */
    void setCurrentServerInformation(boolean isEpic, int cluster, String serverName) {
    	world.setServerInformation(cluster, isEpic, serverName);
    	world.getHud().getWorldMap().setStartingArea(cluster, serverName);
    }

    void addMapAnnotations(final long id, final byte type, final String serverName, final int positionX, final int positionY, final String annotationName,
            final byte iconId) {
    	world.getHud().getWorldMap().addAnnotation(id, type, serverName, positionX, positionY, annotationName, iconId);
    }

    void removeMapAnnotations(long id, byte type, String serverName) {
        world.getHud().getWorldMap().removeAnnotation(id, type, serverName);
    }

    void clearMapAnnotationsByType(byte type) {
    	world.getHud().getWorldMap().clearAnnotationByType(type);
    }

    boolean hasValreiMapCreatureWithId(long id) {
        return world.getHud().getValreiMap().hasCreatureWithId(id);
    }

    /**
     * An id the map already knows is updated rather than added twice, with the new hex as the move
     * target.
     */
    void addValreiMapCreatureEntity(final long id, final int hexId, final float bodyStr, final float bodySta, final float bodyCon, final float mindLog,
            final float mindSpe, final float soulStr, final float soulDep, final String collectibleName, final int numberOfCollectibles,
            final int numberOfSourceTokens, final long timeToNextMove, final int targetHexId) {
    	if (hasValreiMapCreatureWithId(id)) {
    		updateValreiMapCreatureEntity(id, hexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, collectibleName, numberOfCollectibles,
    		        numberOfSourceTokens, timeToNextMove, targetHexId);
    		return;
    	}
    	world.getHud().getValreiMap().addCreatureEntity(id, hexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, collectibleName,
                numberOfCollectibles, numberOfSourceTokens, timeToNextMove, targetHexId);
    }

    /**
     * Demigods already on the map take the plain creature update, so demiGodName is not resent
     * then.
     */
    void addValreiMapDemiGodEntity(final long id, final String demiGodName, final int hexId, final float bodyStr, final float bodySta, final float bodyCon,
            final float mindLog, final float mindSpe, final float soulStr, final float soulDep, final String collectibleName, final int numberOfCollectibles,
            final int numberOfSourceTokens, final long timeToNextMove, final int targetHexId) {
    	if (hasValreiMapCreatureWithId(id)) {
    		updateValreiMapCreatureEntity(id, hexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, collectibleName, numberOfCollectibles,
    		        numberOfSourceTokens, timeToNextMove, targetHexId);
    		return;
    	}
    	world.getHud().getValreiMap().addDemiGodEntity(id, demiGodName, hexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep,
                collectibleName, numberOfCollectibles, numberOfSourceTokens, timeToNextMove, targetHexId);
    }

    /**
     * Same add-or-update rule as the demigod form; the deity name is only used on first add.
     */
    void addValreiMapCustomDeityEntity(final long id, final String demiGodName, final int hexId, final float bodyStr, final float bodySta, final float bodyCon,
            final float mindLog, final float mindSpe, final float soulStr, final float soulDep, final String collectibleName, final int numberOfCollectibles,
            final int numberOfSourceTokens, final long timeToNextMove, final int targetHexId) {
    	if (hasValreiMapCreatureWithId(id)) {
    		updateValreiMapCreatureEntity(id, hexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, collectibleName, numberOfCollectibles,
    		        numberOfSourceTokens, timeToNextMove, targetHexId);
    		return;
    	}
    	world.getHud().getValreiMap().addCustomDeityEntity(id, demiGodName, hexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep,
                collectibleName, numberOfCollectibles, numberOfSourceTokens, timeToNextMove, targetHexId);
    }

    public void addValreiCollectibleEntityToHex(final int hexId, final String collectibleName, final String locationDescription) {
    	world.getHud().getValreiMap().addCollectibleEntityToHex(hexId, collectibleName, locationDescription);
    }

    public void addValreiSourceTokenEntityToHex(final int hexId, final String collectibleName, final String locationDescription) {
    	world.getHud().getValreiMap().addSourceTokenEntityToHex(hexId, locationDescription);
    }

    void updateValreiMapCreatureEntity(long id, final int moveToHexId, final float bodyStr, final float bodySta, final float bodyCon, final float mindLog,
            final float mindSpe, final float soulStr, final float soulDep, final String collectibleName, final int numberOfCollectibles, final int numberOfSourceTokens,
            final long timeToNextMove, final int targetHexId) {
    	world.getHud().getValreiMap().updateCreatureEntity(id, moveToHexId, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, collectibleName,
                numberOfCollectibles, numberOfSourceTokens, timeToNextMove, targetHexId);
    }

    void updateValreMapCreatureTimeToMove(final long id, final long timeToNextMove) {
    	world.getHud().getValreiMap().updateCreatureTimeToMove(id, timeToNextMove);
    }

    void updateValreiFightList(final long[] fightIds, final String[] fightTitles) {
    	world.getHud().getValreiFightListWindow().updateFights(fightIds, fightTitles);
    }

    void openValreiFightWindow(final long fighter1, final String fighterName1, final long fighter2, final String fighterName2, final short[] actionIds,
            final ByteBuffer[] actions) {
        world.getHud().openValreiFight(fighter1, fighterName1, fighter2, fighterName2, actionIds, actions);
    }

    void cancelPlacingItem() {
        world.getWorldRenderer().cancelPlacingItem();
    }

    public void startPlacingItem(final long id, final String name, final String model, final byte material, final float scale, final byte rarity) {
        world.getWorldRenderer().startPlacingItem(id, name, model, material, scale, rarity);
    }

    void setIsUnfinishedViewForCreationWindow(final boolean isUnfinishedView) {
        world.getHud().getCreationWindow().setIsUnfinishedView(isUnfinishedView);
    }

    void clearItemListsForCreationWindow() {
        world.getHud().getCreationWindow().clearItemLists();
    }

    void setCurrentCategoryForCreationWindow(final String categoryName) {
        world.getHud().getCreationWindow().setCurrentCategory(categoryName);
    }

    /**
     * The creation window methods below forward to the HUD's creation or creation list windows
     * with their arguments unchanged.
     */
    void addCreationGroundItem(final String name, final long id, final float quality, final float damage, final float weight, final short iconId,
            final CreationFrame.ItemType itemType) {
        world.getHud().getCreationWindow().addCreationGroundItem(name, id, quality, damage, weight, iconId, itemType);
    }

    void replaceCreationGroundItem(long replaceWithId, String name, long id, float quality, float damage, float weight, short iconId, CreationFrame.ItemType itemType) {
        world.getHud().getCreationWindow().replaceCreationGroundItem(replaceWithId, name, id, quality, damage, weight, iconId, itemType);
    }

    void setActionResult(boolean isFail) {
        world.getHud().getCreationWindow().setActionResult(isFail);
    }

    void updateCreationGroundItem(final long id, final float ql, final float weight, final float damage) {
        world.getHud().getCreationWindow().updateCreationGroundItem(id, ql, weight, damage);
    }

    void removeCreationGroundItem(final long id) {
        world.getHud().getCreationWindow().removeCreationGroundItem(id);
    }

    void addCreationCategoryLists(final Map<Short, CreationListItem> categoryList, final short numberofItems) {
        world.getHud().getCreationListWindow().addCategoryCreationLists(categoryList, numberofItems);
    }

    void addItemToCreationList(CreationListItem item) {
        world.getHud().getCreationListWindow().addItemToCreationList(item);
    }

    void addCreationItem(final String itemName, final short procent, final short actionId, final short iconId) {
        world.getHud().getCreationWindow().AddCreationItem(itemName, procent, actionId, iconId);
    }

    void sortCreationItemList() {
        world.getHud().getCreationWindow().sortCreationItemList();
    }

    void requestStructureCreationList(final long fenceId) {
        world.getHud().getCreationWindow().requestStructureCreationList(fenceId);
    }

    void addPlonk(final short id) {
        world.getHud().addPlonk(id);
    }

    /**
     * Stores the permissions first, then opens the map context menu.
     */
    void setMapPermissionsAnnotations(boolean haveVillagePermission, boolean haveAlliancePermission) {
    	world.getHud().getWorldMap().setPermissions(haveVillagePermission, haveAlliancePermission);
    	world.getHud().getWorldMap().openContextMenu();
    }

    void addLookingForVillageItem(final int id, final String villageName, final String description, final String creator, boolean isOnline) {
        world.getHud().getLookingForVillageWindow().addItem(id, villageName, description, creator, isOnline);
    }

    /**
     * The rotation is handed to the ground item as received.
     */
    void setRotation(long itemId, float rotation) {
        GroundItemCellRenderable groundItem = groundItems.get(itemId);

        if (groundItem != null) {
            groundItem.setRotation(rotation);
        } else {
            if (Options.logExtraErrors.value()) {
                logger.warning("Can't rotate " + itemId + " because it doesn't exist");
            }
        }
    }

    /**
     * Only directions 0, 2, 4 and 6 are mapped, to north, east, south and west; any other value
     * changes nothing.
     */
    void setAvailableServer(byte direction, boolean avail) {
        if (direction == 0) {
        	world.getPlayer().setNorthServerAvailable(avail);
        } else if (direction == 4) {
        	world.getPlayer().setSouthServerAvailable(avail);
        } else if (direction == 6) {
        	world.getPlayer().setWestServerAvailable(avail);
        } else if (direction == 2) {
        	world.getPlayer().setEastServerAvailable(avail);
        }
    }

    void addFightMove(short move, String moveName) {
        world.getHud().fightWindow.addMove(move, moveName);
    }

    void toggleShield(boolean on) {
        world.getHud().fightWindow.toggleShield(on);
    }

    void setFightStyle(byte style) {
        world.getHud().fightWindow.setHitMode(style);
    }

    /**
     * A spell effect already on the player is updated in place under its id, so repeated messages
     * never duplicate it.
     */
    void addSpellEffect(long id, String lName, byte type, byte effectType, byte influence, int duration, float power) {
        if (world.getPlayer().getSpelleffectSet().containsSpellEffect(id)) {
            SpellEffect spellEffect = world.getPlayer().getSpelleffectSet().getSpellEffect(id);
            spellEffect.updateEffect(id, lName, type, effectType, influence, duration, power);
        } else {
            SpellEffect spelleffect = new SpellEffect(id, lName, type, effectType, influence, duration, power);
            world.getPlayer().getSpelleffectSet().addSpellEffect(spelleffect);
        }
    }

    void addStatusEffect(long id, int typeId, int duration, String name) {
    	world.getHud().getStatusEffectComponent().addStatusEffect(id, typeId, duration, name);
    }

    void removeStatusEffect(long id) {
        world.getHud().getStatusEffectComponent().removeStatusEffect(id);
    }

    /**
     * Tile effects live in cells found at tile * 4, so tile (10, 20) is looked up at (40, 80). Any
     * effect already on the tile is removed first. Types 35, 36, 37, 38, 51 and 53 create effects;
     * for other types the old effect is still removed but nothing replaces it.
     */
    void addTileEffect(int tilex, int tiley, int layer, byte type, boolean loop, int floorLevel, int heightOffset) {
        if (world.getCellRenderer().findCell(tilex * 4, tiley * 4, layer).getEffect(tilex, tiley) != null) {
            removeTileEffect(tilex, tiley, layer);
        }

        Effect eff = null;

        if (type == 35) {
            eff = new FirePillarEffect(world, tilex, tiley, layer, 100, loop, heightOffset);
        } else if (type == 36) {
        	eff = new IcePillar(world, tilex, tiley, layer);
        } else if (type == 37) {
        	eff = new FungusTrap(world, tilex, tiley, layer, heightOffset);
        } else if (type == 38) {
        	eff = new Tentacles(world, tilex, tiley, layer, heightOffset);
        } else if (type == 51) {
        	eff = new TextureGroundEffect(world, tilex, tiley, layer, Tiles.Tile.TILE_LAVA.id);
        } else if (type == 53) {
        	eff = new TextureGroundEffect(world, tilex, tiley, layer, Tiles.Tile.TILE_SNOW.id);
        }

        // The new effect goes into the light manager if it emits light, then into the tile's cell
        // slot, then into the effect renderer.
        if (eff != null) {
            if (eff instanceof LightSource) {
                world.getLightManager(layer).addLight((LightSource) eff);
            }

            world.getCellRenderer().findCell(tilex * 4, tiley * 4, layer).setEffect(tilex, tiley, eff);
            world.getWorldRenderer().getEffectRenderer().addEffect(eff);
        }
    }

    /**
     * Each effect kind is stopped its own way: fire pillars stop looping, ground textures stop,
     * and the others run their own removal. The light is dropped, and the cell slot is cleared
     * right away.
     */
    void removeTileEffect(int tilex, int tiley, int layer) {
        Effect effect = world.getCellRenderer().findCell(tilex * 4, tiley * 4, layer).getEffect(tilex, tiley);

        if (effect instanceof FirePillarEffect) {
            FirePillarEffect firePillarEffect = (FirePillarEffect) effect;
            firePillarEffect.setLooping(false);
        } else if (effect instanceof TextureGroundEffect ) {
        	TextureGroundEffect textureGroundEffect = (TextureGroundEffect) effect;
        	textureGroundEffect.stopEffect();
        } else if (effect instanceof IcePillar) {
        	IcePillar icepillar = (IcePillar) effect;
        	icepillar.removeIcePillar();
        } else if (effect instanceof FungusTrap) {
        	FungusTrap fungusTrap = (FungusTrap) effect;
        	fungusTrap.remove();
        } else if (effect instanceof Tentacles) {
        	Tentacles tentacles = (Tentacles) effect;
        	tentacles.remove();
        }

        if ((effect != null) && (effect instanceof LightSource)) {
            world.getLightManager(layer).removeLight((LightSource) effect);
        }

    	world.getCellRenderer().findCell(tilex * 4, tiley * 4, layer).removeEffect(tilex, tiley);
    }

    void removeSpellEffect(long id) {
        world.getPlayer().getSpelleffectSet().removeSpellEffect(id);
    }

    /**
     * Each call builds a new SkillLogic and adds it to the player's skill set; updateSkill changes
     * only the value and affinities of a known id.
     */
    void setSkill(final long id, final long parentId, final String lName, final float value, final float maxValue, final byte affinities) {
        SkillLogic skill = new SkillLogic(world, id, parentId, lName, value, maxValue, affinities);
        world.getPlayer().getSkillSet().addSkill(skill);
    }

    void updateSkill(final long id, final float newValue, final byte affinities) {
    	world.getPlayer().getSkillSet().updateSkill(id, newValue, affinities);
    }

    /**
     * Every window is registered with the inventory manager, but the player's own inventory gets
     * no separate container window from the HUD.
     */
    void openInventoryWindow(final long inventoryWindowId, final String title) {
        inventoryManager.addWindow(inventoryWindowId, title);
        if (inventoryWindowId != InventoryMetaWindowManager.PLAYER_INVENTORY) {
            world.getHud().addInventoryContainerWindow(inventoryWindowId);
        }
    }

    void openInventoryContainerWindow(final long containerId) {
        world.getHud().addInventoryContainerWindow(containerId);
    }
    
    void openaManageRecruitmentAdWindow(String inputString) {
    	world.getHud().addManageRecruitmentAdWindow(inputString);
    }
    
    /**
     * 0 opens the recruitment ad window with empty text and 1 shows the looking-for-village
     * window; other types do nothing.
     */
    void openWindofOfType(byte windowType) {
    	switch (windowType) {
    		case 0:
    			world.getHud().addManageRecruitmentAdWindow("");
    			break;
    		case 1:
    			world.getHud().openLookingForVillageVisible();
    			break;
    	}
    }

    void closeInventoryWindow(final long inventoryWindowId) {
        inventoryManager.removeWindow(inventoryWindowId);
    }

    /**
     * The inventory methods below act on the window that openInventoryWindow registered under that
     * id.
     */
    void addFakeInventoryItem(final long inventoryWindowId, final long parentId) {
        inventoryManager.getWindow(inventoryWindowId).addFakeItem(parentId);
    }

    void removeFakeInventoryItem(final long inventoryWindowId, final long parentId) {
        inventoryManager.getWindow(inventoryWindowId).removeFakeItem(parentId);
    }

    void addInventoryItem(final long inventoryWindowId, final long id, final long parentId, final short iconId, final String baseName, final String hoverText,
            final String customName, final byte materialId, final float quality, final float damage, final float weight, final float r, final float g,
            final float b, final int price, final short impIconId, final short typeBits, final byte temperature, final byte rarity, final byte auxData) {
        // Argument order changes on the way in: price and improvement icon move ahead of the
        // colour values.
        inventoryManager.getWindow(inventoryWindowId).addItem(id, parentId, iconId, baseName, hoverText, customName, materialId, quality, damage, weight, price,
                impIconId, r, g, b, typeBits, temperature, rarity, auxData);
    }

    void removeInventoryItem(final long inventoryWindowId, final long id) {
        inventoryManager.getWindow(inventoryWindowId).removeItem(id);
    }

    void updateInventoryItem(final long inventoryWindowId, final long id, final long parentId, final String baseName, final String customName,
            final float quality, final float damage, final float weight, final float r, final float g, final float b, final int price, final short impIconId,
            final byte temperature, final byte rarity, final byte material) {
        inventoryManager.getWindow(inventoryWindowId).updateItem(id, parentId, baseName, customName, quality, damage, weight, price, impIconId, r, g, b, temperature,
                rarity, material);
    }

    void updateInventoryItemData(final long inventoryWindowId, final long id, final float ql, final float damage, final float weight, final short impIcon) {
        inventoryManager.getWindow(inventoryWindowId).updateItemData(id, ql, damage, weight, impIcon);
    }

    void updateInventoryItemParent(final long inventoryWindowId, final long id, final long parentId) {
        inventoryManager.getWindow(inventoryWindowId).updateItemParent(id, parentId);
    }

    void updateInventoryItemName(final long inventoryWindowId, final long id, final String name) {
        inventoryManager.getWindow(inventoryWindowId).updateItemName(id, name);
    }

    void updateInventoryItemCustomName(final long inventoryWindowId, final long id, final String customName) {
        inventoryManager.getWindow(inventoryWindowId).updateItemCustomName(id, customName);
    }

    void updateInventoryItemColor(long inventoryWindowId, long id, float r, float g, float b) {
        // Passes true as the last flag to the window's colour update.
        inventoryManager.getWindow(inventoryWindowId).updateItemColor(id, r, g, b, true);
    }

    void updateInventoryItemPrice(long inventoryWindowId, long newPrice) {}

    void updateInventoryItemTemperature(long inventoryWindowId, long id, byte temps) {
        inventoryManager.getWindow(inventoryWindowId).updateItemTemperature(id, temps);
    }

    void updateInventoryItemType(long inventoryWindowId, long id, short type, String desc) {
        inventoryManager.getWindow(inventoryWindowId).updateItemType(id, type, desc);
    }

    /**
     * A form is shown when the HUD already knows its id or when the id is -1; other ids are
     * ignored.
     */
    void showBMLForm(short id, String title, int width, int height, boolean closeable, boolean resizeable, float r, float g, float b, String bml) {
        if (world.getHud().findBml(id)) {
            world.getHud().showBml(id, title, width, height, closeable, resizeable, r, g, b, bml);
        } else if (id == -1.0f) {
            world.getHud().showBml(id, title, width, height, closeable, resizeable, r, g, b, bml);
        }
    }

    /**
     * The move options always update. A negative time hides the fight window, and zero or more
     * shows it.
     */
    void setFightMoveOptions(byte[] fightOptions, short tenthsOfSeconds) {
        world.getHud().fightWindow.setOptions(fightOptions);

        if (tenthsOfSeconds < 0) {
            world.getHud().showFightWindow(false);
        } else {
            world.getHud().showFightWindow(true);
        }
    }

    void setFightPosition(float distance, float footing, byte playerStance) {
        world.getHud().fightWindow.updatePosition(distance, footing, playerStance);
    }

    void addMissionState(long wurmid, String name, String creator, String description, long startDate, long endDate, long expireDate, float state, boolean restartable, byte difficulty, String rewards) {
    	world.getPlayer().getMissions().addMission(wurmid, name, creator, description, startDate, endDate, expireDate, state, restartable, difficulty, rewards);
    }

    void removeMissionState(long wurmid) {
        world.getPlayer().getMissions().removeMission(wurmid);
    }

    /**
     * Template model names are looked up by item id in addClothing, addMountItem and
     * removeMountItem.
     */
    public void addTemplateItem(int itemId, String modelName) {
    	world.getTemplateItemModelNameList().put(itemId, modelName);
    }

    /**
     * Builds a clothing model from the template name. A known material appends its string.
     * Otherwise one trailing dot is stripped, so "a.b." becomes "a.b" while "a.b" is kept. Dragon
     * leather names get a colour-derived suffix. The player body and other players update both the
     * equipment slot and armor; other creatures update armor only.
     */
    public void addClothing(long wurmId, int itemId, byte bodyPart, boolean hasColour, float red, float green, float blue,
                            float secondaryRed, float secondaryGreen, float secondaryBlue, byte material, byte rarity) {
    	String modelName = world.getTemplateItemModelNameList().get(itemId);

        // If we don't have a model name for that item id, log a warning
        if (modelName == null) {
            logger.log(Level.WARNING, "Could not add clothing id : " + itemId);
            return;
        }

        String materialName = MaterialUtilities.getMaterialString(material);

        if (!materialName.equals("unknown")) {
        	modelName += materialName;
        } else {
        	// Some default object do have a "." at the end of their model, let's remove it.
        	int indexOfLastDot = modelName.lastIndexOf('.') + 1;

        	if (indexOfLastDot == modelName.length()) {
        		modelName = modelName.substring(0, modelName.length() - 1);
        	}
        }

        if (modelName.contains("dragon.leather") || modelName.contains("dragon.scale.leather")) {
        	// Send the color of the top to determine the color of dragon leather
            modelName += MaterialUtilities.getDragonLeatherMaterialNameFromColour(red, green, blue);
        }

        if (wurmId == -1L) {
        	world.getPlayer().getPlayerBody().getEquippedArmor().addEquipement(bodyPart, modelName, hasColour, red / 255.0F, green / 255.0F, blue / 255.0F, secondaryRed / 255.0F, secondaryGreen / 255.0F, secondaryBlue / 255.0F, rarity);
        	world.getPlayer().getPlayerBody().setEquipment(bodyPart, modelName, rarity, red / 255.0F, green / 255.0F, blue / 255.0F, secondaryRed / 255.0F, secondaryGreen / 255.0F, secondaryBlue / 255.0F);
        } else {
            CreatureCellRenderable sourceCreature = creatures.get(wurmId);

            if (sourceCreature == null) {
                if (Options.USE_DEV_DEBUG) {
                    logger.log(Level.WARNING, "addClothing: Could not find creature " + wurmId);
                }

                return;
            }

            PlayerArmorEquipement playerArmorEquipment = sourceCreature.getEquippedArmor();

            if (playerArmorEquipment == null) {
                if (Options.USE_DEV_DEBUG) {
                    logger.log(Level.WARNING, "addClothing: Could not find creature equipment for " + wurmId + ".");
                }

                return;
            }

            if (sourceCreature instanceof PlayerCellRenderable) {
                PlayerCellRenderable playerCell = (PlayerCellRenderable)sourceCreature;
                playerCell.setEquipmentSlot(bodyPart, modelName, rarity, red / 255.0F, green / 255.0F, blue / 255.0F,
                        secondaryRed / 255.0F, secondaryGreen / 255.0F, secondaryBlue / 255.0F);
                playerArmorEquipment.addEquipement(bodyPart, modelName, hasColour, red / 255.0F, green / 255.0F, blue / 255.0F, secondaryRed / 255.0F, secondaryGreen / 255.0F, secondaryBlue / 255.0F, rarity);
            } else {
            	playerArmorEquipment.addEquipement(bodyPart, modelName, hasColour, red / 255.0F, green / 255.0F, blue / 255.0F, secondaryRed / 255.0F, secondaryGreen / 255.0F, secondaryBlue / 255.0F, rarity);
            }
        }
    }

    /**
     * Clearing uses a null model and zero colours; unknown creatures are ignored.
     */
    public void removeClothing(long wurmId, byte bodyPart) {
	    if (wurmId == -1L) {
	        world.getPlayer().getPlayerBody().getEquippedArmor().removeEquipement(bodyPart);
	        world.getPlayer().getPlayerBody().setEquipment(bodyPart, null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	    } else {
	        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

	        if (sourceCreature != null) {
	            if (sourceCreature instanceof PlayerCellRenderable) {
	                PlayerCellRenderable playerCell = (PlayerCellRenderable) sourceCreature;
	                playerCell.setEquipmentSlot(bodyPart, null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
	                playerCell.getEquippedArmor().removeEquipement(bodyPart);
	            } else {
	                sourceCreature.getEquippedArmor().removeEquipement(bodyPart);
	            }
	        }
	    }
    }

    /**
     * The template model name decides the slot. Substrings are tested in the order barding,
     * saddle, shoe, bridle, and the first match wins. A saddle with positive aux data also adds
     * bags. Aux data is a signed byte, so 200 arrives as -56 and removes the bags instead.
     */
    void addMountItem(long wurmId, int itemId, byte material, byte slot, byte aux_data) {
    	String itemModelName = world.getTemplateItemModelNameList().get(itemId);

    	if (itemModelName != null) {
    		if (itemModelName.contains("barding")) {
    			// General Barding
    			addBarding(wurmId, material);
    		} else if (itemModelName.contains("saddle")) {
    			addMountSaddle(wurmId);
    			if (aux_data > 0) {
    				addMountBags(wurmId, aux_data);
    			} else {
        			removeMountBags(wurmId);
    			}
    		} else if (itemModelName.contains("shoe")) {
    			changeMountShoe(wurmId, slot, true, material);
    		} else if (itemModelName.contains("bridle")) {
    			addBridle(wurmId);
    		}
    	} else {
    		logger.log(Level.WARNING, "Couldn't add item to mount with id: " + itemId);
    	}
    }

    /**
     * Removing a saddle also removes the bags. A shoe removal passes material -1.
     */
    void removeMountItem(long wurmId, int itemId, byte slot) {
    	String itemModelName = world.getTemplateItemModelNameList().get(itemId);

    	if (itemModelName != null) {
    		if (itemModelName.contains("barding")) {
    			// General Barding
    			removeBarding(wurmId);
    		} else if (itemModelName.contains("saddle")) {
    			removeMountSaddle(wurmId);
    			removeMountBags(wurmId);
    		} else if (itemModelName.contains("shoe")) {
    			changeMountShoe(wurmId, slot, false, (byte) -1);
    		} else if (itemModelName.contains("bridle")) {
    			removeBridle(wurmId);
    		}
    	} else {
    		logger.log(Level.WARNING, "Couldn't remove item from mount with id: " + itemId);
    	}
    }



    /**
     * The add methods below create the creature's MountItems on first use and then change one
     * part.
     */
    void addMountSaddle(long wurmId) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	if (sourceCreature.getMountItems() == null) {
        		sourceCreature.setMountItems(new MountItems(sourceCreature));
        		sourceCreature.getMountItems().changeSaddle(true);
        	} else {
        		sourceCreature.getMountItems().changeSaddle(true);
        	}
        }
    }

    void removeMountSaddle(long wurmId) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	sourceCreature.getMountItems().changeSaddle(false);
        }
    }

    void addMountBags(long wurmId, byte auxData) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	if (sourceCreature.getMountItems() == null) {
        		sourceCreature.setMountItems(new MountItems(sourceCreature));
        		sourceCreature.getMountItems().changeBags(true, auxData);
        	} else {
        		sourceCreature.getMountItems().changeBags(true, auxData);
        	}
        }
    }

    void removeMountBags(long wurmId) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	sourceCreature.getMountItems().changeBags(false, (byte) 0);
        }
    }

    void addBarding(long wurmId, byte material) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	if (sourceCreature.getMountItems() == null) {
        		sourceCreature.setMountItems(new MountItems(sourceCreature));
        		sourceCreature.getMountItems().changeBarding(true, material);
        	} else {
        		sourceCreature.getMountItems().changeBarding(true, material);
        	}
        }
    }

    void removeBarding(long wurmId) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	if (sourceCreature.getMountItems() != null) {
        		sourceCreature.getMountItems().changeBarding(false, (byte) -1);
        	}
        }
    }

    /**
     * The slot byte is mapped to a foot through MountItems.getFootMap before the shoe changes.
     */
    void changeMountShoe(long wurmId, byte position, boolean add, byte material) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	if (sourceCreature.getMountItems() == null) {
        		sourceCreature.setMountItems(new MountItems(sourceCreature));
        	}
        	sourceCreature.getMountItems().changeShoes(MountItems.getFootMap(position), add, material);
        }
    }

    void addBridle(long wurmId) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	if (sourceCreature.getMountItems() == null) {
        		sourceCreature.setMountItems(new MountItems(sourceCreature));
        		sourceCreature.getMountItems().changeBridle(true);
        	} else {
        		sourceCreature.getMountItems().changeBridle(true);
        	}
        }
    }

    void removeBridle(long wurmId) {
        CreatureCellRenderable sourceCreature = creatures.get(wurmId);

        if (sourceCreature != null) {
        	sourceCreature.getMountItems().changeBridle(false);
        }
    }

    /**
     * Waystone data is created on first use and then overwritten by each new message.
     */
    void setWaystoneData(long wurmId, byte[] dirs, byte[] glows, String[] villages, int[] distances) {
        GroundItemCellRenderable waystone = groundItems.get(wurmId);

        if (waystone != null) {
        	if (waystone.getWaystoneData() == null) {
        		waystone.setWaystoneData(new WaystoneData(waystone));
        	}

        	waystone.getWaystoneData().setData(dirs, glows, villages, distances);
        }
    }

    /**
     * The outline is anchored at the first tile times 4, so xs and ys need at least one entry even
     * when protectedCount is 0. Each of the first protectedCount tiles is placed on layer 0 when
     * onSurfaces is true and on -1 otherwise.
     */
    void setLinksProtection(byte protectedCount, int[] xs, int[] ys, boolean[] onSurfaces, long[] bridgeIds, byte[] floorLevels) {
        LinkProtection protection = LinkProtection.create(world, xs[0] * 4, 0.0F, ys[0] * 4);

        for (int i = 0; i < protectedCount; i++) {
            byte layer = onSurfaces[i] ? (byte) 0 : (byte) -1;
            protection.addTile(xs[i], ys[i], layer, bridgeIds[i], floorLevels[i]);
        }

        world.getCellRenderer().addRenderable(protection);
    }

    /**
     * Uses the same anchoring and layer rule as setLinksProtection, adds link tiles, then applies
     * the glow bytes.
     */
    void setLinks(byte count, int[] xs, int[] ys, boolean[] onSurfaces, long[] bridgeIds, byte[] floorLevels, byte[] glow) {
        LinkProtection protection = LinkProtection.create(world, xs[0] * 4, 0.0F, ys[0] * 4);

        for (int i = 0; i < count; ++i) {
            byte layer = onSurfaces[i] ? (byte) 0 : (byte) -1;
            protection.addLinkTile(xs[i], ys[i], layer, bridgeIds[i], floorLevels[i]);
        }

        protection.setGlows(glow);
        world.getCellRenderer().addRenderable(protection);
    }

    /**
     * Removes and deletes whichever LinkProtection is active; nothing happens when none is.
     */
    void hideLinks() {
        if (LinkProtection.getActive() != null) {
            world.getCellRenderer().removeRenderable(LinkProtection.getActive(), true);
            LinkProtection.getActive().delete();
        }
    }

    void focusLevelChanged(byte fl, long targetId, String msg) {
        world.getHud().fightWindow.setFocusLevel(fl, msg);
    }

    /**
     * Indoor walls are removed only from houses, through HouseData.RemoveIndoorWall.
     */
    void removeWall(final long houseId, final int x, final int y, final int heightOffset, final byte dir, byte layer) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).RemoveIndoorWall(x, y, heightOffset, dir, layer);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isnt a house. Can't remove wall");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist! Can't remove wall");
            }
        }
    }

    /**
     * Roofs, floors and their removals below follow the same rule: a missing id or a non-house
     * structure is only logged.
     */
    public void addRoof(final long houseId, final int x, final int y, final short heightOffset, final StructureConstants.FloorType roofType, final StructureConstants.FloorMaterial roofMaterial, final StructureConstants.FloorState roofState, byte layer, final float dir, final byte specialRoofId) {
		StructureData structure = structures.get(houseId);

		if (structure != null) {
			if (structure instanceof HouseData) {
				((HouseData) structure).addRoof(x, y, heightOffset, roofType, roofMaterial, roofState, layer, dir, specialRoofId);
			} else {
				if (Options.logExtraErrors.value()) {
					System.out.println("House " + houseId + " isnt a house. Can't add roof");
				}
			}
		} else {
			if (Options.logExtraErrors.value()) {
				System.out.println("House " + houseId + " doesn't exist! Can't add roof");
			}
		}
	}

    void removeRoof(final long houseId, final int x, final int y, final short heightOffset, byte layer) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).removeRoof(x, y, heightOffset, layer);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isnt a house. Can't remove roof");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist! Can't remove roof");
            }
        }
    }

    public void addFloor(final long houseId, final int x, final int y, final short heightOffset, final StructureConstants.FloorType floorType, final StructureConstants.FloorMaterial floorMaterial, final StructureConstants.FloorState floorState, byte layer, final byte dir) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).addFloor(x, y, heightOffset, floorType, floorMaterial, floorState, layer, dir);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isnt a house. Can't add floor");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist! Can't add floor");
            }
        }
    }

    void removeFloor(final long houseId, final int x, final int y, final short heightOffset, byte layer) {
        StructureData structure = structures.get(houseId);

        if (structure != null) {
            if (structure instanceof HouseData) {
                ((HouseData) structure).removeFloor(x, y, heightOffset, layer);
            } else {
                if (Options.logExtraErrors.value()) {
                    System.out.println("House " + houseId + " isnt a house. Can't remove floor");
                }
            }
        } else {
            if (Options.logExtraErrors.value()) {
                System.out.println("House " + houseId + " doesn't exist! Can't remove floor");
            }
        }
    }

    /**
     * Bridge parts need a BridgeData; a house under the id is rejected and logged.
     */
    public void addBridgePart(final long structureId, final int x, final int y, final short heightOffset, final BridgeConstants.BridgeType bridgeType, final BridgeConstants.BridgeMaterial bridgeMaterial, final BridgeConstants.BridgeState bridgeState, final byte dir, final byte slope, final byte roadType, byte layer) {
		StructureData structure = structures.get(structureId);

		if (structure != null) {
			if (structure instanceof BridgeData) {
				((BridgeData) structure).addBridgePart(x, y, heightOffset, bridgeType, bridgeMaterial, bridgeState, dir, slope, roadType, layer);
			} else {
				if (Options.logExtraErrors.value()) {
					System.out.println("Bridge " + structureId + " isnt a bridge. Can't add Bridge Part");
				}
			}
		} else {
			if (Options.logExtraErrors.value()) {
				System.out.println("Bridge " + structureId + " doesn't exist! Can't add Bridge Part");
			}
		}
	}

    void removeBridgePart(final long structureId, final int x, final int y, final short heightOffset, byte layer) {
		StructureData structure = structures.get(structureId);

		if (structure != null) {
			if (structure instanceof BridgeData) {
				((BridgeData) structure).removeBridgePart(x, y, heightOffset, layer);
			} else {
				if (Options.logExtraErrors.value()) {
					System.out.println("Bridge " + structureId + " isnt a bridge. Can't remove Bridge Part");
				}
			}
		} else {
			if (Options.logExtraErrors.value()) {
				System.out.println("Bridge " + structureId + " doesn't exist! Can't remove Bridge Part");
			}
		}
	}

    /**
     * Replaces every ".seasoncycle" in the name with the season manager's current appendix; names
     * without it and null pass through.
     */
    private String checkForSeasonMapping(String modelName) {
        if ((modelName != null) && modelName.contains(".seasoncycle")) {
            return modelName.replace(".seasoncycle", world.getSeasonManager().getSeasonAppendix());
        }

        return modelName;
    }

    /**
     * With collada animations set to 0, every ".animatedfalling" is removed so the model loads
     * without the falling animation.
     */
    private String checkIfShouldRemoveAnimatingFalling(String modelName) {
        if ((modelName != null) && (Options.colladaAnimations.value() == 0)) {
            return modelName.replace(".animatedfalling", "");
        }

        return modelName;
    }

    /**
     * The first list entry found in the name decides. "butchered" is tested before "corpse"
     * because a butchered corpse name contains both. Any other match becomes the plain blob model.
     * With the option off, names pass through untouched.
     */
    private String checkForPhobiaModel(String modelName) {
        if (Options.phobiaModels.value()) {
            if (phobiaList == null) {
                phobiaList = loadPhobiaList();
            }

            for (int i = 0; i < phobiaList.size(); i++) {
                if (modelName.contains(phobiaList.get(i))) {
                    if (modelName.contains("butchered")) {
                        return "model.blob.corpse.butchered";
                    }

                    if (modelName.contains("corpse")) {
                        return "model.blob.corpse";
                    }

                    return "model.blob";
                }
            }
        }

        return modelName;
    }

    /**
     * Reads one substring per non-empty line from the phobia resource. Empty lines are skipped
     * because an empty substring would match every model name. On a missing resource or an
     * IOException it logs a warning and returns whatever lines were read so far, possibly none.
     */
    private List<String> loadPhobiaList() {
        ResourceUrl phobiaUrl = WurmClientBase.getResourceManager().getResource("phobia");
        List<String> returnPhobiaList = new ArrayList<>();

        if (phobiaUrl != null) {
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(phobiaUrl.openStream()));
                String line = "";

                while ((line = br.readLine()) != null) {
                    if (!line.isEmpty()) {
                        returnPhobiaList.add(line);
                    }
                }

                br.close();

                return returnPhobiaList;
            } catch (IOException e) {
            }
        }

        logger.log(Level.WARNING, "Could not parse Phobia list");
        return returnPhobiaList;
    }

    void updatePlayerTitles(String normalTitle, String medTitle) {
        world.getPlayer().setPlayerTitleNormal(normalTitle);
        world.getPlayer().setPlayerTitleMeditation(medTitle);
    }

    /**
     * Any positive status turns the sleep bonus on; zero and negatives turn it off.
     */
    void updateSleepBonusInfo(byte status, int secondsLeft) {
    	world.getPlayer().setSleepBonusActive((status > 0));
    	world.getPlayer().setSleepBonusSecondsLeft(secondsLeft);
    }

    /**
     * Only effects tracked in the effects map can receive status updates; others are ignored.
     */
    void updateTargetStatus(long targetId, byte type, float status) {
    	Effect effect = effects.get(targetId);
    	if (effect != null) {
    		effect.updateTargetStatus(type, status);
    	}
    }

    void openFaceCustomization(long oldFaceId, long mirrorItemId) {
    	world.getHud().openFaceCustomization(oldFaceId, mirrorItemId);
    }

    void drumrollStarted() {
    	world.setDrumrollEffectRequested(true);
    }

    void clearFriendsList() {
        FriendsManager.getInstance().clearFriendsList();
    }

    /**
     * The status int is narrowed to a byte before lookup, so 257 would be read as 1.
     */
    void updateFriendList(String playername, int playerstatus, long lastseen, String playerserver, boolean hasNote, String note) {
    	Friend friend = new Friend(playername);
    	friend.set(PlayerOnlineStatus.playerOnlineStatusFromId((byte)playerstatus), lastseen, playerserver, note);
    	FriendsManager.getInstance().updateFriend(friend, hasNote);
    }

    void clearSupportTickets() {
        TicketsManager.getInstance().removeAllTickets();
    }

    /**
     * Builds a new ticket each time and leaves merging with an existing ticket number to the
     * tickets manager.
     */
    void updateSupportTicket(long ticketNo, TicketGroup ticketGroup, String description, String message, byte colourCode) {
    	Ticket ticket = new Ticket(ticketNo, ticketGroup, description, message, colourCode);
        TicketsManager.getInstance().updateTicket(ticket);
    }

    void updateSupportTicketData(long ticketNo, int actionNo, String message, String description) {
    	TicketData ticketData = new TicketData(ticketNo, actionNo, message, description);
        TicketsManager.getInstance().addTicketData(ticketData);
    }

    void removeSupportTicket(long ticketNo) {
        TicketsManager.getInstance().removeTicket(ticketNo);
    }

    public void closePlanWindow() {
        world.getHud().closeBridgePlanWindow();
    }

    public void openPlanWindow(String planName, byte planDirection, byte planLength, byte planWidth, int startX, int startY, int startH, int endX, int endY, int endH, byte planMaterial, String planCustom) {
        world.getHud().openBridgePlanWindow(planName, planDirection, planLength, planWidth, startX, startY, startH, endX, endY, endH, planMaterial, planCustom);
    }

    /**
     * Returns the live map itself, so callers see and can change this listener's structure state.
     */
    public Map<Long, StructureData> getStructures() {
        return structures;
    }

    /**
     * Returns the live creature map, not a copy.
     */
    public Map<Long, CreatureCellRenderable> getCreatures() {
        return creatures;
    }

    /**
     * Fills the permissions window with every field, then shows it.
     */
    void setupPermissionsManagement(int qId, String objectType, String objectName, String ownerName, boolean canGoBack, boolean isOwner, boolean canChangeOwner, boolean isManaged, boolean managedEnabled, String mayManageText, String mayManageHover, String warningText, String messageOnTick, String questionOnTick, String messageUnTick, String questionUnTick, String allowAlliesText, String allowCitizensText, String allowKingdomText, String allowEveryoneText, String allowRolePermissionText, String[] header1, String[] header2, String[] hover, String[] trusted, long[] tIds, String[] friends, long[] fIds, String mySettlement, String[] citizens, long[] cIds, String[] permitted, long[] pIds, boolean[][] allowed) {
    	world.getHud().getPermissionManagementWindow().setup(qId, objectType, objectName, ownerName, canGoBack, isOwner, canChangeOwner, isManaged, managedEnabled, mayManageText, mayManageHover, warningText, messageOnTick, questionOnTick, messageUnTick, questionUnTick, allowAlliesText, allowCitizensText, allowKingdomText, allowEveryoneText, allowRolePermissionText, header1, header2, hover, trusted, tIds, friends, fIds, mySettlement, citizens, cIds, permitted, pIds, allowed);
    	world.getHud().showPermissionManagementWindow();
    }

    void permissionsManuallyAddReply(String name, long id) {
    	world.getHud().getPermissionManagementWindow().manuallyAddReply(name, id);
   }

    void permissionsApplyChangeFail(int qId, String errorMessage) {
    	world.getHud().getPermissionManagementWindow().applyChangeFail(qId, errorMessage);
    }

    void permissionsHide() {
    	world.getHud().getPermissionManagementWindow().hide();
    }

    /**
     * The deed window is set up first and shown after.
     */
    void showDeedPlan(int qId, String deedName, int tokenX, int tokenY, int startX, int startY, int endX, int endY, int perimSize) {
    	world.getHud().getDeedWindow().setup(qId, deedName, tokenX, tokenY, startX, startY, endX, endY, perimSize);
    	world.getHud().showShowDeedWindow();
    }

    void showList() {
    	world.getHud().getRecipeListWindow().showList();
    }

    /**
     * Builds a list entry with the last field left null; the Recipe overload adds a full recipe
     * instead.
     */
    void addRecipe(short recipeId, String recipeName, boolean isKnown, byte colourCode, short imageNumber, boolean isLootable, boolean isFavourite, String notes) {
    	RecipeListItem rli = new RecipeListItem(recipeId, recipeName, isKnown, colourCode, imageNumber, isLootable, isFavourite, notes, null);
    	world.getHud().getRecipeListWindow().addItemToRecipeList(rli);
    }

    void addRecipe(Recipe recipe) {
        world.getHud().getRecipeListWindow().addRecipe(recipe);
    }

	void changeRecipeFavourite(short recipeId, boolean isFavourite) {
		world.getHud().getRecipeListWindow().setFavourite(recipeId, isFavourite);
	}

	void changeRecipeNotes(short recipeId, String notes) {
		world.getHud().getRecipeListWindow().setNotes(recipeId, notes);
	}

	/**
	 * Looks up only the ground item map; creatures are not searched.
	 */
	public GroundItemCellRenderable findGroundItem(long id) {
		return groundItems.get(id);
	}
}
