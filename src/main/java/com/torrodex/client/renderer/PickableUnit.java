/*
 * Contract for pickable things. pick draws a unit's pick geometry into a queue, with subPick true
 * during PickRenderer's sub-object pass, and renderPicked draws its highlight. The other methods
 * supply id, hover text, outline colour, icon and sub-units.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.backend.RenderState;
import com.torrodex.client.resources.textures.Texture;

import java.util.List;

public interface PickableUnit {
    public void getHoverDescription(PickData pickData);

    public String getHoverName();

    public void renderPicked(Queue queue, RenderState renderState, Color color);

    public long getId();

    public Color getOutlineColor();

    public void pick(Queue queue, boolean subPick);

    public boolean targetMatches(int target);

    public List<SubPickableUnit> getSubPickableUnitList();

    public Texture getIconTexture();

    public short getIconId();

    public void preparePick();
}
