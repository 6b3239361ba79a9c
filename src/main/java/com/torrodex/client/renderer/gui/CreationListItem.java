package com.torrodex.client.renderer.gui;

/**
 * One entry of the list of things the player can craft. No first-commit code reads a member of it
 * yet.
 */
public final class CreationListItem {
}
