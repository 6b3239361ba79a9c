/*
 * When attached to the player, this projectile model follows the player's position at a fixed
 * offset and turns with the player's X rotation each frame, then hands drawing to the parent
 * class. Picking, targeting, icons and sub-pickable units are all switched off, and the hover text
 * is the name given at construction. setAttachedToPlayer has to be called first, because it
 * records both the offsets and the starting player rotation that render compares against.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.SubPickableUnit;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.model.AnimationData;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.util.SecureStrings;

import java.util.List;

public class ProjectileCellRenderable extends MobileModelRenderable {

    private String name;
    private boolean attachedToPlayer;
    private float offsetToPlayerX;
    private float offsetToPlayerY;
    private float offsetToPlayerH;
    private float oldRotation;
    private float rotate;

    public ProjectileCellRenderable(String name, SecureStrings modelName, float x, float h, float y, float rot, int layer){
        super(modelName, x, h, y, rot, layer);
        this.name = name;
        this.attachedToPlayer = false;
        this.rotate = rot;
        this.oldRotation = rot;

    }

    @Override
    public void preparePick() {
        // Not used
    }

    @Override
    public void renderAttachedNulls(Queue queue){
        // Not used
    }

    @Override
    public void render(Queue queue) {
        if (attachedToPlayer) {
            // The change in player rotation since the last frame is subtracted from the
            // accumulated yaw. For example, with oldRotation 10 and the player now at 25,
            // newRotation is 15, so rotate drops by 15.
            float newRotation = world.getPlayerRotX() - oldRotation;
            rotate += - newRotation;
            setYawRotation(rotate);
            setPosition(world.getPlayerPosX() + offsetToPlayerX, world.getPlayerPosY() + offsetToPlayerY, world.getPlayerPosH() + offsetToPlayerH);
        }
        super.render(queue);
        // oldRotation is refreshed only after drawing, so the next frame's change is measured from
        // this frame's player rotation.
        if (attachedToPlayer) {
            oldRotation = world.getPlayerRotX();
        }
    }

    @Override
    public boolean targetMatches(int targetMask){
        return false;
    }

    @Override
    public String getHoverName(){
        return name;
    }

    /**
     * The parameter order is (x, y, h), but setPos receives (x, h, y).
     */
    public void setPosition(float x, float y, float h){
        super.setPos(x, h, y);
        this.setX(x);
        this.setH(h);
        this.setY(y);
        this.updatePos();
    }

    public void setYawRotation(float rot){
        super.setRot(rot);
    }

    public void setPitchRotation(float rot){
        super.setPitch(rot);
    }

    public void setRollRotation(float rot){
        super.setRoll(rot);
    }

    public void setAttachedToPlayer(boolean attachedToPlayer, float offsetToPlayerX, float offsetToPlayerY, float offsetToPlayerH, float rotate) {
        this.attachedToPlayer = attachedToPlayer;
        this.offsetToPlayerX = offsetToPlayerX;
        this.offsetToPlayerY = offsetToPlayerY;
        this.offsetToPlayerH = offsetToPlayerH;
        this.rotate = rotate;
        // Capturing the current player rotation makes the first rotation change in render zero, so
        // the projectile starts at the given rotate value.
        this.oldRotation = world.getPlayerRotX();
    }

    @Override
    public void pick(Queue queue, boolean rough) {

    }

    @Override
    public AnimationData getAnimation(String name) {
        if (getModelWrapper() != null) {
            return getModelWrapper().getAnimation(name);
        }
        return null;
    }

    @Override
    public final float getFinalHPos() {
        return getHPos();
    }

    @Override
    public List<SubPickableUnit> getSubPickableUnitList() {
        return null;
    }

    @Override
    public Texture getIconTexture() {
        return null;
    }

    @Override
    public short getIconId() {
        return -1;
    }
}
