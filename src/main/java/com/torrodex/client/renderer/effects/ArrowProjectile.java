/*
 * Animates one arrow from a shooter to a target or to a ground point, then keeps it stuck in the
 * target and fades it out. The constructor fixes the launch point, picks an aim point on the
 * target, derives a per-tick speed from distance and flight time, and registers a
 * ProjectileCellRenderable with the cell renderer. Each gameTick steers the arrow toward the aim
 * point through calculatePosition and updateArrowInAir until it is within hitOffset horizontally,
 * then hands over to updateArrowOnTarget, which follows the target and counts down the fade. The
 * target offsets, oldTargetPosition and rotate are shared by these steps.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.GroundItemCellRenderable;
import com.torrodex.client.renderer.cell.MobileModelRenderable;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.util.SecureStrings;
import com.torrodex.math.Vector;

import java.util.Random;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class ArrowProjectile extends Effect {

    private float xPosition;
    private float yPosition;
    /**
     * Current arrow position; h is height and y the second ground axis, matching the (x, h, y)
     * argument order passed to ProjectileCellRenderable.
     */
    private float hPosition;

    private final float endPosX;
    private final float endPosY;
    private final float endPosH;

    private final Vector3f velocity;

    /**
     * Horizontal distance at or below which the arrow counts as arrived; gameTick measures only x
     * and y against it, so a height difference does not delay the hit.
     */
    private final float hitOffset;

    private final ProjectileCellRenderable model;
    private final long targetId;
    private final CellRenderable target;

    private float speed;
    private float rotate;
    private float pitchRotation;

    /**
     * Aim point from the previous tick; calculateRotation compares the current aim direction
     * against it to turn the arrow by however much the target moved.
     */
    private Vector3f oldTargetPosition;
    private float oldTargetRotation;
    /**
     * Aim point relative to the target's origin, rotated into world axes by the target's facing at
     * launch; they are not changed after the constructor.
     */
    private float targetPositionXOffset;
    private float targetPositionYOffset;
    private float targetPositionHOffset;

    // Bool if the arrow was shot close enough to the target to be done.
    private boolean done = false;

    private float alpha;
    private float alphaTime;
    private float alphaTotalTime;

    /**
     * Makes setAttachedToPlayer run on the first on-target tick only.
     */
    private boolean once = true;

    private final boolean isCreature;

    /**
     * Height lost per tick by hVelocity while flyingInArc.
     */
    private final float gravity = 0.04f;
    private float hVelocity;
    private boolean flyingInArc = false;

    /**
     * Bone or null point on a Collada target that the arrow aims at and attaches to; stays Root
     * when the target lacks the randomly picked name.
     */
    private String nullString = "Root";

    public ArrowProjectile(World world, SecureStrings modelName, float startX, float startH, float startY, float rot, float endPosX, float endPosY, float endPosH, CellRenderable target, long targetId, int layer, float totalTimeInAir, boolean isCreature, CellRenderable source) {
        super(world);

        xPosition = startX;
        yPosition = startY;
        // The extra 1.3 only stands when no source is given; with a source the launch height comes
        // from its shoot point instead.
        hPosition = startH + 1.3f;

        this.endPosX = endPosX;
        this.endPosY = endPosY;
        this.endPosH = world.getNearTerrainBuffer().getInterpolatedHeight(endPosX, endPosY);

        this.hitOffset = 1.0f;

        this.target = target;
        this.targetId = targetId;

        this.speed = 1.0f;

        targetPositionXOffset = 0.0f;
        targetPositionYOffset = 0.0f;
        targetPositionHOffset = 0.0f;

        done = false;
        alpha = 0.0f;
        alphaTime = 0.0f;
        oldTargetRotation = 0.0f;
        this.rotate = -rot;
        this.isCreature = isCreature;
        this.velocity = new Vector3f();

        if (source != null) {
            if (source instanceof GroundItemCellRenderable) {
                this.rotate = -rot + 180;
            }
            Vector offsetNonRotated = getOffset(source);
            // The shoot point is stored y-up in model space, so its first and third components are
            // turned by the source's yaw to give ground x and y, and its second component becomes
            // the height.
            Vector3f offset = rotate(source.getRot(), new Vector2f(0, 0), new Vector2f(offsetNonRotated.vector[0], offsetNonRotated.vector[2]));
            offset.z = offsetNonRotated.vector[1];

            xPosition = startX + offset.x;
            yPosition = startY + offset.y;
            hPosition = startH + offset.z;
        }

        Vector3f vector;
        float length = 0f;

        if (target != null && target.getModelWrapper() != null) {

            if (target.getModelWrapper().isCollada()) {
                // Eight equally likely outcomes; the last one and any name the model lacks fall
                // back to Root, so Root is chosen more often than the others.
                Random random = new Random();
                int pos = random.nextInt(8);

                if (pos == 0) {
                    nullString = "Head";
                } else if (pos == 1) {
                    nullString = "Spine";
                } else if (pos == 2) {
                    nullString = "LeftArm";
                } else if (pos == 3) {
                    nullString = "RightUpLeg";
                } else if (pos == 4) {
                    nullString = "LeftUpLeg";
                } else if (pos == 5) {
                    nullString = "LeftShoulder";
                } else if (pos == 6) {
                    nullString = "RightShoulder";
                } else {
                    nullString = "Root";
                }

                if (!target.getModelWrapper().getModelData().hasNull(nullString))
                    nullString = "Root";

                Vector t = target.getModelWrapper().getModelData().getNullOffset(nullString, new Vector());
                float xScale = 1f;
                float hScale = 1f;
                float yScale = 1f;

                if (target instanceof MobileModelRenderable) {
                    xScale = ((MobileModelRenderable)target).getXScale();
                    hScale = ((MobileModelRenderable)target).getHScale();
                    yScale = ((MobileModelRenderable)target).getYScale();
                }

                // Model-space offsets are y-up like the shoot point, so vector[1] scaled by hScale
                // is height and vector[2] maps to world y.
                targetPositionHOffset = t.vector[1] * hScale;
                targetPositionXOffset = t.vector[0] * xScale;
                targetPositionYOffset = t.vector[2] * yScale;

            } else {
                targetPositionHOffset = 1.3f;
                targetPositionXOffset = 0.0f;
                targetPositionYOffset = 0.0f;
            }

            float r = 0f;
            // A targetId of -1 marks the local player, whose facing is read from the world and
            // used without the sign flip applied to other targets.
            if (targetId == -1) {
                r = (float)Math.toRadians(world.getPlayerRotX());
            } else {
                r = (float)Math.toRadians(-target.getRot());
            }

            double cos = Math.cos(r);
            double sin = Math.sin(r);

            // Standard 2D rotation of the offset by r; for example r of 90 degrees turns an offset
            // of (1, 0) into (0, 1).
            double xx = (cos * targetPositionXOffset) - (sin * targetPositionYOffset);
            double zz = (cos * targetPositionYOffset) + (sin * targetPositionXOffset);

            targetPositionXOffset = (float)xx;
            targetPositionYOffset = (float)zz;

            // For non-creature targets the aim point is pulled back toward the shooter along the
            // horizontal line of fire, 0.5 units for shaft models and a negligible amount
            // otherwise, so the arrow stops short of the target's centre.
            if (!isCreature) {
                Vector2f direction = new Vector2f(target.getXPos() - xPosition, target.getYPos() - yPosition);
                direction.normalize();
                float x = direction.x;
                float y = direction.y;
                if (modelName.toString().contains("model.arrow.shaft")) {
                    x *= 0.5f;
                    y *= 0.5f;
                } else {
                    x *= 0.0001f;
                    y *= 0.0001f;
                }

                targetPositionXOffset -= x;
                targetPositionYOffset -= y;
            }

            this.oldTargetPosition = new Vector3f(target.getXPos() + targetPositionXOffset, target.getYPos() + targetPositionYOffset, target.getHPos() + targetPositionHOffset);
            // Uses the raw start point and the target origin without sideways offsets, so length
            // approximates the distance to cover.
            vector = new Vector3f(target.getXPos() - startX, target.getYPos() - startY, target.getHPos() - startH + targetPositionHOffset);
            length = vector.length();
        } else {
            this.oldTargetPosition = new Vector3f(this.endPosX, this.endPosY, this.endPosH + targetPositionHOffset);
            vector = new Vector3f(this.endPosX - startX, this.endPosY - startY, this.endPosH - startH + targetPositionHOffset);
            length = vector.length();
        }

        // Shots longer than 20 units fly a gravity arc and get 7 percent less flight time.
        if (length > 20f) {
            flyingInArc = true;

            totalTimeInAir *= 0.93f;
        } else {
            flyingInArc = false;
        }

        // Converts distance per millisecond into distance per tick at 24 ticks a second; e.g.
        // length 30 over 1000 ms becomes 930 ms in an arc, 0.0323 per ms, 32.3 per second and
        // about 1.34 per tick.
        float speedPerMillisecond = (length / totalTimeInAir);
        float speedperSecond = speedPerMillisecond * 1000;
        this.speed = speedperSecond / 24.0f;

        // Starting lift is gravity times half the flight's tick count (0.02 is half of 0.04), so a
        // parabola launched with it returns to its start height when the flight time is up; 930 ms
        // is 22.3 ticks, giving 0.446.
        this.hVelocity = (((totalTimeInAir / 1000) * 24.0f) * 0.02f);


        vector.normalize();
        // Adds the straight-line climb or drop per tick so the arc ends near the aim height
        // instead of the start height.
        this.hVelocity += (vector.z * speed);

        if (modelName.toString().contains("model.arrow.shaft")) {
            rotate -= 90;
        }

        if (modelName.toString().contains("model.arrow.hunting")) {
            pitchRotation = 90.0f;
        } else {
            pitchRotation = 80.0f;
        }

        // Straight shots get a fixed pitch toward the aim point here; arcs have their pitch
        // recomputed every tick from hVelocity.
        if (!flyingInArc) {
            pitchRotation += calculatePitchRotation(oldTargetPosition);
        }

        model = new ProjectileCellRenderable("Arrow", modelName, xPosition, hPosition, yPosition, rotate, layer);
        model.initialize();
        // The model starts at alpha 0, the value the fade later raises past 1.
        model.setTransparency(true, 0, alpha);
        model.setPitchRotation(pitchRotation);
        world.getCellRenderer().addRenderable(model);

        // Ticks the arrow stays on the target before fading starts; alphaTime grows by one per
        // on-target tick.
        if (isCreature == true) {
            alphaTotalTime = 1000f;
        } else {
            alphaTotalTime = 400.0f;
        }
    }

    @Override
    public boolean gameTick() {
        Vector3f currentTarget;

        if (target != null) {
            currentTarget = new Vector3f(target.getXPos() + targetPositionXOffset, target.getYPos() + targetPositionYOffset, target.getHPos() + targetPositionHOffset);
        } else {
            currentTarget = new Vector3f(endPosX, endPosY, endPosH + targetPositionHOffset);
        }

        // Only horizontal distance is measured; z stays 0.
        final Vector3f metersLeft = new Vector3f(0.0f,0.0f,0.0f);
        metersLeft.x = currentTarget.x - xPosition;
        metersLeft.y = currentTarget.y - yPosition;
        final float metersLeftLength = metersLeft.length();

        //
        // The length of metersLeft is the number of meters between the arrow and the target.
        // If that length is less than the hitOffset ( the size of the arrow ), then we're close enough to be "done",
        // and we can hit the target and update the arrow as it remains inside the target ( or miss and end projectile
        // when it's target is out of sight. Projectiles without targets will always have a endPos specified.
        //
        // When the projectile is not yet done being fired, calculate the new X and Y locations
        //
        if (metersLeftLength > hitOffset && !done) {
            calculatePosition(currentTarget);
        } else {
            // A shot at a ground point has nothing to stick in, so it removes its model and
            // returns false at once.
            if (target == null) {
                getWorld().getCellRenderer().removeRenderable(model, true);
                return false;
            }

            // Once set, done is never cleared, so later ticks skip steering even if the target
            // moves away.
            done = true;
        }

        if (flyingInArc) {
            calculatePitchRotation();
        }

        //
        // projectile is currently in flight
        //
        if (!done) {
            updateArrowInAir(currentTarget);
        } else {
            //
            // projectile is done and it's affected by the target.
            //
            if (!updateArrowOnTarget()) {
                return false;
            }
        }

        // Stored each tick so the creature branch of updateArrowOnTarget can turn the arrow by the
        // target's change in facing since the previous tick.
        if (target != null) {
            if (targetId == -1) {
                oldTargetRotation = getWorld().getPlayerRotX();
            } else {
                oldTargetRotation = target.getRot();
            }
        }

        return true;
    }

    /**
     * Since force is desired minus velocity and is added in full, velocity becomes exactly
     * desired, so each tick moves speed units along the 3D direction and the horizontal step
     * shrinks when the aim point is far above or below. The divisor cannot be zero because
     * gameTick only calls this while horizontal distance exceeds hitOffset.
     */
    private void calculatePosition(Vector3f currentTarget) {
        Vector3f force = new Vector3f(0.0f,0.0f,0.0f);
        Vector3f desired = new Vector3f(0.0f,0.0f,0.0f);
        Vector3f targetToProjectilePositionLenght = new Vector3f(0.0f,0.0f,0.0f);

        targetToProjectilePositionLenght.x = currentTarget.x - xPosition;
        targetToProjectilePositionLenght.y = currentTarget.y - yPosition;
        targetToProjectilePositionLenght.z = currentTarget.z - hPosition;

        float targetPositionLenght = targetToProjectilePositionLenght.length();

        desired.x = ((targetToProjectilePositionLenght.x / targetPositionLenght) * speed);
        desired.y = ((targetToProjectilePositionLenght.y / targetPositionLenght) * speed);

        force.x = desired.x - velocity.x;
        force.y = desired.y - velocity.y;

        velocity.x += force.x;
        velocity.y += force.y;

        xPosition += velocity.x;
        yPosition += velocity.y;

        // In an arc the height ignores the aim direction and follows hVelocity, which loses
        // gravity each tick; e.g. 0.446 drops to 0.406 after one tick.
        if (flyingInArc) {
            hVelocity -= gravity;
            hPosition += hVelocity;
        } else {
            desired.z = (targetToProjectilePositionLenght.z / targetPositionLenght) * speed;
            force.z = desired.z - velocity.z;
            velocity.z += force.z;
            hPosition += velocity.z;
        }
    }

    /**
     * calculateRotation must run before oldTargetPosition is overwritten, since it measures the
     * turn against the previous aim point.
     */
    private void updateArrowInAir(Vector3f currentTarget) {
        rotate = calculateRotation(currentTarget.x, currentTarget.y, currentTarget.z);
        model.setYawRotation(rotate);

        if (target != null) {
            oldTargetPosition.x = target.getXPos() + targetPositionXOffset;
            oldTargetPosition.y = target.getYPos() + targetPositionYOffset;
            oldTargetPosition.z = target.getHPos() + targetPositionHOffset;

            model.setPosition(xPosition, yPosition, hPosition);
        } else {
            oldTargetPosition.x = currentTarget.x;
            oldTargetPosition.y = currentTarget.y;
            oldTargetPosition.z = currentTarget.z;

            model.setPosition(xPosition, yPosition, hPosition);
        }
    }

    private boolean attachToColladaModel = true;
    /**
     * Runs every tick after the hit: keeps the arrow on the target, then after alphaTotalTime
     * ticks raises alpha by 0.05 a tick and returns false once alpha passes 1, about 20 ticks
     * later.
     */
    private boolean updateArrowOnTarget() {
        if (target != null && target.getModelWrapper() != null) {
            if (target.getModelWrapper().isCollada()) {
                // Collada targets take the arrow onto the chosen bone once; it then leaves the
                // cell renderer, and attachToColladaModel being false later tells the fade to
                // detach it from the target instead of removing a renderable.
                if (attachToColladaModel) {
                    attachToColladaModel = false;
                    target.attachModelToPlayer(nullString, model);
                    model.setNullRotationOffsetY(target.getRot());
                    getWorld().getCellRenderer().removeRenderable(model, true);
                }
            } else {
                if (targetId == -1) {
                    // The local player's position comes from the world rather than from the target
                    // renderable.
                    model.setPosition(getWorld().getPlayerPosX() + targetPositionXOffset, getWorld().getPlayerPosY() + targetPositionYOffset, getWorld().getPlayerPosH() + targetPositionHOffset);

                    if (once) {
                        model.setAttachedToPlayer(true, targetPositionXOffset, targetPositionYOffset, targetPositionHOffset, rotate);
                        once = false;
                    }
                } else if (isCreature) {
                    model.setPosition(target.getXPos() + targetPositionXOffset, target.getYPos() + targetPositionYOffset, target.getHPos() + targetPositionHOffset);

                    // Example: if the creature turned from 30 to 45 degrees since the last tick,
                    // the arrow's yaw grows by 15.
                    float newRotation = target.getRot() - oldTargetRotation;
                    rotate += newRotation;
                    model.setYawRotation(rotate);
                } else {
                    model.setPosition(target.getXPos() + targetPositionXOffset, target.getYPos() + targetPositionYOffset, target.getHPos() + targetPositionHOffset);
                }
            }
        }

        //
        // You can tweak the time and speedup or slowdown the alpha time
        //
        if (alphaTime > alphaTotalTime) {
            // Applies the alpha from the previous tick before raising it.
            model.setTransparency(true, 0, alpha);

            alpha += 0.05f;

            if (alpha > 1.0f) {
                if (!attachToColladaModel) {
                    if (target != null)
                        target.detachModelToPlayer(nullString);
                } else {
                    getWorld().getCellRenderer().removeRenderable(model, true);
                }
                return false;
            }
        } else {
            alphaTime+=1.0f;
        }

        return true;
    }

    /**
     * Returns rotate plus the signed angle between the directions to the new and previous aim
     * points, both taken from the arrow's current position. A target that did not move gives angle
     * 0 and leaves the yaw unchanged; the sign follows the z of their cross product.
     */
    private float calculateRotation(float targetPositionX, float targetPositionY, float targetPositionH) {
        Vector3f A = new Vector3f(targetPositionX - xPosition, targetPositionY - yPosition, targetPositionH - hPosition);
        Vector3f B = new Vector3f(oldTargetPosition.x - xPosition, oldTargetPosition.y - yPosition, oldTargetPosition.z - hPosition);

        A.normalize();
        B.normalize();

        Vector3f axis = new Vector3f();

        axis.cross(A, B);

        // Clamping to 1 keeps rounding from making acos return NaN for nearly parallel vectors.
        float angle = Math.min(A.dot(B), 1.0f);
        angle = (float)Math.acos(angle);

        if (axis.z < 0) {
            angle = -angle;
        }

        return rotate + (float)Math.toDegrees(angle);
    }

    /**
     * Pitches an arcing arrow by atan(hVelocity * speed) above its base pitch; e.g. 0.446 times
     * 1.34 is about 0.6, roughly 31 degrees at launch, turning negative once hVelocity falls below
     * zero.
     */
    private void calculatePitchRotation() {
        float angle = 0f;

        angle = (float)Math.atan(hVelocity * speed);
        angle = (float)Math.toDegrees(angle);

        model.setPitchRotation(pitchRotation + angle);
    }

    /**
     * Returns the elevation angle from the arrow to the point, between its horizontal projection
     * and the full direction; e.g. 3 across and 4 up give a dot of 0.6 and 53.1 degrees, negated
     * when oldTargetPosition lies below the arrow.
     */
    private float calculatePitchRotation(Vector3f currentTarget) {
        Vector3f A = new Vector3f();
        Vector3f B = new Vector3f();

        A.x = currentTarget.x - xPosition;
        A.y = currentTarget.y - yPosition;
        A.z = 0.0f;

        B.x = currentTarget.x - xPosition;
        B.y = currentTarget.y - yPosition;
        B.z = currentTarget.z - hPosition;

        A.normalize();
        B.normalize();

        Vector3f axis = new Vector3f();

        axis.cross(A, B);

        float angle = Math.min(A.dot(B), 1.0f);
        angle = (float)Math.acos(angle);
        angle = (float)Math.toDegrees(angle);

        if (oldTargetPosition.z < hPosition) {
            angle = -angle;
        }

        return angle;
    }

    /**
     * Reads the shoot null point of the source model when it is loaded and defines one; otherwise
     * returns a new default Vector.
     */
    private Vector getOffset(CellRenderable source) {
        if (source != null && source.getModelWrapper() != null && source.getModelWrapper().isLoaded()
        && source.getModelWrapper().getModelData().hasNull("shoot")) {
            Vector pos = source.getModelWrapper().getModelData().getNullOffset("shoot", new Vector());

            if (pos != null) {
                return pos;
            }
        }

        return (new Vector());
    }

    /**
     * Rotates point about center by angle degrees, positive angles turning clockwise in x-y; e.g.
     * 90 degrees takes (1, 0) to (0, -1). The result's z stays 0 for the caller to fill.
     */
    private Vector3f rotate(float angle, Vector2f center, Vector2f point) {
        double rads = angle * Math.PI / 180;
        Vector3f nPoint = new Vector3f();
        nPoint.x = (float)(center.x + (point.x - center.x) * Math.cos(rads) + (point.y - center.y) * Math.sin(rads));
        nPoint.y = (float)(center.y - (point.x - center.x) * Math.sin(rads) + (point.y - center.y) * Math.cos(rads));
        return nPoint;
    }
}
