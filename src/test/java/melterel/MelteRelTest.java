/*
 * Tests that boot MelteRel from a temporary JAD built out of a property map, then poll the public
 * fields of the MelteRelCanvas page (state, frame, bottomScroll) until the expected change shows.
 * Each test expects a fixed state order: 1 during the logo, 2 on the text page, 4 on the failure
 * page, and 3 when the platform asks the MIDlet to exit. A proxy on the MicroEmulator bridge
 * records platform requests and destruction in the instance fields. The After method destroys the
 * app and joins the loop thread, so threads from one test do not carry into the next.
 */
package melterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.EngineCanvas;
import engine.SoundManager;
import engine.TextRenderer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Each test starts MelteRel in MicroEmulator's headless mode from a JAD of its own, as the host
 * does, and works it through EngineCanvas.instance.keyPressed.
 */
public class MelteRelTest {

  /**
   * waitFor has no limit of its own, so this rule is what ends a test whose condition never comes
   * true.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  /**
   * URLs the MIDlet passed to platformRequest, in call order.
   */
  private final List<String> requests = new ArrayList<String>();
  /**
   * Returned to the MIDlet from platformRequest; true tells it that it must exit before the
   * request is handled.
   */
  private boolean platformAnswer = false;
  /**
   * Set once notifyDestroyed passes through the proxy.
   */
  private boolean destroyed = false;
  private Thread loop;
  private MelteRelCanvas page;

  /**
   * LinkedHashMap keeps insertion order, so the JAD lines come out as put. In MINICK-Text, "_"
   * splits the top text from the bottom lines, "¬" separates bottom lines, and "&#169;" is decoded
   * to ©, giving bottom lines "1" to "11".
   */
  private static Map<String, String> jad() {
    Map<String, String> p = new LinkedHashMap<String, String>();
    p.put("MINICK-Portal-Url", "http://localhost:8080/portal");
    p.put("MINICK-Portal-Mnck", "42");
    p.put("MINICK-Text", "Top text &#169; long enough to wrap at the width of this screen_"
        + "1¬2¬3¬4¬5¬6¬7¬8¬9¬10¬11");
    p.put("MINICK-Text-unsuccesful", "No portal");
    p.put("MINICK-Melterel-SoftkeyOk", "Go");
    p.put("MINICK-Melterel-SoftkeyCancel", "Back");
    p.put("MINICK-Melterel-SoftkeyOk2", "Quit");
    return p;
  }

  /** Starts the MIDlet as the host does and has the platform requests answered here. */
  private void start(Map<String, String> properties) throws Exception {
    // The MIDlet-1 line names the MIDlet and its class; each property follows as a "key: value"
    // line.
    StringBuilder text = new StringBuilder("MIDlet-1: MelteRel,,melterel.MelteRel\n");
    for (Map.Entry<String, String> e : properties.entrySet()) {
      text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
    }
    File file = File.createTempFile("MelteRel", ".jad");
    file.deleteOnExit();
    // "¬" and the JAD text are written as UTF-8, so the non-ASCII separator reaches the MIDlet
    // unchanged.
    Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
    // The fields read just after this call must already be set when main returns.
    org.microemu.app.Headless.main(new String[] {
        "--usesystemclassloader", "--propertiesjad", file.getPath(), "melterel.MelteRel"});
    final MicroEmulator host = MIDletBridge.getMicroEmulator();
    // Every call is forwarded to the real emulator except platformRequest, which is answered here
    // and never reaches it.
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, m, args) -> {
          if (m.getName().equals("platformRequest")) {
            requests.add((String) args[0]);
            return platformAnswer;
          }
          // Only flagged; the call still falls through to the host.
          if (m.getName().equals("notifyDestroyed")) {
            destroyed = true;
          }
          return m.invoke(host, args);
        }));
    loop = EngineCanvas.gameThread;
    page = (MelteRelCanvas) EngineCanvas.currentScreen;
    waitFor(() -> EngineCanvas.running);
  }

  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    while (!condition.getAsBoolean()) {
      Thread.sleep(5);
    }
  }

  /**
   * Waits up to 5 s for the loop thread, then requires a dead thread, a notifyDestroyed call and a
   * cleared current screen.
   */
  private void assertEnded() throws InterruptedException {
    loop.join(5000);
    assertTrue(!loop.isAlive() && destroyed);
    assertNull(EngineCanvas.currentScreen);
  }

  /**
   * Reads a private static label field of EngineCanvas by reflection; null where no label is set.
   */
  private static String softkey(String name) throws Exception {
    Field f = EngineCanvas.class.getDeclaredField(name);
    f.setAccessible(true);
    return (String) f.get(null);
  }

  @After
  public void stop() throws Exception {
    if (MelteRel.instance != null) {
      MelteRel.instance.destroyApp(false);
    }
    if (loop != null) {
      loop.join(5000);
    }
  }

  @Test
  public void startBuildsThePageFromTheJadAndRunsTheLoop() throws Exception {
    start(jad());
    assertEquals("http://localhost:8080/portal", page.url);
    // The first 22 characters include the decoded ©, counted as one character.
    assertEquals("Top text © long enough", page.topLines[0].substring(0, 22));
    assertTrue(loop.isAlive());
    assertTrue(Display.getDisplay(MelteRel.instance).getCurrent() == EngineCanvas.instance);
  }

  @Test
  public void logoFramesStepEvery200msAndTheJingleStartsOnFrameOne() throws Exception {
    start(jad());
    final int[] startFrame = {-1};
    // Sound ids are 1-based, so the jingle sits at index soundId - 1. The stub records the frame
    // shown when start is called and returns 0 or null from everything else.
    SoundManager.players.setElementAt(Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {Player.class}, (proxy, m, args) -> {
          if (m.getName().equals("start")) {
            startFrame[0] = page.frame;
          }
          Class<?> r = m.getReturnType();
          return r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        }), page.soundId - 1);
    // Timing starts at frame 2. Dividing by length - 2 counts the stay on the last frame as one
    // more step. With 10 frames that gives 8 steps of about 200 ms each.
    long first = 0;
    int seen = page.frame;
    while (page.state == 1) {
      if (page.frame != seen) {
        assertEquals(seen + 1, page.frame);
        seen = page.frame;
        if (seen == 2) {
          first = System.currentTimeMillis();
        }
      }
      // Polling every 2 ms is far shorter than a frame, so no frame step goes unseen.
      Thread.sleep(2);
    }
    long perFrame = (System.currentTimeMillis() - first) / (page.frameSequence.length - 2);
    assertEquals(page.frameSequence.length - 1, seen);
    assertTrue("ms per frame " + perFrame, perFrame >= 190 && perFrame <= 300);
    assertEquals(1, startFrame[0]);
  }

  @Test
  public void textPageSplitsDecodesWrapsAndPages() throws Exception {
    start(jad());
    waitFor(() -> page.state == 2 && page.bottomVisible > 0);
    String top = "";
    for (int i = 0; i < page.topLines.length; i++) {
      // A null Graphics only measures, so every top line must fit the screen width.
      assertTrue(TextRenderer.drawString(null, page.topLines[i], 0, 0, 0) <= TextRenderer.screenWidth);
      top += (i > 0 ? " " : "") + page.topLines[i];
    }
    // Joining with single spaces restores the text, so wrapping breaks only at spaces and drops
    // them.
    assertEquals("Top text © long enough to wrap at the width of this screen", top);
    assertTrue(page.topLines.length > 1);
    assertArrayEquals(new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"},
        page.bottomLines);
    assertEquals("Go", softkey("softkeyLeft"));
    assertEquals("Back", softkey("softkeyRight"));

    final int scroll = page.bottomScroll;
    waitFor(() -> page.bottomScroll != scroll);
    long changed = System.currentTimeMillis();
    final int next = page.bottomScroll;
    // Paging moves by bottomVisible and wraps past the end: with 11 lines and 4 visible, 0, 4, 8,
    // then 0 since 12 >= 11.
    int expected = scroll + page.bottomVisible;
    assertEquals(expected >= page.bottomLines.length ? 0 : expected, next);
    waitFor(() -> page.bottomScroll != next);
    long interval = System.currentTimeMillis() - changed;
    assertTrue("paged after " + interval, interval >= 2400 && interval <= 3000);
  }

  @Test
  public void okOpensThePortalAndAFailureShowsTheFailurePage() throws Exception {
    start(jad());
    waitFor(() -> page.state == 2);
    // Key 5 does nothing on the text page.
    EngineCanvas.instance.keyPressed(Canvas.KEY_NUM5);
    assertEquals(2, page.state);
    // With platformAnswer false, -6 sends the portal URL with the mnck value appended and moves to
    // the failure page.
    EngineCanvas.instance.keyPressed(-6);
    assertEquals("[http://localhost:8080/portal?mnck=42]", requests.toString());
    assertEquals(4, page.state);
    assertEquals("Quit", softkey("softkeyLeft"));
    assertNull(softkey("softkeyRight"));
  }

  @Test
  public void failurePageLeavesOnOkButNotOnKey5() throws Exception {
    start(jad());
    waitFor(() -> page.state == 2);
    EngineCanvas.instance.keyPressed(-6);
    EngineCanvas.instance.keyPressed(Canvas.KEY_NUM5);
    assertTrue(EngineCanvas.running);
    EngineCanvas.instance.keyPressed(-6);
    assertEnded();
  }

  @Test
  public void platformThatMustExitEndsTheMidletAtOnce() throws Exception {
    start(jad());
    // Set before the key press so the request answers true.
    platformAnswer = true;
    waitFor(() -> page.state == 2);
    EngineCanvas.instance.keyPressed(-5);
    assertEquals(3, page.state);
    assertEnded();
  }

  @Test
  public void cancelEndsTheMidlet() throws Exception {
    start(jad());
    waitFor(() -> page.state == 2);
    EngineCanvas.instance.keyPressed(-7);
    assertEnded();
    assertTrue(requests.isEmpty());
  }

  @Test
  public void keysSetTheirBitsAndReleaseOrHidingClearsThem() throws Exception {
    start(jad());
    EngineCanvas canvas = EngineCanvas.instance;
    // Each pair is a key code and the exact keyStates it must produce. KEY_NUM1 gives 0x10006:
    // UP_PRESSED (2) and LEFT_PRESSED (4) plus its own digit bit 0x10000.
    int[][] keys = {
        {canvas.getKeyCode(Canvas.UP), GameCanvas.UP_PRESSED}, {Canvas.KEY_NUM2, 0x20002},
        {Canvas.KEY_NUM5, 0x100100}, {-5, GameCanvas.FIRE_PRESSED}, {-6, 0x2000},
        {-7, 0x4000}, {-8, 0x8000}, {Canvas.KEY_NUM1, 0x10006}, {Canvas.KEY_NUM9, 0x1000060},
        {Canvas.KEY_NUM0, 0x2000400}, {Canvas.KEY_POUND, 0x4000800},
        {Canvas.KEY_STAR, 0x8000200}};
    for (int[] key : keys) {
      canvas.keyPressed(key[0]);
      assertEquals("key " + key[0], key[1], EngineCanvas.keyStates);
      canvas.keyReleased(key[0]);
      assertEquals("key " + key[0], 0, EngineCanvas.keyStates);
    }
    canvas.keyPressed(Canvas.KEY_NUM3);
    // Hiding clears a key that is still held.
    canvas.hideNotify();
    assertEquals(0, EngineCanvas.keyStates);
    assertEquals(1, page.state);
  }

  @Test
  public void wrapTextKeepsBarWordsAndBreaksAtALeadingNot() throws Exception {
    Map<String, String> p = jad();
    // The top text keeps the bar as part of its word. The leading "¬" of the bottom text yields
    // two empty lines before "Bottom text".
    p.put("MINICK-Text", "|word next_¬Bottom text");
    start(p);
    assertArrayEquals(new String[] {"|word", "next"}, page.topLines);
    assertArrayEquals(new String[] {"", "", "Bottom text"}, page.bottomLines);
    assertArrayEquals(new String[] {"|a", "b"}, EngineCanvas.wrapText("|a b", 100, false));
    assertArrayEquals(new String[] {"one two", "three"},
        EngineCanvas.wrapText("one two three", TextRenderer.drawString(null, "one two ", 0, 0, 0) + 1, false));
    // A word wider than the limit is cut into pieces of at most 40 px each, and no characters are
    // lost.
    String[] cut = EngineCanvas.wrapText("abcdefghijklmnopqrstuvwxyz", 40, false);
    assertTrue(cut.length > 1);
    for (int i = 0; i < cut.length; i++) {
      assertTrue(TextRenderer.drawString(null, cut[i], 0, 0, 0) <= 40);
    }
    assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", cut));
  }

  @Test
  public void missingOptionalPropertiesKeepThePageDefaults() throws Exception {
    Map<String, String> p = jad();
    p.remove("MINICK-Text");
    p.remove("MINICK-Text-unsuccesful");
    p.remove("MINICK-Melterel-SoftkeyOk2");
    start(p);
    waitFor(() -> page.state == 2);
    // The loop must survive a while on the text page without these properties.
    Thread.sleep(300);
    assertTrue(loop.isAlive());
    EngineCanvas.instance.keyPressed(-6);
    assertEquals(4, page.state);
    assertNull(softkey("softkeyLeft"));
    // With no SoftkeyOk2 label, -11 still ends the MIDlet from the failure page.
    EngineCanvas.instance.keyPressed(-11);
    assertEnded();
  }

  @Test
  public void unloadSoundTakesTheFailureIdAndClearsALoadedOne() throws Exception {
    start(jad());
    // Id 0 stands for a failed load and is returned unchanged.
    assertEquals(0, SoundManager.unloadSound(0));
    int id = SoundManager.loadSound("/Sigil_Gold.mp3", (byte) 1);
    assertTrue(id > page.soundId);
    assertEquals(0, SoundManager.unloadSound(id));
    assertNull(SoundManager.players.elementAt(id - 1));
    assertTrue(SoundManager.players.elementAt(page.soundId - 1) != null);
  }
}
