/*
 * Mutable three-component float vector for the renderer. Every operation writes into the
 * receiver's p array, and most return this so calls can be chained. Axis rotations come in two
 * forms. The small-angle variants apply one cos/sin rotation directly. rotateX, rotateY and
 * rotateZ split angles beyond 45 degrees into whole 45-degree steps plus a remainder.
 */
package com.torrodex.client.renderer;

public final class RenderVector {
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    /**
     * Cosine of pi/4. Sine and cosine of 45 degrees are equal, so the stepped rotations use this
     * one value for both terms.
     */
    private static final double COS_45 = Math.cos(0.7853981633974483);
    public float[] p = new float[3];
    public static final RenderVector AXIS_X = new RenderVector(1.0f, 0.0f, 0.0f);
    public static final RenderVector AXIS_Y = new RenderVector(0.0f, 1.0f, 0.0f);
    public static final RenderVector AXIS_Z = new RenderVector(0.0f, 0.0f, 1.0f);

    /**
     * Starts from (0, -1, 0), rotates it by -theta about X and then by -phi about Z. The order
     * matters because rotations do not commute. With phi = theta = 0 the result stays (0, -1, 0).
     */
    public static RenderVector fromAngles(final float phi, final float theta) {
        final RenderVector vector = new RenderVector(0.0f, -1.0f, 0.0f);
        vector.rotateX(-theta);
        vector.rotateZ(-phi);
        return vector;
    }

    public RenderVector() {
    }

    public RenderVector(final RenderVector v) {
        this(v.p[0], v.p[1], v.p[2]);
    }

    public RenderVector(final float x, final float y, final float z) {
        this.p[0] = x;
        this.p[1] = y;
        this.p[2] = z;
    }

    public float getX() {
        return this.p[0];
    }

    public float getY() {
        return this.p[1];
    }

    public float getZ() {
        return this.p[2];
    }

    public void setX(final float val) {
        this.p[0] = val;
    }

    public void setY(final float val) {
        this.p[1] = val;
    }

    public void setZ(final float val) {
        this.p[2] = val;
    }

    public final RenderVector set(final float v0, final float v1, final float v2) {
        this.p[0] = v0;
        this.p[1] = v1;
        this.p[2] = v2;
        return this;
    }

    public final RenderVector set(final RenderVector v) {
        this.p[0] = v.p[0];
        this.p[1] = v.p[1];
        this.p[2] = v.p[2];
        return this;
    }

    public RenderVector subtract(final double x, final double y, final double z) {
        this.p[0] = (float)(this.p[0] - x);
        this.p[1] = (float)(this.p[1] - y);
        this.p[2] = (float)(this.p[2] - z);
        return this;
    }

    public RenderVector add(final double x, final double y, final double z) {
        this.p[0] = (float)(this.p[0] + x);
        this.p[1] = (float)(this.p[1] + y);
        this.p[2] = (float)(this.p[2] + z);
        return this;
    }

    public RenderVector add(final RenderVector v) {
        for (int i = 0; i < 3; ++i) {
            this.p[i] += v.p[i];
        }
        return this;
    }

    /**
     * Stores v1 × v2 in this vector. The result is correct only when this is neither v1 nor v2,
     * because p[0] and p[1] are overwritten before later lines read them. Example: AXIS_X × AXIS_Y
     * gives (0, 0, 1).
     */
    public RenderVector crossProduct(final RenderVector v1, final RenderVector v2) {
        this.p[0] = v1.p[1] * v2.p[2] - v1.p[2] * v2.p[1];
        this.p[1] = v1.p[2] * v2.p[0] - v1.p[0] * v2.p[2];
        this.p[2] = v1.p[0] * v2.p[1] - v1.p[1] * v2.p[0];
        return this;
    }

    /**
     * Rescales to unit length unless the squared length is already within 0.001 of 1, in which
     * case the sqrt and divide are skipped. Example: (3, 0, 4) has squared length 25, so each
     * component is multiplied by 0.2, giving (0.6, 0, 0.8). A zero vector gives 1/0 = Infinity,
     * and every component becomes NaN.
     */
    public RenderVector normalize() {
        final float sqrlength = this.p[0] * this.p[0] + this.p[1] * this.p[1] + this.p[2] * this.p[2];
        if (Math.abs(sqrlength - 1.0f) > 0.001f) {
            final float invlength = 1.0f / (float)Math.sqrt(sqrlength);
            for (int i = 0; i < 3; ++i) {
                this.p[i] *= invlength;
            }
        }
        return this;
    }

    public static float dotProduct(final RenderVector v1, final RenderVector v2) {
        return v1.p[0] * v2.p[0] + v1.p[1] * v2.p[1] + v1.p[2] * v2.p[2];
    }

    /**
     * Multiplies component by component. Unlike most mutators here it returns nothing, so it
     * cannot be chained.
     */
    public void scale(final RenderVector v) {
        for (int i = 0; i < 3; ++i) {
            this.p[i] *= v.p[i];
        }
    }

    /**
     * Applies cos and sin of yr directly, with no 45-degree decomposition. y is unchanged.
     */
    public void rotateYsmallangle(final double yr) {
        final double xx = Math.cos(yr) * this.p[0] - Math.sin(yr) * this.p[2];
        final double zz = Math.cos(yr) * this.p[2] + Math.sin(yr) * this.p[0];
        this.p[0] = (float)xx;
        this.p[2] = (float)zz;
    }

    public void rotateY(final double yr) {
        double xx = 0.0;
        double zz = 0.0;
        if (Math.abs(yr) <= 0.7853981633974483) {
            xx = Math.cos(yr) * this.p[0] - Math.sin(yr) * this.p[2];
            zz = Math.cos(yr) * this.p[2] + Math.sin(yr) * this.p[0];
        }
        else {
            // Example: yr = 2.0 gives rem ≈ 0.4292 and count = 2. That means two +45-degree steps,
            // then a rotation by 0.4292. For yr = -2.0, rem ≈ -0.4292, count = -2, sign = -1, and
            // n = -1 * (-2 % 8) = 2 steps of -45 degrees.
            final double rem = yr % 0.7853981633974483;
            final double count = (yr - rem) / 0.7853981633974483;
            final int sign = (count < 0.0) ? -1 : 1;
            // Whole turns of eight steps are dropped. Java's % keeps the dividend's sign, so
            // multiplying by sign makes n non-negative, and the loop takes the step direction from
            // sign.
            final int n = sign * ((int)Math.round(count) % 8);
            double xt = this.p[0];
            double zt = this.p[2];
            xx = this.p[0];
            zz = this.p[2];
            for (int i = 0; i < n; ++i) {
                xx = RenderVector.COS_45 * xt - sign * RenderVector.COS_45 * zt;
                zz = RenderVector.COS_45 * zt + sign * RenderVector.COS_45 * xt;
                xt = xx;
                zt = zz;
            }
            // Reads the stepped values xt and zt, so the remainder turn is added after the
            // 45-degree steps. rem has the same sign as yr.
            if (Math.abs(rem) > 0.0) {
                xx = Math.cos(rem) * xt - Math.sin(rem) * zt;
                zz = Math.cos(rem) * zt + Math.sin(rem) * xt;
            }
        }
        this.p[0] = (float)xx;
        this.p[2] = (float)zz;
    }

    public void rotateXsmallangle(final double xr) {
        final double yy = Math.cos(xr) * this.p[1] - Math.sin(xr) * this.p[2];
        final double zz = Math.cos(xr) * this.p[2] + Math.sin(xr) * this.p[1];
        this.p[1] = (float)yy;
        this.p[2] = (float)zz;
    }

    /**
     * Rotates y and z about X using the same step, sign and remainder scheme as rotateY. x is
     * unchanged.
     */
    public void rotateX(final double xr) {
        double yy = 0.0;
        double zz = 0.0;
        if (Math.abs(xr) <= 0.7853981633974483) {
            yy = Math.cos(xr) * this.p[1] - Math.sin(xr) * this.p[2];
            zz = Math.cos(xr) * this.p[2] + Math.sin(xr) * this.p[1];
        }
        else {
            final double rem = xr % 0.7853981633974483;
            final double count = (xr - rem) / 0.7853981633974483;
            final int sign = (count < 0.0) ? -1 : 1;
            final int n = sign * ((int)Math.round(count) % 8);
            double yt = this.p[1];
            double zt = this.p[2];
            yy = this.p[1];
            zz = this.p[2];
            for (int i = 0; i < n; ++i) {
                yy = RenderVector.COS_45 * yt - sign * RenderVector.COS_45 * zt;
                zz = RenderVector.COS_45 * zt + sign * RenderVector.COS_45 * yt;
                yt = yy;
                zt = zz;
            }
            if (Math.abs(rem) > 0.0) {
                yy = Math.cos(rem) * yt - Math.sin(rem) * zt;
                zz = Math.cos(rem) * zt + Math.sin(rem) * yt;
            }
        }
        this.p[1] = (float)yy;
        this.p[2] = (float)zz;
    }

    /**
     * Here the minus sign falls on the new y rather than the new x. So positive zr turns the
     * opposite way round compared with the placement used in rotateX and rotateY.
     */
    public void rotateZsmallangle(final double zr) {
        final double yy = Math.cos(zr) * this.p[1] - Math.sin(zr) * this.p[0];
        final double xx = Math.cos(zr) * this.p[0] + Math.sin(zr) * this.p[1];
        this.p[1] = (float)yy;
        this.p[0] = (float)xx;
    }

    /**
     * Stepped form of rotateZsmallangle for angles beyond 45 degrees, with the same step count and
     * remainder handling as rotateY. z is unchanged.
     */
    public void rotateZ(final double zr) {
        double yy = 0.0;
        double xx = 0.0;
        if (Math.abs(zr) <= 0.7853981633974483) {
            yy = Math.cos(zr) * this.p[1] - Math.sin(zr) * this.p[0];
            xx = Math.cos(zr) * this.p[0] + Math.sin(zr) * this.p[1];
        }
        else {
            final double rem = zr % 0.7853981633974483;
            final double count = (zr - rem) / 0.7853981633974483;
            final int sign = (count < 0.0) ? -1 : 1;
            final int n = sign * ((int)Math.round(count) % 8);
            double yt = this.p[1];
            double xt = this.p[0];
            yy = this.p[1];
            xx = this.p[0];
            for (int i = 0; i < n; ++i) {
                yy = RenderVector.COS_45 * yt - sign * RenderVector.COS_45 * xt;
                xx = RenderVector.COS_45 * xt + sign * RenderVector.COS_45 * yt;
                yt = yy;
                xt = xx;
            }
            if (Math.abs(rem) > 0.0) {
                yy = Math.cos(rem) * yt - Math.sin(rem) * xt;
                xx = Math.cos(rem) * xt + Math.sin(rem) * yt;
            }
        }
        this.p[1] = (float)yy;
        this.p[0] = (float)xx;
    }
}
