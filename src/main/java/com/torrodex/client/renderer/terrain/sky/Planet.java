package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.OutlineColors;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;

/**
 * The sun or a moon. angle is the position along its daily path in degrees, 0 straight below and
 * 180 at the top; rotationAngle2 tilts that path away from the zenith and rotationAngle1 turns it
 * about the vertical (SkyRenderer turns the moons by the sun's values). The vector uses the sky's
 * axes: x and y horizontal, z pointing down.
 */
public final class Planet implements PickableUnit {
   private final String name;
   private final long id;
   private final int speed;
   private final float size;
   private final short iconId;
   private final boolean followsSun;
   private final double baseRotationAngle1;
   private final double baseRotationAngle2;

   public double angle;
   public double rotationAngle1;
   public double rotationAngle2;

   private float r = 1.0f;
   private float g = 1.0f;
   private float b = 1.0f;
   private boolean dontUpdateAngle;
   private SkyRenderer skyRenderer;

   /**
    * @param id pick id: 99 for the sun, the moon index otherwise
    * @param speed game days per turn
    * @param followsSun true for a moon that swings with the sun instead of its own cycle (type 3)
    */
   public Planet(String name, long id, float rotationAngle1, float rotationAngle2, int speed, float size, short iconId, boolean followsSun) {
      this.name = name;
      this.id = id;
      this.rotationAngle1 = rotationAngle1;
      this.rotationAngle2 = rotationAngle2;
      this.speed = speed;
      this.size = size;
      this.iconId = iconId;
      this.followsSun = followsSun;
      this.baseRotationAngle1 = rotationAngle1;
      this.baseRotationAngle2 = rotationAngle2;
   }

   public int getSpeed() {
      return speed;
   }

   public float getSize() {
      return size;
   }

   /**
    * @return 3 for a body that swings with the sun, 0 otherwise
    */
   public int getType() {
      return followsSun ? 3 : 0;
   }

   public void setColor(float r, float g, float b) {
      this.r = r;
      this.g = g;
      this.b = b;
   }

   public float getR() {
      return r;
   }

   public float getG() {
      return g;
   }

   public float getB() {
      return b;
   }

   public double getAngle() {
      return angle;
   }

   public void setAngle(double angle) {
      this.angle = angle;
   }

   /**
    * Moon update from Sky.setTime: the moon is back on its own path, so a temporary orientation
    * is dropped.
    */
   public void setAngle2(double angle) {
      this.angle = angle;
      this.rotationAngle1 = baseRotationAngle1;
      this.rotationAngle2 = baseRotationAngle2;
   }

   public void setTemporaryAngle(double angle, double rotationAngle1, double rotationAngle2) {
      this.angle = angle;
      this.rotationAngle1 = rotationAngle1;
      this.rotationAngle2 = rotationAngle2;
   }

   public boolean getDontUpdateAngle() {
      return dontUpdateAngle;
   }

   public void setDontUpdateAngle(boolean dontUpdateAngle) {
      this.dontUpdateAngle = dontUpdateAngle;
   }

   /**
    * @return polar angle in radians from straight below: 0 at the nadir, pi at the top
    */
   public double getTheta() {
      return Math.acos(getVector().getZ());
   }

   /**
    * @return azimuth in radians
    */
   public double getPhi() {
      RenderVector v = getVector();
      return Math.atan2(v.getX(), v.getY());
   }

   /**
    * @return unit direction towards the planet
    */
   public RenderVector getVector() {
      // Worked in render axes (y up): straight down, tilted by rotationAngle2, carried round by
      // angle, turned by rotationAngle1; then z down again.
      RenderVector v = new RenderVector(0.0f, -1.0f, 0.0f);
      v.rotateZ(Math.toRadians(rotationAngle2));
      v.rotateX(Math.toRadians(-angle));
      v.rotateY(Math.toRadians(rotationAngle1));
      return v.set(v.getX(), v.getZ(), -v.getY());
   }

   public void setSkyRenderer(SkyRenderer skyRenderer) {
      this.skyRenderer = skyRenderer;
   }

   @Override
   public void getHoverDescription(PickData pickData) {
   }

   @Override
   public String getHoverName() {
      return name;
   }

   /**
    * Sky bodies get no outline: their quads live in the sky queue, not in the world's pick queue.
    */
   @Override
   public void renderPicked(Queue queue, RenderState renderState, Color color) {
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public Color getOutlineColor() {
      return OutlineColors.NEUTRAL;
   }

   /**
    * SkyRenderer.pick draws the pick quads of the sun and moons.
    */
   @Override
   public void pick(Queue queue, boolean subPick) {
   }

   @Override
   public boolean targetMatches(int target) {
      return false;
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      return null;
   }

   @Override
   public Texture getIconTexture() {
      return IconLoader.getIcon(iconId);
   }

   @Override
   public short getIconId() {
      return iconId;
   }

   @Override
   public void preparePick() {
   }
}
