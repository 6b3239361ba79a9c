/*
 * Drops a short shower of skull sprites onto a moving target. Every tick it re-reads the target's
 * position and spawns four green skull particles just above it, starting about 1.33 units up and
 * lowering the spawn height by 0.07 each tick. gameTick returns false once the offset falls to
 * 0.1, around the 20th tick, so about 76 particles are made.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;

import java.util.Random;

public class ScornOfLibila extends Effect {
    private final CellRenderable target;
    private final Random random;
    private final float r;
    private final float g;
    private final float b;
    private float x;
    private float y;
    private float h;
    private float hOffset;
    private final float hoffsetSpeed;

    public ScornOfLibila(World world, CellRenderable target) {
        super(world);
        this.target = target;
        this.random = new Random();
        this.r = 0.12f;
        this.g = 0.83f;
        this.b = 0.38f;
        this.x = target.getXPos();
        this.y = target.getYPos();
        this.h = target.getHPos();
        this.hOffset = 1.5f;
        this.hoffsetSpeed = -0.07f;
    }

    @Override
    public boolean gameTick() {
        this.x = this.target.getXPos();
        this.y = this.target.getYPos();
        this.h = this.target.getHPos();
        this.hOffset += this.hoffsetSpeed;
        if (this.hOffset <= 0.1f)
            return false;
        for (int i = 0; i < 4; ++i) {
            KeyframeAlphaParticle keyframeAlphaParticle = new KeyframeAlphaParticle(this.getWorld(), this.x + (float)(Math.random() - 0.5D) * 0.5F, this.y + (float)(Math.random() - 0.5D) * 0.5F, this.h + this.hOffset - 0.1f, 1, this.random, 2);
            keyframeAlphaParticle.setTexture("img.sprite.skull");

			keyframeAlphaParticle.setXFlip(this.random.nextBoolean());

			// Random life time
			int life = this.random.nextInt(20) + 10;
			// Random x direction
			float xParticlePosition = (float)(this.random.nextInt(5)*2 - 4)/100f;
			// Random y direction
			float yParticlePosition = (float)(this.random.nextInt(5)*2 - 4)/100f;
			// Rotation
			float rot1 = 0f;
			float rot2 = 0f;
			// One coin flip sets both later angles, so a skull keeps turning the same way: 22.5
			// then 45 degrees, or their negatives.
			if (this.random.nextFloat() > 0.5){
				rot1 = 22.5f;
				rot2 = 45f;
			}
			else {
				rot1 = -22.5f;
				rot2 = -45f;
			}
			// Start large, then shrink while moving in the given direction
			keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(0, this.r, this.g, this.b, 1f, 1.5f, xParticlePosition, yParticlePosition, 0.04f, 0f));
			// Midway, the drift values drop to zero and the 1.5 value shrinks to 0.6. The last
			// frame reaches alpha 0 at 0.3.
			keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life/2, this.r, this.g, this.b, 1f, 0.6f, 0f, 0f, 0.04f, rot1));
			// Fade
			keyframeAlphaParticle.addKeyFrame(new ParticleKeyFrame(life, this.r, this.g, this.b, 0f, 0.3f, 0f, 0f, 0.04f, rot2));
	
			this.getWorld().getWorldRenderer().addParticle(keyframeAlphaParticle);
		
        }
        return true;
    }
}
