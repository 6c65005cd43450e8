import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone
{
    @Test
    public void splashStagesThenDocumentOne() throws Exception
    {
        waitFor("stage 1", () -> (Integer)get("_LoadIndex") == 1);
        long start = System.currentTimeMillis();
        tap(SELECT);
        // the first stage has a positive delay, so the key ends it at once
        waitFor("stage 2", () -> (Integer)get("_LoadIndex") == 2);
        assertTrue(System.currentTimeMillis() - start < 1000);
        long second = System.currentTimeMillis();
        tap(SELECT);
        // the second has a negative one, so it runs its full second
        waitFor("a document", () -> GameCanvas._ScreenId == 200);
        assertTrue(System.currentTimeMillis() - second >= 900);
        settle();
        assertEquals(1, GameCanvas._DocCurrent);
        assertEquals(20, GameCanvas._Items);
    }
}
