import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Document 2 is 45 rows tall, with links in rows 4, 30, 38 and 44. */
public class ReadTest extends Phone
{
    @Before
    public void tallDocumentAtTop() throws Exception
    {
        if(GameCanvas._ScreenId < 200)
        {
            toFirstDocument();
            follow(2);
        }
        tap(GameCanvas.KEY_NUM1);
    }

    @Test
    public void pageTopAndEnd() throws Exception
    {
        tap(GameCanvas.KEY_NUM9);
        assertEquals(21, GameCanvas._VisibleItemFrames[0]);
        assertEquals(210, GameCanvas._DocTopY);
        // the first link whose middle is in view is chosen
        assertEquals(1, GameCanvas._ItemIndex);
        tap(GameCanvas.KEY_NUM9);
        assertEquals(GameCanvas._DocRows - 22, GameCanvas._VisibleItemFrames[0]);
        tap(GameCanvas.KEY_NUM3);
        assertEquals(3, GameCanvas._VisibleItemFrames[0]);
        tap(GameCanvas.KEY_NUM1);
        assertEquals(0, GameCanvas._DocTopY);
        tap(GameCanvas.KEY_NUM7);
        assertEquals(GameCanvas._DocRows - 22, GameCanvas._VisibleItemFrames[0]);
        assertEquals(10 * (GameCanvas._DocRows - 22), GameCanvas._DocTopY);
    }

    @Test
    public void tapScrollsOnceAndHeldKeyRepeats() throws Exception
    {
        // the next link is out of view, so a tap scrolls by one 3-px step
        tap(DOWN);
        assertEquals(3, GameCanvas._DocTopY);
        assertEquals(-3, GameCanvas._StartItem);
        tap(UP);
        assertEquals(0, GameCanvas._DocTopY);
        hold(GameCanvas.KEY_NUM8, 700);
        assertTrue(GameCanvas._DocTopY > 30);
        // scrolling down over 20 rows turns the row ring: the frames stay consecutive
        hold(DOWN, 1500);
        assertEquals(GameCanvas._VisibleItemFrames[0] + 22, GameCanvas._VisibleItemFrames[22]);
        assertTrue(GameCanvas._ItemIndex > 0);
    }

    @Test
    public void cursorShiftsAcrossTheLinkWithinAQuarter() throws Exception
    {
        int x = GameCanvas._CursorX;
        tap(GameCanvas.KEY_NUM6);
        assertEquals(x + 1, GameCanvas._CursorX);
        tap(LEFT, 2);
        assertEquals(x - 1, GameCanvas._CursorX);
        int quarter = ((short[])get("_DocItemW"))[GameCanvas._DocItemS[GameCanvas._ItemIndex]] >> 2;
        tap(RIGHT, quarter + 5);
        assertEquals(x + quarter, GameCanvas._CursorX);
    }
}
