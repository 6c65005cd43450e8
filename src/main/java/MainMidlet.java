import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    //variable de la clase
    public static MainMidlet instance;


    public MainMidlet() {
        instance = this;
        Display.getDisplay(instance).setCurrent(new GameCanvas());

    }


    //metodoos

    public final void startApp() {
    }

    public final void pauseApp() {
        // The host does not hide the canvas on pause, so a held key is dropped here.
        ((GameCanvas) Display.getDisplay(instance).getCurrent()).hideNotify();
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // Saves before notifyDestroyed, after which the app may be gone.
        GameCanvas.Path_Save();
        notifyDestroyed();
    }


    /**
     * Needs the constructor to have set instance first.
     */
    public static final void exitApp() {
        instance.destroyApp(false);
    }
}
