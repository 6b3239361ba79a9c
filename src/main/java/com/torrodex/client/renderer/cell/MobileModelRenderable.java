/*
 * Base class for world objects drawn from a shared model resource that can move, animate, be
 * painted and ride on or be hitched to a creature. The constructor requests the model by name, but
 * the animation, mount-joint and particle setup in modelLoaded only runs after initialize
 * registers the object as a load listener. Each frame prepareRender builds the model matrix from
 * position, yaw, pitch, roll and scale, and mount transforms can replace it. The render, pick and
 * shadow methods then draw with that matrix and do nothing until the model is loaded.
 * applyMoveAnimation chooses and blends the walk, run, swim, ride or idle animations, plays
 * footstep or wheel sounds, and returns false in the cases where the code marks that the object
 * should not move.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.CreatureConditionsXml;
import com.torrodex.client.renderer.Frustum;
import com.torrodex.client.renderer.ItemColorsXml;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.effects.CustomParticleEffect;
import com.torrodex.client.renderer.effects.CustomParticleEffectInfo;
import com.torrodex.client.renderer.effects.CustomParticleEffectXml;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.ColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.sound.MovementSound;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.timing.IRotFloat;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.SecureStrings;
import com.torrodex.math.Quaternion;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector3f;
import com.torrodex.shared.constants.BridgeConstants;

import java.util.Random;

public abstract class MobileModelRenderable extends CellRenderable implements ModelLoadListener {
	/**
	 * Indices into posTargets, oldPosTargets, oldTargetDiff and interTickPos: the first three are
	 * position components and the last three are angles.
	 */
	static final int X = 0;
	static final int Y = 1;
	static final int H = 2;
	static final int YAW = 3;
	static final int PITCH = 4;
	static final int ROLL = 5;
	static final float[] upNormal = new float[] { 0.0f, 0.0f, 1.0f };
	/**
	 * One generator shared by every instance, used only to choose the footstep sound variant from
	 * 1 to 6.
	 */
	static final Random rand = new Random();

	/**
	 * Minimum number of seconds between two rolling-wheel sounds in applyMoveSound.
	 */
	private static float WHEEL_SOUND_LENGTH = 0.6f;

	private boolean onGround = false;// by default, no object is
										// on the ground

	private float x;
	private float y;
	private float h;

	/**
	 * Degrees, like roll and yaw; prepareRender converts all three with Math.toRadians before
	 * building the rotation.
	 */
	public float pitch = 0.0f;
	float roll = 0.0f;
	private float yaw;
	private int oldTilex;
	private int oldTiley;
	private int oldLayer;

	private SecureStrings modelName;
	private ModelResourceWrapper model;
	int layer;

	/**
	 * Per-axis base scale. getOffsetScale is added to each axis in the scale getters and in
	 * prepareRender, so a base of 1.0 with an offset of 0.2 renders at 1.2.
	 */
	private float xScale;
	private float hScale;
	private float yScale;

	// Used to calculate hitch ends.
	// offset[x,y] is the offset of the end the mobile model renderable will be attached from the centre of the creature it's
	// attached to (hitch position).
	// offset[h] is the height added to the BODY position of the creature the mobile model renderable is attached to.
	float[] offsets = new float[3];
	/**
	 * Offset of a hitched object from its carrier's position, filled by attachTo in the order X,
	 * Y, H.
	 */
	IFloat[] interTickOffset = new IFloat[] { new IFloat(), new IFloat(), new IFloat() };
	/**
	 * Target values indexed by X, Y, H, YAW, PITCH, ROLL; attachTo sets only the YAW entry, taken
	 * from the carrier.
	 */
	float[] posTargets = new float[6];
	float[] oldPosTargets = new float[6];
	float[] oldTargetDiff = new float[6];
	/**
	 * Interpolated values per game tick; the three angle slots use IRotFloat so they interpolate
	 * as rotations.
	 */
	IFloat[] interTickPos = { new IFloat(), new IFloat(), new IFloat(), new IRotFloat(0f), new IRotFloat(0f),
			new IRotFloat(0f) };
	private boolean isTarget = false;
	private boolean isCollidable = false;

	private MountOffsets mountOffsets;
	MovementData movementData;
	CreatureCellRenderable carrierCreature;
	/**
	 * True when attachTo decided via shouldHitch to pull this object behind the carrier; hitched
	 * objects skip mount-joint transforms in prepareRender and follow the carrier's walk timing in
	 * applyMoveAnimation.
	 */
	boolean hitched = false;

	private MountItems mountItems;

	boolean positionSet = true;

	private boolean hasPlayerBodyAttached = false;

	private int rarity = 0;

	/**
	 * Reused every frame instead of being reallocated; addMountTransforms also overwrites its
	 * rotation as scratch space after prepareRender has used it.
	 */
	protected final Transform renderTransform = new Transform();
	protected final Matrix renderModel = new Matrix();
	protected final RenderState renderState = new RenderState();
	protected final RenderState renderStatePick = new RenderState();
	private final Color renderColor = new Color();
	/**
	 * Scratch quaternion for the pitch and roll steps in prepareRender.
	 */
	private final Quaternion rotQuat = new Quaternion();

	/**
	 * Set only by setPaint in paint mode 1; null means no secondary color is passed to the model.
	 */
	private Color secondaryColor;
	/**
	 * Lookup result from loadMaterialColor; render replaces it with Color.ONE while a paint color
	 * is set.
	 */
	private Color materialColor;

	/**
	 * Scratch transforms for addMountTransforms, kept as fields so no allocation happens per
	 * frame.
	 */
	private final Transform nullTransform = new Transform();
	private final Transform localTransform = new Transform();

	/**
	 * Set again by each render call and cleared by animTick, so the animation is applied at most
	 * once per rendered frame.
	 */
	private boolean doAnimTick = true;

	/**
	 * When true, applying a paint color also swaps the model's mask textures through
	 * overrideMaskTextures.
	 */
	protected boolean isCreature = false;

	/**
	 * Takes h before y; the same vertical-in-the-middle order is used by setPos, getVolume().set
	 * and the render translation.
	 */
	MobileModelRenderable(SecureStrings modelName, float x, float h, float y, float rot, int layer) {
		this.movementData = new MovementData(null, 0.0f, MovementSound.MovementType.WALK);
		this.modelName = modelName;
		this.x = x;
		this.h = h;
		this.y = y;
		this.yaw = rot;
		this.layer = layer;
		approximateDiameter = 0.0f;
		approximateUnmodifiedDiameter = 0.0f;

		// A height of exactly -3000 marks the object as ground-following, so updatePos will
		// replace h with the terrain or cave floor height.
		setOnGround(h == -3000.0f);

		setPos(x, h, y);
		// Mode 1 with all three channels at -1 clears secondaryColor; the primary paint fields
		// keep their -1 "no paint" value from their initializers.
		setPaint(-1, -1, -1, 0, 1);
		// setScale calls setVolumeFromModel, which returns early here because model is still null,
		// so the 4-unit cube set on the next line remains the volume until the model loads.
		setScale(1.0f, 1.0f, 1.0f);
		getVolume().set(x - 2, h - 2, y - 2, x + 2, h + 2, y + 2);
		// The field has no initializer, so a fresh MountOffsets is created here.
		if (this.mountOffsets == null)
			mountOffsets = new MountOffsets();

		String name = modelName.toString();
		// The wrapper returned may not be loaded yet; render, pick and setVolumeFromModel all
		// check isLoaded before using it.
		this.model = ModelResourceLoader.getModel(name);

		loadMaterialColor();

		// LOD stays off until checkForMaxLod runs in modelLoaded.
		hasLod = false;
		currentLod = TriangleMesh.LODLevel.NONE;
		maxLod = TriangleMesh.LODLevel.NONE;
	}

	/**
	 * Looks up an item color by model name first; only creatures fall back to a condition color
	 * keyed by their modifier. The method returns with materialColor still null when the creature
	 * has no data.
	 */
	public void loadMaterialColor() {
		materialColor = ItemColorsXml.findItemColor(modelName.toString());

		if (materialColor == null && this instanceof CreatureCellRenderable) {
			CreatureCellRenderable creature = (CreatureCellRenderable) this;

			if (creature.getCreatureData() == null)
				return;

			materialColor = CreatureConditionsXml.findConditionColor(creature.getCreatureData().getModifier());
		}
	}

	/**
	 * Must be called after construction for modelLoaded to be triggered by the wrapper; the
	 * constructor only requests the model.
	 */
	public void initialize() {
		model.addLoadListener(this);
	}

	@Override
	public final boolean wantsGameTicks() {
		return true;
	}

	private float paintRed = -1.0f;
	private float paintGreen = -1.0f;
	private float paintBlue = -1.0f;
	private float paintAlpha = -1.0f;

	/**
	 * Paint mode 1 sets the secondary color, and all three channels at -1 clear it whatever alpha
	 * is. Any other mode sets the primary paint, and an alpha of 0 clears it to the -1 sentinel
	 * tested by hasColor and prepareRender. For example, (0.5, 0.2, 0.1, 1, 0) stores a reddish
	 * paint, and (0, 0, 0, 0, 0) removes it.
	 */
	public final void setPaint(float r, float g, float b, float a, int paintMode) {
		if (paintMode == 1) {
			if (r == -1 && b == -1 && g == -1)
				secondaryColor = null;
			else
				secondaryColor = new Color(r, g, b, a);
		} else {
			if (a == 0.0f) {
				paintRed = -1;
				paintGreen = -1;
				paintBlue = -1;
				paintAlpha = -1;
			} else {
				paintRed = r;
				paintGreen = g;
				paintBlue = b;
				paintAlpha = a;

				// Swapping masks needs a loaded model, so modelLoaded repeats this call for
				// painted creatures whose model arrives later.
				if (isCreature)
					overrideMaskTextures();
			}
		}
	}

	/**
	 * Walks every geometry and every triangle mesh and replaces only masks that already exist with
	 * the full-color mask. It does nothing unless the model is loaded and its data is
	 * ColladaModelData.
	 */
	public final void overrideMaskTextures() {
		if (model != null && model.isLoaded() && getModelWrapper().getModelData() instanceof ColladaModelData) {
			ColladaModel rmodel = ((ColladaModelData) getModelWrapper().getModelData()).getModel();
			if(rmodel.getGeometryArray() != null) {
				for (int i=0;i<rmodel.getGeometryArray().length;i++) {
					if(rmodel.getGeometryArray()[i].getTriangleMeshArray() != null) {
						for (int j=0;j<rmodel.getGeometryArray()[i].getTriangleMeshArray().length;j++) {
							if (rmodel.getGeometryArray()[i].getTriangleMeshArray()[j].getMaskTexture() != null) {
								rmodel.getGeometryArray()[i].getTriangleMeshArray()[j].setMaskTexture(BuiltinTexture.getFullColorMask());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The volume is recomputed at once, which has no effect while the model is not loaded.
	 */
	public final void setScale(float xScale, float hScale, float yScale) {
		this.xScale = xScale;
		this.hScale = hScale;
		this.yScale = yScale;
		setVolumeFromModel();
	}

	/**
	 * The byte is widened with its sign, so negative rarity values stay negative; render passes
	 * the value to the model.
	 */
	public void setRarity(byte newRarity) {
		this.rarity = newRarity;
	}

	@Override
	protected int getRarity() {
		return rarity;
	}

	@Override
	public final void setPos(float xPos, float zPos, float yPos) {
		super.setPos(xPos, zPos, yPos);
	}

	public final void setTarget(boolean isTarget) {
		this.isTarget = isTarget;
	}

	/**
	 * Off-ground objects keep the height they were given; ground-following ones snap to the
	 * terrain height under x, y.
	 */
	protected void updatePos() {
		if (oldTilex == (int) Math.floor(x / 4.0f) && oldTiley == (int) Math.floor(y / 4.0f) && this.layer != oldLayer) {
		}
		if (!isOnGround()) {
			setVolumeFromModel();
			return;
		}
		float oldH = h;

		// Non-negative layers read the surface terrain height and negative layers read the cave
		// floor.
		if (layer >= 0) {
			h = world.getNearTerrainBuffer().getInterpolatedHeight(x, y);
		} else {
			h = world.getCaveBuffer().getInterpolatedFloor(x, y);
		}
		// The cell is only notified when the height actually changed, which avoids redundant
		// re-sorting for objects standing still.
		if (h != oldH && this.cell != null)
			cell.mobileMoved(this);

		setVolumeFromModel();
	}

	/**
	 * If the object is not on the ground it's pose is not affected by terrain. It can be updated through setPos.
	 */
	public void posUpdated() {
		// Pushes the locally stored x, h, y to the superclass again after the subclass has changed
		// them through setX, setH and setY.
		setPos(x, h, y);
	}

	@Override
	public void render(Queue queue) {
		// LOD is computed even before the model is loaded, so currentLod is ready for the first
		// loaded frame.
		calculateCurrentLOD(model);
		doAnimTick = true;

		if (model.isLoaded()) {
			// While painted, the material tint is neutralised with Color.ONE so that it does not
			// multiply the paint color.
			Color actualMaterialColor = hasColor() ? Color.ONE : materialColor;

			// Attached models and textures on the nulls are queued before the main model.
			renderAttachedNulls(queue);

			model.render(queue, renderModel, getRenderColor(), getGlowColor(), secondaryColor, actualMaterialColor,
					renderState, ModelRenderMode.RENDER_NORMAL, getRarity(), 0f, currentLod);
		}
	}

	@Override
	public void pick(Queue queue, boolean rough) {
		// A precise pick draws the real mesh in a solid picking color; a rough pick draws only the
		// picking bounds. Player equipment is added in the picking color in both cases.
		if (model.isLoaded()) {
			if (!rough) {
				model.render(queue, renderModel, ColorPicker.colorCurrent(), null, null, null, renderStatePick,
						ModelRenderMode.RENDER_SOLID, 0, 0f, currentLod);
			} else {
				model.renderPickingBounds(queue, renderModel, true);
			}

			if (this instanceof PlayerCellRenderable) {
				((PlayerCellRenderable) this).renderEquipmentForPicking(queue, renderStatePick,
						ColorPicker.colorCurrent());
			}
		}
	}

	@Override
	public void renderPicked(Queue queue, RenderState state, Color color) {
		// Color and render state come from the caller; no material or secondary colors are used,
		// so the whole silhouette has one color.
		if (model.isLoaded()) {
			model.render(queue, renderModel, color, null, null, null, state, ModelRenderMode.RENDER_SOLID, 0, 0f,
					currentLod);

			if (this instanceof PlayerCellRenderable)
				((PlayerCellRenderable) this).renderAllEquipment(queue, state, color, ModelRenderMode.RENDER_SOLID);
		}
	}

	@Override
	protected void renderShadow(Queue queue) {
		// Transparent objects cast no shadow at all, and this includes their equipment.
		if (isTransparent())
			return;

		if (model.isLoaded()) {
			model.render(queue, renderModel, null, null, null, null, renderState, ModelRenderMode.RENDER_SHADOW, 0,
					0f, currentLod);

			if (this instanceof PlayerCellRenderable) {
				((PlayerCellRenderable) this).renderAllEquipment(queue, renderState, null, ModelRenderMode.RENDER_SHADOW);
			}
		}
	}

	/**
	 * Paint is active exactly when red holds a non-negative value; setPaint writes -1 to clear it.
	 */
	public boolean hasColor() {
		return paintRed >= 0;
	}

	@Override
	public Color getOutlineColor() {
		return OutlineColors.NEUTRAL;
	}

	@Override
	public void animTick() {
		if (doAnimTick && model.isLoaded()) {
			applyAnim();
			doAnimTick = false;
		}
	}

	@Override
	public void gameTick() {
		// Only animated models get their volume recomputed every tick; static ones keep the volume
		// from the last scale, position or model change.
		super.gameTick();

		if (model.hasAnimation()) {
			setVolumeFromModel();
		}
	}

	@Override
	protected void prepareRender() {
		if (model.isLoaded()) {
			if (isTransparent()) {
				// The transparency amount is inverted into alpha, so a transparency alpha of 0.3
				// gives a render alpha of 0.7.
				renderColor.set(1.0f, 1.0f, 1.0f, 1.0f - getTransparencyAlpha());

				// Type 1 blends additively and every other type uses normal alpha blending. Depth
				// writes are turned off so objects behind remain visible through this one.
				if (getTransparencyType() == 1) {
					renderState.blendmode = Primitive.BlendMode.ALPHAADD;
				} else {
					renderState.blendmode = Primitive.BlendMode.ALPHABLEND;
				}

				renderState.depthwrite = false;
			} else {
				// Paint is applied only when red is non-negative; the cleared value of -1 renders
				// plain white.
				if (paintRed >= 0.0f) {
					renderColor.set(paintRed, paintGreen, paintBlue, paintAlpha);
				} else {
					renderColor.set(1.0f, 1.0f, 1.0f, 1.0f);
				}

				renderState.blendmode = Primitive.BlendMode.OPAQUE;
				renderState.depthwrite = true;
			}

			if (this instanceof PlayerCellRenderable) {
				PlayerCellRenderable p = (PlayerCellRenderable) this;

				// A player who is not carried builds yaw, then pitch, then roll, from its own
				// angles.
				if (carrierCreature == null) {
					renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(yaw), 0.0f);

					if (pitch != 0f) {
						rotQuat.fromAngles((float) Math.toRadians(pitch), 0f, 0f);
						renderTransform.rotation.mult(rotQuat);
					}

					if (roll != 0f) {
						rotQuat.fromAngles(0f, 0f, (float) Math.toRadians(roll));
						renderTransform.rotation.mult(rotQuat);
					}
				} else {
					// For a carried player the rotation ends as identity; orientation then comes
					// only from addMountTransforms when that runs.
					renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(carrierCreature.getRot()), 0.0f);
					renderTransform.rotation.identity();
				}
			} else {
				// The rotation starts from yaw about the vertical axis, and pitch then roll are
				// multiplied on the right so they act in the already-turned local frame. For
				// example, yaw 90 with pitch 10 tilts the model about its own side axis after it
				// has turned.
				renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(yaw), 0.0f);
				if (pitch != 0f) {
					rotQuat.fromAngles((float) Math.toRadians(pitch), 0f, 0f);
					renderTransform.rotation.mult(rotQuat);
				}

				if (roll != 0f) {
					rotQuat.fromAngles(0f, 0f, (float) Math.toRadians(roll));
					renderTransform.rotation.mult(rotQuat);
				}
			}

			// x and y are shifted by the render origin to keep render coordinates small; h is used
			// absolute and becomes the middle, vertical, component.
			renderTransform.translation.set(x - world.getRenderOriginX(), h, y - world.getRenderOriginY());

			renderModel.fromTransformAndNonUniformScale(renderTransform, (this.xScale + getOffsetScale()),
					(this.hScale + getOffsetScale()), (this.yScale + getOffsetScale()));
			// A rider that is not hitched has its matrix replaced by the carrier's mount-joint
			// transform.
			if (this.carrierCreature != null && !this.hitched) {
				addMountTransforms();
			}
		}

		super.prepareRender();
	}

	/**
	 * Builds the carrier's yaw, pitch and roll, rotates the mount offset into that orientation,
	 * adds this object's render translation, then turns by the joint's extra yaw. renderModel is
	 * rebuilt with fromTransform, so the result has no scale.
	 */
	public void addMountTransforms() {

		// Apply the mount transforms and rotations of the carrier's mount joint.
		if (this.carrierCreature != null && this.getModelWrapper().isCollada()) {

			MountOffsets offset = this.getMountOffset();

			// The joint flag is set only by the mount-null path of attachTo.
			if (!offset.hasCarrierCreatureMountJoint())
				return;

			float cpitch = carrierCreature.getPitch();
			float cyaw = carrierCreature.getRot();
			float croll = carrierCreature.getRoll();
			nullTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(cyaw), 0.0f);

			if (cpitch != 0f) {
				localTransform.rotation.fromAngles((float) Math.toRadians(cpitch), 0f, 0f);
				nullTransform.rotation.mult(localTransform.rotation);
			}

			if (croll != 0f) {
				localTransform.rotation.fromAngles(0f, 0f, (float) Math.toRadians(croll));
				nullTransform.rotation.mult(localTransform.rotation);
			}

			localTransform.translation.set(offset.getMountOffsetX(), offset.getMountOffsetH(), offset.getMountOffsetY());

			// The mount offset is rotated into the carrier's frame and written straight into
			// nullTransform.translation.
			nullTransform.rotation.rotate(localTransform.translation, nullTransform.translation);
			nullTransform.translation.addLocal(renderTransform.translation);

			// renderTransform.rotation is reused here as scratch for the joint's yaw offset;
			// prepareRender rebuilds it every frame.
			renderTransform.rotation.fromAngles(0.0f, (float) Math.toRadians(offset.getMountJointRotationOffset()), 0.0f);
			nullTransform.rotation.mult(renderTransform.rotation);

			renderModel.fromTransform(nullTransform);

		}
	}

	/**
	 * @return the mountOffsets
	 */
	public MountOffsets getMountOffset() {
		return mountOffsets;
	}

	/**
	 * @param mountOffsets
	 *            the mountOffsets to set
	 */
	protected void setMountOffset(MountOffsets mountOffsets) {
		this.mountOffsets = mountOffsets;
	}

	@Override
	public int getLayer() {
		return layer;
	}

	/**
	 * Names are compared as strings, so asking for the current model is a no-op. Otherwise the
	 * listener moves from the old wrapper to the new one. An animated old model is also queued for
	 * removal from animation synchronisation.
	 */
	public final void changeModel(SecureStrings newModelName) {
		if (modelName.toString().equals(newModelName.toString()))
			return;

		modelName = newModelName;
		model.removeLoadListener(this);

		if (model.isLoaded() && model.getModelData().hasAnimation())
			ColladaAnimationHandler.getInstance().addToRemoveSynchQue(this);

		model = ModelResourceLoader.getModel(newModelName.toString());
		model.addLoadListener(this);
		// This only has an effect if the new wrapper is already loaded; otherwise modelLoaded sets
		// everything up later.
		setVolumeFromModel();
	}

	@Override
	public final ModelResourceWrapper getModelWrapper() {
		return model;
	}

	public final SecureStrings getModelName() {
		return modelName;
	}

	@Override
	public final boolean isLoaded() {
		return model != null && model.isLoaded();
	}

	/**
	 * Builds a cube around x, h, y. Its half size is half the largest picking-bounds extent, times
	 * the largest scale, plus cos(pitch) times that over 1.5, plus the largest mount offset when
	 * mounted on a joint. For example, bounds of 2 by 4 by 1 give 2, scale 1.5 gives 3, and pitch
	 * 0 adds 3 / 1.5, so the half size is 5.
	 */
	protected final void setVolumeFromModel() {
		if (!isLoaded())
			return;

		boolean ROUGH_VOLUMES = true;

		if (ROUGH_VOLUMES) {
			Volume v = model.getPickingBounds();
			float halfSize = Math.max(v.getSizeX(), Math.max(v.getSizeH(), v.getSizeY())) / 2.0f;

			halfSize *= Math.max(getXScale(), Math.max(getYScale(), getHScale()));
			float addH = (float) Math.cos(Math.toRadians(pitch)) * halfSize;
			halfSize += (addH / 1.5f);

			if (getCarrierCreature() != null && getModelWrapper().isCollada()
					&& getMountOffset().hasCarrierCreatureMountJoint()) {
				halfSize += Math.max(Math.max(getMountOffset().getMountOffsetX(), getMountOffset().getMountOffsetH()),
						getMountOffset().getMountOffsetY());
			}

			getVolume().set(x - halfSize, h - halfSize, y - halfSize, x + halfSize, h + halfSize, y + halfSize);
		}
	}

	@Override
	public boolean wantNewModelCopy() {
		return false;
	}

	/**
	 * Stores the loaded wrapper and looks up the named clips. If there is no "walk" clip, "wheel"
	 * is used with rolling footsteps, and if that is also missing, "sail" is used with floating
	 * footsteps. The footstep type is FLOAT even if "sail" is absent too.
	 */
	@Override
	public void modelLoaded(ModelResourceWrapper loadedModel) {
		model = loadedModel;

		setIdleAnimation(getModelWrapper().getAnimation("idle"));
		setIdleSwimAnimation(getModelWrapper().getAnimation("idleSwim"));
		this.movementData.setWalkAnim(getModelWrapper().getAnimation("walk"));
		this.movementData.setRunAnim(getModelWrapper().getAnimation("run"));
		this.movementData.setRidingAnim(getModelWrapper().getAnimation("ride"));
		this.movementData.setSwimAnim(getModelWrapper().getAnimation("swim"));
		this.movementData.setSwimBackwardsAnim(getModelWrapper().getAnimation("swimBackwards"));
		this.movementData.setFootstepType(MovementSound.MovementType.WALK);
		if (this.movementData.getWalkAnim() == null) {
			this.movementData.setWalkAnim(getModelWrapper().getAnimation("wheel"));
			this.movementData.setFootstepType(MovementSound.MovementType.ROLL);

			if (this.movementData.getWalkAnim() == null) {
				this.movementData.setWalkAnim(getModelWrapper().getAnimation("sail"));
				this.movementData.setFootstepType(MovementSound.MovementType.FLOAT);
			}
		}

		// Later steps write the mount-joint position, so the offsets object has to exist first.
		if (getMountOffset() == null) {
			setMountOffset(new MountOffsets()); // create offset before we access it below
		}

		if (loadedModel.isCollada()) {
			ColladaModelData modelData = (ColladaModelData) loadedModel.getModelData();
			// set the idle animations.

			if (getIdleAnimationList() == null && modelData.getModel().getNumberOfExtraIdleAnimations() != 0) {
				setIdleAnimationList(new String[modelData.getModel().getNumberOfExtraIdleAnimations()]);

				for (int i = 0; i < getIdleAnimationList().length; i++)
					getIdleAnimationList()[i] = "idle" + i;
			}

			// Only effects whose names appear in the particle XML are initialised and registered;
			// unknown names are skipped. removed unregisters the whole list.
			if (!modelData.getModel().customParticleEffectList.isEmpty()) {
				for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++) {
					CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);

					CustomParticleEffectInfo effectInfo = CustomParticleEffectXml
							.getCustomParticleList().get(ce.getName());

					if (effectInfo != null) {
						ce.initialize(world, effectInfo, this, getLayer(), 0.0f);
						world.getWorldRenderer().getEffectRenderer().addEffect(ce);
					}
				}
			}

			if (modelData.getModel().getCanHaveMountItems() && mountItems == null)
				mountItems = new MountItems(this);

			// The translation of the model's "NullMount" node becomes the joint position that
			// riders attach to.
			Vector3f playermount = modelData.getNullOriginalTransformation("NullMount", new Matrix4f())
					.toTranslationVector();

			getMountOffset().getCreatureMountJointPosition().vector[0] = playermount.x;
			getMountOffset().getCreatureMountJointPosition().vector[1] = playermount.y;
			getMountOffset().getCreatureMountJointPosition().vector[2] = playermount.z;

			// Animated models join the shared animation synchronisation; when the collada
			// animations option is 0, the model is also initialised directly against the world.
			if (loadedModel.hasAnimation()) {
				ColladaAnimationHandler.getInstance().addToSynchQue(this);

				if (Options.colladaAnimations.value() == 0) {
					modelData.initializeModel(world);
				}

				initializeAnimationEffects(modelData.getModel());
			}

			if (modelData.getModel() != null) {
				// Get the swim height, if we go below this height while we walking we will enable swim animations.
				setSwimHeight(modelData.getModel().getSwimHeight());
			}
		}

		// checkForMaxLod runs last, after the model data is in place, and painted creatures get
		// their mask textures swapped now that meshes exist.
		initializeAnimationOffset = true;
		checkForMaxLod(loadedModel);

		if (paintRed >= 0.0f && isCreature)
			overrideMaskTextures();
	}

	public CreatureCellRenderable getCarrierCreature() {
		return carrierCreature;
	}

	/**
	 * Passing null detaches and clears hitched. Otherwise the object is either hitched, via
	 * shouldHitch, or rides, and a creature rider looks for a mount null named "NullMount" plus
	 * placeId on the carrier, so placeId 2 looks up "NullMount2".
	 */
	public final void attachTo(CreatureCellRenderable newCarrierCreature, float xOffset1, float yOffset1,
			float hOffset1, byte placeId) {
		// Refresh the select bar entry of the new carrier,
		if (newCarrierCreature != null)
			world.getHud().getSelectBar().updateItem(newCarrierCreature.getId());
		else if (carrierCreature != null) // or of the old one if detaching
			world.getHud().getSelectBar().updateItem(carrierCreature.getId());

		carrierCreature = newCarrierCreature;

		offsets[0] = xOffset1;
		offsets[1] = yOffset1;
		offsets[2] = hOffset1;

		String mountName = "NullMount" + placeId;

		if (carrierCreature != null) {
			if (shouldHitch()) {
				hitched = true;
			}

			if (carrierCreature.getModelWrapper().isLoaded()) {

				if (carrierCreature.getModelWrapper().getModelData() instanceof AbstractColladaModelData
						&& this instanceof CreatureCellRenderable && !hitched) {

					CreatureCellRenderable p = (CreatureCellRenderable) this;

					getMountOffset().setMountPlace(mountName);

					// When the carrier has that null, the rider uses joint-relative placement.
					// Offsets are zeroed, the interpolated position snaps to the carrier, and the
					// method returns early, which is the only path that leaves the joint flag set.
					if (carrierCreature.getModelWrapper().getModelData().hasNull(p.getMountOffset().getMountPlace())) {
						offsets[0] = 0f;
						offsets[1] = 0f;
						offsets[2] = 0f;
						getMountOffset().setHasCarrierCreatureMountJoint(true);
						getMountOffset().calculateMountOffsetCreatureCell(p, carrierCreature);

						interTickPos[0].setValue(carrierCreature.getX());
						interTickPos[1].setValue(carrierCreature.getY());
						interTickPos[2].setValue(carrierCreature.getH());
						interTickOffset[0].setValue(0.0f);
						interTickOffset[1].setValue(0.0f);
						interTickOffset[2].setValue(0.0f);

						p.setRenderPos(0.0f);

						positionSet = true;
						return;
					}
				}

			} else {
				// An unloaded carrier cannot be searched for nulls yet, so the rider records the
				// mount place and a reattach request.
				if (this instanceof CreatureCellRenderable && !hitched) {
					CreatureCellRenderable p = (CreatureCellRenderable) this;

					p.getMountOffset().setTryReattachModel(true);
					p.getMountOffset().setMountPlace(mountName);
				}
			}

			offsets[0] = xOffset1;
			offsets[1] = yOffset1;
			offsets[2] = hOffset1;

			// Without a mount joint, the object copies the carrier's yaw and is placed at the
			// carrier's position plus the hitch offset.
			posTargets[YAW] = carrierCreature.getYawValue(1f);
			interTickPos[YAW].reallySetValue(posTargets[YAW]);
			float phi = (float) Math.toRadians(carrierCreature.interTickPos[YAW].getValue());

			float carrierX = carrierCreature.interTickPos[X].getValue();
			float carrierY = carrierCreature.interTickPos[Y].getValue();
			float carrierH = carrierCreature.getFinalHPos();

			RenderVector hitchOffset = new RenderVector(xOffset1, yOffset1, hOffset1);
			RenderVector hitchedPos = new RenderVector(carrierX, carrierY, carrierH);

			// Rotate the hitch offset by the carrier's roll, pitch and heading.
			hitchOffset.rotateXsmallangle(Math.toRadians(carrierCreature.roll));
			hitchOffset.rotateYsmallangle(Math.toRadians(carrierCreature.pitch));

			hitchOffset.rotateZ(phi + ((float) Math.PI / 2f));

			hitchedPos.add(hitchOffset);

			interTickPos[X].reallySetValue(hitchedPos.getX());
			interTickPos[Y].reallySetValue(hitchedPos.getY());
			interTickPos[H].reallySetValue(hitchedPos.getZ());

			// Subtracting the carrier position back out leaves the rotated offset, which is stored
			// separately from the absolute position.
			hitchedPos.subtract(carrierX, carrierY, carrierH);

			interTickOffset[X].reallySetValue(hitchedPos.getX());
			interTickOffset[Y].reallySetValue(hitchedPos.getY());
			interTickOffset[H].reallySetValue(hitchedPos.getZ());

		} else {
			hitched = false;
		}
		positionSet = true;

		// Every path that reaches here clears the creature's joint flag, including detaching and
		// hitching.
		if (this instanceof CreatureCellRenderable) {
			getMountOffset().setHasCarrierCreatureMountJoint(false);
		}
	}

	public MovementData getMovementData() {
		return movementData;
	}

	public abstract float getFinalHPos();

	private int blendTimer = 0;
	private boolean blendToStop = false;
	private boolean blendToStart = false;
	private boolean oldIsSwimming = false;
	private AnimationData lastMoveAnim = null;

	/**
	 * Swimming requires being at or below the modified swim height and a walk speed magnitude
	 * above 0.002, so a creature standing still in water does not count.
	 */
	public boolean isSwimming() {
		if (getHPos() <= getSwimHeightModified() && Math.abs(movementData.getWalkSpeed()) > 0.002) {
			return true;
		}
		return false;
	}

	/**
	 * The moving branch runs for a free object whose walk speed magnitude exceeds 0.002, or for a
	 * hitched object whose carrier moves that fast. A hitched object takes its carrier's walk time
	 * and speed so that its animation and sound stay in step with the carrier.
	 */
	@Override
	public boolean applyMoveAnimation() {
		if ((carrierCreature == null && Math.abs(movementData.getWalkSpeed()) > 0.002)
				|| (hitched && Math.abs(carrierCreature.getMovementData().getWalkSpeed()) > 0.002)) {

			boolean isSwimming = false;

			if (getHPos() <= getSwimHeightModified()) {
				isSwimming = true;
			}

			AnimationData anim = this.movementData.getWalkAnim();

			if (anim != null) {
				float wsp = this.movementData.getWalkSpeed();
				float t = this.movementData.getWalkTime().getValue(world.getTickFraction());

				if (hitched) {
					t = carrierCreature.getMovementData().getWalkTime().getValue(world.getTickFraction());
					wsp = carrierCreature.getMovementData().getWalkSpeed();
				}
				float switchToWalkAnim = 0.1f;
				float switchToRunAnim = 0.16f;

				if (getModelWrapper().isLoaded() && getModelWrapper().getModelData() instanceof ColladaModelData) {
					ColladaModelData modelData = (ColladaModelData) getModelWrapper().getModelData();
					float modifier = modelData.getModel().getMoveAnimationSpeedModifier();

					switchToWalkAnim = modelData.getModel().getSwitchToWalkSpeed();
					switchToRunAnim = modelData.getModel().getSwitchToRunSpeed();

					if(modifier != 0f)
						t *= modifier;
				}

				// The phase is wrapped into [0, 1): 2.3 becomes 0.3, and -0.25 stays -0.25 after
				// truncation and then becomes 0.75.
				t -= (int) t;
				if (t < 0.0f) {
					t = 1.0f + t;
				}

				// Once both footsteps of a cycle have played, the count resets when the phase
				// returns to its first half, so the next cycle plays two steps again.
				if (t < 0.49f && this.movementData.getNumsteps() == 2) {
					this.movementData.setNumsteps(0);
				}

				float timeToUse = t;
				this.movementData.setLastWalkTimeUsed(timeToUse);
				AnimationData animation = anim;
				AnimationData blendAnim = this.movementData.getWalkAnim();

				// The blend source is the previous movement clip when there is one, so switching
				// between walk, run and swim blends from what was last shown.
				if (lastMoveAnim != null && lastMoveAnim instanceof ColladaAnimation)
					blendAnim = lastMoveAnim;

				if (animation instanceof ColladaAnimation) {
					float currentWalkSpeed = Math.abs(this.movementData.getWalkSpeed());

					// start with is swimming else use the ground animation.
					if (isSwimming) {
						animation = movementData.getCurrentSwimAnim(false, false);

						if (animation == null) {
							animation = getGroundMovementAnim(currentWalkSpeed, switchToWalkAnim, switchToRunAnim);
						}

					} else {
						animation = getGroundMovementAnim(currentWalkSpeed, switchToWalkAnim, switchToRunAnim);
					}

					// apply blending
					if (animation != null) {
						if (blendAnim != animation) {
							if (blendAnim instanceof ColladaAnimation && animation instanceof ColladaAnimation) {
								blendMovementAnims((ColladaAnimation) blendAnim, (ColladaAnimation) animation,
										timeToUse);
							} else {
								animation.apply(timeToUse);
								lastMoveAnim = animation;
								blendTimer = 0;
							}
						} else {
							animation.apply(timeToUse);
							lastMoveAnim = animation;
							blendTimer = 0;
						}
					}
				} else {
					if (animation != null) {
						animation.apply(timeToUse);
					}
				}

				// getGroundMovementAnim reads this on the next call to pick walk right after
				// leaving water.
				oldIsSwimming = isSwimming;

				applyMoveSound(t, wsp);
				blendToStop = true;
				setIsWalking(true);
				resetIdleAnimationSwitch();

				// At the first moving frame after standing, blendToStart is still set from the
				// idle path, so the current or idle clip starts blending into the swim or walk
				// clip. While that blend runs, the object is not moved.
				if (anim instanceof ColladaAnimation && getIdleAnimation() instanceof ColladaAnimation) {

					if (getCurrentAnimation() != null) {
						ColladaAnimation current = (ColladaAnimation) getCurrentAnimation();

						if (current != null) {
							if (blendToStart) {
								AnimationData swimAnimData = movementData.getCurrentSwimAnim(false, false);

								if (isSwimming && swimAnimData != null) {
									current.setBlending(swimAnimData.getName());
								} else {
									current.setBlending(anim.getName());
								}

								blendToStart = false;
							}

							// don't try to move since blending is wanted.
							if (current.getBlendBetween()) {
								setIsWalking(false);
								return false;
							}
						}
					} else if (getCurrentReadyOrIdleAnimation() != null) {
						// we are blending

						if (blendToStart) {
							AnimationData swimAnimData = movementData.getCurrentSwimAnim(false, false);

							if (isSwimming && swimAnimData != null) {
								getCurrentReadyOrIdleAnimation().setBlending(swimAnimData.getName());
							} else {
								getCurrentReadyOrIdleAnimation().setBlending(anim.getName());
							}

							blendToStart = false;
						}

						// don't try to move since blending is wanted.
						if (getCurrentReadyOrIdleAnimation().getBlendBetween()) {
							setIsWalking(false);
							return false;
						}
					}
				}

				// A creature with a target does not move, and neither does one that has just
				// finished a ready stance; that flag is consumed after one frame.
				if (this instanceof CreatureCellRenderable && anim instanceof ColladaAnimation) {
					if (((CreatureCellRenderable) this).hasTarget()) {
						// They have a target
						return false;
					} else if (((CreatureCellRenderable) this).blendReadyStance) {
						((CreatureCellRenderable) this).blendReadyStance = false;
						return false;
					}
				}

				return true;
			}
		} else {
			// blend from the last movement animation back to ready or idle
			if (this.movementData.getWalkAnim() != null && this.movementData.getWalkAnim() instanceof ColladaAnimation
					&& blendToStop && this.movementData.getFootstepType() != MovementSound.MovementType.ROLL) {
				ColladaAnimation anim = null;

				if (lastMoveAnim != null && lastMoveAnim instanceof ColladaAnimation) {
					anim = (ColladaAnimation) lastMoveAnim;
				}

				ColladaAnimation readyOrIdle = getCurrentReadyOrIdleAnimation();

				if (readyOrIdle == getIdleAnimation() || readyOrIdle == getIdleSwimAnimation()) {
					if (getIdleAnimation() != null && getIdleAnimation() instanceof ColladaAnimation) {
						readyOrIdle = (ColladaAnimation) getIdleAnimation();
						setCurrentReadyOrIdleAnimation(readyOrIdle);
					}
				}

				// Below the swim height, the idle target is the swim idle instead.
				if (getHPos() <= getSwimHeightModified()) {
					if (readyOrIdle == getIdleAnimation() || readyOrIdle == getIdleSwimAnimation()) {
						if (getIdleSwimAnimation() != null && getIdleSwimAnimation() instanceof ColladaAnimation) {
							readyOrIdle = (ColladaAnimation) getIdleSwimAnimation();
							setCurrentReadyOrIdleAnimation(readyOrIdle);
						}
					}
				}

				if (anim != null && readyOrIdle != null) {
					anim.setBlending(readyOrIdle.getName());
					lastMoveAnim = anim;
					blendToStop = false;
					resetIdleAnimationSwitch();
					return false;
				}
			} else if (carrierCreature != null) {
				boolean hasTarget = false;

				if (this instanceof CreatureCellRenderable) {
					hasTarget = ((CreatureCellRenderable) this).hasTarget();
				}

				if (this instanceof PlayerCellRenderable) {
					if (((PlayerCellRenderable) this).getMountOffset() == null) {
						// Nothing to check without mount offsets.
					} else {
						if (!((PlayerCellRenderable) this).getMountOffset().hasCarrierCreatureMountJoint())
							return false;

						if (((PlayerCellRenderable) this).getMountOffset().isStanding())
							return false;
					}
				}

				// The player is riding something.
				String rideAnimName = "ride." + carrierCreature.getCreatureData().getModelName().toString();
				AnimationData anim = getAnimation(rideAnimName);

				if (anim != null && anim instanceof ColladaAnimation) {
					anim.addToModel();
					((ColladaAnimation) anim).applyLooping(0); // tell anim to start from beginning.

					setIsWalking(true);

					if (hasTarget) {
						// the player has target don't move.
						return false;
					}
					return true;
				}
			} else if (this.movementData.getFootstepType() == MovementSound.MovementType.ROLL) {
				if (this.movementData.getWalkAnim() != null) {
					this.movementData.getWalkAnim().apply(this.movementData.getLastWalkTimeUsed());
					setIsWalking(false);
					return true;
				}
			} else {
				// The walk phase is reset so the next walk cycle starts from its beginning.
				this.movementData.getWalkTime().setValue(0.0f);
			}
		}

		blendToStart = true;
		setIsWalking(false);
		return false;
	}

	/**
	 * Speeds below the walk threshold use walk, and speeds above the run threshold use run when a
	 * run clip exists. Between the two, the last clip is kept, giving hysteresis. With the
	 * defaults 0.1 and 0.16, a speed of 0.05 walks, 0.2 runs, and 0.13 keeps whatever was showing.
	 */
	private AnimationData getGroundMovementAnim(float currentWalkSpeed, float switchToWalkAnim, float switchToRunAnim) {
		if (currentWalkSpeed < switchToWalkAnim) {
			return movementData.getWalkAnim();
		} else if (movementData.getRunAnim() != null && currentWalkSpeed > switchToRunAnim) {
			return movementData.getRunAnim();
		} else {
			if (oldIsSwimming) {
				return movementData.getWalkAnim();
			} else if (lastMoveAnim == null) {
				return movementData.getWalkAnim();
			} else {
				return lastMoveAnim;
			}
		}
	}

	/**
	 * On the first frame, with blendTimer at 0, the source clip starts blending toward the target,
	 * and both clips are applied every frame after that. After more than 10 frames, once the
	 * source reports the blend as done, the timer resets.
	 */
	private void blendMovementAnims(ColladaAnimation fromAnim, ColladaAnimation toAnim, float timeToUse) {
		if (blendTimer > 10 && fromAnim.isBlendBetweenDone()) {
			blendTimer = 0;
			fromAnim.apply(timeToUse);
			lastMoveAnim = toAnim;
		} else {
			toAnim.apply(timeToUse);
			fromAnim.apply(timeToUse);

			if (!fromAnim.getBlendBetween() && blendTimer == 0) {
				fromAnim.setBlending(toAnim.getName());
				toAnim.setBlendBetweenDone(true);
			}

			blendTimer++;
			lastMoveAnim = toAnim;
		}
	}

	/**
	 * Non-rolling objects play one footstep when a cycle starts and one once the phase passes
	 * 0.49, counting up to 2 steps per cycle. Rolling objects play a wheel sound at most once per
	 * WHEEL_SOUND_LENGTH seconds.
	 */
	private void applyMoveSound(float t, float wsp) {
		if (!getModelWrapper().isLoaded() || isTransparent()) {
			return;
		} else if ((this.movementData.getFootstepType() != MovementSound.MovementType.ROLL && this.movementData.getNumsteps() == 0)
				|| (this.movementData.getNumsteps() == 1 && t > 0.49f)) {
			this.movementData.increaseNumSteps();

			// If the roll repeats the last variant, it is rerolled once, which makes immediate
			// repeats less likely but still possible.
			int stepCount = (rand.nextInt(6) + 1);

			if (stepCount == this.movementData.getLastStepCount()) {
				stepCount = (rand.nextInt(6) + 1);
			}

			this.movementData.setLastStepCount(stepCount);
			BridgeConstants.BridgeMaterial bridgeMaterial = null;

			// Creatures on a bridge pass the bridge material at their position so the sound engine
			// can choose a matching surface.
			if (this instanceof CreatureCellRenderable && ((CreatureCellRenderable) this).getBridgeId() > 0)
				bridgeMaterial = ((CreatureCellRenderable) this).getBridgeMaterial(getXPos(), getYPos());

			world.getSoundEngine().playCreatureMoved(getModelWrapper().getBounds().getBoxTop(),
					getModelName().toString(), getXPosValue(0.0f), getYPosValue(0.0f), getFinalHPos(),
					(world.getPlayer().getCarrierCreature() == this), wsp, getLayer(), stepCount,
					this.movementData.getFootstepType(), bridgeMaterial);
		} else if (this.movementData.getFootstepType() == MovementSound.MovementType.ROLL) {
			float now = world.getSecondsPlayed();

			if (now - this.movementData.getLastWheelSoundTime() > WHEEL_SOUND_LENGTH) {
				int stepCount = (rand.nextInt(6) + 1);

				if (stepCount == this.movementData.getLastStepCount()) {
					stepCount = (rand.nextInt(6) + 1);
				}
				this.movementData.setLastStepCount(stepCount);
				BridgeConstants.BridgeMaterial bridgeMaterial = null;

				if (this instanceof CreatureCellRenderable && ((CreatureCellRenderable) this).getBridgeId() > 0)
					bridgeMaterial = ((CreatureCellRenderable) this).getBridgeMaterial(getXPos(), getYPos());

				this.movementData.setLastWheelSoundTime(now);
				world.getSoundEngine().playCreatureMoved(getModelWrapper().getBounds().getBoxTop(),
						getModelName().toString(), getXPosValue(0.0f), getYPosValue(0.0f), getFinalHPos(), false, wsp,
						getLayer(), stepCount, this.movementData.getFootstepType(), bridgeMaterial);
			}
		}
	}

	/**
	 * Hitches only when the low byte of the id is nonzero and the lowercased model name does not
	 * contain "human.wagoner"; an id of 0x1200 never hitches.
	 */
	public boolean shouldHitch() {
		return ((getId() & 0xFF) != 0 && (!getModelName().toString().toLowerCase().contains("human.wagoner")));
	}

	public Color getRenderColor() {
		if (renderColor == null) {
			return Color.ONE;
		}

		float r = renderColor.r;
		float g = renderColor.g;
		float b = renderColor.b;
		float a = renderColor.a;

		// Grey colors are mixed toward mid-grey with weight 0.8 times alpha, so opaque white
		// becomes 0.8 + 0.1 = 0.9. Tinted colors are brightened by 0.11 plus 0.39 times (1 -
		// alpha) and returned fully opaque. Each call allocates a new Color.
		if ((r == g) && (r == b)) {
			final float aa = 0.8f * a; // alpha a, but impose upper limit
			return new Color(aa * r + (1.0f - aa) * 0.5f, aa * g + (1.0f - aa) * 0.5f, aa * b + (1.0f - aa) * 0.5f, a);
		} else {
			// transparent: lighten.
			float aFactor = 0.11f + (1f - a) * 0.39f;
			return new Color(r + aFactor, g + aFactor, b + aFactor, 1.0f);
		}
	}

	@Override
	public final boolean isVisible(Frustum frustum) {
		boolean isVisible = getVolume().isVisible(frustum);

		// if we didnt just do visibility checks from
		// multiple cameras, mark whether we are visible
		if (frustum.controlVisible) {
			setWasVisible(isVisible);
		}

		return isVisible;
	}

	protected final float getX() {
		return x;
	}

	protected final void setX(float newX) {
		x = newX;
	}

	protected final float getH() {
		return h;
	}

	/**
	 * Includes the offset scale, as rendering does; the WithoutOffset variants return the base
	 * value only.
	 */
	public final float getXScale() {
		return this.xScale + getOffsetScale();
	}

	public final float getXScaleWithoutOffset() {
		return this.xScale;
	}

	public final float getYScale() {
		return this.yScale + getOffsetScale();
	}

	public final float getYScaleWithoutOffset() {
		return this.yScale;
	}

	public final float getHScale() {
		return this.hScale + getOffsetScale();
	}

	public final float getHScaleWithoutOffset() {
		return this.hScale;
	}

	protected final void setH(float newH) {
		h = newH;
	}

	protected final float getY() {
		return y;
	}

	protected final void setY(float newY) {
		y = newY;
	}

	protected final void setRot(float newRot) {
		yaw = newRot;
	}

	@Override
	public final float getRot() {
		return yaw;
	}

	protected final void setPitch(float newPitch) {
		pitch = newPitch;
	}

	public final float getPitch() {
		return pitch;
	}

	protected final void setRoll(float newRoll) {
		roll = newRoll;
	}

	public final float getRoll() {
		return roll;
	}

	public final float getYaw() {
		return yaw;
	}

	final boolean isCollidable() {
		return isCollidable;
	}

	public final void setCollidable(boolean collidable) {
		if (Options.USE_DEV_DEBUG) {
			System.out.println("Set collision on " + modelName.toString() + " to " + collidable);
		}
	}

	@Override
	public void removed(boolean removeEffects) {
		super.removed(removeEffects);

		// Unregisters the particle effects that modelLoaded registered, only when asked to and
		// only for loaded collada models.
		if (removeEffects && isLoaded() && model.isCollada()) {
			ColladaModelData modelData = (ColladaModelData) model.getModelData();

			for (int i = 0; i < modelData.getModel().customParticleEffectList.size(); i++) {
				CustomParticleEffect ce = modelData.getModel().customParticleEffectList.get(i);

				world.getWorldRenderer().getEffectRenderer().removeEffect(ce);
			}
		}
	}

	/**
	 * @return the mountItems
	 */
	public MountItems getMountItems() {
		return mountItems;
	}

	/**
	 * @param mountItems
	 *            the mountItems to set
	 */
	public void setMountItems(MountItems mountItems) {
		this.mountItems = mountItems;
	}

	/**
	 * @param hasPlayerBody
	 *            the attachedPlayerBody to set
	 */
	public void setHasPlayerBodyAttached(boolean hasPlayerBody) {
		this.hasPlayerBodyAttached = hasPlayerBody;
	}

	/**
	 * @return the attachedPlayerBody
	 */
	public boolean hasPlayerBodyAttached() {
		return hasPlayerBodyAttached;
	}

	/**
	 * Whether an attached player body should be rotated along with this model.
	 *
	 * @return false if the loaded model is flagged not to rotate when mounted, true otherwise
	 */
	public boolean shouldRotatePlayerBodyMounted() {
		// Returns true unless a player body is attached and the loaded collada model is flagged
		// not to rotate when mounted.
		if (hasPlayerBodyAttached && getModelWrapper().isLoaded()
				&& getModelWrapper().getModelData() instanceof AbstractColladaModelData) {
			AbstractColladaModelData modelData = (AbstractColladaModelData) getModelWrapper().getModelData();
			ColladaModel colladaModel = modelData.getModel();

			if (colladaModel.getNotRotateIfMounted()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Renders all models and texs that are attached to the nulls.
	 *
	 * @param queue
	 *            The queue to render to.
	 */
	public abstract void renderAttachedNulls(Queue queue);

	/**
	 * @return the onGround
	 */
	public boolean isOnGround() {
		return onGround;
	}

	/**
	 * @param onGround the onGround to set
	 */
	public void setOnGround(boolean onGround) {
		this.onGround = onGround;
	}
}
