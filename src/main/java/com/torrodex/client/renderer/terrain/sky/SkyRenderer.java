/*
 * Builds and queues the sky for each frame: a sky dome with baked vertex colours, a fixed star
 * field, the sun sprite with its halo, up to eight lit moon sprites, an optional rainbow, and
 * clouds through a cloud renderer. init creates the vertex buffers and textures once. tick
 * rebuilds the model matrices from the Sky's sun and moons, and rewrites each moon's light colour
 * and 1x1 sky texture. execute, run as a job with a render Queue, copies the prepared primitives
 * into the queue with those matrices. pick draws the sun and moons flat in id colours, and
 * getPickedItem maps a picked id back to the body.
 */
package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.debug.Debugs;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.terrain.weather.Weather;
import com.torrodex.client.resources.textures.BuiltinTexture;
import com.torrodex.client.resources.textures.PreProcessedTextureData;
import com.torrodex.client.resources.textures.RawTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.TextureLoader;
import com.torrodex.client.util.BufferUtil;
import com.torrodex.client.util.ColorPicker;
import com.torrodex.math.Quaternion;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector3f;

import java.nio.FloatBuffer;
import java.util.Random;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class SkyRenderer implements Job {
	private static final double DEGS_TO_RADS = 0.017453292519943295;
	private static final int seed = 0;
	private final Random random;
	private final World world;
	private final Sky sky;
	private CloudRenderer cloudRenderer;
	/**
	 * Forty flame objects, touched only in tick: every one is re-initialised on each tick while
	 * the sky is not in doom, and every one is stepped on each tick while it is.
	 */
	private final Flames[] flames;
	private float glareRotation = 0.0f;
	/**
	 * Scratch colour reused for every vertex in generateSkydome, so after a call it only holds the
	 * last colour sampled.
	 */
	private Color skyColor;
	private Color sunColor;
	private final int domeSubdivY = 29;
	private final int domeSubdivX = 16;
	/**
	 * Shared scratch transform for the pick matrices. tick overwrites it for the sun and then
	 * again for each moon, so only the matrices built from it keep their values.
	 */
	private final Transform transform;
	/**
	 * Per-moon render transforms, created lazily by tick, which fills only indices below 8.
	 */
	private final Transform[] transformPlanet;
	/**
	 * Sun transform at render distance 3. tick also reads its translation when lighting the moons,
	 * so it must be computed before the moon loop.
	 */
	private final Transform transformSun;
	private final Matrix modelMatrixSun;
	private final Matrix modelMatrixSunPick;
	private final Matrix[] modelMatrixPlanet;
	private final Matrix[] modelMatrixPlanetPick;
	private final Matrix modelMatrixModifier;
	private final Matrix modelMatrixStars;
	private final Matrix modelMatrixRainbow;
	private final Matrix modelMatrixSunHalo;
	private final Matrix renderMatrix;
	private final Vector3f vecTick;
	private final Vector3f vecSun;
	private final Vector3f vecSunRes;
	private final Vector3f vecPlanet;
	private final Vector3f vecPlanetRes;
	private final Vector3f vecMoonRender;
	private final Vector3f vecMoonRenderSec;
	private final Quaternion rotPlanet;
	private final Quaternion rotPlanetSec;
	private final Quaternion rotMoonRender;
	private final Primitive primitiveSkydome;
	private final Primitive primitiveStarFixed;
	private final Primitive primitiveSun;
	private final Primitive primitiveSunPick;
	private final Primitive[] primitiveMoonPick;
	private final Primitive[] primitiveMoon;
	/**
	 * One hook per moon slot, each bound to the 1x1 sky texture at the same index. tick refreshes
	 * its tint and installs it as that moon primitive's custom hook.
	 */
	private final PostModulate[] modulateMoon;
	private final RawTexture[] skyTextureMoon;

	/**
	 * Only allocates holders and sub-objects; buffers and textures come from init, which must run
	 * before tick, execute or pick touch the moon arrays.
	 */
	public SkyRenderer(final World world) {
		this.skyColor = new Color();
		this.sunColor = new Color();
		this.transform = new Transform();
		this.transformPlanet = new Transform[16];
		this.transformSun = new Transform();
		this.modelMatrixSun = new Matrix();
		this.modelMatrixSunPick = new Matrix();
		this.modelMatrixPlanet = new Matrix[16];
		this.modelMatrixPlanetPick = new Matrix[16];
		this.modelMatrixModifier = new Matrix();
		this.modelMatrixStars = new Matrix();
		this.modelMatrixRainbow = new Matrix();
		this.modelMatrixSunHalo = new Matrix();
		this.renderMatrix = new Matrix();
		this.vecTick = new Vector3f();
		this.vecSun = new Vector3f();
		this.vecSunRes = new Vector3f();
		this.vecPlanet = new Vector3f();
		this.vecPlanetRes = new Vector3f();
		this.vecMoonRender = new Vector3f();
		this.vecMoonRenderSec = new Vector3f();
		this.rotPlanet = new Quaternion();
		this.rotPlanetSec = new Quaternion();
		this.rotMoonRender = new Quaternion();
		this.primitiveMoonPick = new Primitive[8];
		this.primitiveMoon = new Primitive[8];
		this.modulateMoon = new PostModulate[8];
		this.skyTextureMoon = new RawTexture[8];
		this.world = world;
		this.sky = world.getSky();
		this.flames = new Flames[40];
		for (int i = 0; i < this.flames.length; ++i) {
			this.flames[i] = new Flames();
		}
		this.cloudRenderer = new BasicCloudRenderer(world);
		this.random = new Random();
		this.primitiveSkydome = new Primitive();
		this.primitiveStarFixed = new Primitive();
		this.primitiveSun = new Primitive();
		this.primitiveSunPick = new Primitive();
	}

	/**
	 * Runs once: fills the dome, star and sun buffers, then derives the sun pick primitive and all
	 * eight moon and moon-pick primitives from the sun quad.
	 */
	public void init() {
		this.primitiveSkydome.blendmode = Primitive.BlendMode.OPAQUE;
		this.primitiveSkydome.statesort = 1;
		this.primitiveSkydome.type = Primitive.Type.TRIANGLESTRIP;
		// The dome loop writes 29 rings of 17 vertex pairs, 29 × 34 = 986 vertices, and a triangle
		// strip over 986 vertices has 986 − 2 = 984 triangles.
		this.primitiveSkydome.num = 984;
		this.primitiveSkydome.vertex = VertexBuffer.create(VertexBuffer.Usage.SKY, 986, true, false, false, true, false, 0, 0, true, false);
		this.generateSkydome();
		final float[] stardata = new float[4000];
		// A fixed seed gives the same star field on every run, independent of the instance's own
		// Random.
		final Random localRandom = new Random(75332L);
		for (int i = 0; i < 1000; ++i) {
			// The product of two uniform values leans towards small numbers, so most stars end up
			// near the dim end.
			final float d = localRandom.nextFloat() * localRandom.nextFloat();
			final float x = localRandom.nextFloat() * 10.0f - 5.0f;
			final float y = localRandom.nextFloat() * 10.0f - 5.0f;
			final float z = localRandom.nextFloat() * 10.0f - 5.0f;
			stardata[0 + i * 4] = x;
			stardata[1 + i * 4] = y;
			stardata[2 + i * 4] = z;
			// Brightness spans 0.25 (d = 0) to 0.65 (d = 1); positions fill the cube from −5 to 5
			// on each axis.
			stardata[3 + i * 4] = d * 0.4f + 0.25f;
		}
		this.primitiveStarFixed.blendmode = Primitive.BlendMode.OPAQUE;
		this.primitiveStarFixed.statesort = 2;
		this.primitiveStarFixed.type = Primitive.Type.POINTS;
		this.primitiveStarFixed.num = 1000;
		this.primitiveStarFixed.vertex = VertexBuffer.create(VertexBuffer.Usage.SKY, 1000, true, false, false, true, false, 0, 0, false, true);
		// Seven floats per star: position, the brightness repeated as grey RGB, then alpha 1.
		final FloatBuffer vfixdata = this.primitiveStarFixed.vertex.lock();
		for (int i = 0; i < 1000; ++i) {
			vfixdata.put(stardata[0 + i * 4]);
			vfixdata.put(stardata[1 + i * 4]);
			vfixdata.put(stardata[2 + i * 4]);
			vfixdata.put(stardata[3 + i * 4]);
			vfixdata.put(stardata[3 + i * 4]);
			vfixdata.put(stardata[3 + i * 4]);
			vfixdata.put(1.0f);
		}
		this.primitiveStarFixed.vertex.unlock();
		this.primitiveSun.blendmode = Primitive.BlendMode.ALPHABLEND;
		this.primitiveSun.statesort = 4;
		this.primitiveSun.type = Primitive.Type.TRIANGLESTRIP;
		this.primitiveSun.num = 2;
		this.primitiveSun.vertex = VertexBuffer.create(VertexBuffer.Usage.SKY, 4, true, false, false, false, false, 2, 2, false, true);
		this.primitiveSun.texture[0] = ResourceTextureLoader.getTexture("img.sprite.sun");
		final FloatBuffer vdata = this.primitiveSun.vertex.lock();
		// Four vertices of seven floats each: a corner of the −1..1 square in the z = 0 plane,
		// then two identical 0..1 pairs where u rises with x and v rises as y falls. The strip
		// order (top-left, bottom-left, top-right, bottom-right) yields two triangles.
		vdata.put(new float[]{-1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, -1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f});
		this.primitiveSun.vertex.unlock();
		// The pick quad shares the sun geometry but is opaque and untextured, so the colour-id
		// written by pickSun comes through unchanged.
		this.primitiveSunPick.copyFrom(this.primitiveSun);
		this.primitiveSunPick.blendmode = Primitive.BlendMode.OPAQUE;
		this.primitiveSunPick.texture[0] = null;
		this.primitiveSunPick.statesort = 0;
		this.primitiveSunPick.twosided = true;
		for (int imoon = 0; imoon < 8; ++imoon) {
			this.primitiveMoon[imoon] = this.primitiveSun.clone();
			// Sort keys 10, 13, …, 31 give each moon its own state group after the sun's key of 4.
			this.primitiveMoon[imoon].statesort = 10 + imoon * 3;
			this.primitiveMoon[imoon].alphaval = 0.5f;
			// Texels with alpha at or below 0.5 are discarded, so the round moon shape cuts out of
			// the square quad.
			this.primitiveMoon[imoon].alphatest = Primitive.TestFunc.GREATER;
			this.primitiveMoon[imoon].blendmode = Primitive.BlendMode.ALPHABLEND;
			this.primitiveMoon[imoon].texture[0] = ResourceTextureLoader.getTexture("img.sprite.planet.normals.moon" + (imoon + 1));
			// Unit 0 dots the normal map with the primitive colour, which tick fills with a packed
			// light direction; unit 1 then multiplies in the moon's colour texture.
			this.primitiveMoon[imoon].texenv[0] = Primitive.TexEnv.DOT3;
			this.primitiveMoon[imoon].texture[1] = ResourceTextureLoader.getTexture("img.sprite.planet.moon" + (imoon + 1));
			this.primitiveMoon[imoon].texenv[1] = Primitive.TexEnv.MODULATE;
			this.primitiveMoon[imoon].nolight = true;
			this.primitiveMoon[imoon].nofog = false;
			this.primitiveMoonPick[imoon] = this.primitiveSunPick.clone();
			this.primitiveMoonPick[imoon].twosided = true;
			// Placeholder 1x1 texture; tick re-uploads it with the sky colour at the moon's
			// height.
			final PreProcessedTextureData data = new PreProcessedTextureData(new byte[]{-1, -1, -1, -1}, 1, 1, true);
			this.skyTextureMoon[imoon] = new RawTexture(GL11.glGenTextures(), data);
			TextureLoader.initTexture(this.skyTextureMoon[imoon], data, TextureLoader.Filter.NEAREST, false, false, false);
			this.modulateMoon[imoon] = new PostModulate(this.skyTextureMoon[imoon]);
		}
	}

	@Override
	public void execute(final Object arg) {
		// The job argument must be a Queue; anything else fails this cast.
		final Queue queue = (Queue) arg;
		Debugs.beginDebugTimer(queue.timeDebug);
		// Queue order: dome and stars, sun, halo, moons, optional rainbow, then clouds.
		this.renderSkydome(queue);
		this.renderSun(queue);
		this.renderSunHalo(queue);
		this.renderMoons(queue);
		final double sangle = this.sky.getSun().getAngle();
		// The rainbow shows only while the sun angle lies strictly inside 80–122 or 248–290 and
		// the temperature is above zero. An angle of 100 qualifies, 180 does not, and neither does
		// the boundary value 122.
		if (((80.0 < sangle && sangle < 122.0) || (248.0 < sangle && sangle < 290.0)) && Weather.getInstance().getTemperature() > 0.0f) {
			this.renderRainbow(queue);
		}
		if (this.sky.isDoom()) {
			this.renderBurningSky();
		}
		this.renderClouds(queue);
		Debugs.endDebugTimer(queue.timeDebug);
	}

	/**
	 * Sky colours are sampled once per vertex and stored in the buffer, so the dome only picks up
	 * a changed sky colour when this method is called again.
	 */
	public final void generateSkydome() {
		final FloatBuffer vdata = this.primitiveSkydome.vertex.lock();
		for (int y = 0; y < 29; ++y) {
			// Ring y spans polar angles from the +Y axis of y·100/16 to (y+1)·100/16 degrees. For
			// y = 0 that is 0 to 6.25 degrees; for the last ring, y = 28, it is 175 to 181.25
			// degrees, just past straight down.
			final float a1 = (y + 1.0f) / 16.0f;
			final float a2 = y / 16.0f;
			final float theta1 = (float) (a1 * 100.0f * 0.017453292519943295);
			final float theta2 = (float) (a2 * 100.0f * 0.017453292519943295);
			final float stheta1 = (float) Math.sin(theta1);
			final float ctheta1 = (float) Math.cos(theta1);
			final float stheta2 = (float) Math.sin(theta2);
			final float ctheta2 = (float) Math.cos(theta2);
			final float distance = 5.0f;
			// x runs to 16 inclusive, so phi reaches 360 degrees and the last pair repeats the
			// first, closing the seam.
			for (int x = 0; x <= 16; ++x) {
				final float phi1 = (float) ((x + 0) * 360.0f / 16.0f * 0.017453292519943295);
				final float x1 = (float) (Math.sin(phi1) * stheta1);
				final float y1 = ctheta1;
				final float z1 = (float) (Math.cos(phi1) * stheta1);
				final float x2 = (float) (Math.sin(phi1) * stheta2);
				final float y2 = ctheta2;
				final float z2 = (float) (Math.cos(phi1) * stheta2);
				// Each vertex takes the colour for its own polar angle, theta1 for the outer
				// vertex and theta2 for the inner one.
				this.sky.getSkyColor(this.skyColor, phi1, theta1, true);
				vdata.put(x1 * 5.0f);
				vdata.put(y1 * 5.0f);
				vdata.put(z1 * 5.0f);
				vdata.put(this.skyColor.r);
				vdata.put(this.skyColor.g);
				vdata.put(this.skyColor.b);
				vdata.put(1.0f);
				this.sky.getSkyColor(this.skyColor, phi1, theta2, true);
				vdata.put(x2 * 5.0f);
				vdata.put(y2 * 5.0f);
				vdata.put(z2 * 5.0f);
				vdata.put(this.skyColor.r);
				vdata.put(this.skyColor.g);
				vdata.put(this.skyColor.b);
				vdata.put(1.0f);
			}
		}
		this.primitiveSkydome.vertex.unlock();
	}

	private void renderSkydome(final Queue queue) {
		final Primitive primSkydome = queue.reservePrimitive();
		primSkydome.copyFrom(this.primitiveSkydome);
		queue.queue(primSkydome, null);
		// Stars are queued only while the sky's star value exceeds 0.25, and always in full white
		// so their baked grey brightness shows as is.
		if (this.sky.getStarColor() > 0.25f) {
			final Primitive primStarFixed = queue.reservePrimitive();
			primStarFixed.copyFrom(this.primitiveStarFixed);
			primStarFixed.r = 1.0f;
			primStarFixed.g = 1.0f;
			primStarFixed.b = 1.0f;
			queue.queue(primStarFixed, this.modelMatrixStars);
		}
	}

	/**
	 * Registers this renderer with each body, then draws the sun under id 99 and each moon under
	 * its index, so getPickedItem can map the id back.
	 */
	public void pick(final Queue queue) {
		this.sky.getSun().setSkyRenderer(this);
		ColorPicker.pushName(99);
		this.pickSun(queue);
		ColorPicker.popName();
		for (int moon = 0; moon < this.sky.getMoonCount(); ++moon) {
			this.sky.getMoon(moon).setSkyRenderer(this);
			ColorPicker.pushName(moon);
			this.pickMoon(queue, moon);
			ColorPicker.popName();
		}
	}

	private void renderBurningSky() {
	}

	/**
	 * Draws a centred quad with additive blending, tinted by the sun colour, using the rainbow
	 * matrix that tick builds from the sun's matrix.
	 */
	private void renderRainbow(final Queue queue) {
		final Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.texture[0] = ResourceTextureLoader.getTexture("img.sprite.rainbow");
		p.texenv[0] = Primitive.TexEnv.MODULATE;
		float str = Weather.getInstance().rain;
		// Opacity follows the rain amount but is capped at 0.25; rain of 0.8, for example, gives
		// alpha 0.25.
		if (str > 0.25f) {
			str = 0.25f;
		}
		this.sky.getSunColor(this.sunColor, false);
		p.setColor(this.sunColor.r, this.sunColor.g, this.sunColor.b, str);
		p.vertex = Primitive.staticVertexSquareCentered2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		p.blendmode = Primitive.BlendMode.ALPHAADD;
		queue.queue(p, this.modelMatrixRainbow);
	}

	/**
	 * Fixed white glare quad at alpha 0.3, placed by the halo matrix from tick.
	 */
	private void renderSunHalo(final Queue queue) {
		final Primitive p = queue.reservePrimitive();
		p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);
		p.texture[0] = ResourceTextureLoader.getTexture("img.sprite.sunglare");
		p.setColor(1.0f, 1.0f, 1.0f, 0.3f);
		p.vertex = Primitive.staticVertexSquareCentered2D;
		p.type = Primitive.Type.TRIANGLESTRIP;
		p.num = 2;
		queue.queue(p, this.modelMatrixSunHalo);
	}

	/**
	 * Places the sprite along the sun direction at the given distance and turns its +Z normal to
	 * face that direction.
	 */
	private void calculateSunRenderTransform(final Planet sun, final Transform tform, final float distance) {
		// The sun vector's axes are reordered to (x, −z, y) for render space; vecSun repeats that
		// mapping so the rotation matches the translation.
		tform.translation.set(sun.getVector().getX() * distance, -sun.getVector().getZ() * distance, sun.getVector().getY() * distance);
		this.vecSun.set(sun.getVector().getX(), -sun.getVector().getZ(), sun.getVector().getY());
		Vector3f.UNIT_Z.cross(this.vecSun, this.vecSunRes);
		this.vecSunRes.normalizeLocal();
		final float cosval = Vector3f.UNIT_Z.dot(this.vecSun);
		// The cross product with +Z vanishes when the direction is nearly parallel to it. Below
		// −0.99 a fixed half turn about X is used instead, and above 0.99 no turn at all. For
		// (0,1,0) the cosine is 0, the axis is (−1,0,0) and the angle is 90 degrees, which carries
		// +Z onto +Y.
		if (cosval < -0.99f) {
			tform.rotation.fromAngles(3.1415927f, 0.0f, 0.0f);
		} else if (cosval < 0.99f) {
			final float angle = (float) Math.acos(cosval);
			tform.rotation.fromAxisAngle(this.vecSunRes, angle);
		} else {
			tform.rotation.identity();
		}
	}

	/**
	 * Like the sun version, but the moon's position is first turned by the sun's sky rotation, so
	 * moons move with the sky.
	 */
	private void calculatePlanetRenderTransform(final Planet sun, final Planet planet, final Transform tform, final float distance) {
		this.rotPlanet.identity();
		// With the flag set, rotPlanet stays identity and the moon sits exactly at its own vector.
		if (!planet.getDontUpdateAngle()) {
			this.rotPlanet.fromAngles(0.0f, (float) (sun.rotationAngle1 * 0.017453292519943295), 0.0f);
			this.rotPlanetSec.fromAngles((float) (-sun.angle * 0.017453292519943295), 0.0f, 0.0f);
			this.rotPlanet.mult(this.rotPlanetSec);
			this.rotPlanetSec.fromAngles(0.0f, (float) (sun.rotationAngle2 * 0.017453292519943295), 0.0f);
			this.rotPlanet.mult(this.rotPlanetSec);
		}
		this.vecPlanet.set(planet.getVector().getX() * distance, -planet.getVector().getZ() * distance, planet.getVector().getY() * distance);
		// The rotated position becomes the translation; its normalised copy then drives the facing
		// rotation.
		this.rotPlanet.rotate(this.vecPlanet, tform.translation);
		this.vecPlanet.set(tform.translation).normalizeLocal();
		Vector3f.UNIT_Z.cross(this.vecPlanet, this.vecPlanetRes);
		this.vecPlanetRes.normalizeLocal();
		final float cosval = Vector3f.UNIT_Z.dot(this.vecPlanet);
		if (cosval < -0.99f) {
			tform.rotation.fromAngles(3.1415927f, 0.0f, 0.0f);
		} else if (cosval < 0.99f) {
			final float angle = (float) Math.acos(cosval);
			tform.rotation.fromAxisAngle(this.vecPlanetRes, angle);
		} else {
			tform.rotation.identity();
		}
	}

	private void renderSun(final Queue queue) {
		final Primitive primSun = queue.reservePrimitive();
		primSun.copyFrom(this.primitiveSun);
		queue.queue(primSun, this.modelMatrixSun);
	}

	/**
	 * Draws with whatever colour the ColorPicker holds, so it must run between the pushName and
	 * popName in pick.
	 */
	void pickSun(final Queue queue) {
		final Primitive primSun = queue.reservePrimitive();
		primSun.copyFrom(this.primitiveSunPick);
		primSun.setColor(ColorPicker.colorCurrent());
		queue.queue(primSun, this.modelMatrixSunPick);
	}

	void pickMoon(final Queue queue, final int moon) {
		final Primitive primMoon = queue.reservePrimitive();
		primMoon.copyFrom(this.primitiveMoonPick[moon]);
		primMoon.setColor(ColorPicker.colorCurrent());
		queue.queue(primMoon, this.modelMatrixPlanetPick[moon]);
	}

	private void renderMoons(final Queue queue) {
		// Capped at eight because only eight moon primitives and matrices exist.
		for (int moon = 0; moon < this.sky.getMoonCount() && moon < 8; ++moon) {
			final Primitive primMoon = queue.reservePrimitive();
			primMoon.copyFrom(this.primitiveMoon[moon]);
			queue.queue(primMoon, this.modelMatrixPlanet[moon]);
		}
	}

	public void renderGlare() {
	}

	public void postRender(final boolean isReflection) {
	}

	/**
	 * Order matters: the sun transforms come first because the moon lighting reads transformSun.
	 * Render and pick matrices use different distances but the same apparent size: the sun drawn
	 * at 3 with scale 0.3 covers the same angle as at 10 with scale 1.
	 */
	public void tick() {
		this.cloudRenderer.tick();
		if (!this.sky.isDoom()) {
			for (int i = 0; i < this.flames.length; ++i) {
				this.flames[i].init();
			}
		} else {
			for (int i = 0; i < this.flames.length; ++i) {
				this.flames[i].tick();
			}
		}
		this.calculateSunRenderTransform(this.sky.getSun(), this.transformSun, 3.0f);
		this.modelMatrixSun.fromTransformAndScale(this.transformSun, this.sky.getSun().getSize() * 0.3f);
		this.calculateSunRenderTransform(this.sky.getSun(), this.transform, 10.0f);
		this.modelMatrixSunPick.fromTransformAndScale(this.transform, this.sky.getSun().getSize());
		for (int moon = 0; moon < this.sky.getMoonCount() && moon < 8; ++moon) {
			final Planet planet = this.sky.getMoon(moon);
			if (this.transformPlanet[moon] == null) {
				this.transformPlanet[moon] = new Transform();
			}
			// At distance 7 the scale is size × 0.7, matching the pick copy at 10 with scale size,
			// since 0.7 / 7 = 1 / 10.
			final float distance = 7.0f;
			this.calculatePlanetRenderTransform(this.sky.getSun(), planet, this.transformPlanet[moon], distance);
			if (this.modelMatrixPlanet[moon] == null) {
				this.modelMatrixPlanet[moon] = new Matrix();
			}
			this.modelMatrixPlanet[moon].fromTransformAndScale(this.transformPlanet[moon], planet.getSize() * (distance / 10.0f));
			this.calculatePlanetRenderTransform(this.sky.getSun(), planet, this.transform, 10.0f);
			if (this.modelMatrixPlanetPick[moon] == null) {
				this.modelMatrixPlanetPick[moon] = new Matrix();
			}
			this.modelMatrixPlanetPick[moon].fromTransformAndScale(this.transform, planet.getSize());
			// The moon's own RGB becomes the constant colour PostModulate multiplies in on texture
			// unit 2.
			this.modulateMoon[moon].setColor(planet.getR(), planet.getG(), planet.getB(), 1.0f);
			this.vecTick.set(this.transformPlanet[moon].translation).normalizeLocal();
			// Converts height to the dome's polar angle from +Y: y = 1 gives 0, y = 0 gives π/2,
			// matching generateSkydome's theta.
			final float theta = (float) (1.5707963267948966 - Math.asin(this.vecTick.y));
			final Color color = new Color();
			this.sky.getSkyColor(color, 0.0f, theta, true);
			// Re-uploads the moon's 1x1 texture every tick with the sky colour at its height, for
			// PostModulate to add behind the moon.
			final PreProcessedTextureData data = new PreProcessedTextureData(new byte[]{(byte) (color.r * 255.0f), (byte) (color.g * 255.0f), (byte) (color.b * 255.0f), -1}, 1, 1, true);
			TextureLoader.initTexture(this.skyTextureMoon[moon], data, TextureLoader.Filter.NEAREST, false, false, false);
			// Direction towards the sun in the moon's local space, packed into the colour for DOT3 shading.
			this.vecMoonRender.set(this.transformPlanet[moon].translation).normalizeLocal();
			// The sun position at distance 10 minus the moon's unit direction gives a direction
			// from the moon towards the sun.
			this.vecMoonRenderSec.set(this.transformSun.translation).normalizeLocal().multLocal(10.0f);
			final float x = this.vecMoonRenderSec.x - this.vecMoonRender.x;
			final float y = this.vecMoonRenderSec.y - this.vecMoonRender.y;
			final float z = this.vecMoonRenderSec.z - this.vecMoonRender.z;
			this.vecMoonRender.set(x, y, z).normalizeLocal();
			this.rotMoonRender.set(this.transformPlanet[moon].rotation);
			// The conjugate undoes the moon sprite's rotation, which takes the world vector into
			// the sprite's own frame.
			this.rotMoonRender.conjugate();
			this.rotMoonRender.rotate(this.vecMoonRender, this.vecMoonRenderSec);
			// Each component is mapped from −1..1 into 0..1 as c·0.5 + 0.5, with z negated first;
			// a local vector (0,0,−1) becomes (0.5, 0.5, 1.0).
			this.primitiveMoon[moon].setColor(this.vecMoonRenderSec.x * 0.5f + 0.5f, this.vecMoonRenderSec.y * 0.5f + 0.5f, -this.vecMoonRenderSec.z * 0.5f + 0.5f, 1.0f);
			this.primitiveMoon[moon].custom = this.modulateMoon[moon];
		}
		float rainbowScale = 20.0f;
		// The rainbow matrix is the sun's matrix with a half turn about X applied in front, then
		// scaled by 20.
		this.modelMatrixModifier.fromTranslationRotation(0.0f, 0.0f, 0.0f, 3.1415927f, 0.0f, 0.0f);
		Matrix.mult(this.modelMatrixModifier, this.modelMatrixSun, this.modelMatrixRainbow);
		this.modelMatrixRainbow.scale(rainbowScale);
		// The star field turns with the sun angle in degrees, converted to radians here.
		this.modelMatrixStars.fromRotation((float) Math.toRadians(this.sky.getSun().angle), 0.0f, 0.0f);
		float haloScale = 11.0f;
		// The halo is the sun's own matrix scaled by 11 on every axis, so it stays centred on the
		// sun sprite.
		this.modelMatrixModifier.fromTranslationAndNonUniformScale(0.0f, 0.0f, 0.0f, 11.0f, 11.0f, 11.0f);
		Matrix.mult(this.modelMatrixSun, this.modelMatrixModifier, this.modelMatrixSunHalo);
	}

	public void renderClouds(final Queue queue) {
		this.cloudRenderer.render(queue);
	}

	/**
	 * Id 99 is reserved for the sun in pick; every other id is taken as a moon index.
	 */
	public PickableUnit getPickedItem(final int id) {
		if (id == 99) {
			return this.sky.getSun();
		}
		return this.sky.getMoon(id);
	}

	public CloudRenderer getCloudRenderer() {
		return this.cloudRenderer;
	}

	/**
	 * Modulates a moon by its tint on texture unit 2 and by the sky colour behind it on texture unit 3.
	 */
	private class PostModulate implements Primitive.CustomPrimitive {
		/**
		 * 1x1 texture owned by SkyRenderer and rewritten by tick with the sky colour behind the
		 * moon.
		 */
		private final RawTexture skyTexture;
		/**
		 * Four floats read by glTexEnv as the constant colour on unit 2.
		 */
		private final FloatBuffer colorBuffer;

		PostModulate(final RawTexture skyTexture) {
			this.colorBuffer = BufferUtil.newFloatBuffer(4);
			this.skyTexture = skyTexture;
		}

		/**
		 * The rewind puts the position back at 0, so the next setColor overwrites from the start
		 * and glTexEnv reads all four values.
		 */
		void setColor(final float r, final float g, final float b, final float a) {
			this.colorBuffer.put(r);
			this.colorBuffer.put(g);
			this.colorBuffer.put(b);
			this.colorBuffer.put(a);
			this.colorBuffer.rewind();
		}

		@Override
		public void preRender(final Primitive primitive) {
			// Extends the moon's two texture stages: unit 2 binds the built-in white texture and
			// multiplies the result so far by the constant tint, then unit 3 adds the sky colour
			// texture. Unit 0 is made active again before returning so later state changes land
			// where the renderer expects.
			GL13.glActiveTexture(GL13.GL_TEXTURE2);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, BuiltinTexture.getWhite().getId());
			GL11.glTexEnv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_COLOR, this.colorBuffer);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL13.GL_COMBINE);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, GL11.GL_MODULATE);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, GL11.GL_MODULATE);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE0_RGB, GL13.GL_CONSTANT);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, GL11.GL_SRC_COLOR);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_SOURCE1_RGB, GL13.GL_PREVIOUS);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, GL11.GL_SRC_COLOR);
			GL13.glActiveTexture(GL13.GL_TEXTURE3);
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.skyTexture.getId());
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_ADD);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
		}

		@Override
		public void postRender(final Primitive primitive) {
			// Undoes preRender by unbinding and disabling units 2 and 3 and putting their mode
			// back to MODULATE; without it, later primitives would still be tinted and have sky
			// colour added.
			GL13.glActiveTexture(GL13.GL_TEXTURE2);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			GL13.glActiveTexture(GL13.GL_TEXTURE3);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
			GL11.glDisable(GL11.GL_TEXTURE_2D);
			GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
			GL13.glActiveTexture(GL13.GL_TEXTURE0);
		}
	}
}
