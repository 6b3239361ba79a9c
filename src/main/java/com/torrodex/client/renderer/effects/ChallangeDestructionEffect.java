/*
 * Applies one step of a challenge-destruction sequence to the world when it is constructed. Step 1
 * shifts the clock to night, step 2 starts red rain with repeated lightning, step 4 puts the
 * renderer and all players into ghost mode, and other steps do nothing. gameTick always returns
 * true, so the effect never ends by itself.
 */
package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;

import java.util.Random;

public class ChallangeDestructionEffect extends Effect {

    private final Random random;
    private float lightningTime = 0F;
    private boolean useLightning = false;

    public ChallangeDestructionEffect(World world, int step) {
        super(world);
        random = new Random();
        switch (step) {
            case 1 -> setNight();
            case 2 -> {
                world.getWeather().setIgnoreWeather(true);
                world.getWeather().setChallengeDestruction(true);
                world.getWeather().changeToRain();
                world.getWeather().setRainColor(1F, 0F, 0F);
                world.getWeather().setRain(1F);
                useLightning = true;
            }
            case 4 -> {
                world.getCellRenderer().setGhostMode(true);
                world.getCellRenderer().setAllPlayersInGhostMode();
            }
            default -> {
            }
        }
    }

    @Override
    public boolean gameTick() {
        if (useLightning) {
            lightningTime += 1F / 24F;
            // The timer grows by 1/24 each tick, so a bolt appears about once a second.
            if (lightningTime > 1F) {
                int radie = 4000;
                // nextInt(8001) returns 0 to 8000, so each offset falls between -4000 and 4000
                // inclusive around the player.
                int randomX = -radie + random.nextInt((radie * 2) + 1);
                int randomY = -radie + random.nextInt((radie * 2) + 1);
                getWorld().getWorldRenderer().getEffectRenderer().addEffect(new LightningBoltEffect(getWorld(), getWorld().getPlayerPosX() + randomX, getWorld().getPlayerPosY() + randomY, getWorld().getPlayerPosH()));
                lightningTime = 0F;
            }
        }
        return true;
    }

    private void setNight() {
        float dayfraction = (float) getWorld().getDayFraction();
        long offsetTime = getWorld().getWurmTimeOffset();
        // Shift the time offset back by the elapsed part of the day, in seconds
        offsetTime = (long) (offsetTime + (-(dayfraction * 24F) * 3600F));
        // For example, a day fraction of 0.5 moves the offset back by 43200 seconds.
        getWorld().setWurmTimeOffset(offsetTime);
    }
}
