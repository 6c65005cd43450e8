/*
 * Opens help from document 2 paged to row 21, checks that help scrolls in 3 px steps and 10 px
 * rows under the paging keys, and checks that returning restores document 2 at row 21.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends Phone
{
    @Test
    public void helpScrollsPagesAndReturns() throws Exception
    {
        toFirstDocument();
        follow(2);
        tap(GameCanvas.KEY_NUM9);
        command(5);
        assertEquals(400, GameCanvas._ScreenId);
        assertEquals(9999, GameCanvas._DocCurrent);
        tap(DOWN);
        assertEquals(3, GameCanvas._DocTopY);
        tap(GameCanvas.KEY_NUM7);
        int end = GameCanvas._DocRows - 22;
        assertEquals(10 * end, GameCanvas._DocTopY);
        tap(GameCanvas.KEY_NUM1);
        assertEquals(0, GameCanvas._DocTopY);
        tap(GameCanvas.KEY_NUM9);
        // Help is short enough that one page down from its top reaches the last full screen.
        assertEquals(end, GameCanvas._VisibleItemFrames[0]);
        tap(GameCanvas.KEY_NUM3);
        assertEquals(0, GameCanvas._VisibleItemFrames[0]);
        command(0);
        assertEquals(200, GameCanvas._ScreenId);
        assertEquals(2, GameCanvas._DocCurrent);
        assertEquals(21, GameCanvas._VisibleItemFrames[0]);
    }
}
