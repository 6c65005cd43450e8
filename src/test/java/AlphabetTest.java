/*
 * Drives the letter screen, screen 500, with key taps: type walks the frame to each letter and
 * selects it, and the test checks that the name enables Search from two letters, loses one to "<",
 * stops at ten letters and returns to document 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AlphabetTest extends Phone
{
    static final String LETTERS = "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<";

    /** Moves the frame to each letter and selects it. */
    static void type(String word) throws Exception
    {
        for(int i = 0; i < word.length(); i++)
        {
            int target = LETTERS.indexOf(word.charAt(i));
            int at;
            // _AlphaIndex is reread after each tap, so the loop ends only on the target; from 0 to
            // "к" at 11, the gap of 9 or more takes DOWN first.
            while((at = (Integer)get("_AlphaIndex")) != target)
            {
                tap(target - at >= 9 ? DOWN : at - target >= 9 ? UP : target > at ? RIGHT : LEFT);
            }
            tap(SELECT);
        }
    }

    @Test
    public void typeDeleteAndReturn() throws Exception
    {
        toFirstDocument();
        follow(4);
        command(6);
        assertEquals(500, GameCanvas._ScreenId);
        type("к");
        // one letter leaves Search disabled, and the focus cannot reach it
        assertEquals(0, ((int[])get("_CommandEnabled"))[1]);
        tap(SOFT2);
        tap(RIGHT);
        assertEquals(0, get("_CommandFocus"));
        tap(SOFT2);
        type("о");
        assertEquals(1, ((int[])get("_CommandEnabled"))[1]);
        type("<");
        assertEquals(1, get("_AlphaNameLen"));
        assertEquals(0, ((int[])get("_CommandEnabled"))[1]);
        // One letter plus these eleven would make 12, but the length stops at 10.
        type("абвгдежзийк");
        assertEquals(10, get("_AlphaNameLen"));
        command(0);
        assertEquals(200, GameCanvas._ScreenId);
        assertEquals(4, GameCanvas._DocCurrent);
    }
}
