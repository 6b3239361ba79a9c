/*
 * Draws a tall red beam at a rift spawn point, built from seven vertical textured quads that cross
 * at the beam's axis, together with a custom particle effect named "spawneffect" placed at the
 * beam's top. gameTick advances a tick counter that scrolls the beam's textures and sets a pulsing
 * brightness. That brightness widens the quads and grows the light radius. As a LightSource, the
 * effect reports a red light that circles the base. gameTick always returns true, so the effect
 * never ends by itself; removed and delete release the particle effect and the vertex buffer.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.timing.IFloat;

import java.nio.FloatBuffer;

import org.lwjgl.util.vector.Vector4f;

public class RiftSpawnEffect extends Effect implements LightSource {
    private CustomParticleEffect particleEffect;

    private final float xPosition;
    private final float yPosition;
    private final float hPosition;
    /**
     * Top of the beam, 2000 units above the base. The particle effect is also placed here.
     */
    private final float height;

    private final float r;
    private final float g;
    private final float b;
    private final Color lightColor;
    private final Vector4f lightPosition;
    /**
     * Pulse value, set once per tick in gameTick and read in renderBeam and getLightSize. It stays
     * within 1 to 4.
     */
    private final IFloat brightness;
    /**
     * Ticks since creation. renderBeam adds the frame's ch to it so the textures scroll smoothly
     * between ticks.
     */
    private float beamTime;
    private final VertexBuffer vbo;

    public RiftSpawnEffect(World world, float x, float y, float h) {
        super(world);

        this.xPosition = x;
        this.yPosition = y;
		this.hPosition = h;
		this.height = h + 2000f;
		this.beamTime = 0f;
        this.r = 1f;
        this.g = 0f;
        this.b = 0f;
        this.brightness = new IFloat(0f);
        this.lightColor = new Color(this.r, this.g, this.b, 1f);
        this.lightPosition = new Vector4f(x, y, h, 1f);

        // The 40 matches the vertex count renderBeam writes: 5 each for the first and last of the
        // seven quads, and 6 each for the five in between.
        this.vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, 40, true, false, false, true, false, 2, 2, true, false);
		this.initializeParticleEffect();
    }

    private void initializeParticleEffect(){
        final String effectName = "spawneffect";
            // If no effect of this name is listed, particleEffect stays null and the beam is drawn
            // without particles; removed checks for that.
            final CustomParticleEffectInfo effectInfo = CustomParticleEffectXml.getCustomParticleList().get(effectName);
            if (effectInfo != null){
                particleEffect = new CustomParticleEffect(world, effectName, "");
                // These two entries hold the particle color at the beam's red just after birth and
                // just before maximum life, using the listed start and end alpha. They are
                // appended to the info's own color-change list, and that list is then passed to
                // initialize.
                effectInfo.getColorChanges().add(new CustomParticleEffectInfo.TimedColorChange(0.01f, this.r, this.g, this.b, effectInfo.getStartA()));
                effectInfo.getColorChanges().add(new CustomParticleEffectInfo.TimedColorChange(effectInfo.getMaxLife() - 0.01f, this.r, this.g, this.b, effectInfo.getEndA()));
		// The argument order is x, height, y, so the emitter sits at the top of the beam.
		particleEffect.setPosition(this.xPosition, this.height, this.yPosition);
            	particleEffect.initialize(effectInfo.isLocal(),
            	effectInfo.getTextureName(),
            	effectInfo.getAnimateTexture(),
            	effectInfo.getTotalParticles(),
            	effectInfo.getTimeToAddparticles(),
            	effectInfo.getEndTime(),
            	effectInfo.getMinNumberOfParticles(),
            	effectInfo.getMaxNumberOfParticles(),
            	effectInfo.getxPosition(),
            	effectInfo.getyPosition(),
            	effectInfo.getzPosition(),
            	effectInfo.getStartRotation(),
            	effectInfo.getMinStartSize(),
            	effectInfo.getMaxStartSize(),
            	effectInfo.getMinEndSize(),
            	effectInfo.getMaxEndSize(),
            	effectInfo.getMinLife(),
            	effectInfo.getMaxLife(),
            	effectInfo.getMinForceX(),
            	effectInfo.getMaxForceX(),
            	effectInfo.getMinForceY(),
            	effectInfo.getMaxForceY(),
            	effectInfo.getMinForceZ(),
            	effectInfo.getMaxForceZ(),
            	effectInfo.getMinForceRotation(),
            	effectInfo.getMaxForceRotation(),
            	effectInfo.getMinGravityX(),
            	effectInfo.getMaxGravityX(),
            	effectInfo.getMinGravityY(),
            	effectInfo.getMaxGravityY(),
            	effectInfo.getMinGravityZ(),
            	effectInfo.getMaxGravityZ(),
            	this.r, this.g, this.b,
            	effectInfo.getStartA(),
            	this.r, this.g, this.b,
            	effectInfo.getEndA(),
            	effectInfo.getBlendMode(),
            	effectInfo.isSunLight(),
            	null,
            	0,
            	0f,
            	effectInfo.getScaleParticleAfterRenderable(),
            	effectInfo.getFullTexture(),
            	effectInfo.getColorChanges(),
            	effectInfo.getSizeChanges()
            	);
		// The particle effect creation should be done somehwere else as we have multiple beams hat can call this
        world.getWorldRenderer().getEffectRenderer().addEffect(particleEffect);
            }
    }
    @Override
    public void delete() {
		if (this.vbo != null)
		    this.vbo.delete();
    }

    @Override
    public void render(Queue queue, float ch) {
        // Only x and y are shifted by the render origin; the heights stay in world units.
        this.renderBeam(queue, ch, this.xPosition - this.world.getRenderOriginX(), this.yPosition - this.world.getRenderOriginY());
    }

    private void renderBeam(Queue queue, float ch, float endX, float endY) {
		FloatBuffer vertex = this.vbo.lock();
        // Each pass draws one quad between opposite points of a circle of radius s. That quad is a
        // vertical plane through the axis, turned i/7 of a full turn, so seen from above the seven
        // planes form a star.
        for (int i = 0; i < 7; ++i) {
            // With brightness between 1 and 4, s runs from 3 to 9, so each quad is 6 to 18 units
            // wide.
            float s = this.brightness.getValue(ch) * 2.0F + 1.0F;
            float x = (float) Math.sin((double) i / 7.0D * 3.141592653589793D * 2.0D) * s;
            float y = (float) Math.cos((double) i / 7.0D * 3.141592653589793D * 2.0D) * s;
            // The texture offsets scroll over time: the first set by 1/28 per tick, the second,
            // faster one by 1/8 per tick. The i/7 term staggers the quads.
            float vo = -((float) i / 7.0F - (this.beamTime + ch) / 28.0F);
            float uo2 = 0f;
            float vo2 = -((float) i / 7.0F - (this.beamTime + ch) / 8.0F);
			// Each vertex is 11 floats: position, RGBA color, and a u,v pair for each of the two
			// texture units. This repeated first vertex, and the repeated last vertex when i < 6,
			// make degenerate triangles that join the seven quads into one strip.
			if (i > 0) {
				vertex.put(endX + x);
				vertex.put(this.hPosition);
				vertex.put(endY + y);
				vertex.put(this.r);
                vertex.put(this.g);
				vertex.put(this.b);
				vertex.put(1F);
				vertex.put(0F);
				vertex.put(0f + vo);
				vertex.put(0F);
				vertex.put(0 + vo2);
            }

				vertex.put(endX + x);
				vertex.put(this.hPosition);
				vertex.put(endY + y);
				vertex.put(this.r);
				vertex.put(this.g);
				vertex.put(this.b);
				vertex.put(1F);
				vertex.put(0F);
				vertex.put(0f + vo);
				vertex.put(0F);
				vertex.put(0 + vo2);

				vertex.put(endX + x);
				vertex.put(height);
				vertex.put(endY + y);
				vertex.put(this.r);
				vertex.put(this.g);
				vertex.put(this.b);
				vertex.put(1F);
				vertex.put(0F);
				// Across the 2000-unit height, the first texture's v spans 50 and the second
				// texture's v spans 700.
				vertex.put(50f + vo);
				vertex.put(0F);
				vertex.put(700f + vo2);

            vertex.put(endX - x);
            vertex.put(this.hPosition);
            vertex.put(endY - y);
            vertex.put(this.r);
            vertex.put(this.g);
            vertex.put(this.b);
            vertex.put(1F);
            vertex.put(1F);
            vertex.put(0F + vo);
            vertex.put(2F);
            vertex.put(0 + vo2);

            vertex.put(endX - x);
            vertex.put(height);
            vertex.put(endY - y);
            vertex.put(this.r);
            vertex.put(this.g);
            vertex.put(this.b);
            vertex.put(1F);
            vertex.put(1F);
            vertex.put(50F + vo);
            vertex.put(2F);
            vertex.put(700f + vo2);
     		if (i < 6) {
      			vertex.put(endX - x);
				vertex.put(height);
				vertex.put(endY - y);
				vertex.put(this.r);
				vertex.put(this.g);
				vertex.put(this.b);
				vertex.put(1F);
				vertex.put(1F);
				vertex.put(50F + vo);
				vertex.put(2F);
				vertex.put(700f + vo2);
            }
        }
		vbo.unlock();
        Primitive p = queue.reservePrimitive();
        p.copyStateFrom(RenderState.RENDERSTATE_ALPHABLEND);

        p.blendmode = Primitive.BlendMode.ADD;
        p.texture[0] = ResourceTextureLoader.getTexture("img.texture.plasma.shape");
        p.texture[1] = ResourceTextureLoader.getTexture("img.texture.plasma.noise");
        p.texenv[0] = Primitive.TexEnv.MODULATE;
        p.texenv[1] = Primitive.TexEnv.MODULATE;
        p.type = Primitive.Type.TRIANGLESTRIP;
        p.twosided = true;
        p.nolight = true;
        p.nofog = true;
        p.vertex = vbo;
        p.index = null;
        // A strip of 40 vertices yields 38 triangles, degenerate ones included.
        p.num = vbo.getNumVertex() - 2;
        queue.queue(p, null);
    }

    @Override
    public boolean gameTick() {
		this.beamTime += 1f;
		// Two slow sine waves of different periods sum to between -1.5 and 1.5, so brightness
		// pulses between 1 and 4.
		this.brightness.setValue((float) (Math.sin(this.beamTime / 54.4242F) + Math.sin(this.beamTime / 29.432F) * 0.5D) + 2.5F);
		float t = this.world.getSecondsPlayed() / 2f;
        // The light circles the base at radius 2, one lap every 4*pi (about 12.6) seconds played.
        // It also bobs between h and h+10 with a period of about 31.4 seconds.
        this.lightPosition.x = this.xPosition + (float) Math.sin(t) * 2f;
        this.lightPosition.y = this.yPosition + (float) Math.cos(t) * 2f;
        this.lightPosition.z = this.hPosition + (float) Math.sin(this.world.getSecondsPlayed() / 5f) * 5f + 5f;

        return true;
    }

    @Override
    public void removed() {
		if (this.particleEffect != null)
			this.particleEffect.removeEffectInNextGameTick();
    }

    @Override
    public Color getLightColor(float t) {
        return this.lightColor;
    }

    @Override
    public Vector4f getLightPosition(float t) {
        return this.lightPosition;
    }

    @Override
    public float getLightSize(float t) {
        // Uses the same width factor as renderBeam, so the radius runs from 75 to 225 as the beam
        // pulses.
        float s = this.brightness.getValue(t) * 2.0F + 1.0F;
        return s * 25.0F;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public int getLightModifier(float t) {
        return 0;
    }
}
