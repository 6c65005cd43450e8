/*
 * Checks Back, Forward and Home on the command bar, starting each test at document 1; the MIDlet
 * and its history live on across tests, so each test builds on what the last one left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class NavigationTest extends Phone
{
    @Before
    public void contents() throws Exception
    {
        // Below screen 200 the splash is still showing, so the first test to get here waits it
        // out.
        if(GameCanvas._ScreenId < 200)
        {
            toFirstDocument();
        }
        if(GameCanvas._DocCurrent != 1)
        {
            command(2);
        }
        assertEquals(1, GameCanvas._DocCurrent);
    }

    @Test
    public void followLinkAfterScrolling() throws Exception
    {
        follow(3);
        assertEquals(3, GameCanvas._DocCurrent);
        command(2);
        follow(2);
        tap(GameCanvas.KEY_NUM7);
        tap(SELECT);
        assertEquals(3, GameCanvas._DocCurrent);
    }

    @Test
    public void backAndForwardReopenAtTheSavedPlace() throws Exception
    {
        follow(2);
        tap(DOWN);
        tap(SELECT);
        assertEquals(3, GameCanvas._DocCurrent);
        command(0);
        assertEquals(2, GameCanvas._DocCurrent);
        // Back reopens document 2 at the 3 px scroll that DOWN made, not at its top.
        assertEquals(3, GameCanvas._DocTopY);
        assertEquals(-3, GameCanvas._StartItem);
        command(0);
        assertEquals(1, GameCanvas._DocCurrent);
        command(1);
        assertEquals(2, GameCanvas._DocCurrent);
        assertEquals(3, GameCanvas._DocTopY);
        command(1);
        assertEquals(3, GameCanvas._DocCurrent);
        // following a link drops the forward list
        command(0);
        tap(SELECT);
        // An empty forward list shows as -1 in its first slot, and Forward, button 1, is then
        // disabled.
        assertEquals(-1, ((short[])get("_Path_DocF"))[0]);
        tap(SOFT2);
        assertEquals(0, ((int[])get("_CommandEnabled"))[1]);
        tap(SOFT2);
    }

    @Test
    public void historyHoldsTenEntries() throws Exception
    {
        // Twelve links are followed, alternating documents 3 and 1, yet only ten Backs succeed
        // before Back is disabled: the first lands on 3, the next on 1, and so on.
        for(int i = 0; i < 6; i++)
        {
            follow(3);
            follow(1);
        }
        for(int i = 0; i < 10; i++)
        {
            command(0);
            assertEquals(i % 2 == 0 ? 3 : 1, GameCanvas._DocCurrent);
        }
        tap(SOFT2);
        assertEquals(0, ((int[])get("_CommandEnabled"))[0]);
        tap(SOFT2);
    }

    @Test
    public void homeOpensDocumentOne() throws Exception
    {
        follow(2);
        command(2);
        assertEquals(1, GameCanvas._DocCurrent);
        // Home pushes the document it leaves, so slot 0 of the back list holds 2.
        assertEquals(2, ((short[])get("_Path_DocB"))[0]);
    }
}
