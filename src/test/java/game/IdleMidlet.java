package game;

import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet that does nothing: the emulator starts it so that the tests can make screens.
 */
public class IdleMidlet extends MIDlet {

  protected void startApp() {
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
