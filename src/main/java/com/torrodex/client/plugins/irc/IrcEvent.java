package com.torrodex.client.plugins.irc;

/**
 * Something the IRC connection reports to the game, collected through IrcWurmPlugin.getEvents().
 */
public abstract class IrcEvent {
}
