package com.torrodex.client.renderer.gui.maps.valrei;

/**
 * The known creatures of Valrei by entity id, the same ids the fight view uses.
 */
public enum ValreiCreatureType {
   Fo(1L, "Fo"),
   Magranon(2L, "Magranon"),
   Vynora(3L, "Vynora"),
   Libila(4L, "Libila"),
   Serpent(5L, "Serpent"),
   Nogump(6L, "Nogump"),
   Walnut(7L, "Walnut"),
   Pharmakos(8L, "Pharmakos"),
   Jackal(9L, "Jackal"),
   Deathcrawler(10L, "Deathcrawler"),
   Scavenger(11L, "Scavenger"),
   DirtmawGiant(12L, "Dirtmaw giant"),
   /** Stands for ids the client does not know. */
   Error(-1L, "Unknown");

   private final long id;
   private final String name;

   ValreiCreatureType(long id, String name) {
      this.id = id;
      this.name = name;
   }

   public long getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }
}
