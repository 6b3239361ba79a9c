/*
 * Flies an ice-shard model from a caster toward a target that may move, and the shard's position
 * doubles as a blue point light. lightPosition is the only record of where the shard is. Each
 * tick, gameTick steers it one unit straight at the target's current spot, places the model one
 * unit above it, and turns the model by how far the bearing to the target has changed since the
 * previous tick. Once within one unit of the target, the shard bursts into snow gas, removes the
 * model from the cell renderer and returns false.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.Gas;
import com.torrodex.client.util.SecureStrings;

import java.util.Random;

import javax.vecmath.Vector3f;

import org.lwjgl.util.vector.Vector4f;

public class ShardOfIce extends Effect implements LightSource{
    private final CellRenderable target;
    private final ProjectileCellRenderable model;
    private float rotation;
    private final float speed;
    private final Vector3f velocity;
    /**
     * Target position seen on the previous tick. The rotation helpers compare against it, so it
     * must be refreshed only after they run.
     */
    private Vector3f oldTargetPosition;
    private boolean remove;
    private final static float lightSize = 5f;
    private final Random random;
    private Color lightColor;

    private Vector4f lightPosition;
    private boolean once;

    public ShardOfIce(World world, SecureStrings modelName, float x, float h, float y, float rot, CellRenderable target, int layer) {
        super(world);
        this.lightColor = new Color(0.3f, 0.3f, 1f, 1f);
        this.lightPosition = new Vector4f(0f, 0f, 0f, 1f);
        this.once = true;
        this.target = target;
        // Yaw starts at 180 minus rot. The same value is kept in rotation, and calculateRotation
        // adds to it each tick.
        this.model = new ProjectileCellRenderable("Shard Of Ice", modelName, x, h, y, -rot + 180f, layer);
        this.model.initialize();
        this.rotation = -rot + 180f;
        this.model.setYawRotation(this.rotation);
        Vector3f direction = new Vector3f(0f, 0f, 0f);
        direction.x = target.getXPos() - x;
        direction.y = target.getYPos() - y;
        direction.z = target.getHPos() - h;
        direction.normalize();
        // The shard starts 0.7 units toward the target in x and y only, at the launch height h.
        this.lightPosition.x = x + (direction.x * 0.7f);
        this.lightPosition.y = y + (direction.y * 0.7f);
        this.lightPosition.z = h;
        this.speed = 1f;
        this.velocity = new Vector3f(0f, 0f, 0f);
        this.oldTargetPosition = new Vector3f(target.getXPos(), target.getYPos(), target.getHPos());
        this.remove = false;
        this.random = new Random();
        // This call must come after oldTargetPosition and lightPosition are assigned, because
        // calculatePitchRotation reads both.
        this.model.setPitchRotation(-calculatePitchRotation(h));
        world.getCellRenderer().addRenderable(this.model);
    }

    @Override
    public boolean gameTick() {
        if (this.once){
            this.once = false;
            // Spawn the tail particles only on the first tick
            for (int i = 0; i < 3; ++i){
                // Each puff gets random components between -1 and 1, so the three spread in all
                // directions.
                Gas snowGasTail = new Gas(this.getWorld(), this.lightPosition.x , this.lightPosition.y, this.lightPosition.z + 1f, 1, new Random(), 1, 0.3f, 0.3f, 1f, (this.random.nextFloat() * 2) - 1, (this.random.nextFloat() * 2) - 1, (this.random.nextFloat() * 2) - 1, 0.3f, 1f);
                this.getWorld().getWorldRenderer().addParticle(snowGasTail);
            }
        }
        // Replace this with a blend between the intial direction and the the new direction (or just the direction)
        if (this.target != null){
            Vector3f force = new Vector3f(0f, 0f, 0f);
            Vector3f currentTarget = new Vector3f(this.target.getXPos(), this.target.getYPos(), this.target.getHPos());
            Vector3f projectilePosition = new Vector3f(this.lightPosition.x, this.lightPosition.y, this.lightPosition.z);
            Vector3f targetToProjectilePositionLenght = new Vector3f(0f, 0f, 0f);
            targetToProjectilePositionLenght.x = currentTarget.x - projectilePosition.x;
            targetToProjectilePositionLenght.y = currentTarget.y - projectilePosition.y;
            targetToProjectilePositionLenght.z = currentTarget.z - projectilePosition.z;
            float targetPositionLenght = targetToProjectilePositionLenght.length();

            if (targetPositionLenght > 1f){
                Vector3f desired = new Vector3f(0f, 0f, 0f);
                // force is desired minus velocity and is added in full, so velocity ends equal to
                // desired. The shard therefore moves exactly speed (1 unit) per tick toward the
                // target's current position; a still target 10 units away is reached on the tenth
                // tick.
                desired.x = targetToProjectilePositionLenght.x / targetPositionLenght * this.speed;
                desired.y = targetToProjectilePositionLenght.y / targetPositionLenght * this.speed;
                desired.z = targetToProjectilePositionLenght.z / targetPositionLenght * this.speed;
                force.x = desired.x - this.velocity.x;
                force.y = desired.y - this.velocity.y;
                force.z = desired.z - this.velocity.z;
                // Accelerate
                this.velocity.x += force.x;
                this.velocity.y += force.y;
                this.velocity.z += force.z;
                // Move the shard
                this.lightPosition.x += this.velocity.x;
                this.lightPosition.y += this.velocity.y;
                this.lightPosition.z += this.velocity.z;
            }
            else{
                // The shard is within one unit: release five gas puffs with random components
                // between 0 and 1, and mark the shard for removal at the end of this tick.
                this.remove = true;
                for (int i = 0; i < 5; ++i){
                    Gas snowGas = new Gas(this.getWorld(), this.lightPosition.x, this.lightPosition.y, this.lightPosition.z + 1f, 1, new Random(), 1, 0.3f, 0.3f, 1f, this.random.nextFloat(), this.random.nextFloat(), this.random.nextFloat(), 1f, 1f);
                    this.getWorld().getWorldRenderer().addParticle(snowGas);
                }
            }
        }
        // Runs after the move and before oldTargetPosition is refreshed. It therefore measures,
        // from the new shard position, how the bearing changed between last tick's target spot and
        // this tick's.
        this.rotation = calculateRotation();
		this.model.setYawRotation(this.rotation);
		this.model.setPitchRotation(-calculatePitchRotation(this.lightPosition.z));
		this.model.setPosition(this.lightPosition.x, this.lightPosition.y, this.lightPosition.z + 1f);
		this.oldTargetPosition = new Vector3f(this.target.getXPos(), this.target.getYPos(), this.target.getHPos());
		if (this.remove) {
		    // The model is taken off only after its last position update, and returning false ends
		    // the effect.
		    this.getWorld().getCellRenderer().removeRenderable(this.model, true);
			return false;
		}
		return true;
    }

    private float calculateRotation(){
        // A points to where the target is now and B to where it was. The angle between them,
        // signed by the z of A×B, is added to the current yaw in degrees.
        Vector3f A = new Vector3f(this.target.getXPos() - this.lightPosition.x, this.target.getYPos() - this.lightPosition.y, this.target.getHPos() - this.lightPosition.z);
        Vector3f B = new Vector3f(this.oldTargetPosition.x - this.lightPosition.x, this.oldTargetPosition.y - this.lightPosition.y, this.oldTargetPosition.z - this.lightPosition.z);
        A.normalize();
        B.normalize();
        Vector3f axis = new Vector3f();
        axis.cross(A, B);
        // The clamp keeps rounding from pushing the cosine above 1, where acos would give NaN.
        float angle = Math.min(A.dot(B), 1f);
        angle = (float) Math.acos(angle);
        if (axis.z < 0F){
            angle = -angle;
        }
        return this.rotation + (float) Math.toDegrees(angle);
    }
    /**
     * Returns the elevation angle in degrees from the shard to the previous target spot, negative
     * when that spot is lower. Callers pass the shard's own height, so A is the level part of B.
     * Example: a target 3 ahead and 3 below gives A=(3,0,0) and B=(3,0,-3), an angle of 45
     * degrees, returned as -45.
     */
    private float calculatePitchRotation(float currentPositionH){
        Vector3f A = new Vector3f(this.oldTargetPosition.x - this.lightPosition.x, this.oldTargetPosition.y - this.lightPosition.y, currentPositionH - this.lightPosition.z);
        Vector3f B = new Vector3f(this.oldTargetPosition.x - this.lightPosition.x, this.oldTargetPosition.y - this.lightPosition.y, this.oldTargetPosition.z - this.lightPosition.z);
        A.normalize();
        B.normalize();
        Vector3f axis = new Vector3f();
        axis.cross(A, B);
        float angle = Math.min(A.dot(B), 1f);
        angle = (float) Math.acos(angle);
        angle = (float) Math.toDegrees(angle);
        if (this.oldTargetPosition.z < this.lightPosition.z){
            angle = -angle;
        }
        return angle;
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
        return lightSize;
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
