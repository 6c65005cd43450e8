import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandBarTest extends Phone
{
    @Test
    public void focusSkipsDisabledButtons() throws Exception
    {
        toFirstDocument();
        tap(SOFT2);
        assertTrue((Boolean)get("_CommandMode"));
        // on document 1 with no history and no recent list, buttons 0 to 3 are disabled
        assertEquals(4, get("_CommandFocus"));
        tap(RIGHT, 3);
        assertEquals(7, get("_CommandFocus"));
        tap(RIGHT);
        assertEquals(4, get("_CommandFocus"));
        tap(LEFT);
        assertEquals(7, get("_CommandFocus"));
        tap(SOFT2);
        assertFalse((Boolean)get("_CommandMode"));
        // keys go to the document again
        tap(DOWN);
        assertEquals(1, GameCanvas._ItemIndex);
        tap(SOFT2);
        tap(LEFT, 2);
        tap(SELECT);
        assertEquals(400, GameCanvas._ScreenId);
    }
}
