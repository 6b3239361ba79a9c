/*
 * Callbacks that WurmEventHandler sends to each registered listener in registration order. Only
 * mousePressed returns a value, and true stops the press from reaching later listeners and the
 * world.
 */
package com.torrodex.client;

/**
 * Handles different events such as keystrokes.
 */
public interface WurmEventListener {
	public void keyPressed( int keyCode, char keyChar );
	public void keyTyped( char keyChar );
	public void keyReleased( int keyCode, char keyChar );

	public boolean mousePressed( int x, int y, int button, int clickCount );
	public void mouseReleased( int x, int y, int button );
	public void mouseDragged( int x, int y );
	public void mouseMoved( int x, int y );
	public void mouseExited();
	public void mouseWheeled( int x, int y, int wheel );
}
