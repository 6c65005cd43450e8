import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does and drives its canvas with keys. Each test class runs in
 * a JVM of its own, so each starts the MIDlet once.
 */
public abstract class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT2 = -7;
    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        start("memory");
    }

    static void start(String rms) throws Exception
    {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MainMidlet"});
        waitFor("the canvas", () -> MainMidlet.instance != null && Display.getDisplay(MainMidlet.instance).getCurrent() != null);
        canvas = (GameCanvas)Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** Waits for the splash to end, skipping the stage that may be skipped. */
    static void toFirstDocument() throws Exception
    {
        waitFor("stage 1", () -> (Integer)get("_LoadIndex") == 1);
        tap(SELECT);
        waitFor("a document", () -> GameCanvas._ScreenId == 200);
        settle();
    }

    /** Waits until the pending key is handled and no screen change is under way. */
    static void settle() throws Exception
    {
        waitFor("the frame", () -> (Integer)get("_PendingKey") == 0 && !(Boolean)get("_ScreenChanging"));
    }

    static void tap(int key) throws Exception
    {
        settle();
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        settle();
    }

    static void tap(int key, int times) throws Exception
    {
        for(int i = 0; i < times; i++)
        {
            tap(key);
        }
    }

    static void hold(int key, long millis) throws Exception
    {
        settle();
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        settle();
    }

    /** Opens the command bar unless open, moves the focus to the button and runs it. */
    static void command(int button) throws Exception
    {
        if(!(Boolean)get("_CommandMode"))
        {
            tap(SOFT2);
        }
        for(int i = 0; i < 8 && (Integer)get("_CommandFocus") != button; i++)
        {
            tap(RIGHT);
        }
        if((Integer)get("_CommandFocus") != button)
        {
            throw new AssertionError("button " + button + " cannot be focused");
        }
        tap(SELECT);
    }

    /** Moves the selection to the link with this target and follows it. */
    static void follow(int doc) throws Exception
    {
        if((Boolean)get("_CommandMode"))
        {
            tap(SOFT2);
        }
        for(int i = 0; i < 30 && GameCanvas._ItemDocs[GameCanvas._ItemIndex] != doc; i++)
        {
            tap(DOWN);
        }
        tap(SELECT);
    }

    static Object get(String field) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
