/*
 * Runs a MIDP board game that draws into a fixed 132x176 off-screen image. A worker thread,
 * started by the constructor, ticks about every 50 ms: it runs one step of the state held in the
 * static state field (intro, menus, level load, play, ending scene, shutdown), then asks paint to
 * copy the back buffer to the screen, centred. Key callbacks only latch static direction and fire
 * flags, which each state reads and then clears with clearKeys. Images share one indexed array
 * that each scene loads and releases. Boards are read from a resource file into boardCells, with a
 * pristine copy kept in initialCells. Settings and a five-entry high score table persist in a
 * record store.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Incremented once per loop pass, even while hidden. Drives sprite animation and picks the
     * background slice. During play it is also reset to 0 to time the stuck animation.
     */
    public int frameCount;
    
    public int levelIndex;
    
    /**
     * Set to levelIndex / 5 by loadBoard. It picks the background image 24+stage and the ending
     * images 34+stage and 38+stage.
     */
    public int stage;
    
    /**
     * Holds menuIndex while the pause menu is open; resuming puts it back.
     */
    public int savedSelection;
    
    public int animFrame;
    
    public int scrollOffset;
    
    public int spriteStep;
    
    /**
     * Counts 8-tick rounds of the ending animation; when it reaches 4 the ending moves on to its
     * text.
     */
    public int cycleCount;
    
    /**
     * Cells filled since the last chain reset. When the cursor then idles long enough, a count
     * above 4 pays a chain bonus of 50 points per move.
     */
    public int moveCount;
    
    public int lastChain;
    
    public int chainTimer;
    
    public int idleCount;
    
    /**
     * Menu id (not index) under the cursor, copied from menuIds[menuIndex]. The fire handlers
     * compare it against text ids such as 2 or 43.
     */
    public int selectedItem;
    
    public int cursorX;
    
    public int cursorY;
    
    public int remainingCells;
    
    /**
     * Attempts shown in the HUD. It starts at 9; every restartLevel call uses one, and at zero play
     * shows the game-over panel.
     */
    public int attemptsLeft;
    
    public int score;
    
    public int savedCursorX;
    
    public int savedCursorY;
    
    /**
     * Number of cells read with a value below 2. When filledCount equals it, the board is
     * complete.
     */
    public int totalTargets;
    
    public int filledCount;
    
    public int textX;
    
    public int letterIndex;
    
    /**
     * Character code, 65 to 90, currently offered for the initial being edited.
     */
    public int letterCode;
    
    /**
     * Initials packed one per byte, with the first letter in the lowest byte.
     */
    public int nameValue;
    
    public int blinkTimer;
    
    /**
     * Table slot that the new score goes into, or -1 when it beat no entry.
     */
    public int insertIndex;
    
    public int savedFlagC;
    
    public int soundOn;
    
    public int hintOn;
    
    public Image cursorImage;
    
    public Image savedCursorImage;
    
    /**
     * Every state draws into this image through frameGraphics; paint only copies it to the screen.
     */
    public Image backBuffer;
    
    public boolean keyUp;
    
    public boolean hasFreeNeighbor;
    
    public boolean animating;
    
    public boolean showChain;
    
    public boolean newHighScore;
    
    public boolean gameCompleted;
    
    public boolean resumeRequested;
    
    /**
     * Eight 64x64 slices cut from one tall image. frameCount % 8 picks the slice, which is then
     * tiled over the whole screen.
     */
    public Image[] backgroundFrames;
    
    private Graphics frameGraphics;
    
    private Graphics tileGraphics;
    
    public static String[] menuItems;
    
    public static String[] textLines;
    
    private static int[] prevMenuIds;
    
    private static int[] pausedMenuIds;
    
    /**
     * The id array currently shown. setMenu compares against it by reference, so passing the same
     * array again keeps the cursor and scroll position.
     */
    private static int[] menuIds;
    
    private static int savedFrame;
    
    /**
     * Pairs of [score, packed initials] for five entries in slots 0 to 9. Slots 10 and 11 give
     * room for the shift done when a new score is inserted.
     */
    private static int[] highScores;
    
    private static int menuIndex;
    
    public long levelStartTime;
    
    public long elapsedTime;
    
    public long pausedAt;
    
    public static boolean inBackground;
    
    /**
     * Top-level state: 0 init, 1 intro, 2 menus, 3 level load, 4 play, 5 ending scene, 6 return to
     * menu, 7 load-error wait, -1 exit.
     */
    private static int state;
    
    /**
     * Per-state tick counter. Several states draw a loading panel while it is 0 and do the heavy
     * loading on the next tick, so the panel reaches the screen first.
     */
    private static int stateTick;
    
    /**
     * Play sub-state: 1 level intro, 2 playing, 4 board complete, 6 out of attempts, 7 paused, 10
     * time up.
     */
    private static int subState;
    
    private static int savedSubState;
    
    /**
     * Screen number inside the menu state 2; updateMenu dispatches on it.
     */
    private static int sceneState;
    
    /**
     * Ending scene steps: 1 load images, 3 animate, 4 text, 5 extra picture, 6 release and
     * continue.
     */
    private static int endingState;
    
    /**
     * Side length of the square board for each of the 20 levels. Boards are stored back to back in
     * this order, so the table also fixes where each one starts in the file.
     */
    public int[] boardWidths = new int[]
    {
        13, 13, 13, 13, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 15, 15, 15, 15, 16, 17, 18
    };
    
    /**
     * Live board, row-major with side boardWidths[levelIndex]. Values below 2 are free, 2 is
     * filled, values below 5 are drawn with image 9+value, and 5 and up are not drawn.
     */
    public static byte[] boardCells;
    
    public static byte[] initialCells;
    
    /**
     * Vertical frame numbers for the selection arrows; the sequence runs 0,1,2,1 so the animation
     * swings back and forth.
     */
    public byte[] arrowFrames = new byte[]
    {
        0, 1, 2, 1
    };
    
    /**
     * Heights, in 4-pixel steps, for the sprite that bounces on the menu background.
     */
    public byte[] bounceFrames = new byte[]
    {
        0, 0, 0, 1, 2, 3, 4, 3, 2
    };
    
    public static int screenWidth;
    
    public static int screenHeight;
    
    /**
     * These flags latch: keyPressed sets them and only clearKeys resets them, so a press stays
     * visible until a state consumes it.
     */
    public static boolean upPressed;
    
    public static boolean downPressed;
    
    public static boolean leftPressed;
    
    public static boolean rightPressed;
    
    public static boolean firePressed;
    
    public boolean extraFlag;
    
    /**
     * Text-table ids. setMenu turns each id into one menu line, and selections are compared
     * against these ids.
     */
    public static final int mainMenuIds[] = {
        2, 43, 4, 5, 47, 6
    };
    
    public static final int optionsMenuIds[] = {
        3, 21, 7, 21, 26
    };
    
    public static final int creditsMenuIds[] = {
        11, 21, 12, 13
    };
    
    public static final int pauseMenuIds[] = {
        14, 21, 16, 17
    };
    
    public Image images[];
    
    /**
     * Width of one cell in digit image 18, which holds the ten digits side by side.
     */
    public static int digitWidth;
    
    public static int digitHeight;
    public final static String[] digits =
    {
        "0", "1", "2", "3", "4",
        "5", "6", "7", "8", "9"
    };
    /**
     * Space reserved at the top and bottom of the screen when menus and text blocks are centred
     * vertically.
     */
    public int headerHeight;
    public int footerHeight;
    
    private static void setState(int newState)
    {
        // Once the error state 7 is set, only -1 can replace it, so a transition later in the same
        // step cannot hide a load failure.
        if (state != 7 || newState == -1)
            state = newState;
    }
    
    private void releaseImage(int idx)
    {
        // Dropping the reference lets a following System.gc reclaim the image.
        images[idx] = null;
    }
    
    private void loadImage(int idx)
    {
        try
        {
            // The path is "/" plus the table name plus ".png". On failure the slot keeps its old
            // value, and state 7 waits for fire and then exits.
            images[idx] = Image.createImage(new StringBuffer().append("/").append(SpriteData.imageNames[idx]).append(".png").toString());
        }
        catch(Exception exception)
        {
            setState(7);
            System.out.println(new StringBuffer().append("Load error: ").append(SpriteData.imageNames[idx]).append(" (").append(idx).append(")").toString());
        }
    }
    
    public GameCanvas()
    {
        // The instance initializers have already run at this point, so soundOn and hintOn hold
        // their defaults when loadRecords writes a first record.
        resumeRequested = false;
        headerHeight = 0;
        footerHeight = 0;
        keyUp = false;
        Display.getDisplay(Main.midlet).setCurrent(this);
        try
        {
            TextLoader.loadTexts("/text.utf");
        }
        catch(Exception exception) { }
        // Must exist before loadRecords, which fills it.
        highScores = new int[12];
        setFullScreenMode(true);
        loadRecords();
        (new Thread(this)).start();
    }
    
    public final void run()
    {
        frameCount = 0;
        setState(0);
        try
        {
            while (state != -1)
            {
                // One pass runs one state step and repaints. serviceRepaints blocks until paint is
                // done, so the next step never draws into the back buffer while it is being
                // copied.
                long start = System.currentTimeMillis();
                if (!inBackground)
                {
                    // keyPressed and hideNotify wait for this lock, so they never change the state
                    // mid-step.
                    synchronized (this)
                    {
                        runState();
                    }
                    repaint();
                    serviceRepaints();
                    // keyUp comes from keyReleased. Clearing only after the step means a quick tap
                    // is still seen for one full step.
                    if (keyUp)
                        clearKeys();
                }
                long end;
                // Pads each pass to 50 ms: a step that took 30 ms waits another 20. Nothing calls
                // notify, so the wait is a timed sleep; a slow step only yields.
                if ((end = System.currentTimeMillis() - start) < 50L)
                    synchronized (this)
                    {
                        wait(50L - end);
                    }
                else
                    Thread.yield();
                frameCount++;
            }
        }
        catch(InterruptedException exception) { }
        // Reached when the state becomes -1, or when the wait is interrupted.
        Main.midlet.destroyApp(true);
    }
    
    private void runState()
    {
        switch(state)
        {
        case 0:
            initGraphics();
            return;

        case 1:
            playIntro();
            return;

        case 2:
            updateMenu();
            return;

        case 3:
            startLevel();
            return;

        case 4:
            updateGame();
            return;

        case 6:
            finishGame();
            return;

        case 5:
            updateStory();
            return;

        case 7:
            waitForKey();
            return;

        case -1:
            return;
        }
    }
    
    private void initGraphics()
    {
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The buffer has the same size on every screen; paint centres it and fills the margins
        // with black.
        backBuffer = Image.createImage(132, 176);
        frameGraphics = backBuffer.getGraphics();
        images = new Image[42];
        // Loads the three intro pictures, images 0 to 2, which animFrame steps through.
        for (int idx = 0; idx < 3; idx++)
            loadImage(idx);

        frameGraphics.setColor(0);
        frameGraphics.fillRect(0, 0, 132, 176);
        animFrame = 0;
        stateTick = 0;
        setState(1);
    }
    
    private void playIntro()
    {
        if (stateTick < 29)
        {
            for (int idx = 0; idx < stateTick + 1; idx++)
            {
                int top = 3 - stateTick + idx;
                if (top >= 0)
                {
                    frameGraphics.setClip(0, idx * 8 + top, 132, 1);
                    frameGraphics.drawImage(images[animFrame], 0, 0, 20);
                    int bottom = idx * 8 + 4 + stateTick - idx;
                    frameGraphics.setClip(0, bottom, 132, 1);
                    frameGraphics.drawImage(images[animFrame], 0, 0, 20);
                }
            }

        }
        // Fire jumps to tick 80. The increment below makes it 81, and animFrame 2 becomes 3, so
        // the whole intro is skipped at once.
        if (firePressed)
        {
            stateTick = 80;
            animFrame = 2;
        }
        stateTick++;
        // Each picture stays for 81 ticks. After the third, the intro images are freed, the menu
        // assets are loaded, and state 6 shows the loading panel before the menu.
        if (stateTick > 80)
        {
            clearKeys();
            animFrame++;
            if (animFrame == 3)
            {
                for (int i = 0; i < 3; i++)
                    releaseImage(i);

                System.gc();
                setState(6);
                loadImage(4);
                loadImage(5);
                loadImage(3);
                loadImage(6);
                loadImage(18);
                // The digit strip holds ten equal cells, so one width is a tenth of the image.
                digitWidth = images[18].getWidth() / 10;
                digitHeight = images[18].getHeight();
            }
            stateTick = 0;
        }
    }
    
    private void wrapText(String text, int maxWidth)
    {
        // Splits text at spaces and '\n' into lines no wider than maxWidth pixels and stores them
        // in textLines, with room for at most 150 lines. lastSpace is the last break that still
        // fits. For "aa bb cc dd", when "aa bb cc" is too wide at the third space, "aa bb" is
        // emitted and the next line starts at "cc".
        String[] lines = new String[150];
        int idx = 0;
        int count = 0;
        int start = 0;
        int lastSpace = 0;
        for (; idx < text.length(); idx++)
            if (text.charAt(idx) == ' ')
            {
                if (textWidth(text.substring(start, idx)) <= maxWidth)
                {
                    lastSpace = idx;
                } else
                {
                    // A single word wider than the limit is still cut at the next space, so every
                    // line moves forward.
                    if (start == lastSpace)
                        lastSpace = idx;
                    lines[count++] = text.substring(start, lastSpace);
                    start = lastSpace + 1;
                    lastSpace = idx;
                }
            } else
            if (text.charAt(idx) == '\n')
                if (textWidth(text.substring(start, idx)) <= maxWidth)
                {
                    lines[count++] = text.substring(start, idx);
                    lastSpace = start = idx + 1;
                } else
                {
                    // Text before a newline that is too wide is split once more at lastSpace,
                    // giving two lines.
                    lines[count++] = text.substring(start, lastSpace);
                    lines[count++] = text.substring(lastSpace + 1, idx);
                    lastSpace = start = idx + 1;
                }

        // Takes care of the tail after the last separator; a tail ending in a space or newline has
        // already been emitted. The text must not be empty, since the test reads the character
        // before idx.
        if (text.charAt(idx - 1) != '\n' && text.charAt(idx - 1) != ' ')
            if (textWidth(text.substring(start, idx)) <= maxWidth)
            {
                lines[count++] = text.substring(start, idx);
            } else
            {
                lines[count++] = text.substring(start, lastSpace);
                lines[count++] = text.substring(lastSpace + 1, idx);
            }
        textLines = new String[count];
        for (int k = 0; k < count; k++)
            textLines[k] = lines[k];

        // New text always starts unscrolled.
        scrollOffset = 0;
        System.gc();
    }
    
    // Draws a score and the three letters packed into one int; the letter being edited blinks.
    private void drawScoreEntry(int value, int packed, int y, int count)
    {
        // Six digits plus a gap make 7 digit widths, and the three letters take 27 pixels; the
        // block is centred in the 132-pixel width. Letters before count are drawn steadily, the
        // one at count is hidden 4 ticks in every 8, and later ones are hidden. A count of 3 shows
        // all three steadily, as in the score table.
        int x0 = (132 - (digitWidth * 7 + 27)) / 2;
        drawCounter(x0, y - 1, value, 6);
        int x = x0 + digitWidth * 7;
        if (count != 0 || (blinkTimer & 7) <= 3)
            drawChar(x, y, packed & 0xff);
        x += 9;
        if (count > 1 || count == 1 && (blinkTimer & 7) <= 3)
            drawChar(x, y, packed >> 8 & 0xff);
        x += 9;
        if (count > 2 || count == 2 && (blinkTimer & 7) <= 3)
            drawChar(x, y, packed >> 16 & 0xff);
    }
    
    private void drawMenu(String[] items, int top, int bottom)
    {
        // The room left is 176 minus both reserves minus 16, at 12 pixels per row. With reserves
        // of 40 and 8 this gives 112, so 9 rows.
        int avail = 176 - top - bottom - 10 - 6;
        int maxRows = avail / 12;
        int rows = items.length <= maxRows ? items.length : maxRows;
        int drawY;
        if (items.length > maxRows)
        {
            int h = 8 + (maxRows - 1) * 12;
            h += 17;
            drawY = top + (176 - top - bottom - h) / 2;
        } else
        {
            drawY = top + (176 - top - bottom - 12 * rows) / 2;
        }
        // An up arrow, the top 5 lines of image 3, shows that there are lines above.
        if (scrollOffset != 0)
        {
            frameGraphics.setClip(61, drawY, 10, 5);
            frameGraphics.drawImage(images[3], 61, drawY, 20);
        }
        if (items.length > maxRows)
            drawY += 8;
        textX = 0;
        // Rows above the scroll position are still walked, so a "[" line above the view keeps its
        // effect on the rows shown.
        for (int row = 0; row < scrollOffset + rows; row++)
        {
            String line;
            // A line starting with "[" is drawn without the bracket, and its centred x is kept for
            // the lines that follow. A "]" line draws blank and switches back to centring each
            // line on its own.
            if ((line = items[row]).startsWith("["))
            {
                line = items[row].substring(1);
                textX = (132 - textWidth(line)) / 2;
            }
            if (row < scrollOffset)
                continue;
            if (line.startsWith("]"))
            {
                line = "";
                textX = 0;
            }
            if (textX != 0)
                drawText(textX, drawY, line, 0);
            else
                drawText(0, drawY, line, 1);
            drawY += 12;
        }

        // A down arrow, the lower part of image 3 clipped to 5 lines, shows that more lines
        // follow.
        if (scrollOffset + maxRows < items.length)
        {
            frameGraphics.setClip(61, drawY, 10, 5);
            frameGraphics.drawImage(images[3], 61, drawY - 5, 20);
        }
        // Scrolling is applied after drawing, so the change appears on the next tick.
        if (upPressed)
            if (scrollOffset > 0)
            {
                scrollOffset--;
                clearKeys();
            }
        if (downPressed)
            if (scrollOffset < items.length - maxRows)
            {
                scrollOffset++;
                clearKeys();
            }
    }
    
    private void setMenu(int[] ids, int selected)
    {
        // The menu is rebuilt only for a different array. selected is a menu id, and its index
        // becomes menuIndex; if the id is not in the array, menuIndex stays as it was.
        if (menuIds != ids)
        {
            scrollOffset = 0;
            menuItems = new String[ids.length];
            for (int idx = 0; idx < menuItems.length; idx++)
                menuItems[idx] = TextLoader.textTable[ids[idx]];

            menuIds = ids;
            for (int idx = 0; idx < menuIds.length; idx++)
                if (menuIds[idx] == selected)
                    menuIndex = idx;

        }
    }
    
    private static int indexOfMenuId(int id)
    {
        int idx;
        // Returns menuIds.length when the id is absent.
        for (idx = 0; idx < menuIds.length && menuIds[idx] != id; idx++);
        return idx;
    }
    
    private void updateMenu()
    {
        // Screen 0 builds the menu scene once: background 7, bouncing sprite 8, 40 and 8 pixel
        // reserves. It then branches to name entry (10) when finishGame found a high score, or to
        // text 24 (11) after the last level, or to 14 when resumeRequested is set.
        if (sceneState == 0)
        {
            letterIndex = 0;
            letterCode = 65;
            sceneState = 1;
            loadImage(7);
            loadImage(8);
            headerHeight = 40;
            footerHeight = 8;
            setMenu(mainMenuIds, 2);
            if (newHighScore)
                sceneState = 10;
            if (gameCompleted)
            {
                wrapText(TextLoader.textTable[24], 112);
                sceneState = 11;
                gameCompleted = false;
            }
            if (resumeRequested)
                sceneState = 14;
        }
        // Image 7 may be missing if its load failed; in that case the background is not drawn.
        if (images[7] != null)
        {
            frameGraphics.setClip(0, 0, 132, 176);
            frameGraphics.drawImage(images[7], 0, 0, 20);
            frameGraphics.setClip(57, 169, 18, 4);
            // The sprite is clipped to a 4-line strip at the bottom, so it rises and falls through
            // it by bounceFrames times 4 pixels.
            frameGraphics.drawImage(images[8], 57, 169 - bounceFrames[frameCount / 3 % bounceFrames.length] * 4, 20);
        }
        if (sceneState == 7)
        {
            frameGraphics.setColor(0x4d0321);
            frameGraphics.setClip(0, 0, 132, 176);
            frameGraphics.fillRect(0, 0, 132, 176);
            handleMenuInput(true);
            if (firePressed)
            {
                // Fire with id 12 under the cursor turns sound on; any other entry turns it off.
                if (selectedItem == 12)
                    soundOn = 1;
                else
                    soundOn = 0;
                clearKeys();
                sceneState = 0;
            }
        }
        if (sceneState == 1)
        {
            // The main menu passes false, so the cursor may reach every entry. The other menus
            // pass true, which keeps it off their first two entries.
            handleMenuInput(false);
            if (firePressed)
            {
                clearKeys();
                if (selectedItem == 31)
                {
                    sendScore();
                    sceneState = 12;
                }
                if (selectedItem == 5)
                {
                    wrapText(TextLoader.textTable[0], 112);
                    sceneState = 4;
                }
                if (selectedItem == 4)
                {
                    wrapText(TextLoader.textTable[1], 112);
                    sceneState = 3;
                }
                if (selectedItem == 43)
                    sceneState = 9;
                if (selectedItem == 3)
                {
                    setMenu(optionsMenuIds, 7);
                    sceneState = 2;
                }
                if (selectedItem == 2)
                    sceneState = 8;
                // Id 47 asks the platform to open Main.midlet.wapLink; any failure is ignored.
                if (selectedItem == 47)
                    try
                    {
                        Main.midlet.platformRequest(Main.midlet.wapLink);
                    }
                    catch(Exception exception) { }
                if (selectedItem == 6)
                {
                    setMenu(creditsMenuIds, 13);
                    sceneState = 5;
                }
            }
        } else
        if (sceneState == 9)
        {
            // 84 pixels are seven rows of 12: the heading, a gap, and five scores.
            int top = headerHeight + (176 - headerHeight - footerHeight - 84) / 2;
            drawText(0, top, TextLoader.textTable[43], 1);
            top += 24;
            for (int row = 0; row < 5; row++)
                drawScoreEntry(highScores[row * 2], highScores[row * 2 + 1], top + row * 12, 3);

            if (firePressed)
            {
                clearKeys();
                sceneState = 1;
            }
        } else
        if (sceneState == 10)
        {
            int top = headerHeight + (176 - headerHeight - footerHeight - 48) / 2;
            drawText(0, top, TextLoader.textTable[44], 1);
            top += 12;
            drawText(0, top, TextLoader.textTable[45], 1);
            top += 24;
            // Clears the byte of the current initial, then writes letterCode into it. With
            // letterIndex 1 the mask is 0xff00ff, which keeps bytes 0 and 2 before 66 << 8 is ORed
            // in.
            nameValue &= 255 << letterIndex * 8 ^ 0xffffff;
            nameValue |= letterCode << letterIndex * 8;
            drawScoreEntry(score, nameValue, top, letterIndex);
            blinkTimer++;
            if (upPressed)
            {
                clearKeys();
                letterCode--;
                // Up steps backwards through 65 to 90 and wraps from 65 to 90; down wraps the
                // other way.
                if (letterCode < 65)
                {
                    letterCode = 90;
                    return;
                }
            } else
            if (downPressed)
            {
                clearKeys();
                letterCode++;
                if (letterCode > 90)
                {
                    letterCode = 65;
                    return;
                }
            } else
            if (firePressed)
            {
                clearKeys();
                letterIndex++;
                blinkTimer = 0;
                // After the third letter, one more fire is needed while all letters show steadily;
                // only then is the entry stored and the main menu shown again.
                if (letterIndex > 3)
                {
                    sceneState = 1;
                    int pos;
                    // Moves entries from slot 4 down to insertIndex one place lower. With
                    // insertIndex 2, entries 4, 3 and 2 move down, the loop leaves pos at 1, and
                    // pos++ targets slot 2. The entry pushed to slot 5 is not among the five that
                    // are saved.
                    for (pos = 4; pos >= insertIndex; pos--)
                    {
                        highScores[(pos + 1) * 2] = highScores[pos * 2];
                        highScores[(pos + 1) * 2 + 1] = highScores[pos * 2 + 1];
                    }

                    pos++;
                    highScores[pos * 2] = score;
                    highScores[pos * 2 + 1] = nameValue;
                    return;
                }
            }
        } else
        if (sceneState == 2)
        {
            // The option label is rebuilt every tick from text 7 followed by an on or off text, so
            // it follows soundOn.
            if (soundOn == 1)
                menuItems[indexOfMenuId(7)] = new StringBuffer().append(TextLoader.textTable[7]).append(TextLoader.textTable[9]).toString();
            else
                menuItems[indexOfMenuId(7)] = new StringBuffer().append(TextLoader.textTable[7]).append(TextLoader.textTable[8]).toString();
            handleMenuInput(true);
            if (firePressed)
            {
                if (selectedItem == 26)
                {
                    sceneState = 1;
                    setMenu(mainMenuIds, 3);
                } else
                if (selectedItem == 7)
                    soundOn ^= 1;
                clearKeys();
            }
        } else
        if (sceneState == 11)
        {
            drawMenu(textLines, 40, 8);
            if (firePressed)
            {
                clearKeys();
                sceneState = 1;
                setMenu(mainMenuIds, 2);
                if (newHighScore)
                    sceneState = 10;
            }
        } else
        if (sceneState == 4)
        {
            drawMenu(textLines, 40, 8);
            if (firePressed)
            {
                clearKeys();
                sceneState = 1;
                setMenu(mainMenuIds, 5);
            }
        } else
        if (sceneState == 3)
        {
            drawMenu(textLines, 40, 8);
            if (firePressed)
            {
                clearKeys();
                sceneState = 1;
                setMenu(mainMenuIds, 4);
            }
        } else
        if (sceneState == 5)
        {
            handleMenuInput(true);
            if (firePressed)
            {
                // Id 12 ends the game loop through state -1; id 13 returns to the main menu.
                if (selectedItem == 12)
                    setState(-1);
                else
                if (selectedItem == 13)
                {
                    sceneState = 1;
                    setMenu(mainMenuIds, 6);
                }
                clearKeys();
            }
        } else
        if (sceneState == 8)
        {
            // Starts a new game with 9 attempts, the first level and no score. The menu images are
            // freed before state 3 loads the level assets.
            attemptsLeft = 9;
            levelIndex = 0;
            score = 0;
            headerHeight = 0;
            footerHeight = 0;
            stateTick = 0;
            clearKeys();
            releaseImage(7);
            releaseImage(8);
            setState(3);
        }
    }
    private void releaseLevel()
    {
        // Releases every image used during play and drops both board arrays, so the ending scene
        // and the menu can load without them in memory.
        for (int i = 0; i < 3; i++)
            releaseImage(9 + i);

        for (int i = 0; i < 2; i++)
            releaseImage(12 + i);

        for (int i = 0; i < 4; i++)
            releaseImage(14 + i);

        backgroundFrames = null;
        boardCells = null;
        initialCells = null;
    }
    private void drawLoadingPanel()
    {
        // Clears the buffer and draws text 18 in a centred panel. It serves as the loading screen
        // on the tick before heavy loading.
        frameGraphics.setColor(0x4d0321);
        frameGraphics.setClip(0, 0, 132, 176);
        frameGraphics.fillRect(0, 0, 132, 176);
        drawText(0, 0, TextLoader.textTable[18], 3);
    }
    private void startLevel()
    {
        if (stateTick == 0)
        {
            drawLoadingPanel();
            stateTick++;
            return;
        }
        System.gc();
        // Tiles 9 to 11, HUD parts 12 to 17 and cursor images 19 to 23 are loaded before
        // loadBoard, because it picks the start cursor from images 19 and up.
        for (int i = 0; i < 3; i++)
            loadImage(9 + i);

        for (int i = 0; i < 2; i++)
            loadImage(12 + i);

        for (int i = 0; i < 4; i++)
            loadImage(14 + i);

        for (int i = 0; i < 5; i++)
            loadImage(19 + i);

        loadBoard(levelIndex, "/levels.bin");
        loadImage(24 + stage);
        backgroundFrames = new Image[8];
        // Each slice copies the tall image shifted up by 64 times i, so slice i holds rows 64i to
        // 64i+63. The source is then freed.
        for (int i = 0; i < 8; i++)
        {
            backgroundFrames[i] = Image.createImage(64, 64);
            tileGraphics = backgroundFrames[i].getGraphics();
            tileGraphics.drawImage(images[24 + stage], 0, -i * 64, 20);
        }

        releaseImage(24 + stage);
        moveCount = 0;
        idleCount = 0;
        filledCount = 0;
        showChain = false;
        animating = false;
        stateTick = 0;
        setState(4);
        System.gc();
        // The countdown starts here, but the intro sub-state 1 keeps pushing this time forward
        // until play begins.
        levelStartTime = System.currentTimeMillis();
        subState = 1;
    }
    private void moveTo(int nx, int ny)
    {
        int widthAtLevel = boardWidths[levelIndex];
        // A free target cell gets filled, gives 10 points and extends the current chain. A blocked
        // cell counts as an idle tick instead.
        if (boardCells[nx + ny * widthAtLevel] < 2)
        {
            idleCount = 0;
            moveCount++;
            cursorX = nx;
            cursorY = ny;
            remainingCells--;
            boardCells[cursorX + cursorY * widthAtLevel] = 2;
            filledCount++;
            score += 10;
        } else
        {
            handleStuck();
        }
        clearKeys();
    }
    private void handleStuck()
    {
        // Runs on every tick without a successful move. The fifth call in a row ends the chain:
        // more than 4 moves pay 50 points each, so 7 moves pay 350 and show "*7".
        if (idleCount > 3)
        {
            if (moveCount > 4)
            {
                lastChain = moveCount;
                showChain = true;
                score += lastChain * 50;
                chainTimer = 0;
            }
            idleCount = 0;
            moveCount = 0;
            return;
        }
        idleCount++;
    }
    private void restartLevel()
    {
        // Restarts the current board after it got stuck or the time ran out: one attempt is used,
        // the board is copied back from initialCells, and play resumes. At zero attempts the
        // game-over panel shows instead.
        moveCount = 0;
        attemptsLeft--;
        if (attemptsLeft == 0)
        {
            subState = 6;
            return;
        }
        filledCount = 0;
        subState = 2;
        restoreLevel();
        levelStartTime = System.currentTimeMillis();
    }
    private void updateGame()
    {
        // Sub-states 4, 6, 7 and 10 do not redraw the board, so their panel or menu sits on the
        // last frame of play.
        if (subState == 4)
        {
            drawText(0, 0, TextLoader.textTable[20], 3);
            if (firePressed)
            {
                clearKeys();
                releaseLevel();
                sceneState = 0;
                // A complete board leads to the ending scene, which will advance levelIndex.
                endingState = 1;
                setState(5);
                stateTick = 0;
                return;
            }
        } else
        if (subState == 6)
        {
            drawText(0, 0, TextLoader.textTable[36], 3);
            if (firePressed)
            {
                clearKeys();
                stateTick = 0;
                state = 6;
                return;
            }
        } else
        if (subState == 7)
        {
            handleMenuInput(true);
            if (firePressed)
            {
                if (selectedItem == 17)
                {
                    stateTick = 0;
                    setState(6);
                } else
                if (selectedItem == 16)
                {
                    // Resuming shifts levelStartTime forward by the time spent paused, so the
                    // countdown does not lose that time.
                    subState = savedSubState;
                    prevMenuIds = pausedMenuIds;
                    menuIndex = savedSelection;
                    frameCount = savedFrame;
                    levelStartTime += System.currentTimeMillis() - pausedAt;
                }
                clearKeys();
            }
        } else
        if (subState == 10)
        {
            drawText(0, 0, TextLoader.textTable[35], 3);
            if (firePressed)
            {
                clearKeys();
                restartLevel();
                return;
            }
        } else
        {
            frameGraphics.setClip(0, 0, 132, 176);
            // Three by three 64-pixel tiles cover the 132x176 buffer.
            for (int y = 0; y < 176; y += 64)
            {
                for (int x = 0; x < 132; x += 64)
                    frameGraphics.drawImage(backgroundFrames[frameCount % 8], x, y, 20);
            }
            int widthAtLevel = boardWidths[levelIndex];
            // Isometric board, scrolled so the cursor stays at the screen centre.
            int px = 66 - (10 * cursorX - 10 * cursorY) - 10;
            int py = 88 - (5 * cursorX + 5 * cursorY) + 5 + 4;
            // Per column the position moves +10,+5 and per row -10,+5, so cell (col,row) is drawn
            // at px0+10(col-row), py0+5(col+row). The cursor cell therefore lands at 56,97. With
            // the bottom-left anchor 36 its 20-pixel tile spans x 56 to 76, centred on 66.
            for (int row = 0; row < widthAtLevel; row++)
            {
                for (int col = 0; col < widthAtLevel; col++)
                {
                    byte cell;
                    if ((cell = boardCells[col + row * widthAtLevel]) < 5)
                    {
                        // Tiles fully outside the buffer are skipped; a tile is 20 wide and
                        // reaches 14 lines above its bottom-left anchor.
                        if (px + 20 > 0 && py > 0 && px < 132 && py - 14 < 176)
                        {
                            Image image = images[9 + cell];
                            frameGraphics.setClip(0, 0, 132, 176);
                            frameGraphics.drawImage(image, px, py, 36);
                        }
                        if (col == cursorX && row == cursorY)
                        {
                            int height = cursorImage.getHeight();
                            frameGraphics.setClip(px + 3, py - height - 4, 13, height);
                            // The cursor image is a strip of seven 13-pixel frames. Frame
                            // (frameCount >> 1) % 7 advances every two ticks and is clipped above
                            // its tile.
                            frameGraphics.drawImage(cursorImage, px - (frameCount >> 1) % 7 * 13 + 3, py - 4, 36);
                        }
                    }
                    px += 10;
                    py += 5;
                }

                px -= (widthAtLevel + 1) * 10;
                py -= (widthAtLevel - 1) * 5;
            }

            if (subState == 1)
            {
                drawText(0, 0, new StringBuffer().append(TextLoader.textTable[19]).append(formatNumber(levelIndex + 1)).toString(), 3);
                // The level number shows for 41 ticks; meanwhile the clock start keeps moving, so
                // the countdown does not run yet.
                if (stateTick > 40)
                {
                    subState = 2;
                    stateTick = 0;
                } else
                {
                    stateTick++;
                    levelStartTime = System.currentTimeMillis();
                }
            } else
            {
                if (filledCount == totalTargets)
                    subState = 4;
                if (!animating)
                {
                    hasFreeNeighbor = false;
                    // Checks the four orthogonal neighbours for a free cell, value below 2.
                    if (boardCells[cursorX + 1 + cursorY * widthAtLevel] < 2)
                        hasFreeNeighbor = true;
                    if (boardCells[cursorX - 1 + cursorY * widthAtLevel] < 2)
                        hasFreeNeighbor = true;
                    if (boardCells[cursorX + (cursorY + 1) * widthAtLevel] < 2)
                        hasFreeNeighbor = true;
                    if (boardCells[cursorX + (cursorY - 1) * widthAtLevel] < 2)
                        hasFreeNeighbor = true;
                    // With no free neighbour and the board unfinished, the stuck image 23 plays
                    // from frameCount 0; at frameCount 14 restartLevel restarts the board.
                    if (!hasFreeNeighbor && filledCount != totalTargets)
                    {
                        frameCount = 0;
                        animating = true;
                        cursorImage = images[23];
                    } else
                    if (upPressed)
                    {
                        cursorImage = images[22];
                        moveTo(cursorX - 1, cursorY);
                    } else
                    if (downPressed)
                    {
                        cursorImage = images[19];
                        moveTo(cursorX + 1, cursorY);
                    } else
                    if (leftPressed)
                    {
                        cursorImage = images[20];
                        moveTo(cursorX, cursorY + 1);
                    } else
                    if (rightPressed)
                    {
                        cursorImage = images[21];
                        moveTo(cursorX, cursorY - 1);
                    } else
                    {
                        handleStuck();
                    }
                } else
                if (frameCount == 14)
                    restartLevel();
                if (showChain)
                {
                    // An x of -1 with flag 1 is centred; the chain text rises one pixel per tick
                    // for 11 ticks.
                    drawText(-1, 58 - chainTimer, new StringBuffer().append(TextLoader.textTable[42]).append("*").append(formatNumber(lastChain)).toString(), 1);
                    chainTimer++;
                    if (chainTimer > 10)
                        showChain = false;
                }
            }
            elapsedTime = System.currentTimeMillis() - levelStartTime;
            int timeLeft;
            // The countdown shows 99 units of 1.5 s each: after 15 s elapsed it reads 89, and at 0
            // the time-up panel appears.
            if ((timeLeft = 99 - (int)(elapsedTime / 1500L)) <= 0)
                subState = 10;
            frameGraphics.setClip(0, 0, 132, 176);
            // Anchor 24 is top-right, so image 15 ends at the right edge; anchor 36 is
            // bottom-left, so image 17 sits on the bottom edge.
            frameGraphics.drawImage(images[16], 0, 0, 20);
            int bannerY = images[16].getHeight();
            frameGraphics.drawImage(images[14], 0, bannerY, 20);
            frameGraphics.drawImage(images[15], 132, bannerY, 24);
            frameGraphics.drawImage(images[17], 0, 176, 36);
            drawCounter(17, 11, attemptsLeft, 1);
            drawCounter(45, 2, score, 6);
            drawCounter(110, 11, timeLeft, 2);
        }
    }
    private void finishGame()
    {
        // Tick 0 draws the loading panel. The next tick frees the play assets, returns to the
        // menu, and finds the first table slot the score beats. With entries of 50000 and 40000, a
        // score of 42000 gets slot 1.
        if (stateTick != 0)
        {
            releaseLevel();
            stateTick = 0;
            setState(2);
            sceneState = 0;
            setMenu(mainMenuIds, 2);
            insertIndex = -1;
            newHighScore = false;
            for (int i = 0; i < 5; i++)
                if (score > highScores[i * 2])
                {
                    insertIndex = i;
                    newHighScore = true;
                    break;
                }

        } else
        {
            drawLoadingPanel();
            stateTick++;
        }
        resumeRequested = false;
    }
    private void updateStory()
    {
        if (stateTick == 0)
        {
            drawLoadingPanel();
            stateTick++;
            return;
        }
        if (endingState == 1)
        {
            // Loads the scene background 28, the stage picture 34+stage, the extra picture
            // 38+stage and five overlay sprites 29 to 33.
            System.gc();
            loadImage(28);
            loadImage(34 + stage);
            loadImage(38 + stage);
            for (int i = 0; i < 5; i++)
                loadImage(29 + i);

            spriteStep = 0;
            cycleCount = 0;
            endingState = 3;
        }
        if (endingState == 3)
        {
            frameGraphics.setClip(0, 0, 132, 176);
            frameGraphics.drawImage(images[28], 0, 0, 20);
            frameGraphics.drawImage(images[34 + stage], SpriteData.girlPositions[stage * 2], SpriteData.girlPositions[stage * 2 + 1], 20);
            // Shows levelIndex % 5 overlays, plus one more during the second half of each 8-tick
            // round. For the third level of a group, 2 overlays show on ticks 0 to 3 and 3 on
            // ticks 4 to 7.
            for (int i = 0; i < levelIndex % 5 + (spriteStep >> 2); i++)
                frameGraphics.drawImage(images[29 + i], SpriteData.rockPositions[i * 2], SpriteData.rockPositions[i * 2 + 1], 20);

            spriteStep++;
            if (spriteStep == 8)
            {
                spriteStep = 0;
                cycleCount++;
            }
            // Four rounds of 8 ticks, 32 ticks in all, before the text appears.
            if (cycleCount == 4)
                endingState = 4;
        }
        if (endingState == 4)
        {
            // Text 37 to 41 is chosen by the level's position within its group of five.
            wrapText(TextLoader.textTable[37 + levelIndex % 5], 112);
            drawMenuList(textLines, -1, -1, -1, -1, false);
            if (firePressed)
            {
                clearKeys();
                // Only the last level of a group of five shows the extra picture 38+stage.
                if (levelIndex % 5 == 4)
                    endingState = 5;
                else
                    endingState = 6;
            }
        }
        if (endingState == 5)
        {
            frameGraphics.setClip(0, 0, 132, 176);
            frameGraphics.drawImage(images[38 + stage], 0, 0, 20);
            if (firePressed)
            {
                clearKeys();
                endingState = 6;
            }
        }
        if (endingState == 6)
        {
            releaseImage(28);
            releaseImage(34 + stage);
            releaseImage(38 + stage);
            for (int i = 0; i < 5; i++)
                releaseImage(29 + i);

            levelIndex++;
            gameCompleted = false;
            // After level 20 the game returns to the menu with gameCompleted set, so the menu shows
            // text 24 and then name entry.
            if (levelIndex == 20)
            {
                setState(6);
                gameCompleted = true;
            } else
            {
                setState(3);
            }
            stateTick = 0;
        }
    }
    private void waitForKey()
    {
        // After a load error the game waits for fire and then quits.
        if (firePressed)
        {
            clearKeys();
            setState(-1);
        }
    }
    private void drawCounter(int x, int y, int value, int digitCount)
    {
        // Draws value with exactly digitCount digits and leading zeros, clipping each cell out of
        // the digit strip. For 42 with 3 digits, place starts at 100 and the digits come out as 0,
        // 4, 2. Cells overlap by one pixel.
        int place = 1;
        for (int i = 0; i < digitCount - 1; i++)
            place *= 10;

        for (int i = 0; i < digitCount; i++)
        {
            int digit = value / place;
            value -= digit * place;
            place /= 10;
            frameGraphics.setClip(x, y, digitWidth, digitHeight);
            frameGraphics.drawImage(images[18], x - digitWidth * digit, y, 20);
            x += digitWidth - 1;
        }
    }
    private void drawPip(int frame, int x, int y)
    {
        // Image 4 is a column of 6x6 frames; frame picks one by shifting the image up by 6 times
        // frame.
        frameGraphics.setClip(x, y, 6, 6);
        frameGraphics.drawImage(images[4], x, y - frame * 6, 20);
    }
    private void drawPanel(int x, int y, int w, int h, int flags)
    {
        // Fills the interior and then frames it with pips: frames 1 and 6 along the top and
        // bottom, 3 and 4 down the sides, 0, 2, 5 and 7 at the corners. Outer size is w+12 by
        // h+12. Flag 1 centres it horizontally and flag 2 vertically.
        frameGraphics.setColor(0x001c1c);
        if ((flags & 1) == 1)
            x = (132 - w - 12) / 2;
        if ((flags & 2) == 2)
            y = (176 - h - 12) / 2;
        int px = x;
        int py = y;
        frameGraphics.setClip(0, 0, 132, 176);
        frameGraphics.fillRect(px + 6, py + 6, w, h);
        w += 6;
        h += 6;
        for (int col = 1; col < w / 6 + 1; col++)
        {
            drawPip(1, x + col * 6, y);
            drawPip(6, x + col * 6, y + h);
        }

        y += 6;
        for (int row = 1; row < h / 6 + 1; row++)
        {
            drawPip(3, x, y);
            drawPip(4, x + w, y);
            y += 6;
        }

        drawPip(0, px, py);
        drawPip(5, px, py + h);
        drawPip(2, px + w, py);
        drawPip(7, px + w, py + h);
    }
    private static String formatNumber(int value)
    {
        String s = "";
        int leading = 0;
        // Writes up to seven digits with no leading zeros: 305 gives "305". Zero returns early,
        // since otherwise every digit would be skipped.
        int divisor = 1000000;
        if (value == 0)
            return "0";
        if (value < 0)
        {
            s = new StringBuffer().append(s).append("-").toString();
            value = Math.abs(value);
        }
        for (int i = 0; i < 7; i++)
        {
            int digit = value / divisor;
            value -= digit * divisor;
            if (digit != 0 || leading != 0)
            {
                leading = 1;
                s = new StringBuffer().append(s).append(digits[digit]).toString();
            }
            divisor /= 10;
        }

        return s;
    }
    public final void paint(Graphics g)
    {
        if (backBuffer != null)
        {
            g.setColor(0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Centres the buffer. On a screen smaller than 132x176 the offset goes negative and
            // the edges are cut off.
            g.drawImage(backBuffer, (screenWidth - 132) / 2, (screenHeight - 176) / 2, 20);
        }
    }
    private void clearKeys()
    {
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        keyUp = false;
    }
    public final synchronized void keyPressed(int keyCode)
    {
        // Presses are ignored while a release is pending, until the loop clears the flags after
        // its step.
        if (keyUp)
            return;
        switch(getGameAction(keyCode))
        {
        case UP:
            upPressed = true;
            break;

        case DOWN:
            downPressed = true;
            break;

        case LEFT:
            leftPressed = true;
            break;

        case RIGHT:
            rightPressed = true;
            break;

        case FIRE:
            firePressed = true;
            break;
        }
        // The numeric keys 2, 4, 6, 8 and 5 act as up, left, right, down and fire, as well as the
        // game actions mapped above.
        switch(keyCode)
        {
        case KEY_NUM8:
            downPressed = true;
            break;

        case KEY_NUM2:
            upPressed = true;
            break;

        case KEY_NUM6:
            rightPressed = true;
            break;

        case KEY_NUM4:
            leftPressed = true;
            break;

        case KEY_NUM5:
            firePressed = true;
            break;
        }
        // Fire also tries to pause, but pauseGame acts only during active play.
        if (firePressed)
            pauseGame();
    }

    private void pauseGame()
    {
        // Pauses only in state 4 with play running (sub-state 2). It saves the menu and frame
        // state and the pause time, then shows the pause menu.
        if (state == 4 && subState != 7 && subState == 2)
        {
            clearKeys();
            savedFrame = frameCount;
            savedSelection = menuIndex;
            pausedMenuIds = prevMenuIds;
            savedSubState = subState;
            // If the pause menu array is already current, setMenu does nothing; index 2 is where
            // id 16 sits in pauseMenuIds.
            menuIndex = 2;
            setMenu(pauseMenuIds, 16);
            subState = 7;
            pausedAt = System.currentTimeMillis();
        }
    }
    public final void keyReleased(int keyCode)
    {
        // Only marks that a key went up; run clears all flags after the current step.
        keyUp = true;
    }
    // Maps a character code to its cell in the font image.
    private static int glyphIndex(int code)
    {
        // The result indexes glyphWidths and the 8-column font grid. Codes 12 to 32 all land in
        // cell 0, and 65 lands in cell 33.
        if (code >= 256)
            code -= 848;
        if (code >= 192)
            code -= 109;
        else
        if (code >= 32)
            code -= 13;
        else
        if (code >= 12)
            code = 19;
        code -= 19;
        return code;
    }
    private int maxWidth(String[] items)
    {
        int max = 0;
        for (int i = 0; i < items.length; i++)
        {
            int w;
            if ((w = textWidth(items[i])) > max)
                max = w;
        }

        return max;
    }
    private int textWidth(String text)
    {
        int width = 0;
        // Proportional width: the sum of each glyph's width from glyphWidths.
        for (int i = 0; i < text.length(); i++)
            width += SpriteData.glyphWidths[glyphIndex(text.charAt(i))];

        return width;
    }
    private int drawChar(int x, int y, int ch)
    {
        int glyph = glyphIndex(ch);
        frameGraphics.setClip(x, y, 10, 10);
        // Font image 5 is a grid of 10x10 cells, 8 per row: glyph 33 is column 1, row 4. The
        // return value advances by the glyph's own width, not by 10.
        frameGraphics.drawImage(images[5], x - (glyph & 7) * 10, y - (glyph >> 3) * 10, 20);
        return x + SpriteData.glyphWidths[glyph];
    }
    private void handleMenuInput(boolean hasTitle)
    {
        // selectedItem is read before the arrows move the cursor, so a fire in this tick acts on
        // the entry drawn last tick.
        selectedItem = menuIds[menuIndex];
        handleMenuInputAt(-1, -1, hasTitle);
    }
    private void handleMenuInputAt(int x, int y, boolean hasTitle)
    {
        int minIndex;
        if (hasTitle)
            minIndex = 2;
        else
            minIndex = 0;
        drawMenuList(menuItems, x, y, -1, -1, true);
        if (upPressed)
        {
            // Up wraps to the last entry and down wraps to minIndex; "#" entries are stepped over
            // in both directions.
            do
            {
                menuIndex--;
                if (menuIndex < minIndex)
                    menuIndex = menuItems.length - 1;
            } while (menuItems[menuIndex].equals("#"));
            clearKeys();
        }
        if (downPressed)
        {
            do
            {
                menuIndex++;
                if (menuIndex > menuItems.length - 1)
                    menuIndex = minIndex;
            } while (menuItems[menuIndex].equals("#"));
            clearKeys();
        }
    }
    private void drawMenuList(String[] items, int x, int y, int w, int h, boolean highlight)
    {
        // -1 asks for an automatic value: width from the widest line, plus 20 for the arrows when
        // highlighting; height at 12 per line, so 5 lines give 63. The panel is centred between
        // the reserves.
        if (w == -1)
        {
            w = maxWidth(items) + 6;
            if (highlight)
                w += 20;
        }
        if (h == -1)
            h = (items.length - 1) * 12 + 6 + 10 - 1;
        if (x == -1)
            x = (132 - w - 12) / 2;
        if (y == -1)
            y = headerHeight + (176 - h - 12 - headerHeight - footerHeight) / 2;
        drawPanel(x, y, w, h, 0);
        x += 6;
        y += 9;
        for (int idx = 0; idx < items.length; idx++)
        {
            if (!items[idx].equals("#"))
            {
                int textW = textWidth(items[idx]);
                int tx = x + (w - textW) / 2;
                // Image 6 holds two arrows in 20 pixels, with frames stacked 9 lines apart. The
                // left arrow is clipped from its left half, and the right one is drawn 10 pixels
                // further left so its right half shows.
                int arrowY = y - arrowFrames[(frameCount >> 1) % arrowFrames.length] * 9;
                if (highlight && idx == menuIndex)
                {
                    frameGraphics.setClip(tx - 2 - 10, y, 10, 9);
                    frameGraphics.drawImage(images[6], tx - 2 - 10, arrowY, 20);
                    frameGraphics.setClip(tx + textW + 2, y, 10, 9);
                    frameGraphics.drawImage(images[6], tx + textW + 2 - 10, arrowY, 20);
                }
                drawText(tx, y, items[idx], 0);
            }
            y += 12;
        }

    }
    private int drawText(int x, int y, String text, int flags)
    {
        int i = 0;
        int textW = textWidth(text);
        // Bit 1 centres, bit 2 puts y at 83, bit 4 right-aligns using x as the margin. A value of
        // exactly 3 also draws a centred panel, whose interior starts at 83, with the text one
        // line lower. Returns the text width.
        if ((flags & 1) == 1)
            x = (132 - textW) / 2;
        if ((flags & 2) == 2)
            y = 83;
        if ((flags & 4) == 4)
            x = 132 - textW - x;
        if (flags == 3)
        {
            drawPanel(0, 0, textW + 10, 10, 3);
            y++;
        }
        for (; i < text.length(); i++)
            x = drawChar(x, y, text.charAt(i));

        return textW;
    }
    public final synchronized void hideNotify()
    {
        // While hidden the loop skips steps, and active play is paused so the countdown stops.
        inBackground = true;
        pauseGame();
    }
    public final void showNotify()
    {
        inBackground = false;
    }
    private void restoreLevel()
    {
        // Copies the board as it was loaded, then puts back the start cursor saved by loadBoard.
        for (int i = 0; i < initialCells.length; i++)
            boardCells[i] = initialCells[i];

        cursorX = savedCursorX;
        cursorY = savedCursorY;
        cursorImage = savedCursorImage;
        animating = false;
    }
    private void loadBoard(int levelIdx, String path)
    {
        // Boards are stored one byte per cell, back to back, so level n starts after the areas of
        // all earlier levels; for level 2 that is 13*13*2 = 338 bytes. The finally block saves the
        // start cursor for restoreLevel and sets stage.
        InputStream stream = null;
        totalTargets = 0;
        try
        {
            stream = path.getClass().getResourceAsStream(path);
            int skip = 0;
            int level = 0;
            do
            {
                int size = boardWidths[level];
                int area = size * size;
                if (level == levelIdx)
                {
                    for (; skip != 0; skip--)
                        stream.read();

                    boardCells = new byte[area];
                    initialCells = new byte[area];
                    for (int idx = 0; idx < area; idx++)
                    {
                        byte cell;
                        if ((cell = (byte)stream.read()) < 2)
                            totalTargets++;
                        // Values from 16 up mark the start cell and the cursor's facing.
                        if (cell >= 16)
                        {
                            cursorX = idx % size;
                            cursorY = idx / size;
                            cursorImage = images[19 + cell - 16];
                            // The start cell is stored as already filled.
                            cell = 2;
                        }
                        boardCells[idx] = cell;
                        initialCells[idx] = cell;
                    }

                    return;
                }
                level++;
                skip += area;
            } while (true);
        }
        catch(IOException exception) { }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch(IOException exception) { }
            savedCursorX = cursorX;
            savedCursorY = cursorY;
            savedCursorImage = cursorImage;
            stage = levelIdx / 5;
        }
    }
    private static int toUnsigned(byte value)
    {
        if (value < 0)
            return value + 256;
        else
            return value;
    }
    private int readInt(byte[] bytes, int offset)
    {
        // Reads four bytes as a little-endian int, lowest byte first.
        return toUnsigned(bytes[offset]) + (toUnsigned(bytes[offset + 1]) << 8) + (toUnsigned(bytes[offset + 2]) << 16) + (toUnsigned(bytes[offset + 3]) << 24);
    }
    private static void writeInt(byte[] bytes, int offset, int value)
    {
        bytes[offset] = (byte)(value & 0xff);
        bytes[offset + 1] = (byte)(value >> 8 & 0xff);
        bytes[offset + 2] = (byte)(value >> 16 & 0xff);
        bytes[offset + 3] = (byte)(value >> 24 & 0xff);
    }
    private void loadRecords()
    {
        try
        {
            // Record 1 holds 64 bytes: three flag bytes, then from byte 7 five 8-byte pairs of
            // score and initials. A first run writes defaults of 50000 down to 10000. If anything
            // fails, highScores stays at zeros.
            byte[] bs = new byte[64];
            RecordStore store = RecordStore.openRecordStore("VMERDG2", true);
            if (store.getNumRecords() > 0)
            {
                store.getRecord(1, bs, 0);
                soundOn = bs[0];
                savedFlagC = bs[1];
                hintOn = bs[2];
            } else
            {
                bs[0] = (byte)soundOn;
                bs[1] = (byte)savedFlagC;
                bs[2] = (byte)hintOn;
                for (int i = 0; i < 5; i++)
                {
                    writeInt(bs, 7 + i * 8, (5 - i) * 10000);
                    writeInt(bs, 7 + i * 8 + 4, 2960685);
                }

                store.addRecord(bs, 0, bs.length);
            }
            for (int i = 0; i < 5; i++)
            {
                highScores[i * 2] = readInt(bs, 7 + i * 8);
                highScores[i * 2 + 1] = readInt(bs, 7 + i * 8 + 4);
            }

            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }
    public final void saveRecords()
    {
        try
        {
            // Opening with false does not create the store; if it is missing, the exception is
            // swallowed and nothing is saved.
            byte[] bs = new byte[64];
            bs[0] = (byte)soundOn;
            bs[1] = (byte)savedFlagC;
            bs[2] = (byte)hintOn;
            for (int i = 0; i < 5; i++)
            {
                writeInt(bs, 7 + i * 8, highScores[i * 2]);
                writeInt(bs, 7 + i * 8 + 4, highScores[i * 2 + 1]);
            }
            RecordStore store = RecordStore.openRecordStore("VMERDG2", false);
            if (store.getNumRecords() > 0)
                store.setRecord(1, bs, 0, bs.length);
            else
                store.addRecord(bs, 0, bs.length);
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }
    public final void shutdown()
    {
        // Called from Main.destroyApp: ends the loop and stores the settings and the score table.
        setState(-1);
        saveRecords();
    }
    private void sendScore()
    {
        // Builds one message from text-table pieces and Main.midlet values, then wraps it into
        // textLines for display.
        String text = TextLoader.textTable[29];
        text = new StringBuffer().append(text).append(Main.midlet.sendText).toString();
        text = new StringBuffer().append(text).append(TextLoader.textTable[30]).toString();
        text = new StringBuffer().append(text).append(Main.midlet.sendPhone).toString();
        text = new StringBuffer().append(text).append(TextLoader.textTable[32]).toString();
        text = new StringBuffer().append(text).append(Main.midlet.sendPrice).toString();
        text = new StringBuffer().append(text).append(TextLoader.textTable[46]).toString();
        wrapText(text, 112);
    }

    static 
    {
        // Key flags start cleared and the menu starts at its setup screen 0.
        inBackground = false;
        sceneState = 0;
        screenWidth = 0;
        screenHeight = 0;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
    }
    {
        // Defaults that apply until loadRecords reads a stored record.
        savedFlagC = 0;
        soundOn = 1;
        hintOn = 1;
    }
    {
        extraFlag = false;
    }

}
