/*
 * Simulates a gusty wind field on a 16 by 16 grid of nodes that wraps at its edges, driven by the
 * xWind and yWind of the shared Weather instance. tick runs on each call. On every third call it
 * spreads wind between neighbouring nodes, adds random gusts and advances each node one step. On
 * every call it refreshes each node's values with the fraction of the interval elapsed. Each node
 * also keeps a damped oscillation, fed by its wind acceleration, that getTreePow exposes.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.timing.IFloat;

import java.util.Random;

public final class Winds {
    private final Random random = new Random();
    private float ambientWindPower = 0.0f;
    private final WindNode[][] nodes = new WindNode[16][16];
    /**
     * A gust vector shared by all nodes: each node's randomWind uses the one left by the previous
     * node and then draws a new one, so gusts chain along the loop order.
     */
    private float xwAt;
    private float ywAt;
    private int tick = 0;
    private static final int updateInterval = 3;
    WindNode wNode = new WindNode();

    void tick() {
        ++this.tick;
        if (this.tick == updateInterval) {
            this.xwAt = Weather.getInstance().xWind;
            this.ywAt = Weather.getInstance().yWind;
            // Example: xWind 3 and yWind 4 give a magnitude of 5 and an ambient power of 1.0.
            this.ambientWindPower = (float)Math.sqrt(this.xwAt * this.xwAt + this.ywAt * this.ywAt) * 0.2f;
            // All spreading runs before any node ticks, because spreadTo only adds to xwAa and
            // ywAa, which tick applies later; every node therefore reads its neighbours' old wind.
            for (int x = 0; x < 16; ++x) {
                for (int y = 0; y < 16; ++y) {
                    this.nodes[x][y].spread(x, y);
                }
            }
            for (int x = 0; x < 16; ++x) {
                for (int y = 0; y < 16; ++y) {
                    this.nodes[x][y].randomWind();
                    this.nodes[x][y].tick();
                }
            }
            this.tick = 0;
        }
        for (int x = 0; x < 16; ++x) {
            for (int y = 0; y < 16; ++y) {
                // The fraction is 0 right after an update, then 1/3 and 2/3 on the next two calls.
                this.nodes[x][y].tick(this.tick / (float)updateInterval);
            }
        }
    }

    public WindNode getNode(final int x, final int y) {
        // Masking with 0xF wraps the coordinates, so -1 maps to 15 and 16 maps to 0, and edge
        // nodes get neighbours on the far side.
        return this.nodes[(x & 0xF)][(y & 0xF)];
    }

    Winds() {
        for (int x = 0; x < 16; ++x) {
            for (int y = 0; y < 16; ++y) {
                this.nodes[x][y] = new WindNode();
            }
        }
    }

    public final class WindNode {
        private float xw;
        private float yw;
        private float xwA;
        private float ywA;
        private float xwAa;
        private float ywAa;
        private final IFloat xInternal = new IFloat(0.0f);
        private final IFloat yInternal = new IFloat(0.0f);
        private float tp;
        private float tpa;
        private final IFloat x = new IFloat(0.0f);
        private final IFloat y = new IFloat(0.0f);
        private IFloat treePow = new IFloat(0.0f);

        private void spread(final int xo, final int yo) {
            final float d = (float)Math.sqrt(this.xw * this.xw + this.yw * this.yw);
            // A near-zero wind has no direction to normalize, and dividing by its length would
            // blow up.
            if (d < 1.0E-4f) {
                return;
            }
            final float xDir = this.xw / d;
            final float yDir = this.yw / d;
            // Downwind neighbours get larger weights: for wind along +x, the neighbour at (1,0)
            // has distance 0 and weight 1, while the one at (-1,0) has distance 4 and weight 0.2.
            for (int x = -1; x <= 1; ++x) {
                for (int y = -1; y <= 1; ++y) {
                    if (x != 0 || y != 0) {
                        final float xd = x - xDir;
                        final float yd = y - yDir;
                        final float dd = xd * xd + yd * yd;
                        this.spreadTo(Winds.this.getNode(x + xo, y + yo), 1.0f / (dd + 1.0f));
                    }
                }
            }
        }

        private void spreadTo(final WindNode node, final float d) {
            // The neighbour's acceleration is pulled toward this node's wind by a fifth of the
            // weighted difference.
            node.xwAa += (this.xw - node.xw) * d * 0.2f;
            node.ywAa += (this.yw - node.yw) * d * 0.2f;
        }

        private void randomWind() {
            this.xwA += (Winds.this.random.nextFloat() - Winds.this.random.nextFloat()) * ambientWindPower;
            this.ywA += (Winds.this.random.nextFloat() - Winds.this.random.nextFloat()) * ambientWindPower;
            // The gust weight is the sum of two uniform values times three more, so it lies
            // between 0 and 2 and is usually small.
            final float wp = (Winds.this.random.nextFloat()
                    + Winds.this.random.nextFloat()) * Winds.this.random.nextFloat() * Winds.this.random.nextFloat()
                    * Winds.this.random.nextFloat();
            this.xwA += xwAt * wp;
            this.ywA += ywAt * wp;
            final float p = Winds.this.random.nextFloat()
                    + Winds.this.random.nextFloat();
            xwAt = Weather.getInstance().xWind * p;
            ywAt = Weather.getInstance().yWind * p;
        }

        private void tick() {
            // Spread input is applied first, then damping: acceleration is pulled against the wind
            // by 0.1, wind keeps 80% and acceleration keeps 90% before being added.
            this.xwA += this.xwAa;
            this.xwAa = 0.0f;
            this.ywA += this.ywAa;
            this.ywAa = 0.0f;
            this.xwA -= this.xw * 0.1f;
            this.ywA -= this.yw * 0.1f;
            this.xw *= 0.8f;
            this.yw *= 0.8f;
            this.xwA *= 0.9f;
            this.ywA *= 0.9f;
            this.xw += this.xwA;
            this.yw += this.ywA;
            this.xInternal.setValue(this.xw);
            this.yInternal.setValue(this.yw);
        }

        private void tick(final float a) {
            this.x.setValue(this.xInternal.getValue(a));
            this.y.setValue(this.yInternal.getValue(a));
            // tp and tpa form a slowly decaying oscillation, pulled back by 0.002 of tp and pushed
            // by 0.01 of the acceleration magnitude.
            this.tp += this.tpa;
            this.tp = (float)(this.tp * 0.999);
            this.tpa = (float)(this.tpa * 0.999);
            this.tpa = (float)(this.tpa - this.tp * 0.002);
            this.tpa += Math.sqrt(this.xwA * this.xwA + this.ywA * this.ywA) * 0.009999999776482582;
            this.treePow.setValue(this.tp);
        }

        private WindNode() {
        }

        public float getTreePow(final float a) {
            return this.treePow.getValue(a);
        }
    }
}
