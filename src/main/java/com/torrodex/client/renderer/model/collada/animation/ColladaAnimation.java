/*
 * Holds one skeletal animation's key frames and playback state for a model, and advances a
 * playback fraction (seconds divided by clip length) from wall-clock time. The looping methods
 * read the stored fraction, turn it back into seconds, add the milliseconds elapsed since the
 * previous call, wrap at the clip length and store the fraction again. applyLoopingAction instead
 * maps a remaining time to a fraction and rewinds to a loop start point up to a maximum count.
 * Sounds and effects are delegated to per-animation arrays that are reset on wrap or loop.
 * Per-joint matrices are cached in a growable array with a parallel flag array.
 */
package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.cell.AnimationTask;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.renderer.model.collada.ColladaAnimationEffect;
import com.torrodex.client.renderer.model.collada.ColladaAnimationSound;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.client.sound.MovableSoundSource;
import com.torrodex.math.Vector3f;

public final class ColladaAnimation implements AnimationData {
	public static final int LINEAR = 0;
	public static final int BEZIER = 1;
	private final String name;
	private KeyFrame[] keyFrames;
	private int[] interpolationTypes;
	private float lastFraction = 0.0F;
	private final ColladaModel model;
	private float lastModificationTime = 0.0F;
	private float animationTime = 0.0F;
	private boolean blend = false;
	private boolean shouldBlend = false;
	private float currentfraction = 0.0F;
	private float length = 0.0F;
	private String blendAnimationName = "";
	private boolean blendBetween;
	private float blendingFraction = 1.0F;
	private boolean blendBetweenDone = true;
	/**
	 * Millisecond timestamp of the previous getDeltaTime call; it starts at construction, so the
	 * first delta covers the time since this object was made.
	 */
	private long lastFrame = System.nanoTime() / 1000000L;
	/**
	 * Lets the first looping call apply the animOffset start position exactly once.
	 */
	private boolean firstAnim = true;
	private Matrix4f[] animationMatrix = new Matrix4f[128];
	private boolean[] animationMatrixSet = new boolean[128];
	private ColladaAnimationSound[] animSounds;
	private ColladaAnimationEffect[] effect;
	private final boolean animateCamera;
	private float rootVectorLength;
	private Matrix4f rootBindMatrix;
	private int idleRandomNumber;
	/**
	 * Copied by the copy constructor so that copies of a registered animation also register with
	 * their own model.
	 */
	boolean addThisToModel = false;
	private boolean animatePitchRoll;
	private boolean shouldLoop = false;
	private float loopStartTime = 0.0F;
	private float loopEndTime = 0.0F;
	private int loopCount = 0;
	private float blendFraction = 0.0F;

	private float blendIn = -1.0F;
	private float blendOut = -1.0F;
	private boolean showEquipmentInHands;
	private float animationSoundLength;
	private int whenToPlayAnimationSound;

	public ColladaAnimation(String name, ColladaModel myModel, boolean animateCamera) {
		this.name = name;
		this.model = myModel;
		this.blendBetween = false;
		this.animateCamera = animateCamera;
		this.rootVectorLength = 1.0F;
		this.rootBindMatrix = new Matrix4f();
		this.idleRandomNumber = 0;
		this.loopCount = 0;
		this.animatePitchRoll = false;
		// The name check ignores case, and addToModel runs before the last three fields are
		// assigned, so the model receives this object while showEquipmentInHands is still false.
		if (name.equalsIgnoreCase("idle")) {
			addToModel();
		}
		this.showEquipmentInHands = true;
		this.animationSoundLength = 150.0F;
		setWhenToPlayAnimationSound(0);
	}

	/**
	 * Key frames, interpolation types and the root bind matrix are shared by reference with orig,
	 * while sounds and effects are built anew per element; playback time, blend state and cached
	 * matrices start from their defaults, and loopCount restarts at zero.
	 */
	public ColladaAnimation(ColladaAnimation orig, ColladaModel myModel) {
		this.name = orig.name;
		this.model = myModel;
		if (orig.addThisToModel) {
			addToModel();
		} else if (this.name.equalsIgnoreCase("idle")) {
			addToModel();
		}
		this.keyFrames = orig.keyFrames;
		this.interpolationTypes = orig.interpolationTypes;
		this.blendBetween = false;
		if (orig.animSounds != null) {
			this.animSounds = new ColladaAnimationSound[orig.animSounds.length];
			for (int i = 0; i < this.animSounds.length; i++) {
				this.animSounds[i] = new ColladaAnimationSound(orig.animSounds[i]);
			}
		}
		if (orig.effect != null) {
			this.effect = new ColladaAnimationEffect[orig.effect.length];
			for (int i = 0; i < this.effect.length; i++) {
				this.effect[i] = new ColladaAnimationEffect(orig.effect[i]);
			}
		}
		this.animateCamera = orig.animateCamera;
		this.rootVectorLength = orig.rootVectorLength;
		this.rootBindMatrix = orig.rootBindMatrix;
		this.idleRandomNumber = orig.idleRandomNumber;
		this.shouldLoop = orig.shouldLoop;
		this.loopStartTime = orig.loopStartTime;
		this.loopEndTime = orig.loopEndTime;
		this.loopCount = 0;
		this.blendIn = orig.blendIn;
		this.blendOut = orig.blendOut;
		this.animatePitchRoll = orig.animatePitchRoll;
		this.showEquipmentInHands = orig.showEquipmentInHands;
		this.animationSoundLength = orig.animationSoundLength;
		setWhenToPlayAnimationSound(orig.getWhenToPlayAnimationSound());
	}

	public final void setKeyFrames(KeyFrame[] keyFrames) {
		this.keyFrames = keyFrames;
	}

	public final KeyFrame[] getKeyFrames() {
		return this.keyFrames;
	}

	public final void setInterpolationTypes(int[] types) {
		this.interpolationTypes = types;
	}

	public final int[] getInterpoletionTypes() {
		return this.interpolationTypes;
	}

	/**
	 * Caches the time of the last key frame once it is positive, e.g. frames at 0, 0.5 and 1.2
	 * give 1.2; with no frames it returns 0 without caching, so the lookup is retried on later
	 * calls.
	 */
	public final float getLength() {
		if (this.length <= 0.0F) {
			if ((this.keyFrames == null) || (this.keyFrames.length == 0)) {
				return 0.0F;
			}
			this.length = this.keyFrames[(this.keyFrames.length - 1)].getTime();
		}
		return this.length;
	}

	/**
	 * Only a null array is guarded; the first frame's time is returned otherwise.
	 */
	public final float getStartTime() {
		if (this.keyFrames == null) {
			return 0.0F;
		}
		return this.keyFrames[0].getTime();
	}

	public final String getName() {
		return this.name;
	}

	/**
	 * Stores a fraction of the clip directly, bypassing the clock-driven advance.
	 */
	public final void apply(float time) {
		this.animationTime = time;
	}

	/**
	 * t is treated as time remaining, so length minus t is elapsed time. With length 2, loop 0.5
	 * to 1.5 and t 0.4, elapsed is 1.6, so the count rises, 0.25 is returned and the task's end
	 * moves to now plus 1.5 s; with t 1.0 it returns 0.5.
	 */
	public float applyLoopingAction(World world, float t, AnimationTask task, int loopMax) {
		float timeToUse = 0.0F;
		float time = t;
		float test = getLength() - time;
		if (this.loopCount < loopMax) {

			if (test >= this.loopEndTime) {
				this.loopCount++;
				timeToUse = this.loopStartTime / getLength();
				task.setEndTime(world.getSecondsPlayed() + (getLength() - this.loopStartTime));
				resetInsideLoopSounds();
				resetAnimationEffect();
			} else {
				timeToUse = 1.0F - time / getLength();
			}
		} else {
			timeToUse = 1.0F - time / getLength();
		}

		return timeToUse;
	}

	/**
	 * Allows applyLoopingAction to rewind loopMax more times.
	 */
	public void reset() {
		this.loopCount = 0;
	}

	/**
	 * With length 2 and stored fraction 0.5, time becomes 1 s; a 16 ms delta gives 1.016 s and a
	 * stored fraction of 0.508. At 2.3 s it wraps to 0.3 s (0.15), and after a stall long enough
	 * to overshoot twice it jumps to animOffset times the length. On the first call a positive
	 * animOffset sets the start to length/animOffset, e.g. 2/4 = 0.5 s.
	 */
	public final void applyLooping(float animOffset) {
		float animationLenght = getLength();
		float timeToUse = getAnimationTime();
		timeToUse *= animationLenght;
		if (this.firstAnim) {
			this.firstAnim = false;
			if (animOffset > 0.0F) {
				timeToUse = animationLenght / animOffset;
			}
		}
		float delta = getDeltaTime();
		timeToUse += delta / 1000.0F;
		if (timeToUse >= animationLenght) {
			timeToUse -= animationLenght;
			if (timeToUse >= animationLenght) {
				timeToUse = animOffset * animationLenght;
			}
		}
		timeToUse /= animationLenght;
		this.animationTime = timeToUse;
	}

	/**
	 * Same advance as applyLooping, sharing the one clock, so calling both in a frame splits the
	 * elapsed time between them.
	 */
	public final void applyLoopingWithAnimationSound(World world, MovableSoundSource soundSource, float animOffset, float distanceFromPlayer) {
		float animationLenght = getLength();
		float timeToUse = getAnimationTime();
		timeToUse *= animationLenght;
		if (this.firstAnim) {
			this.firstAnim = false;
			if (animOffset > 0.0F) {
				timeToUse = animationLenght / animOffset;
			}
		}
		float delta = getDeltaTime();
		timeToUse += delta / 1000.0F;
		if (timeToUse >= animationLenght) {
			timeToUse -= animationLenght;
			if (timeToUse >= animationLenght) {
				timeToUse = animOffset * animationLenght;
			}
			// Resetting sounds on each wrap lets their cues fire again in the next cycle.
			resetAnimationSounds();
		}
		timeToUse /= animationLenght;
		this.animationTime = timeToUse;
		// Sounds play only within animationSoundLength of the player (150 by default), and they
		// receive the stored fraction rather than seconds.
		if (distanceFromPlayer < getAnimationSoundLength()) {
			playAnimationSound(world, soundSource, this.animationTime);
		}
	}

	/**
	 * Converts seconds to a fraction for the renderable, e.g. 0.6 s of a 1.2 s clip gives 0.5.
	 */
	public void updateAnimationProperties(CellRenderable cellRenderable, float timeInSeconds) {
		if ((this.animatePitchRoll) && (getLength() > 0.0F)) {
			float t = timeInSeconds / getLength();
			cellRenderable.animatePitchRoll(t);
		}
	}

	public void updateAnimationEffect(World world, float timeInSeconds) {
		if (this.effect != null) {
			for (int i = 0; i < this.effect.length; i++) {
				this.effect[i].updateAnimationEffect(world, timeInSeconds);
			}
		}
	}

	public void resetAnimationEffect() {
		if (this.effect != null) {
			for (int i = 0; i < this.effect.length; i++) {
				this.effect[i].reset();
			}
		}
	}

	/**
	 * Each sound is given the same whenToPlayAnimationSound mode.
	 */
	public void playAnimationSound(World world, MovableSoundSource fixedSoundSource, float timeInSeconds) {
		if (this.animSounds != null) {
			for (int i = 0; i < this.animSounds.length; i++) {
				this.animSounds[i].playSound(world, fixedSoundSource, timeInSeconds, this.whenToPlayAnimationSound);
			}
		}
	}

	/**
	 * Passes the loop start so each sound can decide whether it lies inside the repeated section.
	 */
	private void resetInsideLoopSounds() {
		if (this.animSounds != null) {
			for (int i = 0; i < this.animSounds.length; i++) {
				this.animSounds[i].resetIfInsideLoop(this.loopStartTime);
			}
		}
	}

	public void resetAnimationSounds() {
		if (this.animSounds != null) {
			for (int i = 0; i < this.animSounds.length; i++) {
				this.animSounds[i].reset();
			}
		}
	}

	/**
	 * Returns whole milliseconds since the previous call and moves the timestamp forward, so each
	 * call consumes the elapsed time.
	 */
	private final float getDeltaTime() {
		long time = System.nanoTime() / 1000000L;
		long delta = time - this.lastFrame;
		this.lastFrame = time;
		return delta;
	}

	/**
	 * The flag is set before registering and is never cleared by removeFromModel, so copies made
	 * after removal still register.
	 */
	public void addToModel() {
		this.addThisToModel = true;
		this.model.addToCurrentAnimations(this);
	}

	public void removeFromModel() {
		this.model.removeFromCurrentAnimations(this);
	}

	/**
	 * Returns the last frame whose time is at or before time, e.g. frames 0, 0.5, 1.2 and time 0.7
	 * give the 0.5 frame. Times before the first frame give the first, and times at or past the
	 * last give the last.
	 */
	protected final KeyFrame getCurrentKeyFrame(float time) {
		if (this.keyFrames == null) {
			return null;
		}
		for (int f = 0; f < this.keyFrames.length; f++) {
			if (this.keyFrames[f].getTime() > time) {
				if (f > 0) {
					return this.keyFrames[(f - 1)];
				}
				return this.keyFrames[0];
			}
		}
		if (time >= this.keyFrames[(this.keyFrames.length - 1)].getTime()) {
			return this.keyFrames[(this.keyFrames.length - 1)];
		}
		return this.keyFrames[0];
	}

	/**
	 * Returns the first frame strictly after time, e.g. 1.2 for time 0.7; past the last frame it
	 * wraps to frame 0, which suits looping interpolation.
	 */
	protected final KeyFrame getNextKeyFrame(float time) {
		if (this.keyFrames == null) {
			return null;
		}
		for (int f = 0; f < this.keyFrames.length; f++) {
			if (this.keyFrames[f].getTime() > time) {
				if (f > 0) {
					return this.keyFrames[f];
				}
				return this.keyFrames[0];
			}
		}
		return this.keyFrames[0];
	}

	final void setLastModificationTime(float time) {
		this.lastModificationTime = time;
	}

	final float getLastModificationTime() {
		return this.lastModificationTime;
	}

	final void setLastFraction(float newFraction) {
		this.lastFraction = newFraction;
	}

	final float getLastFraction() {
		return this.lastFraction;
	}

	public final ColladaModel getModel() {
		return this.model;
	}

	public final float getAnimationTime() {
		return this.animationTime;
	}

	public float getCurrentFraction() {
		return this.currentfraction;
	}

	public void setCurrentFraction(float currentFraction) {
		this.currentfraction = currentFraction;
	}

	public void setShouldBlend(boolean shouldBlend) {
		this.shouldBlend = shouldBlend;
	}

	public boolean getShouldBlend() {
		return this.shouldBlend;
	}

	public final String getBlendAnimationName() {
		return this.blendAnimationName;
	}

	public final boolean getBlendBetween() {
		return this.blendBetween;
	}

	public float getBlendingFraction() {
		return this.blendingFraction;
	}

	public void setBlendingFraction(float blendingFraction) {
		this.blendingFraction = blendingFraction;
	}

	/**
	 * Starts a blend toward the named animation at full blending fraction and marks it unfinished
	 * until setBlendBetweenDone is called.
	 */
	public void setBlending(String blendAnimationName) {
		this.blendAnimationName = blendAnimationName;
		this.blendBetween = true;
		this.blendingFraction = 1.0F;
		this.blendBetweenDone = false;
	}

	/**
	 * Clears the target and sets the fraction to 0 but leaves the done flag as it was.
	 */
	public void resetBlending() {
		this.blendAnimationName = "";
		this.blendBetween = false;
		this.blendingFraction = 0.0F;
	}

	public boolean isBlendBetweenDone() {
		return this.blendBetweenDone;
	}

	public void setBlendBetweenDone(boolean blendBetweenDone) {
		this.blendBetweenDone = blendBetweenDone;
	}

	public void setBlend(boolean blend) {
		this.blend = blend;
	}

	public boolean getBlend() {
		return this.blend;
	}

	public void setAnimSound(ColladaAnimationSound[] animSound) {
		this.animSounds = animSound;
	}

	public ColladaAnimationSound[] getAnimSound() {
		return this.animSounds;
	}

	public boolean getAnimateCamera() {
		return this.animateCamera;
	}

	/**
	 * Uses the absolute Y of the bind matrix translation; it stays 1 until this is called after
	 * setRootBindMatrix.
	 */
	public void calculateRootVectorLength() {
		Vector3f rootTranslation = this.rootBindMatrix.toTranslationVector();
		this.rootVectorLength = Math.abs(rootTranslation.y);
	}

	public float getRootVectorLength() {
		return this.rootVectorLength;
	}

	public void setRootBindMatrix(Matrix4f rootBindMatrix) {
		this.rootBindMatrix = rootBindMatrix;
	}

	public int getIdleRandomNumber() {
		return this.idleRandomNumber;
	}

	public void setIdleRandomNumber(int idleRandomNumber) {
		this.idleRandomNumber = idleRandomNumber;
	}

	public ColladaAnimationEffect[] getEffect() {
		return this.effect;
	}

	public void setEffect(ColladaAnimationEffect[] effect) {
		this.effect = effect;
	}

	public boolean shouldLoop() {
		return this.shouldLoop;
	}

	public void setLoopingProperties(boolean shouldLoop, float loopStartTime, float loopEndTime) {
		this.shouldLoop = shouldLoop;
		this.loopStartTime = loopStartTime;
		this.loopEndTime = loopEndTime;
	}

	public void setBlendIn(float blendIn) {
		this.blendIn = blendIn;
	}

	public void setBlendOut(float blendOut) {
		this.blendOut = blendOut;
	}

	public float getBlendIn() {
		return this.blendIn;
	}

	public float getBlendOut() {
		return this.blendOut;
	}

	public float getBlendFraction() {
		return this.blendFraction;
	}

	public void setBlendFraction(float blendFraction) {
		this.blendFraction = blendFraction;
	}

	public void setAnimatePitchRoll(boolean animatePitchRoll) {
		this.animatePitchRoll = animatePitchRoll;
	}

	public float getLoopStartTime() {
		return this.loopStartTime;
	}

	public float getLoopEndTime() {
		return this.loopEndTime;
	}

	/**
	 * Only the flags are cleared; the matrix objects stay allocated so setAnimationMatrix can
	 * overwrite them in place.
	 */
	public void clearAnimationMatrixSet() {
		for (int i = 0; i < this.animationMatrixSet.length; i++) {
			this.animationMatrixSet[i] = false;
		}
	}

	/**
	 * An index past the end grows both arrays to index plus 32, e.g. index 130 on 128 slots gives
	 * 162, copying old entries. An existing slot is overwritten with set, so the caller's matrix
	 * is never stored and no allocation happens after the first use of a slot.
	 */
	public void setAnimationMatrix(int index, Matrix4f matrix) {
		if (index >= this.animationMatrix.length) {
			Matrix4f[] newMatrix = new Matrix4f[index + 32];
			boolean[] newSet = new boolean[index + 32];
			for (int i = 0; i < this.animationMatrix.length; i++) {
				newMatrix[i] = this.animationMatrix[i];
				newSet[i] = this.animationMatrixSet[i];
			}
			this.animationMatrix = newMatrix;
			this.animationMatrixSet = newSet;
		}
		if (this.animationMatrix[index] == null) {
			this.animationMatrix[index] = new Matrix4f(matrix);
		} else {
			this.animationMatrix[index].set(matrix);
		}
		this.animationMatrixSet[index] = true;
	}

	/**
	 * Returns null for indexes beyond the array or slots not set since the last clear; the
	 * returned instance is the cached one that the next setAnimationMatrix for that index
	 * overwrites.
	 */
	public Matrix4f getAnimationMatrix(int index) {
		if (index >= this.animationMatrix.length) {
			return null;
		}
		return this.animationMatrixSet[index] ? this.animationMatrix[index] : null;
	}

	public void setShowEquipmentInHands(boolean showEquipmentInHands) {
		this.showEquipmentInHands = showEquipmentInHands;
	}

	public boolean getShowEquipmentInHands() {
		return this.showEquipmentInHands;
	}

	public float getAnimationSoundLength() {
		return this.animationSoundLength;
	}

	public void setAnimationSoundLength(float animationSoundLength) {
		this.animationSoundLength = animationSoundLength;
	}

	public int getWhenToPlayAnimationSound() {
		return this.whenToPlayAnimationSound;
	}

	public void setWhenToPlayAnimationSound(int whenToPlayAnimationSound) {
		this.whenToPlayAnimationSound = whenToPlayAnimationSound;
	}
}
