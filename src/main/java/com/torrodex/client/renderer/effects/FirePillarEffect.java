/*
 * A pillar of fire at one point that also serves as a light source. On its first tick it releases
 * a burst of particles around the point. While it loops it marks its tile as lava through a
 * temporary tile type, in the surface buffer for layer 0 and the cave buffer otherwise. Once
 * looping is off, the next tick clears that type and returns false so the pillar is removed.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.FirePillarParticle;
import com.torrodex.client.timing.IFloat;
import com.torrodex.mesh.Tiles;

import java.util.Random;

import org.lwjgl.util.vector.Vector4f;

public class FirePillarEffect extends Effect implements LightSource {
    private static Random random = new Random();

    private final float x;
    private final float y;
    private final float h;
    private final int tileX;
    private final int tileY;
    /**
     * Copied into each particle's intensity field.
     */
    private final int effectIntensity;
    private boolean loop;
    /**
     * Makes the particle burst happen only on the first tick.
     */
    private boolean once;

    private final IFloat color;
    private final Color lightColor = new Color();
    private final Vector4f lightPosition = new Vector4f();

    /**
     * Tiles come from truncating the position and dividing by 4, so x = 42.7 gives tile 10.
     */
    public FirePillarEffect(World world, float x, float y, float h, int layer, int effectIntensity, boolean loop) {
        super(world);

        this.x = x;
        this.y = y;
        this.h = h;
        this.effectIntensity = effectIntensity;
        this.loop = loop;
        this.tileX = ((int)x) / 4;
        this.tileY = ((int)y) / 4;

        this.color = new IFloat(0.7f);
        this.once = true;

        this.setLayer(layer);

        if (layer == 0) {
            if (loop) {
                world.getNearTerrainBuffer().putTempType(this.tileX, this.tileY, Tiles.Tile.TILE_LAVA.id);
                world.getNearTerrainBuffer().tileChanged(this.tileX, this.tileY);
            }
        } else {
            if (loop) {
                world.getCaveBuffer().putTempType(this.tileX, this.tileY, Tiles.Tile.TILE_LAVA.id);
                world.getCaveBuffer().setTempTypesChanged(this.tileX, this.tileY, true);
            }
        }
    }

    public FirePillarEffect(World world, int tileX, int tileY, int layer, int effectIntensity, boolean loop,
            int heightOffset) {
        super(world);

        this.tileX = tileX;
        this.tileY = tileY;
        // The position is the tile's centre: tile 10 gives 10 * 4 + 2 = 42.
        this.x = tileX * 4 + 2;
        this.y = tileY * 4 + 2;
        this.effectIntensity = effectIntensity;
        this.loop = loop;

        this.color = new IFloat(0.7f);
        this.once = true;

        this.setLayer(layer);

        if (layer == 0) {
            // On the surface a positive heightOffset gives the height in tenths, so 25 gives 2.5,
            // otherwise the terrain height is used; in caves the offset is ignored and the
            // adjusted floor is used.
            if (heightOffset > 0) {
                this.h = (heightOffset) / 10.0f;
            } else {
                this.h = world.getNearTerrainBuffer().getHeight(tileX, tileY);
            }
            if (loop) {
                world.getNearTerrainBuffer().putTempType(this.tileX, this.tileY, Tiles.Tile.TILE_LAVA.id);
                world.getNearTerrainBuffer().tileChanged(this.tileX, this.tileY);
            }
        } else {
            this.h = world.getCaveBuffer().getAdjustedFloor(tileX, tileY);
            if (loop) {
                world.getCaveBuffer().putTempType(this.tileX, this.tileY, Tiles.Tile.TILE_LAVA.id);
                world.getCaveBuffer().setTempTypesChanged(this.tileX, this.tileY, true);
            }
        }
    }

    @Override
    public boolean gameTick() {
        super.gameTick();

        if (this.once) {
            this.once = false;

            if (Options.useAlphaParticles.value()) {
                // The 1000 particles start on a radius-1 circle around the centre, the angle
                // stepping 0.3 radians per index, so the ring repeats about every 21 particles.
                for (int i = 0; i < 1000; i++) {
                    FirePillarParticle firePillarParticle = new FirePillarParticle(this.getWorld(),
                            this.x + (float)Math.sin(0.3f * i), this.y + (float)Math.cos(0.3f * i), this.h, 10,
                            FirePillarEffect.random, 1);
                    firePillarParticle.intensity = this.effectIntensity;
                    firePillarParticle.initialize(this.x, this.y, this.h, i, 1.5f);
                    this.getWorld().getWorldRenderer().addParticle(firePillarParticle);
                }
            }
        }

        // The light position is set only here, so until the first tick it reads as all zeros.
        this.lightPosition.x = this.x;
        this.lightPosition.y = this.y;
        this.lightPosition.z = this.h;
        this.lightPosition.w = 1.0f;

        // A pillar built with loop false lives one tick: it bursts, resets the tile's temporary
        // type to -1 and ends in that same tick.
        if (!this.loop) {

            if (this.getLayer() == 0) {
                this.getWorld().getNearTerrainBuffer().putTempType(this.tileX, this.tileY, (byte)-1);
                this.getWorld().getNearTerrainBuffer().tileChanged(this.tileX, this.tileY);
            } else {
                this.getWorld().getCaveBuffer().putTempType(this.tileX, this.tileY, (byte)-1);
                this.getWorld().getCaveBuffer().setTempTypesChanged(this.tileX, this.tileY, true);
            }
            return false;
        }
        return true;
    }

    /**
     * Turning looping off ends the pillar on its next tick, which also restores the tile.
     */
    public void setLooping(boolean aLoop) {
        this.loop = aLoop;
    }

    @Override
    public Color getLightColor(float alpha) {
        // color is never set after construction, so the tint stays at 0.7 times 1, 0.9 and 0.8,
        // that is 0.7, 0.63 and 0.56.
        float c = this.color.getValue(alpha);
        this.lightColor.r = c * 1.0f;
        this.lightColor.g = c * 0.9f;
        this.lightColor.b = c * 0.8f;
        this.lightColor.a = 1.0f;
        return this.lightColor;
    }

    @Override
    public Vector4f getLightPosition(float alpha) {
        return this.lightPosition;
    }

    @Override
    public float getLightSize(float alpha) {
        // Fixed light size, independent of effectIntensity.
        return 50.0f;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public int getLightModifier(float alpha) {
        return 0;
    }
}
