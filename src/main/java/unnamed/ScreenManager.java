/*
 * Runs the game's menu, help, credits and story screens as a state machine held in static fields,
 * separate from the play loop that Blade.state selects. Each frame update reads Blade.keysPressed
 * and moves the selection, then either switches screen at once with changeState or queues a switch
 * with startTransition. A queued switch first runs scrollTrans up to START_DELAY, then calls
 * changeState, which rebuilds the menu and runs scrollTrans back up from -START_DELAY to zero.
 * paint draws the current state through the static Graphics front, which must be assigned before
 * paint runs. drawText writes scrollLimit, and checkScrollKeys clamps against it in the next
 * update.
 */
package unnamed;

import blade.Blade;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScreenManager
{
	/**
	 * State ids are matched in update, paint and changeState; help pages are computed as
	 * SCR_HELP_TXT plus the selected item, and any id paint does not list is drawn as a menu by
	 * its default branch.
	 */
	public static final int
	
	// states
	SCR_MENU		= 1,
	SCR_HELP_MENU	= 3,
	SCR_CREDITS_PROMPT	= 4,
	SCR_CREDITS		= 5,
	SCR_NOTICE		= 6,
	SCR_IN_GAME_MENU	= 7,
	SCR_SELECT_LEVEL	= 8,
	SCR_CONFIRM_QUIT 	= 10, 
	SCR_INTRO_TXT		= 11, 
	SCR_LEVEL_INFO 		= 12,
	SCR_INTRO		= 13,
	SCR_HELP_TXT 	= 14,
	SCR_CONFIRM_EXIT	= 16,
	SCR_SAVE_MENU 		= 18, 
	SCR_EXIT	 	= 19, 

	// values written to Blade.state
	GAME_STATE_SCREENS = 5,
	GAME_STATE_PLAY    = 6,
	
	MAX_MENU_ITEMS    = 6,
	START_DELAY      = 4,	
	SCREEN_TOP       = 24,

	// key masks
	KEY_UP     = 0x000004,
	KEY_DOWN   = 0x000008,
	KEY_PREV   = 0x004000 | KEY_UP,
	KEY_NEXT   = 0x100000 | KEY_DOWN,
	KEY_ACTION = 0x020a00,
	KEY_CLEAR  = 0x000400,
	KEY_1      = 0x001000;

	/**
	 * Assigned by the constructor and used only to call quit once SCR_EXIT is reached; front is
	 * the target of every draw call here.
	 */
	public static Blade blade;
	public static Graphics front;
	
	// menu strings
	
	public static String menuStrings[];
	/**
	 * Parallel to menuStrings and filled by addMenuItem; resetMenu does not clear it, so entries
	 * at or past itemNum keep old widths, but drawMenu reads only entries below itemNum.
	 */
	public static int menuStringsPixelWidth[] = new int[ MAX_MENU_ITEMS ];
	/**
	 * scrollTrans below zero means a screen is running in, above zero means it is running out, and
	 * zero means input is read; menuTitle -1 means no title is drawn.
	 */
	public static int menuTitle, itemNum, state, nextState, startY, selectedItem, nextItem, scrollTrans;
	public static int counter, scrollOffset, scrollLimit, frameCnt;
	
	public ScreenManager( Blade m )
	{

		blade      = m;
		
	}
	
	// state update ( executed each frame )
	
	public static final void update()
	{	
	
		// Counts every update, including transition frames; drawBackground reads bit 2 of it to
		// flicker the stripe under the title bar.
		++frameCnt;		
		

		// Running in counts -4, -3, -2, -1, 0, so keys are ignored for four updates after
		// changeState; running out starts at 1 and reaches START_DELAY on the third update, which
		// makes the queued switch.
		if ( scrollTrans < 0 ) // running in
		{
			scrollTrans += 1;
		}
		else 
		if (  scrollTrans > 0 ) // running out
		{
			scrollTrans += 1;
				
			if ( scrollTrans == START_DELAY )
				changeState( nextState, nextItem );
		}
		else
		{
			// Wraps the selection at both ends: with four items, pressing up on item 0 gives 3.
			// Setting frameCnt to 112 restarts the stripe flicker on a fixed phase.
			if ( ( Blade.keysPressed & KEY_PREV ) != 0 )
			{
				frameCnt = 112;

				selectedItem--;
				
				if ( selectedItem < 0 )            selectedItem = itemNum - 1;
			}

			if ( ( Blade.keysPressed & KEY_NEXT ) != 0 )
			{
				frameCnt = 112;

				selectedItem++;
				
				if ( selectedItem == itemNum )     selectedItem = 0;
			}

			// Runs after the selection move above, so an action pressed in the same frame applies
			// to the newly selected item.
			switch ( state )
			{
				// ----------------------------------------
				case SCR_MENU:
					// ----------------------------------------
				{
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						switch ( selectedItem )
						{
							case 0:
								// savedData[1] is the level index SCR_SAVE_MENU resumes from; -1
								// skips that menu and starts at level 0.
								if ( Blade.savedData[ 1 ] != -1 )
									startTransition( SCR_SAVE_MENU, 0 );
								else 
								{
									// Set before changeState because the info text id is 21 +
									// Level.levelIndex.
									Level.levelIndex = 0;
									changeState( SCR_LEVEL_INFO, 0 );	
									// Blade.state is written after changeState, so the switch to
									// the level info screen happens without a transition.
									Blade.state = GAME_STATE_SCREENS; 
								}
								break;
							case 1: startTransition( SCR_HELP_MENU, 0 ); break;							
							case 2: startTransition( SCR_CREDITS, 0 ); break;
							case 3: startTransition( SCR_CONFIRM_EXIT, 0 ); break;
						}
						return;
					}
				}
				break;
				
				// ----------------------------------------
				case SCR_HELP_MENU:
					// ----------------------------------------
					
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
						startTransition( SCR_HELP_TXT + selectedItem, 0 );

					// Leaving goes back to item 1 in both menus, the position of the help entry in
					// each.
					if ( ( Blade.keysPressed & KEY_CLEAR) != 0 ) 
					{
							if ( Blade.initialized )
								startTransition( SCR_IN_GAME_MENU, 1 );
							else
								startTransition( SCR_MENU, 1 );
					}
					
					break;
				
				// ----------------------------------------
				case SCR_CREDITS_PROMPT:
					// ----------------------------------------
				{
						// Action switches to the credits at once, without a transition; clear
						// returns to the main menu with its credits entry (item 2) selected.
						if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
						{							
							changeState( SCR_CREDITS, 0 );							
						}
						
						if ( ( Blade.keysPressed & ( KEY_CLEAR ) ) != 0 )
						{
							startTransition( SCR_MENU, 2 );
							return;
						}
				}
				break;
				
				// ----------------------------------------
				case SCR_CREDITS:
					// ----------------------------------------
				{
					// paint also returns to the main menu when the credits have scrolled out;
					// action only cuts that short.
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						startTransition( SCR_MENU, 2 );
						return;
					}
				}
				break;
				
				// ----------------------------------------
				case SCR_NOTICE:
					// ----------------------------------------
				{
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						// Switches at once to the main menu with item 3 selected, while clear goes
						// through a transition to item 2.
						changeState( SCR_MENU, 3 );
					}
					
					if ( ( Blade.keysPressed & ( KEY_CLEAR ) ) != 0 )
					{
						startTransition( SCR_MENU, 2 );
						return;
					}
				}
				break;
				
				// ----------------------------------------
				case SCR_SAVE_MENU:
					// ----------------------------------------
				{
					// Item 0 restarts from level 0 and item 1 resumes at the level stored in
					// savedData[1]; both reach the level info screen directly.
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						switch ( selectedItem )
						{
							case 0: 
								Level.levelIndex = 0;
								changeState( SCR_LEVEL_INFO, 0 ); 
								Blade.state = GAME_STATE_SCREENS;
								
								break;
							case 1: 
								Level.levelIndex =  Blade.savedData[ 1 ]; 
								changeState( SCR_LEVEL_INFO, 0 ); 
								Blade.state = GAME_STATE_SCREENS;
								
								break;
						}
					}	
	
					if ( ( Blade.keysPressed & ( KEY_CLEAR ) ) != 0 )
					{						
						startTransition( SCR_MENU, 0 );
					}

				}
				break;
				
				// ----------------------------------------
				case SCR_IN_GAME_MENU:
				
					// ----------------------------------------
				{
					// Item 3 exists only when bit 0 of Blade.unlockedFlags was set at changeState,
					// so with three items the selection cannot reach it.
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						switch ( selectedItem )
						{
							case 0:
								// Resuming clears the held keys so the press that closed the menu
								// does not reach the game, and shows a message for 40 of its time
								// units.
								Blade.state = GAME_STATE_PLAY;
								Blade.gameCanvas.resetKeys();
								Ui.setMessage( Blade.texts[ 66 ], Blade.texts[ 20 ], 40 );
								break;
							case 1: startTransition( SCR_HELP_MENU, 0 ); break;
							case 2: startTransition( SCR_CONFIRM_QUIT, 0 ); break;
							case 3: startTransition( SCR_SELECT_LEVEL, 0 ); break;
						}					
					}

					if ( ( Blade.keysPressed & KEY_CLEAR ) != 0 ) 
					{
						Blade.state = GAME_STATE_PLAY;
						Blade.gameCanvas.resetKeys();
						Ui.setMessage( Blade.texts[ 66 ], Blade.texts[ 20 ], 40 );
					}
					
				}
				break;
	
				// ----------------------------------------
				case SCR_SELECT_LEVEL:
					// ----------------------------------------
				{	
					// Tests six adjacent key bits starting at KEY_1; each matching bit loads its
					// level, so with more than one pressed the highest index is loaded last.
					for ( int i = 0; i < 6; i++ )
						if ( ( Blade.keysPressed & ( KEY_1 << i ) ) != 0 )
						{
							Level.levelIndex = i;
							Level.loadLevel();
							Blade.state = GAME_STATE_PLAY;
						}
			
					
					// Action or clear resumes play without loading a level; the screen state
					// itself stays SCR_SELECT_LEVEL.
					if ( ( Blade.keysPressed & ( KEY_ACTION | KEY_CLEAR ) ) != 0 ) 
						Blade.state = GAME_STATE_PLAY;
				}
				break;
				
				// ----------------------------------------
				case SCR_CONFIRM_QUIT:
					// ----------------------------------------				
				{
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						
						// Item 0 returns to the in-game menu; any other item leaves to the main
						// menu.
						if ( selectedItem == 0 )
							startTransition( SCR_IN_GAME_MENU, 0 );
						else
						{
							// Cleared so that leaving the help menu later returns to the main
							// menu.
							Blade.initialized = false;
							
							startTransition( SCR_MENU, 0 );
						}
					}						
					
					if ( ( Blade.keysPressed & ( KEY_CLEAR ) ) != 0 )
					{												
						startTransition( SCR_IN_GAME_MENU, 0 );						
					}						
					
				}
				break;

				// ----------------------------------------
				case SCR_INTRO_TXT:
					// ----------------------------------------
				{
					// Passes the same window height drawText uses, so scrollLimit from the last
					// paint matches this scroll step.
					checkScrollKeys( Blade.screenHeight - 48 );
					
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						changeState( SCR_MENU, 0 );
						return;
					}
				}
				break;
				
				// ----------------------------------------
				case SCR_LEVEL_INFO:
					// ----------------------------------------
				{
					checkScrollKeys( Blade.screenHeight - 48 );
					
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						// Setting Blade.initialized makes the help menu return to the in-game menu
						// from now on.
						Level.loadLevel();							
						Blade.initialized = true;
						Blade.state = GAME_STATE_PLAY;						
						
						return;
					}
				}
				break;
				
				// ----------------------------------------
				case SCR_INTRO:
					// ----------------------------------------
				counter += 1;
				
				// counter is zeroed by changeState and counts updates, so the intro lasts 30
				// updates; paint uses the same count for its closing bars.
				if ( counter == 30 )
					changeState( SCR_MENU, 0 );
				
				break;
				
				// ----------------------------------------
				case SCR_HELP_TXT:
				// State 15 is used without a name, so 15 must stay unused. A third entry in the
				// help menu would yield 16, which is SCR_CONFIRM_EXIT.
				case SCR_HELP_TXT + 1:
					// ----------------------------------------
				{
					checkScrollKeys( Blade.screenHeight - 48 );
					
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						// return to the help menu with the matching item selected
						startTransition( SCR_HELP_MENU, state - SCR_HELP_TXT );

						return;
					}
				}
				break;	
					
				case SCR_CONFIRM_EXIT:
					// ----------------------------------------
				{
					
					if ( ( Blade.keysPressed & KEY_ACTION ) != 0 )
					{
						// Item 0 returns to the main menu; any other item goes to SCR_EXIT, whose
						// case runs once its run-in phase ends.
						if ( selectedItem == 0 )
							startTransition( SCR_MENU, 0 );
						else 
						{
							startTransition( SCR_EXIT, 0 ); 
						}
					}	
					
					if ( ( Blade.keysPressed & ( KEY_CLEAR ) ) != 0 )
					{						
						startTransition( SCR_MENU, 0 );
					}
					
				}
				break;

				case SCR_EXIT:
				{
					// Called again on each update that still finds state SCR_EXIT.
					blade.quit();
				}
				break;
			}
		}	
		
	} 
	
	// state paint functions ( executed each frame )
	
	public static final void paint()
	{		
		switch ( state )
		{
			case SCR_CREDITS:
				drawBackground();
				drawTitle();
										
				// Text is limited to the band between the title strip and the bottom grid,
				// SCREEN_TOP pixels from each edge.
				front.setClip( 0, SCREEN_TOP, Blade.screenWidth, Blade.screenHeight - 48 );
				front.setFont( Ui.regularFont  );
				
				front.setColor( 0xffffff );
								
				// The first line starts at the bottom edge of the clip window (Blade.screenHeight
				// - 24), so the credits rise into view. changeState zeroed scrollOffset.
				int y = Blade.screenHeight - SCREEN_TOP - scrollOffset;
				
				for ( int i = 0; i < StringTable.infoStrings.length; i++)
				{			
					front.drawString( StringTable.infoStrings[i], Blade.halfWidth, y, Graphics.HCENTER | Graphics.TOP );		
					y += Ui.regularFont.getHeight();
				}
								
				// Moves two pixels per paint call, so speed follows the paint rate.
				scrollOffset += 2;
				
				// Ends once the last line has risen past the top of the window: with 10 lines of
				// 12 pixels and screenHeight 160, that is at offset 120 + 112 = 232, after 116
				// paint calls.
				if ( scrollOffset >= StringTable.infoStrings.length * Ui.regularFont.getHeight() + ( Blade.screenHeight - 48 ) )
					changeState( SCR_MENU, 2 );	
				
				
				front.setClip( 0, 0, Blade.screenWidth, Blade.screenHeight );
				break;	
				
			case SCR_SELECT_LEVEL:
				// Level selection has no menu of its own; the memory and level display covers the
				// whole screen.
				drawDebug();
				break;
				
			case SCR_INTRO_TXT:
				drawText( 19 );
				break;
				
			case SCR_LEVEL_INFO:
				// Each level's info text id follows on from 21, so level 2 shows text 23.
				drawText( 21 + Level.levelIndex );
				break;
				
			case SCR_INTRO:
				
				front.setColor( 0x000000 );
				front.setClip( 0, 0, Blade.screenWidth, Blade.screenHeight );
				
				// The bars grow from top and bottom by Blade.halfHeight * counter / 30 and meet at
				// counter 30. Nothing clears the screen first.
				front.fillRect( 0, 0, Blade.screenWidth, Blade.halfHeight * counter / 30 );
				// The lower bar is always halfHeight tall and only its top edge moves up.
				front.fillRect( 0, Blade.screenHeight - Blade.halfHeight * counter / 30, Blade.screenWidth, Blade.halfHeight );
				
				front.setFont( Ui.largeFont );
				
				front.setColor( 0x000000 );
				// Drawn once in black one pixel down and right, then in white on top, as
				// drawShadowString does with other fonts.
				front.drawString( Blade.texts[ 18 ] ,  Blade.halfWidth + 1 , Blade.halfHeight + 1, Graphics.HCENTER | Graphics.BASELINE );		
				
				front.setColor( 0xffffff );
				front.drawString( Blade.texts[ 18 ],  Blade.halfWidth , Blade.halfHeight, Graphics.HCENTER | Graphics.BASELINE );
				break;
				
			case SCR_HELP_TXT:
				drawText( 12 );
				break;
				
			case SCR_HELP_TXT + 1:
				drawText( 69 );
				break;
				
			default: // menu screens
				drawBackground();
				drawMenu();
				break;
		}
		
		// draw hints
		
		if ( Blade.unlockedFlags != 0 )
		{
			// Drawn over every screen, just above the bottom edge, whenever any unlock flag is
			// set.
			front.setFont( Ui.smallFont );
			
			front.setColor( 0xffffff );
			front.drawString( Blade.texts[ 72 ], Blade.halfWidth,
								   Blade.screenHeight - 2 - Ui.smallFont.getHeight(),
								   Graphics.HCENTER | Graphics.TOP );
		}
	}
	
	// changes the game states with a transition
	
	public static final void changeState( int state, int item )
	{
		// Clearing the menu first lets each case below add its items from index 0.
		resetMenu();
		
		// The parameter hides the field, so the field needs the class name.
		ScreenManager.state = state;
		selectedItem    = item;
			
		// drawMenu starts its first item at y 30 and steps 32 pixels, so four items sit at 30, 62,
		// 94 and 126.
		startY        = 30;
		menuTitle   = -1;
		
		// Starts the run-in phase; update counts it up to zero before accepting keys.
		scrollTrans = -START_DELAY;
		counter     = 0;
		
		// Clears the soft-key message so states with no case below, such as SCR_INTRO,
		// SCR_SELECT_LEVEL and SCR_EXIT, show none.
		Ui.setMessage( "", "" , 0 );
		
		// Resetting scrollLimit to 0 keeps checkScrollKeys from scrolling until drawText has
		// measured the new text.
		resetScroll();
		
		switch ( state )
		{
			case SCR_MENU:
				menuTitle = 11;

				addMenuItem( Blade.texts[ 70 ] );		
				addMenuItem( Blade.texts[ 5 ] );
				addMenuItem( Blade.texts[ 6 ] );
				addMenuItem( Blade.texts[ 9 ] );
				
				Ui.setMessage( Blade.texts[ 0 ], "", - 1 );

				break;
				
			case SCR_HELP_MENU:
				
				menuTitle = 5;

				addMenuItem( Blade.texts[ 67 ] );
				addMenuItem( Blade.texts[ 68 ] );
				
				Ui.setMessage( Blade.texts[ 0 ], Blade.texts[ 8 ], -1 );
			
				break;			
				
			case SCR_CREDITS_PROMPT:
				menuTitle = 6;
				Ui.setMessage( "", Blade.texts[ 73 ], -1 );
				break;
				
			case SCR_CREDITS:
				menuTitle = 6;
				Ui.setMessage( Blade.texts[ 73 ], "", -1 );
				break;
				
			case SCR_NOTICE:
				menuTitle = 4;
				Ui.setMessage( Blade.texts[ 0 ], Blade.texts[ 8 ], -1 );
				break;
				
			case SCR_IN_GAME_MENU:
				
				menuTitle = 20;

				addMenuItem( Blade.texts[ 7 ] );
				addMenuItem( Blade.texts[ 5 ] );
				addMenuItem( Blade.texts[ 13 ] );
				// The extra entry is added only when bit 0 of the unlock flags is set at the time
				// this menu is built.
				if ( ( Blade.unlockedFlags & 1 ) != 0 )
					addMenuItem( Blade.texts[ 14 ] );
				
				Ui.setMessage( Blade.texts[ 0 ], Blade.texts[ 8 ], -1 );
				break;
				
			case SCR_SELECT_LEVEL:
				break;
				
			case SCR_CONFIRM_QUIT:
				
				menuTitle = 27;

				addMenuItem( Blade.texts[ 28 ] );
				addMenuItem( Blade.texts[ 29 ] );
				
				Ui.setMessage( Blade.texts[ 0 ], Blade.texts[ 8 ], -1 );
				
				break;
				
			case SCR_INTRO_TXT:
				Ui.setMessage( Blade.texts[ 0 ], "", -1 );								
				break;
				
			case SCR_LEVEL_INFO:
				Ui.setMessage( Blade.texts[ 7 ], "", -1 );
				break;
			
			case SCR_HELP_TXT:
				menuTitle = 67;
				Ui.setMessage( Blade.texts[ 73 ], "", -1 );								
				break;
			
			case SCR_HELP_TXT + 1:
				menuTitle = 68;
				Ui.setMessage( Blade.texts[ 73 ], "", -1 );								
				break;	
			
			case SCR_CONFIRM_EXIT:
				
				menuTitle = 27;

				addMenuItem( Blade.texts[ 28 ] );
				addMenuItem( Blade.texts[ 29 ] );
				
				Ui.setMessage( Blade.texts[ 0 ], Blade.texts[ 8 ], -1 );
			
				break;	
				
			case SCR_SAVE_MENU:
				
				menuTitle = 70;
				
				addMenuItem( Blade.texts[ 2 ] );
				addMenuItem( Blade.texts[ 71 ] );

				Ui.setMessage( Blade.texts[ 0 ], Blade.texts[ 8 ], -1 );
			
				break;	
		}
	}
	
	// renders the debug screen
	
	public static final void drawDebug()
	{
		front.setColor( 0 );
		front.fillRect( 0, 0, Blade.screenWidth, Blade.screenHeight );
		front.setColor( 0xffffff );
		
		front.setFont( Ui.smallFont );
		
		Runtime r = Runtime.getRuntime();
		
		// Both figures are divided by 1000, not 1024, before the 'k' suffix.
		String s = "Mem Free = " + ( r.freeMemory() ) / 1000L + 'k' +
		           " / "       + ( r.totalMemory() ) / 1000L + 'k';
		
		front.drawString( s, Blade.halfWidth, 10,Graphics.HCENTER | Graphics.TOP );
		
		s = "Level #" + Level.levelIndex;
		
		front.drawString( s, Blade.halfWidth, 35,Graphics.HCENTER | Graphics.TOP );
	}
	
	// starts the transition
	
	public static final void startTransition( int nextState, int nextItem )
	{
		System.out.println( "2222222222" ); 
		
		// Only arms the transition; the state changes in update once scrollTrans reaches
		// START_DELAY, and keys are ignored until then.
		scrollTrans = 1;
		
		ScreenManager.nextState = nextState;
		ScreenManager.nextItem  = nextItem;
		
	}
	
	// removes all menu items
	
	public static final void resetMenu()
	{
		// A fresh array each time, so old strings are dropped; the width array is reused.
		menuStrings = new String[ MAX_MENU_ITEMS ];
		
		itemNum = 0;
	}
	
	// adds new menu item
	
	public static final void addMenuItem( String s )
	{
		// Items past MAX_MENU_ITEMS are dropped without notice.
		if ( itemNum == MAX_MENU_ITEMS )
			return;
		
		menuStrings[ itemNum ] = s;
		menuStringsPixelWidth[ itemNum ] = 0;
		
		// Measured with Ui.smallFont, the font drawMenu uses.
		for ( int i = 0; i < s.length(); i++ )
			menuStringsPixelWidth[itemNum] += Ui.smallFont.charWidth( s.charAt( i ) );
		
		itemNum++;
	}

	// text functions
	
	public static final void resetScroll()
	{
		scrollOffset = 0;
		scrollLimit = 0;
	}	

	// checks scroll keys

	public static final void checkScrollKeys( final int screenHeight )
	{	
		// Steps three quarters of a window: a height of 112 gives 112 - 28 = 84 pixels.
		int scrollStep = screenHeight - ( screenHeight >> 2 );
		
		// drawText leaves scrollLimit negative when the text is shorter than the window; raising
		// it to zero pins the offset at the top.
		if ( scrollLimit < 0 )
			scrollLimit = 0;
		
		if ( ( Blade.keysPressed & KEY_UP ) != 0 )
			scrollOffset -= scrollStep;
		
		// Down reads keysHeld and so repeats on every update while held, while up reads
		// keysPressed and moves once per press.
		if ( ( Blade.keysHeld & KEY_DOWN ) != 0 )
			scrollOffset += scrollStep;
		
		if ( scrollOffset < 0 )            scrollOffset = 0;
		// Checked after the lower bound, so a zero limit also forces the offset to zero.
		if ( scrollOffset >= scrollLimit ) scrollOffset = scrollLimit;
	}
	
	// renders background and strip with horizontal lines
	
	public static final void drawBackground()
	{
		front.setColor( 0 );
		front.setClip( 0, 0, Blade.screenWidth, Blade.screenHeight );
		front.fillRect( 0, 0, Blade.screenWidth, Blade.screenHeight );
		
		front.setColor( 102, 0, 0 );
		front.fillRect( 0, 0, Blade.screenWidth, 25 );
		
		// Bit 2 of frameCnt changes every two frames: after frameCnt is set to 112, frames 112 and
		// 113 use the first colour and 114 and 115 the second.
		if ( ( frameCnt & 2 ) == 0 )
			front.setColor( 156, 2, 4 );
		else
			front.setColor( 204, 0, 0 );

		front.fillRect( 0, 25, Blade.screenWidth, 1 );
		
		// red strips
		
		front.fillRect( 0, 4, 2, 11 );
		front.fillRect( Blade.screenWidth - 2, 4, 2, 11 );
		
		front.fillRect( 0, Blade.screenHeight - 4, Blade.screenWidth, 2 );
		
		// grid
		
		front.setColor( 51, 51, 51 );
		front.fillRect( 0, Blade.screenHeight - 8 , Blade.screenWidth, 2 );
		front.fillRect( 0, Blade.screenHeight - 12, Blade.screenWidth, 2 );
		front.fillRect( 0, Blade.screenHeight - 16, Blade.screenWidth, 2 );
		front.fillRect( 0, Blade.screenHeight - 20, Blade.screenWidth, 2 );
		
	}
	
	// renders title
	
	public static final void drawTitle()
	{
		if ( menuTitle != -1 )
		{
			front.setFont( Ui.largeFont );
			
			// Takes the size of scrollTrans, 0 to START_DELAY, so red falls from 216 at rest to
			// 104 at either end of a transition.
			int y = scrollTrans < 0 ? -scrollTrans : scrollTrans;
			
			front.setColor( 216 - 28 * y, 0, 0 );
			
			front.drawString( Blade.texts[ menuTitle ],  Blade.halfWidth, 5, Graphics.HCENTER | Graphics.TOP );
		}
	}
	
	// renders main menu screen
	
	public static final void drawMenu()
	{
		int y = startY;
		
		// Items show as text only at rest; a size of 1 draws three lines the item's width, 2 draws
		// one line, and 3 or 4 draws nothing, so running in goes blank, one line, three lines,
		// text.
		int trans = scrollTrans < 0 ? -scrollTrans : scrollTrans;
		
		drawTitle();	
		
		front.setFont( Ui.smallFont );
		
		for ( int i = 0; i < itemNum; i++ )
		{
			if ( i == selectedItem )
				front.setColor( 0xffffff );
			else
				front.setColor( 0x808080 );
			
			// The pixel width measured in addMenuItem centres the placeholder lines under where
			// the text will be.
			final int len = menuStringsPixelWidth[ i ];
			
			if ( trans == 0 )
				front.drawString( menuStrings[ i ], Blade.halfWidth, y,Graphics.HCENTER | Graphics.TOP );
			else
			if ( trans == 1 )
			{
				front.fillRect( Blade.halfWidth - ( len >> 1 ), y + 3, len, 1 );
				front.fillRect( Blade.halfWidth - ( len >> 1 ), y + 6, len, 1 );
				front.fillRect( Blade.halfWidth - ( len >> 1 ), y + 9, len, 1 );
			}
			else
			if ( trans == 2 )
				front.fillRect( Blade.halfWidth - ( len >> 1 ), y + 6, len, 1 );

			y += 32;
		}

	}
	
	// renders text
	
	public static final void drawText( int textId )
	{
		int textHeight = Blade.screenHeight - 48;
		
		drawBackground();
		drawTitle();
			
		front.setColor( 0xffffff );
		front.setClip( 0, SCREEN_TOP, Blade.screenWidth, textHeight );
		
		// The +1 adds a blank line below the text. draw=false gives plain text in the white set
		// above, centred at 5 + (Blade.screenWidth - 20) / 2.
		int totalLines = drawWrappedText( Blade.texts[ textId ], 
				Ui.smallFont, 5, 
				SCREEN_TOP - scrollOffset, 
				Blade.screenWidth - 20, 999, 0, 
				Ui.smallFont.getHeight(), 1, false ) + 1;

		// Read by checkScrollKeys in the next update: 20 lines of 12 pixels in a 112 pixel window
		// gives 240 - 112 = 128.
		scrollLimit = totalLines * Ui.smallFont.getHeight() - textHeight;
		
		// The thumb is the window's share of the full text: 112 * 112 / 12 / 20 = 52 pixels,
		// capped at the track height when the text fits.
		int barHeight = ( textHeight * textHeight ) / Ui.smallFont.getHeight() / totalLines;
		
		if ( barHeight > textHeight )
			barHeight = textHeight;

		front.setClip( 0, 0, Blade.screenWidth, Blade.screenHeight );
		
		front.setColor( 0xff0000 );
		front.drawRect( Blade.screenWidth - 8, SCREEN_TOP, 6, textHeight );
		
		// Maps the offset onto the track: at offset 128 of 240 pixels, 112 * 128 / 240 = 59, plus
		// SCREEN_TOP gives 83, so the thumb ends at 135, the track bottom.
		final int barY = ( ( textHeight * scrollOffset ) / ( totalLines * Ui.smallFont.getHeight() ) ) + SCREEN_TOP;
		
		front.setColor( 0x990000 );
		front.fillRect( Blade.screenWidth - 6, barY + 2, 3, barHeight - 4 );
		
	}	
	
	// renders wrapped text, uses simple word wrap algorithm
	
	public static final int drawWrappedText( String text, Font font, int x, int y, int maxPixelWidth, int maxLines, int skipLines, int lineHeight, int alignment, boolean draw )
	{
		final int originalX = x;
		
		// x becomes the centre of the box for centred lines; originalX stays the left edge for the
		// other alignments.
		x += maxPixelWidth >> 1;
		
		y += 6;
		
		int line = 0;
		
		front.setFont( font );
		
		// Leaves three widths of 'A' as margin, since the loop below can add one character past
		// the limit.
		maxPixelWidth = maxPixelWidth - font.charWidth( 'A' ) * 3;
		
		// The line count includes skipped lines, and empty text returns 0 without drawing.
		while ( text.length() > 0 && line - skipLines < maxLines )
		{
			int pixelWidth = 0, i = 0;
			
			final int len = text.length();
			
			// Measures characters until the width reaches the limit or a backslash is met, so a
			// line can break inside a word; a backslash forces a line break.
			while ( pixelWidth < maxPixelWidth && i < len && text.charAt( i ) != '\\' )
			{
				pixelWidth += font.charWidth( text.charAt( i ) );
				i++;
			}
			
			// The rest fits on one line, so it is drawn if no skip remains, counted, and the loop
			// ends.
			if ( i == len ) // last line
			{
				if ( skipLines == 0 )
					switch ( alignment )
					{
						case 0: // left						
							if ( draw )
								drawShadowString( text, originalX, y, Graphics.LEFT | Graphics.TOP );
							else
								front.drawString( text, originalX, y, Graphics.LEFT | Graphics.TOP  );
						break;
						
						case 1: // center
							if ( draw )
								drawShadowString( text, x, y, Graphics.HCENTER | Graphics.TOP );
							else
								front.drawString( text, x, y, Graphics.HCENTER | Graphics.TOP );
						break;
						
						case 2: // right
							if ( draw )
								drawShadowString( text, originalX + maxPixelWidth, y, Graphics.RIGHT | Graphics.TOP );
							else
								front.drawString( text, originalX + maxPixelWidth, y, Graphics.RIGHT | Graphics.TOP  );
						break;
					}
				line++;
				break;						
			}
			else
			if ( skipLines > 0 )
				skipLines--;
			else
			{
				// A line of zero characters, as from two backslashes in a row, draws nothing but
				// still moves y down, leaving a blank line.
				if ( i != 0 )
					switch ( alignment )
					{
						case 0: // left						
							if ( draw )
								drawShadowString( text.substring( 0, i ), originalX, y, Graphics.LEFT | Graphics.TOP );
							else
								front.drawString( text.substring( 0, i ), originalX, y, Graphics.LEFT | Graphics.TOP  );
						break;
						
						case 1: // center
							if ( draw )
								drawShadowString( text.substring( 0, i ), x, y, Graphics.HCENTER | Graphics.TOP );
							else
								front.drawString( text.substring( 0, i ), x, y, Graphics.HCENTER | Graphics.TOP );
						break;
						
						case 2: // right
							if ( draw )
								drawShadowString( text.substring( 0, i ), originalX + maxPixelWidth, y, Graphics.RIGHT | Graphics.TOP );
							else
								front.drawString( text.substring( 0, i ), originalX + maxPixelWidth, y, Graphics.RIGHT | Graphics.TOP  );

						break;
					}
				y += lineHeight;
			}
			
			// crop
			
			if ( text.charAt( i ) == '\\' || text.charAt( i ) == ' ' )
				i++;
			
			text = text.substring( i );
			
			line++;
		}
		
		return line;

	}

	// renders a string with a one pixel black shadow
	
	public static final void drawShadowString( String s, int x, int y, int anchor )
	{
		// Leaves the colour white, which later draw calls inherit.
		front.setColor( 0 );
		front.drawString( s, x + 1, y + 1, anchor  );
		
		front.setColor( 0xffffff );
		front.drawString( s, x    , y    , anchor  );
	}

}
