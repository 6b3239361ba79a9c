package com.torrodex.client.renderer.terrain.sky;

import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.RenderVector;
import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;

/**
 * The sun or a moon. angle is the position along its daily path in degrees; rotationAngle1 and
 * rotationAngle2 orient that path (SkyRenderer turns the moons by the sun's values).
 */
public final class Planet implements PickableUnit {
   private final String name;
   private final long id;
   private final int speed;
   private final float size;
   private final short iconId;
   private final boolean flag;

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
    * @param flag true only for the fourth moon; meaning unclear from the callers
    */
   public Planet(String name, long id, float rotationAngle1, float rotationAngle2, int speed, float size, short iconId, boolean flag) {
      this.name = name;
      this.id = id;
      this.rotationAngle1 = rotationAngle1;
      this.rotationAngle2 = rotationAngle2;
      this.speed = speed;
      this.size = size;
      this.iconId = iconId;
      this.flag = flag;
   }

   public int getSpeed() {
      return speed;
   }

   public float getSize() {
      return size;
   }

   public int getType() {
      throw new UnsupportedOperationException("not written yet");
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
    * Moon update from Sky.setTime.
    */
   public void setAngle2(double angle) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setTemporaryAngle(double angle, double rotationAngle1, double rotationAngle2) {
      throw new UnsupportedOperationException("not written yet");
   }

   public boolean getDontUpdateAngle() {
      return dontUpdateAngle;
   }

   public void setDontUpdateAngle(boolean dontUpdateAngle) {
      this.dontUpdateAngle = dontUpdateAngle;
   }

   /**
    * @return polar angle in radians
    */
   public double getTheta() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return azimuth in radians
    */
   public double getPhi() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @return unit direction towards the planet
    */
   public RenderVector getVector() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setSkyRenderer(SkyRenderer skyRenderer) {
      this.skyRenderer = skyRenderer;
   }

   @Override
   public void getHoverDescription(PickData pickData) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public String getHoverName() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void renderPicked(Queue queue, RenderState renderState, Color color) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public long getId() {
      return id;
   }

   @Override
   public Color getOutlineColor() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public void pick(Queue queue, boolean subPick) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public boolean targetMatches(int target) {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public List<SubPickableUnit> getSubPickableUnitList() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public Texture getIconTexture() {
      throw new UnsupportedOperationException("not written yet");
   }

   @Override
   public short getIconId() {
      return iconId;
   }

   @Override
   public void preparePick() {
      throw new UnsupportedOperationException("not written yet");
   }
}
