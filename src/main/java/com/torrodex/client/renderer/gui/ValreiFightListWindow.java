package com.torrodex.client.renderer.gui;

/**
 * Lists the fights on Valrei, as the server last sent them; opened from the Valrei map's "Valrei
 * Fights" button.
 */
public final class ValreiFightListWindow extends WWindow {
   private final WurmTreeList<FightItem> fightList = new WurmTreeList<>("Valrei fights", new int[] {}, new String[] {});

   ValreiFightListWindow() {
      super("Valrei fights window");
      setTitle("Valrei Fights");
      setComponent(fightList);
      setInitialSize(300, 200, true);
   }

   /** Replaces the list by these fights. */
   public void updateFights(long[] fightIds, String[] fightTitles) {
      fightList.clear();
      for (int i = 0; i < fightIds.length; i++) {
         fightList.addTreeListItem(new FightItem(fightIds[i], fightTitles[i]), null);
      }
   }

   @Override
   void closePressed() {
      hud.toggleValreiFightListWindow();
   }

   /** One fight: its title. */
   static final class FightItem extends TreeListItem {
      final long fightId;
      private final String title;

      FightItem(long fightId, String title) {
         this.fightId = fightId;
         this.title = title;
      }

      @Override
      String getName() {
         return title;
      }

      @Override
      String getParameter(int col) {
         return "";
      }

      @Override
      int compareTo(TreeListItem other, int sortOn) {
         return title.compareToIgnoreCase(other.getName());
      }
   }
}
