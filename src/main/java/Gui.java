/*
 * Drives the front-end menus and interstitial screens as a state machine held in screenState.
 * update runs once per tick and reads FantasticFour.keyState. It moves the selection and acts on
 * confirm or back, mostly by calling setTransition, which waits a few ticks and then calls
 * setScreen to build the next screen's menu items and soft keys. render draws whatever screenState
 * names through the static graphics field, so that field must hold a context before drawing. The
 * run counters lives, score and pieces are shared with the tally screen and kept between sessions
 * in savedSettings slots 4 to 7 by saveState and restoreState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Gui {

   /**
    * Set by the constructor and only used to quit once the title screen's four seconds are up.
    */
   static FantasticFour game;
   static Graphics graphics;
   /**
    * Holds up to 7 labels. clearMenu replaces the array, so every setScreen starts with an empty
    * menu.
    */
   static String[] menuItems;
   /**
    * Pixel width of each label in smallFont, summed by addMenuItem and used to size the bars drawn
    * while menu items fade.
    */
   static int[] menuItemWidths = new int[7];
   /**
    * Index into FantasticFour.textStrings of a heading shown above the menu, or -1 for none.
    * setScreen resets it to -1 before each screen sets its own.
    */
   static int headerIndex;
   /**
    * Number of labels in the menu. It is also the bound that selection wraps around in update.
    */
   static int itemCount;
   static int screenState;
   /**
    * transitionTimer is 0 when idle, counts 1 to 4 before a screen change, and counts -4 to 0
    * after one. update accepts input only while it is 0.
    */
   static int transitionTarget;
   /**
    * Top of the menu block in pixels, reset to 54 on each screen.
    */
   static int startY;
   static int selection;
   static int transitionArg;
   static int transitionTimer;
   /**
    * scrollOffset is in pixels. scrollMax is recomputed by drawScrollList on every frame and caps
    * scrollOffset in scroll.
    */
   static int scrollOffset;
   static int scrollMax;
   /**
    * Time at which the title screen was requested. Screen 15 quits once more than 4000 ms have
    * passed.
    */
   static long timestamp;
   /**
    * Ticks every update. Blinking tests bit 2 and the menu pulse reads the low four bits. Moving
    * the selection sets it to 112, whose low four bits are 0, so the pulse restarts at
    * paletteColors[0].
    */
   static int frame;
   static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   static Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
   static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /**
    * One table per font, indexed by character code 0 to 255 and filled once in the constructor.
    * drawWrappedText uses them instead of asking the font for each character.
    */
   static byte[] smallFontWidths = new byte[256];
   static byte[] smallBoldFontWidths = new byte[256];
   static byte[] plainFontWidths = new byte[256];
   static byte[] boldFontWidths = new byte[256];
   /**
    * First digit typed on the level entry screen, or -1 while no digit is pending.
    */
   static int pendingDigit = -1;
   static int lives;
   static int score;
   static int pieces;
   /**
    * Current step of the tally on screen 16, from 1 to 11. It picks the change applied, the
    * caption and which value blinks.
    */
   static int tallyStep;
   /**
    * Tick counter for screens 10 and 16. setScreen zeroes it on both.
    */
   static int stateTimer;
   /**
    * Eight entries indexed by frame & 7. drawMenuItems walks them forward and then backward to
    * pulse the selected item.
    */
   static int[] paletteColors = new int[]{16777215, 16777215, 15463414, 14149613, 12835556, 11521755, 10207954, 8959433};
   /**
    * Four entries, indexed by values of levelHeroes, which must therefore stay in 0 to 3.
    */
   static int[] accentColors = new int[]{2458546, 12654116, 7251404, 12612119};
   /**
    * Indexed by the values of levelIds. Each value picks an accent color and one of the texts from
    * index 46.
    */
   static byte[] levelHeroes = new byte[]{2, 2, 1, 0, 2, 1, 3, 0, 1, 3, 0, 1, 3, 2};
   /**
    * Maps Level.levelNumber to an id. The 14 entries hold each of 0 to 13 once, so every valid
    * level gives a distinct id for levelHeroes and the level texts from index 64.
    */
   static byte[] levelIds = new byte[]{0, 1, 2, 3, 4, 6, 5, 7, 9, 8, 10, 13, 11, 12};
   /**
    * Extra band height that drawBand sets on each call: 0 on the tally screen and 10 elsewhere.
    */
   static int lineSpacing = 10;
   /**
    * Drawn one per row on screen 5. The empty strings leave blank rows between groups.
    */
   static String[] creditLines = new String[]{"", "Lead Programmer", "Jordan Hale", "", "Programmers", "Sam Brooks", "Chris Morgan", "", "Lead Artist", "Dana Reed", "", "Artist", "Lee Parker", "", "Head of QA", "Robin Ellis, EMEA", "Casey Grant, America", "", "Head of Porting", "Morgan Webb", "", "Design & Production", "Taylor Quinn", "", "Production", "Jamie Lowe", ""};


   /**
    * Keeps the owner in the static game field, so the last Gui built is the one update quits
    * through.
    */
   Gui(FantasticFour owner) {
      game = owner;

      // cache character widths of every font for fast text wrapping
      for(int index = 0; index < 256; ++index) {
         // Character codes 0 to 255 only. drawWrappedText measures any higher code with entry 77
         // of the same table.
         char ch = (char)index;
         smallFontWidths[index] = (byte)smallFont.charWidth(ch);
         smallBoldFontWidths[index] = (byte)smallBoldFont.charWidth(ch);
         plainFontWidths[index] = (byte)plainFont.charWidth(ch);
         boldFontWidths[index] = (byte)boldFont.charWidth(ch);
      }

   }

   /**
    * One tick of the menu logic. Input is read only when no transition is running. While the timer
    * is positive, each tick moves it toward 4, where setScreen swaps the screen and sets the timer
    * to -4. For example, a confirm at timer 0 sets 1, the next three ticks give 2, 3 and 4 with
    * the switch, and four more ticks bring it back to 0.
    */
   static final void update() {
      ++frame;
      // a negative timer counts up after a screen was entered, a positive one counts up to the screen change
      if(transitionTimer < 0) {
         ++transitionTimer;
      } else {
         if(transitionTimer > 0) {
            ++transitionTimer;
            if(transitionTimer == 4) {
               setScreen(transitionTarget, transitionArg);
            }

            return;
         }

         // A fixed key mask moves the selection up. At the top it wraps to the last item, so with
         // 5 items 0 becomes 4.
         if((FantasticFour.keyState & 16388) != 0) {
            frame = 112;
            --selection;
            if(selection < 0) {
               selection = itemCount - 1;
            }
         }

         // The opposite mask moves down and wraps from itemCount back to 0.
         if((FantasticFour.keyState & 1048584) != 0) {
            frame = 112;
            ++selection;
            if(selection == itemCount) {
               selection = 0;
            }
         }

         switch(screenState) {
         case 0:
            // Each screen tests the same confirm mask 133632 and back mask 1024.
            if((FantasticFour.keyState & 133632) != 0) {
               // The selection indexes the language list, and the soft key labels below use the
               // same index so they appear in the highlighted language.
               FantasticFour.loadLanguage(selection);
               setTransition(1, 0);
               // Sets FantasticFour.musicDelay to 15 each time the main menu is entered from here,
               // screen 9 or screen 21.
               FantasticFour.musicDelay = 15;
            }

            if((FantasticFour.keyState & 1024) != 0) {
               timestamp = System.currentTimeMillis();
               setTransition(15, 0);
            }

            FantasticFour.canvas.setSoftKeys(FantasticFour.selectLabels[selection], FantasticFour.exitLabels[selection], -1);
            break;
         case 1:
            if((FantasticFour.keyState & 133632) != 0) {
               // Main menu items map in order to screens 14, 2, 3, 4 and 13, matching the item
               // order built in setScreen case 1.
               switch(selection) {
               case 0:
                  setTransition(14, 0);
                  break;
               case 1:
                  setTransition(2, 0);
                  break;
               case 2:
                  setTransition(3, 0);
                  break;
               case 3:
                  setTransition(4, 0);
                  break;
               case 4:
                  setTransition(13, 0);
               }
            }
            break;
         case 2:
            if((FantasticFour.keyState & 133632) != 0) {
               switch(selection) {
               case 0:
                  // Screen 7 stores 1 - selection in savedSettings[0], so its initial selection is
                  // inverted here to land on the current value. A stored 1 opens with item 0
                  // selected.
                  setTransition(7, 1 - FantasticFour.savedSettings[0]);
                  break;
               case 1:
                  // Screen 8 stores its selection directly in savedSettings[1], so the stored
                  // value is the initial selection.
                  setTransition(8, FantasticFour.savedSettings[1]);
                  break;
               case 2:
                  setTransition(19, 0);
                  break;
               case 3:
                  setTransition(17, 0);
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               // FantasticFour.ready is true once play has started. Back then returns to screen 6
               // instead of the main menu, with the item that led here selected.
               if(FantasticFour.ready) {
                  setTransition(6, 2);
               } else {
                  setTransition(1, 1);
               }
            }
            break;
         case 3:
            if((FantasticFour.keyState & 133632) != 0) {
               // Items 0 and 1 open screens 11 and 12. Those screens return here with selection
               // screenState - 11.
               setTransition(11 + selection, 0);
            }

            if((FantasticFour.keyState & 1024) != 0) {
               if(FantasticFour.ready) {
                  setTransition(6, 1);
               } else {
                  setTransition(1, 2);
               }
            }
            break;
         case 4:
            if((FantasticFour.keyState & 133632) != 0) {
               // Unlike other moves, this calls setScreen at once with no transition delay.
               setScreen(5, 0);
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(1, 3);
            }
            break;
         case 5:
            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(1, 3);
            }
            break;
         case 6:
            if((FantasticFour.keyState & 133632) != 0) {
               switch(selection) {
               case 0:
                  // Item 0 and the back key both go to enterPlayState. Items 1 to 3 open screens
                  // 3, 2 and 9.
                  enterPlayState();
                  break;
               case 1:
                  setTransition(3, 0);
                  break;
               case 2:
                  setTransition(2, 0);
                  break;
               case 3:
                  setTransition(9, 0);
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               enterPlayState();
            }
            break;
         case 7:
            if((FantasticFour.keyState & 133632) != 0) {
               FantasticFour.savedSettings[0] = 1 - selection;
               FantasticFour.saveSettings();
               // A stored 0 turns sound off and stops playback. Any other value turns it on and
               // restarts the first music file.
               if(FantasticFour.savedSettings[0] == 0) {
                  FantasticFour.soundManager.stop();
                  FantasticFour.soundManager.soundEnabled = false;
               } else {
                  FantasticFour.soundManager.soundEnabled = true;
                  FantasticFour.soundManager.playMusic(FantasticFour.musicFiles[0]);
               }

               setTransition(2, 0);
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(2, 0);
            }
            break;
         case 8:
            if((FantasticFour.keyState & 133632) != 0) {
               FantasticFour.savedSettings[1] = selection;
               FantasticFour.saveSettings();
               // Returning with selection 1 highlights the item that opened screen 8.
               setTransition(2, 1);
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(2, 1);
            }
            break;
         case 9:
            if((FantasticFour.keyState & 133632) != 0) {
               // Item 0 returns to screen 6. Any other item clears FantasticFour.ready, so later
               // option screens go back to the main menu.
               if(selection == 0) {
                  setTransition(6, 3);
               } else {
                  FantasticFour.ready = false;
                  setTransition(1, 0);
                  FantasticFour.musicDelay = 15;
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(6, 3);
            }
            break;
         case 10:
            // Waits 20 ticks on the level intro, then queues the cutscene of cutscene type 0 for
            // the current level and enters play.
            ++stateTimer;
            if(stateTimer >= 20) {
               Level.pendingState = Level.levelNumber;
               Level.cutsceneType = 0;
               Level.startCutscene();
               enterPlayState();
            }
            break;
         case 11:
         case 12:
            // The scroll page is the same view height, screenHeight - 122, that drawScrollList
            // clips to.
            scroll(FantasticFour.screenHeight - 122);
            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(3, screenState - 11);
            }
            break;
         case 13:
            if((FantasticFour.keyState & 133632) != 0) {
               if(selection == 0) {
                  setTransition(1, 4);
               } else {
                  timestamp = System.currentTimeMillis();
                  setTransition(15, 0);
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(1, 4);
            }
            break;
         case 14:
            if((FantasticFour.keyState & 133632) != 0) {
               switch(selection) {
               case 0:
                  // Item 0 reloads the saved run and shows its level intro.
                  restoreState();
                  setScreen(10, 0);
                  break;
               case 1:
                  // Item 1 starts a new run at once only when the saved level is 1. Otherwise
                  // screen 22 asks before saveState overwrites the saved run.
                  if(FantasticFour.savedSettings[4] == 1) {
                     resetCounters();
                     setScreen(10, 0);
                  } else {
                     setScreen(22, 0);
                  }
                  break;
               case 2:
                  // Item 2 exists only when unlockFlags bit 0 is set, and it opens the level entry
                  // screen with fresh counters.
                  resetCounters();
                  setScreen(20, 0);
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(1, 0);
            }
            break;
         case 15:
            // No input is read here. The screen only waits out four seconds from timestamp before
            // calling game.quit.
            if(System.currentTimeMillis() - timestamp > 4000L) {
               game.quit();
            }
            break;
         case 16:
            ++stateTimer;
            // Each step lasts 20 ticks. The change for the current step is applied at tick 10, and
            // the next step is chosen at tick 20.
            if(stateTimer == 10) {
               switch(tallyStep) {
               case 1:
                  // Steps 1, 2 and 6 change lives or pieces by one, step 5 adds Level.levelBonus,
                  // and steps 8 and 9 multiply score by 4 and add a life. Steps 3, 4, 7 and 11
                  // only show their caption.
                  --lives;
                  FantasticFour.soundManager.playSound(1);
                  break;
               case 2:
                  --pieces;
                  FantasticFour.soundManager.playSound(1);
                  break;
               case 5:
                  score += Level.levelBonus;
                  FantasticFour.soundManager.playSound(2);
                  break;
               case 6:
                  ++pieces;
                  FantasticFour.soundManager.playSound(2);
                  break;
               case 8:
                  score *= 4;
                  FantasticFour.soundManager.playSound(2);
                  break;
               case 9:
                  ++lives;
                  FantasticFour.soundManager.playSound(2);
                  break;
               case 10:
                  pieces = 0;
               case 3:
               case 4:
               case 7:
               default:
                  break;
               }
            }

            if(stateTimer == 20) {
               // Zeroing the timer here starts the next step's 20 ticks from this point.
               stateTimer = 0;
               switch(tallyStep) {
               case 0:
                  // Only reached if tallyStep is 0. setScreen never leaves it there, and this
                  // repeats the same choice of first step.
                  if(Level.transitionType == 1) {
                     tallyStep = 4;
                  } else {
                     tallyStep = 1;
                  }
                  break;
               case 1:
                  // When lives reaches 0 the remaining steps are skipped. Otherwise a piece
                  // is removed only if there is one.
                  if(lives == 0) {
                     advanceProgress();
                  } else if(pieces > 0) {
                     tallyStep = 2;
                  } else {
                     tallyStep = 3;
                  }
                  break;
               case 2:
                  // The path for other transition types is step 1, then step 2 only when a piece
                  // is held, then step 3 and advanceProgress.
                  tallyStep = 3;
                  break;
               case 3:
                  advanceProgress();
                  break;
               case 4:
                  // The path for transition type 1 is steps 4, 5 and 6, then 7 to 10 only when
                  // pieces reach 4, and finally 11.
                  tallyStep = 5;
                  break;
               case 5:
                  tallyStep = 6;
                  break;
               case 6:
                  // Four pieces are traded in. Steps 8, 9 and 10 multiply score by 4, add one to
                  // lives and empty the pieces. For example, score 150 at 3 pieces goes to 4
                  // pieces, then 600, then lives one higher and 0 pieces.
                  if(pieces == 4) {
                     tallyStep = 7;
                  } else {
                     tallyStep = 11;
                  }
                  break;
               case 7:
                  tallyStep = 8;
                  break;
               case 8:
                  tallyStep = 9;
                  break;
               case 9:
                  tallyStep = 10;
                  break;
               case 10:
                  tallyStep = 11;
                  break;
               case 11:
                  advanceProgress();
                  break;
               default:
                  break;
               }
            }
            break;
         case 17:
            if((FantasticFour.keyState & 133632) != 0) {
               if(selection == 0) {
                  setTransition(2, 3);
               } else {
                  // Item 1 wipes progress. It resets state, sets level 1, saves, clears the unlock
                  // flags, turns sound back on and shows the confirmation on screen 18.
                  FantasticFour.resetState();
                  Level.levelNumber = 1;
                  FantasticFour.saveSettings();
                  FantasticFour.unlockFlags = 0;
                  FantasticFour.soundManager.soundEnabled = true;
                  FantasticFour.soundManager.playMusic(FantasticFour.musicFiles[0]);
                  setTransition(18, 0);
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(2, 3);
            }
            break;
         case 18:
            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(2, 3);
            }
            break;
         case 19:
            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(2, 2);
            }
            break;
         case 20:
            // two digit level entry
            if(FantasticFour.keyCode != -1) {
               if(pendingDigit == -1) {
                  pendingDigit = FantasticFour.keyCode;
               } else {
                  Level.levelNumber = pendingDigit * 10 + FantasticFour.keyCode;
                  pendingDigit = -1;
                  // levelIds has 14 entries and screen 10 indexes it by level, so only 1 to 13 are
                  // accepted.
                  if(Level.levelNumber < 14 && Level.levelNumber != 0) {
                     setScreen(10, 0);
                  }
               }
            }

            if((FantasticFour.keyState & 1024) != 0) {
               // Returns at once to screen 14 with item 2 selected, the item that opened this
               // screen.
               setScreen(14, 2);
            }
            break;
         case 21:
            scroll(FantasticFour.screenHeight - 122);
            if((FantasticFour.keyState & 133632) != 0) {
               setTransition(1, 0);
               FantasticFour.musicDelay = 15;
            }
            break;
         case 22:
            if((FantasticFour.keyState & 133632) != 0) {
               // Confirming a new run saves the fresh counters first, so the saved level becomes
               // 1.
               resetCounters();
               saveState();
               setScreen(10, 0);
            }

            if((FantasticFour.keyState & 1024) != 0) {
               setTransition(14, 0);
            }
         }

      }
   }

   /**
    * Called when the tally sequence ends. transitionType 1 moves to the next level, and 2 either
    * ends the run with a cutscene when lives are 0 or returns to play. For 0 it only updates the
    * high score and leaves the tally on its current step.
    */
   static final void advanceProgress() {
      // savedSettings[2] keeps the highest score reached and is only ever raised.
      if(FantasticFour.savedSettings[2] < score) {
         FantasticFour.savedSettings[2] = score;
      }

      switch(Level.transitionType) {
      case 0:
         return;
      case 1:
         ++Level.levelNumber;
         // Passing level 13 reaches 14. That plays cutscene type 3 and skips saveState and the
         // level intro, since levelIds has no entry for 14.
         if(Level.levelNumber == 14) {
            Level.pendingState = Level.levelNumber;
            Level.cutsceneType = 3;
            Level.startCutscene();
            FantasticFour.saveSettings();
            enterPlayState();
            return;
         }

         saveState();
         setScreen(10, 0);
         return;
      case 2:
         if(lives == 0) {
            Level.pendingState = Level.levelNumber;
            Level.cutsceneType = 2;
            Level.startCutscene();
            enterPlayState();
         } else {
            // Play continues without the intro. Level.inLevel is cleared and appState is set to 6
            // directly, without enterPlayState.
            Level.inLevel = false;
            FantasticFour.appState = 6;
         }
         break;
      default:
      }
   }

   static final void resetCounters() {
      // A fresh run is level 1, lives 3, and score and pieces 0.
      Level.levelNumber = 1;
      lives = 3;
      score = 0;
      pieces = 0;
   }

   static final void restoreState() {
      // Settings are reloaded first so slots 4 to 7 hold what was last saved and not values
      // changed since.
      FantasticFour.loadSettings();
      Level.levelNumber = FantasticFour.savedSettings[4];
      lives = FantasticFour.savedSettings[5];
      score = FantasticFour.savedSettings[6];
      pieces = FantasticFour.savedSettings[7];
   }

   static final void saveState() {
      // Slots 4 to 7 hold the level, lives, score and pieces. restoreState reads the
      // same slots.
      FantasticFour.savedSettings[5] = lives;
      FantasticFour.savedSettings[6] = score;
      FantasticFour.savedSettings[7] = pieces;
      FantasticFour.savedSettings[4] = Level.levelNumber;
      FantasticFour.saveSettings();
   }

   /**
    * Hands control to the game. It stops the music, resets the canvas, picks the soft key label by
    * whether a cutscene is queued in Level.pendingState, and sets ready so option screens later
    * return to screen 6.
    */
   static final void enterPlayState() {
      FantasticFour.soundManager.stop();
      FantasticFour.canvas.reset();
      if(Level.pendingState != -1) {
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[7], FantasticFour.textStrings[20], -1);
      } else {
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[44], FantasticFour.textStrings[20], -1);
      }

      Level.stopLabelShown = false;
      Level.showFullEnergy = true;
      FantasticFour.appState = 6;
      FantasticFour.ready = true;
      Level.needsRedraw = true;
   }

   /**
    * Draws the current screen. Screens 4 and 5 also advance their own scroll and change screen
    * from here, so their speed follows the render rate.
    */
   static final void render() {
      switch(screenState) {
      case 0:
         drawLogoBackground();
         drawMenuItems();
         break;
      case 4:
      case 5:
         drawHeader(true);
         drawHeaderLabel(startY);
         // Text is clipped to a window from y 48 that is screenHeight - 122 tall, matching
         // drawScrollList.
         graphics.setClip(0, 48, FantasticFour.screenWidth, FantasticFour.screenHeight - 122);
         graphics.setFont(plainFont);
         graphics.setColor(16777215);
         // Text starts near the bottom and rises as scrollOffset grows by 2 on each frame.
         int y = FantasticFour.screenHeight - 74 - scrollOffset;
         int lines;
         if(screenState == 4) {
            lines = drawWrappedText(FantasticFour.textStrings[51], plainFont, 5, y, FantasticFour.screenWidth - 10, 999, 0, plainFont.getHeight(), 1);
            y += (lines + 2) * plainFont.getHeight();
            graphics.drawString("help@support.example", FantasticFour.centerX, y, 17);
            y += plainFont.getHeight() << 1;
            graphics.drawString(FantasticFour.versionText, FantasticFour.centerX, y, 17);
            y += plainFont.getHeight();
            scrollOffset += 2;
            // Screen 4 ends once the text plus its four spacing rows has passed the window, then
            // screen 5 shows the credits.
            if(scrollOffset >= (lines + 4) * plainFont.getHeight() + (FantasticFour.screenHeight - 48)) {
               setScreen(5, 0);
            }
         } else {
            lines = 0;

            while(lines < creditLines.length) {
               graphics.drawString(creditLines[lines], FantasticFour.centerX, y, 17);
               y += plainFont.getHeight();
               ++lines;
            }

            scrollOffset += 2;
            // The credits finish when every line has scrolled past the window. The main menu then
            // opens with item 3 selected.
            if(scrollOffset >= creditLines.length * plainFont.getHeight() + (FantasticFour.screenHeight - 122)) {
               setScreen(1, 3);
            }
         }

         // The clip is restored so later drawing such as the unlock notice is not cut off.
         graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
         break;
      case 10:
         drawBackground();
         graphics.drawImage(FantasticFour.loadedImages[0], FantasticFour.centerX, 6, 17);
         // Level number indexes levelIds, which has 14 entries, so 0 to 13. Its value picks the
         // level text from 64. Through levelHeroes it also picks the band color and a line from 46.
         // levelHeroes values must stay 0 to 3 to index accentColors.
         drawBand(78, accentColors[levelHeroes[levelIds[Level.levelNumber]]]);
         graphics.setColor(16777215);
         // Only the first two wrapped lines of the level text are drawn.
         drawWrappedText(FantasticFour.textStrings[64 + levelIds[Level.levelNumber]], plainFont, 5, 85, FantasticFour.screenWidth - 10, 2, 0, plainFont.getHeight(), 1);
         graphics.drawString(FantasticFour.textStrings[45], FantasticFour.centerX, 140, 17);
         graphics.drawString(FantasticFour.textStrings[46 + levelHeroes[levelIds[Level.levelNumber]]], FantasticFour.centerX, 155, 17);
         break;
      case 11:
         drawScrollList(12);
         break;
      case 12:
         drawScrollList(50);
         break;
      case 15:
         renderTitle();
         break;
      case 16:
         drawBackground();
         // Two white boxes, one for the score row and one for the lives row. Labels end at centerX
         // - 2 using anchor 24 and values start at centerX + 2 using anchor 20.
         drawSlot(6, FantasticFour.screenWidth - 36);
         drawSlot(34, FantasticFour.screenWidth - 36);
         graphics.setColor(0);
         graphics.setFont(boldFont);
         graphics.drawString(FantasticFour.textStrings[37], FantasticFour.centerX - 2, 11, 24);
         graphics.drawString(FantasticFour.textStrings[38], FantasticFour.centerX - 2, 39, 24);
         graphics.setColor(16711680);
         // the value being changed blinks
         if(tallyStep != 5 && tallyStep != 8 || (frame & 2) != 0) {
            graphics.drawString("" + score, FantasticFour.centerX + 2, 11, 20);
         }

         // Steps 1 and 9 change lives.
         if(tallyStep != 1 && tallyStep != 9 || (frame & 2) != 0) {
            graphics.drawString("" + lives, FantasticFour.centerX + 2, 39, 20);
         }

         graphics.setColor(16777215);
         graphics.setFont(plainFont);
         // Steps 7 to 9 show a different footer text.
         if(tallyStep != 7 && tallyStep != 8 && tallyStep != 9) {
            drawWrappedText(FantasticFour.textStrings[61], plainFont, 5, 165, FantasticFour.screenWidth - 10, 2, 0, plainFont.getHeight(), 1);
         } else {
            drawWrappedText(FantasticFour.textStrings[62], plainFont, 5, 165, FantasticFour.screenWidth - 10, 2, 0, plainFont.getHeight(), 1);
         }

         // Maps the tally step to its caption index. Steps that share a change, such as 4 and 5,
         // share a caption, and -1 draws no band.
         int textIndex = -1;
         switch(tallyStep) {
         case 1:
            textIndex = 59;
            break;
         case 2:
            textIndex = 56;
            break;
         case 3:
            textIndex = 54;
            break;
         case 4:
         case 5:
            textIndex = 55;
            break;
         case 6:
         case 7:
            textIndex = 57;
            break;
         case 8:
            textIndex = 58;
            break;
         case 9:
         case 10:
            textIndex = 60;
            break;
         case 11:
            textIndex = 63;
         }

         if(textIndex != -1) {
            drawBand(61, accentColors[levelHeroes[levelIds[Level.levelNumber]]]);
            graphics.setColor(16777215);
            graphics.setFont(plainFont);
            drawWrappedText(FantasticFour.textStrings[textIndex], smallFont, 5, 70, FantasticFour.screenWidth - 10, 2, 0, smallFont.getHeight(), 1);
         }

         graphics.setColor(0);
         // A black disc behind the quartered image, 60 pixels wide from centerX - 28 and y 102.
         graphics.fillArc(FantasticFour.centerX - 28, 102, 60, 60, 0, 360);
         // one quarter of the image per piece
         if(tallyStep != 2 && tallyStep != 6 || (frame & 2) != 0) {
            // The image is centered on (centerX, 130) and drawn once per quarter through a clip:
            // top left, top right, bottom left, bottom right. Pieces 1 to 4 reveal the quarters in
            // that order. Steps 2 and 6 blink it while pieces changes.
            graphics.setClip(0, 0, FantasticFour.centerX, 130);
            if(pieces >= 1) {
               graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, 3);
            }

            graphics.setClip(FantasticFour.centerX, 0, FantasticFour.centerX, 130);
            if(pieces >= 2) {
               graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, 3);
            }

            graphics.setClip(0, 130, FantasticFour.centerX, 130);
            if(pieces >= 3) {
               graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, 3);
            }

            graphics.setClip(FantasticFour.centerX, 130, FantasticFour.centerX, 130);
            if(pieces >= 4) {
               graphics.drawImage(FantasticFour.loadedImages[2], FantasticFour.centerX, 130, 3);
            }

            graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
            if(pieces >= 1) {
               graphics.setColor(0);
               // Thin lines through the disc's middle separate the quarters once any piece is
               // shown.
               graphics.drawRect(FantasticFour.centerX - 28, 130, 56, 1);
               graphics.drawRect(FantasticFour.centerX, 102, 1, 56);
            }
         }
         break;
      case 18:
         drawHeader(false);
         graphics.setColor(16777215);
         graphics.setFont(plainFont);
         drawWrappedText(FantasticFour.textStrings[40], smallFont, 5, 70, FantasticFour.screenWidth - 10, 2, 0, smallFont.getHeight(), 1);
         break;
      case 19:
         drawHeader(false);
         int color = 12632319;
         drawShadowedString(FantasticFour.textStrings[35], 20, 80, color, 20);
         // The high score is shown six digits wide and right-aligned 20 pixels from the edge.
         drawPaddedNumber(FantasticFour.savedSettings[2], 6, FantasticFour.screenWidth - 20, 80, color, 24);
         break;
      case 20:
         drawHeader(true);
         graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
         graphics.setFont(plainFont);
         graphics.setColor(16777215);
         graphics.drawString(FantasticFour.textStrings[211], FantasticFour.centerX, 80, 17);
         graphics.drawString(FantasticFour.textStrings[212], FantasticFour.centerX, 95, 17);
         break;
      case 21:
         drawScrollList(205);
         break;
      case 22:
         drawScrollList(215);
         break;
      default:
         drawHeader(false);
         drawMenuItems();
      }

      // On the main menu, a line of text at the bottom marks that something has been unlocked.
      if(screenState == 1 && FantasticFour.unlockFlags != 0) {
         graphics.setFont(smallFont);
         graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
         graphics.setColor(16777215);
         graphics.drawString(FantasticFour.textStrings[30], FantasticFour.centerX, FantasticFour.screenHeight - smallFont.getHeight(), 17);
      }

   }

   /**
    * Pads by prefixing ten zeros and keeping the last digits characters. For example, 4321 with 6
    * digits becomes "0000000000004321" and then "004321". A value longer than digits keeps only
    * its last digits, so 1234567 shows as "234567".
    */
   static final void drawPaddedNumber(int value, int digits, int x, int y, int color, int anchor) {
      String padded = "0000000000" + value;
      drawShadowedString(padded.substring(padded.length() - digits), x, y, color, anchor);
   }

   /**
    * Leaves boldFont selected on graphics after drawing.
    */
   static final void drawShadowedString(String text, int x, int y, int color, int anchor) {
      graphics.setFont(boldFont);
      graphics.setColor(0);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Draws a band that is 40 + lineSpacing pixels tall: a 3-pixel black edge, the colored body,
    * and another 3-pixel black edge. For example, at y 78 outside screen 16 the body covers rows
    * 81 to 124 and the bottom edge rows 125 to 127.
    */
   static final void drawBand(int y, int color) {
      if(screenState == 16) {
         lineSpacing = 0;
      } else {
         lineSpacing = 10;
      }

      graphics.setColor(color);
      graphics.fillRect(0, y + 3, FantasticFour.screenWidth, 34 + lineSpacing);
      graphics.setColor(0);
      graphics.fillRect(0, y, FantasticFour.screenWidth, 3);
      graphics.fillRect(0, y + 37 + lineSpacing, FantasticFour.screenWidth, 3);
   }

   /**
    * A 24-pixel black box of the given width centered on centerX, with a white inner box inset by
    * 2 pixels.
    */
   static final void drawSlot(int y, int width) {
      graphics.setColor(0);
      graphics.fillRect(FantasticFour.centerX - (width >> 1), y, width, 24);
      graphics.setColor(16777215);
      graphics.fillRect(FantasticFour.centerX - (width >> 1) + 2, y + 2, width - 4, 20);
   }

   /**
    * Switches screens at once. It empties the menu, resets the heading, startY and scroll, sets
    * the timer to -4 so items fade in and input waits four ticks, then builds the new screen's
    * items and soft keys.
    */
   static final void setScreen(int screen, int initialSelection) {
      clearMenu();
      screenState = screen;
      selection = initialSelection;
      startY = 54;
      headerIndex = -1;
      transitionTimer = -4;
      FantasticFour.canvas.setSoftKeys("", "", 0);
      resetScroll();
      switch(screenState) {
      case 0:
         addMenuItem(FantasticFour.languageNames[0]);
         addMenuItem(FantasticFour.languageNames[1]);
         addMenuItem(FantasticFour.languageNames[2]);
         addMenuItem(FantasticFour.languageNames[3]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.selectLabels[0], FantasticFour.exitLabels[0], -1);
         break;
      case 1:
         addMenuItem(FantasticFour.textStrings[27]);
         addMenuItem(FantasticFour.textStrings[3]);
         addMenuItem(FantasticFour.textStrings[5]);
         addMenuItem(FantasticFour.textStrings[6]);
         addMenuItem(FantasticFour.textStrings[9]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], "", -1);
         break;
      case 2:
         addMenuItem(FantasticFour.textStrings[10]);
         addMenuItem(FantasticFour.textStrings[31]);
         addMenuItem(FantasticFour.textStrings[36]);
         // The fourth item, which opens the reset screen 17, is added only before play has
         // started. In-game the menu keeps three items.
         if(!FantasticFour.ready) {
            addMenuItem(FantasticFour.textStrings[39]);
         }

         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 3:
         addMenuItem(FantasticFour.textStrings[24]);
         addMenuItem(FantasticFour.textStrings[25]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 4:
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[7], FantasticFour.textStrings[8], -1);
         break;
      case 5:
         FantasticFour.canvas.setSoftKeys("", FantasticFour.textStrings[8], -1);
         break;
      case 6:
         addMenuItem(FantasticFour.textStrings[7]);
         addMenuItem(FantasticFour.textStrings[5]);
         addMenuItem(FantasticFour.textStrings[3]);
         addMenuItem(FantasticFour.textStrings[13]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 7:
         addMenuItem(FantasticFour.textStrings[15]);
         addMenuItem(FantasticFour.textStrings[16]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 8:
         addMenuItem(FantasticFour.textStrings[32]);
         addMenuItem(FantasticFour.textStrings[33]);
         addMenuItem(FantasticFour.textStrings[34]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 9:
         headerIndex = 21;
         addMenuItem(FantasticFour.textStrings[22]);
         addMenuItem(FantasticFour.textStrings[23]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 10:
         FantasticFour.canvas.setSoftKeys("", "", -1);
         stateTimer = 0;
         break;
      case 11:
      case 12:
         FantasticFour.canvas.setSoftKeys("", FantasticFour.textStrings[8], -1);
         break;
      case 13:
         headerIndex = 21;
         addMenuItem(FantasticFour.textStrings[22]);
         addMenuItem(FantasticFour.textStrings[23]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 14:
         addMenuItem(FantasticFour.textStrings[28]);
         addMenuItem(FantasticFour.textStrings[2]);
         // The level entry item appears only when unlockFlags bit 0 is set. Screen 14 reaches
         // selection 2 only then.
         if((FantasticFour.unlockFlags & 1) != 0) {
            addMenuItem(FantasticFour.textStrings[29]);
         }

         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 15:
         // Loaded images are released before the logo loads. The load catches any exception, and
         // renderTitle skips the logo if it is null.
         FantasticFour.clearLoadedImages();
         FantasticFour.loadedImages = null;

         try {
            FantasticFour.logoImages[0] = Image.createImage("/mformalogo.png");
            return;
         } catch (Exception e) {
            return;
         }
      case 16:
         FantasticFour.canvas.setSoftKeys("", "", -1);
         tallyStep = 0;
         // Choosing the first step here means update's tally step 0 branch is not reached from
         // this entry.
         if(Level.transitionType == 1) {
            tallyStep = 4;
         } else {
            tallyStep = 1;
         }

         stateTimer = 0;
         break;
      case 17:
         headerIndex = 39;
         addMenuItem(FantasticFour.textStrings[22]);
         addMenuItem(FantasticFour.textStrings[23]);
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[0], FantasticFour.textStrings[8], -1);
         break;
      case 18:
         FantasticFour.canvas.setSoftKeys("", FantasticFour.textStrings[8], -1);
         break;
      case 19:
         FantasticFour.canvas.setSoftKeys("", FantasticFour.textStrings[8], -1);
         break;
      case 20:
         FantasticFour.canvas.setSoftKeys("", FantasticFour.textStrings[8], -1);
         break;
      case 21:
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[7], "", -1);
         break;
      case 22:
         FantasticFour.canvas.setSoftKeys(FantasticFour.textStrings[7], FantasticFour.textStrings[8], -1);
      }

   }

   static final void renderTitle() {
      int y = FantasticFour.centerY + 5;
      graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
      if(FantasticFour.logoImages[0] != null) {
         graphics.drawImage(FantasticFour.logoImages[0], FantasticFour.centerX, FantasticFour.centerY - 60, 17);
      }

      graphics.setColor(16777215);
      graphics.setFont(FantasticFour.smallFont);
      graphics.drawString(FantasticFour.copyrightText, FantasticFour.centerX, FantasticFour.centerY - 80, 17);
      graphics.drawString(FantasticFour.websiteUrl, FantasticFour.centerX, FantasticFour.centerY + 80, 17);
      if(FantasticFour.textStrings[206] != null) {
         graphics.drawString(FantasticFour.textStrings[206], FantasticFour.centerX, y, 17);
         y += FantasticFour.smallFont.getHeight();
         graphics.drawString(FantasticFour.textStrings[207], FantasticFour.centerX, y, 17);
         y += FantasticFour.smallFont.getHeight();
         graphics.drawString(FantasticFour.textStrings[208], FantasticFour.centerX, y, 17);
      }

   }

   /**
    * Only records the target. update counts the timer to 4 before calling setScreen with target
    * and arg.
    */
   static final void setTransition(int target, int arg) {
      transitionTimer = 1;
      transitionTarget = target;
      transitionArg = arg;
   }

   static final void clearMenu() {
      menuItems = new String[7];
      itemCount = 0;
   }

   static final void addMenuItem(String text) {
      // Labels beyond the seventh are ignored, matching the array size made by clearMenu.
      if(itemCount != 7) {
         menuItems[itemCount] = text;
         menuItemWidths[itemCount] = 0;

         for(int index = 0; index < text.length(); ++index) {
            // Widths come from smallFont, the font drawMenuItems draws with, so the fade bars
            // match the text.
            menuItemWidths[itemCount] += smallFont.charWidth(text.charAt(index));
         }

         ++itemCount;
      }
   }

   static final void resetScroll() {
      scrollOffset = 0;
      scrollMax = 0;
   }

   /**
    * Moves by three quarters of a page per key press, so some text carries over. For example, a
    * page of 200 moves by 150. The result is clamped to 0 to scrollMax, and a negative scrollMax,
    * meaning content shorter than the page, is raised to 0 first.
    */
   static final void scroll(int pageHeight) {
      int step = pageHeight - (pageHeight >> 2);
      if(scrollMax < 0) {
         scrollMax = 0;
      }

      if((FantasticFour.keyState & 4) != 0) {
         scrollOffset -= step;
      }

      if((FantasticFour.keyState & 8) != 0) {
         scrollOffset += step;
      }

      if(scrollOffset < 0) {
         scrollOffset = 0;
      }

      if(scrollOffset >= scrollMax) {
         scrollOffset = scrollMax;
      }

   }

   static final void drawBackground() {
      graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
      graphics.setColor(2173790);
      // The bottom 14 pixels get a second color as a footer strip.
      graphics.fillRect(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight - 14);
      graphics.setColor(856358);
      graphics.fillRect(0, FantasticFour.screenHeight - 14, FantasticFour.screenWidth, 14);
   }

   static final void drawLogoBackground() {
      drawBackground();
      // Checks for null because screen 15 clears loadedImages, unlike drawHeader which draws image
      // 0 unchecked.
      if(FantasticFour.loadedImages != null && FantasticFour.loadedImages[0] != null) {
         graphics.drawImage(FantasticFour.loadedImages[0], FantasticFour.centerX, 6, 17);
      }

   }

   static final void drawHeader(boolean decorated) {
      drawBackground();
      graphics.drawImage(FantasticFour.loadedImages[0], FantasticFour.centerX, 6, 17);
      // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so image 1 sits in the lower left corner.
      graphics.drawImage(FantasticFour.loadedImages[1], 0, FantasticFour.screenHeight, 36);
   }

   /**
    * Returns the y for the next row, 24 pixels lower when a heading is drawn and unchanged
    * otherwise.
    */
   static final int drawHeaderLabel(int y) {
      if(headerIndex == -1) {
         return y;
      } else {
         graphics.setFont(boldFont);
         graphics.setColor(9284584);
         graphics.drawString(FantasticFour.textStrings[headerIndex], FantasticFour.centerX, y, 17);
         y += 24;
         return y;
      }
   }

   static final void drawMenuItems() {
      int y = startY;
      int fadeStep;
      // The fade uses the timer's magnitude. 0 draws text, 1 draws three bars per item, 2 draws
      // one bar, and 3 or 4 draw nothing. So items vanish during the 1 to 4 countdown and reappear
      // over -4 to 0.
      if((fadeStep = transitionTimer) < 0) {
         fadeStep = -fadeStep;
      }

      y = drawHeaderLabel(y);
      graphics.setFont(smallFont);

      for(int index = 0; index < itemCount; ++index) {
         int itemWidth;
         if(index == selection) {
            // pulse the selected item
            if((frame & 8) == 0) {
               graphics.setColor(paletteColors[frame & 7]);
            } else {
               graphics.setColor(paletteColors[7 - (frame & 7)]);
            }
         } else {
            graphics.setColor(8421504);
         }

         itemWidth = menuItemWidths[index];
         if(fadeStep == 0) {
            graphics.drawString(menuItems[index], FantasticFour.centerX, y, 17);
         } else if(fadeStep == 1) {
            graphics.fillRect(FantasticFour.centerX - (itemWidth >> 1), y + 3, itemWidth, 1);
            graphics.fillRect(FantasticFour.centerX - (itemWidth >> 1), y + 6, itemWidth, 1);
            graphics.fillRect(FantasticFour.centerX - (itemWidth >> 1), y + 9, itemWidth, 1);
         } else if(fadeStep == 2) {
            graphics.fillRect(FantasticFour.centerX - (itemWidth >> 1), y + 6, itemWidth, 1);
         }

         // Each item takes a 16-pixel row.
         y += 16;
      }

   }

   /**
    * Draws wrapped text in a window screenHeight - 122 tall starting at y 48, with a scroll bar.
    * It also sets scrollMax from the line count, which scroll depends on.
    */
   static final void drawScrollList(int textIndex) {
      int viewHeight = FantasticFour.screenHeight - 122;
      int lineHeight = smallFont.getHeight();
      drawHeader(true);
      drawHeaderLabel(startY);
      graphics.setColor(16777215);
      graphics.setClip(0, 48, FantasticFour.screenWidth, viewHeight);
      // Text is placed 48 - scrollOffset down. The lines above the window are skipped without
      // drawing but still advance y, and at most viewHeight / lineHeight + 2 lines are drawn to
      // cover partly visible rows. The returned count covers the whole text.
      int lineCount = drawWrappedText(FantasticFour.textStrings[textIndex], smallFont, 5, 48 - scrollOffset, FantasticFour.screenWidth - 20, viewHeight / lineHeight + 2, scrollOffset / lineHeight, lineHeight, 1);
      // Content height counts one extra line. For example, 39 lines of 10 pixels in a 200-pixel
      // view give scrollMax 400 - 200 = 200.
      scrollMax = (lineCount + 1) * smallFont.getHeight() - viewHeight;
      int thumbHeight;
      // The thumb is sized by view height over content height. In the same example 200 * 200 / 10
      // / 40 = 100 pixels, capped at the full view.
      if((thumbHeight = viewHeight * viewHeight / smallFont.getHeight() / (lineCount + 1)) > viewHeight) {
         thumbHeight = viewHeight;
      }

      graphics.setClip(0, 0, FantasticFour.screenWidth, FantasticFour.screenHeight);
      graphics.setColor(410501);
      graphics.drawRect(FantasticFour.screenWidth - 8, 48, 6, viewHeight);
      // At offset 100 of 200 the thumb top is 48 + 100 * 200 / 400 = 98. It is drawn 2 pixels
      // lower and 4 shorter so it sits inside the track.
      int thumbY = 48 + scrollOffset * viewHeight / ((lineCount + 1) * smallFont.getHeight());
      graphics.setColor(5470384);
      graphics.fillRect(FantasticFour.screenWidth - 6, thumbY + 2, 3, thumbHeight - 4);
   }

   // Word-wraps text into the given width; a backslash forces a line break. Returns the number of lines.
   static final int drawWrappedText(String text, Font font, int x, int y, int width, int maxLines, int skipLines, int lineHeight, int align) {
      // centerX is the middle of the box and is used for centered alignment. Only align values
      // below 3 draw, and higher values only count lines.
      int centerX = x + (width >> 1);
      int lineY = y;
      int lineCount = 0;
      byte[] widths;
      // Bold is also checked to pick the matching cached table.
      if(font.getSize() == Font.SIZE_SMALL) {
         if(font.isBold()) {
            widths = smallBoldFontWidths;
         } else {
            widths = smallFontWidths;
         }
      } else if(font.isBold()) {
         widths = boldFontWidths;
      } else {
         widths = plainFontWidths;
      }

      graphics.setFont(font);
      // One 'A' width is kept as a margin, so lines stay narrower than the box.
      int maxWidth = width - font.charWidth('A');

      while(text.length() > 0) {
         int indent = 0;
         // Align 4 and 5 narrow lines that start within 31 pixels of the top by 24 pixels, and
         // shift centered text right by half of that.
         if((align == 4 || align == 5) && lineY - y < 31) {
            indent = 24;
         }

         int lineWidth = 0;
         int end = 0;
         int length = text.length();

         // Adds character widths until the limit is reached, the text ends or a backslash appears.
         // The character that crosses the limit is still counted, so the scan may end one past the
         // fit point.
         for(; lineWidth < maxWidth - indent && end < length && text.charAt(end) != '\\'; ++end) {
            char ch;
            if((ch = text.charAt(end)) > 255) {
               lineWidth += widths[77];
            } else {
               lineWidth += widths[ch];
            }
         }

         int indentOffset = indent >> 1;
         // All the remaining text fits, so it is drawn whole and counted as the final line.
         if(end == length) {
            if(skipLines == 0 && align < 3) {
               switch(align) {
               case 0:
                  graphics.drawString(text, x, lineY, 20);
                  break;
               case 1:
               case 4:
                  graphics.drawString(text, centerX + indentOffset, lineY, 17);
                  break;
               case 2:
                  graphics.drawString(text, x + maxWidth, lineY, 24);
                  break;
               default:
                  break;
               }
            }

            ++lineCount;
            return lineCount;
         }

         // step back to the last space or line break
         while(end > 0) {
            char ch;
            if((ch = text.charAt(end)) == ' ' || ch == '\\') {
               break;
            }

            --end;
         }

         // Lines before the scroll position are skipped but still counted and still move lineY.
         // Only lines after that use up maxLines.
         if(skipLines > 0) {
            --skipLines;
         } else if(end != 0 && align < 3 && maxLines > 0) {
            --maxLines;
            switch(align) {
            case 0:
               graphics.drawString(text.substring(0, end), x, lineY, 20);
               break;
            case 1:
            case 4:
               graphics.drawString(text.substring(0, end), centerX + indentOffset, lineY, 17);
               break;
            case 2:
               graphics.drawString(text.substring(0, end), x + maxWidth, lineY, 24);
               break;
            default:
               break;
            }
         }

         lineY += lineHeight;
         // substring(end + 1) drops the space or backslash that ended the line.
         text = text.substring(end + 1);
         ++lineCount;
      }

      return lineCount;
   }
}
