/*
 * Draws rain as additive line streaks from sixteen prebuilt vertex buffers whose line count grows
 * with the buffer index; they are built on the first render that has rain and deleted once both
 * the target amount and the current index are zero. Every four seconds of played time, the
 * previously chosen buffer becomes current and a new one is picked from rainAmount. Two 128-unit
 * layers scroll downward, the lower using the current buffer and the upper the next one, so a
 * density change arrives layer by layer. Each layer is tilted by the wind through a matrix chain
 * and, when SkyOcclusion exists, is drawn with its depth texture and program.
 */
package com.torrodex.client.renderer.terrain.weather;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.Matrix;
import com.torrodex.client.renderer.backend.Primitive;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.VertexBuffer;

import java.nio.FloatBuffer;
import java.util.Random;

final class RainRenderer implements PrecipitationRenderer {
	/**
	 * Index i holds i/15 of 16000 lines, so index 0 is empty and index 15 holds 16000.
	 */
	private VertexBuffer[] rainLists = new VertexBuffer[16];
	private boolean hasLists = false;
	private int currentRain = 0;
	private int nextRain = 0;
	private float lastTime = 0;
	private float rainAmount = 0;
	private float red = 0.5f;
	private float green = 0.5f;
	private float blue = 0.5f;

	final Matrix[] modelMatrix = new Matrix[2];
	final Matrix tformMatrix = new Matrix();
	final Matrix trnMatrix = new Matrix();

	private void init() {
		hasLists = true;
		for (int i = 0; i < rainLists.length; i++) {
			// A fixed seed per index makes a rebuild, such as after a colour change, reproduce the
			// same streak positions.
			Random random = new Random(800 + i);

			float d = (float)i / (float)(rainLists.length - 1);
			// For example, i = 8 gives d = 8/15 ≈ 0.533 and 0.533 * 16000 = 8533 lines.
			int numLines = (int)(d * 32000 * 0.5f);

			// Two vertices per line, each written below as three position floats followed by four
			// colour floats.
			rainLists[i] = VertexBuffer.create(VertexBuffer.Usage.EFFECT, numLines*2, true, false, false, true, false, 0, 0, false, true);
			FloatBuffer vertex = rainLists[i].lock();
			for (int j = 0; j < numLines; j++) {
				float x = (random.nextFloat() - 0.5f) * 80.0f;
				float h = (random.nextFloat() * 400.0f) - 128.0f;
				float y = (random.nextFloat() - 0.5f) * 80.0f;
				// The lower vertex carries the rain colour and the upper one is black, so under
				// additive blending each 2-unit streak fades out toward its top.
				vertex.put(x);			vertex.put(h-1);	vertex.put(y);	vertex.put(red); vertex.put(green); vertex.put(blue); vertex.put(1);
				vertex.put(x);			vertex.put(h+1);	vertex.put(y);	vertex.put(0);		vertex.put(0);	vertex.put(0);		 vertex.put(1);
			}

			rainLists[i].unlock();
		}

		for(int i=0; i<modelMatrix.length; ++i) {
			modelMatrix[i] = new Matrix();
		}
	}

	public void render(Queue queue, World world) {

		// Buffers are freed only once the current index has also drained to the empty buffer 0, so
		// the last rain layer finishes falling first.
		if (rainAmount == 0 && currentRain == 0) {
			deleteLists();
			return;
		}

		if (!hasLists) {
			init();
		}

		float time = world.getSecondsPlayed();
		time = time * 0.25f;
		// Time runs in steps of four seconds; it advances at most one step per frame, and if more
		// than a step was skipped, lastTime snaps to now instead of catching up.
		if (time - lastTime > 1) {
			lastTime += 1;
			if (time - lastTime > 1)
				lastTime = time;
			currentRain = nextRain;
			// Rounds to the nearest index, e.g. rainAmount 0.5 gives 0.5 * 15 + 0.5 = 8; the
			// clamps keep amounts outside 0..1 in range.
			nextRain = (int)(rainAmount*(rainLists.length-1)+0.5f);
			if (nextRain < 0)
				nextRain = 0;
			if (nextRain > rainLists.length - 1)
				nextRain = rainLists.length - 1;
		}
		float tt = time - lastTime;
		float xo = world.getPlayerPosX();
		float yo = world.getPlayerPosY();
		float ho = world.getPlayerPosH();

		queue.setFog(0, 64, 0, 0.1f, Color.BLACK);
		for (int zz = 0; zz <= 1; zz++) {
			float x = 0;
			float y = 0;
			// With tt = 0.25, layer 0 sits at -32 and layer 1 at 96; both slide down 128 units per
			// step.
			float h = ((float)zz - tt) * 128.0f;

			float windPow = Weather.getInstance().windForce;
			float windDir = Weather.getInstance().windDir;

			// Matrix Chain: Translation * Windpower Rotation * Windir Rotation * Time-Layer-Offset Translation
			tformMatrix.identity();
			// The chain translates to the player relative to the render origin, yaws toward the
			// wind, pitches by up to 35 degrees at wind force 1, and then undoes the yaw, so
			// streaks lean in the wind direction without spinning.
			tformMatrix.fromTranslationRotationAndNonUniformScale(
				xo-world.getRenderOriginX(), ho, yo-world.getRenderOriginY(),
				0, (float) Math.toRadians(-windDir+90f), 0,
				1f, 1f, 1f
			);
			trnMatrix.identity();
			trnMatrix.fromRotation((float) Math.toRadians(-windPow*35f), 0, 0);
			Matrix.mult(tformMatrix, trnMatrix, modelMatrix[zz]);
			trnMatrix.identity();
			trnMatrix.fromRotation(0, (float) Math.toRadians(windDir-90f), 0);
			Matrix.mult(modelMatrix[zz], trnMatrix, tformMatrix);
			trnMatrix.identity();
			trnMatrix.setTranslation(0, h, 0);
			Matrix.mult(tformMatrix, trnMatrix, modelMatrix[zz]);

			Primitive prim = queue.reservePrimitive();
			prim.type = Primitive.Type.LINES;
			prim.index = null;
			prim.offset = 0;
			prim.texture[0] = null;
			prim.texture[1] = null;
			prim.texenv[0] = Primitive.TexEnv.MODULATE;
			prim.texturematrix = null;
			prim.program = null;
			prim.lightManager = null;
			prim.setDefaultState();
			prim.depthtest = Primitive.TestFunc.LESSEQUAL;
			// Rain is drawn without writing depth, so streaks never hide each other or later
			// geometry.
			prim.depthwrite = false;
			prim.blendmode = Primitive.BlendMode.ADD;
			prim.nolight = true;

			// Rain depth occlusion
			SkyOcclusion occlusion = SkyOcclusion.getInstance();
			if(occlusion != null) {
				prim.texture[1] = occlusion.getDepthTexture();
				prim.program = occlusion.getProgram();
				prim.bindings = occlusion.getBindings();
			}

			// The falling lower layer shows the old density and the upper layer the newly chosen
			// one.
			if (zz == 0) {
				prim.vertex = rainLists[currentRain];
			} else {
				prim.vertex = rainLists[nextRain];
			}

			// Divide by 2 if 2 vertices per line are used, divide by 6 if 6 vertices per line are used.
			prim.num = prim.vertex.getNumVertex() / 2;
			queue.queue(prim, modelMatrix[zz]);
		}
	}

	public void setPrecipAmount(float precipAmount) {
		this.rainAmount = precipAmount;
	}

	/**
	 * The hasLists guard makes repeated calls harmless; entries are nulled so init refills every
	 * slot.
	 */
	private void deleteLists() {
		if (hasLists) {
			for(int i=0;i<rainLists.length; ++i) {
				rainLists[i].delete();
				rainLists[i] = null;
			}
			hasLists = false;
		}
	}

	@Override
	public void cleanup() {
		deleteLists();
	}

	/**
	 * Rebuilds all buffers at once so the next frame uses the new colour; this allocates them even
	 * when no rain falls, until render sees zero rain and deletes them.
	 */
	public void setColorAndUpdate(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		deleteLists();
		init();
	}
}
