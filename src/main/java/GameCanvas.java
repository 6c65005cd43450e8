/*
 * Runs a full-screen document reader on a MIDP Canvas: a thread repaints without pause, and each
 * paint first applies the key queued by keyPressed and keyReleased in ProcessState, then draws the
 * screen chosen by _ScreenId (loading stages, document, recent list, help, letter picker, search
 * results). Screen changes are deferred: code sets _ScreenChanging, _NextScreenId and
 * _ChangingFrames, paint shows a loading sprite, and setScreen then runs the blocking loads
 * (DocLoad, Search_Do) and picks a command bar through SetCommandState. A document is read from
 * resource files into parallel static element arrays, rendered 10 px row by 10 px row into a
 * 23-strip ring image, and scrolled by rotating that ring. Back and forward history, the recent
 * list and the last reading position live in static arrays, and the last two are also kept in
 * record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas
implements Runnable
{
    private static GameCanvas _Instance;
    private static boolean _Running;
    private static boolean _ScreenChanging;
    /**
     * Number of loading stages already started; ProcessState reads _LoadIndex - 1 as the stage now
     * on screen.
     */
    private static int _LoadIndex;
    /**
     * Delay of each loading stage in ms, read from "ls"; a negative value still lasts its absolute
     * value but cannot be skipped with a key.
     */
    private static int _StageDelays[];
    private static int _Stages;
    private static long _StageStartTime;
    private static long _StageDelay;
    private static int _ThreadState;
    public static int _ScreenId;
    /**
     * Key code to act on in the next frame; 0 means nothing is queued.
     */
    private static int _PendingKey;
    /**
     * These three flags decide whether a key acts once on release or repeats while held;
     * keyPressed, keyReleased and ProcessState must keep them consistent.
     */
    private static boolean _KeyHeld;
    private static boolean _KeyReleased;
    private static boolean _KeyLongPressed;
    private static long _KeyPressTime;
    private static Image _Loading;
    private static Image _UI;
    private static int _NextScreenId;
    /**
     * Frames left before setScreen(_NextScreenId) runs; every switch sets 2 so one frame shows the
     * loading sprite first.
     */
    private static int _ChangingFrames;
    private static boolean _FontsLoaded;
    private static boolean _CommandMode;
    private static int _CommandState;
    private static int _CommandFocus;
    private static int _CommandItems;
    /**
     * One flag per command button, 1 on and 0 off; it picks the drawn sprite, and on the letter
     * screen IsCommandEnabled also reads slot 1.
     */
    private static int _CommandEnabled[];
    /**
     * Base UI button id of each command button; DrawCommands adds 1 for focus and 2 for disabled.
     */
    private static int _CommandSprites[];
    /**
     * Up to 20 bookmarked document ids, newest first; _RecentFrames and _RecentFines hold each
     * entry's top row and pixel offset.
     */
    public static final short _RecentItems[] = new short[20];
    public static final int _RecentFrames[] = new int[20];
    public static final int _RecentFines[] = new int[20];
    public static short _RecentCount;
    /**
     * Document, pixel offset and top row that were on screen when a list, help or the letter
     * screen was opened; those screens return to them.
     */
    public static short _RecentScreen;
    public static int _RecentFine;
    public static int _RecentFrame;
    /**
     * Documents of the search hits; Search_Do fills at most 10 of the 20 slots.
     */
    public static final short _SearchItems[] = new short[20];
    public static short _SearchCount;
    /**
     * Row at which each search hit opens.
     */
    public static final int _SearchFrames[] = new int[20];
    /**
     * Letters typed on the letter screen as font codes, in lower and upper case at the same index;
     * -1 marks an empty slot.
     */
    private static final byte _AlphaNameLow[] = new byte[10];
    private static final byte _AlphaNameUp[] = new byte[10];
    private static int _AlphaNameLen;
    private static int _AlphaIndex;
    /**
     * First int of each font file; font 0's value also fills the letter screen's background.
     */
    public static final int _FontHead[] = new int[10];
    /**
     * Per font and glyph code, the glyph's x (here) and y (_FontLY) in the font sheet; _FontW
     * holds its width.
     */
    private static final byte _FontLX[][] = new byte[10][];
    private static final byte _FontLY[][] = new byte[10][];
    public static final byte _FontW[][] = new byte[10][];
    public static final byte _FontH[] = new byte[10];
    public static final byte _FontDef[] = new byte[10];
    /**
     * Per font, the spacing term GetTextSize subtracts for each character.
     */
    private static final byte _FontParam[] = new byte[10];
    private static final Image _FontImg[] = new Image[10];
    /**
     * Color set by DrawText before its glyphs are drawn; DrawRow loads it from each element.
     */
    public static int _TextColor = 0;
    /**
     * Start offset of each string in _TextData; string i covers _TextIndexes[i] up to
     * _TextIndexes[i + 1].
     */
    public static short _TextIndexes[];
    public static byte _TextData[];
    /**
     * Table read by GetAlphaCode to turn a char into a font code.
     */
    public static byte _CharMap[];
    /**
     * For each of the 23 screen positions, which 10-px strip of _Rows_Img holds it; scrolling
     * rotates these instead of redrawing every strip.
     */
    public static final int _VisibleItems[] = new int[23];
    /**
     * Document row (10 px each) shown at each screen position; entry 0 is the top row and is also
     * saved as a reading position.
     */
    public static final int _VisibleItemFrames[] = new int[23];
    /**
     * Clip box of the strip being drawn as left, top, right, bottom, not as a width and height.
     */
    private static final int _Rect[] = new int[4];
    // row to redraw; -1 redraws all rows, -2 restores a saved position on the next load
    public static int _RecalcItem;
    /**
     * Ring of 23 strips of 10 px, one more than the 22 rows that fill 220 px, so a partly scrolled
     * view still has both edge rows rendered.
     */
    private static final Image _Rows_Img = Image.createImage(175, 230);
    private static final Graphics _Rows_Gr = _Rows_Img.getGraphics();
    /**
     * Pixel offset of the top strip, kept between 0 and just above -10 by the scroll methods; it
     * is saved with the top row as a reading position.
     */
    public static int _StartItem;
    /**
     * Color each strip is cleared with before its elements are drawn.
     */
    private static int _DocBackGround;
    /**
     * Number of entries in the element arrays below.
     */
    private static short _TextItems;
    private static short _ImageItems;
    /**
     * Number of selectable items (links); each has an element box in _DocItemS and a target in
     * _ItemDocs.
     */
    public static short _Items;
    private static short _DocItemX[];
    private static short _DocItemY[];
    private static short _DocItemH[];
    private static short _DocItemW[];
    private static byte _DocItemType[];
    private static short _DocItemID[];
    private static byte _DocItemFont[];
    private static int _DocItemColor[];
    /**
     * Document height in 10-px rows: the lowest element bottom divided by 10, plus 1.
     */
    public static int _DocRows;
    /**
     * Document pixel at the top of the view; used for the scroll arrows and by SelectItemNear.
     */
    public static int _DocTopY;
    /**
     * Images of the current document, indexed by the ID of image elements.
     */
    private static Image _ImageList[];
    /**
     * Element index giving the box of each selectable item; _ItemDocs below gives the document it
     * opens.
     */
    public static short _DocItemS[];
    public static short _ItemDocs[];
    /**
     * Selected item, or -1 when none.
     */
    public static int _ItemIndex;
    public static int _CursorX;
    public static int _CursorY;
    /**
     * Horizontal nudge of the cursor, set by keys 4 and 6 and clamped in DrawCursor.
     */
    public static int _CursorDelta;
    /**
     * Average ms to render one row, measured in RecalcAllRows; scroll steps that render nothing
     * sleep this long.
     */
    private static long _Scroll_Wait;
    /**
     * Document shown; 0 is the template the list screens build on, 1 the start document and 9999
     * the help.
     */
    public static short _DocCurrent;
    /**
     * Back history as three parallel stacks of document, top row and pixel offset; index 0 is the
     * top, -1 marks empty, and pushing past 10 drops the oldest.
     */
    private static final short _Path_DocB[] = new short[10];
    private static final int _Path_YB[] = new int[10];
    private static final int _Path_StartB[] = new int[10];
    /**
     * Forward history, with the same layout as the back stacks.
     */
    private static final short _Path_DocF[] = new short[10];
    private static final int _Path_YF[] = new int[10];
    private static final int _Path_StartF[] = new int[10];
    /**
     * Set when a document is opened from search results so button 0 returns to them; _Search_Item,
     * _Search_Frame and _Search_Fine keep the list's selection and position.
     */
    public static boolean _Search_Return;
    public static int _Search_Item;
    public static int _Search_Frame;
    public static int _Search_Fine;
    /**
     * For each UI sprite, its source x and y in ui.png (_UIImageX, _UIImageY) and its size
     * (_UIWidth, _UIHeight).
     */
    public static byte _UIImageX[];
    public static byte _UIImageY[];
    public static byte _UIWidth[];
    public static byte _UIHeight[];
    /**
     * _UIButtonDefs maps a button id to a definition; each definition names a UI sprite and an x,
     * y offset inside the 15x17 button box.
     */
    public static byte _UIButtonX[];
    public static byte _UIButtonY[];
    public static short _UIButtonDefs[];
    public static short _UIButtonSprites[];

    public GameCanvas()
    {
        _Instance = this;
        setFullScreenMode(true);
        _KeyLongPressed = false;
        _CommandState = 0;
        // The recent list, stage delays, UI atlas and character map load before the render thread
        // starts; a failure in LoadUI is ignored.
        Recent_Load();
        LoadStages();
        try
        {
            LoadUI();
        }
        catch(Exception exception) { }
        _FontsLoaded = false;
        LoadCharMap();
        _Running = true;
        // The first paint shows the loading sprite and the second calls setScreen(100), which
        // starts the first loading stage.
        _ChangingFrames = 2;
        _ScreenChanging = true;
        _NextScreenId = 100;
        new Thread(_Instance).start();
        // Waits until _ThreadState is 0, the value run sets when it starts.
        for(; _ThreadState != 0; Thread.yield());
        _LoadIndex = 0;
    }

    public final void paint(Graphics graphics)
    {
        // Clears the whole 176x220 screen with white before each screen draws.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        // Keys are applied inside paint, so state changes from input happen only between frames,
        // never while a screen is being drawn.
        ProcessState();
        if(_ScreenChanging)
        {
            DrawLoading(graphics);
            // With _ChangingFrames 2, one frame shows the loading sprite and the next runs
            // setScreen; its loads block that paint, so the sprite stays visible meanwhile.
            if(--_ChangingFrames > 0)
            {
                return;
            }
            setScreen(_NextScreenId);
            return;
        }
        switch(_ScreenId)
        {
        case 100:
            DrawLoadingScreen(graphics);
            return;

        case 200:
            DrawDoc(graphics);
            return;

        case 300:
            DrawRecent(graphics);
            return;

        case 400:
            DrawHelp(graphics);
            break;

        case 500:
            DrawAlpha(graphics);
            return;

        case 600:
            DrawSearchResult(graphics);
            return;
        }
    }

    public final void run()
    {
        // Lets the constructor's wait loop finish.
        _ThreadState = 0;
        do
        {
            if(!_Running)
            {
                break;
            }
            // serviceRepaints blocks until paint has run, so each pass is one frame; the loop ends
            // once _Running is false.
            repaint();
            serviceRepaints();
            Thread.yield();
        } while(true);
    }

    private static final void ProcessState()
    {
        if(_PendingKey == 0)
        {
            return;
        }
        // Keys that arrive while a screen is changing are dropped.
        if(_ScreenChanging)
        {
            _PendingKey = 0;
            return;
        }
        // A held key does nothing for 200 ms; after that it counts as long-pressed and, since
        // _PendingKey is not cleared at the end, it acts again every frame until released.
        if(_KeyHeld)
        {
            if(_KeyPressTime + 200L >= System.currentTimeMillis())
            {
                return;
            }
            _KeyLongPressed = true;
        }
        switch(_ScreenId)
        {
        case 100:
            // A key ends the current stage at once by moving its start back by its delay, unless
            // the stage's byte in "ls" was negative; e.g. -25 still lasts 2500 ms but cannot be
            // skipped.
            if(_StageDelays[_LoadIndex - 1] > 0)
            {
                _StageStartTime -= _StageDelay;
            }
            break;

        case 200:
            if(_CommandMode)
            {
                MenuActivate();
                break;
            }
            switch(_PendingKey)
            {
            default:
                break;

            // Each negative code is handled like the digit key it shares a case with.
            case KEY_NUM1:
                TopScroll();
                SelectItemNear();
                break;

            case KEY_NUM2:
            // A short press selects the previous item if it is wholly on screen and otherwise
            // scrolls 3 px; a long press does both, so the view keeps moving while the selection
            // follows.
            case -1:
                if(_KeyLongPressed)
                {
                    if(_ItemIndex > 0 && IsItemIndexOnScreen(_ItemIndex - 1, true))
                    {
                        ScrollItemIndex(-1);
                    }
                    ScrollUp();
                } else
                if(_ItemIndex > 0 && IsItemIndexOnScreen(_ItemIndex - 1, true))
                {
                    ScrollItemIndex(-1);
                } else
                {
                    ScrollUp();
                }
                break;

            case KEY_NUM8:
            // Mirrors the up key: next item if wholly visible, otherwise scroll down, and both on
            // a long press.
            case -2:
                if(_KeyLongPressed)
                {
                    if(_ItemIndex < _Items - 1 && IsItemIndexOnScreen(_ItemIndex + 1, true))
                    {
                        ScrollItemIndex(1);
                    }
                    ScrollDown();
                } else
                if(_ItemIndex < _Items - 1 && IsItemIndexOnScreen(_ItemIndex + 1, true))
                {
                    ScrollItemIndex(1);
                } else
                {
                    ScrollDown();
                }
                break;

            case KEY_NUM4:
            case -3:
                // Moves the cursor left within its item; DrawCursor clamps the nudge.
                _CursorDelta--;
                break;

            case KEY_NUM3:
                // After a page jump, the first item whose middle is at or below the new top
                // becomes selected.
                PageUp();
                SelectItemNear();
                break;

            case KEY_NUM9:
                PageDown();
                SelectItemNear();
                break;

            case KEY_NUM6:
            case -4:
                _CursorDelta++;
                break;

            case KEY_NUM7:
                EndScroll();
                SelectItemNear();
                break;

            case KEY_NUM5:
            case -5:
            case -6:
                // Follows a link only when its whole box is visible; DocGo pushes the current
                // position and sets the target, which opens at its top because _RecalcItem is not
                // -2.
                if(IsItemIndexOnScreen(_ItemIndex, true))
                {
                    DocGo();
                    _ScreenChanging = true;
                    _ChangingFrames = 2;
                    _NextScreenId = 200;
                }
                break;

            case -7:
                // Opens the command bar; _KeyReleased true keeps the coming release of this key
                // from being queued again.
                _CommandMode = true;
                _KeyHeld = false;
                _KeyReleased = true;
                _KeyLongPressed = false;
                break;
            }
            break;

        case 400:
            if(_CommandMode)
            {
                MenuActivate();
                break;
            }
            switch(_PendingKey)
            {
            default:
                break;

            case KEY_NUM1:
                // Help has no selectable items, so its keys only scroll.
                TopScroll();
                break;

            case KEY_NUM2:
            case -1:
                ScrollUp();
                break;

            case KEY_NUM8:
            case -2:
                ScrollDown();
                break;

            case KEY_NUM3:
                PageUp();
                break;

            case KEY_NUM9:
                PageDown();
                break;

            case KEY_NUM7:
                EndScroll();
                break;

            case -7:
                _CommandMode = true;
                _KeyHeld = false;
                _KeyReleased = true;
                _KeyLongPressed = false;
                break;
            }
            break;

        case 300:
            if(_CommandMode)
            {
                MenuActivate();
                break;
            }
            switch(_PendingKey)
            {
            default:
                break;

            case KEY_NUM2:
            case -1:
                if(_KeyLongPressed)
                {
                    if(_ItemIndex > 0 && IsItemIndexOnScreen(_ItemIndex - 1, true))
                    {
                        ScrollItemIndex(-1);
                    }
                    ScrollUp();
                } else
                if(_ItemIndex > 0 && IsItemIndexOnScreen(_ItemIndex - 1, true))
                {
                    ScrollItemIndex(-1);
                } else
                {
                    ScrollUp();
                }
                break;

            case KEY_NUM8:
            case -2:
                if(_KeyLongPressed)
                {
                    if(_ItemIndex < _Items - 1 && IsItemIndexOnScreen(_ItemIndex + 1, true))
                    {
                        ScrollItemIndex(1);
                    }
                    ScrollDown();
                } else
                if(_ItemIndex < _Items - 1 && IsItemIndexOnScreen(_ItemIndex + 1, true))
                {
                    ScrollItemIndex(1);
                } else
                {
                    ScrollDown();
                }
                break;

            case KEY_NUM5:
            case -5:
            case -6:
                // Opens the chosen bookmark at its stored row and offset; when it differs from the
                // document the list was opened from, that document goes on the back stack with the
                // position saved on leaving it, not the list's own scroll position.
                if(_RecentCount > 0 && IsItemIndexOnScreen(_ItemIndex, true))
                {
                    _ScreenChanging = true;
                    Path_ClearForward();
                    if(_ItemDocs[_ItemIndex] != _RecentScreen)
                    {
                        Path_PushBack(_RecentScreen);
                        _Path_YB[0] = _RecentFrame;
                        _Path_StartB[0] = _RecentFine;
                    }
                    _DocCurrent = _ItemDocs[_ItemIndex];
                    _StartItem = _RecentFines[_ItemIndex];
                    _VisibleItemFrames[0] = _RecentFrames[_ItemIndex];
                    _RecalcItem = -2;
                    _ChangingFrames = 2;
                    _NextScreenId = 200;
                }
                break;

            case -7:
                _CommandMode = true;
                _KeyHeld = false;
                _KeyReleased = true;
                _KeyLongPressed = false;
                break;
            }
            break;

        case 500:
            if(_CommandMode)
            {
                MenuActivate();
                break;
            }
            switch(_PendingKey)
            {
            default:
                break;

            case KEY_NUM2:
            case -1:
                // Moves one grid row of 9 up, stopping at the first symbol.
                _AlphaIndex -= 9;
                if(_AlphaIndex < 0)
                {
                    _AlphaIndex = 0;
                }
                break;

            case KEY_NUM8:
            case -2:
                _AlphaIndex += 9;
                // The symbol string has 34 entries, so the index stops at 33; e.g. 30 + 9 gives
                // 39, which becomes 33.
                if(_AlphaIndex > "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".length() - 1)
                {
                    _AlphaIndex = "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".length() - 1;
                }
                break;

            case KEY_NUM4:
            case -3:
                _AlphaIndex--;
                if(_AlphaIndex < 0)
                {
                    _AlphaIndex = 0;
                }
                break;

            case KEY_NUM6:
            case -4:
                _AlphaIndex++;
                if(_AlphaIndex > "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".length() - 1)
                {
                    _AlphaIndex = "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".length() - 1;
                }
                break;

            case KEY_NUM5:
            case -5:
            case -6:
                // the last symbol of the alphabet deletes the previous letter
                if(_AlphaIndex == "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".length() - 1)
                {
                    _AlphaNameLen--;
                    if(_AlphaNameLen < 0)
                    {
                        _AlphaNameLen = 0;
                    }
                    _AlphaNameLow[_AlphaNameLen] = -1;
                    _AlphaNameUp[_AlphaNameLen] = -1;
                } else
                if(_AlphaNameLen < 10)
                {
                    // Appends the codes of the symbol at the same index in the lower- and
                    // upper-case strings, so SearchText can match either case; at most 10 letters.
                    _AlphaNameLow[_AlphaNameLen] = GetAlphaCode("абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".charAt(_AlphaIndex));
                    _AlphaNameUp[_AlphaNameLen] = GetAlphaCode("АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЬЫЪЭЮЯ<".charAt(_AlphaIndex));
                    _AlphaNameLen++;
                }
                // The search button is on only once two or more letters are typed.
                if(_AlphaNameLen > 1)
                {
                    _CommandEnabled[1] = 1;
                } else
                {
                    _CommandEnabled[1] = 0;
                }
                // Cleared even on a long press, so holding the select key enters one letter
                // instead of repeating it.
                _PendingKey = 0;
                break;

            case -7:
                _CommandMode = true;
                _KeyHeld = false;
                _KeyReleased = true;
                _KeyLongPressed = false;
                break;
            }
            break;

        case 600:
            if(_CommandMode)
            {
                MenuActivate();
                break;
            }
            switch(_PendingKey)
            {
            default:
                break;

            case KEY_NUM2:
            case -1:
                if(_KeyLongPressed)
                {
                    if(_ItemIndex > 0 && IsItemIndexOnScreen(_ItemIndex - 1, true))
                    {
                        ScrollItemIndex(-1);
                    }
                    ScrollUp();
                } else
                if(_ItemIndex > 0 && IsItemIndexOnScreen(_ItemIndex - 1, true))
                {
                    ScrollItemIndex(-1);
                } else
                {
                    ScrollUp();
                }
                break;

            case KEY_NUM8:
            case -2:
                if(_KeyLongPressed)
                {
                    if(_ItemIndex < _Items - 1 && IsItemIndexOnScreen(_ItemIndex + 1, true))
                    {
                        ScrollItemIndex(1);
                    }
                    ScrollDown();
                } else
                if(_ItemIndex < _Items - 1 && IsItemIndexOnScreen(_ItemIndex + 1, true))
                {
                    ScrollItemIndex(1);
                } else
                {
                    ScrollDown();
                }
                break;

            case KEY_NUM5:
            case -5:
            case -6:
                // Opens a hit like the recent list, but first stores the list's selection and
                // position in _Search_* and sets _Search_Return so button 0 leads back to the
                // results; the document opens at the hit's row with offset 0.
                if(_SearchCount > 0 && IsItemIndexOnScreen(_ItemIndex, true))
                {
                    _ScreenChanging = true;
                    Path_ClearForward();
                    if(_ItemDocs[_ItemIndex] != _RecentScreen)
                    {
                        Path_PushBack(_RecentScreen);
                        _Path_YB[0] = _RecentFrame;
                        _Path_StartB[0] = _RecentFine;
                    }
                    _Search_Item = _ItemIndex;
                    _Search_Frame = _VisibleItemFrames[0];
                    _Search_Fine = _StartItem;
                    _Search_Return = true;
                    _DocCurrent = _ItemDocs[_ItemIndex];
                    _StartItem = 0;
                    _VisibleItemFrames[0] = _SearchFrames[_ItemIndex];
                    _RecalcItem = -2;
                    _ChangingFrames = 2;
                    _NextScreenId = 200;
                }
                break;

            case -7:
                _CommandMode = true;
                _KeyHeld = false;
                _KeyReleased = true;
                _KeyLongPressed = false;
                break;
            }
            break;
        }
        // A long-pressed key stays queued to act again next frame.
        if(!_KeyLongPressed)
        {
            _PendingKey = 0;
        }
    }

    private static final void MenuActivate()
    {
        // While the bar is open, -7 closes it, select runs the focused command, and 6 and 4 move
        // the focus; closing marks the key released so its release is ignored.
        switch(_PendingKey)
        {
        case -7:
            _CommandMode = false;
            _KeyHeld = false;
            _KeyReleased = true;
            _KeyLongPressed = false;
            return;

        case -6:
        case -5:
        case KEY_NUM5:
            DoCommand();
            return;

        case -4:
        case KEY_NUM6:
            NextCommandItem();
            break;

        case -3:
        case KEY_NUM4:
            PrevCommandItem();
            return;

        default:
            break;
        }
    }

    public final void keyPressed(int keycode)
    {
        // Presses during a screen change are ignored.
        if(_ScreenChanging)
        {
            return;
        }
        // Only queues the key and its time; ProcessState acts on it in a later frame.
        _KeyHeld = true;
        _PendingKey = keycode;
        _KeyPressTime = System.currentTimeMillis();
    }

    public final void hideNotify()
    {
        // Drops a queued key; _KeyReleased true makes keyReleased ignore a release that arrives
        // after the canvas is shown again.
        _PendingKey = 0;
        _KeyHeld = false;
        _KeyReleased = true;
    }

    public final void keyReleased(int keycode)
    {
        if(_ScreenChanging)
        {
            return;
        }
        // A key not yet consumed is queued once more, now with _KeyHeld false, so a short press
        // acts once on release; after a long press its repeats already ran and nothing is queued.
        if(!_KeyReleased)
        {
            _PendingKey = keycode;
            if(_KeyLongPressed)
            {
                _PendingKey = 0;
            }
        }
        // Long.MAX_VALUE minus 201; ProcessState adds 200 and gets 9223372036854775806, so the sum
        // cannot overflow and a stale time never looks like a long press.
        _KeyPressTime = 9223372036854775606L;
        _KeyLongPressed = false;
        _KeyReleased = false;
        _KeyHeld = false;
    }

    private static final void DrawLoadingScreen(Graphics graphics)
    {
        graphics.drawImage(_Loading, 88, 110, 3);
        // When the stage's time is up, schedules setScreen(100) again, which shows the next stage
        // image or, after the last, moves to the document screen.
        if(_StageStartTime + _StageDelay < System.currentTimeMillis())
        {
            _ScreenChanging = true;
            _ChangingFrames = 2;
            _NextScreenId = 100;
        }
    }

    private static final void DrawLoading(Graphics graphics)
    {
        // Sprites 25 and 26 are centered at x 88; 3 is HCENTER|VCENTER and 17 TOP|HCENTER.
        UIDraw(graphics, 25, 88, 100, 3);
        UIDraw(graphics, 26, 88, 120, 17);
    }

    private static final void DrawDoc(Graphics graphics)
    {
        // Rows first, then the cursor sprite and command bar over them; the 1-px screen frame is
        // drawn last.
        DrawRows(graphics);
        DrawCursor();
        UIDraw(graphics, 24, _CursorX, _CursorY, 20);
        DrawCommands(graphics);
        graphics.setClip(0, 0, 176, 220);
        if(_DocRows > 22)
        {
            // E.g. _DocRows 40 gives a range of 180 px; at _DocTopY 90 DrawScrollBar computes gray
            // 100 and light 127.
            DrawScrollBar(graphics, _DocTopY, (_DocRows - 23 + 1) * 10);
        }
        graphics.setColor(0);
        graphics.drawRect(0, 0, 175, 219);
    }

    private static final void DrawRecent(Graphics graphics)
    {
        // Shifts the list 19 px down; the header drawn afterwards covers rows that scroll under
        // it.
        graphics.translate(0, 19);
        DrawRows(graphics);
        // An empty list shows no cursor, since no item can be selected.
        if(_RecentCount > 0)
        {
            DrawCursor();
            UIDraw(graphics, 24, _CursorX, _CursorY, 20);
        }
        if(_DocRows > 22)
        {
            DrawScrollBar(graphics, _DocTopY, (_DocRows - 23 + 1) * 10);
        }
        graphics.translate(0, -19);
        DrawHeader(graphics, 22);
        DrawCommands(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 175, 219);
    }

    private static final void DrawAlpha(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);
        // Fills the screen with the first int of font 0's file.
        graphics.setColor(_FontHead[0]);
        graphics.fillRect(0, 0, 176, 220);
        DrawHeader(graphics, 27);
        byte rh = _FontH[0];
        int clip[] = {
            0, 0, 176, 220
        };
        int fx = 10;
        graphics.setColor(11959576);
        graphics.drawRect(5, 24, 166, rh + 1);
        graphics.setColor(0);
        // Typed letters are drawn from x 10, each advancing by its drawn width; empty slots (-1)
        // are skipped.
        for(int i = 0; i < 10; i++)
        {
            if(_AlphaNameLow[i] != -1)
            {
                fx += DrawFontChar(graphics, 0, _AlphaNameLow[i], fx, 25, clip);
            }
        }

        // The 34 symbols sit in rows of 9, 16 px apart; i % 9 == 0 starts a row, so the first row
        // is at 19 + 2 * rh. With rh 12, i 10 is row 1, column 1: center x 38, y 55, and its box
        // starts at x 30.
        int fx2 = 25;
        int fy2 = 19 + rh;
        int acx = 0;
        int acy = 0;
        for(int i = 0; i < "абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".length(); i++)
        {
            byte code = GetAlphaCode("абвгдеёжзийклмнопрстуфхцчшщьыъэюя<".charAt(i));
            // Half the glyph width, so each symbol is centered on its column.
            int w = _FontW[0][code & 0xff] >> 1;
            if(i % 9 == 0)
            {
                fx2 = 22;
                fy2 += rh;
            }
            if(_AlphaIndex == i)
            {
                acx = fx2 - 8;
                acy = fy2;
            }
            DrawFontChar(graphics, 0, code, fx2 - w, fy2, clip);
            fx2 += 16;
        }

        graphics.setClip(0, 0, 176, 220);
        // Frames the selected symbol with a 14-px box starting 8 px left of its column center.
        graphics.drawRect(acx, acy - 1, 14, rh + 2);
        DrawCommands(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 175, 219);
    }

    private static final void DrawSearchResult(Graphics graphics)
    {
        graphics.translate(0, 19);
        DrawRows(graphics);
        if(_SearchCount > 0)
        {
            DrawCursor();
            UIDraw(graphics, 24, _CursorX, _CursorY, 20);
        } else
        {
            // With no results, the message is measured as glyph width plus 1 per character (font
            // 0's default width for unmapped ones) and centered about x 88 shifted 5 px left;
            // width 60 gives x 53, drawn at y 91 below the 19-px shift.
            int chars = "не найдено".length();
            int width = 0;
            for(int i = 0; i < chars; i++)
            {
                byte c = GetAlphaCode("не найдено".charAt(i));
                width += c < 0 ? _FontDef[0] : _FontW[0][c];
                width++;
            }

            int x = 88 - (width >> 1) - 5;
            int clip[] = {
                0, 0, 176, 220
            };
            graphics.setColor(0);
            for(int i = 0; i < chars; i++)
            {
                x += DrawFontChar(graphics, 0, GetAlphaCode("не найдено".charAt(i)), x, 91, clip);
            }

        }
        if(_DocRows > 22)
        {
            DrawScrollBar(graphics, _DocTopY, (_DocRows - 23 + 1) * 10);
        }
        graphics.translate(0, -19);
        DrawHeader(graphics, 27);
        DrawCommands(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 175, 219);
    }

    private static final void DrawHelp(Graphics graphics)
    {
        graphics.translate(0, 19);
        // Help rows go 19 px down under the header like the list screens.
        DrawRows(graphics);
        if(_DocRows > 22)
        {
            DrawScrollBar(graphics, _DocTopY, (_DocRows - 23 + 1) * 10);
        }
        graphics.translate(0, -19);
        DrawHeader(graphics, 23);
        DrawCommands(graphics);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.drawRect(0, 0, 175, 219);
    }

    private static final void DrawHeader(Graphics graphics, int c)
    {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(14591794);
        // A 19-px band with sprite c centered at the top and a 2-px line at y 17 and 18.
        graphics.fillRect(0, 0, 176, 19);
        UIDraw(graphics, c, 88, 2, 17);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(11959576);
        graphics.drawLine(0, 18, 176, 18);
        graphics.drawLine(0, 17, 176, 17);
    }

    private static final void DrawCommands(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);
        if(!_CommandMode)
        {
            // small menu arrow in the bottom right corner
            graphics.setColor(0);
            graphics.drawLine(166, 213, 174, 213);
            graphics.drawLine(167, 214, 173, 214);
            graphics.drawLine(168, 215, 172, 215);
            graphics.drawLine(169, 216, 171, 216);
            graphics.drawLine(170, 217, 170, 217);
            graphics.setColor(14591794);
            graphics.drawLine(168, 214, 172, 214);
            graphics.drawLine(169, 215, 171, 215);
            graphics.drawLine(170, 216, 170, 216);
            return;
        }
        graphics.setColor(14591794);
        graphics.fillRect(0, 201, 176, 19);
        graphics.setColor(11959576);
        graphics.drawLine(0, 201, 176, 201);
        graphics.drawLine(0, 202, 176, 202);
        // Buttons sit 15 px apart from x 0 on the bar that starts at y 201.
        for(int i = 0; i < _CommandItems; i++)
        {
            // E.g. base sprite 6: enabled and focused gives 7, disabled gives 8, and disabled
            // while focused 9.
            int fx = i * 15;
            int sprite = _CommandSprites[i];
            // disabled buttons use the sprite two further, focused ones the next one
            if(_CommandEnabled[i] == 0)
            {
                sprite += 2;
            }
            if(i == _CommandFocus)
            {
                sprite++;
            }
            UIButton(graphics, sprite, fx, 203, 20);
        }

        // Sprite 21 is anchored by its bottom right corner (40) at 177, 220.
        UIDraw(graphics, 21, 177, 220, 40);
    }

    /**
     * Draws up and down arrows whose shade follows the position. At the top the up arrow is pale
     * and the down arrow black; at the end it is the reverse. totalLines is the scroll range in
     * pixels, (_DocRows - 22) * 10, which is at least 10 because every caller requires _DocRows > 22.
     */
    private static final void DrawScrollBar(Graphics graphics, int currentLine, int totalLines)
    {
        graphics.setClip(0, 0, 176, 220);
        // Integer shares of the range: at the top both are 0, at the end gray is 200 and light
        // 255, so the up arrow's colors fall from 200 and 255 to 0 and the down arrow's rise from
        // 0.
        int gray = (currentLine * 200) / totalLines;
        int light = (currentLine * 255) / totalLines;
        graphics.setColor(200 - gray, 200 - gray, 200 - gray);
        graphics.drawLine(170, 1, 170, 1);
        graphics.drawLine(169, 2, 171, 2);
        graphics.drawLine(168, 3, 172, 3);
        graphics.drawLine(167, 4, 173, 4);
        graphics.drawLine(166, 5, 174, 5);
        graphics.setColor(255 - light, 255 - light, 255 - light);
        graphics.drawLine(170, 2, 170, 2);
        graphics.drawLine(169, 3, 171, 3);
        graphics.drawLine(168, 4, 172, 4);
        graphics.setColor(gray, gray, gray);
        graphics.drawLine(166, 7, 174, 7);
        graphics.drawLine(167, 8, 173, 8);
        graphics.drawLine(168, 9, 172, 9);
        graphics.drawLine(169, 10, 171, 10);
        graphics.drawLine(170, 11, 170, 11);
        graphics.setColor(light, light, light);
        graphics.drawLine(168, 8, 172, 8);
        graphics.drawLine(169, 9, 171, 9);
        graphics.drawLine(170, 10, 170, 10);
    }

    private static final void DoCommand()
    {
        // The focused button means different things per bar from SetCommandState: 0 document, 1
        // recent list, 2 help, 3 letter screen, 4 search results.
        switch(_CommandState)
        {
        case 0:
            switch(_CommandFocus)
            {
            case 0:
                // Button 0 returns to the search results when the document was opened from them;
                // otherwise it goes back one step.
                if(_Search_Return)
                {
                    _ScreenChanging = true;
                    _ChangingFrames = 2;
                    _NextScreenId = 600;
                    break;
                }
                if(Path_CanBack())
                {
                    // Path_Back restores the document with its row and offset and sets _RecalcItem
                    // -2 so DocLoad keeps that position.
                    Path_Back();
                    _ScreenChanging = true;
                    _ChangingFrames = 2;
                    _NextScreenId = 200;
                }
                break;

            case 1:
                // Going forward leaves the search context, so button 0 means Back again.
                _Search_Return = false;
                if(Path_CanForward())
                {
                    Path_Forward();
                    _ScreenChanging = true;
                    _ChangingFrames = 2;
                    _NextScreenId = 200;
                }
                break;

            case 2:
                // Opens the start document 1 at its top, pushing the current one and clearing the
                // forward history.
                if(_DocCurrent != 1)
                {
                    _Search_Return = false;
                    Path_PushBack(_DocCurrent);
                    Path_ClearForward();
                    _DocCurrent = 1;
                    _ScreenChanging = true;
                    _ChangingFrames = 2;
                    _NextScreenId = 200;
                }
                break;

            case 3:
                // Remembers the document and position to return to, then opens document 0, which
                // DocLoad turns into the recent list.
                _RecentScreen = _DocCurrent;
                _RecentFine = _StartItem;
                _RecentFrame = _VisibleItemFrames[0];
                _CommandMode = false;
                _DocCurrent = 0;
                _ScreenChanging = true;
                _ChangingFrames = 2;
                _NextScreenId = 300;
                break;

            case 4:
                // Bookmarks the current document with its row and offset at the front of the list,
                // saves the list and enables the recent button.
                Recent_Add(_DocCurrent);
                Recent_Save();
                _CommandEnabled[3] = 1;
                break;

            case 5:
                _RecentScreen = _DocCurrent;
                _RecentFine = _StartItem;
                _RecentFrame = _VisibleItemFrames[0];
                _CommandMode = false;
                // Document 9999 is opened as help; DocLoad gives it 19 px of extra height.
                _DocCurrent = 9999;
                _ScreenChanging = true;
                _ChangingFrames = 2;
                _NextScreenId = 400;
                break;

            // The letter screen loads no document, so _DocCurrent stays until a search sets it to
            // 0.
            case 6:
                _Search_Return = false;
                _RecentScreen = _DocCurrent;
                _RecentFine = _StartItem;
                _RecentFrame = _VisibleItemFrames[0];
                _CommandMode = false;
                _ScreenChanging = true;
                _ChangingFrames = 2;
                _NextScreenId = 500;
                break;

            case 7:
                MainMidlet.exitApp();
                break;
            }
            return;

        case 1:
            switch(_CommandFocus)
            {
            case 0:
                // Reopens the remembered document at its saved row and offset.
                _DocCurrent = _RecentScreen;
                _StartItem = _RecentFine;
                _VisibleItemFrames[0] = _RecentFrame;
                _RecalcItem = -2;
                _ScreenChanging = true;
                _ChangingFrames = 2;
                _NextScreenId = 200;
                break;

            case 1:
                // Deletes the selected entry, saves, selects the entry above it and rebuilds the
                // list.
                Recent_Delete(_ItemDocs[_ItemIndex]);
                Recent_Save();
                _ItemIndex--;
                if(_ItemIndex < 0)
                {
                    _ItemIndex = 0;
                }
                // Reloads document 0, whose elements Recent_Build replaced, and rebuilds the list
                // on it. DocLoad also shows the list from the top and selects its first entry.
                try
                {
                    DocLoad();
                }
                catch(Exception exception) { }
                // When the list becomes empty, delete is disabled and focus moves to the next
                // enabled button.
                if(_RecentCount == 0)
                {
                    _CommandEnabled[1] = 0;
                    NextCommandItem();
                }
                break;
            }
            return;

        case 2:
            // Help has one button, which returns to the remembered document and position.
            _DocCurrent = _RecentScreen;
            _StartItem = _RecentFine;
            _VisibleItemFrames[0] = _RecentFrame;
            _RecalcItem = -2;
            _ScreenChanging = true;
            _ChangingFrames = 2;
            _NextScreenId = 200;
            return;

        case 3:
            switch(_CommandFocus)
            {
            case 0:
                _DocCurrent = _RecentScreen;
                _StartItem = _RecentFine;
                _VisibleItemFrames[0] = _RecentFrame;
                _RecalcItem = -2;
                _ScreenChanging = true;
                _ChangingFrames = 2;
                _NextScreenId = 200;
                break;

            case 1:
                // Search needs at least two typed letters.
                if(_AlphaNameLen > 1)
                {
                    _ScreenChanging = true;
                    _ChangingFrames = 2;
                    _NextScreenId = 600;
                }
                break;
            }
            return;

        case 4:
            // Returns to the letter screen, which clears the typed letters.
            _ScreenChanging = true;
            _ChangingFrames = 2;
            _NextScreenId = 500;
            break;
        }
    }

    private static final void NextCommandItem()
    {
        // Wraps to 0 past the last button and skips any IsCommandEnabled rejects; with focus 8 on
        // the 8-button bar the first step wraps to 0.
        do
        {
            _CommandFocus++;
            if(_CommandFocus > _CommandItems - 1)
            {
                _CommandFocus = 0;
            }
        } while(!IsCommandEnabled());
    }

    private static final void PrevCommandItem()
    {
        do
        {
            _CommandFocus--;
            if(_CommandFocus < 0)
            {
                _CommandFocus = _CommandItems - 1;
            }
        } while(!IsCommandEnabled());
    }

    private static boolean IsCommandEnabled()
    {
        // Checked live and kept in step with the flags SetCommandState writes to _CommandEnabled,
        // so focus never lands on a button drawn as disabled; bars 2 and 4 have no rules.
        switch(_CommandState)
        {
        case 0:
            if(_CommandFocus == 0 && !Path_CanBack() && !_Search_Return)
            {
                return false;
            }
            if(_CommandFocus == 1 && !Path_CanForward())
            {
                return false;
            }
            if(_CommandFocus == 3 && _RecentCount == 0)
            {
                return false;
            }
            if(_CommandFocus == 2 && _DocCurrent == 1)
            {
                return false;
            }
            break;

        case 1:
            if(_CommandFocus == 1 && _RecentCount == 0)
            {
                return false;
            }
            break;

        case 3:
            if(_CommandFocus == 1 && _CommandEnabled[1] == 0)
            {
                return false;
            }
            break;
        }
        return true;
    }

    private static void SetCommandState(int state)
    {
        // Rebuilds the bar: button count, base sprite and enabled flag of each button, and first
        // focus.
        _CommandState = state;
        switch(state)
        {
        case 0:
            _CommandItems = 8;
            _CommandEnabled = null;
            _CommandSprites = null;
            _CommandEnabled = new int[8];
            _CommandSprites = new int[8];
            _CommandSprites[0] = 0;
            _CommandSprites[1] = 3;
            _CommandSprites[2] = 6;
            _CommandSprites[3] = 9;
            _CommandSprites[4] = 12;
            _CommandSprites[5] = 17;
            _CommandSprites[6] = 19;
            _CommandSprites[7] = 22;
            for(int i = 0; i < 8; i++)
            {
                _CommandEnabled[i] = 1;
            }

            // Back is on when history exists or the document came from the search results.
            if(!Path_CanBack())
            {
                _CommandEnabled[0] = 0;
            }
            if(_Search_Return)
            {
                _CommandEnabled[0] = 1;
            }
            if(!Path_CanForward())
            {
                _CommandEnabled[1] = 0;
            }
            if(_RecentCount == 0)
            {
                _CommandEnabled[3] = 0;
            }
            if(_DocCurrent == 1)
            {
                _CommandEnabled[2] = 0;
            }
            // Focus 8 plus NextCommandItem picks the first enabled button from 0; e.g. on document
            // 1 with no history and some bookmarks, buttons 0 to 2 are off and focus lands on 3.
            _CommandFocus = 8;
            NextCommandItem();
            return;

        case 1:
            _CommandItems = 2;
            _CommandEnabled = null;
            _CommandSprites = null;
            _CommandEnabled = new int[2];
            _CommandSprites = new int[2];
            _CommandSprites[0] = 0;
            _CommandSprites[1] = 14;
            for(int i = 0; i < 2; i++)
            {
                _CommandEnabled[i] = 1;
            }

            if(_RecentCount <= 0)
            {
                _CommandEnabled[1] = 0;
            }
            // Focus 2 wraps to 0 on the first step.
            _CommandFocus = 2;
            NextCommandItem();
            return;

        case 2:
            _CommandItems = 1;
            _CommandEnabled = null;
            _CommandSprites = null;
            _CommandEnabled = new int[1];
            _CommandSprites = new int[1];
            _CommandSprites[0] = 0;
            for(int i = 0; i < 1; i++)
            {
                _CommandEnabled[i] = 1;
            }

            _CommandFocus = 0;
            return;

        case 3:
            _CommandItems = 2;
            _CommandEnabled = null;
            _CommandSprites = null;
            _CommandEnabled = new int[2];
            _CommandSprites = new int[2];
            _CommandSprites[0] = 0;
            _CommandSprites[1] = 19;
            for(int i = 0; i < 2; i++)
            {
                _CommandEnabled[i] = 1;
            }

            // Search starts disabled; ProcessState enables it once two letters are typed.
            _CommandEnabled[1] = 0;
            _CommandFocus = 0;
            return;

        case 4:
            _CommandItems = 1;
            _CommandEnabled = null;
            _CommandSprites = null;
            // One button, though the arrays hold two entries.
            _CommandEnabled = new int[2];
            _CommandSprites = new int[2];
            _CommandSprites[0] = 0;
            _CommandEnabled[0] = 1;
            _CommandFocus = 0;
            break;
        }
    }

    private static Image loadPNG(String s)
    {
        try
        {
            // Resource paths are absolute from the jar root; a missing or unreadable image gives
            // null instead of an exception.
            return Image.createImage((new StringBuffer()).append("/").append(s).toString());
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    private static DataInputStream openIS(String fileName)
    throws Exception
    {
        // A missing resource gives a null stream, so the returned DataInputStream fails on its
        // first read; Search_Do and setScreen rely on that failure to stop their loops.
        return new DataInputStream(MainMidlet.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(fileName).toString()));
    }

    private static byte[] readByteArray(DataInputStream is, int length)
    throws Exception
    {
        byte data[] = new byte[length];
        is.read(data);
        return data;
    }

    private static short[] readShortArray(DataInputStream is, int length)
    throws Exception
    {
        short data[] = new short[length];
        for(int i = 0; i < length; i++)
        {
            data[i] = is.readShort();
        }

        return data;
    }

    private static int[] readIntArray(DataInputStream is, int length)
    throws Exception
    {
        int data[] = new int[length];
        for(int i = 0; i < length; i++)
        {
            data[i] = is.readInt();
        }

        return data;
    }

    private static void LoadCharMap()
    {
        try
        {
            DataInputStream is = openIS("f.map");
            // An unsigned short length followed by that many table bytes.
            _CharMap = new byte[is.readUnsignedShort()];
            is.read(_CharMap);
            is.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    private static void LoadFont(int i)
    throws Exception
    {
        try
        {
            // "f<i>.def" holds an int head value, an unsigned byte glyph count, that many x, y and
            // width bytes, then height, default width and spacing bytes; the sheet is "f<i>.png".
            DataInputStream is = openIS((new StringBuffer()).append("f").append(i).append(".def").toString());
            _FontHead[i] = is.readInt();
            int arraySize = is.readUnsignedByte();
            _FontLX[i] = readByteArray(is, arraySize);
            _FontLY[i] = readByteArray(is, arraySize);
            _FontW[i] = readByteArray(is, arraySize);
            _FontH[i] = is.readByte();
            _FontDef[i] = is.readByte();
            _FontParam[i] = is.readByte();
            is.close();
            System.gc();
            _FontImg[i] = loadPNG((new StringBuffer()).append("f").append(i).append(".png").toString());
        }
        catch(Exception exception)
        {
            // On failure the slot is cleared and a plain Exception is thrown; setScreen loads
            // fonts 0, 1, ... until this happens.
            _FontLX[i] = null;
            _FontLY[i] = null;
            _FontW[i] = null;
            _FontImg[i] = null;
            System.gc();
            throw new Exception();
        }
    }

    private static int DrawFontChar(Graphics graphics, int fontId, int index, int x, int y, int clip[])
    {
        // Codes 0 to 239 read as unsigned become glyph indexes, so byte -56 draws glyph 200; codes
        // 240 to 255 stay negative and give a blank of the default width with no spacing, e.g. the
        // -1 of an unmapped char.
        int code = index & 0xff;
        if(code < 240)
        {
            index = code;
        }
        int charWidth = index < 0 ? _FontDef[fontId] : _FontW[fontId][index];
        if(index >= 0)
        {
            byte charHeight = _FontH[fontId];
            // The glyph box starts 1 px left of x and is cut to clip, whose [2] and [3] are right
            // and bottom coordinates.
            int x1 = larger(clip[0], x - 1);
            int y1 = larger(clip[1], y);
            int clipWidth = smaller(clip[2], (x - 1) + charWidth) - x1;
            int clipHeight = smaller(clip[3], y + charHeight) - y1;
            graphics.setClip(x1, y1, clipWidth, clipHeight);
            // Fills the glyph box with the current color, then draws the font sheet shifted so the
            // glyph's cell lands at x - 1, y; the clip keeps both inside that box.
            graphics.fillRect(x1, y1, clipWidth, clipHeight);
            graphics.drawImage(_FontImg[fontId], x - (0xff & _FontLX[fontId][index]) - 1, y - (0xff & _FontLY[fontId][index]), 0);
            // One pixel of spacing after each drawn glyph is part of the advance.
            charWidth++;
        }
        return charWidth;
    }

    /**
     * Anything but HCENTER and RIGHT counts as left. A centred 15-px button is moved left by 7.
     */
    private static int horizontalAlign(int width, int anchor)
    {
        if((anchor & Graphics.HCENTER) == Graphics.HCENTER)
        {
            return -(width >>> 1);
        }
        if((anchor & Graphics.RIGHT) == Graphics.RIGHT)
        {
            return -width;
        } else
        {
            return 0;
        }
    }

    /**
     * Anything but VCENTER and BOTTOM counts as top. Callers pass the sums: 17 is TOP|HCENTER, 20 is
     * TOP|LEFT and 40 is BOTTOM|RIGHT.
     */
    private static int verticalAlign(int height, int anchor)
    {
        if((anchor & Graphics.VCENTER) == Graphics.VCENTER)
        {
            return -(height >>> 1);
        }
        if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            return -height;
        } else
        {
            return 0;
        }
    }

    private static void LoadText(int textIndex)
    throws Exception
    {
        // Old text is dropped before reading so both sets are never held at once; file "t<n>" has
        // an unsigned short count, that many short offsets, an unsigned short byte length and the
        // bytes.
        _TextIndexes = null;
        _TextData = null;
        System.gc();
        DataInputStream is = openIS((new StringBuffer()).append("t").append(textIndex).toString());
        int length = is.readUnsignedShort();
        _TextIndexes = readShortArray(is, length);
        length = is.readUnsignedShort();
        _TextData = readByteArray(is, length);
        is.close();
        System.gc();
    }

    private static int GetTextSize(int fontId, byte text[], int start, int end)
    {
        int w = 0;
        int i;
        for(i = start; i < end; i++)
        {
            if(text[i] >= 0)
            {
                w += _FontW[fontId][text[i]];
            } else
            {
                w += _FontDef[fontId];
            }
        }

        // After the loop i equals end, and it is used as the character count for the spacing term;
        // e.g. start 0, end 3, widths 5, 6, 7, spacing 0 gives 18 - 0 + 3 = 21, matching
        // DrawFontChar's one extra pixel per glyph.
        w -= _FontParam[fontId] * i;
        w += i;
        return w;
    }

    private static void DrawText(Graphics graphics, int fontId, int index, int x, int y, int anchor, int clip[])
    {
        System.out.println((new StringBuffer()).append("TEXT INDEX:").append(index).toString());
        System.out.println((new StringBuffer()).append("_TextIndexes:").append(_TextIndexes.length).toString());
        // Needs index + 1 to be a valid offset, so the last offset entry only closes the final
        // string.
        DrawText(graphics, fontId, _TextData, _TextIndexes[index], _TextIndexes[index + 1], x, y, anchor, clip);
    }

    private static final void DrawText(Graphics graphics, int fontId, byte text[], int start, int end, int x, int y, int anchor, int clip[])
    {
        System.out.println("1");
        int textSize_w = GetTextSize(fontId, text, start, end);
        // The anchor moves the start point by the measured size; DrawRow passes 20 (TOP|LEFT),
        // which moves nothing.
        x += horizontalAlign(textSize_w, anchor);
        System.out.println("2");
        byte textSize_h = _FontH[fontId];
        y += verticalAlign(textSize_h, anchor);
        System.out.println("3");
        // Skips text whose box lies wholly outside clip, read as left, top, right, bottom.
        if(x <= clip[2] && y <= clip[3] && x + textSize_w >= clip[0] && y + textSize_h >= clip[1])
        {
            System.out.println("4");
            graphics.setColor(_TextColor);
            System.out.println("5");
            for(int i = start; i < end; i++)
            {
                x += DrawFontChar(graphics, fontId, text[i], x, y, clip);
            }

        }
    }

    private static final int larger(int x1, int x2)
    {
        if(x1 > x2)
        {
            return x1;
        } else
        {
            return x2;
        }
    }

    private static final int smaller(int x1, int x2)
    {
        if(x1 < x2)
        {
            return x1;
        } else
        {
            return x2;
        }
    }

    private static byte GetAlphaCode(char letter)
    {
        byte code = -1;
        // The char is split into a 128-char block and a position in it; 'а' (1072) gives block 8,
        // position 48.
        int line = letter >>> 7;
        // Bytes 0 and 1 give the last block number, then one page byte per block from byte 2; the
        // 128-byte pages start right after at 3 + lines. Blocks past the table give -1.
        int lines = (_CharMap[0] << 8) + _CharMap[1];
        if(line <= lines)
        {
            int code_offset = 3 + lines + (_CharMap[2 + line] << 7);
            code = _CharMap[code_offset + (letter & 0x7f)];
        }
        return code;
    }

    private static void DocReset()
    {
        // Opens at the start document with no history; setScreen may then replace this with the
        // saved position.
        _DocCurrent = 1;
        _DocTopY = 0;
        _StartItem = 0;
        Path_ClearBack();
        Path_ClearForward();
    }

    private static void DocLoad()
    throws Exception
    {
        // The element arrays are released before reading so the old and new document are never
        // held together.
        _DocItemH = null;
        _DocItemID = null;
        _DocItemType = null;
        _DocItemW = null;
        _DocItemX = null;
        _DocItemY = null;
        _DocItemFont = null;
        _DocItemColor = null;
        _ImageList = null;
        _DocItemS = null;
        System.gc();
        // "<doc>.qml": int background, short counts of elements, images and items, then the images
        // "<doc>_<i>.png", then element ID, X, Y, W, H as shorts, type and font as bytes, color as
        // ints, and finally _DocItemS and _ItemDocs as shorts per item.
        DataInputStream is = openIS((new StringBuffer()).append(_DocCurrent).append(".qml").toString());
        _DocBackGround = is.readInt();
        _TextItems = is.readShort();
        _ImageItems = is.readShort();
        _Items = is.readShort();
        System.out.println((new StringBuffer()).append("IMAGES_COUNT:").append(_ImageItems).toString());
        System.out.println((new StringBuffer()).append("CURRENT_DOCUMENT_NAME:").append(_DocCurrent).toString());
        _ImageList = new Image[_ImageItems];
        for(int i = 0; i < _ImageItems; i++)
        {
            _ImageList[i] = loadPNG((new StringBuffer()).append(_DocCurrent).append("_").append(i).append(".png").toString());
        }

        System.gc();
        _DocItemID = readShortArray(is, _TextItems);
        System.gc();
        _DocItemX = readShortArray(is, _TextItems);
        System.gc();
        _DocItemY = readShortArray(is, _TextItems);
        System.gc();
        _DocItemW = readShortArray(is, _TextItems);
        System.gc();
        _DocItemH = readShortArray(is, _TextItems);
        System.gc();
        _DocItemType = readByteArray(is, _TextItems);
        System.gc();
        _DocItemFont = readByteArray(is, _TextItems);
        System.gc();
        _DocItemColor = readIntArray(is, _TextItems);
        System.gc();
        _DocItemS = readShortArray(is, _Items);
        _ItemDocs = readShortArray(is, _Items);
        is.close();
        System.gc();
        _DocRows = 0;
        System.out.println("1");
        // Document 0 is a template: its element arrays are rebuilt into the search hits on screen
        // 600 and into the recent list otherwise.
        if(_DocCurrent == 0)
        {
            if(_ScreenId == 600)
            {
                Search_Build();
            } else
            {
                Recent_Build();
            }
            System.out.println("2");
        } else
        {
            for(int i = 0; i < _TextItems; i++)
            {
                // Height is the lowest element bottom; e.g. a bottom at 385 gives 38 + 1 = 39
                // rows, and help with 19 px added gives 404 / 10 + 1 = 41.
                if(_DocRows < _DocItemY[i] + _DocItemH[i])
                {
                    _DocRows = _DocItemY[i] + _DocItemH[i];
                }
            }

            if(_DocCurrent == 9999)
            {
                _DocRows += 19;
            }
            _DocRows = _DocRows / 10 + 1;
            System.out.println("3");
        }
        _DocTopY = 0;
        if(_RecalcItem == -2)
        {
            // With _RecalcItem -2 the saved top row in _VisibleItemFrames[0] and offset in
            // _StartItem are kept, and _DocTopY follows from them; e.g. row 12 with offset -4
            // gives 124.
            int start = _VisibleItemFrames[0];
            _DocTopY = start * 10 - _StartItem;
            for(int i = 0; i < 23; i++)
            {
                _VisibleItems[i] = i;
                _VisibleItemFrames[i] = i + start;
            }

        } else
        {
            // Any other value opens the document at its top, with strip i showing row i.
            _StartItem = 0;
            for(int i = 0; i < 23; i++)
            {
                _VisibleItems[i] = i;
                _VisibleItemFrames[i] = i;
            }

        }
        _RecalcItem = -1;
        // Coming back to the search results reselects the hit that was opened.
        if(_Search_Return && _ScreenId == 600)
        {
            _ItemIndex = _Search_Item;
        } else
        {
            _ItemIndex = -1;
            SelectItemNear();
        }
        // The strings must be loaded before RecalcAllRows, since DrawRow draws text from them.
        LoadText(_DocCurrent);
        _CursorDelta = 0;
        RecalcAllRows();
    }

    private static void Recent_Build()
    {
        // Makes DocLoad's later redraw cover every strip.
        _RecalcItem = -1;
        _TextItems = _RecentCount;
        if(_TextItems == 0)
        {
            return;
        }
        _ItemDocs = null;
        _ItemDocs = new short[_RecentCount];
        _DocItemS = null;
        _DocItemS = new short[_RecentCount];
        _Items = _RecentCount;
        for(short i = 0; i < _RecentCount; i++)
        {
            // Each entry opens its document, and its box is element i.
            _ItemDocs[i] = _RecentItems[i];
            _DocItemS[i] = i;
        }

        short ids[] = new short[_RecentCount];
        for(int i = 0; i < _RecentCount; i++)
        {
            // Element ID is used as a string index into t0, so document n is labelled by string n
            // - 1.
            ids[i] = (short)(_RecentItems[i] - 1);
        }

        short xs[] = new short[_RecentCount];
        for(int i = 0; i < _RecentCount; i++)
        {
            // Position comes from document 0's element at the same index and size from its element
            // n - 1, so document 0 needs an element for each list slot and each document id.
            xs[i] = _DocItemX[i];
        }

        short ys[] = new short[_RecentCount];
        for(int i = 0; i < _RecentCount; i++)
        {
            ys[i] = _DocItemY[i];
        }

        short widths[] = new short[_RecentCount];
        for(int i = 0; i < _RecentCount; i++)
        {
            widths[i] = _DocItemW[_RecentItems[i] - 1];
        }

        short heights[] = new short[_RecentCount];
        for(int i = 0; i < _RecentCount; i++)
        {
            heights[i] = _DocItemH[_RecentItems[i] - 1];
        }

        _DocItemX = null;
        _DocItemY = null;
        _DocItemID = null;
        _DocItemType = null;
        // The new type array is all 0, so every entry is drawn as text; font and color keep
        // document 0's arrays.
        _DocItemX = new short[_RecentCount];
        _DocItemY = new short[_RecentCount];
        _DocItemID = new short[_RecentCount];
        _DocItemType = new byte[_RecentCount];
        for(int i = 0; i < _RecentCount; i++)
        {
            _DocItemID[i] = ids[i];
            _DocItemX[i] = xs[i];
            _DocItemY[i] = ys[i];
            _DocItemW[i] = widths[i];
            _DocItemH[i] = heights[i];
        }

        for(int i = 0; i < _TextItems; i++)
        {
            if(_DocRows < _DocItemY[i] + _DocItemH[i])
            {
                _DocRows = _DocItemY[i] + _DocItemH[i];
            }
        }

        // 19 px are added as for the other shifted screens; e.g. a bottom at 160 gives 179 / 10 +
        // 1 = 18 rows.
        _DocRows += 19;
        _DocRows = _DocRows / 10 + 1;
    }

    private static void Search_Build()
    {
        _TextItems = _SearchCount;
        // Color and height come from document 0's first element, read before the arrays are
        // replaced.
        int textColor = _DocItemColor[0];
        short textHeight = _DocItemH[0];
        if(_TextItems == 0)
        {
            return;
        }
        _ItemDocs = null;
        _ItemDocs = new short[_SearchCount];
        _DocItemS = null;
        _DocItemS = new short[_SearchCount];
        _Items = _SearchCount;
        for(short i = 0; i < _SearchCount; i++)
        {
            _ItemDocs[i] = _SearchItems[i];
            _DocItemS[i] = i;
        }

        short ids[] = new short[_SearchCount];
        short widths[] = new short[_SearchCount];
        for(int i = 0; i < _SearchCount; i++)
        {
            ids[i] = (short)(_SearchItems[i] - 1);
            widths[i] = _DocItemW[_SearchItems[i] - 1];
        }

        short xs[] = new short[_SearchCount];
        for(int i = 0; i < _SearchCount; i++)
        {
            xs[i] = 10;
        }

        short ys[] = new short[_SearchCount];
        for(int i = 0; i < _SearchCount; i++)
        {
            // Hits are stacked 15 px apart from y 10: 10, 25, 40, ...
            ys[i] = (short)(10 + i * 15);
        }

        short heights[] = new short[_SearchCount];
        for(int i = 0; i < _SearchCount; i++)
        {
            heights[i] = textHeight;
        }

        _DocItemX = null;
        _DocItemY = null;
        _DocItemID = null;
        _DocItemType = null;
        System.gc();
        _DocItemX = new short[_SearchCount];
        _DocItemY = new short[_SearchCount];
        _DocItemID = new short[_SearchCount];
        _DocItemType = new byte[_SearchCount];
        _DocItemW = new short[_SearchCount];
        _DocItemH = new short[_SearchCount];
        _DocItemFont = new byte[_SearchCount];
        _DocItemColor = new int[_SearchCount];
        for(int i = 0; i < _SearchCount; i++)
        {
            _DocItemID[i] = ids[i];
            // Type 2 is drawn like text by DrawRow and matched by Search_Do.
            _DocItemType[i] = 2;
            _DocItemX[i] = xs[i];
            _DocItemY[i] = ys[i];
            _DocItemW[i] = widths[i];
            _DocItemH[i] = heights[i];
            _DocItemFont[i] = 0;
            _DocItemColor[i] = textColor;
        }

        for(int i = 0; i < _TextItems; i++)
        {
            if(_DocRows < _DocItemY[i] + _DocItemH[i])
            {
                _DocRows = _DocItemY[i] + _DocItemH[i];
            }
        }

        // E.g. 3 hits with height 12: bottom 52, plus 19 gives 71 / 10 + 1 = 8 rows.
        _DocRows += 19;
        _DocRows = _DocRows / 10 + 1;
    }

    private static void RecalcAllRows()
    {
        if(_RecalcItem == -1)
        {
            // A full redraw is timed and the average per row kept for the scroll pacing.
            _Scroll_Wait = System.currentTimeMillis();
            for(int i = 0; i < 23; i++)
            {
                DrawRow(i);
            }

            _Scroll_Wait = System.currentTimeMillis() - _Scroll_Wait;
            _Scroll_Wait /= 23L;
            return;
        }
        // Any other value redraws just the one strip a scroll step brought in.
        DrawRow(_RecalcItem);
    }

    private static final void DrawRow(int index)
    {
        int line_in = _VisibleItems[index];
        int line_out = _VisibleItemFrames[index];
        // The strip's y in the ring image; the document row shown is line_out.
        int y = line_in * 10;
        _Rows_Gr.setClip(0, 0, 175, 230);
        _Rows_Gr.setColor(_DocBackGround);
        // The strip is cleared first, so an empty document still shows its background.
        _Rows_Gr.fillRect(0, y, 175, 10);
        if(_TextItems == 0)
        {
            return;
        }
        _Rect[0] = 0;
        _Rect[1] = y;
        _Rect[2] = 175;
        _Rect[3] = y + 10;
        int scan_start = line_out * 10;
        int scan_end = scan_start + 10;
        System.out.println("RR: 1");
        int j;
        // Both scans expect elements ordered by top y: the first skips those ending above the row,
        // the second stops at the first that starts below it.
        for(j = 0; j < _TextItems && _DocItemY[j] + _DocItemH[j] < scan_start; j++) { }
        System.out.println("RR: 2");
        for(; j < _TextItems && _DocItemY[j] <= scan_end; j++)
        {
            short item_y = _DocItemY[j];
            System.out.println("RR: 2.1");
            short x = _DocItemX[j];
            // Document y is moved into the strip; e.g. strip 4 (y 40) showing row 12 (scan 120)
            // puts an element at 125 at y 45.
            int y2 = item_y - scan_start + y;
            System.out.println("RR: 2.2");
            switch(_DocItemType[j])
            {
            case 0:
            case 2:
                System.out.println("RR: 2.2.1");
                System.out.println((new StringBuffer()).append("J:").append(j).toString());
                System.out.println((new StringBuffer()).append("ELEMENT_P1[j]").append(_DocItemFont[j]).toString());
                System.out.println((new StringBuffer()).append("ELEMENT_ID[j]").append(_DocItemID[j]).toString());
                System.out.println((new StringBuffer()).append("ELEMENT_P2[j]").append(_DocItemColor[j]).toString());
                _TextColor = _DocItemColor[j];
                System.out.println("RR: 2.3");
                DrawText(_Rows_Gr, _DocItemFont[j], _DocItemID[j], x, y2, 20, _Rect);
                System.out.println("RR: 2.4");
                break;

            case 1:
                System.out.println("RR: 2.5");
                // Images are clipped to the strip so only this row's slice is drawn.
                _Rows_Gr.setClip(0, y, 175, 10);
                _Rows_Gr.drawImage(_ImageList[_DocItemID[j]], x, y2, 20);
                System.out.println("RR: 2.6");
                break;
            }
        }

        System.out.println("RR: 3");
    }

    private static void DrawRows(Graphics graphics)
    {
        int start = _VisibleItems[0];
        int wrapSlot = 23 - start;
        // The top strip is drawn at _StartItem; when it is not strip 0, a second copy shows the
        // strips before it. E.g. top strip 5, offset -4: the image goes to y -54 for strips 5 to
        // 22, and again at 176 for strips 0 to 4.
        graphics.drawImage(_Rows_Img, 0, _StartItem - start * 10, 20);
        if(wrapSlot < 23)
        {
            graphics.drawImage(_Rows_Img, 0, _StartItem + wrapSlot * 10, 20);
        }
    }

    private static void ScrollUp()
    {
        // Documents shorter than 22 rows never scroll.
        if(_DocRows < 22)
        {
            return;
        }
        _DocTopY -= 3;
        if(_DocTopY <= 0)
        {
            // The view stops at the document top with no offset.
            _StartItem = 0;
            _DocTopY = 0;
            return;
        }
        _StartItem += 3;
        // When the offset passes 0 a row above is due: every position moves down one, the bottom
        // strip is reused at the top for the previous row, and only it is redrawn; the offset
        // drops by 10.
        if(_StartItem > 0)
        {
            int line_out = _VisibleItems[22];
            for(int i = 22; i > 0; i--)
            {
                _VisibleItems[i] = _VisibleItems[i - 1];
                _VisibleItemFrames[i]--;
            }

            _VisibleItems[0] = line_out;
            _VisibleItemFrames[0]--;
            _RecalcItem = 0;
            _StartItem -= 10;
            if(_DocTopY <= 0)
            {
                _DocTopY = 0;
            }
            RecalcAllRows();
            return;
        }
        try
        {
            // Steps that render nothing sleep about one row's render time, so scrolling moves at a
            // similar pace whether or not a row is drawn.
            Thread.sleep(_Scroll_Wait);
        }
        catch(InterruptedException interruptedexception) { }
    }

    private static void ScrollDown()
    {
        if(_DocRows < 22)
        {
            return;
        }
        // Stops at the end once the bottom position shows the last row.
        if(_VisibleItemFrames[22] >= _DocRows)
        {
            _StartItem = 0;
            return;
        }
        _DocTopY += 3;
        _StartItem -= 3;
        // Past -10 the top strip is reused at the bottom for the next row, every position moves up
        // one, and only that strip is redrawn; the offset rises by 10.
        if(_StartItem < -10)
        {
            int line_out = _VisibleItems[0];
            for(int i = 0; i < 22; i++)
            {
                _VisibleItems[i] = _VisibleItems[i + 1];
                _VisibleItemFrames[i]++;
            }

            _VisibleItems[22] = line_out;
            _VisibleItemFrames[22]++;
            _RecalcItem = 22;
            _StartItem += 10;
            // At the end the view snaps to whole rows, with _DocTopY recomputed from the top row.
            if(_VisibleItemFrames[22] >= _DocRows)
            {
                _DocTopY = _VisibleItemFrames[0] * 10;
                _StartItem = 0;
            }
            RecalcAllRows();
            return;
        }
        try
        {
            Thread.sleep(_Scroll_Wait);
        }
        catch(InterruptedException interruptedexception) { }
    }

    private static void PageUp()
    {
        if(_DocRows < 22)
        {
            return;
        }
        int frame = _VisibleItemFrames[0];
        frame -= 21;
        if(_ScreenId == 400 || _ScreenId == 600)
        {
            // On help and search results the jump is 18 rows; e.g. top row 30 goes to 9, or to 12
            // on those screens, and never below 0.
            frame += 3;
        }
        if(frame < 0)
        {
            frame = 0;
        }
        for(int i = 0; i < 23; i++)
        {
            _VisibleItems[i] = i;
            _VisibleItemFrames[i] = i + frame;
        }

        _StartItem = 0;
        _DocTopY = frame * 10;
        _RecalcItem = -1;
        RecalcAllRows();
    }

    /**
     * Clamped to _DocRows - 22, the last first row at which the view is still full.
     */
    private static void PageDown()
    {
        if(_DocRows < 22)
        {
            return;
        }
        int start = _VisibleItemFrames[0];
        int frame = start + 21;
        if(_ScreenId == 400 || _ScreenId == 600)
        {
            // E.g. top row 10 with _DocRows 40 gives 31, which becomes 18.
            frame -= 3;
        }
        if(frame > _DocRows - 22)
        {
            frame = _DocRows - 22;
        }
        for(int i = 0; i < 23; i++)
        {
            _VisibleItems[i] = i;
            _VisibleItemFrames[i] = i + frame;
        }

        _DocTopY = 10 * frame;
        _StartItem = 0;
        _RecalcItem = -1;
        RecalcAllRows();
    }

    private static void TopScroll()
    {
        if(_DocRows < 22)
        {
            return;
        }
        // Shows rows 0 to 22 from the top with no offset and redraws them all.
        for(int i = 0; i < 23; i++)
        {
            _VisibleItems[i] = i;
            _VisibleItemFrames[i] = i;
        }

        _DocTopY = 0;
        _StartItem = 0;
        _RecalcItem = -1;
        RecalcAllRows();
    }

    /**
     * With _DocRows 40, the 23 slots show rows 18 to 40.
     */
    private static void EndScroll()
    {
        if(_DocRows < 22)
        {
            return;
        }
        int start = _DocRows - 22;
        for(int i = 0; i < 23; i++)
        {
            _VisibleItems[i] = i;
            _VisibleItemFrames[i] = i + start;
        }

        _StartItem = 0;
        _DocTopY = 10 * start;
        _RecalcItem = -1;
        RecalcAllRows();
    }

    private static void ScrollItemIndex(int value)
    {
        // Clamped to the items, then the cursor is placed on the new selection.
        _ItemIndex += value;
        if(_ItemIndex > _Items - 1)
        {
            _ItemIndex = _Items - 1;
        } else
        if(_ItemIndex < 0)
        {
            _ItemIndex = 0;
        }
        DrawCursor();
    }

    private static void SelectItemNear()
    {
        // Picks the first item whose vertical middle is at or below _DocTopY; e.g. at _DocTopY 100
        // an item at y 90 with height 24 (middle 102) qualifies.
        int r = -1;
        for(int i = 0; i < _Items && r == -1; i++)
        {
            if(_DocItemY[_DocItemS[i]] + (_DocItemH[_DocItemS[i]] >> 1) >= _DocTopY)
            {
                r = i;
            }
        }

        if(r != -1)
        {
            _ItemIndex = r;
            DrawCursor();
            return;
        }
        // If every item lies above the view, the last one is chosen.
        if(_Items > 0)
        {
            _ItemIndex = _Items - 1;
            DrawCursor();
        }
    }

    private static void DrawCursor()
    {
        if(_ItemIndex == -1)
        {
            // x 276 is beyond the 176-px screen, which hides the cursor sprite.
            _CursorX = 276;
            _CursorY = 0;
            return;
        }
        int start = _VisibleItems[0];
        int frame = _VisibleItemFrames[start];
        int y = _DocItemY[_DocItemS[_ItemIndex]] - frame * 10 + start * 10 + _StartItem;
        short w = _DocItemW[_DocItemS[_ItemIndex]];
        // The cursor sits at three quarters of the item's width, nudged by at most a quarter; e.g.
        // width 40 gives x + 30 with a nudge of -10 to 10.
        int x = _DocItemX[_DocItemS[_ItemIndex]] + (w >> 1) + (w >> 2);
        short h = _DocItemH[_DocItemS[_ItemIndex]];
        if(_CursorDelta > w >> 2)
        {
            _CursorDelta = w >> 2;
        }
        if(_CursorDelta < -(w >> 2))
        {
            _CursorDelta = -w >> 2;
        }
        _CursorX = x + _CursorDelta;
        // 4 px above the item's bottom.
        _CursorY = y + h - 4;
    }

    private static boolean IsItemOnScreen(int item, boolean total)
    {
        int start = _VisibleItems[0];
        int frame = _VisibleItemFrames[start];
        int topY = start * 10;
        // Document 0's lists allow 196 px, other documents the full 220.
        int size = _DocCurrent == 0 ? 196 : 220;
        int y = _DocItemY[item] - frame * 10 + topY + _StartItem;
        int h = y + _DocItemH[item];
        // total requires the whole box on screen; otherwise any overlap of at least one pixel
        // counts.
        if(total)
        {
            if(y >= 0 && h <= size)
            {
                return true;
            }
        } else
        {
            y++;
            if(--h > 0 && y < size)
            {
                return true;
            }
        }
        return false;
    }

    private static boolean IsItemIndexOnScreen(int index, boolean total)
    {
        if(index < 0 || index > _DocItemS.length)
        {
            return false;
        } else
        {
            return IsItemOnScreen(_DocItemS[index], total);
        }
    }

    private static void DocGo()
    {
        // The current position is pushed before _DocCurrent changes, and the forward history is
        // dropped.
        Path_PushBack(_DocCurrent);
        Path_ClearForward();
        _DocCurrent = _ItemDocs[_ItemIndex];
        System.out.println((new StringBuffer()).append("DOC ID:").append(_DocCurrent).toString());
    }

    private static void Path_PushBack(short DocId)
    {
        for(int i = 9; i > 0; i--)
        {
            _Path_DocB[i] = _Path_DocB[i - 1];
            _Path_YB[i] = _Path_YB[i - 1];
            _Path_StartB[i] = _Path_StartB[i - 1];
        }

        _Path_DocB[0] = DocId;
        // Records the view on screen now, so it must run before the document or position changes.
        _Path_YB[0] = _VisibleItemFrames[0];
        _Path_StartB[0] = _StartItem;
    }

    private static void Path_Back()
    {
        // The current document and view go to the forward stack before the back entry is restored.
        Path_PushForward(_DocCurrent);
        _DocCurrent = _Path_DocB[0];
        _RecalcItem = -2;
        _VisibleItemFrames[0] = _Path_YB[0];
        _StartItem = _Path_StartB[0];
        // Pops the back stack, and -1 refills the freed bottom slot.
        for(int i = 0; i < 9; i++)
        {
            _Path_DocB[i] = _Path_DocB[i + 1];
            _Path_YB[i] = _Path_YB[i + 1];
            _Path_StartB[i] = _Path_StartB[i + 1];
        }

        _Path_DocB[9] = -1;
        _Path_YB[9] = -1;
        _Path_StartB[9] = -1;
    }

    private static boolean Path_CanBack()
    {
        // -1 at the top means the back stack is empty.
        if(_Path_DocB[0] == -1)
        {
            return false;
        } else
        {
            return true;
        }
    }

    private static void Path_ClearBack()
    {
        for(int i = 0; i < 10; i++)
        {
            // Empties all ten back entries.
            _Path_DocB[i] = -1;
            _Path_YB[i] = -1;
            _Path_StartB[i] = -1;
        }

    }

    private static void Path_PushForward(short DocId)
    {
        for(int i = 9; i > 0; i--)
        {
            _Path_DocF[i] = _Path_DocF[i - 1];
            _Path_YF[i] = _Path_YF[i - 1];
            _Path_StartF[i] = _Path_StartF[i - 1];
        }

        _Path_DocF[0] = DocId;
        // Records the view on screen now, like Path_PushBack.
        _Path_YF[0] = _VisibleItemFrames[0];
        _Path_StartF[0] = _StartItem;
    }

    private static void Path_Forward()
    {
        // The current document and view go to the back stack before the forward entry is restored.
        Path_PushBack(_DocCurrent);
        _DocCurrent = _Path_DocF[0];
        _RecalcItem = -2;
        _VisibleItemFrames[0] = _Path_YF[0];
        _StartItem = _Path_StartF[0];
        for(int i = 0; i < 9; i++)
        {
            _Path_DocF[i] = _Path_DocF[i + 1];
            _Path_YF[i] = _Path_YF[i + 1];
            _Path_StartF[i] = _Path_StartF[i + 1];
        }

        _Path_DocF[9] = -1;
        _Path_YF[9] = -1;
        _Path_StartF[9] = -1;
    }

    private static boolean Path_CanForward()
    {
        if(_Path_DocF[0] == -1)
        {
            return false;
        } else
        {
            return true;
        }
    }

    private static void Path_ClearForward()
    {
        for(int i = 0; i < 10; i++)
        {
            _Path_DocF[i] = -1;
            _Path_YF[i] = -1;
            _Path_StartF[i] = -1;
        }

    }

    // scans documents 1, 2, ... until loading one fails with an exception
    private static void Search_Do(byte text_low[], byte text_upper[])
    throws Exception
    {
        int docIndex = 1;
        _SearchCount = 0;
        do
        {
            // Each document's strings and element positions, sizes and types are reloaded; fonts,
            // colors and images are not read.
            LoadText(docIndex);
            DataInputStream is = openIS((new StringBuffer()).append(docIndex).append(".qml").toString());
            _DocItemH = null;
            _DocItemID = null;
            _DocItemType = null;
            _DocItemW = null;
            _DocItemX = null;
            _DocItemY = null;
            _DocItemFont = null;
            _DocItemColor = null;
            _ImageList = null;
            _DocItemS = null;
            System.gc();
            // Skips the background color.
            is.readInt();
            _TextItems = is.readShort();
            _ImageItems = is.readShort();
            _Items = is.readShort();
            System.gc();
            _DocItemID = readShortArray(is, _TextItems);
            _DocItemX = readShortArray(is, _TextItems);
            _DocItemY = readShortArray(is, _TextItems);
            _DocItemW = readShortArray(is, _TextItems);
            _DocItemH = readShortArray(is, _TextItems);
            _DocItemType = readByteArray(is, _TextItems);
            _DocRows = 0;
            for(int i = 0; i < _TextItems; i++)
            {
                if(_DocRows < _DocItemY[i] + _DocItemH[i])
                {
                    _DocRows = _DocItemY[i] + _DocItemH[i];
                }
            }

            _DocRows = _DocRows / 10 + 1;
            System.out.println((new StringBuffer()).append("DOCUMENT:").append(docIndex).toString());
            System.out.println((new StringBuffer()).append("SIZE    :").append(_DocRows).toString());
            is.close();
            System.gc();
            int length = _TextIndexes.length;
            // Scans the strings in order until 10 hits are stored; further documents are still
            // loaded.
            for(int i = 0; _SearchCount < 10 && i < length - 1; i++)
            {
                short begin = _TextIndexes[i];
                int strlen = _TextIndexes[i + 1] - begin;
                // Copies string i out of _TextData so SearchText can use its length.
                byte text[] = new byte[strlen];
                for(int j = 0; j < strlen; j++)
                {
                    text[j] = _TextData[begin + j];
                }

                if(SearchText(text, text_low, text_upper) != -1)
                {
                    System.out.println((new StringBuffer()).append("DOCUMENT:").append(docIndex).toString());
                    System.out.println((new StringBuffer()).append("STRING  :").append(i).toString());
                    boolean found = false;
                    int j;
                    // Takes the first text element (type 0 or 2) that shows string i; the loop
                    // expects one to exist.
                    for(j = 0; !found; j++)
                    {
                        if((_DocItemType[j] == 0 || _DocItemType[j] == 2) && _DocItemID[j] == i)
                        {
                            found = true;
                        }
                    }

                    j--;
                    System.out.println((new StringBuffer()).append("TEXT ID:").append(j).toString());
                    // A hit records the document; several strings in one document give several
                    // hits.
                    _SearchItems[_SearchCount] = (short)docIndex;
                    // The opening row is the element's 10-px row, clamped so the screen stays
                    // full, and never above row 0. With _DocRows 40, an element at y 390 gives 39,
                    // which is clamped to 18; a document shorter than the screen opens at row 0.
                    int h = _DocItemY[j] / 10;
                    if(h >= _DocRows - 23 + 1)
                    {
                        h = larger(0, _DocRows - 23 + 1);
                    }
                    _SearchFrames[_SearchCount] = h;
                    _SearchCount++;
                }
            }

            docIndex++;
        } while(true);
    }

    private static int SearchText(byte text[], byte text_find[], byte text_find_upper[])
    {
        int text_totallen = text.length;
        int text_findlen = text_find.length;
        // Empty texts, empty patterns and patterns longer than the text give -1.
        if(text_findlen <= text_totallen && text_findlen >= 1 && text_totallen >= 1)
        {
            int i = 0;
            int text_start = 0;
            do
            {
                // A byte matches if it equals the pattern's lower- or upper-case code at that
                // index. E.g. text 5 7 5 8, pattern 5 8: a failure at index 1 goes back to 0, the
                // next pass starts at 1, and the match at 2 returns 3 - 2 + 1 = 2.
                if(text[i] != text_find[text_start] && text_find_upper[text_start] != text[i])
                {
                    // continue with the position after the start of the failed match
                    i -= text_start;
                    text_start = 0;
                    // Stops when too few bytes remain after the start of the failed match.
                    if(text_totallen - i <= text_findlen)
                    {
                        return -1;
                    }
                } else
                if(++text_start >= text_findlen)
                {
                    return (i - text_start) + 1;
                }
                i++;
            } while(true);
        }
        return -1;
    }

    private static final void setScreen(int ScreenId)
    {
        // Drops any queued key; _ScreenChanging stays true during the loads below and is cleared
        // only once the screen is ready.
        _PendingKey = 0;
        _ScreenId = ScreenId;
        _ScreenChanging = true;
        switch(_ScreenId)
        {
        case 100:
            if(_LoadIndex < _Stages)
            {
                // Shows stage image "l<n>.png" for its delay; DrawLoadingScreen calls back here
                // when the delay ends.
                _Loading = loadPNG((new StringBuffer()).append("l").append(_LoadIndex).append(".png").toString());
                _StageStartTime = System.currentTimeMillis();
                _StageDelay = Math.abs(_StageDelays[_LoadIndex]);
                _LoadIndex++;
                _ScreenChanging = false;
                return;
            }
            _Loading = null;
            // After the last stage, opens document 1 unless Path_Load finds a saved document and
            // position.
            DocReset();
            Path_Load();
            _ScreenChanging = true;
            _ChangingFrames = 2;
            _NextScreenId = 200;
            return;

        case 200:
            _CommandMode = false;
            if(!_FontsLoaded)
            {
                try
                {
                    // Loads fonts 0, 1, ... until one fails; that failure is what marks them
                    // loaded.
                    int i = 0;
                    while(true)
                    {
                        LoadFont(i);
                        i++;
                    }
                }
                catch(Exception exception)
                {
                    _FontsLoaded = true;
                }
            }
            try
            {
                // A failed load leaves the previous arrays; the bar is still built.
                DocLoad();
            }
            catch(Exception exception) { }
            SetCommandState(0);
            _ScreenChanging = false;
            return;

        case 300:
            _CommandMode = false;
            try
            {
                DocLoad();
            }
            catch(Exception exception) { }
            SetCommandState(1);
            _ScreenChanging = false;
            return;

        case 400:
            _CommandMode = false;
            try
            {
                DocLoad();
            }
            catch(Exception exception) { }
            SetCommandState(2);
            _ScreenChanging = false;
            return;

        case 500:
            // Clears the typed letters so each visit starts empty.
            _AlphaNameLen = 0;
            _AlphaIndex = 0;
            for(int i = 9; i > -1; i--)
            {
                _AlphaNameLow[i] = -1;
                _AlphaNameUp[i] = -1;
            }

            _CommandMode = false;
            SetCommandState(3);
            _ScreenChanging = false;
            return;

        case 600:
            _CommandMode = false;
            // Only the typed letters are passed, so SearchText uses their count as the pattern
            // length.
            byte name_low[] = new byte[_AlphaNameLen];
            byte name_up[] = new byte[_AlphaNameLen];
            System.arraycopy(_AlphaNameLow, 0, name_low, 0, _AlphaNameLen);
            System.arraycopy(_AlphaNameUp, 0, name_up, 0, _AlphaNameLen);
            try
            {
                // Search_Do only ends with an exception, when the next document cannot be read.
                Search_Do(name_low, name_up);
            }
            catch(Exception exception) { }
            // When coming back from a hit, the list reopens at its old offset and row.
            if(_Search_Return)
            {
                _StartItem = _Search_Fine;
                _VisibleItemFrames[0] = _Search_Frame;
                _RecalcItem = -2;
            }
            try
            {
                // Search_Do overwrote the element arrays and text, so document 0 is reloaded and,
                // on screen 600, turned into the hit list.
                _DocCurrent = 0;
                DocLoad();
            }
            catch(Exception exception) { }
            SetCommandState(4);
            _ScreenChanging = false;
            // Cleared after DocLoad has used it to reselect the hit.
            _Search_Return = false;
            break;
        }
    }

    private static final void Recent_Add(short DocId)
    {
        // Removing the id first moves a repeat to the front instead of listing it twice.
        Recent_Delete(DocId);
        for(int i = 19; i > 0; i--)
        {
            _RecentItems[i] = _RecentItems[i - 1];
            _RecentFrames[i] = _RecentFrames[i - 1];
            _RecentFines[i] = _RecentFines[i - 1];
        }

        // At 20 entries the shift drops the oldest and the count stays 20.
        if(_RecentCount < 20)
        {
            _RecentCount++;
        }
        _RecentItems[0] = DocId;
        // Stores the view on screen so the bookmark reopens where it was taken.
        _RecentFrames[0] = _VisibleItemFrames[0];
        _RecentFines[0] = _StartItem;
    }

    private static final void Recent_Delete(short DocId)
    {
        int at = -1;
        // Finds the first slot holding the id; nothing changes if it is absent.
        for(int i = 0; i < 20 && at == -1; i++)
        {
            if(_RecentItems[i] == DocId)
            {
                at = i;
            }
        }

        if(at == -1)
        {
            return;
        }
        for(int i = at; i < 19; i++)
        {
            _RecentItems[i] = _RecentItems[i + 1];
            _RecentFrames[i] = _RecentFrames[i + 1];
            _RecentFines[i] = _RecentFines[i + 1];
        }

        _RecentItems[19] = -1;
        _RecentCount--;
    }

    private static final void LoadUI()
    throws Exception
    {
        _UI = loadPNG("ui.png");
        // "ui" has a short sprite count, five byte arrays of that length, a short-counted array of
        // button definitions, then a short button count with sprite ids, x and y offsets.
        DataInputStream is = openIS("ui");
        short count = is.readShort();
        // the first block of the file is not used
        readByteArray(is, count);
        _UIImageX = readByteArray(is, count);
        _UIImageY = readByteArray(is, count);
        _UIWidth = readByteArray(is, count);
        _UIHeight = readByteArray(is, count);
        _UIButtonDefs = readShortArray(is, is.readShort());
        short buttons = is.readShort();
        _UIButtonSprites = readShortArray(is, buttons);
        _UIButtonX = readByteArray(is, buttons);
        _UIButtonY = readByteArray(is, buttons);
        is.close();
    }

    private static final void LoadStages()
    {
        try
        {
            DataInputStream is = openIS("ls");
            _Stages = is.readByte();
            _StageDelays = new int[_Stages];
            for(int i = 0; i < _Stages; i++)
            {
                // Delays are tenths of a second; e.g. 25 gives 2500 ms and -25 gives -2500.
                _StageDelays[i] = is.readByte() * 100;
            }

            is.close();
        }
        catch(Exception exception) { }
    }

    private static final void UIDraw(Graphics graphics, int spriteId, int x, int y, int anchor)
    {
        if(_UI == null)
        {
            return;
        }
        // The anchor aligns the sprite's own box at x, y.
        int dx = x + horizontalAlign(_UIWidth[spriteId], anchor);
        int dy = y + verticalAlign(_UIHeight[spriteId], anchor);
        // Clipping to the sprite box and drawing the whole atlas shifted by the sprite's source
        // position shows only that sprite.
        graphics.setClip(dx, dy, _UIWidth[spriteId], _UIHeight[spriteId]);
        graphics.drawImage(_UI, dx - _UIImageX[spriteId], dy - _UIImageY[spriteId], 20);
    }

    private static final void UIButton(Graphics graphics, int buttonId, int x, int y, int anchor)
    {
        short defId = _UIButtonDefs[buttonId];
        // Aligns a 15x17 button box, then draws its sprite at the definition's offset inside it.
        int dx = x + horizontalAlign(15, anchor);
        int dy = y + verticalAlign(17, anchor);
        UIDraw(graphics, _UIButtonSprites[defId], dx + _UIButtonX[defId], dy + _UIButtonY[defId], 20);
    }

    private static final void Recent_Save()
    {
        try
        {
            // The store is deleted and recreated, so its single record is always record 1; with no
            // entries it is left deleted and Recent_Load then finds none.
            RecordStore.deleteRecordStore("FF");
        }
        catch(RecordStoreException exception)
        {
        }
        if(_RecentCount == 0)
        {
            return;
        }
        ByteArrayOutputStream baos = null;
        DataOutputStream os = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("FF", true);
            baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);
            // A short count, then per entry a short document id and two ints (row, offset): 2 + 10
            // bytes each, e.g. 32 bytes for 3 entries.
            os.writeShort(_RecentCount);
            for(int i = 0; i < _RecentCount; i++)
            {
                os.writeShort(_RecentItems[i]);
                os.writeInt(_RecentFrames[i]);
                os.writeInt(_RecentFines[i]);
            }

            byte buffer[] = baos.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
        }
        catch(Exception exception1)
        {
            return;
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception exception2) { }
            }
            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch(Exception exception3) { }
            }
            if(baos != null)
            {
                try
                {
                    baos.close();
                }
                catch(Exception exception4) { }
            }
        }
    }

    private static final void Recent_Load()
    {
        RecordStore rs = null;
        DataInputStream is = null;
        ByteArrayInputStream bais = null;
        try
        {
            rs = RecordStore.openRecordStore("FF", false);
            // The list is the store's first record, as Recent_Save writes it.
            byte buffer[] = rs.getRecord(1);
            bais = new ByteArrayInputStream(buffer);
            is = new DataInputStream(bais);
            _RecentCount = is.readShort();
            for(int i = 0; i < _RecentCount; i++)
            {
                _RecentItems[i] = is.readShort();
                _RecentFrames[i] = is.readInt();
                _RecentFines[i] = is.readInt();
            }

        }
        catch(Exception exception)
        {
            // A missing store or a short record leaves the list empty.
            _RecentCount = 0;
            return;
        }
        finally
        {
            if(rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch(Exception exception3) { }
            }
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(Exception exception4) { }
            }
            if(bais != null)
            {
                try
                {
                    bais.close();
                }
                catch(Exception exception5) { }
            }
        }
    }

    private static void Path_Load()
    {
        RecordStore rs = null;
        DataInputStream is = null;
        ByteArrayInputStream bais = null;
        try
        {
            rs = RecordStore.openRecordStore("PP", false);
            byte buffer[] = rs.getRecord(1);
            bais = new ByteArrayInputStream(buffer);
            is = new DataInputStream(bais);
            // A short document, the offset, then the row, in the order Path_Save writes them.
            _DocCurrent = is.readShort();
            _StartItem = is.readInt();
            _VisibleItemFrames[0] = is.readInt();
            // Makes DocLoad open the saved document at that row and offset.
            _RecalcItem = -2;
        }
        catch(Exception exception)
        {
            // With no saved position, DocReset's start document stays.
            return;
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception exception2) { }
            try
            {
                is.close();
            }
            catch(Exception exception3) { }
            try
            {
                bais.close();
            }
            catch(Exception exception4) { }
        }
    }

    public static final void Path_Save()
    {
        short doc = _DocCurrent;
        int fine = _StartItem;
        int frame = _VisibleItemFrames[0];
        // Nothing is saved during the loading stages.
        if(_ScreenId == 100)
        {
            return;
        }
        // On screens other than the document, the position remembered when that screen was opened
        // is saved instead.
        if(_ScreenId != 200)
        {
            frame = _RecentFrame;
            doc = _RecentScreen;
            fine = _RecentFine;
        }
        try
        {
            // Deleting first keeps a single record in the store, the one Path_Load reads as record
            // 1.
            RecordStore.deleteRecordStore("PP");
        }
        catch(RecordStoreException exception) { }
        ByteArrayOutputStream baos = null;
        DataOutputStream os = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore("PP", true);
            baos = new ByteArrayOutputStream();
            os = new DataOutputStream(baos);
            os.writeShort(doc);
            os.writeInt(fine);
            os.writeInt(frame);
            byte buffer[] = baos.toByteArray();
            rs.addRecord(buffer, 0, buffer.length);
        }
        catch(Exception exception1)
        {
            return;
        }
        finally
        {
            try
            {
                rs.closeRecordStore();
            }
            catch(Exception exception2) { }
            try
            {
                os.close();
            }
            catch(Exception exception3) { }
            try
            {
                baos.close();
            }
            catch(Exception exception4) { }
            System.gc();
        }
    }

}
