/*
 * Flies a boulder model from a start point to the centre of a target tile on a ballistic arc,
 * leaving smoke and a fire trail. On arrival it bursts into flame and leaves a fire effect with a
 * light for about 60 seconds. The constructor derives a per-tick horizontal speed and a starting
 * vertical velocity from the flight time. Each gameTick steers at the target, applies gravity,
 * moves the model and spawns particles. The old position fields keep the previous tick's position
 * until the particles are spawned, so the trail fills the step between the two positions.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.ProjectileCellRenderable;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;
import com.torrodex.client.renderer.particles.SmokeParticle;
import com.torrodex.client.util.SecureStrings;

import java.util.Random;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

public class LavaBoulderProjectile extends Effect {

    private final ProjectileCellRenderable model;
    private float xPosition;
    private float yPosition;
    private float hPosition;
    private float oldXPosition;
    private float oldYPosition;
    private float oldHPosition;
    
    private final Vector3f velocity;
    private final Vector3f targetPosition;
    private final float speed;
    private float hVelocity;
    /**
     * Vertical acceleration per tick, subtracted from hVelocity on each step.
     */
    private static final float gravity = (4f / 100f);
    
    private final Random random;
    
    /**
     * Seconds since landing in 1/24 steps; zero marks the first landed tick.
     */
    private float endTimer = 0f;
    
    private FireEffect fireEffect;
    
    /**
     * Four texture-coordinate quads, each giving the four (u, v) corners of one quarter of the
     * texture, so each impact flame shows a random quarter.
     */
    private final float[][] textureCoords = new float[][] {
            //top-left
            {
                0f, 0f,
                    0.5f, 0f,
                    0.5f, 0.5f,
                    0f, 0.5f

            },
            //top-right
            {
                0.5f, 0f,
                    1f, 0f,
                    1f, 0.5f,
                    0.5f, 0.5f

            },
            //bot-left
            {
                0f, 0.5f,
                    0.5f, 0.5f,
                    0.5f, 1f,
                    0f, 1f
            },            
            //bot-right
            {
                0.5f, 0.5f,
                    1f, 0.5f,
                    1f, 1f,
                    0.5f, 1f
            }
  
    };

    
    
    
    public LavaBoulderProjectile(final World world, final SecureStrings modelName, final float startX, final float startY, final float startH,
	                         final float endX, final float endY, final float endH, final float totalTimeInAir,
	                         final float rot, int layer) {
	super(world);
	
	// The target is the centre of tile (endX, endY) with tiles four units wide, e.g. tile (3, 5)
	// gives (14, 22); the height is used as given.
	this.targetPosition = new Vector3f(endX * 4f + 2f, endY * 4f + 2f, endH);
	this.velocity = new Vector3f();
	final Vector3f vector = new Vector3f();
	vector.x = (endX * 4f + 2f) - startX;
	vector.y = (endY * 4f + 2f) - startY;
	vector.z = endH - startH;
	
	final float length = vector.length();
	// Speed is the straight 3D distance over the flight time, divided by 24 for a per-tick step;
	// e.g. 48 units in 2 seconds is 24 per second, or 1 per tick.
	final float speedPerSecond = (length / totalTimeInAir);
	this.speed = (speedPerSecond / 24f);
	// Starting upward speed is half of the gravity gathered over the whole flight, so the rise and
	// the fall balance: 2 seconds is 48 ticks, and 48 * 0.04 * 0.5 = 0.96. The z share of the
	// speed is added next to cover the height difference.
	this.hVelocity = (totalTimeInAir * 24f * gravity * 0.5f);
	vector.normalize();
	
	this.hVelocity += (vector.z * this.speed);
	this.xPosition = startX;
	this.yPosition = startY;
	this.hPosition = startH;
	
        //Add air model
        String newModelName = modelName.toString();
        newModelName += ".Air";

	// The model constructor takes height before y, while setPosition later takes (x, y, h).
	this.model = new ProjectileCellRenderable("Boulder", new SecureStrings(newModelName), startX, startH, startY, rot, layer);
	this.model.initialize();
	world.getCellRenderer().addRenderable(this.model);
        
        this.random = new Random();
        
        this.oldXPosition = this.xPosition;
        this.oldYPosition = this.yPosition;
        this.oldHPosition = this.hPosition;
    }
        
    @Override
    public boolean gameTick() {
	//between our position and target position in meters
        final Vector2f metersLeft = new Vector2f(0, 0);
	metersLeft.x = (this.targetPosition.x - this.xPosition);
	metersLeft.y = (this.targetPosition.y - this.yPosition);
	final float metersLeftLength = metersLeft.length();
        
	// If the boulder is falling and drops below the target height before it gets within 1 unit
	// horizontally, it lands there with the impact burst but no lasting fire.
	if ((this.hVelocity < 0) && (this.hPosition < this.targetPosition.z)) {
	    getWorld().getCellRenderer().removeRenderable(this.model, true);
	    this.hPosition = this.targetPosition.z;
	    addFireHitting();
            
            return false;
        }
        
        // Horizontal distance only; once within 1 unit the flight ends whatever the height.
        if (metersLeftLength > 1.0F) {
            calculatePosition(this.targetPosition);
            this.model.setPosition(this.xPosition, this.yPosition, this.hPosition);
            // Smoke and fire read the old position before it is overwritten, so they cover the
            // step just taken.
            addSmoke();
            addFire();
            this.oldXPosition = this.xPosition;
            this.oldYPosition = this.yPosition;
            this.oldHPosition = this.hPosition;
        } else {               
            if(this.endTimer == 0f) {
                getWorld().getCellRenderer().removeRenderable(this.model, true);
                this.hPosition = this.targetPosition.z;
                addFireHitting();
                
                // The int cast comes before the division: x 10.7 becomes 10, 10 / 4 = 2, and the
                // fire is centred at 10.
                int xTile = (int) this.xPosition / 4;
                int yTile = (int) this.yPosition / 4;

                float x = (xTile * 4) + 2;
                float y = (yTile * 4) + 2;
                float h = getWorld().getNearTerrainBuffer().getInterpolatedHeight(x, y);
                
                // A fire and its light are added only where the terrain height is zero or above.
                if (h >= 0f) {
                    this.fireEffect = new FireEffect(getWorld(), x, y, h + 0.1f);
                    this.fireEffect.setRadius(1f);
                    this.fireEffect.setLightsHOffset(1f);
                    getWorld().getWorldRenderer().getEffectRenderer().addEffect(this.fireEffect);
                    getWorld().getLightManager(getLayer()).addLight(fireEffect);
                } else {
                    if (this.fireEffect != null) {
                        getWorld().getLightManager(getLayer()).removeLight(fireEffect);
                    }
                    this.fireEffect = null;
                }
            } else if (this.endTimer > 60.0F) {
            // Reached once endTimer passes 60, about 1440 ticks after landing; the fire effect and
            // its light are removed before gameTick returns false.
            if (this.fireEffect != null) {
                getWorld().getWorldRenderer().getEffectRenderer().removeEffect(this.fireEffect);
                getWorld().getLightManager(getLayer()).removeLight(fireEffect);
            }
            return false;
        }
        // Incremented on every landed tick including the first, so the zero check above is true
        // only once.
        this.endTimer += 0.04166666666666666666666666666667f;
        }
	    
	return true;
    }

    private void addSmoke() {
        // Smoke starts 0.5 above the previous position, jittered up to 0.25 sideways and up to
        // 0.05 in height.
        SmokeParticle smokeParticle = new SmokeParticle(this.getWorld(), this.oldXPosition + ((float) (Math.random()-0.5)*0.5f), this.oldYPosition + ((float) (Math.random()-0.5)*0.5f), this.oldHPosition + ((float) (Math.random()-0.5)*0.1f) + 0.5f, 30, this.random, 0);
        smokeParticle.setTexture("img.sprite.smoke");
        getWorld().getWorldRenderer().addParticle(smokeParticle);
    }
    
    
    private void addFire() {
        
        
        
        int size = 10;
        // The step from the previous to the current position is cut into ten equal parts; particle
        // i sits at part i + 1, so the last particle is at the current position.
        float newXPositionOffset = (this.xPosition - this.oldXPosition) / size;
        float newYPositionOffset = (this.yPosition - this.oldYPosition) / size;
        float newHPositionOffset = (this.hPosition - this.oldHPosition) / size;
        
        for (int i = 0; i < size; i++) {
            
            float newXPosition = this.oldXPosition + (newXPositionOffset * (i+1));
            float newYPosition = this.oldYPosition + (newYPositionOffset * (i+1));
            float newHPosition = this.oldHPosition + (newHPositionOffset * (i+1));
            
            KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(getWorld(), newXPosition, newYPosition, newHPosition, size, new Random(), 1);
            keyframeAlphaParticle.setTexture("img.sprite.smoke");
            
            // Lifetime of 5 to 14 ticks, while the colour shifts from orange (1, 0.6, 0) to
            // red-orange (1, 0.3, 0).
            final int life = random.nextInt(10) + 5;

            // Set frames
            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(0,           1f, 0.6f, 0.0f, 1f, 1f,      0f, 0f, 0.05f));
            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life,        1f, 0.3f, 0.0f, 1f, 1f,     0f, 0f, 0.05f));
        
            getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);
        }
    }    
    
    private void calculatePosition(final Vector3f currentTarget) {
	
        // Force is desired minus velocity and is then added whole, so the horizontal velocity
        // becomes exactly the desired vector each tick: full speed straight at the target.
        Vector3f force = new Vector3f(0f, 0f, 0f);
        final Vector3f desired = new Vector3f(0f, 0f, 0f);
        final Vector2f targetToProjectilePositionLenght = new Vector2f(0f, 0f);

	targetToProjectilePositionLenght.x = currentTarget.x - this.xPosition;
	targetToProjectilePositionLenght.y = currentTarget.y - this.yPosition;
	// Only called while the horizontal distance is over 1, so the divisions below never divide by
	// zero.
	final float targetPositionLenght = targetToProjectilePositionLenght.length();

	desired.x = ((targetToProjectilePositionLenght.x / targetPositionLenght) * this.speed);
	desired.y = ((targetToProjectilePositionLenght.y / targetPositionLenght) * this.speed);
	force.x = (desired.x - this.velocity.x);
	force.y = (desired.y - this.velocity.y);
	this.velocity.x += force.x;
	this.velocity.y += force.y;
	// Gravity is applied before the height step, so even the first step includes one tick of it.
	this.hVelocity -= gravity;
	this.xPosition += this.velocity.x;
	this.yPosition += this.velocity.y;
	this.hPosition += this.hVelocity;
    }


    private void addFireHitting() {
        float radius = 0.5f;

        for (int i=0; i < 20; i++) {
            // Twenty particles placed at the terrain height under the landing point, jittered up
            // to 0.25 horizontally.
            KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(this.getWorld(), this.xPosition + ((float) (Math.random()-0.5)*radius), this.yPosition + ((float) (Math.random()-0.5)*radius), getWorld().getNearTerrainBuffer().getInterpolatedHeight(this.xPosition, this.yPosition), 1, this.random, 1);
            keyframeAlphaParticle.setTexture("img.sprite.fireflame");
            //Sets a random image from the texture
            keyframeAlphaParticle.setTexCoord(textureCoords[random.nextInt(textureCoords.length)]);
            // Flip textures to give more variety.
            keyframeAlphaParticle.setXFlip(random.nextBoolean());

            final int life = random.nextInt(10) + 5;

            // firespeed and both start offsets each take one of -0.04, -0.02, 0, 0.02 or 0.04.
            final float firespeed = ((random.nextInt(5)*2)-4)/100f;
            // Set Beginning
            final float xParticlePosition = ((random.nextInt(5)*2)-4)/100f;
            final float yParticlePosition = ((random.nextInt(5)*2)-4)/100f;

            // Random rotation
            float rot1 = 0f;
            float rot2 = 0f;

            // Rotation reaches 22.5 at the middle keyframe and 45 at the end, in a random
            // direction.
            if(random.nextFloat() > 0.5) { // set rotation direction
                rot1 = 22.5f;
                rot2 = 45f;
            } else {
                rot1 = -22.5f;
                rot2 = -45f;
            }

            // Set frames
            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(0,           1f, 0.6f, 0.0f, 1f, 0.6f,      xParticlePosition, yParticlePosition, firespeed, 0f));
            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life/2,      1f, 0.3f, 0.0f, 0.3f, 0.6f,    0f, 0f, firespeed, rot1));
            keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life,        1f, 0.3f, 0.0f, 0.0f, 0.6f,     0f, 0f, firespeed, rot2));

            getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);

        }
    }
}
