package engine;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base class of every screen. EngineCanvas keeps the current one, runs update once a loop pass,
 * paints it with render and hands it each key press. The static part holds the screen size and
 * the text font that all screens share.
 */
public abstract class TextRenderer {

  public static int screenWidth = 0;
  public static int screenHeight = 0;
  public static int margin = 2;
  public static int scrollBarWidth = 4;
  public static long lastFrameTime = 0L;
  public static int textOffsetY = 0;
  /**
   * Static fields initialise in textual order, so font must stay above spaceWidth and lineHeight,
   * which read it at class load.
   */
  private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static int spaceWidth = font.charWidth(' ');
  public static int lineHeight = font.getHeight();

  public boolean continuousRepaint;
  // A loop pass that took longer than this, or a negative one, counts as this long.
  public int maxFrameDelta = 5000;
  // The loop sleeps so that a pass takes at least frameInterval ms.
  public int frameInterval = 50;
  // The sum of the pass times that the loop has run this screen for.
  public long elapsedTime = 0L;
  public int repaintInterval = 0;
  public int fontColor = 0xffffff;
  private long nextRepaintTime = 0L;

  public TextRenderer(boolean continuousRepaint) {
    this.continuousRepaint = continuousRepaint;
  }

  public abstract void update();

  public abstract void render(Graphics g);

  public abstract void handleKey(int statusBits, int keyCode);

  /**
   * Asks the engine for a frame, at most once every repaintInterval ms of elapsedTime.
   */
  public void repaint() {
    // With repaintInterval 0 every call asks. With 100 and elapsedTime 120, the next request waits
    // until elapsedTime reaches 220.
    if (elapsedTime >= nextRepaintTime) {
      nextRepaintTime = elapsedTime + repaintInterval;
      EngineCanvas.instance.requestRepaint();
    }
  }

  /**
   * Draws text in the text font and the current screen's font colour and returns its width. With
   * a null Graphics it only measures.
   */
  public static int drawString(Graphics g, String text, int x, int y, int anchor) {
    if (g != null) {
      g.setFont(font);
      // The colour comes from EngineCanvas.currentScreen, not from this screen, so currentScreen
      // must be set whenever g is not null.
      g.setColor(EngineCanvas.currentScreen.fontColor);
      g.drawString(text, x, y, anchor);
    }
    return font.stringWidth(text);
  }

  public final void drawText(Graphics g, String text, int x, int y, int anchor) {
    drawString(g, text, x, y, anchor);
  }

  /**
   * Draws lines from index first on, one under the other, inside the box from x, y of the given
   * width and height, as far as they fit. MelteRelCanvas passes scrollBar false; no scroll bar is
   * drawn.
   */
  public final void drawTextLines(Graphics g, String[] lines, int first, int x, int y, int width,
                                  int height, int anchor, boolean scrollBar) {
    int lineX = x + margin;
    if ((anchor & Graphics.HCENTER) != 0) {
      lineX = x + width / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      lineX = x + width - margin;
    }
    int lineY = y + margin;
    // A line is drawn only if its full height fits. With y 0, height 50, margin 2 and lineHeight
    // 12, lines start at 2, 14, 26 and 38, and a fifth would end at 62. A first at or past
    // lines.length draws nothing.
    for (int i = first; (i < lines.length) && (lineY + lineHeight <= y + height); i++) {
      // The vertical anchor bits are replaced by TOP. textOffsetY moves the text but not the fit
      // check above.
      drawString(g, lines[i], lineX, lineY + textOffsetY,
                 (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
      lineY += lineHeight;
    }
  }

  public final void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width,
                                    int height, int x, int y, int anchor) {
    g.drawRegion(img, srcX, srcY, width, height, Sprite.TRANS_NONE, x, y, anchor);
  }
}
