/*
 * Drives search. Before each test the alphabet screen is opened, with Return from the hit list or
 * with button 6 from a document, and search types a word and presses Search to reach the hit list,
 * screen 600. The tests check the hits, opening one and coming back, the cap of ten and an empty
 * result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * "кот" stands in rows 6, 12, 14 and 26 of document 2 (45 rows, "Кот" and "Котята" among them),
 * row 7 of document 3 and, only as "Кот", row 3 of document 4 (both under one screen).
 */
public class SearchTest extends Phone
{
    @Before
    public void alphabet() throws Exception
    {
        if(GameCanvas._ScreenId < 200)
        {
            toFirstDocument();
        }
        if(GameCanvas._ScreenId == 600)
        {
            command(0);
        } else
        {
            command(6);
        }
        assertEquals(500, GameCanvas._ScreenId);
    }

    static void search(String word) throws Exception
    {
        AlphabetTest.type(word);
        command(1);
        assertEquals(600, GameCanvas._ScreenId);
    }

    @Test
    public void hitsOpenAndBackReturnsToTheList() throws Exception
    {
        search("кот");
        // Hits are listed by document, and within document 2 by row.
        assertArrayEquals(new short[] {2, 2, 2, 2, 3, 4}, Arrays.copyOf(GameCanvas._SearchItems, GameCanvas._SearchCount));
        // the last row of document 2 that keeps the screen full is 23
        assertArrayEquals(new int[] {6, 12, 14, 24, 0, 0}, Arrays.copyOf(GameCanvas._SearchFrames, GameCanvas._SearchCount));
        tap(DOWN);
        tap(SELECT);
        assertEquals(200, GameCanvas._ScreenId);
        assertEquals(2, GameCanvas._DocCurrent);
        // The second hit is row 12 of document 2, and rows are 10 px tall, so the top is 120.
        assertEquals(120, GameCanvas._DocTopY);
        command(0);
        assertEquals(600, GameCanvas._ScreenId);
        // Back from a hit's document returns to the list with the same row selected.
        assertEquals(1, GameCanvas._ItemIndex);
        // a hit in a document shorter than the screen opens at its top
        tap(DOWN, 3);
        tap(SELECT);
        assertEquals(3, GameCanvas._DocCurrent);
        assertEquals(0, GameCanvas._VisibleItemFrames[0]);
        assertEquals(0, GameCanvas._DocTopY);
    }

    @Test
    public void backFromAHitsDocumentReachesTheAlphabetsDocumentAtItsPlace() throws Exception
    {
        command(0);
        if(GameCanvas._DocCurrent != 1)
        {
            command(2);
        }
        follow(2);
        tap(GameCanvas.KEY_NUM9);
        command(6);
        search("кот");
        // Four DOWNs select the fifth hit, the one in document 3.
        tap(DOWN, 4);
        tap(SELECT);
        assertEquals(3, GameCanvas._DocCurrent);
        command(2);
        command(0);
        command(0);
        // After Home, the two Backs end on document 2 at 210, where NUM9 left it before the
        // alphabet opened.
        assertEquals(2, GameCanvas._DocCurrent);
        assertEquals(210, GameCanvas._DocTopY);
    }

    @Test
    public void atMostTenHits() throws Exception
    {
        search("ко");
        assertEquals(10, GameCanvas._SearchCount);
        // The list shows exactly the ten kept hits as its rows.
        assertEquals(10, GameCanvas._Items);
    }

    @Test
    public void aWordFoundNowhereGivesNoHit() throws Exception
    {
        search("жщ");
        assertEquals(0, GameCanvas._SearchCount);
    }
}
