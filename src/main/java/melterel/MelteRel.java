/*
 * Builds one engine canvas and one MelteRelCanvas page, configures the page from application
 * properties (portal URL, text, failure text and optional softkey labels), and shows the engine
 * canvas on the display in startApp. The static instance holds the live MIDlet, and the page calls
 * through it to make the platform request and to call destroyApp. destroyApp clears instance, so
 * the next startApp builds a fresh MelteRel.
 */
package melterel;

import engine.EngineCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet that builds the engine canvas and a single MelteRelCanvas page from JAD properties, then
 * shows it.
 */
public class MelteRel extends MIDlet {


    EngineCanvas gameEngine;
    /**
     * Only the first construction fills this while it is null; MelteRelCanvas reaches the MIDlet
     * only through this field.
     */
    static MelteRel instance;

    public MelteRel()
    {
        super();
        // A construction made while instance is already set does nothing here and leaves
        // gameEngine null.
        if (instance == null) {
            instance = this;
            gameEngine = new EngineCanvas();

            MelteRelCanvas page = new MelteRelCanvas();

            page.setUrl(this.getAppProperty("MINICK-Portal-Url"));
            // The key is fixed here, and the page later joins url, this key and the mnck value
            // into one request string.
            page.setMnckKey("?mnck=");
            page.setMnck(this.getAppProperty("MINICK-Portal-Mnck"));
            page.setText(this.getAppProperty("MINICK-Text"));
            page.setUnsuccessfulText(this.getAppProperty("MINICK-Text-unsuccesful"));

            String soft;
            // Each softkey is optional: with its property absent, no command is set and the page
            // adds none for it.
            soft = this.getAppProperty("MINICK-Melterel-SoftkeyOk"); 
            if (soft != null)
                page.setOkCommand(new Command(soft, Command.OK,0));
            soft = this.getAppProperty("MINICK-Melterel-SoftkeyCancel"); 
            if (soft != null)
                page.setCancelCommand(new Command( soft, Command.CANCEL, 0));
            soft = this.getAppProperty("MINICK-Melterel-SoftkeyOk2"); 
            if (soft != null)
                page.setFailCommand(new Command(soft, Command.OK, 0));
            gameEngine.setScreen(page);
        }
    }


    protected final void startApp() throws MIDletStateChangeException // called at creation time and whenever resumed
    {
        // After destroyApp cleared instance, a new MelteRel is built to restore the static state.
        if (instance == null)
            new MelteRel();

        Display disp = Display.getDisplay(this);
        // The canvas is shown and repainted only when EngineCanvas.display is not already this
        // MIDlet's Display.
        if(EngineCanvas.display != disp ){
            EngineCanvas.instance.show( disp);
            EngineCanvas.instance.requestRepaint();
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        instance = null;
        gameEngine.setMidlet(this);
    }
}
