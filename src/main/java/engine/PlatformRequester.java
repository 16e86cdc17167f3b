/*
 * Passes a URL to the MIDlet's platformRequest, returning its result, or false if it throws.
 */
package engine;

import javax.microedition.midlet.MIDlet;

public final class PlatformRequester {

  public static final boolean makeWapRequest(String url, MIDlet midlet) {
    try {
      return midlet.platformRequest(url);
    } catch (Exception e) {
      ErrorLogger.logError("makeWapRequest", e);
      return false;
    }
  }
}
