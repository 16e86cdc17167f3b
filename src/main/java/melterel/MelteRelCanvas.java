/*
 * Plays a timed logo animation from numbered PNG images, with a sound on one frame. It then shows
 * wrapped text above and below the logo, paging through it, and on a confirm key sends the portal
 * request, or shows failure text when the request is refused. The state field drives update,
 * render and handleKey together: 1 is the animation, 2 is the text with its commands, 3 follows a
 * successful request, and 4 is the failure screen. The setters wrap text to screenWidth as it is
 * when they are called.
 */
package melterel;

import engine.EngineCanvas;
import engine.ErrorLogger;
import engine.PlatformRequester;
import engine.SoundManager;
import engine.TextRenderer;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MelteRelCanvas extends TextRenderer
{
  int state = 0;
  /**
   * Index into frameSequence, not into images.
   */
  int frame = 0;
  Image [] images;
  int topOffset = 12;
  int bottomOffset = 22;

  int backgroundColor = 0x000000; 
  int textColor = 0xffffff;

  int frameDelay = 200;
  int elapsed = 0;

  String imagePrefix = "Sigil_Gold_";
  int imageCount = 17;
  int soundId;
  /**
   * The sound plays when frame first reaches 1, which is one frameDelay (200 ms) after the start.
   */
  int soundTriggerFrame = 1;

  /**
   * Entries are image indexes, and -1 draws no logo. With 27 entries, frame advances 26 times at
   * 200 ms each, about 5200 ms, and then takes one more tick to enter state 2.
   */
  int[] frameSequence = {-1,0,0,0,0,0,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,16,16,16,16,16,16}; 

  String[] topLines = new String[0];
  String[] bottomLines = new String[0];
  String topText = "";
  String bottomText = "";

  String url = "http://www.portal.example?mnck=blah";

  private String mnck = "";
  private String mnckKey = "";

  int topVisible = 0;
  int bottomVisible = 0;

  /**
   * Index of the first line drawn; render moves it on by one page on each call in state 2.
   */
  int topScroll = 0;
  int bottomScroll = 0;
  private Command okCommand;
  private Command cancelCommand;
  private String[] unsuccessfulLines = new String[0];
  private Command failCommand;


  public MelteRelCanvas()
  {
    super(false);

    images = new Image[imageCount];
    for (int i=0;i<imageCount;i++) {
      try {
        images[i] = Image.createImage("/"+imagePrefix+i+".png");
      }
      catch (IOException ex) {
        // A failed load is logged and leaves a null entry in images.
        ErrorLogger.logError("MelteRelCanvas Image.createImage", ex);
      }
    }

    soundId = SoundManager.loadSound("/Sigil_Gold.mp3", (byte) 1);

    // Update and repaint run at the animation rate until state 2 slows them.
    repaintInterval = frameInterval = frameDelay;
    fontColor = textColor;

    state = 1;

  }

  public final void update()
  {
    switch (state) {
    case 1: //show logo (only in frames that it should be showing)
      if (elapsedTime - elapsed >= frameDelay) {
        if (frame < frameSequence.length-1) {
          frame++;
          if (frame == soundTriggerFrame) 
            SoundManager.playSound(soundId, 1);

          // Advancing elapsed by frameDelay, not to elapsedTime, keeps frame timing from drifting.
          elapsed += frameDelay;
          repaint();
        }
        else {
          // The commands appear only once the animation has finished, and handleKey ignores input
          // during state 1.
          if (okCommand != null )EngineCanvas.instance.addCommand(okCommand);
          if (cancelCommand != null )EngineCanvas.instance.addCommand(cancelCommand);
          state++;
          repaint();
        }
      }
      break;

    case 2: //show the text above and below the logo, paging through it when it doesn't fit
      {
        // Each page of text stays on screen for about 2.5 s.
        repaintInterval = frameInterval = 2500;

        {
          // The line counts come from the band left beside the centred logo. For example, with
          // screenHeight 320, logo height 200 and lineHeight 15: top = (60+12)/15 = 4 and bottom =
          // (60+22)/15 = 5.
          topVisible =  ((screenHeight-images[0].getHeight())/2+topOffset)/lineHeight;
          bottomVisible = ((screenHeight-images[0].getHeight())/2+bottomOffset)/lineHeight;

          if (topVisible < 1) topVisible = 1;
          if (bottomVisible < 1) bottomVisible = 1;

          // With no lines, the minimum of 1 is cut back to 0, so nothing is drawn and nothing
          // pages.
          if (topVisible > topLines.length) topVisible = topLines.length;
          if (bottomVisible > bottomLines.length) bottomVisible = bottomLines.length;
          
        }

        repaint();
      }
      break;
    case 3: //go to portal
      break;
    case 4:
//state 4 just renders and waits for user input.
      repaint();
      break;
    }
  }


  public final void render(Graphics g) {
    // In state 3 the color is not set, so the fill uses the color already current in g.
    if (state != 3)
      g.setColor(backgroundColor);

    g.fillRect(0, 0, screenWidth, screenHeight);
    
    
    if (state == 4) {
      // The failure screen shows only the wrapped failure text, without the logo.
      drawTextLines(g, this.unsuccessfulLines, 0, 0, 0, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP, false); 
      return ;
    } 

    if (frameSequence[frame] >= 0) {
      Image img = images[frameSequence[frame]];

      drawImageRegion(g, img, 0,0, img.getWidth(), img.getHeight(),screenWidth/2, screenHeight/2, Graphics.HCENTER | Graphics.VCENTER);

      if (state == 2) {
        for (int i=0; i < topVisible && (i+topScroll < topLines.length); i++) {
          // Centres the visible block vertically in the band above the logo, shifted down by
          // topOffset/2.
          drawText(g, this.topLines[i+topScroll], screenWidth/2, ( (screenHeight/2 - img.getHeight()/2)/2 - (topVisible*lineHeight)/2 + i*lineHeight + topOffset/2 ), Graphics.HCENTER | Graphics.TOP)  ;
        }
        for (int i=0; i < bottomVisible && (i+bottomScroll < bottomLines.length); i++) {
          drawText(g, this.bottomLines[i+bottomScroll], screenWidth/2, screenHeight - (screenHeight/2 - img.getHeight()/2)/2 - (bottomVisible*lineHeight)/2 + i*lineHeight - bottomOffset/2 - lineHeight, Graphics.HCENTER | Graphics.TOP)  ;
        }
        // Pages through the lines: with 10 lines and 4 visible, topScroll goes 0, 4, 8, 0. At 8,
        // the loop bound draws only the last 2 lines.
        if (topVisible < topLines.length) { 
          topScroll += topVisible;
          if (topScroll >= topLines.length) 
            topScroll = 0;
        }

        if (bottomVisible < bottomLines.length) { 
          bottomScroll += bottomVisible;
          if (bottomScroll >= bottomLines.length) 
           bottomScroll = 0; 
        }
      }
    }
  }

  public final void handleKey(int statusBits, int keyCode)                                   {
    if (state == 2) { //normal
    // Key 5 is excluded so that key alone does not open the portal.
    if ((statusBits & 0x2000) != 0   || ((statusBits & GameCanvas.FIRE_PRESSED) != 0 && keyCode != Canvas.KEY_NUM5)) {
      
      // The sound is unloaded before the request, whatever its outcome.
      SoundManager.unloadSound(soundId);
      // The request string is url + mnckKey + mnck, so "U", "?mnck=" and "V" give "U?mnck=V".
      if (PlatformRequester.makeWapRequest(url+mnckKey+mnck, MelteRel.instance)) {
        try {
          state = 3;
          this.images = null;
          MelteRel.instance.destroyApp(false);
        }
        catch (MIDletStateChangeException e1) {
        }
      } else {
        // On failure all commands are removed and only the fail command, if set, is offered.
        EngineCanvas.clearCommands();
        if (failCommand != null) EngineCanvas.instance.addCommand( failCommand );
        this.state = 4;
        this.repaint();
      }
    }
    // This is checked separately from the confirm branch, so this status bit or key code exits
    // from state 2.
    if ((statusBits & 0x4000) != 0 || keyCode == -11) {
      
      try {
        MelteRel.instance.destroyApp(false);
      }
      catch (MIDletStateChangeException e) {
      }
    }
  } else if (state == 3) {
    return;
  } else if (state == 4){ //exit
    // Here the KEY_NUM5 exclusion again applies only to the fire test; the status bit or key code
    // -11 alone exits.
    if (((statusBits & 0x2000) != 0 || keyCode == -11 || (statusBits & GameCanvas.FIRE_PRESSED) != 0 && keyCode != Canvas.KEY_NUM5) ) {
      try {
        MelteRel.instance.destroyApp(false);
      }
      catch (MIDletStateChangeException e) {
      }
    }
  }
  }

  public final void setUrl(String url)
  {
    // A null argument keeps the default value.
    if (url != null)
     this.url = url;
  }

  public final void setMnckKey(String mnckKey)
  {
    if (mnckKey != null)
     this.mnckKey = mnckKey;
  }

  public final void setMnck(String mnck)
  {
    if (mnck != null)
     this.mnck = mnck;
  }

  public final void setText(String text)
  {
    if (text != null) {
      // Only the first '_' splits the text, so "Top_Bot_x" gives the top text "Top" and the bottom
      // text "Bot_x".
      if (text.indexOf('_') >= 0) {
        topText = text.substring(0, text.indexOf('_'));
        bottomText = text.substring(text.indexOf('_') + 1);


        topLines = EngineCanvas.wrapText(unescapeHtml(topText), screenWidth, false);
        bottomLines = EngineCanvas.wrapText(unescapeHtml(bottomText), screenWidth, false);
      }
      else {
        // Without '_', all of the text goes above the logo.
        topLines = EngineCanvas.wrapText(unescapeHtml(text), screenWidth,  false);
        bottomLines = new String[0];
      }
    }
  }

  // replaces numeric entities (&#NNN;) by their characters, other entities are kept as they are
  private static String unescapeHtml(String text )
  {
    int pos = 0;
    int amp = 0;
    int last = 0;
    int hashPos = 0;
    String s;
    char c;
    StringBuffer buf = new StringBuffer();

    // Each pass copies the text before the next '&' and then handles one entity, so "A&#66;C&amp;"
    // becomes "ABC&amp;".
    while (pos < text.length() && (amp = text.indexOf('&', pos)) >= 0) {
      buf.append(text.substring(pos, amp));

      hashPos = text.indexOf('#', amp);
      last = text.indexOf(';', amp);
      if (last < 0) {
        // no terminating ';', the rest is kept as it is
        pos = amp;
        break;
      }
      // The entity is numeric only when '#' directly follows the '&'.
      if (hashPos > 0 && hashPos == amp + 1 && last > 0){

        s = text.substring(hashPos + 1, last);

        try {
          c = (char) Integer.parseInt(s);
        }
        catch (Throwable e) {
          // A number that does not parse, such as "x41" from "&#x41;", becomes a space.
          c = ' ';
        }
        buf.append(c);
      }
      else {
        // A non-numeric entity is copied unchanged, including its ';'.
        buf.append(text.substring(amp, last + 1));
      }

      pos = last + 1;
    }
    // After the break, pos is still at the '&', so the unterminated tail is kept as it is.
    buf.append(text.substring(pos)); //rest of string
    return buf.toString();
  }

  public final void setOkCommand(Command command)
  {
    this.okCommand = command;
  }

  public final void setFailCommand(Command command)
  {
    this.failCommand = command;
  }

  public final void setCancelCommand(Command command)
  {
    this.cancelCommand = command;
  }

  public final void setUnsuccessfulText(String text)
  {
    if (text != null)
     this.unsuccessfulLines = EngineCanvas.wrapText(text, screenWidth, true);
  }

}
