/*
 * Runs a full-screen game loop on its own thread that updates and paints one current screen at a
 * time, turns key events into a shared bit set, and draws soft key labels. setScreen installs the
 * first screen at once and queues later ones, which the loop swaps in only after a frame's update
 * and paint are done. Each frame clamps the elapsed time and calls update. When the screen paints
 * continuously or a repaint was asked for, it repaints and waits for paint before sleeping out the
 * rest of the frame interval. paint draws only when the loop or show asked for it; other paint
 * calls just ask for a repaint next frame. setMidlet stops the loop, after which the statics are
 * cleared and the MIDlet is told it is destroyed.
 */
package engine;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class EngineCanvas extends GameCanvas implements Runnable {

  /**
   * Screen queued by setScreen while another is current; run swaps it in between frames.
   */
  private TextRenderer nextScreen = null;
  /**
   * The screen run updates and paint draws; null until setScreen is called and again after run
   * ends.
   */
  public static TextRenderer currentScreen = null;
  public static EngineCanvas instance = null;
  public static Display display = null;
  public static Thread gameThread = null;
  /**
   * Set true by run and false by setMidlet; the loop and run's wait for paint both stop once it is
   * false.
   */
  public static boolean running = false;
  /**
   * Labels recorded by addCommand; paint draws each one that is not null.
   */
  private static String softkeyLeft = null, softkeyRight = null;
  // Low bits follow GameCanvas key states; bits 13-15 hold the soft and clear keys,
  // bits 16-27 the keys 1-9, 0, # and *.
  public static int keyStates = 0;
  /**
   * Clears bits 8-12 and keeps every other bit.
   */
  public static int stateMask = 0xFFFFE0FF;
  /**
   * Start of the current one-second window in which paint counts its calls in frameCount.
   */
  private long frameCountStart = 0L;
  private int frameCount = 0;
  /**
   * True while paint is drawing; a paint call arriving then returns at once.
   */
  private boolean painting = false;
  private boolean firstPaint = true;
  /**
   * Set just before run or show calls repaint, so paint knows the call was asked for and draws.
   */
  private boolean requestRepaint = false;
  /**
   * Set by run before repainting and cleared by every paint call, so run can wait until the paint
   * has been handled.
   */
  private boolean needsUpdate = false;
  /**
   * Set by requestRepaint or by a paint call that was not asked for; run turns it into a real
   * repaint on its next frame.
   */
  private boolean requestPaint = false;
  MIDlet midlet = null;

  /**
   * Creates the SoundManager instance whose class loadSound and playSound use to open resources,
   * clears the soft key labels and takes the canvas size as the starting screen size.
   */
  public EngineCanvas() {
    super(false);
    setFullScreenMode(true);
    new SoundManager();
    clearCommands();
    instance = this;
    TextRenderer.screenWidth = getWidth();
    TextRenderer.screenHeight = getHeight();
  }

  /**
   * Only the first screen is installed at once; after that the new screen waits in nextScreen, so
   * the swap happens between frames.
   */
  public final void setScreen(TextRenderer state) {
    if (currentScreen == null) {
      currentScreen = state;
      System.gc();
    } else {
      nextScreen = state;
    }
  }

  /**
   * currentScreen must already be set through setScreen, since it is read here. The game thread is
   * started only on the first call.
   */
  public final void show(Display disp) {
    display = disp;
    display.setCurrent(this);
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
    if (!currentScreen.continuousRepaint) {
      requestRepaint = true;
      repaint();
    }
  }

  /**
   * Splits text into lines no wider than maxWidth. Words are separated by spaces,
   * '¬' forces a line break and words wider than a line are cut.
   */
  public static final String[] wrapText(String text, int maxWidth, boolean lineBreak) {
    int lineStart = 0;
    int spacePos = 0;
    int width = 0;
    String word = null;
    StringBuffer line = new StringBuffer();
    Vector lines = new Vector();

    // Reserves room for three margins, the scroll bar and one pixel, e.g. margin 4 and scroll bar
    // 6 take 19 pixels off maxWidth.
    if (lineBreak) {
      maxWidth -= (3 * TextRenderer.margin + TextRenderer.scrollBarWidth + 1);
    }

    while (spacePos != -1) {
      int newlinePos = text.indexOf('¬', lineStart);
      spacePos = text.indexOf(' ', lineStart);

      // A '¬' before the next space wins. One at lineStart, index 0 included, is handled by the
      // lineStart == spacePos branch.
      if ((spacePos == -1) || ((newlinePos >= 0) && (newlinePos < spacePos))) {
        spacePos = newlinePos;
      }

      // -1 means no separator is left; continue returns to the loop test, which then exits and
      // leaves the tail to the code below.
      if (spacePos < 0) {
        continue;
      }

      // Two separators in a row: a space at lineStart is skipped, so runs of spaces collapse,
      // while a '¬' there adds the pending line, even if empty, and then an empty line.
      if (lineStart == spacePos) {
        if (text.indexOf(' ', lineStart) != lineStart) {
          if (text.indexOf('¬', lineStart) == lineStart) {
            lines.addElement(line.toString());
            line.setLength(0);
          }
          width = 0;
          lines.addElement("");
        }
        lineStart = spacePos + 1;
        continue;
      }

      word = text.substring(lineStart, spacePos);
      // The return value of drawString with a null Graphics serves as the word's width in pixels.
      int wordWidth = TextRenderer.drawString(null, word, 0, 0, 0);

      // A word that starts with '|' and begins a line is stored as a line of its own, and wrapping
      // goes on with the next word.
      if ((word.charAt(0) == '|') && (line.length() == 0)) {
        lines.addElement(word);
        lineStart = spacePos + 1;
      } else if (width + wordWidth < maxWidth) {
        line.append(word).append(' ');
        width += wordWidth + TextRenderer.spaceWidth;
        lineStart = spacePos + 1;
      } else {
        if (line.length() > 0) {
          if (line.charAt(line.length() - 1) == ' ') {
            line.deleteCharAt(line.length() - 1);
          }
          lines.addElement(line.toString());
          line.setLength(0);
        }
        // A word wider than a whole line is cut into pieces, each one a line. The first guess is
        // its share of maxWidth plus three characters, e.g. maxWidth 100, wordWidth 250, 20
        // characters: 100*100/250 = 40, 40*20/100 = 8, plus 3 gives 11. The inner loop then drops
        // one character at a time until the piece fits.
        while (wordWidth > maxWidth) {
          int charCount = maxWidth * 100 / wordWidth * word.length() / 100 + 3;
          int tempWidth = wordWidth;
          String tempWord = "";
          while (tempWidth > maxWidth) {
            // The cut always leaves at least one character for the remainder.
            if (charCount > word.length() - 1) {
              charCount = word.length() - 1;
            }
            tempWord = word.substring(0, charCount);
            tempWidth = TextRenderer.drawString(null, tempWord, 0, 0, 0);
            if (tempWidth > maxWidth) {
              charCount--;
            }
          }
          lines.addElement(tempWord);
          word = word.substring(charCount);
          wordWidth = TextRenderer.drawString(null, word, 0, 0, 0);
        }
        line.append(word).append(' ');
        // The rest of the cut word opens the new line, so width restarts from it.
        width = wordWidth + TextRenderer.spaceWidth;
        lineStart = spacePos + 1;
      }
      // When the separator was a '¬', the line ends right after this word.
      if (spacePos == newlinePos) {
        if (line.length() > 0) {
          if (line.charAt(line.length() - 1) == ' ') {
            line.deleteCharAt(line.length() - 1);
          }
          lines.addElement(line.toString());
          line.setLength(0);
        }
        width = 0;
        lineStart = spacePos + 1;
      }
    }

    // Text after the last separator; the fit test here uses <= rather than the loop's <, and no
    // trailing space is added.
    if (lineStart != text.length()) {
      word = text.substring(lineStart, text.length());
      int wordWidth = TextRenderer.drawString(null, word, 0, 0, 0);

      if (width + wordWidth <= maxWidth) {
        line.append(word);
        if ((line.length() > 0) && (line.charAt(line.length() - 1) == ' ')) {
          line.deleteCharAt(line.length() - 1);
        }
        lines.addElement(line.toString());
      } else {
        if (line.length() > 0) {
          if (line.charAt(line.length() - 1) == ' ') {
            line.deleteCharAt(line.length() - 1);
          }
          lines.addElement(line.toString());
        }
        while (wordWidth > maxWidth) {
          int charCount = maxWidth * 100 / wordWidth * word.length() / 100 + 3;
          int tempWidth = wordWidth;
          String tempWord = "";
          while (tempWidth > maxWidth) {
            if (charCount > word.length() - 1) {
              charCount = word.length() - 1;
            }
            tempWord = word.substring(0, charCount);
            tempWidth = TextRenderer.drawString(null, tempWord, 0, 0, 0);
            if (tempWidth > maxWidth) {
              charCount--;
            }
          }
          lines.addElement(tempWord);
          word = word.substring(charCount);
          wordWidth = TextRenderer.drawString(null, word, 0, 0, 0);
        }
        lines.addElement(word);
      }
    } else if (line.length() > 0) {
      if (line.charAt(line.length() - 1) == ' ') {
        line.deleteCharAt(line.length() - 1);
      }
      lines.addElement(line.toString());
    }

    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Sets keyStates bits for the key and passes direction or game bits plus the raw code to the
   * screen's handleKey. Keys with an UP, DOWN, LEFT, RIGHT or FIRE action go by that action; soft,
   * select and clear keys, and keys with no action or a GAME_A-D action, go by raw code. Any throw
   * is logged and swallowed.
   */
  public final void keyPressed(int key) {
    try {
      boolean handled = false;

      // -6 and -7 are the soft keys, -5 the select key, -8 the clear key
      if ((key != -6) && (key != -7) && (key != -5) && (key != -8)) {
        int action = 0;
        try {
          // getGameAction throws IllegalArgumentException for a code that is not a valid key;
          // action then stays 0 and the raw-code switch handles the key.
          action = getGameAction(key);
        } catch (IllegalArgumentException e) {
        }

        if ((action != 0) && (action != Canvas.GAME_A) && (action != Canvas.GAME_B) &&
            (action != Canvas.GAME_C) && (action != Canvas.GAME_D)) {
          handled = true;
          switch (action) {
            case Canvas.UP:
              // A digit key that maps to the action also sets its own digit bit, e.g. 2 sets
              // 0x20000 beside UP_PRESSED, so keyReleased clears the same pair.
              if (key == Canvas.KEY_NUM2) {
                keyStates |= 0x20002;
              } else {
                keyStates |= UP_PRESSED;
              }
              currentScreen.handleKey(UP_PRESSED, key);
              break;
            case Canvas.LEFT:
              if (key == Canvas.KEY_NUM4) {
                keyStates |= 0x80004;
              } else {
                keyStates |= LEFT_PRESSED;
              }
              currentScreen.handleKey(LEFT_PRESSED, key);
              break;
            case Canvas.RIGHT:
              if (key == Canvas.KEY_NUM6) {
                keyStates |= 0x200020;
              } else {
                keyStates |= RIGHT_PRESSED;
              }
              currentScreen.handleKey(RIGHT_PRESSED, key);
              break;
            case Canvas.DOWN:
              if (key == Canvas.KEY_NUM8) {
                keyStates |= 0x800040;
              } else {
                keyStates |= DOWN_PRESSED;
              }
              currentScreen.handleKey(DOWN_PRESSED, key);
              break;
            case Canvas.FIRE:
              if (key == Canvas.KEY_NUM5) {
                keyStates |= 0x100100;
              } else {
                keyStates |= FIRE_PRESSED;
              }
              currentScreen.handleKey(FIRE_PRESSED, key);
              break;
            default:
              break;
          }
        }
      }

      if (!handled) {
        // Each digit, # and * sets its bit from 16 upward plus the direction or game bits it
        // stands for, e.g. 1 sets 0x10000 with UP and LEFT, 9 sets 0x1000000 with RIGHT and DOWN;
        // the screen gets only the direction or game bits.
        switch (key) {
          case -8:
            keyStates |= 0x8000;
            currentScreen.handleKey(0x8000, key);
            break;
          case -7:
            keyStates |= 0x4000;
            currentScreen.handleKey(0x4000, key);
            break;
          case -6:
            keyStates |= 0x2000;
            currentScreen.handleKey(0x2000, key);
            break;
          // Select counts as FIRE only, with no digit bit.
          case -5:
            keyStates |= FIRE_PRESSED;
            currentScreen.handleKey(FIRE_PRESSED, key);
            break;
          case Canvas.KEY_POUND:
            keyStates |= 0x4000800;
            currentScreen.handleKey(GAME_C_PRESSED, key);
            break;
          case Canvas.KEY_STAR:
            keyStates |= 0x8000200;
            currentScreen.handleKey(GAME_A_PRESSED, key);
            break;
          case Canvas.KEY_NUM0:
            keyStates |= 0x2000400;
            currentScreen.handleKey(GAME_B_PRESSED, key);
            break;
          case Canvas.KEY_NUM1:
            keyStates |= 0x10006;
            currentScreen.handleKey(UP_PRESSED | LEFT_PRESSED, key);
            break;
          case Canvas.KEY_NUM2:
            keyStates |= 0x20002;
            currentScreen.handleKey(UP_PRESSED, key);
            break;
          case Canvas.KEY_NUM3:
            keyStates |= 0x40022;
            currentScreen.handleKey(UP_PRESSED | RIGHT_PRESSED, key);
            break;
          case Canvas.KEY_NUM4:
            keyStates |= 0x80004;
            currentScreen.handleKey(LEFT_PRESSED, key);
            break;
          case Canvas.KEY_NUM5:
            keyStates |= 0x100100;
            currentScreen.handleKey(FIRE_PRESSED, key);
            break;
          case Canvas.KEY_NUM6:
            keyStates |= 0x200020;
            currentScreen.handleKey(RIGHT_PRESSED, key);
            break;
          case Canvas.KEY_NUM7:
            keyStates |= 0x400044;
            currentScreen.handleKey(LEFT_PRESSED | DOWN_PRESSED, key);
            break;
          case Canvas.KEY_NUM8:
            keyStates |= 0x800040;
            currentScreen.handleKey(DOWN_PRESSED, key);
            break;
          case Canvas.KEY_NUM9:
            keyStates |= 0x1000060;
            currentScreen.handleKey(RIGHT_PRESSED | DOWN_PRESSED, key);
            break;
          default:
            // Any other key sets no bit but still reaches the screen, with 0 as its bits.
            currentScreen.handleKey(0, key);
            break;
        }
      }
    } catch (Throwable t) {
      ErrorLogger.logError("Error in BFManager.keyPressed()", t);
    }
  }

  /**
   * Clears the same bit group keyPressed set, chosen the same way, so releasing 2 drops both
   * 0x20000 and UP_PRESSED; the screen is not told.
   */
  public final void keyReleased(int key) {
    boolean handled = false;

    if ((key != -6) && (key != -7) && (key != -5) && (key != -8)) {
      int action = 0;
      try {
        action = getGameAction(key);
      } catch (IllegalArgumentException e) {
      }

      if ((action != 0) && (action != Canvas.GAME_A) && (action != Canvas.GAME_B) &&
          (action != Canvas.GAME_C) && (action != Canvas.GAME_D)) {
        handled = true;
        switch (action) {
          case Canvas.UP:
            if (key == Canvas.KEY_NUM2) {
              keyStates &= ~0x20002;
            } else {
              keyStates &= ~UP_PRESSED;
            }
            break;
          case Canvas.LEFT:
            if (key == Canvas.KEY_NUM4) {
              keyStates &= ~0x80004;
            } else {
              keyStates &= ~LEFT_PRESSED;
            }
            break;
          case Canvas.RIGHT:
            if (key == Canvas.KEY_NUM6) {
              keyStates &= ~0x200020;
            } else {
              keyStates &= ~RIGHT_PRESSED;
            }
            break;
          case Canvas.DOWN:
            if (key == Canvas.KEY_NUM8) {
              keyStates &= ~0x800040;
            } else {
              keyStates &= ~DOWN_PRESSED;
            }
            break;
          case Canvas.FIRE:
            if (key == Canvas.KEY_NUM5) {
              keyStates &= ~0x100100;
            } else {
              keyStates &= ~FIRE_PRESSED;
            }
            break;
          default:
            break;
        }
      }
    }

    if (!handled) {
      switch (key) {
        case -8:
          keyStates &= ~0x8000;
          break;
        case -7:
          keyStates &= ~0x4000;
          break;
        case -6:
          keyStates &= ~0x2000;
          break;
        case -5:
          keyStates &= ~FIRE_PRESSED;
          break;
        case Canvas.KEY_POUND:
          keyStates &= ~0x4000800;
          break;
        case Canvas.KEY_STAR:
          keyStates &= ~0x8000200;
          break;
        case Canvas.KEY_NUM0:
          keyStates &= ~0x2000400;
          break;
        case Canvas.KEY_NUM1:
          keyStates &= ~0x10006;
          break;
        case Canvas.KEY_NUM2:
          keyStates &= ~0x20002;
          break;
        case Canvas.KEY_NUM3:
          keyStates &= ~0x40022;
          break;
        case Canvas.KEY_NUM4:
          keyStates &= ~0x80004;
          break;
        case Canvas.KEY_NUM5:
          keyStates &= ~0x100100;
          break;
        case Canvas.KEY_NUM6:
          keyStates &= ~0x200020;
          break;
        case Canvas.KEY_NUM7:
          keyStates &= ~0x400044;
          break;
        case Canvas.KEY_NUM8:
          keyStates &= ~0x800040;
          break;
        case Canvas.KEY_NUM9:
          keyStates &= ~0x1000060;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Does not attach the command to the canvas: only the label of an OK command, for the left, or a
   * CANCEL command, for the right, is kept for paint, and a later command of the same type
   * replaces it.
   */
  public final void addCommand(Command cmd) {
    if (cmd.getCommandType() == Command.OK) {
      softkeyLeft = cmd.getLabel();
    } else if (cmd.getCommandType() == Command.CANCEL) {
      softkeyRight = cmd.getLabel();
    }
  }

  /**
   * Clears by type alone, so removing any OK command clears the left label whichever OK command
   * set it.
   */
  public final void removeCommand(Command cmd) {
    if (cmd.getCommandType() == Command.OK) {
      softkeyLeft = null;
    } else if (cmd.getCommandType() == Command.CANCEL) {
      softkeyRight = null;
    }
  }

  public static void clearCommands() {
    softkeyLeft = null;
    softkeyRight = null;
  }

  /**
   * Screen size is only raised to the canvas size here, never lowered.
   */
  public final void run() {
    try {
      if (TextRenderer.screenWidth < getWidth()) {
        TextRenderer.screenWidth = getWidth();
      }
      if (TextRenderer.screenHeight < getHeight()) {
        TextRenderer.screenHeight = getHeight();
      }
      running = true;

      while (running) {
        long currentTime = System.currentTimeMillis();
        // Time since the last frame plus 1 ms, clamped to maxFrameDelta when larger or when the
        // clock went back; e.g. last frame at 1000 and now 1040 gives 41, a 5000 ms gap with
        // maxFrameDelta 100 gives 100.
        long timeDelta = (int)(currentTime - TextRenderer.lastFrameTime + 1L);
        if ((timeDelta > currentScreen.maxFrameDelta) || (timeDelta < 0L)) {
          timeDelta = currentScreen.maxFrameDelta;
        }
        TextRenderer.lastFrameTime = currentTime;

        if (currentTime - frameCountStart > 1000L) {
          frameCount = 0;
          frameCountStart = currentTime;
        }

        // The returned state is not used; keyStates is kept by keyPressed and keyReleased.
        getKeyStates();
        currentScreen.update();

        // paint clears needsUpdate whether it draws or not, so the yield loop waits until this
        // repaint has been handled or running goes false.
        if (currentScreen.continuousRepaint || requestPaint) {
          requestPaint = false;
          requestRepaint = true;
          needsUpdate = true;
          repaint();
          serviceRepaints();

          while ((needsUpdate || painting) && running) {
            Thread.yield();
          }
        }

        // A queued screen is swapped in only here, after update and paint, and gets one repaint if
        // it does not paint continuously.
        if (nextScreen != null) {
          currentScreen = nextScreen;
          nextScreen = null;
          System.gc();

          if (!currentScreen.continuousRepaint) {
            requestRepaint = true;
            repaint();
          }
          Thread.yield();
        } else {
          // Sleeps out the rest of frameInterval, e.g. interval 50 with 12 ms spent sleeps 38; a
          // frame that overran only yields.
          long elapsedTime = System.currentTimeMillis() - currentTime;
          if (elapsedTime < currentScreen.frameInterval) {
            try {
              Thread.sleep(currentScreen.frameInterval - elapsedTime);
            } catch (InterruptedException e) {
            }
          } else {
            Thread.yield();
          }
        }

        currentScreen.elapsedTime += timeDelta;
      }

      // Reached after setMidlet clears running.
      nextScreen = null;
      currentScreen = null;
      instance = null;
      display = null;
      gameThread = null;

      if (midlet != null) {
        midlet.notifyDestroyed();
        midlet = null;
      }

      System.gc();
    } catch (Throwable t) {
      ErrorLogger.logError("Error in BFManager.run()", t);
    }
  }

  public final void paint(Graphics g) {
    try {
      // A paint call during drawing only releases run's wait.
      if (painting) {
        needsUpdate = false;
        return;
      }

      // A paint call not preceded by requestRepaint draws nothing: it refreshes the screen size
      // and sets requestPaint so run repaints next frame.
      if (!requestRepaint) {
        needsUpdate = false;

        if (TextRenderer.screenWidth < getWidth()) {
          TextRenderer.screenWidth = getWidth();
        }
        if (TextRenderer.screenHeight < getHeight()) {
          TextRenderer.screenHeight = getHeight();
        }
        requestPaint = true;
        return;
      }

      painting = true;
      requestRepaint = false;
      needsUpdate = false;

      // The first draw waits for a current screen and lets render errors reach the outer catch;
      // later render errors are swallowed so the soft keys are still drawn.
      if (!firstPaint) {
        try {
          currentScreen.render(g);
        } catch (Throwable t) {
        }
      } else if (currentScreen != null) {
        if (TextRenderer.screenWidth < getWidth()) {
          TextRenderer.screenWidth = getWidth();
        }
        if (TextRenderer.screenHeight < getHeight()) {
          TextRenderer.screenHeight = getHeight();
        }
        currentScreen.render(g);
        firstPaint = false;
      }

      if (softkeyLeft != null) {
        TextRenderer.drawString(g, softkeyLeft, TextRenderer.margin,
                     TextRenderer.screenHeight - TextRenderer.margin + TextRenderer.textOffsetY,
                     Graphics.BOTTOM | Graphics.LEFT);
      }
      if (softkeyRight != null) {
        TextRenderer.drawString(g, softkeyRight, TextRenderer.screenWidth - TextRenderer.margin,
                     TextRenderer.screenHeight - TextRenderer.margin + TextRenderer.textOffsetY,
                     Graphics.BOTTOM | Graphics.RIGHT);
      }
    } catch (Throwable t) {
      ErrorLogger.logError("Error in BFManager.paint()", t);
    }
    // These run after the catch, so a failed paint still clears painting and run's wait can end.
    frameCount++;
    painting = false;
  }

  public final void requestRepaint() {
    requestPaint = true;
  }

  /**
   * Zeroing keyStates keeps bits from keys held across hiding from staying set.
   */
  public final void showNotify() {
    keyStates = 0;
    if (currentScreen != null) {
      requestRepaint();
    }
  }

  public final void hideNotify() {
    keyStates = 0;
  }

  /**
   * Stops the game loop; when run exits it calls notifyDestroyed on this MIDlet.
   */
  public final void setMidlet(MIDlet mid) {
    midlet = mid;
    running = false;
  }
}
