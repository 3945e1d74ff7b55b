/*
 * Drives the game's front end as a state machine whose integer states pick what is painted, how
 * keys are routed and what each frame does. enterState builds a screen's content when it is
 * entered and records it as the current screen and state. handleKey then advances that state once
 * per frame and returns a code to the caller, paint and paintState draw it, and handleInputEvent
 * passes key events to the screen's own handler. handleMenuAction and releaseResources load and
 * free assets in numbered steps. Progress and unlock flags persist in the "gamedata" record and a
 * one-byte option value in "settings". Typing a six-key sequence turns off saving and high-score
 * entry and allows skipping levels.
 */
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Most state is static and shared with other screens; instance is overwritten by each
 * construction.
 */
public final class GameCanvas
{
   private Image splashImage;
   private Image backgroundImage;
   /**
    * Soft-key display id that updateSoftKeys picked for the current state; -1 means the display
    * was cleared.
    */
   public static int commandId;
   /**
    * Focus index stored by command 4 and restored the next time state 0 or 39 is entered; -1 means
    * there is nothing to restore.
    */
   private int savedSelection;

   public static Sprite titleImage;
   public static Sprite[] buttonImages;

   public static Sprite[] cornerImages;
   public static Sprite[] sideImages;
   public static Sprite[] tileImages;

   private static Sprite logoImage;
   private static Sprite footerImage;
   private static Sprite[] arrowImages;
   private static Sprite helpImage;
   private static String[] labels;
   private static String[][] labelGrid;
   public static boolean gameStarted = false;
   /**
    * One flag per unlockTable entry. They are saved and loaded in array order right after
    * gameStarted, and command 22 clears the flag at index world*2.
    */
   public static boolean[] unlockedFlags = new boolean[Config.unlockTable.length];

   private static String hintText;

   private GameScreen menu;
   private Sprite progressBar;

   /**
    * Milliseconds left on screen 27. It starts at 1000, and handleKey returns -2 once it drops
    * below zero.
    */
   private int timeLeft;
   /**
    * Set by a click on screens 26 and 27 and consumed by the next handleKey tick, which then
    * returns -2.
    */
   private boolean inputLocked;

   /**
    * Screen and state of the latest enterState. handleKey, isOptionEnabled and handleCommand read
    * focus and item data from them, so they hold data only after the first enterState.
    */
   private Menu currentScreen;
   private int currentState;

   /**
    * Set by refresh while Game.phase is 7. The next handleKey tick for state 40 then returns 11
    * once.
    */
   private boolean pendingKeyReset;
   /**
    * Soft-key id last shown, so updateSoftKeys can skip redrawing an unchanged one; -1 forces the
    * next update.
    */
   private int lastCommand;
   // key actions of the unlock code, in the order they have to be entered
   private static final int[] codeSequence = { 50, 52, 52, 54, 55, 48 };
   /**
    * Set once the key sequence is matched. From then on saveGame and high-score entry are skipped,
    * and the level-skip key on screen 17 works. Nothing here clears it.
    */
   private boolean cheatUnlocked;
   /**
    * Ring buffer of the last codeSequence.length key actions, created on first use.
    */
   private int[] inputHistory;
   /**
    * Count of recorded key actions; modulo the sequence length it gives the slot written next.
    */
   private int inputIndex;
   /**
    * Notice shown over state 0 after the sequence is matched. overlayTimer counts its remaining
    * milliseconds down in handleKey.
    */
   private Menu overlayScreen;
   private int overlayTimer;
   /**
    * True when the options panel reports boot state 4, either at construction or from a later
    * updateState result of 4.
    */
   private boolean isSpecialMode;

   private GameBoard gameMenu;
   private CountdownTimer optionsPanel;
   /**
    * True while state 40 is active; while it is false, each handleKey tick sets
    * GameMidlet.skipFrame.
    */
   private boolean isLoading;
   private boolean hasExtras;
   private boolean hasHelp;
   /**
    * When set, the next handleKey call returns 0 without advancing timers or the screen.
    */
   private boolean skipNextInput;

   private TextFont palette;
   private TextFont highlightPalette;
   private TextFont defaultPalette;
   /**
    * Set once handleMenuAction(0, 1) has built the highlight font. getMenuItemCount(0) then
    * reports 1 instead of 2, and releaseResources(0) clears the flag.
    */
   private boolean fontsLoaded;
   /**
    * Set by command 2. It switches drawProgress from the plain bar to the logo, footer and hint
    * text.
    */
   private static boolean titleShown = false;

   /**
    * Mode chosen by command 6, 7 or 8 and copied into Game.mode by command 22.
    */
   public static int startMode;
   private MIDlet midlet;
   /**
    * Every sprite made by loadImage, until clearCaches removes the help and arrow sprites from it.
    */
   private static Vector loadedImages;
   static GameCanvas instance;

   public GameCanvas( TextFont palette, TextFont highlightPalette, TextFont defaultPalette, MIDlet midlet )
   {
      instance = this;
      this.savedSelection = -1;
      this.timeLeft = 1000;
      this.lastCommand = -1;
      this.isSpecialMode = false;
      this.midlet = midlet;
      menu = new GameScreen( palette, highlightPalette, defaultPalette );
      this.defaultPalette = defaultPalette;
      this.palette = palette;
      gameMenu = Device.getGameMenu();
      // Help is offered only when the board menu reports item 2 enabled; isOptionEnabled(50) and
      // handleMenuAction(3, 1) read this.
      this.hasHelp = gameMenu.isEnabled( 2 );
      optionsPanel = Device.getOptionsPanel();
      // saveGame checks the same boot state and writes nothing while it is 4.
      this.isSpecialMode = optionsPanel.getBootState() == 4;
      // The result gates isOptionEnabled(48) and the building of the panel screens in
      // handleMenuAction(3, 0).
      this.hasExtras = optionsPanel.handleKey( 2 );
      try
      {
         new TextFont( Font.getFont( 32, 0, 8 ), 0, -1 );
      }
      catch( IOException e1 )
      {
      }

      loadGame();
      lastCommand = -1;
      // The settings record holds one byte, the option value written by saveSettings; a missing
      // record leaves the current value.
      DataReader settings = Device.loadRecord( "settings" );
      if( settings != null )
         Device.setOptionValue( settings.readByte() );
   }

   /**
    * Makes the soft keys redraw on the next update. While Game.phase is 7 they are left alone, and
    * the next state-40 tick returns 11 instead.
    */
   public final void refresh()
   {
      lastCommand = -1;
      if( Game.phase == 7 )
         this.pendingKeyReset = true;
      else
         updateSoftKeys( currentState );
   }

   /**
    * keyCode carries the state number (the same numbers paint and enterState use), and frameDelta
    * the elapsed milliseconds. It returns -1 to stay and 0 on a skipped tick; the cases below
    * return -2, -3, 11, 12 or 13. Cases that return early skip the overlay countdown at the end.
    */
   public final int handleKey( int keyCode, int frameDelta )
   {
      if( !isLoading )
         GameMidlet.skipFrame = true;
      // A skipped tick clears the flag and advances no timers.
      if( skipNextInput )
      {
         skipNextInput = false;
         return 0;
      }

      // The shared timers advance before any screen-specific code runs.
      FrameTimer.tick( frameDelta );
      Slider.elapsedMillis += (long)frameDelta;

      if( pendingKeyReset )
      {
         pendingKeyReset = false;
         // Only a state-40 tick turns the pending pause into result 11; any other state just drops
         // the flag.
         if( keyCode == 40 )
            return 11;
      }

      switch( keyCode )
      {
      case 16:
         // Re-entering the same state rebuilds the choice list from current progress.
         if( ChoiceRenderer.isConfirm( frameDelta ) )
         {
            enterState( currentState, currentState, currentScreen );
         }
         break;

      case 17:
      case 28:
      case 29:
      case 34:
      case 35:
      case 36:
      {
         int focused = currentScreen.focusedItem;
         boolean shouldExit;
         // Assets.loaded is set by the level-skip key in handleInputEvent. Re-entering state 17
         // rebuilds the list, and enterState clears the flag again.
         if( Assets.loaded )
         {
            shouldExit = true;
         }
         else
         {
            // Otherwise the asset list follows the current screen's focus before it animates, so
            // both lists stay on the same item.
            if( Assets.game.focusedItem != focused )
            {
               Assets.game.scrollToItem( focused );
               Assets.game.setFocusedItem( focused );
            }
            Assets.game.tick( frameDelta );
            shouldExit = false;
         }

         if( shouldExit )
            enterState( currentState, currentState, currentScreen );
         break;
      }

      case 26:
      case 38:
      case 39:
         // progressBar comes from handleMenuAction(4, 0) and must exist before these states tick.
         if( inputLocked || progressBar.isDone() )
         {
            inputLocked = false;
            return -2;
         }
         progressBar.update( frameDelta );
         break;

      case 27:
         if( inputLocked )
         {
            inputLocked = false;
            return -2;
         }
         // Example: at 40 ms per frame, 25 ticks bring timeLeft to exactly 0. The 26th tick makes
         // it -40 and returns -2.
         timeLeft -= frameDelta;
         if( timeLeft < 0 )
            return -2;
         break;

      case 30:
      case 31:
      case 32:
      case 41:
      case 42:
      {
         int result;
         // A nonzero result ends the panel. Result 4 turns on special mode, and state 32 reports
         // -3 where the other states report -2.
         if( ( result = optionsPanel.updateState( frameDelta ) ) != 0 )
         {
            this.isSpecialMode = ( result == 4 );
            if( keyCode == 32 )
               return -3;

            return -2;
         }
         break;
      }

      case 33:
      case 43:
      {
         GameBoard board = gameMenu;
         GameMidlet.skipFrame = true;
         boolean closed = false;
         // The menus are built lazily and dropped when the board closes, so reopening rebuilds
         // them.
         if( board.menus == null )
            board.init();
         // viewState[3] selects the visible menu: menu 0 picks a board into viewState[2], and menu
         // 1 shows that board's lines. A menu switch uses one tick to prepare and reset the new
         // menu, without handling its input.
         if( board.activeMenu != board.menus[GameBoard.viewState[3]] )
         {
            board.activeMenu = board.menus[GameBoard.viewState[3]];
            if( GameBoard.viewState[3] == 1 )
            {
               // backTargets[1] decides where leaving the detail view goes. It is the list (0)
               // when the board was not opened from a game and viewState[0] exceeds 1; otherwise
               // it is -7, which closes the board.
               if( !board.openedFromGame && GameBoard.viewState[0] > 1 )
                  board.backTargets[1] = 0;
               else
                  board.backTargets[1] = -7;
               board.activeMenu.setTitle( GameBoard.titles[GameBoard.viewState[2]][0], (Image)null, 1 );
               String text = "";
               // The five lines of the chosen board are joined with the two characters backslash
               // and n, not a newline character.
               for( int line = 1; line <= 5; line++ )
               {
                  text = text + GameBoard.getLine( GameBoard.viewState[2], line );
                  if( line < 5 )
                     text = text + "\\n";
               }
               board.activeMenu.setItem( 0, 1, text, (Image[])null, -1 );
               board.activeMenu.layout( Device.getWidth(), Device.getHeight(), false );
            }
            board.activeMenu.resetState();
         }
         else
         {
            int[] selection;
            if( ( selection = board.activeMenu.tick( frameDelta ) ) != null )
            {
               // Item 5 of group 0 moves to the current menu's back target. Target -7 discards
               // both menus and ends the screen with -2.
               if( selection[0] == 0 )
               {
                  if( selection[1] == 5 )
                  {
                     GameBoard.viewState[3] = board.backTargets[GameBoard.viewState[3]];
                     if( GameBoard.viewState[3] == -7 )
                     {
                        closed = true;
                        board.activeMenu = null;
                        board.menus = null;
                     }
                  }
               }
               else if( selection[0] == 1 && GameBoard.viewState[3] == 0 )
               {
                  // Picking row n of the list shows the detail view for board n on the next tick.
                  GameBoard.viewState[2] = selection[1];
                  GameBoard.viewState[3] = 1;
               }
            }
         }

         if( closed )
            return -2;
         break;
      }

      case 40:
      {
         int menuResult = menu.update( frameDelta );

         if( menuResult == 3 )
         {
            GameScreen.quitRequested = true;
            menu.reset();
            return 13;
         }
         if( menuResult == 1 )
         {
            return 11;
         }
         if( menuResult == 2 )
         {
            // A score is ranked only after a started game outside mode 2, and never once the key
            // sequence has been matched; every other path returns 13.
            if( gameStarted && Game.mode != 2 && !cheatUnlocked )
            {
               // mode 1 ranks the run's floor, the number its HUD and result screen show
               int[] score = { Game.mode == 1 ? Game.startIndex + Viewport.frameIndex : GameScreen.score };
               GameBoard.viewState[2] = 0;
               // entry is a fresh one-element row, so the table never shares a row with score.
               int[] entry = new int[1];
               for( int i = 0; i < score.length; i++ )
                  entry[i] = score[i];

               // insert the score into the sorted table of the first board
               int rank = 6;
               int position;
               // The table keeps rows 0 to 5 ordered highest first, and only a score above row 4
               // enters it. Walking up from row 4, each lower row shifts down and rank drops by
               // one. Example: with rows 100, 80, 60, 40, 20 and a score of 50, rows 20 and 40
               // shift, 60 stops the walk, and the score lands in row 3 with rank 4, its 1-based
               // place.
               if( entry[0] > GameBoard.highScores[0][4][0] )
               {
                  for( int i = 4; i >= 0; i-- )
                  {
                     // A score above row 0 shifts every row, ends with rank 1 and takes the top
                     // row.
                     if( entry[0] > GameBoard.highScores[0][i][0] )
                     {
                        GameBoard.highScores[0][i + 1] = GameBoard.highScores[0][i];
                        rank--;
                        if( i == 0 )
                        {
                           GameBoard.highScores[0][i] = entry;
                           break;
                        }
                     }
                     if( entry[0] <= GameBoard.highScores[0][i][0] )
                     {
                        GameBoard.highScores[0][i + 1] = entry;
                        break;
                     }
                  }
                  // Scores are saved only when the table changed.
                  GameBoard.saveScores();
                  position = rank;
               }
               else
               {
                  position = -1;
               }
               // viewState[4] gets the 1-based place, or -1 when the score did not place.
               GameBoard.viewState[4] = position;

               // State 12 shows the table only when the board menu enables item 1.
               if( gameMenu.isEnabled( 1 ) )
                  return 12;
            }
            return 13;
         }
         break;
      }

      case 44:
      {
         int result = -1;
         if( DialogScreen.consumeKey( frameDelta ) )
            result = -2;
         return result;
      }

      case 45:
         return TextDialog.advance( frameDelta );

      case 46:
      {
         int result = -1;
         // A confirm key (handleInputEvent state 46) skips the rest of the animation.
         if( Session.ready )
            Session.step = 1;
         boolean finished;
         switch( Session.step )
         {
         // Step 0 plays the session sprite and falls through to report it unfinished for this
         // tick, even on the tick it completes; the next tick sees step 1.
         case 0:
            Session.current.update( frameDelta );
            if( Session.current.isDone() )
               Session.step = 1;
         default:
            finished = false;
            break;
         case 1:
            finished = true;
            break;
         }

         if( finished )
            result = -2;
         return result;
      }

      default:
         break;
      }

      // The notice from the key sequence is freed once its 2000 ms run out. Only ticks that reach
      // this point count it down.
      if( overlayTimer > 0 && ( overlayTimer -= frameDelta ) <= 0 && overlayScreen != null )
      {
         overlayScreen.releaseResources();
         overlayScreen = null;
      }

      return -1;
   }

   /**
    * Draws screens that paint themselves rather than through a Menu. paintState skips states 16
    * and 17, so only this method draws them.
    */
   public final void paint( int state, Graphics g )
   {
      Canvas2D canvas = Device.getCanvas();
      canvas.attach( g );
      switch( state )
      {
      case 16:
         clearScreen();
         ChoiceRenderer.paint( g );
         return;

      case 17:
         clearScreen();
         Assets.game.paint( g );
         return;

      case 26:
         return;

      case 27:
      {
         // Loaded on first paint and dropped again when state 0 or 39 is entered.
         if( backgroundImage == null )
         {
            backgroundImage = Device.loadImage( 0x10003 );
         }

         backgroundImage.getWidth();
         backgroundImage.getHeight();
         int canvasW = Device.getWidth();
         int canvasH = Device.getHeight();
         g.setColor( 0 );
         g.fillRect( 0, 0, canvasW, canvasH );

         if( backgroundImage != null )
            g.drawImage( backgroundImage, canvasW / 2, canvasH / 2, 3 );

         return;
      }

      case 28:
      case 29:
      case 34:
      case 35:
      case 36:
      case 37:
         g.setColor( 0, 0, 0 );
         g.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );
         if( splashImage != null )
            g.drawImage( splashImage, Device.getWidth() / 2, Device.getHeight() / 2, 3 );

         return;

      case 30:
      case 31:
      case 32:
      case 38:
      case 39:
      case 41:
      case 42:
         canvas.setColor( 0 );
         canvas.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );
         // The panel's current screen is painted only while the panel has a link.
         if( optionsPanel.hasLink && optionsPanel.current != null )
            optionsPanel.current.paintAt( g, 0, 0 );
         return;

      case 33:
      case 43:
         clearScreen();
         if( gameMenu.activeMenu != null )
            gameMenu.activeMenu.paintAt( g, 0, 0 );
         return;

      case 40:
         menu.paint( g );
         return;

      case 44:
      {
         int width = Device.getWidth();
         int height = Device.getHeight();
         Device.getCanvas().setColor( 1709588 );
         g.fillRect( 0, 0, width, height );
         // Dialog phases 0 and 1 show the first image and phases 2 and 3 the second; any other
         // phase shows only the background.
         if( DialogScreen.phase == 0 || DialogScreen.phase == 1 )
            DialogScreen.okImage.draw( g, width >> 1, height >> 1 );
         if( DialogScreen.phase == 2 || DialogScreen.phase == 3 )
            DialogScreen.secondImage.draw( g, width >> 1, height >> 1 );
         return;
      }

      case 45:
         TextDialog.paint( g );
         break;

      case 46:
      {
         int width = Device.getWidth();
         int height = Device.getHeight();
         Canvas2D sessionCanvas = Device.getCanvas();
         sessionCanvas.setColor( 1709588 );
         sessionCanvas.fillRect( 0, 0, width, height );
         // The sprite is drawn only during step 0; once it has finished, only the background
         // remains.
         if( Session.step == 0 )
            Session.current.draw( g, width >> 1, height >> 1 );
         return;
      }

      default:
         break;
      }
   }

   /**
    * Prepares a state's screen on entry. Afterwards it saves settings if state 4 was left,
    * refreshes the soft keys and records menu and newState as current. Frame timing restarts on
    * every entry.
    */
   public final void enterState( int oldState, int newState, Menu menu )
   {
      FrameTimer.reset();

      switch( newState )
      {
      case 39:
      case 0:
         if( backgroundImage != null )
            backgroundImage = null;
         isLoading = false;
         // Restores the focus saved by command 4.
         if( savedSelection != -1 )
         {
            menu.scrollToItem( savedSelection );
            savedSelection = -1;
         }
         break;

      case 4:
      case 22:
         GameScreen.quitRequested = false;
         GameScreen.animating = false;
         isLoading = false;
         break;

      case 6:
         Device.reset();
         Device.addSoftKey( 2, 3 );
         Device.addSoftKey( 7, 1 );
         break;

      case 16:
      {
         // Sections up to the reached one get image mode 0; later ones get mode 1, which the
         // option checks treat as locked.
         for( int i = 0; i < menu.itemCount; i++ )
         {
            if( i <= Game.sectionIndex )
               menu.itemImageMode[i] = 0;
            else
               menu.itemImageMode[i] = 1;
         }

         int[] sections =
         { 25, 26, 27, 28, 29, 30 };

         // Size is 2 percent of the smaller side. On 240x320 that is 480/100 = 4 and 640/100 = 6,
         // so 4.
         int size = Math.min( ( Device.getWidth() << 1 ) / 100, ( Device.getHeight() << 1 ) / 100 );

         ChoiceRenderer.build( 1, labels, Game.sectionIndex, Game.levelIndex, Game.world,
               GameScreen.timeCounts, sections, size, size, size );
         break;
      }

      case 17:
      {
         int[] labelIds = { 31, 32, 33, 34, 35, 36 };
         // Cleared so handleKey does not rebuild the list again until the level-skip key sets it.
         Assets.loaded = false;
         // These fields copy progress for the shown world: score holds the reached section, lives
         // the reached level, and level the shown world.
         Assets.sectionIndex = Config.stageTable[Game.world].length;
         Assets.level = Game.world;
         Assets.score = Game.sectionIndex;
         Assets.lives = Game.levelIndex;
         Assets.title = labels[Game.world];
         Assets.sectionStarts = GameScreen.completionCounts[Game.world];
         Assets.sectionLengths = GameScreen.timeCounts[Game.world];
         Assets.labels = labelGrid[Game.world];
         if( Assets.game == null )
         {
            Assets.game = new Menu();
         }
         Assets.game.kineticDisabled = true;

         Assets.game.initItems( 1, Assets.sectionIndex, 0 );

         Assets.game.setFonts( Menu.headerFont, Menu.captionFont, Menu.bodyFont );

         Assets.game.setStyle( 1 );

         Assets.game.setTitle( Assets.title, (Image)null, 1 );
         Assets.game.navIndices[0] = 0;
         Assets.game.navIndices[1] = 5;
         // Example: with section 2 and level 3 reached and world 2 shown, items 0 to 3 are open
         // and 4 onward locked. Showing world 1 opens every item, and showing world 3 locks every
         // item.
         for( int i = 0; i < Assets.sectionIndex; i++ )
         {
            // levels beyond the reached one stay locked
            if( Assets.score <= Assets.level && ( Assets.score != Assets.level || i > Assets.lives ) )
            {
               Assets.game.setItemColumns( i, new int[] { 80, -1, 20 }, new int[] { 10, 6, 6 },
                     new String[] { Assets.labels[i], (String)null, (String)null },
                     new Sprite[] { null, null, Assets.currentSprite } );
               Assets.game.itemImageMode[i] = 1;
               menu.itemImageMode[i] = 1;
            }
            else
            {
               String label = "";

               // A zero or negative count leaves the middle column empty.
               if( Assets.sectionStarts[i] > 0 )
               {
                  label = label + Assets.sectionStarts[i];
               }

               int imgIndex;
               // Values 0 to 3 pick that sprite; anything else, negatives included, falls back to
               // sprite 0.
               if( Assets.sectionLengths[i] >= 4 || Assets.sectionLengths[i] < 0 )
                  imgIndex = 0;
               else
                  imgIndex = Assets.sectionLengths[i];
               Assets.game.setItemColumns( i, new int[] { 80, -1, 20 }, new int[] { 10, 6, 6 },
                     new String[] { Assets.labels[i], "" + label, (String)null },
                     new Sprite[] { null, null, Assets.sprites[imgIndex] } );
               Assets.game.itemImageMode[i] = 0;
               menu.itemImageMode[i] = 0;
            }
         }

         // Focus goes to the reached level only when the reached world is shown and the level is
         // in range; otherwise it goes to the top.
         if( Assets.score == Assets.level && Assets.lives < Assets.labels.length )
         {
            menu.scrollToItem( Assets.lives );
            Assets.game.scrollToItem( Assets.lives );
            Assets.game.setFocusedItem( Assets.lives );
         }
         else
         {
            menu.scrollToItem( 0 );
            Assets.game.scrollToItem( 0 );
            Assets.game.setFocusedItem( 0 );
         }
         // Margins of 2 percent and a size of 96 percent: on 240x320 the origin is 4,6 and the
         // size 230x307.
         Assets.game.setOrigin( ( Device.getWidth() << 1 ) / 100, ( Device.getHeight() << 1 ) / 100,
               Device.getWidth() * 96 / 100, Device.getHeight() * 96 / 100 );
         break;
      }

      case 19:
      {
         String title = Device.getText( 53 );
         String scoreFormat = Device.getText( 200 );
         String bestLabel = Device.getText( 52 );
         int attempts = Config.scoreThresholds.length;
         int slot = 1;
         // Arriving from state 13 uses soft-key slot 5 instead of 1.
         if( oldState == 13 )
            slot = 5;
         menu.initItems( 1, attempts, 3 );
         menu.setFonts( Menu.headerFont, Menu.captionFont, Menu.bodyFont );
         menu.setStyle( 1 );
         menu.setTitle( title, (Image)null, 1 );
         Device.reset();
         Device.addSoftKey( slot, 0 );

         boolean placed = false;
         int bestRank = 0;

         // bonusCount is placed at the first threshold it reaches. Later rows show the previous
         // row's label and threshold, so the list shifts down by one and the last threshold drops
         // off. Example: thresholds 500, 300, 100 with a count of 350 show 500, then the player's
         // 350 in row 2 with focus, then 300.
         for( int i = 0; i < Config.scoreThresholds.length; i++ )
         {
            if( GameScreen.bonusCount < Config.scoreThresholds[i] )
            {
               menu.setItemColumns( i, new int[] { 100, -1 }, new int[] { 10, 6 },
                     new String[] {
                           ( i + 1 ) + ". " + Device.getText( Config.scoreLabels[i] ),
                           " "
                                 + Device.format( scoreFormat,
                                       new String[] { "" + Config.scoreThresholds[i] } )
                     },
                     new Sprite[] { null, null } );
            }
            else if( !placed )
            {
               placed = true;
               bestRank = i;
               menu.scrollToItem( bestRank );
               menu.setFocusedItem( bestRank );

               menu.setItemColumns( i, new int[] { 100, -1 }, new int[] { 10, 6 },
                     new String[] {
                           ( i + 1 ) + ". " + bestLabel,
                           Device.format( scoreFormat, new String[] { "" + GameScreen.bonusCount } )
                     },
                     new Sprite[] { null, null } );
            }
            else
            {
               menu.setItemColumns( i, new int[] { 80, -1 }, new int[] { 10, 6 },
                     new String[] {
                           ( i + 1 ) + ". " + Device.getText( Config.scoreLabels[i - 1] ),
                           Device.format( scoreFormat,
                                 new String[] { "" + Config.scoreThresholds[i - 1] } )
                     },
                     new Sprite[] { null, null } );
            }
         }

         menu.setOrigin( ( Device.getWidth() << 1 ) / 100, ( Device.getHeight() << 1 ) / 100,
               Device.getWidth() * 96 / 100, Device.getHeight() * 96 / 100 );
         // Focus is set again once all rows exist; with no placement it stays on row 0.
         menu.scrollToItem( bestRank );
         menu.setFocusedItem( bestRank );
         break;
      }

      case 12:
         gameMenu.showScores( menu );
         break;

      case 37:
         Device.reset();
         Device.addSoftKey( 6, 3 );
         Device.addSoftKey( 1, 1 );
         // The splash is loaded once and kept for the states that paint it.
         if( null == splashImage )
            splashImage = Device.loadImage( 0x10000 );

         break;

      case 40:
         GameScreen.quitRequested = false;
         isLoading = true;
         // a refresh from the menus (GameScreen.reset while Game.phase is still 7) is no pause
         pendingKeyReset = false;
         break;

      case 44:
         Device.reset();
         Device.addSoftKey( 14, 0 );
         Device.setDisplay( 0x10012, 1 );
         DialogScreen.init( 0 );
         DialogScreen.pending = false;
         DialogScreen.dialogType = 0;
         break;

      // Falls through: after setting up the text dialog, state 45 also resets world and stage as
      // state 65536 does.
      case 45:
         TextDialog.setup();
      case 65536:
         Game.world = 0;
         Game.stage = 0;
         GameScreen.completed = true;
         break;

      case 46:
         Device.reset();
         Device.addSoftKey( 14, 0 );
         // Rewinds the session sprite. Step 0 plays it, and ready waits for a confirm key.
         Session.current.setFrame( 0, 1, false );
         Session.step = 0;
         Session.ready = false;
         break;

      default:
         break;
      }

      // Leaving state 4 stores the option value.
      if( oldState == 4 )
         saveSettings();
      updateSoftKeys( newState );

      currentScreen = menu;
      currentState = newState;
   }

   /**
    * Asks the platform to open a fixed web address, then destroys the application whether or not
    * the request failed.
    */
   public final void openStoreAndExit()
   {
      try
      {
         midlet.platformRequest( "http://games.example/gamecms/go/jpgd" );
      }
      catch( Exception e )
      {
         e.printStackTrace();
      }
      finally
      {
         GameMidlet.instance.destroyApp( false );
      }
   }

   /**
    * eventType carries the state number. keyState 0 with game action 53 counts as a click, and so
    * does keyState 3 on the key at index 0.
    */
   public final void handleInputEvent( int eventType, int keyCode, int keyState )
   {
      final int keyAction = Device.getGameAction( keyCode );
      final boolean isClickOrMiddle = ( keyState == 0 && keyAction == 53 )
            || ( keyState == 3 && Device.keyToIndex( keyCode ) == 0 );

      switch( eventType )
      {
      case 0:
         // Key actions are recorded only on key state 0 and only when resource 16 exists. The
         // event is then consumed, so the screen never sees that press.
         if( keyState == 0 && Device.findResource( 16 ) != null )
         {
            if( inputHistory == null )
            {
               inputHistory = new int[codeSequence.length];
            }
            inputHistory[inputIndex % codeSequence.length] = keyAction;
            boolean codeMatches = true;
            // Starting at slot inputIndex+1 and wrapping, the slots run from oldest to newest, so
            // a match means the last six actions equal codeSequence. Example: after the sixth key,
            // inputIndex is 5, and slots 0 to 5 are compared in order.
            for( int i = 0; i < codeSequence.length && codeMatches == true; i++ )
            {
               if( inputHistory[( inputIndex + i + 1 ) % codeSequence.length] != codeSequence[i] )
                  codeMatches = false;
            }

            if( codeMatches )
            {
               cheatUnlocked = true;
               menu.requestRestart();
               // The notice takes three quarters of the screen less the soft-key bar, centered. On
               // 240x320 with a 20-pixel bar it is 180x220 at 30,50.
               int w = Device.getWidth() - ( Device.getWidth() >> 2 );
               int h = Device.getHeight() - ( Device.getHeight() >> 2 ) - Device.getSoftKeyHeight();
               int x = ( Device.getWidth() - w ) >> 1;
               int y = ( Device.getHeight() - h ) >> 1;
               overlayTimer = 2000;
               overlayScreen = new Menu();
               overlayScreen.initItems( 1, 1, 3 );
               overlayScreen.setItem( 0, 1, Device.getText( 22 ), (Image[])null, -1 );
               overlayScreen.navIndices[0] = 1;
               overlayScreen.setStyle( 4 );
               overlayScreen.setOrigin( x, y, w, h );
            }
            inputIndex++;
            return;
         }
         break;

      case 6:
         if( keyCode == 2 )
            return;
         break;

      case 7:
      case 30:
      case 31:
      case 32:
      case 41:
      case 42:
         // Keys reach the panel's current screen only while the panel has a link and is not
         // finished; the event is consumed either way.
         if( optionsPanel.hasLink && !optionsPanel.finished )
         {
            if( optionsPanel.current != null )
               optionsPanel.current.handleKey( keyCode, keyState );
         }
         return;

      case 16:
         ChoiceRenderer.handleInput( keyCode, keyState, cheatUnlocked );
         return;

      case 17:
         // Once the sequence is matched, key 42 on screen 17 opens the next level and zeroes its
         // counts. It then flags a rebuild for handleKey. At the last level the key does nothing,
         // and it is not passed to the list.
         if( ( keyState == 0 ) && ( keyCode == 42 ) && ( cheatUnlocked ) )
         {
            if( Game.levelIndex < Assets.sectionIndex - 1 )
            {
               Assets.lives = ++Game.levelIndex;
               GameScreen.timeCounts[Assets.level][Game.levelIndex] = 0;
               GameScreen.completionCounts[Assets.level][Game.levelIndex] = 0;
               ChoiceRenderer.updateTimes( GameScreen.timeCounts, Game.sectionIndex, Game.levelIndex );
               Assets.loaded = true;
               return;
            }
         }
         else
         {
            Assets.game.handleKey( keyCode, keyState );
         }
         return;

      case 19:
         // A click on screen 19 acts on the menu as item 1 with state 3, except in device mode 5.
         if( keyState == 0 && keyAction == 53 && Device.getMode() != 5 )
         {
            currentScreen.handleKey( 1, 3 );
         }
         break;

      case 25:
         if( keyCode == 1 )
         {
            new LoadingThread( this ).start();
            return;
         }
         break;

      case 26:
      case 27:
         // A click locks input, so the next tick of state 26 or 27 returns -2.
         if( isClickOrMiddle )
         {
            inputLocked = true;
            return;
         }
         break;

      case 28:
      case 29:
      case 34:
      case 35:
      case 36:
      case 40:
         menu.handleKey( keyCode, keyState );
         return;

      case 33:
      case 43:
         if( gameMenu.activeMenu != null )
            gameMenu.activeMenu.handleKey( keyCode, keyState );
         return;

      case 37:
         if( keyCode == 1 )
         {
            new SplashThread( this ).start();
            return;
         }

         if( keyCode == 6 )
         {
            midlet.notifyDestroyed();
            return;
         }
         break;

      case 44:
      {
         int action = Device.getGameAction( keyCode );
         // A click, or key 14 with state 3, only marks the dialog pending.
         if( ( keyState == 0 && action == 53 ) || ( keyState == 3 && keyCode == 14 ) )
         {
            DialogScreen.pending = true;
         }
         return;
      }

      case 45:
         TextDialog.onKey( keyCode, keyState );
         return;

      case 46:
      {
         int action = Device.getGameAction( keyCode );
         if( ( keyState == 0 && action == 53 ) || ( keyState == 3 && keyCode == 14 ) )
         {
            Session.ready = true;
         }
         return;
      }

      default:
         break;
      }
   }

   /**
    * Several cases read or change game state, so calling it has side effects: 57 refreshes
    * progress, 62 may move the world back, and 67 sets animating.
    */
   public final boolean isOptionEnabled( int option )
   {
      switch( option )
      {
      case 47:
         return false;

      case 48:
         return hasExtras;

      case 49:
         return true;

      case 50:
         return hasHelp;

      case 51:
      case 52:
         return false;

      case 53:
         return true;

      case 54:
      case 55:
      case 56:
         return false;

      // Enabled when the focused item of the current screen is locked (image mode 1), after
      // progress is refreshed.
      case 57:
         Game.updateProgress();
         if( currentScreen.itemImageMode[currentScreen.focusedItem] == 1 )
            return true;
         return false;

      case 58:
         return gameStarted;

      // Same check as 57, but for the item selected in ChoiceRenderer.
      case 59:
         if( currentScreen.itemImageMode[ChoiceRenderer.selectedIndex] == 1 )
            return true;
         return false;

      case 60:
         if( Game.mode == 2 )
            return true;
         return false;

      case 61:
         if( Game.mode == 1 )
            return true;
         return false;

      case 62:
         // Enabled on the second-to-last world in mode 0 until it is completed. Once completed,
         // the call moves the game to the last stage of the third-to-last world and reports false.
         boolean isEnabled = Game.world == Config.stageTable.length - 2 && Game.mode == 0
               && !GameScreen.completed;
         if( Game.world == Config.stageTable.length - 2 && Game.mode == 0 && GameScreen.completed )
         {
            Game.world = Config.stageTable.length - 3;
            Game.stage = Config.stageTable[Game.world].length - 1;
         }
         return isEnabled;

      case 63:
         if( Game.phase == 11 )
            return true;

         return false;

      case 64:
         return optionsPanel.handleKey( 3 );

      case 65:
         return optionsPanel.handleKey( 5 );

      case 66:
         return gameStarted;

      case 67:
         // Assigns as well as returns: animating becomes true exactly when no game has started.
         return GameScreen.animating = !gameStarted;

      case 68:
         // True when the chosen world, or the chosen stage within the reached world, lies before
         // the reached one. It is also true when the reached section is the second-to-last at
         // level 0 and the game is completed.
         if( ( Game.sectionIndex == Config.stageTable.length - 2 && Game.levelIndex == 0 && GameScreen.completed )
               || Game.world < Game.sectionIndex
               || ( Game.world == Game.sectionIndex && Game.stage < Game.levelIndex ) )
            return true;

         return false;

      case 69:
         return GameScreen.quitRequested;

      default:
         return false;
      }
   }

   /**
    * Draws Menu-based screens on white, adding the sequence notice in state 0; states 16 and 17
    * are left to paint.
    */
   public final void paintState( int state, Graphics g, Menu menu )
   {
      int width = Device.getWidth();
      int height = Device.getHeight();

      if( state != 17 && state != 16 )
      {
         if( isListScreen( menu ) )
         {
            Canvas2D canvas = Device.getCanvas();
            canvas.setColor( 0xFFFFFF );
            canvas.fillRect( 0, 0, width, height );
         }
         else
         {
            clearScreen();
         }

         menu.paint( g );

         if( state == 0 && overlayScreen != null )
         {
            overlayScreen.paint( g );
         }
      }
   }

   private static void clearScreen()
   {
      Canvas2D canvas = Device.getCanvas();
      canvas.setColor( 0xFFFFFF );
      canvas.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );
   }

   /**
    * When shown, it clears the soft-key display and forgets lastCommand so the next update redraws
    * it. When hidden, it resets the midlet's timing.
    */
   public final void onVisibilityChanged( boolean visible )
   {
      if( visible )
      {
         Device.clearDisplay();
         lastCommand = -1;
      }
      else
      {
         GameMidlet.instance.resetTiming();
      }
   }

   public final void handleCommandEvent( int eventType, int param )
   {
      switch( eventType )
      {
      case 19:
         saveGame();
         break;

      case 28:
      case 29:
      case 32:
         if( param == 1 )
         {
            optionsPanel.handleKey( 4 );
            optionsPanel.buildScreens();
            return;
         }
         break;

      case 36:
      case 40:
         // While animating, the matching step of handleMenuAction(2) runs first.
         if( GameScreen.animating )
         {
            handleMenuAction( 2, param );
         }

         // Param 0 saves and leaves through ExitAction; param 1 stops sound channels 0 to 2.
         if( param == 0 )
         {
            saveGame();
            ExitAction.run();
            return;
         }
         if( param == 1 )
         {
            for( int i = 0; i < 3; i++ )
               SoundBank.stop( i );
         }
         break;

      default:
         break;
      }
   }

   /**
    * State 40 reports 3 while a quit is requested, the icon menu count while animating, and 0
    * otherwise. getMenuItemCount(2) also sets IconMenu's static fields.
    */
   public final int getCommandPriority( int commandId )
   {
      switch( commandId )
      {
      case 19:
         return 1;

      case 28:
      case 29:
      case 32:
      case 36:
         return 100;

      case 40:
         int itemCount = 0;
         if( GameScreen.quitRequested )
         {
            itemCount = 3;
         }
         else if( GameScreen.animating )
         {
            itemCount = getMenuItemCount( 2 );
         }
         return itemCount;

      default:
         return 0;
      }
   }

   public final void handleCommand( int id )
   {
      switch( id )
      {
      case 2:
         titleShown = true;
         break;

      case 3:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
         return;

      case 4:
         // The saved focus comes back when state 0 or 39 is entered next.
         savedSelection = currentScreen.focusedItem;
         menu.reset();
         return;

      case 6:
         menu.reset();
         Game.needsRefresh = true;

         // Without a started game, commands 6 and 8 fall back to mode 2 on world 7.
         if( !gameStarted )
         {
            Game.mode = 2;
            Game.world = 7;
            Game.stage = 0;
         }
         else
         {
            Game.mode = 0;
            Game.world = Game.sectionIndex;
            Game.stage = Game.levelIndex;
         }

         startMode = 0;
         return;

      case 7:
         Game.needsRefresh = true;
         menu.reset();
         Game.world = 7;
         Game.stage = 0;
         Game.mode = 2;
         startMode = 2;
         return;

      case 8:
         Game.needsRefresh = true;
         menu.reset();
         startMode = 1;

         if( !gameStarted )
         {
            Game.mode = 2;
            Game.world = 7;
         }
         else
         {
            Game.world = 6;
            Game.mode = 1;
         }
         Game.stage = 0;
         return;

      case 9:
      case 38:
         Game.stage = 0;
         return;

      case 14:
         menu.enableInput();
         return;

      case 16:
      case 17:
      case 42:
      case 43:
      case 46:
      case 48:
         // Command 43 takes its value from item 1 of the current screen and the others from item
         // 3; applyOption fills those same items from the stored value.
         int index = ( id == 43 ) ? 1 : 3;
         int value = currentScreen.itemCurrentIndex[index];
         Device.setOptionValue( value );
         Device.setDisplay( 65550, 1 );
         saveSettings();
         return;

      case 18:
      case 19:
      case 44:
      case 45:
      case 47:
         resetGameData();
         return;

      case 21:
      case 37:
         menu.reset();
         return;

      case 22:
         gameStarted = true;
         Game.needsRefresh = true;
         // Only worlds before the last two have a flag. World n clears flag 2n, so world 3 clears
         // flag 6.
         if( Game.world < Config.stageTable.length - 2 )
         {
            unlockedFlags[Game.world << 1] = false;
         }

         // startMode from command 6, 7 or 8 decides the mode. Mode 1 starts at world 6, stage 0;
         // mode 0 resumes the reached section and level; mode 2 keeps the world and stage set
         // earlier.
         Game.mode = startMode;
         if( Game.mode == 1 )
         {
            Game.world = 6;
            Game.stage = 0;
         }
         else if( Game.mode == 0 )
         {
            Game.world = Game.sectionIndex;
            Game.stage = Game.levelIndex;
         }
         menu.reset();
         return;

      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
         // Commands 31 to 36 take the stage from the focused row.
         Game.stage = currentScreen.focusedItem;
         return;

      default:
         break;
      }
   }

   /**
    * Resolves an item's text id to a string, turning an empty text into null. Menu 0 option 0
    * returns the panel's link instead, and option 3 returns text 44.
    */
   public final String getItemText( int menuId, int itemId, int option )
   {
      if( menuId == 3 )
      {
         // In special mode, option 0 of menu 3 shows text 21.
         if( option == 0 && isSpecialMode )
            itemId = 21;
      }
      else if( menuId == 0 )
      {
         if( option == 0 )
         {
            return optionsPanel.getLinkUrl();
         }
         if( option != 11 && option == 3 )
         {
            return Device.getText( 44 );
         }
      }

      String s;
      if( ( s = Device.getText( itemId ) ) != null && s.length() == 0 )
         return null;
      return s;
   }

   /**
    * Acts only when param is 2. It copies the stored option value into item 1 for command 4 or
    * item 3 for command 22, the items handleCommand reads back.
    */
   public final void applyOption( int commandId, Menu menu, int param )
   {
      if( param != 0 && param != 1 && param == 2 )
      {
         int val = Device.getOptionValue();
         switch( commandId )
         {
         case 4:
            menu.itemCurrentIndex[1] = val;
            break;

         case 22:
            menu.itemCurrentIndex[3] = val;
            return;

         default:
            break;
         }
      }
   }

   public static boolean isBackAllowed( int state )
   {
      switch( state )
      {
      case 8:
         return false;

      default:
         return true;
      }
   }

   public static boolean isEitherFlag( int sound, int music )
   {
      return ( ( music == 1 ) || ( sound == 1 ) );
   }

   public final int getMenuItemCount( int menuId )
   {
      switch( menuId )
      {
      case 0:
         // Reports 1 once the highlight font exists, 2 before.
         return fontsLoaded ? 1 : 2;

      case 2:
      {
         int[] flags = new int[]
         { 65672, 65673, 65674, 65669, 65675, 65676, 65679, 65678, 65677 };
         int[] ids = new int[]
         { -1, 65670, 131157, 131156, 131160 };
         int[] il = new int[]
         { 65671, 131074 };
         // Besides returning 10, case 2 sets the icon ids, action ids, timing and palette on
         // IconMenu.
         IconMenu.backgroundColor = 16777215;
         IconMenu.iconIds = flags;
         IconMenu.actionIds = ids;
         IconMenu.extraIds = il;
         IconMenu.unlockTable = Config.unlockTable;
         IconMenu.delay = 500;
         IconMenu.step = 1;
         IconMenu.offset = 0;
         IconMenu.extraStates = new int[il.length];
         IconMenu.palette = defaultPalette;
         return 10;
      }
      case 3:
         return 3;

      case 4:
         return 20;

      case 5:
         return 0;

      case 6:
         return 0x1A;

      case 8:
         return 5;

      default:
         return 0;
      }
   }

   /**
    * Each menuIndex maps subIndex to one loading or setup step.
    */
   public final void handleMenuAction( int menuIndex, int subIndex )
   {

      switch( menuIndex )
      {
      case 0:
         if( subIndex == 0 )
         {
            loadImages();
            return;
         }

         if( subIndex == 1 )
         {
            saveGame();

            if( !fontsLoaded )
            {
               // Falls back to the default font when building the bold one throws.
               highlightPalette = defaultPalette;
               try
               {
                  highlightPalette = new TextFont( Font.getFont( 32, 1, 8 ), 16777215, 0 );
               }
               catch( IOException ioexception )
               {
               }
               fontsLoaded = true;
            }
         }
         break;

      case 2:
      case 5:
         if( subIndex == 0 )
         {
            clearCaches();
         }

         // In mode 0 the first four steps belong to the icon menu and the rest shift down by four,
         // so step 4 loads the first dialog image.
         if( Game.mode == 0 )
         {
            if( subIndex < 4 )
            {
               IconMenu.select( subIndex );
               return;
            }
            subIndex -= 4;
         }

         if( subIndex < 3 )
         {
            if( subIndex == 0 )
            {
               DialogScreen.okImage = DialogScreen.loadSprite( 131090, true );
               return;
            }
            if( subIndex == 1 )
            {
               DialogScreen.secondImage = DialogScreen.loadSprite( 131091, true );
            }
            return;
         }
         // Steps after the two dialog images and one empty step configure the game screen,
         // starting with configuration 0.
         menu.configure( subIndex - 3 );
         return;

      case 3:
         if( subIndex == 0 )
         {
            loadImages();

            if( hasExtras )
               optionsPanel.buildScreens();
         }

         if( subIndex == 1 )
         {
            if( hasHelp )
               gameMenu.init();
            break;
         }
         if( subIndex == 2 )
            return;
         break;

      case 4:
         if( subIndex == 0 )
         {
            loadImages();

            // The sprite that states 26, 38 and 39 tick; releaseResources(4) frees it.
            progressBar = new Sprite( 0x10016 );
            return;
         }

         if( subIndex == 1 )
         {
            Menu.wrapText( Device.getText( 47 ), palette, Device.getWidth() - 14 );
            return;
         }

         if( subIndex != 2 && subIndex == 3 )
         {
            Sprite sprite = new Sprite( ImageLoader.getSprites( new int[] { 131171 } ), true );

            // Listeners keep every session sprite so that releaseResources(4) can release them.
            if( Session.listeners == null )
            {
               Session.listeners = new Vector();
            }
            Session.listeners.addElement( sprite );

            Session.current = sprite;
            return;
         }
         break;

      case 6:
         if( subIndex == 0 )
         {
            loadImages();
            return;
         }

         if( subIndex == 1 )
         {
            saveGame();
            return;
         }

         // Steps 2 to 6 load the four level-list sprites and then the locked-item sprite. Step 2
         // allocates the array, so it must run before steps 3 to 5.
         if( subIndex - 2 < 5 )
         {
            if( subIndex - 2 == 0 )
            {
               Assets.sprites = new Sprite[4];

               Assets.sprites[0] = Assets.loadSprite( 65682, true );
            }
            else if( subIndex - 2 == 1 )
            {
               Assets.sprites[1] = Assets.loadSprite( 65645, true );
            }
            else if( subIndex - 2 == 2 )
            {
               Assets.sprites[2] = Assets.loadSprite( 65646, true );
            }
            else if( subIndex - 2 == 3 )
            {
               Assets.sprites[3] = Assets.loadSprite( 65647, true );
            }
            else if( subIndex - 2 == 4 )
            {
               Assets.currentSprite = Assets.loadSprite( 65649, true );
            }
            return;
         }

         // Steps 7 to 25 pass 0 to 18 to ChoiceRenderer.select.
         if( subIndex - 2 - 5 < 19 )
         {
            int i = subIndex - 2 - 5;

            ChoiceRenderer.select( i );
         }
         break;

      case 8:
         if( subIndex < 2 )
         {
            TextDialog.initButtons( subIndex );
         }
         return;

      default:
         break;
      }
   }

   /**
    * Frees by group. Group 0 frees the caches, highlight font and level-list data; 2 the dialog
    * images; 4 the progress bar and session sprites; 8 the text dialog.
    */
   public final void releaseResources( int state )
   {
      switch( state )
      {
      case 0:
         clearCaches();
         highlightPalette = null;

         fontsLoaded = false;
         ChoiceRenderer.reset();
         if( Assets.loadedImages != null )
         {
            for( int i = 0; i < Assets.loadedImages.size(); i++ )
               ( (Sprite)Assets.loadedImages.elementAt( i ) ).release();
            Assets.loadedImages = null;
         }

         Assets.game = null;
         Assets.labels = null;
         Assets.sectionStarts = null;
         Assets.sectionLengths = null;
         Assets.currentSprite = null;
         Assets.sprites = null;
         Assets.title = null;
         System.gc();
         return;

      case 2:
         if( DialogScreen.loadedImages != null )
         {
            for( int i = 0; i < DialogScreen.loadedImages.size(); i++ )
               ( (Sprite)DialogScreen.loadedImages.elementAt( i ) ).release();
            DialogScreen.loadedImages = null;
         }
         DialogScreen.okImage = null;
         DialogScreen.secondImage = null;

         GameScreen.releaseResources();
         return;

      case 4:
         // progressBar must exist here, so this group runs only after handleMenuAction(4, 0).
         progressBar.release();
         progressBar = null;
         if( Session.listeners != null )
         {
            for( int i = 0; i < Session.listeners.size(); i++ )
               ( (Sprite)Session.listeners.elementAt( i ) ).release();
            Session.listeners = null;
         }
         Session.current = null;
         System.gc();
         System.gc();
         return;

      case 8:
         TextDialog.releaseResources();
         break;

      default:
         break;
      }
   }

   public static int getLanguageIndex()
   {
      String s;
      if( ( s = Device.getText( 1 ) ).compareTo( "fr" ) != 0 && s.compareTo( "de" ) != 0 )
      {
         s.compareTo( "it" );
      }
      System.gc();
      return -1;
   }

   /**
    * Turning sound on keeps a nonzero stored value and raises 0 to 3; turning it off stores 0. The
    * value is saved right away.
    */
   public static void setSoundOn( boolean on )
   {
      int soundFlag = Device.getOptionValue();
      if( on )
      {
         if( soundFlag == 0 )
         {
            soundFlag = 3;
         }
      }
      else
      {
         soundFlag = 0;
      }
      Device.setOptionValue( soundFlag );
      saveSettings();
   }

   /**
    * Maps a state to a soft-key display id, stores it in commandId and updates the device display.
    */
   private void updateSoftKeys( int state )
   {
      commandId = -1;
      switch( state )
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 5:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 24:
      case 27:
      case 45:
      case 46:
      case 65536:
         commandId = 65549;
         break;

      case 40:
         commandId = GameScreen.getCommandKey();
         break;

      case 44:
         commandId = -100;
         break;

      default:
         break;
      }
      // Id 0x10012 (with argument 1) and ids 65551 and 65553 (with -1) are set on every call.
      // Other ids are set only when they differ from lastCommand.
      if( commandId == -1 )
      {
         Device.clearDisplay();
      }
      else if( commandId == 0x10012 )
      {
         Device.setDisplay( commandId, 1 );
      }
      else if( commandId == 65551 || commandId == 65553 )
      {
         Device.setDisplay( commandId, -1 );
      }
      else if( commandId != lastCommand )
      {
         Device.setDisplay( commandId, -1 );
      }
      lastCommand = commandId;
   }

   /**
    * Writes the option value as one byte to the settings record, the byte the constructor reads
    * back.
    */
   private static void saveSettings()
   {
      DataReader data = DataReader.createWriter();
      int i = Device.getOptionValue();
      if( !data.reading )
         try
         {
            data.output.writeByte( i );
         }
         catch( IOException ioexception )
         {
         }

      Device.saveRecord( "settings", data, 1 );
   }

   /**
    * Clears progress and unlock flags in memory and passes null as the gamedata record.
    */
   private static void resetGameData()
   {
      gameStarted = false;
      for( int i = 0; i < unlockedFlags.length; i++ )
         unlockedFlags[i] = false;
      GameScreen.resetStats();
      Game.resetProgress();
      Device.saveRecord( "gamedata", (DataReader)null, 1 );
   }

   /**
    * Writes gameStarted, the unlock flags, the stats and the game state in that order. loadGame
    * reads the same order, so both must change together. Nothing is written in boot state 4 or
    * after the sequence is matched.
    */
   private void saveGame()
   {
      if( Device.getOptionsPanel().getBootState() == 4 )
      {
         return;
      }

      if( cheatUnlocked == true )
         return;

      DataReader data = DataReader.createWriter();
      data.writeBoolean( gameStarted );
      for( int i = 0; i < unlockedFlags.length; i++ )
         data.writeBoolean( unlockedFlags[i] );
      GameScreen.saveStats( data );
      Game.saveTo( data );
      Device.saveRecord( "gamedata", data, 0 );
   }

   /**
    * A missing record leaves the defaults; a record that ends early resets all progress.
    */
   private void loadGame()
   {
      DataReader data = Device.loadRecord( "gamedata" );

      if( data != null )
      {
         try
         {
            if( false ) throw (EOFException)null;
            gameStarted = data.readBoolean();
            for( int i = 0; i < unlockedFlags.length; i++ )
               unlockedFlags[i] = data.readBoolean();
            GameScreen.loadStats( data );
            Game.loadFrom( data );
         }
         catch( EOFException eofexception )
         {
            resetGameData();
         }
      }
   }

   public final void skipNextInput()
   {
      skipNextInput = true;
   }

   /**
    * Styles 4 and 5 count as list screens, which layoutScreen sizes to their content and centers.
    */
   private static boolean isListScreen( Menu menu )
   {
      if( menu.styleId != 4 && menu.styleId != 5 )
         return false;
      return true;
   }

   /**
    * Hides items per menu; any menu and item pair not handled is visible. Menu 0 item 0 shows only
    * when the panel has a link, and menu 13 item 1 only after a game has started.
    */
   private boolean isItemVisible( int menuId, int itemId )
   {
      switch( menuId )
      {
      case 0:
         if( itemId == 7 )
         {
            return false;
         }

         if( itemId == 1 )
         {
            return false;
         }

         if( itemId == 6 )
         {
            return false;
         }

         if( itemId == 0 )
         {
            if( optionsPanel.getLinkUrl() != null )
               return true;
            return false;
         }
         if( itemId == 11 )
         {
            return false;
         }
         if( itemId == 4 )
         {
            return false;
         }
         if( itemId == 9 )
         {
            return false;
         }
         if( itemId == 3 )
         {
            return true;
         }
         break;

      case 2:
         if( itemId == 0 )
         {
            return true;
         }

         if( itemId == 2 )
         {
            return true;
         }

         if( itemId == 4 )
         {
            return true;
         }
         break;

      case 4:
         if( itemId == 0 )
         {
            return false;
         }

         if( itemId == 1 )
         {
            return true;
         }

         if( itemId == 2 )
         {
            return false;
         }

         if( itemId == 4 )
         {
            return false;
         }

         if( itemId == 3 )
         {
            return false;
         }
         break;

      case 13:
         if( itemId == 1 )
         {
            return gameStarted;
         }

         if( itemId == 0 )
         {
            return true;
         }
         break;

      case 22:
         if( itemId == 2 )
            return false;
         if( itemId == 3 )
            return true;
         if( itemId == 4 )
         {
            return false;
         }

         if( itemId == 5 )
         {
            return false;
         }

         break;

      default:
         break;
      }

      return true;
   }

   public static void setScreenSize( Menu menu, int width, int height, int grow )
   {
      menu.initItems( width, height, grow );
   }

   /**
    * A sprite title replaces the text title. hasTitle is forced on for it and, once true, stays
    * true here.
    */
   public final void setScreenText( Menu menu, String text, Sprite sprite, int flag )
   {
      String theText = ( sprite == null ) ? text : null;
      menu.setTitle( theText, (Image)null, flag );
      menu.hasTitle = menu.hasTitle || ( sprite != null );
      menu.titleSprite = sprite;
   }

   public static void setScreenTextImage( Menu menu, String text, Image image, int flag )
   {
      menu.setTitle( ( image == null ) ? text : null, image, flag );
   }

   public final void setItemFlag( Menu menu, int state, int index )
   {
      menu.navIndices[index] = state;
   }

   /**
    * Adds a visible item from an image list or a sprite. Item 3 of menu 0 gets its own bold font,
    * and the per-item font array is created on first need, sized to the menu's item count.
    */
   public final void applyItem( int menuId, Menu menu, int index, int arrangement, String text,
         Sprite sprite, Image[] images, int flag )
   {
      if( isItemVisible( menuId, index ) )
      {
         if( sprite == null )
         {
            menu.setItem( index, arrangement, text, images, flag );
         }
         else
         {
            menu.setItemSprite( index, arrangement, text, sprite, flag );
         }

         if( index == 3 && menuId == 0 )
         {
            try
            {
               // If building the font throws, the item keeps its default font and the error is
               // only printed.
               highlightPalette = new TextFont( Font.getFont( 32, 1, 8 ), 0, 0xFF0000 );

               if( menu.itemFonts == null )
               {
                  menu.itemFonts = new TextFont[menu.itemCount];
               }
               menu.itemFonts[index] = highlightPalette;
            }
            catch( Exception e )
            {
               e.printStackTrace();
            }
         }
      }
   }

   public final void addItemWithIcons( int menuId, Menu menu, int itemId, String text,
         Sprite sprite, Image[] images, String[] labels, Sprite sprite2, Image[] images2, int flag )
   {
      if( isItemVisible( menuId, itemId ) )
      {
         // With either sprite present, the image arrays are dropped and the sprites are set
         // directly.
         if( sprite == null && sprite2 == null )
         {
            menu.setItemOptions( itemId, text, images, labels, images2, flag );
         }
         else
         {
            menu.setItemOptions( itemId, text, (Image[])null, labels, (Image[])null, flag );

            // The option count is widened to the frame count of the option sprite, and is never made
            // smaller.
            menu.itemOptionCount[itemId] = Math.max( menu.itemOptionCount[itemId],
                  sprite2 != null ? sprite2.getFrameCount() : 0 );
            menu.itemSprites[itemId] = sprite;
            menu.itemOptionSprites[itemId] = sprite2;
         }
      }
   }

   public final void addItemWithSize( int menuId, Menu menu, int itemId, String text,
         Sprite sprite, Image[] images, int width, int height, int flag )
   {
      if( isItemVisible( menuId, itemId ) )
      {
         if( sprite == null )
         {
            menu.setItemSelector( itemId, text, images, width, height, flag );
         }
         else
         {
            menu.setItemSelector( itemId, text, (Image[])null, width, height, flag );

            menu.itemSprites[itemId] = sprite;
         }
      }
   }

   public static void setScreenLayout( Menu menu, int layoutId )
   {
      menu.setStyle( layoutId );
   }

   /**
    * Non-list screens fill the display. List screens take their preferred width and computed
    * height, centered above the soft keys. Example: 240x320 with a 20-pixel bar, width 200 and
    * height 100 give origin 20,100.
    */
   public final void layoutScreen( Menu menu )
   {
      int w = Device.getWidth();
      int h = Device.getHeight();
      int x = 0;
      int y = 0;

      if( isListScreen( menu ) )
      {
         int fullWidth = Device.getWidth();
         int availableHeight = Device.getHeight() - Device.getSoftKeyHeight();
         w = menu.preferredWidth( fullWidth );
         h = menu.computeHeight( w, availableHeight );
         x = ( fullWidth - w ) >> 1;
         y = ( availableHeight - h ) >> 1;
      }

      menu.setOrigin( x, y, w, h );
   }

   public static boolean isClosableState( int state )
   {
      boolean result = true;

      switch( state )
      {
      case 7:
      case 26:
      case 27:
         result = false;
         break;

      default:
         break;
      }
      return result;
   }

   /**
    * Draws the loading screen at 0 to 100 percent. Before the title is shown it is a plain bar;
    * after, the logo is revealed from the left in proportion to percent, with the footer and hint
    * text.
    */
   public final void drawProgress( Graphics g, int percent )
   {
      int canvasWidth = Device.getWidth();
      int canvasHeight = Device.getHeight();
      Canvas2D canvas = Device.getCanvas();

      int barWidth = canvasWidth >> 1;
      int barHeight = Math.max( canvasHeight >> 6, 5 );

      int barX = ( canvasWidth - barWidth ) >> 1;
      int barY = ( canvasHeight - barHeight ) >> 1;

      // Example: width 240 gives a 120-pixel bar at x 60. At 50 percent it fills (116*50)/100 = 58
      // pixels inside a 2-pixel border.
      int fillWidth = ( barWidth - 4 ) * percent / 100;

      if( titleShown )
      {
         canvas.setColor( 0x231200 );
         canvas.fillRect( 0, 0, canvasWidth, canvasHeight );

         if( footerImage != null )
         {
            footerImage.draw( g, canvasWidth >> 1, canvasHeight >> 1 );

            // In title mode barHeight becomes the gap from the center to the hint text: the
            // footer's height below its anchor plus half a text line.
            barHeight = footerImage.getHeight() - footerImage.getOffsetY()
                  + ( defaultPalette.getHeight() >> 1 );
         }
      }
      else
      {
         canvas.setColor( 0x231200 );
         canvas.fillRect( 0, 0, canvasWidth, canvasHeight );
      }

      if( logoImage != null && titleShown )
      {
         // Clipping to percent of the logo's width reveals it from left to right. The clip is
         // reset afterwards so later drawing is not cut.
         g.setClip( ( canvasWidth - logoImage.getWidth() ) >> 1, 0,
               logoImage.getWidth() * percent / 100, canvasHeight );
         logoImage.draw( g, canvasWidth >> 1, canvasHeight >> 1 );
         g.setClip( 0, 0, canvasWidth, canvasHeight );
      }
      else
      {
         barHeight = Math.max( canvasHeight >> 5, 5 );

         canvas.setColor( 0xFFFFFF );
         canvas.fillRect( barX, barY, barWidth - 1, barHeight - 1 );

         canvas.setColor( 0x000000 );
         canvas.drawRect( barX, barY, barWidth - 1, barHeight - 1 );

         canvas.setColor( 0 );
         canvas.fillRect( barX + 2, barY + 2, fillWidth, barHeight - 4 );
      }

      if( hintText != null && titleShown )
      {
         // Anchor 17 is horizontal center plus top in MIDP Graphics, so the hint hangs below the
         // given point.
         defaultPalette.drawString( g, hintText, canvasWidth >> 1,
               ( canvasHeight >> 1 ) + barHeight, 17 );
      }
   }

   /**
    * Loads each asset group only while it is null, so repeated calls reload only what clearCaches
    * dropped; the hint text is fetched every time.
    */
   private static void loadImages()
   {
      hintText = Device.getText( 48 );
      if( titleImage == null )
      {
         titleImage = loadImage( 65648, true );
         titleImage.setFrame( 0, -1, true );
      }

      if( logoImage == null )
      {
         logoImage = loadImage( 131153, true );

         logoImage.setFrame( 0, -1, true );
      }
      if( footerImage == null )
      {
         footerImage = loadImage( 131148, true );

         footerImage.setFrame( 0, -1, true );
      }

      if( arrowImages == null )
      {
         arrowImages = new Sprite[] { loadImage( 65682, true ), loadImage( 65645, true ),
               loadImage( 65646, true ), loadImage( 65647, true ), };
      }

      if( helpImage == null )
      {
         helpImage = loadImage( 65649, true );
      }

      if( labels == null )
      {
         labels = new String[Config.labelKeys.length];
         for( int i = 0; i < labels.length; i++ )
         {
            labels[i] = Device.getText( Config.labelKeys[i] );
         }
      }

      if( labelGrid == null )
      {
         // Every row of the grid is sized by the length of the first row.
         labelGrid = new String[Config.labelKeyGrid.length][Config.labelKeyGrid[0].length];
         for( int i = 0; i < labelGrid.length; i++ )
         {
            for( int j = 0; j < labelGrid[i].length; j++ )
            {
               labelGrid[i][j] = Device.getText( Config.labelKeyGrid[i][j] );
            }
         }
      }

      if( cornerImages == null )
      {
         cornerImages = new Sprite[]
         { loadImage( 65720, false ), loadImage( 65715, false ),
               loadImage( 65713, false ) };
      }

      if( sideImages == null )
      {
         sideImages = new Sprite[]
         { loadImage( 65696, false ), loadImage( 65710, false ),
               loadImage( 65702, false ) };
      }

      if( tileImages == null )
      {
         tileImages = new Sprite[]
         { loadImage( 65699, false ), loadImage( 65704, false ),
               loadImage( 65705, false ), loadImage( 65700, false ),
               loadImage( 65703, false ), loadImage( 65711, false ),
               loadImage( 65709, false ), loadImage( 65698, false ),
               loadImage( 65708, false ) };
      }

      if( buttonImages == null )
      {
         buttonImages = new Sprite[]
         { loadImage( 65697, true ), loadImage( 65701, true ),
               loadImage( 65706, true ) };

         for( int i = 0; i < buttonImages.length; i++ )
         {
            buttonImages[i].setFrame( 0, -1, true );
         }
      }
   }

   /**
    * The help sprite, arrow sprites and label texts are dropped so the next loadImages fetches
    * them again; the other sprites stay loaded.
    */
   private static void clearCaches()
   {
      // The dropped sprites leave loadedImages too, so reloading them does not grow it.
      if( loadedImages != null )
      {
         loadedImages.removeElement( helpImage );
         for( int i = 0; arrowImages != null && i < arrowImages.length; i++ )
            loadedImages.removeElement( arrowImages[i] );
      }
      helpImage = null;
      labels = null;
      labelGrid = null;
      arrowImages = null;
   }

   /**
    * Draws a row from a left cap, a tiled middle piece and a right cap. It needs at least three
    * images, and widens and recenters the row when it is narrower than the three pieces together.
    */
   public static void drawButtonRow( Graphics g, Sprite[] images, int x, int y, int width,
         int height )
   {
      if( images == null )
      {
         return;
      }

      int rowWidth = images[0].getWidth() + images[1].getWidth() + images[2].getWidth();

      if( width < rowWidth )
      {
         // Example: pieces 10, 8 and 10 wide with width 20 widen the row to 28 and move x left by
         // 4.
         x -= ( rowWidth - width ) >> 1;
         width = rowWidth;
      }

      int maxHeight = Math.max( Math.max( images[0].getHeight(), images[1].getHeight() ),
            images[2].getHeight() );
      int anchorY = Math.max( images[0].getOffsetY(), images[1].getOffsetY() );
      int drawY = y + ( height >> 1 ) - ( maxHeight >> 1 ) + Math.max( anchorY, images[2].getOffsetY() );

      int lastX = x + width - images[2].getWidth();

      // Example: x 0, width 50, 10-pixel caps, an 8-pixel middle and zero offsets place tiles at
      // 10, 18, 26 and 34. The last tile reaches 42, and the right cap at 40 covers the overlap.
      // The middle piece is drawn at least once.
      int currentX = x + images[0].getWidth() - images[0].getOffsetX();

      // the middle piece is tiled between the two end pieces
      do
      {
         images[1].draw( g, currentX, drawY );
      }
      while( ( currentX += images[1].getWidth() ) < lastX );

      // The caps are drawn after the tiles so they cover any tile overflow.
      images[0].draw( g, x, drawY );

      images[2].draw( g, lastX + images[2].getOffsetX(), drawY );
   }

   /**
    * Every loaded sprite is also kept in loadedImages, until clearCaches drops it.
    */
   private static Sprite loadImage( int id, boolean hasAlpha )
   {
      // The frames for the single id are wrapped into one sprite.
      SpriteData[] imageFrames = ImageLoader.getSprites( new int[] { id } );
      Sprite sprite = new Sprite( imageFrames, hasAlpha );

      if( loadedImages == null )
      {
         loadedImages = new Vector();
      }
      loadedImages.addElement( sprite );

      return sprite;
   }

}
