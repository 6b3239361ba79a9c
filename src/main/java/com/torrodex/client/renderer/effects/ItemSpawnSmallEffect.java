/*
 * Repeatedly drops the "spawneffectshort" particle effect from 1000 units above the ground down to
 * the ground, pauses, then restarts it from the top. gameTick lowers the effect 1.7 per tick until
 * it lands. After landing it asks the effect to stop and counts about 30 seconds in 1/24 steps. It
 * then removes, re-initialises and re-adds the effect. gameTick always returns true, so the cycle
 * repeats until removed() stops the particle effect.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

public class ItemSpawnSmallEffect extends Effect {

    private CustomParticleEffect particleEffect;
    final CustomParticleEffectInfo effectInfo;
    
    private float timer;
    
    private final float timerSwitch;
    
    private final float groundHeight;
    private float groundHeightOffset;
    /**
     * Drop height above ground used at the start and at each restart.
     */
    private final float groundHeightOffsetDefault;
    
    private final float x;
    private final float y;
    
    public ItemSpawnSmallEffect(World world, float x, float y, float h) {
        super(world);

        this.x = x;
        this.y = y;
        
        this.groundHeight = h;
        
        this.groundHeightOffsetDefault = 1000f;
        this.groundHeightOffset = this.groundHeightOffsetDefault;
                
        String effectName = "spawneffectshort";
                                
        effectInfo = CustomParticleEffectXml.getCustomParticleList().get(effectName);
        if(effectInfo != null) {
            particleEffect = new CustomParticleEffect(world, effectName, "");
            particleEffect.setPosition(x, this.groundHeight + this.groundHeightOffset, y);
            particleEffect.initialize(world, effectInfo, null, 0, 0f);
            world.getWorldRenderer().getEffectRenderer().addEffect(particleEffect);
        }  
        
        timer = 0f;
        // Pause before restarting, counted in 1/24 steps, so exceeding 30 takes about 720 ticks.
        timerSwitch = 30f;
    }

    @Override
    public boolean gameTick() {
        
        if(particleEffect != null) {
            // From 1000 at 1.7 per tick, the offset first reaches zero or below after 589 ticks,
            // at about -1.3.
            if(this.groundHeightOffset <= 0f) {
                
                
                // timer is exactly zero only on the first landed tick of a cycle, so the stop
                // request is sent once; the increment moves it off zero at once.
                if(this.timer == 0f) {
                    particleEffect.removeEffectInNextGameTick();
                    this.timer += 0.04166666666f;
                
                } else if(this.timer > this.timerSwitch) {
                
                    // Restart: the same effect object is taken out of the effect renderer,
                    // re-initialised at the top and added again.
                    this.groundHeightOffset = 1000f;
                    getWorld().getWorldRenderer().getEffectRenderer().removeEffect(particleEffect);
                    if(effectInfo != null) {
                        particleEffect.setPosition(x, this.groundHeight + this.groundHeightOffset, y);
                        particleEffect.initialize(getWorld(), effectInfo, null, 0, 0f);
                        getWorld().getWorldRenderer().getEffectRenderer().addEffect(particleEffect);
                    }
                    this.timer = 0f;
                } else {
                    this.timer += 0.04166666666f;
                }
            } else {
            
                this.groundHeightOffset -= 1.7f;
                particleEffect.setPosition(x, this.groundHeight + this.groundHeightOffset, y); 
            }
        }
        
        return true;
    }
    
    @Override
    public void removed() {
        if(particleEffect != null) {
            particleEffect.removeEffectInNextGameTick();
        }
    }
}
