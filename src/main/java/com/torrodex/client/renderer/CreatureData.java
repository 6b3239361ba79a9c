/*
 * Adds creature state to the shared object data: a kingdom id that can change later, plus a blood
 * kingdom and a modifier fixed at construction. The fuller constructor takes an explicit kingdom
 * and color bits. The shorter one sets the kingdom to -1 and the color bits to 0. Both pass empty
 * strings and a zero short for the remaining object fields.
 */
package com.torrodex.client.renderer;

import com.torrodex.client.renderer.cell.CreatureCellRenderable;

public class CreatureData
  extends ObjectData
{
  /**
   * Left non-final because setKingdom can replace it after construction.
   */
  private byte kingdomId;
  private final byte bloodKingdom;
  private final byte modifier;
  
  public CreatureData(long id, String model, String name, byte matType, float x, float y, float h, float rx, int layer, boolean floating, byte kingdomId, byte colorBits, byte bloodKingdom, long bridgeId, byte modifier)
  {
    // Name comes before model in the superclass order, the reverse of this constructor's
    // parameters.
    super(id, name, "", model, matType, x, y, h, rx, layer, floating, "", (short)0, colorBits, bridgeId);
    this.kingdomId = kingdomId;
    this.bloodKingdom = bloodKingdom;
    this.modifier = modifier;
  }
  
  public CreatureData(long id, String model, String name, byte matType, float x, float y, float h, float rx, int layer, boolean floating, byte bloodKingdom, long bridgeId, byte modifier)
  {
    super(id, name, "", model, matType, x, y, h, rx, layer, floating, "", (short)0, (byte)0, bridgeId);
    this.kingdomId = -1;
    this.bloodKingdom = bloodKingdom;
    this.modifier = modifier;
  }
  
  public final void setRenderable(CreatureCellRenderable renderable) {}
  
  public void setKingdom(byte newKingdomId)
  {
    this.kingdomId = newKingdomId;
  }
  
  public byte getKingdomId()
  {
    return this.kingdomId;
  }
  
  public byte getBloodKingdom()
  {
    return this.bloodKingdom;
  }
  
  public byte getModifier()
  {
    return this.modifier;
  }
}
