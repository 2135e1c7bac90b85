/*
 * Runs a jousting game as a MIDlet. The constructor loads strings and options, and startApp loads
 * sounds, images and saved tournament progress, then shows screen 4. commandAction passes command
 * ids to handleCommand, which changes screens through setScreen: exitScreen saves list cursors and
 * drops widgets, createScreen builds the next screen from widgetTable, and enterScreen prepares
 * it, with screenStack used for going back. On screen 5, beginRound sets mode bits in stateFlags
 * and calls run(), whose loop ticks roundTimer, resolves each pass at tick 50, draws into
 * backBuffer and calls advanceRound between passes. Options and tournament progress persist as
 * records 1 and 2 of one record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own command listener and as the Runnable whose run() either plays a match or, when
 * stateFlags is exactly 8995, writes the options record and returns.
 */
public class Jousting extends MIDlet implements CommandListener, Runnable
{
    /**
     * Badge cursor: values 0 to 2 mirror playerAim and 3 to 5 mirror playerSide + 3; drawBadge
     * uses it as the frame number.
     */
    int selection = 0;
    /**
     * True while the steering keys edit playerSide, false while they edit playerAim; flipped by
     * toggleSide and cleared by resetRound.
     */
    private boolean choosingSide = false;
    /**
     * Starts at -1 so the first exitScreen matches no screen-specific case.
     */
    private int screen;
    private List menuList;
    private Canvas gameView;
    private Form infoForm;
    private Image[] images;
    /**
     * Parallel to the entries of menuList: element i holds the command id for list entry i, built
     * from the entry's target bits and q's bits 10 to 13, and read by commandAction on a SELECT.
     */
    private Vector commandTargets;
    /**
     * Remembers the selected index of IMPLICIT lists per screen id, so returning to a menu
     * restores the highlighted entry; it is cleared whenever screen 2 is entered.
     */
    private Vector listCursors;
    /**
     * Back navigation: handleCommand pushes the current screen before a 0x400 jump and pops on a
     * back command.
     */
    private Vector screenStack;
    /**
     * Descriptor word p of the last form, list or canvas built; bits 0 to 3 give its kind and bits
     * 4 to 7 its list type, which exitScreen reads to decide what to release and whether to save a
     * cursor.
     */
    private int currentFlags;

    // Screen and widget descriptors: pairs of packed ints decoded by createScreen
    private int[] widgetTable = new int[]
    {
        16390, 0, 0, 4101, 114790, 1, 2834, 2, -16694923, 1026, -16760475, 2, -16695227, 1026, -16629627,
        1026, -16760731, 2050, -16727851, 1026, -16777211, 2050, -16727819, 2, 3378, 3, 50397219, 3, -16777067, 3,
        -16776907, 3, -16776891, 3, 129, 9, 32963, 1033, 50397219, 9, 5394, 8, -16695243, 1032, -16695035, 1032,
        50397219, 8, 49152032, 1028, 0, 10
    };

    /**
     * Three flags from record 1: index 0 switches the display lights, 1 allows vibration on hits,
     * and 2 allows sound in playSound.
     */
    private boolean[] options;
    /**
     * Bytes of the .lng resource after its 2-byte length header; getString indexes into it and
     * cannot work while it is null.
     */
    public static byte[] languageData;
    /**
     * Off-screen 176 by 208 picture; drawScene and renderFrame paint into it, and paint copies it
     * to the canvas.
     */
    private Image backBuffer;
    /**
     * Side chosen by the player, 0 to 2; it is raised by 3 at tick 50 when it differs from
     * rivalSide, which selects the hit frames in drawScene.
     */
    private int playerSide;
    /**
     * Rival aim 0 to 2, redrawn at random at a tick that depends on the opponent index; it is
     * raised by 3 at tick 50 when it differs from playerAim.
     */
    private int rivalAim;
    private int playerAim;
    private int rivalSide;
    /**
     * The drawn side and aim step one unit per tick toward playerSide and playerAim, so a change
     * from 0 to 2 is shown over two ticks.
     */
    private int displayedSide;
    private int displayedAim;

    /**
     * Four distinct opponent numbers 0 to 8 for the current tournament, fought in order at index
     * tournamentStats[1].
     */
    private int[] opponentIds;
    /**
     * Index 0 is 1 while a tournament is in progress, 1 is the current opponent index, 2 the round
     * to resume at, 3 the points earned this tournament (added to bankedScore on a tournament
     * win), 4 counts tournament wins, and 5 counts matches won in tournament mode.
     */
    private int[] tournamentStats;
    /**
     * Indices 0 and 1 are the two knights' points, starting at 10 and reduced by hits; 2 and 3
     * accumulate the amounts taken from 1 and 0, scaled by opponent index + 1, across the
     * tournament and feed the tie break.
     */
    private int[] scores;
    private boolean roundOver;
    private boolean paused;
    /**
     * Sum of tournamentStats[3] over won tournaments; stored with progress and shown on screen 9.
     */
    private int bankedScore;
    public boolean loaded;
    public boolean active;
    /**
     * Commands from any other displayable are dropped by commandAction, so commands from a
     * replaced screen or an alert do nothing.
     */
    private Displayable currentDisplayable;
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Bit 1 keeps the loop running; 2, 4 and 8 select the mode, with 8 marking tournament play
     * that is saved; 16, 32, 64, 128 and 256 are timed phases drawn by renderFrame; 512 sends
     * run() back to screen 2 when the loop ends.
     */
    private int stateFlags;
    /**
     * The low byte is the player's animation state and the next byte the rival's, each 1 to 4;
     * drawScene switches on both.
     */
    private int animState;
    private int frameCounter;
    /**
     * Frames of the knocked-down pose drawn so far; drawScene caps the shown frame at 3.
     */
    private int playerKnockFrame;
    /**
     * Ticks since the pass started, one per loop pass of about 100 ms; it drives the whole
     * timeline in run(), and input is accepted only below 50.
     */
    private int roundTimer;
    /**
     * Starts at Integer.MAX_VALUE and only falls by scrollSpeed, so it stays positive and every
     * modulo in drawScene is non-negative.
     */
    private int scrollY;
    /**
     * Rival's vertical position: set to 208 at tick 35, then lowered by 8 each tick.
     */
    private int lanceY;
    private int rivalKnockFrame;
    /**
     * Pixels scrollY drops per tick: 0, 10 or 20 as the player's state changes.
     */
    private int scrollSpeed;
    /**
     * Zero-based round within the current match; -2 marks a lost match for advanceRound.
     */
    private int roundNumber;
    /**
     * Rival portrait number 0 to 8, drawn as frame opponentPick + 1.
     */
    private int opponentPick;
    /**
     * Counts drawScene calls between ticks 39 and 49; the player sprites move down 4 pixels per
     * count.
     */
    private int hitFrames;
    /**
     * Keeps run() from starting a second options save while one is in progress.
     */
    private boolean savingOptions;

    /**
     * Pairs of x, y offsets read at even indexes, with each drawScene piece using its own range;
     * for example the aim piece reads 16 + 6 * (frameCounter / 2 % 2) + 2 * aim, so aim 2 on an
     * odd half-step reads indexes 26 and 27.
     */
    private int[] spriteOffsets = new int[]
    {
        11,15, 13, 11, 5, -3, -4, -24, 16, 20, 8, 12, 0, 4, -9, -4,
        29, 33, 23,34, 19, 33, 29, 31, 23, 31, 19,30,16,9,
        13,9,12,-16,15, -15,29,17, 23, 16, 14,16, 29, 17, 23,16,14,16,
        12,-4, 13, 18, 5,26, 12-23, 50-12, 15, 12, 7, 12, 3, 12,
        11-17, 27-15
    };

    /**
     * Nine slots filled by loadSounds for files 0 to 8; a slot stays null if neither file loads,
     * and playSound then skips it.
     */
    private Sound[] sounds;
    /**
     * Slot last asked to play; the next playSound call stops it first.
     */
    int currentSound = 1;

    /**
     * Loads strings and option flags and applies the lights option before any screen exists;
     * images and sounds wait for startApp.
     */
    public Jousting()
    {
        sounds = new Sound[9];
        loadLanguage("en");
        // Without strings no screen can be titled, so the MIDlet quits at once.
        if (languageData == null) destroyApp(true);
        // readFlags returns all true when record 1 is missing, so a first run starts with lights,
        // vibration and sound on.
        options = readFlags(1, 3);
        if (options[0])
        {
            try
            {
                DeviceControl.setLights(0, 100);
            }
            catch (Exception _ex) { }
        }
        else try
            {
                DeviceControl.setLights(0, 0);
            }
            catch (Exception _ex) {}
        screen = -1;
        screenStack = new Vector();
        listCursors = new Vector();
        images = new Image[46];
        backBuffer = Image.createImage(176, 208);
        opponentIds = new int[4];
        tournamentStats = new int[6];
        scores = new int[4];
    }

    /**
     * On the first start this loads assets and progress and opens screen 4; later calls only set
     * active again, which lets the game loop tick.
     */
    protected void startApp()
        {
        if (!loaded)
            {
            loadSounds();
            // Images come from /0.png to /45.png by index; a failed load leaves null, which the
            // catch in paint's screen 4 case guards against.
            for (int i = 0; i < 46; i++) try
                    {
                    images[i] = Image.createImage("/" + i + ".png");
                }
                catch (Exception _ex) { }
            // playSound(0) never stops another sound first.
            playSound(0);
            // Progress is loaded here so that tournamentStats[0] already tells command 1 whether a
            // tournament can be resumed.
            loadProgress();
            setScreen(4);
            }
        else active = true;
    }
    /**
     * While active is false the run loop skips every tick, freezing the match.
     */
    protected void pauseApp() { active = false; }
    protected void destroyApp(boolean unconditional) { notifyDestroyed(); }
    public void commandAction(Command c, Displayable d)
        {
        if (d != currentDisplayable) return;
        // For an IMPLICIT list the choice arrives as SELECT_COMMAND, so the target is looked up by
        // index in commandTargets; other commands carry their id in the priority field that
        // createScreen packed, and only its low 14 bits are passed on.
        if (c == List.SELECT_COMMAND) handleCommand(((Integer)commandTargets.elementAt(menuList.getSelectedIndex())).intValue() & 0x3FFF,
                                                    false);
        else handleCommand(c.getPriority() & 0x3FFF, c.getCommandType() == Command.BACK);
    }

    /**
     * Each listCursors entry packs screen id in the bits above 8 and an 8-bit cursor below.
     * Cursor values above 255 would be truncated by getListCursor.
     */
    private int indexOfListCursor(int id) { for (int i = 0; i < listCursors.size(); i++) if (((Integer)listCursors.elementAt(i)).intValue() >>> 8 == id) return i;
        return -1; }
    /**
     * Replaces this screen's entry or adds one; the cursor must fit in 0 to 255 to survive the
     * 8-bit packing. Example: id 2 with cursor 1 stores 513.
     */
    private void setListCursor(int id, int cursor)
        {
        int p = cursor | (id << 8);
        int i = indexOfListCursor(id);
        if (i == -1) listCursors.addElement(new Integer(p));
        else listCursors.setElementAt(new Integer(p), i);
        }

    /**
     * Returns 0 for a screen never recorded, so a first visit starts on the first entry.
     */
    private int getListCursor(int id)
        { int i = indexOfListCursor(id);
        if (i == -1) return 0;
        return ((Integer)listCursors.elementAt(i)).intValue() & 0xFF; }
    public void pushScreen(int s) { screenStack.addElement(new Integer(s)); }
    /**
     * Returns the top screen id and removes an element equal to it; the stack must not be empty.
     */
    private int popScreen()
        {
        int s =
            ((Integer)screenStack.lastElement()).intValue();
        screenStack.removeElement(screenStack.lastElement());
        return s;
        }
    /**
     * Leaving first lets exitScreen save the old list cursor and read currentFlags before
     * createScreen overwrites them.
     */
    public void setScreen(int s) { exitScreen();
        screen = s;
        enterScreen(); }
    /**
     * Builds the displayable for screen sid by scanning every (p, q) pair in widgetTable whose q
     * holds sid in its low 10 bits; the low 4 bits of p pick the kind and the other bits hold
     * string ids, targets and options. Rows apply in table order, so a screen row must come before
     * its commands and items, which attach to whatever scr holds at that point.
     */
    private Displayable createScreen(int sid)
        {
        Displayable scr = null; for (int i = 0; i < widgetTable.length; i += 2)
            {
            int p = widgetTable[i],
                q = widgetTable[i + 1];
            if (sid != (q & 0x3FF)) continue;
            switch (p & 0xF)
                {
                // Canvas: receives p's bits 14 and up, plus an id that joins q's bits 10 to 13
                // with p's bits 4 to 13.
                case 0: gameView = new GameScreen(this,
                                                      p >>> 14,
                                                      (q & 0x3C00) | ((p >> 4) & 0x3FF));
                    scr = gameView;
                    currentFlags = p;
                    // Form titled by string (p >> 4) & 0x3FF.
                    continue; case 1: infoForm = new Form(getString((p >> 4) & 0x3FF)); scr = infoForm;
                    scr.setCommandListener(this);
                    currentFlags = p;
                    // List: bits 4 to 7 choose IMPLICIT, EXCLUSIVE or MULTIPLE, and bits 8 to 17
                    // give the title string.
                    continue; case 2: int type; switch ((p >> 4) & 0xF)
                        {
                        case 1: type = List.IMPLICIT; break;
                        case 2: type = List.EXCLUSIVE; break;
                        case 3: type = List.MULTIPLE;
                            break;
                        default: type = 0;}
                    menuList = new List(getString((p >> 8) & 0x3FF), type); commandTargets = new Vector(); scr = menuList; scr.setCommandListener(this); currentFlags = p; continue;
            // Command: the label comes from bits 4 to 13 and the type is BACK when bit 24 is set;
            // its priority packs the target from bits 14 to 23, q's navigation bits 10 to 13, and
            // p's bits 25 and up above bit 14, which commandAction masks off.
            case 3:
                        scr.addCommand(new Command(getString((p >> 4) & 0x3FF),
                                                   ((p >> 24) & 1) == 1 ? Command.BACK : Command.SCREEN,
                                                   ((p >>> 25) << 14) | (q & 0x3C00) |
                                                   ((p >> 14) & 0x3FF)));
                        // Item: appended as text to the form, or as a list entry whose command id
                        // goes into commandTargets at the same index.
                        continue; case 5: if (infoForm != null) infoForm.append(getString((p >> 4) & 0x3FF));
                        else if (menuList != null)
                            {
                            menuList.append(getString((p >> 4) & 0x3FF), null);
                            commandTargets.addElement(new Integer(((p >> 14) & 0x3FF) | (q & 0x3C00)));
                            }
                        // Alert: title from bits 4 to 13 and text from bits 14 to 23; it leaves
                        // currentFlags unchanged.
                        continue; case 6: Alert a = new Alert(getString((p >> 4) & 0x3FF));
                        a.setString(getString((p >> 14) & 0x3FF));
                        // The top byte times 50 ms; for example 40 gives a 2000 ms alert, and 0
                        // keeps the alert until it is dismissed.
                        int t = (p >>> 24) * 50;
                        a.setTimeout(t == 0 ? Alert.FOREVER : t);
                        scr = a;
                        continue; }
            }
        // Only IMPLICIT lists get their saved cursor restored. The index comes from listCursors,
        // which exitScreen fills.
        if ((scr instanceof List) && (((currentFlags >> 4) & 0xF) == 1))
            menuList.setSelectedIndex(getListCursor(sid), true);     return scr;
        }

    /**
     * Shows an alert over the current screen without touching screen, the stack or
     * currentDisplayable.
     */
    private void showScreen(int s) { Display.getDisplay(this).setCurrent(createScreen(s)); }
    private void enterScreen()
        {
        // Built before the switch, so the restored cursor comes from listCursors before case 2
        // clears them.
        Displayable curr = createScreen(screen);
        switch (screen)
            {
            // Screen 2 is the root: the stack and saved cursors are reset, and 2 is pushed so back
            // commands from deeper screens return here.
            case 2: screenStack = new Vector();
                listCursors = new Vector();
                pushScreen(2);     break;
            // options must have at least as many entries as the list, or setSelectedFlags throws.
            case 3: menuList.setSelectedFlags(options);     break;
            // Clears leftover bits, including the 8995 options marker, and whitens backBuffer
            // before beginRound sets the mode.
            case 5: stateFlags = 0;
                Graphics g = backBuffer.getGraphics();
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 176, 208);     break;
            // Appends bankedScore and the counters tournamentStats[4] and [5] after their string
            // labels.
            case 9: String s =
                    getString(18) + ": " + bankedScore + "\n" +
                    getString(26) +
                    tournamentStats[4] +
                    "\n" + getString(25) +
                    tournamentStats[5] + "\n";
                infoForm.append(s);     break;
            }
        if (curr != null)
            {
            // Recorded so that commandAction accepts commands only from this screen.
            currentDisplayable = curr;
            Display.getDisplay(this).setCurrent(curr);
            }
        }

    /**
     * Undoes the current screen: leaving screen 3 applies and saves the options, leaving a
     * tournament game saves progress, and then the widget named by currentFlags is dropped.
     */
    private void exitScreen()
        {
        switch (screen)
            {
            // Reads the check states back into options before the lights are set from options[0].
            case 3: menuList.getSelectedFlags(options);
                if (options[0])
                    {
                    try
                        {
                        DeviceControl.setLights(0, 100);
                        }
                    catch (Exception _ex) { }
                    }
                else try
                        {
                        DeviceControl.setLights(0, 0);
                        }
                    catch (Exception _ex) {}
                // 8995 makes run() save the options instead of playing
                stateFlags = 8995;
                new Thread(this).run();     break;
            // Leaving the game clears pause; tournament mode (flag 8) writes progress so the match
            // can be resumed from the saved round.
            case 5: paused = false;
                if ((stateFlags & 8) != 0) saveProgress();     break;
            }
        // currentFlags still describes the screen being left, because createScreen for the next
        // screen has not run yet.
        switch (currentFlags & 0xF)
            {
            case 0: gameView = null; break;
            case 1: infoForm = null; break;
            // Only IMPLICIT lists save their cursor; handleCommand clears bits 4 to 7 before a
            // back command, so the cursor it reset to 0 is kept.
            case 2: if (((currentFlags >> 4) & 0xF) == 1)
                    setListCursor(screen, menuList.getSelectedIndex());
                menuList = null;
                commandTargets = null;     break;
            }
        }

    /**
     * Dispatches a 14-bit command id: bit 10 pushes and switches screen, bit 11 shows an alert, a
     * back command or id 4 pops, and otherwise the low 10 bits select an action. The flag tests
     * come first, so a BACK-typed command that carries bit 10 still pushes.
     */
    public void handleCommand(int id, boolean back)
        {
        if ((id & 0x400) != 0)
            {
            pushScreen(screen);
            setScreen(id & 0x3FF);
            return;
            }
        if ((id & 0x800) != 0)
            {
            showScreen(id & 0x3FF);
            return;
            }
        if (back || id == 4)
            {
            setListCursor(screen, 0);
            // Clearing the list type makes exitScreen skip saving, so the cursor set to 0 above
            // stays.
            currentFlags &= ~0xF0;
            setScreen(popScreen());
            return;
            }
        switch (id & 0x3FF)
            {
            // With a tournament in progress (tournamentStats[0] == 1), screen 8 is shown;
            // otherwise a new tournament is drawn and saved and the game screen opens.
            case 1: if (tournamentStats[0] == 1) setScreen(8);
                else
                    {
                    initTournament();
                    setScreen(5);
                    }     break;
            case 3: destroyApp(true);     break;
            }
        }

    /**
     * Starts play on screen 5 only: sets running bit 1, intro phase 16 and a mode taken from the
     * cursor saved for screen 2, then runs the match loop on the calling thread.
     */
    public void beginRound()
        {
        switch (screen)
            {
            case 5: stateFlags = 1;
                // Cursor 0 sets flag 4, cursor 1 sets tournament flag 8, and cursor 2 sets flag 2,
                // which draws aim and side at random and leaves only the exit keys active. In a
                // tournament, cursor 1 on screen 8 starts a new tournament; any other value,
                // including 0 when screen 8 was never shown, reloads the saved progress.
                switch (getListCursor(2))
                    {
                    case 0: stateFlags |= 16 | 4;     break;
                    case 1: stateFlags |= 8 | 16;
                        if (getListCursor(8) == 1)
                            {
                            tournamentStats[0] = 0;
                            initTournament();
                            }
                        else loadProgress();     break;
                    case 2: stateFlags |= 2 | 16;     break;
                    }
                run();     break;
            }
        }

    /**
     * Ends play from a key: clearing bit 1 stops the loop, and the wait lasts until run() calls
     * notifyAll after the loop, so the menu opens only after the last frame.
     */
    private void returnToMenu()
        {
        stateFlags &= ~1;
        synchronized (this)
            {
            try
                {
                this.wait();
                }
            catch (Exception _ex) { }
            }
        loaded = false;
        active = false;
        setScreen(2);
        System.gc();
        }
    /**
     * Only the game screen reacts. In flag-2 mode only keys -11, -6 and -7 do anything, and each
     * leaves; otherwise those keys also leave, # toggles pause outside phases, and the steering
     * keys change aim or side until tick 50.
     */
    public void handleKey(int key)
        {
        switch (screen)
            {
            case 5: if ((stateFlags & 2) != 0)
                    {
                    if (key == -11) returnToMenu();
                    if (key == -6 || key == -7) returnToMenu();    break;
                    }
                switch (key)
                    {
                    case -11: returnToMenu();     break;
                    case -6: case -7: returnToMenu();     break;
                    // Pause is allowed only while the loop runs and no phase picture is showing.
                    case Canvas.KEY_POUND: if ((stateFlags & 0x1F0) == 0 &&
                             (stateFlags & 1) != 0)
                            {
                            paused = !paused;
                            gameView.repaint();
                            }     break;
                    }
                // Aim and side lock at tick 50, when the pass is resolved. Keys -1, -2 and
                // KEY_NUM0 switch between editing aim and side, -3 and -4 step the value, and keys
                // 4 to 9 set it directly.
                if (roundTimer < 50 && !paused) switch (key)
                        {
                        case -2: case -1: case Canvas.KEY_NUM0: toggleSide();     break;
                        case -4: moveSelection(-1, 65535);     break;
                        case -3: moveSelection(1, 65535);     break;
                        case Canvas.KEY_NUM6: moveSelection(-10, 0);     break;
                        case Canvas.KEY_NUM5: moveSelection(-10, 1);     break;
                        case Canvas.KEY_NUM4: moveSelection(-10, 2);     break;
                        case Canvas.KEY_NUM9: moveSelection(10, 0);     break;
                        case Canvas.KEY_NUM8: moveSelection(10, 1);     break;
                        case Canvas.KEY_NUM7: moveSelection(10, 2);     break;
                        }     break;
            }
        }

    /**
     * Masking to 16 bits keeps the value non-negative, so every % n applied to it yields 0 to n -
     * 1.
     */
    private int nextRandom() { return random.nextInt() & 0xFFFF; }
    /**
     * Starts a new tournament with four distinct opponents, opponent index 0, round 0, and zero
     * points and damage, then saves at once so loadProgress can resume it.
     */
    private void initTournament()
        {
        // pick distinct opponents; the index only advances when no duplicate was drawn
        for (int i = 0; i < opponentIds.length; )
            {
            // There are nine candidates for four slots, so the redraws always end.
            opponentIds[i] = nextRandom() % 9;
            int j; for (j = 0; j < i; j++)
                if (opponentIds[j] == opponentIds[i]) break;
            if (j == i) i++;
            }
        tournamentStats[0] = 1;
        tournamentStats[2] = 0;
        tournamentStats[1] = 0;
        tournamentStats[3] = 0;
        for (int i = 0; i < 4; i++) scores[i] = 0;     saveProgress();
        }

    /**
     * Reads record 2 as written by saveProgress: the marker '!', four opponent ids, six stats,
     * four scores and bankedScore, 61 bytes in all. Any failure, including a missing or short
     * record, only clears tournamentStats[0]; fields read before the failure keep their new
     * values.
     */
    private void loadProgress()
        {
        byte[] data = readRecord(2, 0);
        try
            {
            DataInputStream it = new DataInputStream(new ByteArrayInputStream(data));
            // A wrong marker is thrown so that it reaches the catch like any other failure.
            if (it.readByte() != '!') throw new NullPointerException("Invalid tournament id");
            int i;for (i = 0; i < opponentIds.length; i++) opponentIds[i] = it.readInt();
            for (i = 0; i < tournamentStats.length; i++) tournamentStats[i] = it.readInt();
            for (i = 0; i < 4; i++) scores[i] = it.readInt(); bankedScore = it.readInt();
            }
        catch (Exception ex)
            { tournamentStats[0] = 0; }
        }

    /**
     * Writes into record 2 the same 61-byte layout that loadProgress reads.
     */
    private void saveProgress()
        {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
            {
            DataOutputStream os = new DataOutputStream(out); os.writeByte('!'); int i; for (i = 0; i < opponentIds.length; i++)
                    os.writeInt(opponentIds[i]); for (i = 0; i < tournamentStats.length; i++) os.writeInt(tournamentStats[i]); for (i = 0; i < 4; i++) os.writeInt(scores[i]); os.writeInt(bankedScore);
            }
        catch (Exception ex)
            { }
        writeRecord(out.toByteArray(), 2);
        }

    /**
     * Resets only the two match scores; the damage totals at indices 2 and 3 carry over.
     */
    private void resetScores()
        { scores[0] = 10; scores[1] = 10; }
    /**
     * Prepares one pass: animation, timers and hit counters go to zero, scrolling restarts from
     * the top value, and the rival gets a new random side and aim. In flag-2 mode the player's
     * side and aim are random too; otherwise both start at 1.
     */
    private void resetRound()
        {
        animState = 1; rivalKnockFrame = 0; lanceY = 0; roundTimer = 0;
        playerKnockFrame = 0; frameCounter = 0; scrollSpeed = 0; scrollY = Integer.MAX_VALUE;
        roundOver = false; hitFrames = 0; choosingSide = false; selection = 1; if ((stateFlags & 2) != 0)
            {
            playerAim = nextRandom() % 3;
            playerSide = nextRandom() % 3;
            }
        else
            {
            playerSide = 1;     playerAim = 1;
            }     displayedAim = playerAim;
        displayedSide = playerSide;
        rivalSide = nextRandom() % 3;
        rivalAim = nextRandom() % 3;
        }

    /**
     * Shows a phase picture: sets the flag, repaints, and sleeps in 50 ms steps for duration * 20
     * / 1000 steps, so 2000 gives 40 steps, about 2 s. Clearing bit 1 ends the phase early, and
     * the flag is cleared afterwards.
     */
    private void runPhase(int flag, int duration)
        {
        stateFlags |= flag;
        gameView.repaint();
        for (int t = 0; (stateFlags & 1) != 0 && t < duration * 20 / 1000; t++)
            {
            try
                {
                Thread.sleep(50);
                }
            catch (Exception _ex) { }
            }     stateFlags &= ~flag;
        }

    /**
     * Called after tick 84. Moves to the next round or, when the match has ended, to a new
     * opponent or a tournament ending, showing the phase pictures on the way.
     */
    private void advanceRound()
        {
        roundNumber++;
        // roundNumber is set to -2 on a loss, so this increment makes it -1 and runs the defeat
        // phase, which ends with a return to the menu via flag 512. Both tournament endings keep
        // flag 8, so leaving the game screen saves the ended tournament.
        if ((stateFlags & 8) != 0 && roundNumber == -1)
            {
            playSound(1);
            runPhase(128, 5000);
            stateFlags = 512 | 8;
            return;
            }
        // A match is over once three rounds have passed, or roundNumber went negative on a loss,
        // and the scores differ; equal scores after round three lead to extra rounds.
        if ((roundNumber < 0 || roundNumber >= 3) && scores[0] !=
            scores[1])
            {
            roundNumber = 0;
            resetRound();
            scores[0] = 10;     scores[1] = 10;
            // Flags 2 and 4 only draw a new random rival.
            if ((stateFlags & 2) != 0)
                {
                opponentPick = nextRandom() % 9;
                runPhase(16, 2000);
                }
            else if ((stateFlags & 4) != 0)
                {
                opponentPick = nextRandom() % 9;
                runPhase(16, 2000);
                }
            else if ((stateFlags & 8) != 0)
                {
                // A won tournament match moves on to the next opponent; after the fourth opponent
                // the tournament ends and its points go to bankedScore.
                tournamentStats[1]++;
                tournamentStats[2] = 0;     if (tournamentStats[1] >= 4)
                    {
                    tournamentStats[4]++;
                    tournamentStats[2] = 0; tournamentStats[0] = 0;
                    bankedScore += tournamentStats[3];
                    runPhase(64, 5000);     stateFlags = 512 | 8;
                    return;
                    }
                // Shows the damage totals, then the next opponent's portrait.
                runPhase(256, 2000);
                opponentPick = opponentIds[tournamentStats[1]];
                runPhase(16, 2000);
                }
            resetScores();
            runPhase(32, 1000);
            return;
            }
        resetRound();
        runPhase(32, 1000);
        }

    /**
     * Plays until bit 1 of stateFlags clears. Each loop pass is one tick: counters advance, the
     * drawn pose eases toward the chosen one, the timeline changes states, and the frame is drawn
     * and repainted, followed by a 100 ms sleep. Timeline: riding states change after ticks 6 and
     * 19, the rival appears at 35, the pass resolves at 50, the rider slows after 70 and 76, and
     * advanceRound runs after 84.
     */
    public void run()
        {
        // The savingOptions guard keeps a nested call from writing twice, and this path touches no
        // game state.
        if (stateFlags == 8995 && !savingOptions)
            {
            synchronized (this) { this.notifyAll(); }
            savingOptions = true;
            writeFlags(options, 1);
            savingOptions = false;
            return;
            }
        // A tournament resumes at the saved round and opponent; other modes start at round 0
        // against a random rival.
        resetScores(); resetRound(); if ((stateFlags & 8) != 0)
            {
            roundNumber = tournamentStats[2];
            opponentPick = opponentIds[tournamentStats[1]];
            }
        else
            {
            opponentPick = nextRandom() % 9;
            roundNumber = 0;
            }     if ((stateFlags & 16) != 0)
            {
            runPhase(16, 2000);
            runPhase(32, 1000);
            }     while ((stateFlags & 1) != 0)
            {
            if (!active) continue;
            // While paused, the pause image is drawn over the last frame every 100 ms and no tick
            // is counted.
            if (paused)
                {
                backBuffer.getGraphics().drawImage(images[38], 80, 79,
                                                   Graphics.HCENTER | Graphics.TOP);
                try
                    {
                    Thread.sleep(100);
                    }
                catch (Exception _ex) { }
                gameView.repaint();
                continue;
                }
            frameCounter++;
            roundTimer++;
            int act = animState & 0xFF;
            if (displayedAim > playerAim) displayedAim--;
            if (displayedAim < playerAim) displayedAim++;
            if (displayedSide > playerSide) displayedSide--;
            if (displayedSide < playerSide) displayedSide++;
            // The pass ends without drawing, since advanceRound shows its own phases.
            if (roundTimer > 84) { advanceRound(); continue; }
            else if (roundTimer > 76 && act == 2)
                {
                animState = (animState & 0xFFFF00) | 1;     scrollSpeed = 0;
                }
            else if (roundTimer > 70 && act == 3)
                {
                animState = animState & 0xFFFF00 | 2;
                scrollSpeed = 10;     }
            else if (roundTimer == 50)
                {
                // Stored before the result, so a saved tournament resumes at the next round.
                tournamentStats[2] = roundNumber + 1;
                // A hit on scores[0] costs 3 - rivalAim and a hit on scores[1] costs 3 -
                // playerSide, both taken before either value is shifted by 3. Example: rivalAim 0,
                // playerSide 1 and opponent index 2 take 3 from scores[0] and add 9 to scores[3],
                // and take 2 from scores[1] and add 6 to scores[2] and tournamentStats[3].
                int hitSound = -1;     int rival = 3 - playerSide;
                int mine =
                    3 - rivalAim;
                int mineDam = (tournamentStats[1] + 1) * mine;
                int rivalDam = (tournamentStats[1] + 1) * rival;
                // Differing aims land a hit on scores[0]; adding 3 moves rivalAim into the range 3
                // to 5 for drawing.
                if (playerAim != rivalAim)
                    {
                    rivalAim += 3;
                    scores[0] -= mine;     animState = (animState & 0xFFFF00) | 4;
                    scores[3] += mineDam;
                    if (options[1])
                        {
                        try
                            {
                            DeviceControl.startVibra(100, 200);
                            }
                        catch (Exception _ex) { }
                        }
                    hitSound = 3;     }
                // Differing sides land a hit on scores[1]; playerSide and displayedSide both move
                // into the range 3 to 5.
                if (rivalSide != playerSide)
                    {
                    displayedSide =
                        playerSide += 3;
                    scores[1] -= rival;     animState = (animState & 0xFF00FF) | (4 << 8);
                    scores[2] += rivalDam;
                    tournamentStats[3] += rivalDam;
                    hitSound = 4;
                    }
                if (hitSound != -1) playSound(hitSound);
                // The match can be decided only from the third round on.
                if (roundNumber >= 2)
                    {
                    // From the tenth round, the damage totals break a tie; for example scores 5
                    // and 5 with scores[2] at 12 and scores[3] at 9 make scores[0] 6, which is a
                    // win.
                    if (roundNumber > 8)
                        { if (scores[2] -
                              scores[3] > 0)
                                scores[0]++; }     if (scores[0] > scores[1])
                        {
                        // Win: scores[1] is zeroed so that advanceRound sees different scores and
                        // ends the match.
                        playSound(2);
                        animState = (animState & 0xFFFF00) | 3;     animState = (animState & 0xFF00FF) | (4 << 8);     roundOver = true;     scores[1] = 0;     if ((stateFlags & 8) != 0) tournamentStats[5]++;
                        }
                    else if (scores[0] < scores[1] || roundNumber > 8)
                        {
                        // Loss, which is also forced after round ten: roundNumber -2 sends
                        // advanceRound to the defeat phase or a new match, and the tournament is
                        // marked over.
                        playSound(5);
                        animState = (animState & 0xFFFF00) | 4;     animState = (animState & 0xFF00FF) | (3 << 8);     scrollSpeed = 0;     roundNumber = -2;     if (options[1])
                            {
                            try
                                {
                                DeviceControl.startVibra(100, 1000);
                                }
                            catch
                                (Exception _ex)
                                { }
                            }     roundOver = true;     tournamentStats[0] = 0;
                        }
                    }
                }
            else if (roundTimer == 35)
                {
                // The rival enters at the bottom edge and rises 8 pixels per tick.
                lanceY = 0xD0;     animState = (animState & 0xFF00FF) | (3 << 8);
                }
            else if (roundTimer > 35)
                {
                // The rival changes side and aim later against later opponents: tick 43 for the
                // first and tick 49 for the fourth, still before the lock at tick 50.
                int t = 43 + tournamentStats[1] * 2;
                if (roundTimer == t)
                    {
                    rivalSide = nextRandom() % 3;
                    rivalAim = nextRandom() % 3;
                    }     lanceY -= 8;
                }
            else if (roundTimer > 19 && act == 2)
                {
                animState = (animState & 0xFFFF00) | 3;     scrollSpeed = 20;
                }
            else if (roundTimer > 6 && act == 1)
                {
                animState = (animState &
                             0xFFFF00) | 2;
                scrollSpeed = 10;     }     scrollY -= scrollSpeed;
            drawScene();
            gameView.repaint();
            try
                {
                Thread.sleep(100);
                }
            catch (Exception _ex) { }
            }     synchronized (this) { this.notifyAll(); }
        // A tournament ending sets 512, so the menu reopens here.
        if ((stateFlags & 512) != 0)
            {
            setScreen(2);
            }
        }

    /**
     * Switches which value the keys edit and moves the badge cursor to that value's current
     * setting.
     */
    private void toggleSide()
        {
        if (choosingSide)
            {
            selection = playerAim;
            choosingSide = false;
            }
        else
            {
            selection = playerSide + 3;
            choosingSide = true;
            }     }
    /**
     * Steps of ±1 move within the edited range and stop at its ends; ±10 set newVal directly, +10
     * only for the side and -10 only for the aim, and otherwise nothing changes. Example: while
     * editing the side, key 8 calls moveSelection(10, 1), giving playerSide 1 and selection 4.
     */
    private void moveSelection(int direction, int newVal)
        {
        if (direction != 1 && direction != -1)
            {
            if (choosingSide && direction == 10)
                {
                playerSide = newVal;
                selection = newVal + 3;
                }
            else if (!choosingSide && direction == -10)
                {
                playerAim = newVal;
                selection = newVal;
                }     return;
            }
        if (!choosingSide)
            {
            if (selection == 0 && direction < 0) return;
            if (selection == 2 && direction > 0) return;
            selection +=
                direction;
            playerAim = selection;
            }
        else
            {
            if (selection == 3 && direction < 0) return;
            if (selection == 5 && direction > 0) return;
            selection += direction;
            playerSide = selection - 3;
            }     }    private void drawBadge(Graphics g, int picture)
        {
        // Frames of images[41] follow selection 0 to 5; the badge is drawn near the top right at
        // 142, 10.
        FrameSprite spr = new FrameSprite(images[41], 6, 0);
        spr.setFrame(picture);
        spr.setPosition(176 - 24 - 10, 32 - 22);
        spr.setVisible(true);
        spr.paint(g);
        }

    /**
     * Draws number with the digit frames of images[13], lowest digit first, each 13 pixels above
     * the previous one, starting at yoff + 39. Example: 42 shifts yoff to y - 13, so 2 lands at y
     * + 26 and 4 at y + 13. Zero still draws one digit.
     */
    private void drawNumber(Graphics g, int number, int x, int y)
        {
        boolean nextDigit = true;
        int curr = 1;
        int digit = 1;     int count = 3;
        int yoff = y;
        if (number >= 1000) yoff += 0;
        else if (number >= 100) yoff -= 7;
        else if (number >= 10) yoff -= 13;
        else yoff -= 20;
        while (nextDigit)
            {
            // Takes one digit and subtracts it, so the loop stops once no higher digits remain.
            digit = number % (curr * 10) / curr;
            number -= (number % (curr * 10));
            FrameSprite spr = new FrameSprite(images[13], 10, 0);
            spr.setFrame(digit);
            spr.setPosition(x, yoff + 13 * count);
            spr.setVisible(true);
            spr.paint(g);
            if (number != 0) nextDigit = true; else nextDigit = false; curr *= 10;
            count--;
            }     }

    /**
     * A still version of the first three scrolling layers of drawScene, used behind phase
     * pictures.
     */
    private void drawBackground(Graphics g)
        {
        for (int i = 0; i < 13 * 2; i++)
            g.drawImage(images[2], 0, 8 * i, 0);     for (int i = 0; i < 13; i++)
            g.drawImage(images[37], 66, 17 * i, 0);     for (int i = -1; i < 3; i++)
            g.drawImage(images[36], 125, 101 * i, 0);
        }

    /**
     * Paints the active phase's picture into buffer, checking phases 16, 256, then 64 or 128, and
     * otherwise shows the round number for phase 32.
     */
    private void renderFrame(Image buffer)
        {
        Graphics og = buffer.getGraphics();
        og.setColor(0xFFFFFF);     og.fillRect(0, 0, 176, 208);     if ((stateFlags & 16) != 0)
            {
            og.setColor(0x000000);
            drawBackground(og);     og.drawImage(images[11], 88, 98, Graphics.HCENTER | Graphics.TOP);     FrameSprite spr = new FrameSprite(images[10], 10, 0);     spr.setFrame(0);
            spr.setPosition(72, 22 + 6); spr.setVisible(true); spr.paint(og);
            spr.setFrame(opponentPick + 1);
            spr.setPosition(72, 156); spr.setVisible(true); spr.paint(og);
            }
        else if ((stateFlags & 256) != 0)
            {
            // The same as the intro picture, plus the damage totals scores[2] and scores[3].
            og.setColor(0x000000);
            drawBackground(og);     og.drawImage(images[11], 88, 98, Graphics.HCENTER | Graphics.TOP);
            FrameSprite spr = new FrameSprite(images[10], 10, 0);
            spr.setFrame(0);
            spr.setPosition(72, 22 + 6);     spr.setVisible(true);
            spr.paint(og);     spr.setFrame(opponentPick + 1);
            spr.setPosition(72, 156);     spr.setVisible(true);
            spr.paint(og);     og.drawImage(images[33], 44, 73, 0);     drawNumber(og, scores[2], 22, 13); drawNumber(og, scores[3], 22, 141);
            }
        else if ((stateFlags & (64 | 128)) != 0)
            {
            og.setColor(0x000000);
            for (int x = 0; x < 176 / 42; x++) for (int y = 0; y < 5; y++)
                    og.drawImage(images[40], x * 52, y * 42, 0); og.drawImage(images[45], 5, 180, 0); og.drawImage(images[39], 116, 54, Graphics.HCENTER | Graphics.TOP);
            // The image is picked from three at random on each repaint; phase 64 also shows
            // tournamentStats[3].
            if ((stateFlags & 64) != 0)
                { og.drawImage(images[6 + nextRandom() % 3], 116, 59, Graphics.HCENTER | Graphics.TOP); og.drawImage(images[33], 44, 54, 0); drawNumber(og, tournamentStats[3], 44, 115); }
            if ((stateFlags & 128) != 0)
                { og.drawImage(images[3 + nextRandom() % 3], 116, 59, Graphics.HCENTER | Graphics.TOP); og.drawImage(images[23], 58, 54, Graphics.HCENTER | Graphics.TOP); }     }
        else
            {
            og.setColor(0x000000);
            drawBackground(og);
            // A round shows as digit frame roundNumber + 1, except round 9, which shows frame 1
            // above frame 0, i.e. 10.
            int actualRound = (roundNumber == 9) ? 0 : roundNumber;     playSound(6);
            og.drawImage(images[12], 80, 64, 0);
            FrameSprite spr = new FrameSprite(images[13], 10, 0);
            spr.setFrame(actualRound + 1);
            spr.setPosition(80, 64 + 63);
            spr.setVisible(true);
            spr.paint(og);
            if (roundNumber == 9)
                {
                spr.setFrame(0);
                spr.setPosition(80, 140);
                spr.setVisible(true);
                spr.paint(og);
                }
            }
        }

    /**
     * Redraws the track and both knights into backBuffer: parallax layers from scrollY, the badge
     * while input is open, the rival by its state byte, the rail, then the player by its state
     * byte.
     */
    private void drawScene()
        {
        Graphics og = backBuffer.getGraphics();
        og.setColor(0xFFFFFF);
        og.fillRect(0, 0, 176, 208);
        // Each layer scrolls at scrollY divided by its own factor, wrapped to its tile height;
        // starting at -1 fills the gap above the first tile.
        for (int i = -1; i < 13 * 2; i++)
            og.drawImage(images[2], 0, 8 * i + (scrollY / 7) % 8, 0);     for (int i = -1; i < 13; i++)
            og.drawImage(images[37], 66, 17 * i + (scrollY / 10) % 17, 0);     for (int i = -1; i < 3; i++)
            og.drawImage(images[36], 125, 101 * i + (scrollY / 15) % 101, 0);     for (int i = -1; i < 3; i++)
            og.drawImage(images[14], 60, 100 * i + (scrollY / 9) % 100, 0);     for (int i = -1; i < 3; i++)
            og.drawImage(images[1], 0, 101 * i + (scrollY / 5) % 101, 0);
        if (roundTimer > 6 && roundTimer < 50) drawBadge(og, selection);
        // Rival state 3 rides at lanceY and state 4 shows the knocked pose; states 1 and 2 draw no
        // rival.
        switch ((animState >> 8) & 255)
            {
            case 3:
                {
                // Shield and piece offsets alternate every two frames, and the piece also depends
                // on rivalSide.
                int rivShield = 32 + (frameCounter / 2 % 2) * 2;
                int ih = lanceY - 2;
                int rivPart =
                    36 + ((frameCounter / 2 % 2) * 6) + rivalSide * 2;
                FrameSprite spr = new FrameSprite(images[32], 6, 0);
                spr.setFrame(rivalAim);
                spr.setPosition(spriteOffsets[rivShield] + 22, spriteOffsets[rivShield + 1] + ih);
                spr.setVisible(true);
                spr.paint(og);     spr =
                            new FrameSprite(images[26], 4, 0);
                spr.setFrame(frameCounter % 4);
                spr.setPosition(22, lanceY);     spr.setVisible(true);
                spr.paint(og);     spr =
                            new FrameSprite(images[29], 4, 0);
                spr.setFrame(frameCounter / 2 % 2);
                spr.setPosition(34, lanceY + 16);     spr.setVisible(true);
                spr.paint(og);     og.drawImage(images[35], spriteOffsets[rivPart] + 22, spriteOffsets[rivPart + 1] + lanceY, 0);     spr = new FrameSprite(images[32], 6, 30);
                spr.setFrame(rivalAim);     spr.setPosition(spriteOffsets[rivShield] + 22,
                                                            spriteOffsets[rivShield + 1] + ih);     spr.setVisible(true);
                spr.paint(og);
                break;
                }
            case 4:
                {
                // Unless the match is over, the state returns to 3 here, so a hit shows one
                // knocked frame before riding resumes.
                if (!roundOver) animState = (animState & 0xFF00FF) | (3 << 8);     int knockFrame;     if (rivalKnockFrame < 3) knockFrame = rivalKnockFrame % 4;
                else knockFrame = 3;     rivalKnockFrame++;     int shield = knockFrame * 2 + 56;
                if (shield == 56)
                    {
                    int ir = lanceY - 32;
                    FrameSprite spr = new FrameSprite(images[32], 6, 0);
                    spr.setFrame(rivalAim);
                    spr.setPosition(spriteOffsets[shield] + 22, spriteOffsets[shield + 1] + ir);
                    spr.setVisible(true);
                    spr.paint(og);
                    }
                else
                    og.drawImage(images[31], spriteOffsets[shield] + 22, spriteOffsets[shield + 1] + lanceY, 0);
                FrameSprite spr = new FrameSprite(images[26], 4, 0);     spr.setFrame(frameCounter % 4);     spr.setPosition(22, lanceY -
                                                                                                                      rivalKnockFrame * 8);
                spr.setVisible(true);     spr.paint(og);     int ih = lanceY - knockFrame * 8;
                int ir = knockFrame * 2 + 48;     spr = new FrameSprite(images[30], 4, 0);     spr.setFrame(knockFrame);     spr.setPosition(22 +
                                                                                                                                             spriteOffsets[ir] + 5, ih + spriteOffsets[ir + 1]);
                spr.setVisible(true);
                spr.paint(og);
                if (shield == 56)
                    {
                    int rivPart = 36 + ((frameCounter / 2 % 2) * 6) + rivalSide * 2;     og.drawImage(images[35], spriteOffsets[rivPart] + 22, spriteOffsets[rivPart + 1] + ih - 5, 0);
                    spr = new FrameSprite(images[32], 6, 30);
                    spr.setFrame(rivalAim);     spr.setPosition(spriteOffsets[shield] + 22,
                                                                spriteOffsets[shield + 1] +
                                                                ih - 32);
                    spr.setVisible(true);
                    spr.paint(og);
                    }
                break;
                }
            }     for (int i = -1; i < 9; i++) og.drawImage(images[0], 17, 25 * i + (scrollY / 5) % 25, 0);     int w = 15;     if (roundTimer >
                                                                                                                                             38 &&
                                                                                                                                             roundTimer < 50) hitFrames++;
        // Player state 1 uses the middle aim slot and side frame 0 or 3 depending on the hit;
        // states 2 and 3 use the eased aim and side with their own rider images and sounds 8 and 7
        // every third frame, silent while the rival is knocked; state 4 is the knocked pose.
        int ih = hitFrames * 4;     switch (animState & 255)
            {
            case 1:
                {
                int knight = 28 + ((frameCounter / 2 % 2) * 2);
                int iar = 16 + ((frameCounter / 2 % 2) * 6) + 2;
                og.drawImage(images[25], spriteOffsets[iar] + w, spriteOffsets[iar + 1] + ih, 0);
                FrameSprite spr = new FrameSprite(images[22], 6, 0);     spr.setFrame(playerSide >=
                                                                          3 ? 3 : 0);
                spr.setPosition(spriteOffsets[knight] + w, spriteOffsets[knight + 1] +
                                ih);     spr.setVisible(true);
                spr.paint(og);     spr =
                            new FrameSprite(images[17], 2, 0);
                spr.setFrame(frameCounter / 2 % 2);
                spr.setPosition(w, ih);     spr.setVisible(true);
                spr.paint(og);     spr = new FrameSprite(images[19], 4, 0);     spr.setFrame(frameCounter / 2 % 2);
                spr.setPosition(w + 11, ih + 17);     spr.setVisible(true);
                spr.paint(og);     spr = new FrameSprite(images[22], 6, 37);     spr.setFrame((playerSide >=
                                                                                                                  3 ? 3 : 0));     spr.setPosition(spriteOffsets[knight] + w,
                                                                                                                                   spriteOffsets[knight + 1] + ih);
                spr.setVisible(true); spr.paint(og);
                break;
                }
            case 2:
                {
                int knight = 28 + ((frameCounter / 2 % 2) * 2);
                int iar = 16 + ((frameCounter / 2 % 2) * 6) + (displayedAim * 2);     if (frameCounter % 3 == 0 && ((animState >> 8) & 255) != 4) playSound(8);     og.drawImage(images[25], spriteOffsets[iar] + w, spriteOffsets[iar + 1] + ih, 0);     FrameSprite spr = new FrameSprite(images[22], 6, 0);     spr.setFrame(displayedSide);
                spr.setPosition(spriteOffsets[knight] + w, spriteOffsets[knight + 1] +
                                ih);     spr.setVisible(true);
                spr.paint(og);     spr =
                            new FrameSprite(images[18], 4, 0);
                spr.setFrame(frameCounter % 4);
                spr.setPosition(w, ih);     spr.setVisible(true);
                spr.paint(og);     spr = new FrameSprite(images[19], 4, 0);     spr.setFrame(frameCounter / 2 % 2);
                spr.setPosition(w + 11, ih + 17);     spr.setVisible(true);
                spr.paint(og);     spr = new FrameSprite(images[22], 6, 37);     spr.setFrame(displayedSide);
                spr.setPosition(spriteOffsets[knight] + w, spriteOffsets[knight + 1] +
                                ih);     spr.setVisible(true);
                spr.paint(og);
                break;
                }
            case 3:
                {
                int knight = 28 + ((frameCounter / 2 % 2) * 2);
                int iar = 16 + ((frameCounter / 2 % 2) * 6) +
                      (displayedAim * 2);     if (frameCounter % 3 == 0 && ((animState >> 8) & 255) != 4) playSound(7);     og.drawImage(images[25], spriteOffsets[iar] + w, spriteOffsets[iar + 1] + ih, 0);     FrameSprite spr = new FrameSprite(images[22], 6, 0);     spr.setFrame(displayedSide);
                spr.setPosition(spriteOffsets[knight] + w, spriteOffsets[knight + 1] +
                                ih);     spr.setVisible(true);
                spr.paint(og);     spr =
                            new FrameSprite(images[16], 4, 0);
                spr.setFrame(frameCounter % 4);
                spr.setPosition(w, ih);     spr.setVisible(true);
                spr.paint(og);     spr = new FrameSprite(images[19], 4, 0);     spr.setFrame(frameCounter / 2 % 2);
                spr.setPosition(w + 11, ih + 17);     spr.setVisible(true);
                spr.paint(og);     spr = new FrameSprite(images[22], 6, 37);     spr.setFrame(displayedSide);
                spr.setPosition(spriteOffsets[knight] + w, spriteOffsets[knight + 1] +
                                ih);     spr.setVisible(true);
                spr.paint(og);
                break;
                }
            case 4:
                {
                // As for the rival, the knocked pose lasts one frame unless the match is over; the
                // shown frame stops at 3 while playerKnockFrame keeps growing and moves the rider
                // image down 8 pixels per frame.
                if (!roundOver) animState = (animState & 0xFFFF00) | (3);     int knight;
                if (playerKnockFrame < 3) knight = playerKnockFrame % 4;
                else knight = 3;     playerKnockFrame++;     if (frameCounter % 3 == 0 && roundTimer != 50 && roundTimer < 72) playSound(7);     int iar = knight * 2 + 8;     if (iar == 8)
                    { int iap = 16 + ((frameCounter / 2 % 2) * 6) + (displayedAim * 2); og.drawImage(images[25], spriteOffsets[iap] + w, spriteOffsets[iap + 1] + ih + 6, 0); }     FrameSprite spr =
                            new FrameSprite(images[16], 4, 0);
                spr.setFrame(frameCounter % 4);
                spr.setPosition(w, ih + playerKnockFrame * 8);     spr.setVisible(true);
                spr.paint(og);     ih = ih + knight * 8;
                int ir = knight * 2;     spr = new FrameSprite(images[20], 4, 0);     spr.setFrame(knight);     spr.setPosition(w +
                                                                                                                    spriteOffsets[ir], ih + spriteOffsets[ir + 1]);
                spr.setVisible(true);     spr.paint(og);     if (iar != 8) og.drawImage(images[21],
                                                                                          spriteOffsets[iar] + w, spriteOffsets[iar + 1] + ih, 0);
                else
                    {
                    knight = 28 + ((frameCounter / 2 % 2) * 2); spr =
                        new FrameSprite(images[22], 6, displayedSide == 5 ? 37 : 0);
                    spr.setFrame(displayedSide);     spr.setPosition(spriteOffsets[knight] + w - 5,
                                                                     spriteOffsets[knight + 1] + ih +
                                                                     8);
                    spr.setVisible(true);
                    spr.paint(og);
                    }     break;
                }
            }
        }    public void paint(Graphics g)
        {
        // Screen 4 tiles images[44] and adds three title images; the catch keeps a missing image
        // from ending paint.
        switch (screen)
            {
            case 4: try
                    {
                    for (int x = 0; x < 5; x++) for (int y = 0; y < 208 / 52; y++) g.drawImage(images[44], x * 42, y * 52, 0);
                    g.drawImage(images[42], 39, 10, 0); g.drawImage(images[9], 46, 65, 0); g.drawImage(images[43],
                                                                                                        41, 147, 0);
                    }
                catch (Exception _ex)
                    {}     break;
            // During a phase, renderFrame overwrites backBuffer, so the game frame is replaced
            // until the phase ends and drawScene runs again.
            case 5: if ((stateFlags & 1) == 0) return; if ((stateFlags & 0x1F0) != 0) renderFrame(backBuffer);
                g.drawImage(backBuffer, 0, 0, 0);
                break;
            }
        }

    /**
     * Returns record id of the store, or null if the store or record is missing or any call fails;
     * the store is closed even when getRecord throws.
     */
    private byte[] readRecord(int id, int lastLevel)
        { byte[] data = null;     try
            { RecordStore store = RecordStore.openRecordStore("Jousting", false);     try { data = store.getRecord(id); } finally { store.closeRecordStore(); } }
        catch (Exception ex)
            { }
        return data; }
    /**
     * Creates the store if needed and pads it with one-byte records until record id exists, then
     * overwrites record id; failures are ignored. Example: a new store and id 2 get two padding
     * records, ids 1 and 2, and record 2 is then replaced by data.
     */
    private void writeRecord(byte[] data, int id)
        {
        try
            {
            RecordStore store = RecordStore.openRecordStore("Jousting", true);
            while (store.getNumRecords() < id)
                {
                store.addRecord(data, 0, 1);
                } store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
            }
        catch
            (Exception ex)
            { }     }    private boolean[] readFlags(int id, int count) { boolean[] opts = new boolean[count]; try
            { RecordStore store = RecordStore.openRecordStore("Jousting", false);
            // A zero byte means true, and any failure sets all count flags true. Example: bytes 0,
            // 1, 0 give true, false, true.
            try { byte[] data = store.getRecord(id);     for (int i = 0; i < count; i++) if (data[i] == 0) opts[i] = true; } finally { store.closeRecordStore(); } }
        catch
            (Exception ex) { for (int i = 0; i < count; i++) opts[i] = true; }     return opts; }
    /**
     * The inverse of readFlags: true is stored as 0, and padding and overwriting work as in
     * writeRecord.
     */
    private void writeFlags(boolean[] opts, int id) { byte[] data = new byte[opts.length];
        for (int i = 0; i < opts.length; i++) data[i] = opts[i] ? (byte)0 : (byte)1;     try { RecordStore store = RecordStore.openRecordStore("Jousting", true);
            while (store.getNumRecords() < id) store.addRecord(data, 0, 1);     store.setRecord(id, data, 0, data.length);
            store.closeRecordStore(); } catch (Exception ex) {}
        }    private void loadLanguage(String n) { try
            {
            // the first two bytes hold the little-endian file length
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream(n + ".lng"));     byte[] l = new byte[2];
            is.readFully(l, 0, 2);
            // The stored length counts the two header bytes, so two are subtracted. languageData
            // stays null if the file ends short, and the constructor then calls destroyApp.
            byte[] t =
                new byte[(((l[1] + 256) % 256) << 8 | ((l[0] + 256) % 256)) - 2];
            is.readFully(t); languageData = t;
            is.close();     } catch (Exception ex) {} }
    /**
     * After the encoding byte, languageData holds 16-bit little-endian offsets at bytes 2k + 1 and
     * 2k + 2; string id runs from entry id + 1 to entry id + 2. Example: id 0 begins at the offset
     * in bytes 3 and 4 and ends at the one in bytes 5 and 6. (b + 256) % 256 turns a signed byte
     * into 0 to 255.
     */
    public static String getString(int id)
        {
        id++;
        int offset = (id * 2);
        int end = (((languageData[offset + 4] + 256) % 256) << 8 | ((languageData[offset + 3] + 256) %
                                                                    256));
        int begin = (((languageData[offset + 2] + 256) %
                      256) << 8 | ((languageData[offset + 1] + 256) % 256));
        byte[] buffer = new byte[end - begin];
        System.arraycopy(languageData, begin, buffer, 0, buffer.length);
        // first byte selects the encoding: 0 raw bytes, 1 UTF-16LE, 2 modified UTF-8
        switch (languageData[0])
            {
            // Raw bytes use the platform's default encoding; in the two-byte form each pair is low
            // byte first, and an odd last byte is dropped.
            case 0: return new String(buffer, 0, buffer.length);     case 1: StringBuffer sbuf = new StringBuffer(buffer.length / 2);     for (int i = 0; i < buffer.length - 1; i += 2)
                    {
                    int c = ((((buffer[i] + 256) % 256) | ((buffer[i + 1] + 256) % 256) << 8));     sbuf.append((char)c);
                    }     return sbuf.toString();
            // Prefixes a big-endian length so readUTF can parse the bytes; a malformed string, or
            // an unknown encoding byte, returns null.
            case 2: byte[] dat = new byte[buffer.length + 2];     dat[0] =
                    (byte)(buffer.length >>> 8);     dat[1] = (byte)(buffer.length);     System.arraycopy(buffer, 0, dat, 2, buffer.length);     try
                        {
                        DataInputStream strm = new DataInputStream(new ByteArrayInputStream(dat));     return strm.readUTF();
                        }
                    catch (Exception ex)
                        {}
            }
        return null;
        }
    /**
     * For slots 0 to 8, tries i.wav with Sound format 5 and then i.ott with format 1; a missing or
     * unreadable file leaves the slot null.
     */
    private void loadSounds() {
        for (int i = 0; i < 9; i++)
            {
            int k = 5;
            InputStream is = getClass().getResourceAsStream(i + ".wav");     if (is == null)
                {
                k = 1;
                is = getClass().getResourceAsStream(i + ".ott");     }     if (is != null)
                {
                try
                    {
                    byte[] data;
                    if (k == 5)
                        {
                        byte[] head = new byte[8];
                        new DataInputStream(is).readFully(head);
                        // Bytes 4 to 7 hold the little-endian RIFF size, which counts everything
                        // after the first 8 bytes, so 8 + len covers the whole file; a size of
                        // 1000 gives a 1008-byte buffer with the header copied back in front.
                        int len = (((head[7] + 256) % 256) << 24 | ((head[6] + 256) % 256) << 16 | ((head[5] + 256) % 256) << 8 | ((head[4] + 256) % 256));
                        data = new byte[8 + len];
                        new DataInputStream(is).readFully(data, 8, len);
                        is.close();     System.arraycopy(head, 0, data, 0, 8);     }     else
                        {
                        // Tone files are read once into a 1024-byte buffer, and the rest of the
                        // buffer stays zero.
                        data = new byte[1024];
                        is.read(data);     is.close();     }     sounds[i] = new Sound(data, k);
                    sounds[i].init(data, k);
                    }
                catch (Exception ex)
                    {}
                }
            }
        } public void playSound(int num)     { if (options[2])
                {
                // Requires options[2]; the current sound is stopped first, except when slot 0 is
                // requested.
                if (num != 0 && sounds[currentSound] != null) sounds[currentSound].stop();
                // The requested slot plays once, and only when getState() returns 1; currentSound
                // changes either way.
                if (sounds[num] != null && sounds[num].getState() == 1) sounds[num].play(1);     currentSound = num;     }     }
    }
