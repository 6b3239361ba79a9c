/*
 * Holds the client's current weather values and turns them into a rain-tinted fog color, wind
 * vectors and a rain or snow precipitation renderer. It is registered as a job whose execute draws
 * precipitation into a render queue. The most recent constructor call becomes the static instance
 * that WeatherControls and Winds reach through getInstance. Single-value setters only mark the
 * state dirty, and the next tick reapplies the season check and notifies the sound engine and
 * renderer once, while setWeather applies everything at once. tick reads the sky's fog color, so
 * setSky must be called before the first tick.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.game.SeasonManager;
import com.torrodex.client.game.World;
import com.torrodex.client.job.Job;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.terrain.sky.Sky;
import com.torrodex.client.util.GLHelper;
import com.torrodex.shared.constants.WeatherConstants;

public final class Weather implements Job {

    public Sky sky;

    public static final int FOG_LINEAR = 0;
    public static final int FOG_EXP = 1;

    private float cloudiness = 0.0f;
    public float foginess = 0.0f;
    public float rain = 0.0f;
    public float xWind = 0.0f;
    public float yWind = 0.0f;
    /**
     * Wind strength; updateWinds combines it with windDir to produce xWind and yWind.
     */
    public float windForce;
    private float temperature = 20.0f;

    public final Color           sunFogColor    = new Color();
    public final Color           finalFogColor  = new Color();

    public float windDir = 0.0f;
    /**
     * Season the current precipitation renderer was chosen for; it starts at SUMMER to match the
     * initial RainRenderer, so a first check in winter switches to snow.
     */
    private SeasonManager.Season lastSeason = SeasonManager.Season.SUMMER;

    private PrecipitationRenderer precipitationRenderer;
    
    /**
     * Set by the single setters and cleared by tick, so several setter calls within one frame lead
     * to a single notification.
     */
    private boolean weatherDirty = false;

    public Winds wind = new Winds();

    /**
     * When true, setWeather and the season-based renderer swap do nothing, while the single
     * setters still apply.
     */
    private boolean weatherOverride = false;

    private World world = null;
    
    private static Weather instance = null;
    
    public boolean isChallengeDestruction = false;

    public Weather(World world) {
        // Registers itself before anything else, so later getInstance lookups return this object.
        Weather.instance = this;
        this.world = world;
        precipitationRenderer = new RainRenderer();
    }
    
    public static Weather getInstance() {
    	return instance;
    }
    
    @Override
    public void execute(Object arg) {
        // The argument must be the render Queue; any other type fails the cast.
        Queue queue = (Queue) arg;
        this.render(queue);
    }

    private void render(Queue queue) {
        // Precipitation is drawn when deferred shading is on, when the player is on layer zero or
        // above, or when the player stands on a cave entrance; only the remaining case returns
        // early.
        skybox: {
            if (GLHelper.useDeferredShading())
                break skybox;

            if (this.world.getPlayerLayer() >= 0 || this.world.getWorldRenderer().playerOnCaveEntrance()) {
                break skybox;
            }
            // don't render precipitation when inside caves
            return;
        }

        this.renderRain(queue);
    }

    public void setSky(Sky sky){
        this.sky = sky;
    }

    public void signalWeatherChange() {
        world.getSoundEngine().signalWeatherChange(rain, windForce);
        precipitationRenderer.setPrecipAmount(rain);
    }

	public float getSunFade() {
		// Example: cloudiness 0.4 and foginess 0.2 give 0.5; the sum is not capped at 1.
		return cloudiness * 0.75f + foginess;
	}

    public final float getFoginess() {
        return foginess;
    }

    public final Color getFogColor() {
        return finalFogColor;
    }

    public void tick() {
    	wind.tick();
        sky.getFogColor(sunFogColor);
        // Rain darkens the fog, blue slightly less than red and green: at rain 1.0, red and green
        // are halved and blue is scaled to about 0.6.
        final float rFog = 1.0f - 0.5f * rain;
        final float gFog = 1.0f - 0.5f * rain;
        final float bFog = 1.0f - 0.39999998f * rain;
        finalFogColor.r = sunFogColor.r * rFog;
        finalFogColor.g = sunFogColor.g * gFog;
        finalFogColor.b = sunFogColor.b * bFog;
        if (sky != null) {
            sky.tick();
        }
        // Changes batched by setRain, setTemperature and the wind setters are applied here,
        // running the season check before the sound and precipitation update.
        if (weatherDirty) {
        	changeWeatherEffect();
        	signalWeatherChange();
            weatherDirty = false;
        }
    }

    public void setRain(float newRain) {
        rain = newRain;
        weatherDirty = true;
    }

	public final void setTemperature(float temp) {
		temperature = temp;
		weatherDirty = true;
	}

	void setWindDir(float newWindDir) {
        this.windDir = newWindDir;
        // The wind vector is recomputed at once so Winds sees it on its next update, while the
        // effects wait for the dirty flag.
        updateWinds();
        weatherDirty = true;
    }

    void setWindForce(float newWindPower) {
        windForce = newWindPower;
        updateWinds();
        weatherDirty = true;
    }
	
    private void updateWinds(){
    	xWind = WeatherConstants.getWindX(this.windDir, this.windForce);
		yWind = WeatherConstants.getWindY(this.windDir, this.windForce);
    }

    private void changeWeatherEffect() {
        if (weatherOverride) {
            return;
        }

        // The renderer is replaced only after a season change, and only across the winter
        // boundary, with cleanup run on the old renderer first; lastSeason is updated even when no
        // swap is needed.
        if (lastSeason != this.world.getSeasonManager().getSeason()) {
            if (this.world.getSeasonManager().getSeason() == SeasonManager.Season.WINTER) {
                if (precipitationRenderer instanceof RainRenderer) {
                    precipitationRenderer.cleanup();
                    precipitationRenderer = new SnowRenderer();
                }
            }
            else {
                if (precipitationRenderer instanceof SnowRenderer) {
                    precipitationRenderer.cleanup();
                    precipitationRenderer = new RainRenderer();
                }
            }
            lastSeason = this.world.getSeasonManager().getSeason();
        }
    }

    public void renderRain(Queue queue) {
    	precipitationRenderer.render(queue, this.world);
    }

    public void setIgnoreWeather(boolean ignoreWeather) {
        weatherOverride = ignoreWeather;
    }

    public void setWeather(float cloudiness, float fogginess, float rain, float windRot, float windPower, float temp) {
    	// This applies immediately rather than through the dirty flag; updateWinds must run after
    	// windDir and windForce are assigned.
    	if (weatherOverride)
    		return;
    	
		this.cloudiness = cloudiness;
		foginess = fogginess;
		this.rain = rain;
		windDir = windRot;
		windForce = windPower;
		temperature = temp;
        changeWeatherEffect();
        updateWinds();
		signalWeatherChange();
    }

    public float getTemperature() {
        return temperature;
    }

    public float getCloudiness() {
        return cloudiness;
    }

    public void setCloudiness(float cloudiness) {
        // Values outside 0 to 1 reset cloudiness to zero instead of clamping it, so 1.2 becomes 0.
        if (cloudiness > 1.0f || cloudiness < 0.0f)
            this.cloudiness = 0.0f;
        else
            this.cloudiness = cloudiness;
    }

    public void setRainColor(float red, float green, float blue) {
        // The color applies only while rain is active; with snow the call has no effect.
        if (precipitationRenderer instanceof RainRenderer) {
            ((RainRenderer)precipitationRenderer).setColorAndUpdate(red, green, blue);
        }
    }

    public void changeToRain() {
        // This forces rain whatever the season; the season check swaps again only when the season
        // next changes.
        if (!(precipitationRenderer instanceof RainRenderer)) {
            if (precipitationRenderer != null)
                precipitationRenderer.cleanup();
            precipitationRenderer = new RainRenderer();
        }
    }

    public void setChallengeDestruction(boolean isChallengeDestruction) {
        this.isChallengeDestruction = isChallengeDestruction;
    }
}
