/*
 * Draws snow as textured quads from one shared vertex buffer of flakes filling a 4-unit cube,
 * repeated across a 3x3 grid of columns centred on the player's tile, each column stacking two
 * boxes that fall and wrap. The buffer is built on the first render with nonzero precipitation,
 * sized by the sky detail option, and freed whenever the amount is zero. setPrecipAmount clamps
 * the amount and turns it into a vertex count, so lower intensity draws only a leading part of the
 * buffer. Columns move only when the player changes tile, and underground no snow is drawn unless
 * the tile lies on a cave exit border.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;
import com.torrodex.client.resources.textures.ResourceTexture;
import com.torrodex.client.resources.textures.ResourceTextureLoader;

import java.nio.FloatBuffer;
import java.util.Random;

final class SnowRenderer implements PrecipitationRenderer {
	private int flakesPerBox;
	private static final int PBOX_HEIGHT = 4;

    VertexBuffer vbo = null;
    /**
     * Four vertices per flake, one quad each.
     */
    int vBufSize;

	private ResourceTexture texture;

	private float lastTime;
	private boolean initialized = false;
	private final Random r = new Random(System.currentTimeMillis());
	private float rainAmount;
	/**
	 * Number of vertices to draw; e.g. 2500 flakes give 10000 vertices, an amount of 0.3 gives
	 * 3000, and render draws 750 quads.
	 */
	int texAmount;
	private int playerTileX;
	private int playerTileY;

	float flakeBrightness;

	/**
	 * One grid cell of the snow volume: its centre, ground data and the falling progress of its
	 * stacked boxes.
	 */
	private class SnowColumn {
		// Global snow fall speed, same for the whole scene
		private static final float SNOW_SPEED = 0.5f;
		// Number of projection boxes along the falling axis
		private static final int NUM_BOXES = 2;

		// Time progress of the flakes in each box, from top to bottom.
		// They are offset in equal parts from each other.
		// Progress is in the [0;1] interval.
		private float[] progress = new float[NUM_BOXES];

		private float xPos;
        private float yPos;
        private float hGround;
        private float clipHeight = 0.0f;

		private World world;

		private final Matrix[] modelMatrix = new Matrix[NUM_BOXES];

		public SnowColumn(World world) {
			this.world = world;
			for (int i=0; i<NUM_BOXES; ++i) {
				// Staggers the boxes evenly, at 0 and 0.5 for two boxes, so one is always partway
				// through its fall.
				progress[i] = i/((float)NUM_BOXES);
			}

			for(int i=0; i<modelMatrix.length; ++i) {
				modelMatrix[i] = new Matrix();
			}
		}

		/**
		 * Also samples the ground height and, when a house stands on the tile, sets a clip height
		 * 4 units above the ground.
		 */
		public void moveTo(int newX, int newY) {
			xPos = newX;
			yPos = newY;
            hGround = world.getNearTerrainBuffer().getInterpolatedHeight(xPos, yPos);
            if (world.getCellRenderer().isHouseAt(newX / 4, newY / 4)) {
                clipHeight = hGround + 4.0f;
            } else {
                clipHeight = 0.0f;
            }
		}

		public void render(Queue queue, World world, float deltaT) {
			// Progress per second is 0.5 / 8, so one fall cycle takes 16 seconds; e.g. deltaT =
			// 0.1 adds 0.00625.
			float deltaProgress = (deltaT * SNOW_SPEED)/(2.0f*PBOX_HEIGHT);
			// Loop over all boxes stacked along the vertical axis
			for (int i=0; i<NUM_BOXES; ++i) {
				// Increase the time progress for the snowflakes in this box.
				// Wrap around if progress exceeds 1.
				progress[i] += deltaProgress;
				if (progress[i] > 1) {
					// The modulo keeps only the fraction, so even a long frame gap wraps into [0,
					// 1).
					progress[i] %= 1;
				}

				// Moves the box from 6 above the player's height at progress 0 to 2 below at
				// progress 1, a drop of 8 units that matches SNOW_SPEED over the cycle.
				float dh = -PBOX_HEIGHT*(0.5f+2*(progress[i]-1));
				// Fades a wrapped box in over the first eighth of its cycle, e.g. progress 0.0625
				// gives alpha 0.5.
				float alpha = Math.min(progress[i]*8.0f, 1.0f);

				Primitive prim = queue.reservePrimitive();
				prim.type = Primitive.Type.QUADS;
				prim.vertex = vbo;
				prim.index = null;
				prim.offset = 0;
				prim.texture[0] = texture;
				prim.texture[1] = null;
				prim.texenv[0] = Primitive.TexEnv.MODULATE;
				prim.texturematrix = null;
				prim.program = null;
				prim.lightManager = null;
				prim.setDefaultState();
				prim.setColor(flakeBrightness, flakeBrightness, flakeBrightness, alpha);
				prim.depthtest = Primitive.TestFunc.LESSEQUAL;
				prim.depthwrite = false;
				prim.blendmode = Primitive.BlendMode.ALPHAADD;
				prim.nolight = true;
				prim.twosided = true;
                prim.num = texAmount / 4;

                // Snow depth occlusion
                SkyOcclusion occlusion = SkyOcclusion.getInstance();
                if(occlusion != null) {
                    prim.texture[1] = occlusion.getDepthTexture();
                    prim.program = occlusion.getProgram();
                    prim.bindings = occlusion.getBindings();
                }

                modelMatrix[i].identity();
                // Placed relative to the render origin, at the player's current height plus the
                // fall offset.
                modelMatrix[i].setTranslation(xPos - world.getRenderOriginX(), world.getPlayerPosH() + dh, yPos - world.getRenderOriginY());
                queue.queue(prim, modelMatrix[i]);
			}
		}
	}

	/**
	 * A 3x3 grid filled by relocateCenter in row order.
	 */
	private SnowColumn[] snowColumns = new SnowColumn[9];

	private void init(World world) {

		// Sky detail picks 550, 1000 or 2500 flakes per box, and any other value falls back to
		// 550.
		switch (Options.skyDetail.value()) {
		case 0:								// LOW
			flakesPerBox = 550;
			break;
		case 1:								// MEDIUM
			flakesPerBox = 1000;
			break;
		case 2:								// HIGH
			flakesPerBox = 2500;
			break;
		default:							// In doubt take LOW
			flakesPerBox = 550;
			break;
		}

		texture = ResourceTextureLoader.getTexture("img.sprite.snow");

        vBufSize = flakesPerBox * 4;

        // Create the VBO buffer containing all the snow quads
        // Same size quads, flags and geometry are reused for each snow column.
        // Position and progress is then offset individually on the CPU.
        // Total data size, uploaded only once.
        vbo = VertexBuffer.create(VertexBuffer.Usage.EFFECT, vBufSize, true, false, false, false, false, 2, 0, false, true);
        FloatBuffer vertex = vbo.lock();
        // Texture coordinates for the four quarters of the sprite texture
        float tCoords[][][] = {
        	{
	        	{0f, 0f},	{0.5f, 0f},		{0.5f, 0.5f},	{0f, 0.5f}},
            {
            	{0.5f, 0f},	{1f, 0f},		{1f, 0.5f},		{0.5f, 0.5f}},
            {
                {0f, 0.5f},	{0.5f, 0.5f},	{0.5f, 1f},		{0f, 1f}},
            {
                {0.5f, 0.5f},	{1f, 0.5f},		{1f, 1f},		{0.5f, 1f}}
        };
        float dVert = 0.005f;
        float dHoriz = 0.010f;
        for (int i=0; i < flakesPerBox; i++) {
            // Flakes fill a cube of ±2 units on each axis, matching the 4-unit spacing of the
            // columns.
            float x = (r.nextFloat()-0.5f)*4f;
            float y = (r.nextFloat()-0.5f)*4f;
            float h = (r.nextFloat()-0.5f)*4f;

            // Both branches build a small horizontal diamond of half-width dHoriz; even flakes
            // raise the corners on the x axis by dVert and odd flakes those on the other axis, so
            // flakes tilt two ways.
            if (i%2==0) {
                float verts[][] = {
                        {x, h, y-dHoriz},
                        {x+dHoriz, h+dVert, y},
                        {x, h, y+dHoriz},
                        {x-dHoriz, h+dVert, y}};
                for (int j=0; j < 4; j++) {
                    // Each vertex is three position floats followed by two texture coordinates; i
                    // % 4 picks one quarter of the sprite texture per flake.
                    vertex.put(verts[j]);
                    vertex.put(tCoords[i%tCoords.length][j]);
                }
            } else {
                float verts[][] = {
                        {x-dHoriz, h, y},
                        {x, h+dVert, y-dHoriz},
                        {x+dHoriz, h, y},
                        {x, h+dVert, y+dHoriz}};
                for (int j=0; j < 4; j++) {
                    vertex.put(verts[j]);
                    vertex.put(tCoords[i%tCoords.length][j]);
                }
            }
        }
        vbo.unlock();

		playerTileX = world.getPlayerCurrentTileX();
		playerTileY = world.getPlayerCurrentTileY();

		for (int i=0;i<snowColumns.length;++i) {
			snowColumns[i] = new SnowColumn(world);
		}

		relocateCenter();
		setFlakeBrightness(world);

		initialized  = true;
	}

	public void render(Queue queue, World world) {
		// cleanup is guarded by initialized, so calling it every frame with no snow frees the
		// buffer once.
		if (rainAmount == 0) {
			cleanup();
			return;
		}

		float currentTime = world.getSecondsPlayed();

		// The first frame only builds and records the time, so the next frame's deltaT starts from
		// the real elapsed time.
		if (!initialized) {
			init(world);
			lastTime = currentTime;
			return;
		}

        setFlakeBrightness(world);

		float deltaT = currentTime - lastTime;
		lastTime = currentTime;

		int newTileX = world.getPlayerCurrentTileX();
		int newTileY = world.getPlayerCurrentTileY();
		// Underground, returns after lastTime is updated, so the boxes do not jump when snow
		// reappears.
		if (world.getPlayerLayer() < 0 && !world.getCaveBuffer().isOnExitBorder(newTileX, newTileY)) {
			return;
		}

		if (newTileX != playerTileX || newTileY != playerTileY) {
			// The columns are only relocated when the player changes tile.
			// We simply move the entire projection volume in a grid.
			playerTileX = newTileX;
			playerTileY = newTileY;
			relocateCenter();
			setFlakeBrightness(world);
		}

		queue.setFog(0, 8, 0, 0.1f, Color.BLACK);
		for (SnowColumn sc : snowColumns) {
			sc.render(queue, world, deltaT);
		}
	}

	public void setPrecipAmount(float precipAmount) {
		// Make sure precipAmount value doesn't exceed 0..1 range
		rainAmount =  precipAmount;
		if (rainAmount > 1) {
			rainAmount = 1;
		} else if (rainAmount < 0) {
			rainAmount = 0;
		}
		// Depends on vBufSize from init; an amount set before the first init yields 0 vertices
		// until it is set again.
		texAmount = (int)(vBufSize * rainAmount);
	}

	private void relocateCenter() {
		int t = 4;
		// Tile centre in world units, e.g. tile (10, 5) gives (42, 22), with neighbours placed 4
		// units away.
		int xpos  = playerTileX*4 + 2;
		int ypos  = playerTileY*4 + 2;
		snowColumns[0].moveTo(xpos - t, ypos - t);
		snowColumns[1].moveTo(xpos,     ypos - t);
		snowColumns[2].moveTo(xpos + t, ypos - t);

		snowColumns[3].moveTo(xpos - t, ypos);
		snowColumns[4].moveTo(xpos,     ypos);
		snowColumns[5].moveTo(xpos + t, ypos);

		snowColumns[6].moveTo(xpos - t, ypos + t);
		snowColumns[7].moveTo(xpos,     ypos + t);
		snowColumns[8].moveTo(xpos + t, ypos + t);
	}

    private void setFlakeBrightness(World world) {
        // Scales the day factor by 0.8 with a floor of 0.4, e.g. a factor of 1 gives 0.8 and 0.3
        // gives 0.4.
        flakeBrightness = Math.max(0.4f, 0.8f*world.getSky().getDayFactor());
    }

	@Override
	public void cleanup() {
		// Clearing initialized makes the next snowy render run init again, which rebuilds the
		// buffer and creates fresh columns.
		if (initialized) {
			initialized = false;

            if (vbo != null) {
                vbo.delete();
                vbo = null;
            }
		}
	}
}
