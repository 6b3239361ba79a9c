/*
 * Models the creatures of the Valrei map as one abstract base that holds every value, with three
 * subclasses that differ only in how they fill its constructor. The name stays fixed, while
 * callers change the hex, the stats, the carried items and the move plan in place through setters.
 * getHoverLines reads the current values on each call, so the hover text always follows the latest
 * setter calls.
 */
package com.torrodex.client.renderer.gui.maps.valrei;

/**
 * The creatures that walk the Valrei map: the known creatures, demigods and custom deities.
 */
public final class Creatures {
   /**
    * Only a holder for the nested classes, so it is never instantiated.
    */
   private Creatures() {
   }

   /**
    * What every Valrei creature has: where it stands, its body, mind and soul values, what it
    * carries and when and where it moves next.
    */
   public abstract static class ValreiCreatureEntity {
      private final String name;
      private ValreiMapHexType mapHex;
      private float bodyStr;
      private float bodySta;
      private float bodyCon;
      private float mindLog;
      private float mindSpe;
      private float soulStr;
      private float soulDep;
      private String collectibleName;
      /**
       * The collectible and token counts are not set by the constructor and start at 0, so the
       * hover text shows no carried items until setCollectible or setSourceToken is called.
       */
      private int numberOfCollectibles;
      private int numberOfSourceTokens;
      private long timeToNextMove;
      private String targetHexTileName;

      protected ValreiCreatureEntity(String name, ValreiMapHexType mapHex, float bodyStr, float bodySta, float bodyCon, float mindLog,
            float mindSpe, float soulStr, float soulDep, long timeToNextMove, String targetHexTileName) {
         this.name = name;
         this.mapHex = mapHex;
         this.bodyStr = bodyStr;
         this.bodySta = bodySta;
         this.bodyCon = bodyCon;
         this.mindLog = mindLog;
         this.mindSpe = mindSpe;
         this.soulStr = soulStr;
         this.soulDep = soulDep;
         this.timeToNextMove = timeToNextMove;
         this.targetHexTileName = targetHexTileName;
      }

      public String getName() {
         return this.name;
      }

      public ValreiMapHexType getMapHex() {
         return this.mapHex;
      }

      public void setMapHex(ValreiMapHexType mapHex) {
         this.mapHex = mapHex;
      }

      public void setBodyStr(float bodyStr) {
         this.bodyStr = bodyStr;
      }

      public void setBodySta(float bodySta) {
         this.bodySta = bodySta;
      }

      public void setBodyCon(float bodyCon) {
         this.bodyCon = bodyCon;
      }

      public void setMindLog(float mindLog) {
         this.mindLog = mindLog;
      }

      public void setMindSpe(float mindSpe) {
         this.mindSpe = mindSpe;
      }

      public void setSoulStr(float soulStr) {
         this.soulStr = soulStr;
      }

      public void setSoulDep(float soulDep) {
         this.soulDep = soulDep;
      }

      /**
       * The name and the count are set together, so the hover text never pairs a new count with an
       * old name.
       */
      public void setCollectible(String collectibleName, int numberOfCollectibles) {
         this.collectibleName = collectibleName;
         this.numberOfCollectibles = numberOfCollectibles;
      }

      public void setSourceToken(int numberOfSourceTokens) {
         this.numberOfSourceTokens = numberOfSourceTokens;
      }

      public void setTimeToNextMove(long timeToNextMove) {
         this.timeToNextMove = timeToNextMove;
      }

      public void setTargethexTileName(String targetHexTileName) {
         this.targetHexTileName = targetHexTileName;
      }

      /** The lines of the map's hover text for this creature. */
      public String[] getHoverLines() {
         // %.0f rounds each value to a whole number, e.g. a body strength of 23.6 shows as 24; the
         // order is body str/sta/con, mind log/spe, soul str/dep.
         final String values = String.format("  Body %.0f/%.0f/%.0f, mind %.0f/%.0f, soul %.0f/%.0f", this.bodyStr, this.bodySta, this.bodyCon,
               this.mindLog, this.mindSpe, this.soulStr, this.soulDep);
         final StringBuilder carries = new StringBuilder();
         if (this.numberOfCollectibles > 0) {
            carries.append("  Carries ").append(this.numberOfCollectibles).append(" x ").append(this.collectibleName);
         }
         if (this.numberOfSourceTokens > 0) {
            // Tokens join the collectible text with a comma, or start the line themselves, e.g. 2
            // collectibles named orb and 3 tokens give "  Carries 2 x orb, 3 source tokens", and 3
            // tokens alone give "  Carries 3 source tokens".
            carries.append(carries.length() == 0 ? "  Carries " : ", ").append(this.numberOfSourceTokens).append(" source tokens");
         }
         // A null target means no plan, so the line stays empty; the wait is printed as stored,
         // followed by " s".
         final String move = this.targetHexTileName == null ? "" : "  Moves to " + this.targetHexTileName + " in " + this.timeToNextMove + " s";
         // The array always has four entries in fixed positions, with empty strings for the parts
         // that are absent.
         return new String[] {this.name, values, carries.toString(), move};
      }
   }

   /** One of the known creatures, named after its type. */
   public static class ValreiCreatureStandard extends ValreiCreatureEntity {
      private final ValreiCreatureType creatureType;

      public ValreiCreatureStandard(ValreiCreatureType creatureType, ValreiMapHexType mapHex, float bodyStr, float bodySta, float bodyCon,
            float mindLog, float mindSpe, float soulStr, float soulDep, long timeToNextMove, String targetHexTileName) {
         // The display name is taken from the type rather than passed in.
         super(creatureType.getName(), mapHex, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, timeToNextMove,
               targetHexTileName);
         this.creatureType = creatureType;
      }
   }

   /** A demigod; the server sends no move plans for them. */
   public static class ValreiCreatureDemigod extends ValreiCreatureEntity {
      public ValreiCreatureDemigod(String name, ValreiMapHexType mapHex, float bodyStr, float bodySta, float bodyCon, float mindLog,
            float mindSpe, float soulStr, float soulDep) {
         // A wait of 0 and a null target mean that a demigod's hover text never has a move line.
         super(name, mapHex, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, 0L, null);
      }
   }

   /** A deity made by players. */
   public static class ValreiCreatureCustomDeity extends ValreiCreatureEntity {
      public ValreiCreatureCustomDeity(String name, ValreiMapHexType mapHex, float bodyStr, float bodySta, float bodyCon, float mindLog,
            float mindSpe, float soulStr, float soulDep, long timeToNextMove, String targetHexTileName) {
         super(name, mapHex, bodyStr, bodySta, bodyCon, mindLog, mindSpe, soulStr, soulDep, timeToNextMove, targetHexTileName);
      }
   }
}
