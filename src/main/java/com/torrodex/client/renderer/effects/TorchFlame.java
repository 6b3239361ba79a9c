package com.torrodex.client.renderer.effects;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.cell.CellRenderable;
import com.torrodex.client.renderer.cell.StaticModelRenderable;
import com.torrodex.client.renderer.light.LightSource;
import com.torrodex.client.renderer.particles.KeyframeAlphaParticle;
import com.torrodex.client.renderer.particles.ParticleKeyFrame;
import com.torrodex.client.timing.IFloat;

import java.util.Random;

import org.lwjgl.util.vector.Vector4f;

/**
 * Flame and light at a null of a lit model. The offset (x, y, h) is in model space (y the model's
 * depth, h its height) and follows the owner's position, yaw and scale; an invisible flame only
 * gives light. The light has the given colour and flickers like a fire's.
 */
public class TorchFlame extends Effect implements LightSource {
   private static final Random random = new Random();
   /** Quarters of the 2x2 flame texture, as FireEffect uses them. */
   private static final float[][] TEXTURE_COORDS = { { 0, 0, 0.5f, 0, 0.5f, 0.5f, 0, 0.5f }, { 0.5f, 0, 1, 0, 1, 0.5f, 0.5f, 0.5f },
         { 0, 0.5f, 0.5f, 0.5f, 0.5f, 1, 0, 1 }, { 0.5f, 0.5f, 1, 0.5f, 1, 1, 0.5f, 1 } };

   private final CellRenderable owner;
   private final float xOffset;
   private final float yOffset;
   private final float hOffset;
   private final float r;
   private final float g;
   private final float b;
   private final boolean flameVisible;
   private final IFloat flicker = new IFloat(1.0f);
   private final Color lightColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
   private final Vector4f position = new Vector4f(0.0f, 0.0f, 0.0f, 1.0f);
   private int modifier;

   public TorchFlame(World world, CellRenderable owner, float x, float y, float h, float r, float g, float b, boolean flameVisible,
         String nullName) {
      super(world);
      this.owner = owner;
      this.xOffset = x;
      this.yOffset = y;
      this.hOffset = h;
      this.r = r;
      this.g = g;
      this.b = b;
      this.flameVisible = flameVisible;
      updatePosition();
   }

   public void setModifier(int modifier) {
      this.modifier = modifier;
   }

   @Override
   public boolean gameTick() {
      updatePosition();
      // Moves a fifth of the way back towards full brightness after a random jitter.
      float c = flicker.getValue() + (random.nextFloat() - 0.5f) * 0.2f;
      flicker.setValue(Math.max(0.0f, Math.min(1.0f, (c * 4.0f + 0.9f) / 5.0f)));
      if (flameVisible && Options.useAlphaParticles.value()) {
         KeyframeAlphaParticle flame = new KeyframeAlphaParticle(getWorld(), position.x + (random.nextFloat() - 0.5f) * 0.05f,
               position.y + (random.nextFloat() - 0.5f) * 0.05f, position.z - 0.05f, 1, random, 1);
         flame.setTexture("img.sprite.fireflame");
         flame.setTexCoord(TEXTURE_COORDS[random.nextInt(4)]);
         flame.setXFlip(random.nextBoolean());
         flame.setLayer(getLayer());
         int life = random.nextInt(6) + 6;
         flame.addKeyFrame(new ParticleKeyFrame(0, 1.0f, 0.6f, 0.0f, 1.0f, 0.25f, 0.0f, 0.0f, 0.02f));
         flame.addKeyFrame(new ParticleKeyFrame(life, 1.0f, 0.3f, 0.0f, 0.0f, 0.12f, 0.0f, 0.0f, 0.02f, 30.0f));
         getWorld().getWorldRenderer().addParticle(flame);
      }
      return true;
   }

   /**
    * The offset is turned by the owner's yaw the way CustomParticleEffect turns null offsets, and
    * scaled by a static model's scale.
    */
   private void updatePosition() {
      float scale = owner instanceof StaticModelRenderable ? ((StaticModelRenderable) owner).getScale() : 1.0f;
      double yaw = Math.toRadians(-owner.getRot());
      double xx = Math.cos(yaw) * xOffset - Math.sin(yaw) * yOffset;
      double yy = Math.cos(yaw) * yOffset + Math.sin(yaw) * xOffset;
      position.x = owner.getXPos() + (float) xx * scale;
      position.y = owner.getYPos() + (float) yy * scale;
      position.z = owner.getHPos() + hOffset * scale;
   }

   @Override
   public int getLightModifier(float alpha) {
      return modifier;
   }

   @Override
   public Color getLightColor(float alpha) {
      float c = flicker.getValue(alpha);
      lightColor.r = r * c;
      lightColor.g = g * c;
      lightColor.b = b * c;
      return lightColor;
   }

   @Override
   public Vector4f getLightPosition(float alpha) {
      return position;
   }

   @Override
   public float getLightSize(float alpha) {
      return 15.0f;
   }

   @Override
   public boolean isAlive() {
      return true;
   }
}
