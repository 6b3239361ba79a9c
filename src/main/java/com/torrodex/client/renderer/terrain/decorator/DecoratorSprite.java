/*
 * Holds one decoration sprite: a ground segment from (x0, y0) to (x1, y1), a height, a colour, a
 * rectangle of a texture atlas with a flip flag and a subdivision count, plus ground heights and
 * normals at both ends that compile samples from the world's near terrain buffer. Decorators fill
 * a sprite through the setters and then call compile, which reads the position and subdivision, so
 * those must be set first. compareTo orders sprites by the stored distance, farther ones first.
 */
package com.torrodex.client.renderer.terrain.decorator;

import com.torrodex.client.game.World;

public final class DecoratorSprite implements Comparable<DecoratorSprite> {
    private float x0;
    private float y0;
    private float x1;
    private float y1;
    private float xCenter;
    private float yCenter;
    private float spriteHeight;
    private float groundHeight0;
    private float groundHeight1;
    private float r;
    private float g;
    private float b;
    private float uTexOffs;
    private float vTexOffs;
    private float uSize;
    private float vSize;
    private boolean flipped;
    /**
     * Filled by compile; the getters hand out these arrays themselves, so writing through a
     * returned array changes the sprite.
     */
    private float[] groundNormal0 = new float[3];
    private float[] groundNormal1 = new float[3];
    private float distance;
    private int subdivision;

    public float getX0() {
        return x0;
    }

    public float getY0() {
        return y0;
    }

    public float getX1() {
        return x1;
    }

    public float getY1() {
        return y1;
    }

    float getXCenter() {
        return xCenter;
    }

    float getYCenter() {
        return yCenter;
    }

    public void setPosition(final float x0, final float y0, final float x1, final float y1) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
    }

    float getSpriteHeight() {
        return spriteHeight;
    }

    public void setSpriteHeight(final float height) {
        this.spriteHeight = height;
    }

    float getR() {
        return r;
    }

    float getG() {
        return g;
    }

    float getB() {
        return b;
    }

    public void setColor(final float r, final float g, final float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    float getGroundHeight0() {
        return groundHeight0;
    }

    float getGroundHeight1() {
        return groundHeight1;
    }

    float[] getGroundNormal0() {
        return groundNormal0;
    }

    float[] getGroundNormal1() {
        return groundNormal1;
    }

    float getUTexOffs() {
        return uTexOffs;
    }

    float getVTexOffs() {
        return vTexOffs;
    }

    float getUSize() {
        return uSize;
    }

    float getVSize() {
        return vSize;
    }

    boolean getFlipped() {
        return this.flipped;
    }

    public void setFlipped(final boolean isFlipped) {
        this.flipped = isFlipped;
    }

    public void setTexCoords(final float u0, final float v0, final float uSize, final float vSize) {
        this.uTexOffs = u0;
        this.vTexOffs = v0;
        this.uSize = uSize;
        this.vSize = vSize;
    }

    public void setSubdivision(final int subdiv) {
        this.subdivision = subdiv;
    }

    public int getSubdivision() {
        return this.subdivision;
    }

    /**
     * Derives the midpoint and the interpolated ground height under each endpoint; after moving a
     * sprite it must be compiled again, as no setter refreshes these values.
     */
    public void compile(final World world) {
        xCenter = (x0 + x1) * 0.5f;
        yCenter = (y0 + y1) * 0.5f;
        groundHeight0 = world.getNearTerrainBuffer().getInterpolatedHeight(x0, y0);
        groundHeight1 = world.getNearTerrainBuffer().getInterpolatedHeight(x1, y1);

        // Sampled terrain normals are used only with shaders on and a subdivision of 0 or 1; any
        // other case gets the straight-up (0, 0, 1) at both ends.
        if (DecorationChunk.useShaders() && subdivision <= 1) {
            world.getNearTerrainBuffer().getNormal(x0, y0, groundNormal0);
            world.getNearTerrainBuffer().getNormal(x1, y1, groundNormal1);
        } else {
            // Default, straight up normal
            groundNormal0[0] = groundNormal1[0] = 0.0f;
            groundNormal0[1] = groundNormal1[1] = 0.0f;
            groundNormal0[2] = groundNormal1[2] = 1.0f;
        }
    }

    public final void setDistance(final float distance) {
        this.distance = distance;
    }

    public final float getDistance() {
        return distance;
    }

    /**
     * Sorting with this puts the largest distance first; equal distances, and comparisons
     * involving NaN, return 0.
     */
    @Override
    public int compareTo(final DecoratorSprite s) {
        if (distance > s.distance) {
            return -1; // reverse order
        }
        if (distance < s.distance) {
            return 1;
        }
        return 0;
    }
}
