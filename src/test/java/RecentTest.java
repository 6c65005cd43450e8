/*
 * Checks the recent list: adding documents, opening and deleting entries, the cap of twenty and
 * scrolling the list. Each change is read back from the canvas fields and from record 1 of store
 * "FF". The methods run in name order and share one MIDlet, so each starts where the one before
 * ended.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecentTest extends Phone
{
    /** The documents in record store "FF", newest first. */
    static short[] saved() throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("FF", false);
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        // getRecord has already returned the bytes, so the store can be closed before they are
        // parsed.
        rs.closeRecordStore();
        // The record holds a count, then for each entry a document number and two ints that this
        // helper skips.
        short docs[] = new short[is.readShort()];
        for(int i = 0; i < docs.length; i++)
        {
            docs[i] = is.readShort();
            is.readInt();
            is.readInt();
        }
        return docs;
    }

    @Test
    public void a_addKeepsEachDocumentOnceNewestFirst() throws Exception
    {
        toFirstDocument();
        follow(2);
        tap(DOWN);
        command(4);
        // Adding the same document twice keeps one entry, and its stored value -3 matches the 3 px
        // scroll that DOWN made.
        command(4);
        assertEquals(1, GameCanvas._RecentCount);
        assertEquals(-3, GameCanvas._RecentFines[0]);
        follow(3);
        command(4);
        assertEquals(2, GameCanvas._RecentCount);
        assertEquals(3, GameCanvas._RecentItems[0]);
        assertEquals(2, GameCanvas._RecentItems[1]);
        short saved[] = saved();
        assertEquals(2, saved.length);
        // The store is written at once, with document 3, added last, first.
        assertEquals(3, saved[0]);
    }

    @Test
    public void b_listOpensAnEntryAtItsPlace() throws Exception
    {
        command(3);
        assertEquals(300, GameCanvas._ScreenId);
        assertEquals(3, GameCanvas._ItemDocs[0]);
        tap(DOWN);
        tap(SELECT);
        assertEquals(200, GameCanvas._ScreenId);
        assertEquals(2, GameCanvas._DocCurrent);
        assertEquals(3, GameCanvas._DocTopY);
        // Opening an entry records 3, the document the list was opened from, in the back list.
        assertEquals(3, ((short[])get("_Path_DocB"))[0]);
        // Back from an entry returns to the document the list was opened from, at its place
        command(3);
        tap(SELECT);
        assertEquals(3, GameCanvas._DocCurrent);
        command(0);
        assertEquals(2, GameCanvas._DocCurrent);
        assertEquals(3, GameCanvas._DocTopY);
    }

    @Test
    public void c_deleteIsSavedAtOnceAndReturnRestoresTheDocument() throws Exception
    {
        tap(GameCanvas.KEY_NUM9);
        command(3);
        // Delete removes document 3, the newest entry, and leaves document 2.
        command(1);
        assertEquals(1, GameCanvas._RecentCount);
        assertEquals(2, GameCanvas._RecentItems[0]);
        assertEquals(1, saved().length);
        // deleting the last entry disables delete and moves the focus to return
        command(1);
        assertEquals(0, GameCanvas._RecentCount);
        assertEquals(0, get("_CommandFocus"));
        tap(SELECT);
        assertEquals(200, GameCanvas._ScreenId);
        assertEquals(2, GameCanvas._DocCurrent);
        // Return reopens document 2 at 210, where NUM9 left it before the list opened.
        assertEquals(210, GameCanvas._DocTopY);
    }

    @Test
    public void d_atMostTwentyAndTheListScrolls() throws Exception
    {
        command(2);
        for(int doc = 2; doc <= 21; doc++)
        {
            follow(doc);
            command(4);
            command(2);
        }
        // Twenty-one documents were added, 2 to 21 and then 1, so the oldest, 2, was dropped and 3
        // is now last.
        command(4);
        assertEquals(20, GameCanvas._RecentCount);
        assertEquals(1, GameCanvas._RecentItems[0]);
        assertEquals(3, GameCanvas._RecentItems[19]);
        assertEquals(20, saved().length);
        command(3);
        // rows 0 to 11 fit under the header; then taps scroll until the next row fits
        tap(DOWN, 15);
        assertEquals(12, GameCanvas._ItemIndex);
        // Eleven taps reach row 11, three more scroll 3 px each to 9, and the fifteenth selects
        // row 12.
        assertEquals(9, GameCanvas._DocTopY);
        // after a delete, document 20's row keeps its title's width, 31, so the cursor is at
        // 10 + 15 + 7
        command(1);
        tap(SOFT2);
        tap(DOWN, 2);
        // In newest-first order the list starts 1, 21, 20, so document 20 is its third row.
        assertEquals(20, GameCanvas._ItemDocs[GameCanvas._ItemIndex]);
        assertEquals(32, GameCanvas._CursorX);
    }
}
