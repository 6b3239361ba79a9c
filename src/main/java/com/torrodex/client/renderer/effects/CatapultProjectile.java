/*
 * Animates a single projectile effect in one of two modes and removes its model from the cell
 * renderer when the flight ends. The first constructor sets speedPerGameTick to -1, which makes
 * gameTick move the projectile along a fixed velocity until it comes within one step of the
 * target. The second constructor computes a per-tick speed and an upward launch velocity, after
 * which gameTick steers it toward the target each tick, applies gravity and stops after a set
 * time. gameTick returns false once the model is removed, and true while the flight continues.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.util.SecureStrings;
import com.torrodex.math.Vector;
import com.torrodex.math.Vector3f;

import javax.vecmath.Vector2f;

public class CatapultProjectile extends Effect {

    private final ProjectileCellRenderable model;
    /**
     * Subtracted from the vertical velocity once per tick in steering mode only.
     */
    private final float gravity = 0.04F;
    /**
     * A negative value selects velocity mode in gameTick; in steering mode it is the horizontal
     * distance covered per tick.
     */
    private final float speedPerGameTick;
    private final Vector3f targetPosition;
    private final Vector3f startPosition;
    private final Vector3f velocity;
    private final Vector3f position;
    private float oldPositionY;
    private final float realTotalTimeInAir;
    private float timer = 0F;
    private float rotation = 0F;
    private float pitchRotation = 0F;
    private final boolean addSpinRotation;

    public CatapultProjectile(World world, SecureStrings modelName, Vector3f startingPosition, Vector3f startingVelocity, Vector3f endingPosition, float rotation, int layer) {
        super(world);
        this.world = world;
        velocity = startingVelocity;
        startPosition = startingPosition;
        targetPosition = endingPosition;
        position = new Vector3f(startingPosition);
        this.rotation = rotation;
        this.speedPerGameTick = -1;
        this.realTotalTimeInAir = -1;
        this.addSpinRotation = false;
        model = new ProjectileCellRenderable("catapult projectile", modelName, position.x, position.z, position.y, -rotation + 180F, layer);
        model.initialize();
        // Gives each projectile a random starting roll between 0 and 360 degrees.
        model.setRollRotation((float)(Math.random()*360));
        world.getCellRenderer()
             .addRenderable(model);
    }

    public CatapultProjectile(World world, SecureStrings modelName, float startX, float startY, float startH, float endX, float endY, float endH, float totalTimeInAir, float realTotalTimeInAir, float rotation, int layer, boolean addSpinRotation, CellRenderable source) {
        super(world);
        this.rotation = rotation;
        Vector3f offset;
        if (source != null) {
            Vector offsetNonRotated = getOffset(source);
            // Rotates the "shoot" offset's x and z components by the source's rotation, then
            // stores its y component (height) in z.
            offset = rotate(source.getRot(), new Vector2f(0, 0), new Vector2f(offsetNonRotated.vector[0], offsetNonRotated.vector[2]));
            offset.setZ(offsetNonRotated.vector[1]);
        } else
            offset = new Vector3f();
        // The y component of these vectors holds the height and z holds the map Y.
        startPosition = new Vector3f(startX + offset.getX(), startH + offset.getZ(), startY + offset.getY());
        targetPosition = new Vector3f(endX, endH, endY);
        this.realTotalTimeInAir = realTotalTimeInAir;
        position = new Vector3f(startPosition.x, startPosition.y, startPosition.z);
        model = new ProjectileCellRenderable("catapult projectile", modelName, position.x, position.y, position.z, -rotation + 180F, layer);
        model.initialize();
        world.getCellRenderer()
             .addRenderable(model);
        Vector3f vectorToTarget = new Vector3f(targetPosition.x - startPosition.x, targetPosition.y - startPosition.y, targetPosition.z - startPosition.z);
        float lenght = vectorToTarget.length();
        // For example, a length of 240 with totalTimeInAir 2 gives 120 per second and 5 per tick.
        float speedPerSecond = lenght / totalTimeInAir;
        this.speedPerGameTick = speedPerSecond / 24F;
        vectorToTarget.normalize();
        velocity = new Vector3f();
        // With N = totalTimeInAir * 24 ticks, N * 0.02 equals N * gravity / 2, so gravity takes
        // roughly N ticks to bring the vertical velocity back down to its starting value. With 2
        // seconds this gives 0.96.
        velocity.y = totalTimeInAir * 24F * 0.02F;
        velocity.y = velocity.y + vectorToTarget.y * speedPerGameTick;
        oldPositionY = 0;
        this.addSpinRotation = addSpinRotation;
    }

    /**
     * Sets the horizontal velocity to point at the target at currentSpeed, since adding force
     * (desired minus current) cancels the old value. It then lowers the vertical velocity by
     * gravity. The steering uses x and z only, so the height does not affect aim.
     */
    private void calculateVelocity(float x, float z, float currentSpeed, Vector3f currentTarget, Vector3f outVelocity) {

        Vector3f force = new Vector3f(0, 0, 0);
        Vector3f desired = new Vector3f(0, 0, 0);
        Vector2f targetToProjectilePositionLenght = new Vector2f(0, 0);

        targetToProjectilePositionLenght.x = currentTarget.x - x;
        targetToProjectilePositionLenght.y = currentTarget.z - z;

        float targetPositionLenght = targetToProjectilePositionLenght.length();

        desired.x = (targetToProjectilePositionLenght.x / targetPositionLenght) * currentSpeed;
        desired.y = (targetToProjectilePositionLenght.y / targetPositionLenght) * currentSpeed;

        force.x = desired.x - outVelocity.x;
        force.y = desired.y - outVelocity.z;

        outVelocity.x += force.x;
        outVelocity.y -= gravity;
        outVelocity.z += force.y;
    }

    private void calculatePosition(Vector3f velocityToAdd, Vector3f outPosition) {
        outPosition.x += velocityToAdd.x;
        outPosition.y += velocityToAdd.y;
        outPosition.z += velocityToAdd.z;
    }

    @Override
    public boolean gameTick() {
        if (speedPerGameTick < 0) {
            position.set(position.add(velocity.mult(1F / 24F)));
            // The z component loses a fixed amount every tick, regardless of the gravity field.
            velocity.setZ(velocity.getZ() + -0.40833333F);
            model.setPosition(position.x, position.y, position.z);
            model.setPitchRotation(model.getPitch() + 0.5F);
            model.setRollRotation(model.getRoll() - 1F);
            // The flight ends once the target is closer than the length of one-sixteenth of the
            // velocity.
            if (position.distance(targetPosition) <= velocity.mult(1F / 16F).length()) {
                world.getCellRenderer().removeRenderable(model, true);
                return false;
            }
        } else {
            calculateVelocity(position.x, position.z, speedPerGameTick, targetPosition, velocity);
            calculatePosition(velocity, position);
            // The height is kept in position.y, so it is passed in the last position here.
            model.setPosition(position.x, position.z, position.y);
            if (addSpinRotation) {
                rotation += 10F;
                model.setPitchRotation(rotation);
            } else {
                calculatePitchRotation(targetPosition);
                calculatePitchRotation();
            }
            // Each tick counts as 1/24 second, so a realTotalTimeInAir of 2 ends the flight after
            // 48 ticks.
            timer += 1F / 24F;
            if (timer >= realTotalTimeInAir) {
                world.getCellRenderer().removeRenderable(model, true);
                return false;
            }
            // This is recorded after the end check so the next tick can tell whether the
            // projectile is rising.
            oldPositionY = position.y;
        }
        return true;
    }

    /**
     * Returns the angle in degrees between the direction to the target and that direction with its
     * third component zeroed. It is negated while the projectile is rising.
     */
    private float calculatePitchRotation(Vector3f currentTarget) {
        javax.vecmath.Vector3f A = new javax.vecmath.Vector3f();
        javax.vecmath.Vector3f B = new javax.vecmath.Vector3f();
        A.x = currentTarget.x - position.x;
        A.y = currentTarget.y - position.z;
        A.z = 0;
        B.x = currentTarget.x - position.x;
        B.y = currentTarget.y - position.z;
        B.z = currentTarget.z - position.y;
        A.normalize();
        B.normalize();
        // Clamping at 1 keeps acos from returning NaN when rounding pushes the dot product
        // slightly above 1.
        float angle = Math.min(A.dot(B), 1F);
        angle = (float) (Math.acos(angle));
        angle = (float)Math.toDegrees(angle);
        if (oldPositionY < position.y) angle = -angle;
        return angle;
    }

    private void calculatePitchRotation() {
        float angle = 0;
        // Pitch follows the slope of vertical velocity divided by horizontal speed.
        angle = (float)(Math.atan(velocity.y/speedPerGameTick));
        // For example, a vertical velocity of 0.96 over a speed of 5 gives atan(0.192), about 10.9
        // degrees.
        angle = (float)(Math.toDegrees(angle));
        model.setPitchRotation(pitchRotation-angle);
    }

    /**
     * Returns the "shoot" null offset from the source model only when its model data is loaded and
     * defines that null; otherwise it returns a zero vector.
     */
    private Vector getOffset(CellRenderable source) {
        if (source != null && source.getModelWrapper() != null && source.getModelWrapper().isLoaded()
                && source.getModelWrapper().getModelData().hasNull("shoot")) {
            Vector pos = source.getModelWrapper().getModelData().getNullOffset("shoot", new Vector());
            if (pos != null)
                return pos;
        }
        return new Vector();
    }

    /**
     * Rotates point about center by angle degrees and leaves z at zero for the caller to fill. For
     * example, 90 degrees turns (1, 0) about the origin into roughly (0, -1).
     */
    private Vector3f rotate(float angle, Vector2f center, Vector2f point) {
        double rads = angle * Math.PI / 180F;

        Vector3f nPoint = new Vector3f();
        nPoint.x = (float)(center.x + (point.x - center.x) * Math.cos(rads) + (point.y - center.y) * Math.sin(rads));
        nPoint.y = (float)(center.y - (point.x - center.x) * Math.sin(rads) + (point.y - center.y) * Math.cos(rads));
        return nPoint;
    }
}
