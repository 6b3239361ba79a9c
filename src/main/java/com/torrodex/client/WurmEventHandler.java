/*
 * Turns LWJGL keyboard and mouse queues into game input by polling them once per handleEvents call
 * and passing each event to registered listeners in order, then to the world's player and HUD.
 * Modifier keys go straight to the player and never reach listeners. Left-button presses start a
 * grabbed-cursor "mouse look" drag that turns the player until release, while a toggle keeps it on
 * without holding the button. Free-look mode keeps the cursor grabbed and routes events through a
 * separate path. Click counting, the cursor position and drag state are fields shared across these
 * methods.
 */
package com.torrodex.client;

import com.torrodex.client.game.World;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PickableUnit;
import com.torrodex.client.renderer.cell.CreatureCellRenderable;
import com.torrodex.client.renderer.light.DebugMouseLight;
import com.torrodex.client.stats.Stats;
import com.torrodex.client.util.Computer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Segregates the mouse gathering code from the rest of the game.
 */
public class WurmEventHandler {
	public final static int 	NO_BUTTON = -1;
	public final static int 	LEFT_BUTTON = 0;
	public final static int 	RIGHT_BUTTON = 1;
	
	// 500ms limit to register mouse click count
	private final static int CLICK_TIME_LIMIT = 500;

	private ArrayList< WurmEventListener > 	listeners = new ArrayList< WurmEventListener >( );
	
	private final LwjglClient client;
	private final World world;

	private final boolean[] 	buttonState;
	private int 				xMouse;
	private int 				yMouse;
	private boolean 			isMouseLooking;
	private boolean				isMouseLookingToggled = false;
	private boolean				wasValidPick = false;
	private boolean				hasBeenDraggedInMouseLooking = false;
	private PickableUnit		oldCurrentpickable = null;
	private boolean				isFreeLookMode = false;

	private int clickCount;
	private int lastClickButton;
	private long lastClickTime;
	
    public final static String CODEPAGE_CYRILLIC = "CP1251";
    public final static String CODEPAGE_GREEK = "CP1253";
    private String currentKeyboardLayout = "CP1252";
    private int lastUIXClick = -1;
    private int lastUIYClick = -1;
    private int mouseMoveEvent = -1;
    private long lastUIClickTime = 0L;
    /**
     * Holds a time 3 to 10 minutes after construction: the random factor in [0,1) times 7, plus 3,
     * times 60000 ms.
     */
    private long nextSendTime = System.currentTimeMillis() + (long) (60000.0 * (Math.random() * 7.0 + 3.0));
    private int avgTriggeredFps = -1;
    private int triggerCount = 0;

    /**
	 * Inits the event handler and enables keyboard repeats.
	 * @param _world
	 * @param client
	 */
	WurmEventHandler(final World _world, final LwjglClient client) {
		// Repeats make a held key produce repeated press events, so listeners see keyPressed
		// several times before one keyRelease.
		Keyboard.enableRepeatEvents( true );
		world = _world;
		this.client = client;
		
		int buttons = Mouse.getButtonCount();
		// At least three slots exist even on a two-button mouse, so indices 0 to 2 are always
		// valid.
		buttonState =  new boolean[Math.max(3, buttons)]; 
		System.out.println("Initialized mouse with " + buttons + " buttons.");
		if( buttons < 2 )
			throw GameCrashedException.forCrash( "Only " + buttons + " mouse buttons detected, at least two required." );
		
		
        String osName = System.getProperty("os.name").toLowerCase();
        // The code page is only switched on Windows; elsewhere it stays CP1252.
        if (osName.contains("windows"))
			updateKeyboardLayout();
	}
    
	final void addListener( WurmEventListener listener ) {
		listeners.add( listener );
	}
	
	final void removeListener( WurmEventListener listener ) {
		listeners.remove( listener );
	}
	void updateKeyboardLayout() {
		// Value 1 selects Cyrillic and 2 Greek; 0 or any other value leaves the current code page
		// unchanged.
		if (Options.keyboardLayout.value() != 0){
			if (Options.keyboardLayout.value() == 1) {
				currentKeyboardLayout = CODEPAGE_CYRILLIC;
			} else if (Options.keyboardLayout.value() == 2) {
				currentKeyboardLayout = CODEPAGE_GREEK;
			}
		}
	}
	/* Disable (consume) event by not propagating it to listeners */
	private final boolean handleMetaKeys(int keyCode, final boolean isPress){
		switch(keyCode){
			// in case it's a control key, set state of control trigger
			case Keyboard.KEY_LCONTROL:
			case Keyboard.KEY_RCONTROL:
				world.getPlayer().setControlDown( isPress );
				return true;

			// in case it's a shift key, set state of shift trigger
			case Keyboard.KEY_LSHIFT:
			case Keyboard.KEY_RSHIFT:
				world.getPlayer().setShiftDown( isPress );
				return true;
 
			// in case it's an alt key, set state of alt trigger
			case Keyboard.KEY_LMENU:
			case Keyboard.KEY_RMENU:
				world.getPlayer().setAltDown( isPress );
				return true;

			// on MacOS the "Command" key acts as control
			case Keyboard.KEY_LMETA:
			case Keyboard.KEY_RMETA:
				if( Computer.isMac() )
					world.getPlayer().setControlDown( isPress );
				return true;
		}
		
		return false;
	}

	private final void keyPressed(final int keyCode, final char keyChar) {
		
		// handle shift, control and alt presses
		if(handleMetaKeys(keyCode, true)) return;

		// nobody eats the event, so let's propagate
		for( WurmEventListener listener : listeners )
			listener.keyPressed( keyCode, keyChar );
	}

	private final void keyTyped( final char keyChar) {
		for( WurmEventListener listener : listeners )
			listener.keyTyped( keyChar );
	}

	private final void keyReleased(final int keyCode, final char keyChar) {
		
		// always release control, shift and alt
		if(handleMetaKeys(keyCode, false)) return;

		// if nobody eats the event, then let's propagate
		for( WurmEventListener listener : listeners )
			listener.keyReleased( keyCode, keyChar );
	}

    private final void mousePressed(final int x, final int y, final int button, final int clicks) {

		// Listeners see the press first, in registration order; the first that returns true ends
		// handling, and the world's popup, action and drag logic below is skipped.
		for( WurmEventListener listener : listeners ) 
	
		{
			if ((lastUIXClick == -1) & (lastUIYClick == -1))
			{
				lastUIXClick = x;
				lastUIYClick = y;
				lastUIClickTime = System.currentTimeMillis();
				mouseMoveEvent = 0;
			}
			else
			{
				// Converts elapsed milliseconds to frames: at 60 fps one frame is 1000/60 = 16 ms,
				// so 100 ms since the last click gives 6 frames. The max calls avoid division by
				// zero when fps is 0 or above 1000.
				final long framesSinceLastClick = (System.currentTimeMillis() - lastUIClickTime) /
						Math.max(1L, 1000L/Math.max(1, Stats.fps.get()));
				final int mouseAvgDelta = (Math.abs(x - lastUIXClick) + Math.abs(y - lastUIYClick)) / 2;
				// Counts a press that comes more than one frame after the previous one, lands more
				// than 16 pixels away on average per axis and has at most 5 mouseExited ticks in
				// between, and keeps a running average of the fps at those moments.
				if((mouseMoveEvent <= 5) & (mouseAvgDelta > 16) & (framesSinceLastClick > 1L))
				{
					if (avgTriggeredFps == -1)
						avgTriggeredFps = Stats.fps.get();
					else
						avgTriggeredFps = ((avgTriggeredFps + Stats.fps.get()) / 2);
					triggerCount++;
				}
				lastUIXClick = x;
				lastUIYClick = y;
				lastUIClickTime = System.currentTimeMillis();
				mouseMoveEvent = 0;
				
			}
			final boolean handled = listener.mousePressed( x, y, button, clicks );
			if( handled )
				return;
		}

		if(button == RIGHT_BUTTON && !isFreeLookMode){
			final PickableUnit pickable = world.getCurrentHoveredObject();
			if(pickable != null && isAbleToGetPopupMenu(pickable))
			{
				final String pickableName = pickable.getHoverName();
				// Only the first line of a multi-line hover name is used as the popup title.
				final String title = pickableName.split("\n")[0];
				world.getHud().popupRequested(x, y, title, pickable.getId());
			}
		}
		else if(button == LEFT_BUTTON)
		{
			final PickableUnit pickable = world.getCurrentHoveredObject();
			if (pickable != null) {
				// Two left clicks within 500 ms with no movement in between give clicks == 2,
				// which sends the default action; a third quick click gives 3 and does not.
				if(clicks == 2)
				world.getHud().sendDefaultAction(pickable.getId());
				// Remembered here so mouseReleased can select this object if the press turns out
				// to be a plain click rather than a look drag.
				wasValidPick = true;
				oldCurrentpickable = pickable;
			} else {
				wasValidPick = false;
				oldCurrentpickable = null;
			}
			lastUIXClick = -1;
			lastUIYClick = -1;
			mouseMoveEvent = -1;

			if (!isMouseLooking){
				beginDrag(x, y);
			}

		}
	}
	
	private boolean isAbleToGetPopupMenu(final PickableUnit pickable) {
		if (pickable instanceof CreatureCellRenderable)
		{
			final CreatureCellRenderable creature = (CreatureCellRenderable) pickable;
			if (creature.getRemoveWhenDeadAnimIsDone())
				// can't act on dead ones, they are just fade-out fodder
				return false;
		}
        return true;
	}

	private final void mouseReleased(final int x, final int y, final int button) 
    {
		// Selection only happens when no mouse-look event was processed since the press, or in
		// free look, so dragging to turn the view does not also select the object.
		if(button == LEFT_BUTTON && (!hasBeenDraggedInMouseLooking || isFreeLookMode) && wasValidPick && oldCurrentpickable != null)
        {
            world.getHud().setSelected(oldCurrentpickable);
            wasValidPick = false;
        }
        
		for( WurmEventListener listener : listeners )
			listener.mouseReleased( x, y, button );
	}

	private final void mouseDragged(final int x, final int y) {
		if( isMouseLooking )
			return;

		xMouse =  x;
		yMouse = y;

		for( WurmEventListener listener : listeners )
			listener.mouseDragged( x, y );
	}
	
	private final void mouseMoved(final int x, final int y) {
		// In free look the tracked position is pinned to the window centre. While mouse look is
		// active the early return below keeps it there.
		if(isFreeLookMode){
			xMouse = client.getWidth() / 2;
			yMouse = client.getHeight() / 2;
		}

    	// Only pickup mouse move events when not in mouseLooking mode
		if( isMouseLooking )
			return;

		// update mouse tracking information
		xMouse =  x;
		yMouse = y;

		// propagate
		for( WurmEventListener listener : listeners )
			listener.mouseMoved( x, y );
	}
	
	private final void mouseExited() {
		// update mouse tracking information
		if( isMouseLooking )
			return;
		
		// Negative coordinates mark the cursor as unavailable in isMouseUnavailable.
		xMouse = -1;
		yMouse = -1;
		
		// propagate
		for( WurmEventListener listener : listeners ) {
			if(mouseMoveEvent >= 0)
				mouseMoveEvent++;
			listener.mouseExited();
		}
	}

	private final void mouseWheeled(final int x, final int y, final int wheelDelta) {
		for( WurmEventListener listener : listeners )
			listener.mouseWheeled( x, y, wheelDelta );
		
		// The wheel also moves the debug light's distance, after the listeners have seen it,
		// whenever the renderer has one.
		if(world != null && world.getWorldRenderer() != null) {
			final DebugMouseLight light = world.getWorldRenderer().getDebugLight();
			if(light != null)
				light.scrollDistance(wheelDelta);
		}
	}

	final boolean isMouseUnavailable() {
		// In free look the pinned centre position counts as a usable cursor even though mouse look
		// is active.
		if (isFreeLookMode)
			return false;
		
		return isMouseLooking || xMouse < 0 || yMouse < 0;
	}

	final int getXMouse() {
		return xMouse;
	}

	final int getYMouse() {
		return yMouse;
	}

	void handleEvents() {
		// Keyboard events are always processed before mouse events within one call.
		handleKeyEvents();
		handleMouseEvents();
	}

	private void handleKeyEvents(){

		for(
		Keyboard.poll();
		Keyboard.next();
		)
		{
			final int mappedCode 	= Keyboard.getEventKey();
			char chr 				= Keyboard.getEventCharacter();

			// The option and OS are re-checked for every key event, so a layout change takes
			// effect on the next key.
			if (Options.keyboardLayout.value() != 0){
				String osName = System.getProperty("os.name").toLowerCase();
				if (osName.contains("windows")) {
					updateKeyboardLayout();
					chr = decodeWithCharSet(chr, currentKeyboardLayout);
				} 

			}

			// sort out key presses
			if( Keyboard.getEventKeyState() ) {
				keyPressed( mappedCode, chr );

				// keyTyped follows keyPressed only for keys with a character; keys such as arrows
				// report character 0.
				if( chr != 0 )
					keyTyped( chr );
			}
			else {
				keyReleased( mappedCode, chr );
			}
		}
	}

	private char decodeWithCharSet(final char decodeChar, final String charsetName) {
		// Only the low 8 bits of the char survive the cast, and they are decoded as one byte in
		// the given code page.
		byte[] byteArray  = { (byte) decodeChar };
		CharBuffer charBuffer = Charset.forName(charsetName).decode(ByteBuffer.wrap(byteArray));
		return charBuffer.get();
	}
	
	private void handleMouseEvents() {

		// process all queued mouse events
		for(
		Mouse.poll();
		Mouse.next();
		)
		{
            final int button = Mouse.getEventButton();

            if(button != NO_BUTTON && button < buttonState.length)
				buttonState[button] = Mouse.getEventButtonState();

            // end mouse looking if the drag button is no longer held down
			if(isMouseLooking && !Mouse.isButtonDown(LEFT_BUTTON) && !isMouseLookingToggled && !isFreeLookMode){
				buttonState[LEFT_BUTTON] = false;
                endDrag();
            }

			if(isFreeLookMode){
				handleMouseEventsInFreeLookMode(button);
				continue;
			}

			// if in normal mode
			if( !isMouseLooking && !isMouseLookingToggled ) {
				final int x =  Mouse.getEventX();
				// LWJGL measures y from the bottom of the window, so it is flipped: with height
				// 600 an event y of 100 becomes 500.
				final int y =  client.getHeight() - Mouse.getEventY();
                if(button != NO_BUTTON && button < buttonState.length)
				{
					if( buttonState[button] )
					{
						// check if this isn't another click in the sequence
						// (on the off chance another button has been pressed in the meantime)
						final long newClickTime = System.currentTimeMillis();
						// A different button or a gap over 500 ms restarts the count; for example
						// presses at 0 and 300 ms give counts 1 and 2, but a press at 900 ms gives
						// 1 again.
						if(button != lastClickButton || (newClickTime - lastClickTime) > CLICK_TIME_LIMIT)
							clickCount = 0;
							
						lastClickTime = newClickTime;
						lastClickButton = button;
						clickCount++;
						
						mousePressed( x, y, button, clickCount );
					}
					else
						mouseReleased( x, y, button );
				}
			
				final int dx = Mouse.getEventDX();
				final int dy = Mouse.getEventDY();

				if( dx != 0 || dy != 0 )
				{
					// invalidate any previous click events
					lastClickButton = NO_BUTTON;
						
					boolean isDrag = false;
					// The move counts as a drag if any button slot is recorded as held.
					for(boolean state : buttonState){
						if(state){
							isDrag = true;
							break;
						}
					}
					
					if(isDrag){
						mouseDragged( x, y );
					}else{
						mouseMoved( x, y );
					}
				}
				
				final int dWheel = Mouse.getEventDWheel();
				if( dWheel != 0 ) 
					mouseWheeled( x, y, -dWheel / 32 );
			} 
			else 
			{
				final int dx = Mouse.getEventDX();
				// Vertical motion is negated before turning the player, matching the flipped
				// screen y.
				final int dy = -Mouse.getEventDY();
				hasBeenDraggedInMouseLooking = true;
				if( dx != 0 || dy != 0 )
				{
					world.getPlayer().turn( dx, dy, isFreeLookMode );
				}
				
				if(button > buttonState.length){
					// nothing beats release of the mouse button
					if( button == LEFT_BUTTON && !Mouse.getEventButtonState() )
                        endDrag();
				}else{
					// nothing beats release of the mouse button
					if( button == LEFT_BUTTON && !buttonState[button] )
                        endDrag();
				}
					
			}
		}
		
		// Checked once after the whole queue is drained, not for each event.
		if(!Mouse.isInsideWindow())
			mouseExited();
	}

	/**
	 * Like normal-mode handling, but every event turns the player and clicks still count and
	 * dispatch. Motion is reported as mouseMoved, never as mouseDragged.
	 */
	private void handleMouseEventsInFreeLookMode(final int button){
		int dx = Mouse.getEventDX();
		int dy = -Mouse.getEventDY();

		hasBeenDraggedInMouseLooking = true;
		if( dx != 0 || dy != 0 ){
			world.getPlayer().turn(dx, dy, isFreeLookMode);
		}
		
		final int x =  Mouse.getEventX();
		final int y =  client.getHeight() - Mouse.getEventY();

		if(button != NO_BUTTON && button < buttonState.length){
			if(buttonState[button]){
				// check if this isn't another click in the sequence
				// (on the off chance another button has been pressed in the meantime)
				final long newClickTime = System.currentTimeMillis();
				if(button != lastClickButton || (newClickTime - lastClickTime) > CLICK_TIME_LIMIT)
					clickCount = 0;

				lastClickTime = newClickTime;
				lastClickButton = button;
				clickCount++;

				mousePressed( x, y, button, clickCount );
			}else{
				mouseReleased( x, y, button );
			}
		}
		
		// Deltas are re-read without negation; they only decide whether motion occurred.
		dx =  Mouse.getEventDX();
		dy =  Mouse.getEventDY();

		if( dx != 0 || dy != 0 ){
			// invalidate any previous click events
			lastClickButton = NO_BUTTON;
			mouseMoved( x, y );
		}
	}

	// used for debugging input only
	@SuppressWarnings("unused")
	private void debugMouseEvents()
	{
		// Drains the mouse queue itself, so events read here are never dispatched, and it blocks
		// for one second per call.
		System.out.println( "=== START ===" );
		final int nxMouse = Mouse.getX();
		final int nyMouse = Mouse.getY();
		final int dxMouse = Mouse.getDX();
		final int dyMouse = Mouse.getDY();
		
		System.out.println( "Global at " + xMouse + ", " + yMouse );
		System.out.println( "New pos @ " + nxMouse + ", " + nyMouse );
		System.out.println( "Calculated delta: " + ( nxMouse - xMouse ) + " and " + ( nyMouse - yMouse ) );
		System.out.println( "Reported delta: " + dxMouse + " and " + dyMouse );		
		System.out.println( "Buttons are " + Mouse.isButtonDown( 0 ) + " " + Mouse.isButtonDown( 1 ) + " " + Mouse.isButtonDown( 2 ) );
		
		boolean hasEvents = false;
		int xCur = xMouse;
		int yCur = yMouse;
		
		while( Mouse.next() )
		{
			System.out.println( "*** EVENT ***" );
			final int nxCur = Mouse.getEventX();
			final int nyCur = Mouse.getEventY();
			final int dxCur = Mouse.getEventDX();
			final int dyCur = Mouse.getEventDY();
			
			System.out.println( "Global at " + xCur + ", " + yCur );
			System.out.println( "New pos @ " + nxCur + ", " + nyCur );
			System.out.println( "Calculated delta: " + ( nxCur - xCur ) + " and " + ( nyCur - yCur ) );
			System.out.println( "Reported delta: " + dxCur + " and " + dyCur );
			System.out.println( "Button is " + Mouse.getEventButton() + " (" + Mouse.getEventButtonState() + ")" );

			hasEvents = true;
			xCur = nxCur;
			yCur = nyCur;
		}
		
		if( hasEvents )
		{
			System.out.println( "*** SUMMARY ***" );
			System.out.println( "New global at " + nxMouse + ", " + nyMouse );
			System.out.println( "Cum. event at " + xCur + ", " + yCur );
		}
		
		xMouse = nxMouse;
		yMouse = nyMouse;		
		System.out.println( "=== END ===" );
		System.out.println( "" );
		try
		{
			Thread.sleep( 1000 );
		}
		catch( final InterruptedException e )
		{
			e.printStackTrace();
		}
	}
	void releaseAll(){
		// Clears player keys, recorded button states and any active mouse look so no input stays
		// held.
		world.getPlayer().releaseAllKeys();
		for(int i = 0; i<buttonState.length; i++){
			buttonState[i] = false;
		}
		
		if(isMouseLooking)
			endDrag();
	}

	private void beginDrag(final int x, final int y){	
		// Grabbing hides the cursor and keeps reporting deltas, which drive player turning in
		// handleMouseEvents.
		Mouse.setGrabbed( true );
		xMouse =  x;
		yMouse = y;
		isMouseLooking = true;
		hasBeenDraggedInMouseLooking = false;
	}

	private void endDrag(){
		Mouse.setGrabbed( false );
		// The saved position is in top-down coordinates; it is converted back to LWJGL's bottom-up
		// y except on a Mac.
		if(Computer.isMac())
			Mouse.setCursorPosition(xMouse, yMouse);
		else
			Mouse.setCursorPosition( xMouse, client.getHeight() - yMouse );
		
		isMouseLooking = false;
		isMouseLookingToggled = false;
	}

	public void toggleMouseLook() {
		// While toggled on, mouse look continues without holding the left button until toggled off
		// or endDrag runs.
		isMouseLookingToggled = !isMouseLookingToggled;
		if(isMouseLookingToggled)
			beginDrag(Mouse.getX(), client.getHeight() - Mouse.getY());
		else
			endDrag();
	}

	public void toggleFreeLookMode() {
		isFreeLookMode = !isFreeLookMode;
		if(isFreeLookMode){
			final int x =  Mouse.getX();
			final int y =  client.getHeight() - Mouse.getY();

			// close all popups
			world.getHud().clearAllPopups();

			beginDrag(x, y);
			// With mouse look now active, this pins the tracked position to the window centre and
			// returns before notifying listeners.
			mouseMoved(x ,y);
		}else{
			endDrag();
		}
	}

	public void disableFreeLookMode() {
		// Unlike toggleFreeLookMode this does nothing when free look is already off, so it never
		// starts a drag.
		if(isFreeLookMode){
			isFreeLookMode = false;
			endDrag();
		}
	}
	
	public boolean getIsFreeLookMode(){
		return isFreeLookMode;
	}
}
