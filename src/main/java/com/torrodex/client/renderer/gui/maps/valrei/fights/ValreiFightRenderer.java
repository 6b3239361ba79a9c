/*
 * Replays a decoded fight on a seven-by-seven hex board and draws it into an offscreen texture.
 * loadActions turns id-tagged byte buffers into an ordered list of fight actions, and addEntity
 * places creature models on the board. Each tick advances the current action by wall-clock time,
 * setting entity targets, the action text, a single flying projectile, and delayed reactions
 * queued as timed tasks. renderFight reads every entity and the projectile at the current fraction
 * of the action, queues hex tiles, creatures and the projectile on one pipeline queue, and flushes
 * it. At least two entities must be added before the first tick, because its opening text reads
 * the first two.
 */
package com.torrodex.client.renderer.gui.maps.valrei.fights;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.CreatureData;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.backend.Offscreen;
import com.torrodex.client.renderer.backend.Pipeline;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.cell.CaveCell;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.gui.valreifight.FightActions;
import com.torrodex.client.renderer.light.ValreiFightLightManager;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.sound.FixedSoundSource;
import com.torrodex.client.sound.SoundEngine;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.util.SecureStrings;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class ValreiFightRenderer {
	
	/**
	 * Entity ids matched by getEntityModelName and getEntityScale; any other id gets the default
	 * model and a scale of 2.5.
	 */
	static final byte ENTITY_FO = 1;
	static final byte ENTITY_MAGRANON = 2;
	static final byte ENTITY_VYNORA = 3;
	static final byte ENTITY_LIBILA = 4;
	static final byte ENTITY_WURM = 5;
	static final byte ENTITY_NOGUMP = 6;
	static final byte ENTITY_WALNUT = 7;
	static final byte ENTITY_PHARMAKOS = 8;
	static final byte ENTITY_JACKAL = 9;
	static final byte ENTITY_DEATHCRAWLER = 10;
	static final byte ENTITY_SCAVENGER = 11;
	static final byte ENTITY_DIRTMAWGIANT = 12;
	
	/**
	 * Side length of the hex board in cells; renderHexMap and the hexModel cache both span
	 * MAP_SIZE by MAP_SIZE.
	 */
	private final int MAP_SIZE = 7;
	
	private final World world;
	private final Pipeline pipeline;
	private final Queue fightQueue;
	private final Queue backgroundQueue;
	private final Offscreen offscreen;
	private CaveCell cell;
	private ValreiFightLightManager lightManager;
	/**
	 * At most one projectile exists at a time: a new shot replaces it, and tickParticles drops it
	 * once its flight is over.
	 */
	private ValreiProjectile projectile;
	
	/**
	 * Arrow or spell shard flying in a straight line between two world positions. time and
	 * duration are in milliseconds, and fraction is the share of the flight done; tickParticles
	 * sets it and renderFight reads x and y at it.
	 */
	private class ValreiProjectile {
		private long time;
		private long duration;
		private IFloat x;
		private IFloat y;
		
		private float rot;
		
		private float fraction;
		
		private ProjectileCellRenderable renderable;
		private float scaleX;
		private float scaleY;
		private float scaleZ;
		
		/**
		 * x and y start at the shooter's world position; the caller then sets the target with
		 * setValue and fills in rotation and scale.
		 */
		private ValreiProjectile(String model, long time, long duration, float x, float y) {
			this.time = time;
			this.duration = duration;
			this.x = new IFloat(x);
			this.y = new IFloat(y);
			
			renderable = new ProjectileCellRenderable("projectile", new SecureStrings(model), 0.0F, 0.0F, 0.0F, 0.0F, 0);
		}
		
	}
	
	/**
	 * A fighter on the board: x and y hold hex coordinates, not world ones, and rotation is in
	 * degrees; all three are read at the current action fraction when drawn.
	 */
	private class ValreiEntity {
		private final CreatureCellRenderable renderable;
		private final long id;
		private final IFloat x;
		private final IFloat y;
		private final IFloat rotation;
		private float scale = 1.0F;
		
		private String name;
		
		private ValreiEntity(CreatureCellRenderable renderable, long id, String name) {
			this.renderable = renderable;
			this.x = new IFloat(0.0F);
			this.y = new IFloat(0.0F);
			this.rotation = new IFloat(0.0F);
			this.id = id;
			this.name = name;
		}
		/**
		 * Used for fixed placement: the first two fighters' start hexes, and the write-back of
		 * values at each action boundary in tick.
		 */
		private void reallySetPos(float x, float y) {
			this.x.reallySetValue(x);
			this.y.reallySetValue(y);
		}
		/**
		 * Returns true only when the target differs from the current value, and tick treats false
		 * as a move that needs no time. Both branches store the target.
		 */
		private boolean setPos(float x, float y) {
			if (this.x.getValue() != x || this.y.getValue() != y) {
				this.x.setValue(x);
				this.y.setValue(y);
				return true;
			}
			else {
				this.x.setValue(x);
				this.y.setValue(y);
				return false;
			}

		}
		private void reallySetRotation(float rot) {
			this.rotation.reallySetValue(rot);
		}
		private void setRotation(float rot) {
			this.rotation.setValue(rot);
		}

		private void playAnim(String anim) {
			renderable.playAnimation(anim, false, false);
		}
		private void die() {
			renderable.playAnimation("die", false, false);
		}
		/**
		 * Converts both hex positions to world coordinates and turns toward the other fighter.
		 * atan2 takes the X difference first, so angle 0 points along world Z and 90 along world
		 * X; for example, a target 10 units ahead in X and level in Z gives 90 degrees.
		 */
		public void faceEntity(ValreiEntity entity) {
			float x = xHexToWorld(this.x.getValue(), this.y.getValue());
			float y = yHexToWorld(this.x.getValue(), this.y.getValue());
			float eX = xHexToWorld(entity.x.getValue(), entity.y.getValue());
			float eY = yHexToWorld(entity.x.getValue(), entity.y.getValue());
			setRotation((float)Math.toDegrees(Math.atan2(eX - x, eY - y)));
		}
	}
	
	/**
	 * A Runnable that tickTasks runs and discards on the first tick after its time in
	 * milliseconds.
	 */
	private class ValreiTask {
		private long time;
		private Runnable task;

		private ValreiTask(long time, Runnable task) {
			this.time = time;
			this.task = task;
		}
	}

	private final int windowSizeWidth = 520;
	private final int windowSizeHeight = 320;
	private final Random random;

	/**
	 * Model matrices for each hex tile, built by renderHexMap the first time a tile is drawn and
	 * reused in later frames.
	 */
	private final Matrix[][] hexModel = new Matrix[MAP_SIZE][MAP_SIZE];

	private ArrayList<ValreiEntity> entities = new ArrayList<>();
	/**
	 * Decoded actions in play order; currentAction indexes into it and equals its size once the
	 * last action has finished.
	 */
	private ArrayList<FightActions.FightAction> actions = new ArrayList<>();
	private ArrayList<ValreiTask> tasks = new ArrayList<>();

	private final long startTime;
	
	/**
	 * Wall time at which the current action started; zero means no action has been set up yet.
	 */
	private long actionStartTime = 0;
	private int currentAction = 0;
	/**
	 * Share of the current action done; shootArrow, shootSpell and renderFight read entity values
	 * at it.
	 */
	private float actionFraction = 0.0F;
	
	private String actionText = "";

	/**
	 * Builds a 520 by 320 offscreen target and a pipeline that draws into it through two queues.
	 * The random generator is seeded with the start time and only picks parry and hit sound
	 * variants.
	 */
	public ValreiFightRenderer(World world) {
		this.world = world;
		this.startTime = System.currentTimeMillis();
		
		this.cell = new CaveCell(world);
		lightManager = new ValreiFightLightManager(world);
		offscreen = new Offscreen();
		offscreen.init(windowSizeWidth, windowSizeHeight, true, false, false, true, false);

		pipeline = new Pipeline(offscreen);

		fightQueue = new Queue(128,false);
		pipeline.addQueue(80, fightQueue);

		backgroundQueue = new Queue(128,false);
		pipeline.addQueue(81, backgroundQueue);	
		
		random = new Random(startTime);
	}
	
	/**
	 * Runs every task whose time is already past and removes it through the iterator, which avoids
	 * a ConcurrentModificationException on the tasks list. A task may remove an entity, and
	 * nothing iterates entities during this loop.
	 */
	private void tickTasks(long timeNow) {
		Iterator<ValreiTask> iterator = tasks.iterator();
		while (iterator.hasNext()) {
			ValreiTask task = iterator.next();
			if (task.time < timeNow) {
				task.task.run();
				iterator.remove();
			}
		}
	}
	/**
	 * Sets the flight fraction from elapsed time; for example, a shot started at 1000 with
	 * duration 496 has fraction 0.5 at 1248. Once the fraction passes 1 the projectile is dropped,
	 * and renderFight draws none.
	 */
	private void tickParticles(long timeNow) {
		if (projectile != null) {
			projectile.fraction = (float)(timeNow - projectile.time) / (float)projectile.duration;
			if (projectile.fraction > 1.0F) {
				projectile = null;
			}
		}
	}

	/**
	 * Advances the fight by wall time. For the first three seconds only the opening text is set.
	 * After that, once the current action's duration has passed, entity values are written back,
	 * the index moves on, and the next action is started with its targets, animations, text and
	 * delayed reactions.
	 */
	public void tick() {
		final int START_TIME = 3000;
		long timeNow = System.currentTimeMillis();
		tickTasks(timeNow);
		tickParticles(timeNow);
		if (System.currentTimeMillis() - startTime < START_TIME) {
			actionText =  "Fight starts: " + entities.get(0).name + " vs " + entities.get(1).name;
			return;
		}

		if (currentAction >= actions.size()) {
			return;
		}
		
		FightActions.FightAction action = actions.get(currentAction);

		// Advance the current action
		actionFraction = (float)(timeNow - actionStartTime) / (float)action.duration;

		// Switch to the next action, if needed
		if (actionStartTime + action.duration < timeNow) {
			// Restart timing for the next action. On the first tick nothing has played yet, so the
			// first action is set up rather than skipped.
			if (actionStartTime != 0) {
				currentAction++;
			}
			actionFraction = 0.0F;
			actionStartTime = timeNow;
			
			// Handle the preparation of the next action (e.g. setting up animations, etc)
			
			// First, set up the end state of the previous conditions
			for (ValreiEntity entity : entities) {
				// Writes each entity's current values back with reallySetValue, the same call used
				// for fixed placement, before the next action sets new targets.
				entity.x.reallySetValue(entity.x.getValue());
				entity.y.reallySetValue(entity.y.getValue());
				entity.reallySetRotation(entity.rotation.getValue());
			}
			
			// Past the last action the fraction is pinned at 1, which holds the final camera move
			// in renderFight at its end position.
			if (currentAction >= actions.size()) {
				actionFraction = 1.0F;
				return;
			}

			// Then carry out the action itself
			action = actions.get(currentAction);
			if (action instanceof FightActions.MoveAction) {
				FightActions.MoveAction ma = (FightActions.MoveAction)action;
				ValreiEntity entity = getEntity(ma.fighterId);
				// With a duration of 1000 and timeNow 5000, a move onto the entity's current hex
				// puts actionStartTime back to 4000. The next tick then finds 4000 + 1000 already
				// past and goes straight on to the following action.
				if (entity.setPos(ma.xPos, ma.yPos)) {
					actionText =  entity.name + " moves over!";
					entity.playAnim("walk");
				}
				else {
					// The entity is already there - skip the action
					actionStartTime -= ma.duration;
				}
			}
			else if (action instanceof FightActions.MeleeAction) {
				FightActions.MeleeAction ma = (FightActions.MeleeAction)action;
				ValreiEntity attacker = getEntity(ma.fighterId);
				ValreiEntity defender = getEntity(ma.defenderId);
				// success 0 is a miss, 1 a block and 2 a hit, and the defender reacts 500 ms
				// later. Any other value leaves the previous text in place but still plays the
				// strike.
				switch (ma.success) {
					case 0:
						actionText =  attacker.name + " misses when trying to hit " + defender.name + "!";
						playDelayedParry(timeNow + 500, defender);
						break;
					case 1:
						actionText =  defender.name + " blocks the attack of " + attacker.name + "!";
						playDelayedParry(timeNow + 500, defender);
						break;
					case 2:
						actionText =  attacker.name + " hits " + defender.name + " for " + (int)ma.damage + " damage!";
						playDelayedHit(timeNow + 500, defender);
						break;
				}
				
				attacker.faceEntity(defender);
				
				attacker.playAnim("fight_strike");
			}
			else if (action instanceof FightActions.RangedAction) {
				FightActions.RangedAction ra = (FightActions.RangedAction)action;
				ValreiEntity attacker = getEntity(ra.fighterId);
				ValreiEntity defender = getEntity(ra.defenderId);
				// The defender's reaction is delayed by the projectile's flight time, so it plays
				// when the shot arrives.
				long duration = shootArrow(attacker, defender, timeNow);
				switch (ra.success) {
					case 0:
						actionText =  attacker.name + " misses when trying to shoot " + defender.name + "!";
						playDelayedParry(timeNow + duration, defender);
						break;
					case 1:
						actionText =  defender.name + " evades the ranged attack of " + attacker.name + "!";
						playDelayedParry(timeNow + duration, defender);
						break;
					case 2:
						actionText =  attacker.name + " shoots " + defender.name + " for " + (int)ra.damage + " damage!";
						playDelayedHit(timeNow + duration, defender);
						break;
				}
				attacker.playAnim("fight_strike");
				
				attacker.faceEntity(defender);
			}
			else if (action instanceof FightActions.SpellAction) {
				FightActions.SpellAction sa = (FightActions.SpellAction)action;
				ValreiEntity attacker = getEntity(sa.fighterId);
				ValreiEntity defender = getEntity(sa.defenderId);
				// Spell types 0, 2, 3 and 4 only set text; type 1 is the only one that fires a
				// projectile and schedules a reaction. Every type plays the strike animation on
				// the caster.
				if (sa.spellType == 0) {
					if (sa.damage > 0.0F) {
						actionText =  attacker.name + " heals themselves for " + sa.damage + " hitpoints!";
					}
					else {
						actionText =  attacker.name + " fails to heal themselves.";
					}
				}
				else if (sa.spellType == 4) {
					actionText =  attacker.name + " focuses on the fight better!";
				}
				else if (sa.spellType == 2) {
					if (sa.damage > 0.0F) {
						actionText =  attacker.name + " casts a spell to enhance their armor!";
					}
					else {
						actionText =  attacker.name + " fails to enhance their armor!";
					}
				}
				else if (sa.spellType == 3) {
					if (sa.damage > 0.0F) {
						actionText =  attacker.name + " focuses on defending against spells!";
					}
					else {
						actionText =  attacker.name + " fails to focus on defending against spells!";
					}
				}
				else if (sa.spellType == 1) {
					long duration = shootSpell(attacker, defender);
					switch (sa.success) {
					case 0:
						actionText =  attacker.name + " misses when trying to hit " + defender.name + " with a spell!";
						playDelayedParry(timeNow + duration, defender);
						break;
					case 1:
						actionText =  defender.name + " blocks the spell of " + attacker.name + "!";
						// A blocked spell plays the strike animation on the defender instead of a
						// dodge.
						playDelayedAnimation(timeNow + duration, defender, "fight_strike");
						break;
					case 2:
						actionText =  attacker.name + " hits " + defender.name + " with a spell for " + (int)sa.damage + " damage!";
						playDelayedHit(timeNow + duration, defender);
						break;
					}
					attacker.faceEntity(defender);
				}
				attacker.playAnim("fight_strike");
			}
			else if (action instanceof FightActions.EndFightAction) {
				// The winner walks to the center hex (3, 3) facing angle 0. Every other entity
				// plays its death animation and is removed one second later by a task, so the
				// removal never runs while this loop is iterating.
				FightActions.EndFightAction efa = (FightActions.EndFightAction)action;
				ValreiEntity winner = getEntity(efa.winnerId);
				actionText =  winner.name + " wins the fight!";
				winner.setPos(3.0f, 3.0f);
				winner.setRotation(0.0F);
				winner.playAnim("walk");
				
				for (Iterator<ValreiEntity> iterator = entities.iterator(); iterator.hasNext();) {
					ValreiEntity entity = iterator.next();
					if (entity.id != efa.winnerId) {
						entity.die();
						ValreiTask task = new ValreiTask(timeNow + 1000, new Runnable() {
							public void run() {
								entities.remove(entity);
							}
						});
						tasks.add(task);
					}
				}
			}
			
		}
	}
	
	/**
	 * Schedules a dodge animation plus one of three parry sounds, with suffix 1 to 3, for the
	 * given time.
	 */
	private void playDelayedParry(long time, ValreiEntity entity) {
		ValreiTask task = new ValreiTask(time, new Runnable() {
			public void run() {
				entity.playAnim("dodge");
				playSound("sound.combat.parry" + (random.nextInt(3) + 1));
			}
		});
		tasks.add(task);
	}
	/**
	 * Schedules the wounded animation plus one of three flesh-hit sounds for the given time.
	 */
	private void playDelayedHit(long time, ValreiEntity entity) {
		ValreiTask task = new ValreiTask(time, new Runnable() {
			public void run() {
				entity.playAnim("wounded");
				playSound("sound.combat.fleshhit" + (random.nextInt(3) + 1));
			}
		});
		tasks.add(task);
	}
	private void playDelayedAnimation(long time, ValreiEntity entity, String anim) {
		ValreiTask task = new ValreiTask(time, new Runnable() {
			public void run() {
				entity.playAnim(anim);
			}
		});
		tasks.add(task);
	}
	/**
	 * Replaces any current projectile with an arrow from the attacker to the defender, reading
	 * both at the current action fraction. The flight takes 4 ms per world unit of whole distance:
	 * hex (1, 1) at world (-31, 0) to hex (5, 5) at (-155, 0) is 124 units, so 496 ms.
	 */
	private long shootArrow(ValreiEntity attacker, ValreiEntity defender, long timeNow) {

		if (projectile != null) {
			projectile = null;
		}
		float startX = xHexToWorld(attacker.x.getValue(actionFraction), attacker.y.getValue(actionFraction));
		float startY = yHexToWorld(attacker.x.getValue(actionFraction), attacker.y.getValue(actionFraction));
		float endX = xHexToWorld(defender.x.getValue(actionFraction), defender.y.getValue(actionFraction));
		float endY = yHexToWorld(defender.x.getValue(actionFraction), defender.y.getValue(actionFraction));
		long duration = 4 * (long)Math.sqrt(
											(endX - startX) * (endX - startX) +
											(endY - startY) * (endY - startY));

		projectile = new ValreiProjectile("model.arrow.shaft",System.currentTimeMillis(), duration, startX, startY);
		projectile.x.setValue(endX);
		projectile.y.setValue(endY);
		// Heading uses the same atan2 order as faceEntity; renderFight adds 90 degrees when
		// drawing.
		projectile.rot = (float)Math.toDegrees(Math.atan2(endX - startX, endY - startY));
		projectile.scaleX = 14.0F;
		projectile.scaleY = 40.0F;
		projectile.scaleZ = 40.0F;

		playSound("sound.arrow.shot");
		return duration;		
	}
	/**
	 * Same path and timing as shootArrow, but with the ice-shard model, a uniform scale of 20, and
	 * 90 degrees more rotation.
	 */
	private long shootSpell(ValreiEntity attacker, ValreiEntity defender) {

		if (projectile != null) {
			projectile = null;
		}
		float startX = xHexToWorld(attacker.x.getValue(actionFraction), attacker.y.getValue(actionFraction));
		float startY = yHexToWorld(attacker.x.getValue(actionFraction), attacker.y.getValue(actionFraction));
		float endX = xHexToWorld(defender.x.getValue(actionFraction), defender.y.getValue(actionFraction));
		float endY = yHexToWorld(defender.x.getValue(actionFraction), defender.y.getValue(actionFraction));
		long duration = 4 * (long)Math.sqrt(
											(endX - startX) * (endX - startX) +
											(endY - startY) * (endY - startY));

		projectile = new ValreiProjectile("model.spell.iceshard",System.currentTimeMillis(), duration, startX, startY);
		projectile.x.setValue(endX);
		projectile.y.setValue(endY);
		projectile.rot = (float)Math.toDegrees(Math.atan2(endX - startX, endY - startY)) + 90.0F;
		projectile.scaleX = projectile.scaleY = projectile.scaleZ = 20.0F;

		playSound("sound.arrow.shot");
		return duration;		
	}	
	
	public String getActionText() {
		return actionText;
	}
	
	/**
	 * Linear search by id; returns null when no entity has it.
	 */
	public ValreiEntity getEntity(long id) {
		for (ValreiEntity e : entities) {
			if (e.id == id) {
				return e;
			}
		}
		return null;
	}
	
	/**
	 * Creates the creature renderable from the id's model and scale and adds it to the cave cell.
	 * The first entity starts at hex (1, 1) turned -90 degrees and the second at (5, 5) turned 90;
	 * later ones keep (0, 0) and rotation 0.
	 */
	public ValreiEntity addEntity(long entityId, String entityName) {
		float scale = getEntityScale(entityId);
		String modelName = getEntityModelName(entityId);
		CreatureData cd = new CreatureData(entityId, modelName, entityName, (byte)0, 
				0.0F, 0.0F, 0.0F, 90.0F, 1, true, (byte)0, -10, (byte)0);
		CreatureCellRenderable renderable = new CreatureCellRenderable(world, cd);
		
		cell.addRenderable(renderable);
		
		renderable.initialize();
		// The bounding volume is set to a very large box, and renderFight sets it again every
		// frame.
		renderable.getVolume().set(-99999, -99999, -99999, 99999, 99999, 99999);
		
		ValreiEntity entity = new ValreiEntity(renderable, entityId, entityName);

		entities.add(entity);
		entity.scale = scale;
		
		if (entities.size() == 1) {
			entity.reallySetPos(1,1);
			entity.reallySetRotation(-90);
		}
		else if (entities.size() == 2) {
			entity.reallySetPos(5,5);
			entity.reallySetRotation(90);
		}
		return entity;
	}
	
	/**
	 * Maps an id to a model name after casting it to int; ids 6 and 12 share the same model.
	 */
	private static String getEntityModelName(long entityId) {
		int id = (int)entityId;
		switch (id) {
		case ENTITY_FO:
			return "model.creature.humanoid.giant.manifestation";
		case ENTITY_MAGRANON:
			return "model.creature.humanoid.giant.juggernaut";
		case ENTITY_VYNORA:
			return "model.creature.humanoid.giant.epiphany";
		case ENTITY_LIBILA:
			return "model.creature.humanoid.giant.incarnation";
		case ENTITY_WURM:
			return "model.creature.dragon.red";
		case ENTITY_NOGUMP:
			return "model.creature.humanoid.nogump.son";
		case ENTITY_WALNUT:
			return "model.creature.humanoid.giant.forest";
		case ENTITY_PHARMAKOS:
			return "model.creature.humanoid.troll.standard";
		case ENTITY_JACKAL:
			return "model.creature.humanoid.jackal.rift";
		case ENTITY_DEATHCRAWLER:
			return "model.creature.deathcrawler";
		case ENTITY_SCAVENGER:
			return "model.creature.humanoid.human.spirit.wraith";	
		case ENTITY_DIRTMAWGIANT:
			return "model.creature.humanoid.nogump.son";
		default:
			return "model.creature.humanoid.avenger.light";
		}
	}
	
	/**
	 * Uniform scale for the model; renderFight recomputes it from the id every frame.
	 */
	private static float getEntityScale(long entityId) {
		int id = (int)entityId;
		switch (id) {
		case ENTITY_FO:
			return 1.0F;
		case ENTITY_MAGRANON:
			return 1.0F;
		case ENTITY_VYNORA:
			return 2.0F;
		case ENTITY_LIBILA:
			return 3.5F;
		case ENTITY_WURM:
			return 6.0F;
		case ENTITY_NOGUMP:
			return 10.0F;
		case ENTITY_WALNUT:
			return 5.0F;
		case ENTITY_PHARMAKOS:
			return 16.0F;
		case ENTITY_JACKAL:
			return 13.0F;
		case ENTITY_DEATHCRAWLER:
			return 8.0F;
		case ENTITY_SCAVENGER:
			return 15.0F;
		case ENTITY_DIRTMAWGIANT:
			return 10.0F;
		default:
			return 2.5F;
		}
	}

	/**
	 * Draws one frame into the offscreen target. If any entity's model isn't loaded, the method
	 * returns before clearing, so nothing is drawn that frame. Otherwise it sets up the camera,
	 * queues hex tiles, fighters and the projectile on fightQueue, flushes the pipeline, and
	 * clears both queues.
	 */
	public void renderFight() {
		for (ValreiEntity entity : entities) {
			if (!entity.renderable.getModelWrapper().isLoaded()) {
				return;
			}
			entity.renderable.getVolume().set(-99999, -99999, -99999, 99999, 99999, 99999);
			// Only Collada models get the render flag and applyAnim; other models are still drawn
			// below.
			if (!(entity.renderable.getModelWrapper().getModelData() instanceof ColladaModelData)) {
				continue;
			}

			ColladaModelData cmd = (ColladaModelData)entity.renderable.getModelWrapper().getModelData();
			if (cmd != null) {
				cmd.setShouldBeRendered(true);
			}
			
			entity.renderable.applyAnim();
		}
		
		pipeline.clear(true, true, Color.ZERO, 1.0f);
		pipeline.setViewport(0, 0, offscreen.getWidth(), offscreen.getHeight());

		// Aspect is taken from the offscreen size each frame, so it follows setSize.
		float aspect = (float)offscreen.getWidth()/(float)offscreen.getHeight();
		
		float fov = 90.0f;
		double maxSize = (double) Math.max(offscreen.getHeight(), offscreen.getWidth()) / (double) Math.min(offscreen.getHeight(), offscreen.getWidth());
	    double vFovRad = 2.0f * Math.atan(Math.tan(Math.toRadians(fov) / 2.0f) * maxSize);
	    fov = (float) Math.ceil(Math.toDegrees(vFovRad));
		
        fightQueue.getProjectionMatrix().perspectiveProjection(aspect, 90.0f, 0.01f, 10000f);


        Matrix view = new Matrix();
        
        // During the last action, and after it, the camera moves with the fraction: at fraction 1
        // the translation's Y is 20 and Z is -50.8, and the pitch is 40 degrees instead of 60.
        if (currentAction >= actions.size()-1) {
            // Move the camera along with the progress of the final action
            view.fromTranslationRotation(-95f, -20f + (actionFraction*40.0F), -100.8f + (actionFraction*50.0F),(float)Math.toRadians(60.0f - (actionFraction*20.0F)), (float)Math.toRadians(0.0f), (float)Math.toRadians(180.0f));
            
        }
        else {
        view.fromTranslationRotation(-95f, -20f, -100.8f, (float)Math.toRadians(60.0f), (float)Math.toRadians(0.0f), (float)Math.toRadians(180.0f));
        }
        
        fightQueue.setViewMatrix(view);
 
        fightQueue.setPrimaryLightManager(lightManager);
        
        // The background queue gets a unit orthographic projection and no view matrix.
        backgroundQueue.getProjectionMatrix().orthoProjection(0, 1, 1, 0, -1, 1);
        backgroundQueue.setViewMatrix(null);

        // Render the hex
        renderHexMap();
        
        // Render the entity
        for (ValreiEntity entity : entities) {
        	entity.scale = getEntityScale(entity.id);
            Matrix mm = new Matrix();
            mm.identity();
            // The fraction is clamped to 0..1 before positions and rotation are read at it.
            float frac = Math.min(1.0F, Math.max(0.0F,actionFraction));
            float x = entity.x.getValue(frac);
            float y = entity.y.getValue(frac);
            // Hex X and Y map to world X and Z, with fighters placed at height 7.
            mm.fromTranslationRotationAndNonUniformScale(xHexToWorld(x, y), 7.0f, yHexToWorld(x, y), 0.0F, (float)Math.toRadians(entity.rotation.getValue(frac)), 0.0F, entity.scale, entity.scale, entity.scale);
            entity.renderable.getModelWrapper().render(fightQueue, mm, null, null, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 0.0f, TriangleMesh.LODLevel.NONE);
        }
        
		if (projectile != null && projectile.renderable.isLoaded()) {

			Matrix model = new Matrix();
            float frac = projectile.fraction;
            // The projectile is drawn at height 30; its x and y already hold world coordinates, so
            // no hex conversion is applied.
            model.fromTranslationRotationAndNonUniformScale(projectile.x.getValue(frac), 30.0f, projectile.y.getValue(frac), 0.0F, (float)Math.toRadians(projectile.rot + 90.0F), 0.0F, projectile.scaleX, projectile.scaleY, projectile.scaleZ);
            projectile.renderable.getModelWrapper().render(fightQueue, model, null, null, null, null, RenderState.RENDERSTATE_DEFAULT, ModelRenderMode.RENDER_NORMAL, 0, 0.0f, TriangleMesh.LODLevel.NONE);
		}
	
        // Flush draws the queued work, and the queues are cleared afterwards so the next frame
        // starts empty.
        pipeline.flush();

        fightQueue.clear();
        backgroundQueue.clear();
        
	}
	
	
	/**
	 * Queues one orange, alpha-blended, unlit hex tile for each cell whose x - y lies strictly
	 * between -4 and 4. Of the 49 cells, the 12 corner cells with a difference of 4 or more are
	 * left out, so 37 are drawn. Depth testing is set to always pass.
	 */
	public void renderHexMap() {
	        for(int x = 0; x < MAP_SIZE; x++) {
	        	for (int y = 0; y < MAP_SIZE; y++) {
	        		if (x - y < MAP_SIZE-3 && x - y > -(MAP_SIZE-3)) {
	        	        Primitive p = fightQueue.reservePrimitive();
	        	        p.copyStateFrom(RenderState.RENDERSTATE_DEFAULT);
	        	        p.vertex = Primitive.staticVertexSquareCentered2D;
	        	        p.type = Primitive.Type.TRIANGLESTRIP;
	        	        p.num = 2;
	        	        p.texture[0] = ResourceTextureLoader.getTexture("hex");
	        	        p.texenv[0] = Primitive.TexEnv.MODULATE;
	        	        p.depthtest = Primitive.TestFunc.ALWAYS;
	        	        
	        	        p.twosided = true;
	        	        p.nolight = true;
	        	        p.blendmode = Primitive.BlendMode.ALPHABLEND;
	        	        p.setColor(1.0F,0.7F,0.0F,1.0F);
	        	        
	    	        	
	    	        	Matrix m = hexModel[x][y];
	    	        	if (m == null) {
	    	        		hexModel[x][y] = m = new Matrix();
	    	        	    // Uses the same formulas as xHexToWorld and yHexToWorld, so the tiles
	    	        	    // line up with the fighters.
	    	        	    m.fromTranslationRotationAndNonUniformScale(-15*x + -16*y, 5.0f, -22*x + y*22, 0.0F, (float)Math.toRadians(90.0f), (float)Math.toRadians(90.0f), 15.0F, 15.0F, 15.0F);;
	    	        	}
	    	        	    	        	
		                fightQueue.queue(p, m);
	        		}
	                
	        	}
	        }
	}
	
	/**
	 * Decodes each buffer by its action id using relative reads from the buffer's position: 2 is a
	 * move, 4 melee, 5 ranged, 6 and 7 both a spell, and 8 the end of the fight. Other ids are
	 * dropped. The buffer array must be at least as long as actionIds, and decoded actions are
	 * appended to the field of the same name, which the parameter shadows.
	 */
	public void loadActions(short[] actionIds, ByteBuffer[] actions) {
		for (int i = 0; i < actionIds.length; i++) {
			 		 
			FightActions.FightAction action = null;
			 
			ByteBuffer buffer = actions[i];
			switch (actionIds[i]) {
			case 2:
				action = new FightActions.MoveAction(buffer.getLong(), buffer.getInt(), buffer.getInt());
				break;
			case 4:
				action = new FightActions.MeleeAction(buffer.getLong(), buffer.getLong(), buffer.get(), buffer.getFloat());
				break;
			case 5:
				action = new FightActions.RangedAction(buffer.getLong(), buffer.getLong(), buffer.get(), buffer.getFloat());
				break;
			case 6:
			case 7:
				action = new FightActions.SpellAction(buffer.getLong(), buffer.getLong(), buffer.get(), buffer.get(), buffer.getFloat());
				break;
			case 8:
				action = new FightActions.EndFightAction(buffer.getLong());
				break;
			}
			if (action != null) {
				this.actions.add(action);
			}
		}
	}
	
	/**
	 * Schedules a sound to play on the first tick after the given time.
	 */
	private void playDelayedSound(String sound, long time) {
		ValreiTask task = new ValreiTask(time, new Runnable() {
			public void run() {
				playSound(sound);
			}
		});
		tasks.add(task);
	}
	
	/**
	 * Plays the sound from a fixed source at the player's X and Y position, with Z 0.
	 */
	private void playSound(String sound) {
		world.getSoundEngine().play(sound, new FixedSoundSource(SoundEngine.getPlayerPosition().getX(0.0F),SoundEngine.getPlayerPosition().getY(0.0F),0.0F), 1.0F, 5.0F, 1.0F, false, false);	
	}

	/**
	 * The offscreen texture that the fight is drawn into.
	 */
	public Texture getTexture() {
		return offscreen.getTexture();
	}
	
    
	/**
	 * Hex to world X; for example, hex (1, 1) gives -15 - 16 = -31.
	 */
	public static float xHexToWorld(float x, float y) {
		return -15.0F*x + -16.0F*y;
	}
	/**
	 * Hex to world Z, the second ground axis; hex (1, 1) gives -22 + 22 = 0, and any cell with x
	 * equal to y lies on 0.
	 */
	public static float yHexToWorld(float x, float y) {
		return -22.0F*x + y*22.0F;
	}
	
	/**
	 * Reinitializes the offscreen target at the new size with the same flags as the constructor.
	 */
	public void setSize(int width, int height) {
	   offscreen.init(width, height, true, false, false, true, false);
	}
	
	public int getWidth() {
		return offscreen.getWidth();
	}
	
	public int getHeight() {
		return offscreen.getHeight();
	}


}
