package com.torrodex.client.game;

/**
 * Told when the player's titles change.
 */
public interface PlayerTitleChangeListener {

   void playerNormalTitleChanged(String title);

   void playerMeditationTitleChanged(String title);
}
