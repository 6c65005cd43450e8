/*
 * Checks that a held key is dropped when the host pauses the app or hides the canvas, and that the
 * host's destroy writes the reading place to record store "PP". The tests run in name order, so
 * destroy comes last, and each test starts at the top of document 2.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends Phone
{
    @Before
    public void tallDocument() throws Exception
    {
        if(GameCanvas._ScreenId < 200)
        {
            toFirstDocument();
            follow(2);
        }
        tap(GameCanvas.KEY_NUM1);
    }

    private static void assertHeldKeyDropped(Runnable host) throws Exception
    {
        int item = GameCanvas._ItemIndex;
        // DOWN is pressed before the host event and released 500 ms after it; the checks expect no
        // scroll at all, not even the single 3 px step a tap makes, and no move of the selection.
        canvas.keyPressed(DOWN);
        host.run();
        Thread.sleep(500);
        canvas.keyReleased(DOWN);
        Thread.sleep(100);
        assertEquals(0, GameCanvas._DocTopY);
        assertEquals(item, GameCanvas._ItemIndex);
    }

    @Test
    public void pauseDropsAHeldKey() throws Exception
    {
        assertHeldKeyDropped(() -> MIDletBridge.getMIDletAccess(MainMidlet.instance).pauseApp());
    }

    @Test
    public void hideDropsAHeldKey() throws Exception
    {
        assertHeldKeyDropped(() -> canvas.hideNotify());
    }

    @Test
    public void theHostsDestroySavesThePlace() throws Exception
    {
        tap(GameCanvas.KEY_NUM9);
        // from help, the place remembered on leaving the document is saved
        command(5);
        MIDletBridge.getMIDletAccess(MainMidlet.instance).destroyApp(true);
        RecordStore rs = RecordStore.openRecordStore("PP", false);
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // The record starts with document 2 and ends with 21, the row that one page down reached.
        assertEquals(2, is.readShort());
        assertEquals(0, is.readInt());
        assertEquals(21, is.readInt());
    }
}
