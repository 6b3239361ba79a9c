/*
 * Holds one particle effect's settings in final fields: mostly min/max pairs, start and end RGBA
 * colours, and lists of timed colour and size keyframes. Instances are built through the
 * package-private constructor, which the XML loader in this package fills from parsed values, and
 * are then read through getters. The two nested keyframe types order themselves by time through
 * compareTo, so callers can sort them. TimedSizeChange turns a seed into a repeatable size within
 * its range by reseeding one Random shared by the whole class.
 */
package com.torrodex.client.renderer.effects;

import java.util.ArrayList;
import java.util.Random;

public class CustomParticleEffectInfo {

    private final boolean isLocal;
    private final String textureName;
    private final boolean animateTexture;

    private final int totalParticles;
    private final float timeToAddparticles;
    private final float endTime;

    private final int minNumberOfParticles;
    private final int maxNumberOfParticles;


    private final float xPosition;
    private final float yPosition;
    private final float zPosition;

    private final float startRotation;

    /**
     * Start and end size ranges. Unless the file gave a size keyframe at time 0, the loader also
     * turns them into size keyframes at time 0 and at maxLife.
     */
    private final float minStartSize;
    private final float maxStartSize;

    private final float minEndSize;
    private final float maxEndSize;

    /**
     * Life range. maxLife is also the time the loader gives to the appended end colour and end
     * size keyframes.
     */
    private final float minLife;
    private final float maxLife;

    private final float minForceX;
    private final float maxForceX;
    private final float minForceY;
    private final float maxForceY;
    private final float minForceZ;
    private final float maxForceZ;

    private final float minForceRotation;
    private final float maxForceRotation;


    private final float minGravityX;
    private final float maxGravityX;
    private final float minGravityY;
    private final float maxGravityY;
    private final float minGravityZ;
    private final float maxGravityZ;

    /**
     * Start and end RGBA values. When no colour keyframe sits at time 0, the loader also copies
     * them into the colour keyframe list at times 0 and maxLife, so they can appear in two places.
     */
    private final float startR;
    private final float startG;
    private final float startB;
    private final float startA;

    private final float endR;
    private final float endG;
    private final float endB;
    private final float endA;

    private final int blendMode;
    private final boolean sunLight;

    private final boolean scaleParticleAfterRenderable;
    private final boolean fullTexture;

    /**
     * Held by reference, not copied: the getters below hand back this same list. Anything a caller
     * adds, removes or sorts therefore changes what every other reader of this object sees.
     */
    private final ArrayList<TimedColorChange> colorChanges;
    private final ArrayList<TimedSizeChange> sizeChanges;


    /**
     * Package-private, so only code in this package can build one. Every argument is stored as
     * given with no checks, so a min larger than its max or a negative count passes through
     * unchanged.
     */
    CustomParticleEffectInfo(boolean isLocal, String textureName, boolean animateTexture, int totalParticles, float timeToAddparticles, float endTime,
                             int minNumberOfParticles, int maxNumberOfParticles, float xPosition, float yPosition, float zPosition, float startRotation,
                             float minStartSize, float maxStartSize, float minEndSize, float maxEndSize, float minLife, float maxLife,
                             float minForceX, float maxForceX, float minForceY, float maxForceY, float minForceZ, float maxForceZ,
                             float minForceRotation, float maxForceRotation, float minGravityX, float maxGravityX, float minGravityY, float maxGravityY,
                             float minGravityZ, float maxGravityZ, float startR, float startG, float startB, float startA,
                             float endR, float endG, float endB, float endA, int blendMode, boolean sunLight, boolean scaleParticleAfterRenderable,
                             boolean fullTexture, ArrayList<TimedColorChange> colorChanges, ArrayList<TimedSizeChange> sizeChanges){
        this.isLocal = isLocal;
        this.textureName = textureName;
        this.animateTexture = animateTexture;
        this.totalParticles = totalParticles;
        this.timeToAddparticles = timeToAddparticles;
        this.endTime = endTime;
        this.minNumberOfParticles = minNumberOfParticles;
        this.maxNumberOfParticles = maxNumberOfParticles;
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.zPosition = zPosition;
        this.startRotation = startRotation;
        this.minStartSize = minStartSize;
        this.maxStartSize = maxStartSize;
        this.minEndSize = minEndSize;
        this.maxEndSize = maxEndSize;
        this.minLife = minLife;
        this.maxLife = maxLife;
        this.minForceX = minForceX;
        this.maxForceX = maxForceX;
        this.minForceY = minForceY;
        this.maxForceY = maxForceY;
        this.minForceZ = minForceZ;
        this.maxForceZ = maxForceZ;
        this.minForceRotation = minForceRotation;
        this.maxForceRotation = maxForceRotation;
        this.minGravityX = minGravityX;
        this.maxGravityX = maxGravityX;
        this.minGravityY = minGravityY;
        this.maxGravityY = maxGravityY;
        this.minGravityZ = minGravityZ;
        this.maxGravityZ = maxGravityZ;
        this.startR = startR;
        this.startG = startG;
        this.startB = startB;
        this.startA = startA;
        this.endR = endR;
        this.endG = endG;
        this.endB = endB;
        this.endA = endA;
        this.blendMode = blendMode;
        this.sunLight = sunLight;
        this.scaleParticleAfterRenderable = scaleParticleAfterRenderable;
        this.fullTexture = fullTexture;
        this.colorChanges = colorChanges;
        this.sizeChanges = sizeChanges;
    }


    public final boolean isLocal() {
        return this.isLocal;
    }

    public final String getTextureName() {
        return this.textureName;
    }

    public final boolean getAnimateTexture() {
        return this.animateTexture;
    }

    public final int getTotalParticles() {
        return this.totalParticles;
    }

    public final float getTimeToAddparticles() {
        return this.timeToAddparticles;
    }

    public final float getEndTime() {
        return this.endTime;
    }

    public final int getMinNumberOfParticles() {
        return this.minNumberOfParticles;
    }

    public final int getMaxNumberOfParticles() {
        return this.maxNumberOfParticles;
    }

    public final float getxPosition() {
        return this.xPosition;
    }

    public final float getyPosition() {
        return this.yPosition;
    }

    public final float getzPosition() {
        return this.zPosition;
    }

    public final float getStartRotation() {
        return this.startRotation;
    }

    public final float getMinStartSize() {
        return this.minStartSize;
    }

    public final float getMaxStartSize() {
        return this.maxStartSize;
    }

    public final float getMinEndSize() {
        return this.minEndSize;
    }

    public final float getMaxEndSize() {
        return this.maxEndSize;
    }

    public final float getMinLife() {
        return this.minLife;
    }

    public final float getMaxLife() {
        return this.maxLife;
    }

    public final float getMinForceX() {
        return this.minForceX;
    }

    public final float getMaxForceX() {
        return this.maxForceX;
    }

    public final float getMinForceY() {
        return this.minForceY;
    }

    public final float getMaxForceY() {
        return this.maxForceY;
    }

    public final float getMinForceZ() {
        return this.minForceZ;
    }

    public final float getMaxForceZ() {
        return this.maxForceZ;
    }

    public final float getMinForceRotation() {
        return this.minForceRotation;
    }

    public final float getMaxForceRotation() {
        return this.maxForceRotation;
    }

    public final float getMinGravityX() {
        return this.minGravityX;
    }

    public final float getMaxGravityX() {
        return this.maxGravityX;
    }

    public final float getMinGravityY() {
        return this.minGravityY;
    }

    public final float getMaxGravityY() {
        return this.maxGravityY;
    }

    public final float getMinGravityZ() {
        return this.minGravityZ;
    }

    public final float getMaxGravityZ() {
        return this.maxGravityZ;
    }

    public final float getStartR() {
        return this.startR;
    }

    public final float getStartG() {
        return this.startG;
    }

    public final float getStartB() {
        return this.startB;
    }

    public final float getStartA() {
        return this.startA;
    }

    public final float getEndR() {
        return this.endR;
    }

    public final float getEndG() {
        return this.endG;
    }

    public final float getEndB() {
        return this.endB;
    }

    public final float getEndA() {
        return this.endA;
    }

    public final int getBlendMode() {
        return this.blendMode;
    }

    public final boolean isSunLight() {
        return this.sunLight;
    }

    public boolean getScaleParticleAfterRenderable() {
        return this.scaleParticleAfterRenderable;
    }

    public boolean getFullTexture() {
        return this.fullTexture;
    }

    public ArrayList<TimedColorChange> getColorChanges() {
        return this.colorChanges;
    }

    public ArrayList<TimedSizeChange> getSizeChanges() {
        return this.sizeChanges;
    }


    /**
     * One generator for the whole class, reseeded on each getSizeForSeed call. Its state between
     * calls carries no meaning, because every call starts by setting the seed.
     */
    private static final Random random = new Random();


    /**
     * Colour keyframe: an RGBA value that applies at a time. Its fields have package access and no
     * final modifier, so code in this package can change them after construction.
     */
    public static class TimedColorChange implements Comparable<TimedColorChange> {

        float r;
        float g;
        float b;
        float a;
        float time;

        public TimedColorChange(float time, float r, float g, float b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            this.time = time;
        }

        public float getR() {
            return this.r;
        }

        public float getG() {
            return this.g;
        }

        public float getB() {
            return this.b;
        }

        public float getA() {
            return this.a;
        }

        public float getTime() {
            return this.time;
        }

        /**
         * Orders keyframes by ascending time so a list of them can be sorted with
         * Collections.sort. Equal times return 0, and so does any comparison involving NaN, since
         * both tests are then false.
         */
        @Override
        public int compareTo(TimedColorChange o) {
            if (this.time < o.time){
                return -1;
            }
            if (this.time > o.time){
                return 1;
            }
            return 0;
        }
    }


    /**
     * Size keyframe: at its time a size lies between minSize and maxSize, with the exact value
     * picked from a seed by getSizeForSeed.
     */
    public static class TimedSizeChange implements Comparable<TimedSizeChange> {

        float minSize;
        float maxSize;
        float time;

        public TimedSizeChange(float time, float minSize, float maxSize) {
            this.minSize = minSize;
            this.maxSize = maxSize;
            this.time = time;
        }

        public float getMinSize() {
            return this.minSize;
        }

        public float getMaxSize() {
            return this.maxSize;
        }

        public float getTime() {
            return this.time;
        }

        /**
         * Maps a seed to a size in [minSize, maxSize) by reseeding the shared Random and taking
         * its first nextFloat, so the same seed gives the same size on each call. Example: minSize
         * 1, maxSize 3 and a first float of 0.25 give 1 + 0.25 × 2 = 1.5. If maxSize is below
         * minSize, diff is negative and the result falls in (maxSize, minSize]; if they are equal
         * it is minSize.
         */
        public float getSizeForSeed(long seed){
            float diff = this.maxSize - this.minSize;
            // The seed must be set before nextFloat is drawn; without this the result would depend
            // on earlier calls rather than on the seed alone.
            random.setSeed(seed);
            return this.minSize + (random.nextFloat() * diff);
        }

        /**
         * Same ordering rule as TimedColorChange: ascending time, and 0 for equal times.
         */
        @Override
        public int compareTo(TimedSizeChange o) {
            if (this.time < o.time){
                return -1;
            }
            if (this.time > o.time){
                return 1;
            }
            return 0;
        }
    }


}
