/*
 * Animates a straight ravine line. Each tick it scatters rock sprites at fixed steps along one of
 * eight compass directions from a start point, and it slides a warning beam's end point back and
 * forth along that line. The beam itself is drawn by a GlobalWarningEffect placed at the start
 * point's terrain height: gameTick advances it and moves the end point, and render draws it out to
 * that point. The effect ends once time reaches 70, about 1680 ticks at 1/24 per tick.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.particles.IcePillarParticle;

import java.util.Random;

public class RavineEffect extends Effect {
		private final float startX;
		private final float startY;
		private float currentX;
		private float currentY;
		/**
		 * Compass code 0 to 7. checkDirection turns it into directionX/directionY; any other value
		 * leaves both at zero, so nothing moves.
		 */
		private final int direction;
		private final float length; 
		private float directionX; 
		private float directionY; 
		private float time;
		private float speed;
		/**
		 * Distance still to go before the end point turns back. speed flips sign when this leaves
		 * the range 0 to length.
		 */
		private float currentLengthToEnd;
		private final Random random;
		// WE could replace the glow effect with boulder, ice shard ect.
		private final GlobalWarningEffect globalWarningEffect;

		/* Direction */
		public static final byte north = 0;
		/**
		 * These codes match the cases in checkDirection. y grows southward, so north gives
		 * directionY = -1.
		 */
		public static final byte northeast = 1;
		public static final byte east = 2;
		public static final byte southeast = 3;
		public static final byte south = 4;
		public static final byte southwest = 5;
		public static final byte west = 6;
		public static final byte northwest = 7;

    public RavineEffect(World world, float startX, float startY, int direction, float length, final int entityId) {
        super(world);
		this.startX = startX;
		this.startY = startY;
		this.direction = direction;
		// Example: a length of 2 becomes 8, so gameTick places up to 8 particles and the end point
		// travels about 8 units out.
		this.length = length * 4f; // 4 units
		this.time = 0f;
		this.currentLengthToEnd = this.length;
		this.speed = 0.3f;
		this.random = new Random();
		this.currentX = this.startX;
		this.currentY = this.startY;
		this.directionX = 0f;
		this.directionY = 0f;
		checkDirection();
		// We could replace the glowe effect with line effect
		this.globalWarningEffect = new GlobalWarningEffect(world, startX, startY, world.getNearTerrainBuffer().getInterpolatedHeight(startX, startY), entityId, true, false, true);
    }

    @Override
    public void render(Queue queue, float alpha) {
		this.globalWarningEffect.renderBeam(queue, alpha, this.currentX, this.currentY);
    }

    @Override
    public boolean gameTick() {
        this.globalWarningEffect.gameTick();
		time += 0.041666668f;
		if (time >= 70f)
			return false;
        // show particles along the line
		for (int i = 0; i < this.length; ++i){
			// 30% chance for a particle at each unit
			if (this.random.nextFloat() <= 0.3f){
				float x = this.startX + (this.directionX * (i*4));
				float y = this.startY +  (this.directionY * (i*4));
				float h = this.getWorld().getNearTerrainBuffer().getInterpolatedHeight(x, y);
				addParticle(x, y, h);
			}
		}
		
		// Move the glow sphere (or replacement) left or right
		this.currentLengthToEnd += - this.speed;
		// The distance counter and the position share one speed. Once the counter reaches 0 the
		// end point heads back toward the start, and past length it turns outward again.
		if (this.currentLengthToEnd <= 0f){
			this.speed = -0.3f;
		}
		else if (this.currentLengthToEnd > this.length){
			this.speed = 0.3f;
		}
		
		this.currentX += this.speed * this.directionX;
		this.currentY += this.speed * this.directionY;
		return true;
    }

	private void addParticle(float x, float y, float h){
		IcePillarParticle particle = new IcePillarParticle(this.getWorld(), x, y, h, 1, this.random,  0, 1f);
		particle.setTexture("img.sprite.stone" + this.random.nextInt(3));
		particle.setTexCoord(null);
		particle.setRotation(this.random.nextInt(360));
		this.getWorld().getWorldRenderer().addParticle(particle);
	}
	
	public void checkDirection(){
		switch (this.direction){
			case 0 : this.directionY = -1f; break;
			case 1 : this.directionY = -1f; this.directionX = 1f; break;
			case 2 : this.directionX = 1f; break;
			case 3 : this.directionY = 1f; this.directionX = 1f; break;
			case 4 : this.directionY = 1f; break;
			case 5 : this.directionY = 1f; this.directionX = -1f; break;
			case 6 : this.directionX = -1f; break;
			case 7 : this.directionX = -1f; this.directionY = -1f; break;
		}
		
	}
}
