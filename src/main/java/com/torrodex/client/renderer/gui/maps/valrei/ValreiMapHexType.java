package com.torrodex.client.renderer.gui.maps.valrei;

/**
 * The hexes of the Valrei map by the number the server uses for them: 4 rows of 7, numbered row
 * by row from the top left, every other column half a hex lower.
 */
public enum ValreiMapHexType {
   Hex1(1),
   Hex2(2),
   Hex3(3),
   Hex4(4),
   Hex5(5),
   Hex6(6),
   Hex7(7),
   Hex8(8),
   Hex9(9),
   Hex10(10),
   Hex11(11),
   Hex12(12),
   Hex13(13),
   Hex14(14),
   Hex15(15),
   Hex16(16),
   Hex17(17),
   Hex18(18),
   Hex19(19),
   Hex20(20),
   Hex21(21),
   Hex22(22),
   Hex23(23),
   Hex24(24),
   Hex25(25),
   Hex26(26),
   Hex27(27),
   Hex28(28),
   /** Stands for hex numbers the client does not know; its tile is never drawn. */
   Error(-1);

   /** Size of a hex on the 920x620 map. */
   public static final int WIDTH = 120;
   public static final int HEIGHT = 104;
   private static final int COLUMNS = 7;

   private final int hexNumber;

   ValreiMapHexType(int hexNumber) {
      this.hexNumber = hexNumber;
   }

   public int getHexNumber() {
      return this.hexNumber;
   }

   public String getName() {
      return this.hexNumber < 0 ? "Unknown" : "Hex " + this.hexNumber;
   }

   /** Left edge of the hex on the map. */
   public int getX() {
      return 30 + (this.hexNumber - 1) % COLUMNS * 118;
   }

   /** Top edge of the hex on the map. */
   public int getY() {
      final int column = (this.hexNumber - 1) % COLUMNS;
      return 30 + (this.hexNumber - 1) / COLUMNS * 118 + column % 2 * 59;
   }
}
