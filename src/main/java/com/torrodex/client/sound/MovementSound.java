package com.torrodex.client.sound;

/**
 * Kinds of movement sound.
 */
public class MovementSound {
   public enum MovementType {
      WALK,
      ROLL,
      FLOAT
   }
}
