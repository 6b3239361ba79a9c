/*
 * Models one wall, fence or gate segment that runs along a tile edge, from its start tile to an
 * end tile one step further along x or y, as chosen by dir. The constructor picks a model from the
 * type, damage state and height, and sets up the render state. It then calls touch, which samples
 * the terrain at both ends, places the structure, sets its bounding volume, refreshes collision
 * and rebuilds a two-sided billboard used at a distance. For gates, gameTick moves openness toward
 * the open flag. prepareRender then plays that progress through the model's "open" animation, or,
 * when the model has none, updateTransform swings the whole model by up to 90 degrees. render
 * draws the full model when close and the billboard when far, and picking and shadow rendering
 * reuse these two paths in other modes.
 */
package com.torrodex.client.renderer.structures;

import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Material;
import com.torrodex.client.renderer.MaterialInstance;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.ModelRenderMode;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightManager;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.ModelLoadListener;
import com.torrodex.client.renderer.model.ModelResourceLoader;
import com.torrodex.client.renderer.model.ModelResourceWrapper;
import com.torrodex.client.renderer.model.collada.ColladaAnimationHandler;
import com.torrodex.client.renderer.model.collada.animation.ColladaAnimation;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.sound.MovableSoundSource;
import com.torrodex.client.timing.IFloat;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.client.util.GLHelper;
import com.torrodex.math.Transform;
import com.torrodex.shared.constants.StructureConstantsEnum;
import com.torrodex.shared.constants.WallConstants;

import java.nio.FloatBuffer;
import java.util.List;

import javax.vecmath.Matrix4f;

public class WallData extends StructureData implements ModelLoadListener {

	/**
	 * End tile of the segment; it equals the start tile when dir is not a wall direction.
	 */
	private final int xEnd;
	private final int yEnd;
	private float r;
	private float g;
	private float b;
	private float a;

	/**
	 * Null means untinted; setColor keeps it only for alpha of at least 1, and a non-null tint
	 * makes isStatic false.
	 */
	private Color wallColor;
	private float groundHeight;
	private float endGroundHeight;
	/**
	 * 0 runs the wall along x; 1 and 2 both run it along y.
	 */
	private final byte dir;
	private StructureConstantsEnum type;
	private final boolean complete;
	/**
	 * reversed and overrideReverse act as an exclusive-or: the wall is flipped only when exactly
	 * one of them is set.
	 */
	private final boolean reversed;
	private final boolean overrideReverse;
	private final boolean isGate;
	/**
	 * Stored as (x, y, z) with y as the horizontal tile row axis; the billboard writes it as (x,
	 * z, y) so height comes second.
	 */
	private final float[] normal = new float[3];

	/**
	 * Target state only; openness eases toward it by 0.05 each game tick.
	 */
	private boolean open = false;
	private boolean mayPass = false;
	/**
	 * Progress from 0 (closed) to 1 (open), read with the tick fraction for smooth frames between
	 * ticks.
	 */
	private final IFloat openness = new IFloat(0.0f);
	private float h1, h2; // height at corners
	private float collisionHeight;
	private float collisionThickness;
	private String modelName;
	private ModelResourceWrapper model;
	private AnimationData openAnimation;

	private final Transform renderTransform;
	private final Matrix renderModelMatrix;
	private final RenderState renderState;

	private VertexBuffer billboardVertex = null;
	private Texture billboardTexture = null;
	/**
	 * Shared by every wall and set once in the static block; each stays null when GLSL is
	 * disabled, and the deferred one also when deferred shading is off.
	 */
	private static MaterialInstance billboardMaterial = null;
	private static MaterialInstance billboardDeferredMaterial = null;

	private SeasonManager.Season lastSeason;

	public WallData(long id, int x, int y, int offset, byte dir, StructureConstantsEnum type, boolean reversed, byte layer, boolean overrideReverse) {
		super(id, x, y, offset, layer);

		this.dir = dir;
		this.type = type;

		this.complete = WallConstants.isBlocking(type);
		this.reversed = reversed;
		this.overrideReverse = overrideReverse;
		this.isGate = WallConstants.isGate(type);

		this.collisionHeight = WallConstants.getCollisionHeight(type);
		this.collisionThickness = WallConstants.getCollisionThickness(type);
		// Stored in tenths: touch and rebuildBillboard divide it by 10 to get a height in world
		// units.
		this.realHeight = offset;

		// A dir 0 wall spans the x edge, from (x, y) to (x + 1, y), and faces -y.
		if (dir == 0) {
			xEnd = this.xTile + 1;
			yEnd = this.yTile;
			normal[0] = 0.f;
			normal[1] = -1.f;
			normal[2] = 0.f;
		} else if (dir == 1 || dir == 2) {
			xEnd = this.xTile;
			yEnd = this.yTile + 1;
			normal[0] = 1.f;
			normal[1] = 0.f;
			normal[2] = 0.f;
		} else {
			xEnd = this.xTile;
			yEnd = this.yTile;
			if (Options.logExtraErrors.value()) {
				System.out.println(dir + " is not a wall direction!");
			}
		}

		// Must run after realHeight is set, because the model name depends on getRealHeight.
		setupModel();

		this.renderTransform = new Transform();
		this.renderModelMatrix = new Matrix();

		this.renderState = new RenderState();
		// Passes texels with alpha of at least 0.7, so cut-out parts of textures are dropped
		// without blending.
		this.renderState.alphatest = Primitive.TestFunc.GREATEREQUAL;
		this.renderState.alphaval = 0.7f;
		this.renderState.depthwrite = true;
		this.renderState.depthtest = Primitive.TestFunc.LESSEQUAL;

		if (GLHelper.useDeferredShading()) {
			renderState.blendmode = Primitive.BlendMode.OPAQUE;
		} else {
			renderState.blendmode = Primitive.BlendMode.ALPHABLEND;
		}

		// Runs last because touch may call updateTransform and rebuildBillboard, which need
		// renderTransform, renderModelMatrix and xEnd/yEnd.
		touch();
	}


	/**
	 * Registers for the load callback; modelLoaded runs when the model is ready and swaps in the
	 * loaded wrapper.
	 */
	public void initialize() {
		model.addLoadListener(this);
	}

	private void setupModel() {
		modelName = WallConstants.getModelName(type, getDamageState(), getRealHeight());
		model = ModelResourceLoader.getModel(modelName);
	}

	/**
	 * Returns true only for the four arched door types listed here.
	 */
	public static boolean isAlwaysOpen(StructureConstantsEnum type) {
		if (type != StructureConstantsEnum.WALL_DOOR_ARCHED_PLAN &&
				type != StructureConstantsEnum.WALL_DOOR_ARCHED_WOODEN &&
				type != StructureConstantsEnum.WALL_DOOR_ARCHED_STONE_DECORATED &&
				type != StructureConstantsEnum.WALL_DOOR_ARCHED_WOODEN_PLAN) {
			return false;
		}
		return true;
	}

	@Override
	public void updateModel() {
		// The listener moves from the old wrapper to the new one, so load callbacks come only from
		// the model now in use.
		model.removeLoadListener(this);
		setupModel();
		model.addLoadListener(this);
	}

	private static final float[] SHEAR_MATRIX = new float[] {1.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 0.f, 1.f, 0.f, 0.f, 0.f, 0.f, 1.f};

	/**
	 * Builds the model matrix from position and a yaw. For dir 1, unflipped and closed,
	 * directionAngle is -90 and the yaw is +90 degrees. A gate with no open animation at openness
	 * 0.5 adds 45, giving -(-90 + 45) = 45 degrees.
	 */
	private final void updateTransform() {
		float alpha = world.getTickFraction();
		float xOfs = 0f, yOfs = 0f;
		float directionAngle = dir == 0 ? -180.0f : -90.0f;
		float fakeAnimationAngle = 0.0f;
		if (isGate && openAnimation == null) {
			// simulate open-animation by setting built-in horizontal angle to value from 0-90
			fakeAnimationAngle = openness.getValue(alpha) * 90.0f;
		}
		// A flip turns the model by 180 degrees and shifts it one tile (4 units) along the wall,
		// so the turned model covers the same span.
		if (reversed) {
			if (!overrideReverse) {
				directionAngle += 180.0f;

				if (dir == 0) {
					xOfs += 4.0f;
				} else {
					yOfs += 4.0f;
				}
			}
		} else if (overrideReverse) {
			directionAngle += 180.0f;

			if (dir == 0) {
				xOfs += 4.0f;
			} else {
				yOfs += 4.0f;
			}
		}

		// Relative to the render origin, with height as the second axis and world y as the third.
		renderTransform.translation.set(getXPos() + xOfs - world.getRenderOriginX(), getHPos(), getYPos() + yOfs - world.getRenderOriginY());
		renderTransform.rotation.fromAngles(0.f, (float) Math.toRadians(-(directionAngle + fakeAnimationAngle)), 0.f);

		renderModelMatrix.fromTransform(renderTransform);
	}

	@Override
	public void preparePick() {
		// Ignore
	}

	@Override
	public void gameTick() {
		// With open set, 0.97 becomes 1.02 and is clamped to 1; a full swing takes 20 ticks.
		float o = openness.getValue();
		o += (open ? 0.05 : -0.05);
		if (o < 0) {
			o = 0;
		}
		if (o > 1) {
			o = 1;
		}
		openness.setValue(o);
		UpdateAnimationSound(o);
	}

	@Override
	public void prepareRender() {
		// Static walls never animate; gates are never static, so they always take this path when
		// an open animation exists.
		if (!isStatic() && openAnimation != null) {
			float alpha = world.getTickFraction();
			openAnimation.apply(openness.getValue(alpha));
		}
		updateTransform();
	}

	/**
	 * Acts only for Collada animations: it resets the sounds at either end of travel and creates
	 * the movable sound source on first use or moves it to the wall. It plays sounds only while
	 * the progress, measured from the current side, is strictly between 0 and 1.
	 */
	private void UpdateAnimationSound(float timeInAnimation){
		if (openAnimation != null && openAnimation instanceof ColladaAnimation) {
			ColladaAnimation openColladaAnimation = (ColladaAnimation) openAnimation;
			if (timeInAnimation <= 0) {
				openColladaAnimation.resetAnimationSounds();
			} else if (timeInAnimation >= 1.0f) {
				openColladaAnimation.resetAnimationSounds();
			}
			if (soundSource == null) {
				soundSource = new MovableSoundSource(getXPos(),getYPos(),getHPos());
			} else {
				soundSource.setPosition(getXPos(), getYPos(), getHPos());
			}
			float timeToUse;
			if (open) {
				timeToUse = timeInAnimation;
			} else {
				timeToUse = 1.0f - timeInAnimation;
			}
			if (timeToUse > 0 && timeToUse < 1.0f) {
				openColladaAnimation.playAnimationSound(world, soundSource, timeInAnimation);
			}
		}
	}

	@Override
	public int getModels(List<ModelResourceWrapper> models, List<Matrix> matrix) {
		// Returns the count of entries added, always 1.
		models.add(model);
		matrix.add(renderModelMatrix);
		return 1;
	}

	@Override
	public void render(Queue queue) {
		// Finishes a sync-queue registration that modelLoaded deferred because the wall had no
		// cell when the model arrived.
		if (addToSynchQue && model.isCollada()) {
			addToSynchQue = false;
			if (model.hasAnimation()) {
				ColladaAnimationHandler.getInstance().addToSynchQue(this);
			}
		}
		// Far away, rubble types draw nothing, because shouldRenderDistance excludes them.
		if (!isClose) {
			if (shouldRenderDistance()) {
				renderDistant(queue, renderState, getRenderColor(), ModelRenderMode.RENDER_NORMAL);
			}
		} else {
			renderClose(queue, renderState, getRenderColor(), ModelRenderMode.RENDER_NORMAL);
		}
	}

	/**
	 * Draws the prebuilt billboard strip. The seasonal texture is fetched on first use and again
	 * when the season changes during normal rendering. If that fetch throws, nothing is drawn this
	 * frame.
	 */
	private void renderDistant(final Queue queue, final RenderState state, final Color color, final ModelRenderMode mode) {
		if (billboardVertex == null) {
			return;
		}

		if ((mode == ModelRenderMode.RENDER_NORMAL &&
				lastSeason != world.getSeasonManager().getSeason()) ||
				billboardTexture == null) {
			try {
				billboardTexture = ResourceTextureLoader.getTexture(
						WallConstants.getTextureName(type).
								concat(world.getSeasonManager().getSeasonAppendix()));
				lastSeason = world.getSeasonManager().getSeason();
			} catch (Exception e) {
				return;
			}
		}

		MaterialInstance material = queue.isDeferred() ? billboardDeferredMaterial : billboardMaterial;

		Primitive p = queue.reservePrimitive();
		p.copyStateFrom(state);
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 8;
		// Pick and solid modes draw untextured, so only the flat pick color shows.
		p.texture[0] = mode != ModelRenderMode.RENDER_NORMAL ? null : billboardTexture;
		p.lightManager = queue.getPrimaryLightManager();
		p.numSecondaryLights = LightManager.getMaxSecondaryLights(p.lightManager, 0, p.program);

		// Without GLSL materials the primitive keeps its default program and bindings.
		if (material != null) {
			p.materialInstance = material;
			p.program = material.getProgram();
			p.bindings = material.getProgramBindings(p.program);
		}

		// A null color leaves the primitive's own default color, as in shadow rendering.
		if (color != null) {
			p.r = color.r;
			p.g = color.g;
			p.b = color.b;
			p.a = color.a;
		}

		p.vertex = billboardVertex;
		p.index = null;
		queue.queue(p, null);
	}

	private void renderClose(Queue queue, RenderState state, Color color, ModelRenderMode mode) {

		// The LOD is chosen before the load check, so it is kept up to date even while the model
		// is still loading.
		calculateCurrentLOD(model);

		if (!model.isLoaded()) {
			return;
		}

		model.render(queue, renderModelMatrix, color, null, null, null, state, mode, 0, 0.0f, currentLod);
	}

	/**
	 * Refills the billboard buffer, created once, with 10 vertices of 8 floats each: position,
	 * normal and uv. Four vertices make the front face and two repeated end vertices join the
	 * strip to the back face, which has the normal negated. For dir 0 at tile (3, 5) with origin
	 * 0, the face spans x 12 to 16 at z 20.
	 */
	private void rebuildBillboard() {
		if (billboardVertex == null) {
			billboardVertex = VertexBuffer.create(VertexBuffer.Usage.STRUCTURE, 10, true, false, true, false, false, 2, 0, false,
					true);
		}

		float billboardHeight;

		if (type == StructureConstantsEnum.FENCE_STONEWALL_HIGH || type == StructureConstantsEnum.FENCE_PALISADE) {
			billboardHeight = 5f;
		} else if (type == StructureConstantsEnum.FENCE_PALISADE_GATE) {
			billboardHeight = 6f;
		} else {
			billboardHeight = 4f;
		}

		// The base of each edge is the wall offset in world units plus the terrain height at that
		// end.
		float hoffset = getRealHeight() / 10.0f;

		FloatBuffer vertex = billboardVertex.lock();

		float ox = world.getRenderOriginX();
		float oy = world.getRenderOriginY();

		vertex.put(xTile * 4 - ox);
		vertex.put(hoffset + h1);
		vertex.put(yTile * 4 - oy);
		vertex.put(normal[0]);
		vertex.put(normal[2]);
		vertex.put(normal[1]);
		vertex.put(0.0f);
		vertex.put(1.0f);

		vertex.put(xTile * 4 - ox);
		vertex.put(hoffset + h1 + billboardHeight);
		vertex.put(yTile * 4 - oy);
		vertex.put(normal[0]);
		vertex.put(normal[2]);
		vertex.put(normal[1]);
		vertex.put(0.0f);
		vertex.put(0.0f);

		vertex.put(xEnd * 4 - ox);
		vertex.put(hoffset + h2);
		vertex.put(yEnd * 4 - oy);
		vertex.put(normal[0]);
		vertex.put(normal[2]);
		vertex.put(normal[1]);
		vertex.put(1.0f);
		vertex.put(1.0f);

		vertex.put(xEnd * 4 - ox);
		vertex.put(hoffset + h2 + billboardHeight);
		vertex.put(yEnd * 4 - oy);
		vertex.put(normal[0]);
		vertex.put(normal[2]);
		vertex.put(normal[1]);
		vertex.put(1.0f);
		vertex.put(0.0f);

		vertex.put(xEnd * 4 - ox);
		vertex.put(hoffset + h2 + billboardHeight);
		vertex.put(yEnd * 4 - oy);
		vertex.put(normal[0]);
		vertex.put(normal[2]);
		vertex.put(normal[1]);
		vertex.put(1.0f);
		vertex.put(0.0f);

		vertex.put(xEnd * 4 - ox);
		vertex.put(hoffset + h2);
		vertex.put(yEnd * 4 - oy);
		vertex.put(-normal[0]);
		vertex.put(-normal[2]);
		vertex.put(-normal[1]);
		vertex.put(1.0f);
		vertex.put(1.0f);

		vertex.put(xEnd * 4 - ox);
		vertex.put(hoffset + h2);
		vertex.put(yEnd * 4 - oy);
		vertex.put(-normal[0]);
		vertex.put(-normal[2]);
		vertex.put(-normal[1]);
		vertex.put(1.0f);
		vertex.put(1.0f);

		vertex.put(xEnd * 4 - ox);
		vertex.put(hoffset + h2 + billboardHeight);
		vertex.put(yEnd * 4 - oy);
		vertex.put(-normal[0]);
		vertex.put(-normal[2]);
		vertex.put(-normal[1]);
		vertex.put(1.0f);
		vertex.put(0.0f);

		vertex.put(xTile * 4 - ox);
		vertex.put(hoffset + h1);
		vertex.put(yTile * 4 - oy);
		vertex.put(-normal[0]);
		vertex.put(-normal[2]);
		vertex.put(-normal[1]);
		vertex.put(0.0f);
		vertex.put(1.0f);

		vertex.put(xTile * 4 - ox);
		vertex.put(hoffset + h1 + billboardHeight);
		vertex.put(yTile * 4 - oy);
		vertex.put(-normal[0]);
		vertex.put(-normal[2]);
		vertex.put(-normal[1]);
		vertex.put(0.0f);
		vertex.put(0.0f);

		billboardVertex.unlock();
	}

	private void enablePaint() {

	}

	/**
	 * Returns a shear that raises height along the wall by the terrain rise per unit across one
	 * 4-unit tile. With h1 = 2 and h2 = 3 the slope is 0.25. m10 adds it per unit of x for dir 0,
	 * and m12 adds it per unit of the third axis otherwise.
	 */
	public Matrix4f getSlopeMatrix() {
		float dist = 4.0f;
		Matrix4f mat = new Matrix4f();
		mat.setIdentity();
		float slope = (h2 - h1) / 4.f;
		if (dir == 0) {
			mat.m10 = slope;
		} else {
			mat.m12 = slope;
		}

		return mat;
	}

	@Override
	public boolean isLoaded() {
		return model.isLoaded();
	}

	@Override
	public void touch() {
		// h1 and h2 are the terrain heights at the two ends, sampled at tile * 4 in world units.
		h1 = terrainBuffer.getInterpolatedHeight(xTile * 4, yTile * 4);
		h2 = terrainBuffer.getInterpolatedHeight(xEnd * 4, yEnd * 4);

		int xMin = xTile, yMin = yTile;
		float zMin = h1;
		int xMax = xTile, yMax = yTile;
		float zMax = h1;

		if (xEnd < xMin) {
			xMin = xEnd;
		}
		if (xEnd > xMax) {
			xMax = xEnd;
		}
		if (yEnd < yMin) {
			yMin = yEnd;
		}
		if (yEnd > yMax) {
			yMax = yEnd;
		}

		if (h2 < zMin) {
			zMin = h2;
		}
		if (h2 > zMax) {
			zMax = h2;
		}

		// The old heights are kept so that collision is refreshed only when the terrain actually
		// moved.
		float oldgh = groundHeight;
		groundHeight = terrainBuffer.getInterpolatedHeight(xTile * 4, yTile * 4);
		setPos(xTile * 4, groundHeight + (float) realHeight / 10, yTile * 4);

		float oldegh = endGroundHeight;
		endGroundHeight = terrainBuffer.getInterpolatedHeight(xEnd * 4, yEnd * 4);

		float minGroundHeight = Math.min(groundHeight, endGroundHeight);
		float maxGroundHeight = Math.max(groundHeight, endGroundHeight);

		// The box extends a quarter tile (1 unit) past both ends on each axis. It spans from the
		// lower ground plus the offset up to the higher ground plus the offset plus 5, so ground
		// at 2 and 3 with no offset gives 2 to 8.
		getVolume().set((xMin - 0.25f) * 4, minGroundHeight + (float) heightOffset / 10, (yMin - 0.25f) * 4, (xMax + 0.25f) * 4,
				maxGroundHeight + (float) heightOffset / 10 + 4 + 1, (yMax + 0.25f) * 4);

		// The wall is re-added to collision only when the ground height actually changed and
		// removeStructure reports it was already registered. Walls not yet registered are never
		// added from here. An open or passable door is re-added passable.
		if ((oldgh != groundHeight || oldegh != endGroundHeight) && world.getCollisionManager().removeStructure(this)) {
			world.getCollisionManager().setMayPass(this, open || mayPass);
		}
		// Walls without game ticks get their transform rebuilt right after they are moved.
		if (!wantsGameTicks()) {
			updateTransform();
		}
		rebuildBillboard();

	}

	@Override
	public void remove() {
		// Frees the billboard buffer; the shared static materials stay alive.
		if (billboardVertex != null) {
			billboardVertex.delete();
		}

	}

	@Override
	public final boolean wantsGameTicks() {
		return isGate;
	}

	@Override
	public final boolean isStatic() {
		// Gates animate and a tint is applied at render time, so either one makes the wall
		// dynamic.
		return !isGate && wallColor == null;
	}

	@Override
	public String getHoverName() {
		return WallConstants.getName(type);
	}

	@Override
	public void getHoverDescription(PickData pd) {
		pd.addDevText(model.getResourceUrl().toString(), world.getServerConnection().isDev());
		pd.addDevText((model.getResourceUrl().toString().equalsIgnoreCase("internal:res/missingmodel/bag.xsi")?"Missing: ":"Model: ") + modelName, world.getServerConnection().isDev());
		pd.addDevText("gate: " + isGate + ", closed: " + open + ", rot: " + openness.getValue() + " dam: " + damageState);
		pd.addDevText("x,y = [" + xTile + ", " + yTile + "] distant=" + !isClose + " hOffs=" + this.realHeight);
		pd.addDevText("id: " + getId() + "  layer: " + getLayer());
		pd.addDevText("LOD: " + currentLod);
		if (Options.SHOW_GRAPHICS_DEBUG) {
			addTexturepathToDevText(pd);
			pd.addDevText("Distance texture mapping: " + WallConstants.getTextureName(type).
					concat(world.getSeasonManager().getSeasonAppendix()), world.getServerConnection().isDev());
		}
	}

	/**
	 * Set when a Collada model with animation loads before the wall has a cell; render does the
	 * registration later.
	 */
	boolean addToSynchQue = false;
	@Override
	public boolean wantNewModelCopy() {
		return false;
	}

	@Override
	public void modelLoaded(ModelResourceWrapper loadedModel) {
		model = loadedModel;
		// Null when the model has no "open" animation, which makes gates fall back to rotating the
		// whole model.
		openAnimation = model.getAnimation("open");
		// Tells the owning cell about the change; when there is no cell yet, only the deferred
		// flag records it.
		if (cell != null) {
			cell.structureUpdated(this);
		}
		if (loadedModel.isCollada()) {
			if (loadedModel.hasAnimation()) {
				if (cell == null) {
					addToSynchQue = true;
				} else {
					ColladaAnimationHandler.getInstance().addToSynchQue(this);
				}
			}
			if (openAnimation != null) {
				openAnimation.addToModel();
			}
		}
		checkForMaxLod(model);
	}

	static {
		// Materials are loaded once per class, and the deferred variant only under deferred
		// shading.
		if (!Options.useGLSL.disabled()) {
			billboardMaterial = Material.load("material.mesh.static").instance();
			if (GLHelper.useDeferredShading()) {
				billboardDeferredMaterial = Material.load("material.gbuffer.static").instance();
			}
		}
	}

	@Override
	public void pick(Queue queue, boolean rough) {
		// Rough picks test only the billboard, even when the wall is close, while exact picks use
		// the full model. Rubble therefore takes part only in exact picks.
		if (isClose || shouldRenderDistance()) {
			if (rough) {
				if (shouldRenderDistance()) {
					renderDistant(queue, renderState, ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
				}
			} else {
				renderClose(queue, renderState, ColorPicker.colorCurrent(), ModelRenderMode.RENDER_SOLID);
			}
		}
	}

	@Override
	public void renderShadow(Queue queue) {
		renderClose(queue, renderState, null, ModelRenderMode.RENDER_SHADOW);
	}

	@Override
	public void renderPicked(Queue queue, RenderState state, Color color) {
		renderClose(queue, state, color, ModelRenderMode.RENDER_SOLID);
	}

	public void setMayPass(boolean newMayPass) {
		mayPass = newMayPass;
	}

	public boolean getMayPass() {
		return mayPass;
	}

	public final void setColor(float aR, float aG, float aB, float aA) {
		// Any alpha below 1 clears the tint; otherwise the existing Color object is reused to
		// avoid allocating a new one.
		if (aA < 1.0f) {
			wallColor = null;
		} else if (wallColor == null) {
			wallColor = new Color(aR, aG, aB, aA);
		} else {
			wallColor.set(aR, aG, aB, aA);
		}
	}

	/**
	 * Greys are blended toward mid-grey by 0.4 times alpha. For example r = g = b = 0.2 with a = 1
	 * gives 0.2 * 0.4 + 0.6 * 0.5 = 0.38. Other colors are brightened by ((1 - a) * 0.39 + 0.11) *
	 * 2, which is 0.22 at a = 1, and alpha is forced to 1.
	 */
	public Color getRenderColor() {
		if (wallColor == null) {
			return Color.ONE;
		}

		float r = wallColor.r;
		float g = wallColor.g;
		float b = wallColor.b;
		float a = wallColor.a;
		if (r == g && r == b) {
			float aa = a * 0.4f;
			return new Color(r * (aa) + (1 - aa) * 0.5f, g * (aa) + (1 - aa) * 0.5f, b * (aa) + (1 - aa) * 0.5f, a);
		}

		float aFactor = ((1.f - a) * 0.39f + 0.11f) * 2.0f;

		return new Color(r + aFactor, g + aFactor, b + aFactor, 1.0f);
	}

	public final void setOpen(boolean aOpen) {
		open = aOpen;
	}

	public final boolean touches(float x, float y) {
		// Exact float comparison against either end tile's coordinates.
		return (x == xTile && y == yTile) || (x == xEnd && y == yEnd);
	}

	@Override
	public boolean targetMatches(int targetMask) {
		return (targetMask & 0x400) != 0;
	}

	@Override
	public AnimationData getAnimation(String animationName) {

		if (getModelWrapper() != null) {
			return getModelWrapper().getAnimation(animationName);
		}
		return null;
	}

	@Override
	public ModelResourceWrapper getModelWrapper() {
		return model;
	}

	@Override
	public List<SubPickableUnit> getSubPickableUnitList() {
		return null;
	}

	public int getTileXEnd() {
		return xEnd;
	}

	public int getTileYEnd() {
		return yEnd;
	}

	public byte getDir() {
		return dir;
	}

	public boolean isGate() {
		return isGate;
	}

	public StructureConstantsEnum getType() {
		return type;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isComplete() {
		return complete;
	}

	public float getCollisionHeight() {
		return collisionHeight;
	}

	public float getCollisionThickness() {
		return collisionThickness;
	}

	public boolean isReversed() {
		// True when exactly one of reversed and overrideReverse is set, which matches the flip
		// applied in updateTransform.
		return overrideReverse ? !reversed : reversed;
	}

	@Override
	public Texture getIconTexture() {
		return IconLoader.getIcon((short) WallConstants.getIconId(type));
	}

	@Override
	public short getIconId() {
		return (short) WallConstants.getIconId(type);
	}

	private boolean shouldRenderDistance(){
		// Rubble types have no distant billboard texture path and are skipped far away.
		if (this.type == StructureConstantsEnum.WALL_RUBBLE ||
				this.type == StructureConstantsEnum.FENCE_RUBBLE) {
			return false;
		}
		return true;
	}
	@Override
	public ModelResourceWrapper getModel() {
		return model;
	}
}
