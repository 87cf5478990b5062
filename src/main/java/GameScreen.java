/*
 * Runs a timed find-the-spots game on a full-screen MIDP canvas over ten levels: the player steers
 * a cursor over a level picture and presses fire to mark five hidden target points. All drawing
 * goes into an off-screen image, and paint only copies that image, centred, to the screen. A
 * background thread started by startLevel advances elapsedTime by 100 ms per tick, moves the
 * cursor while a direction key is held and redraws the frame, while key events on the UI thread
 * share the cursor, score, mark arrays and status flags with it. loadLevel must run before
 * startLevel, because the loop only runs while elapsedTime is below the timeLimit that loadLevel
 * sets. Five finds end a level through checkProgress, and a timeout ends the game through
 * showGameOver.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen
extends Canvas
implements Runnable {
    /**
     * Receives callbacks for sounds, menu, ranking and name entry; its resume-pending flag also
     * freezes elapsedTime in run().
     */
    private FindIt owner;
    /**
     * Gates drawTimerBar; cleared when the fifth spot is found and set again when keyPressed
     * starts the next level.
     */
    private boolean timerActive;
    /**
     * Off-screen frame that every draw method writes into; run() and showLevelIntro() replace it
     * with a fresh screen-sized image, and paint() only copies it to the display.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    private int level;
    /**
     * Slots: 0 holds transient card images, 1 the cursor, 2 the bar frame, 3 the miss square, 4
     * the found circle, 5 the tick, 6 the cross, 7 and 8 the two button images.
     */
    private Image[] images = new Image[9];
    /**
     * Index 0 is the picture drawn during play; index 1 is the picture shown by showLevelComplete.
     */
    private Image[] levelImages = new Image[2];
    /**
     * Both in milliseconds: run() adds 100 per tick and onMiss adds missPenalty, and once
     * elapsedTime reaches timeLimit with the level unfinished the game ends.
     */
    private int timeLimit;
    private int elapsedTime;
    /**
     * Five (x, y) pairs, x at the even index and y after it, in screen coordinates that loadLevel
     * computes from the canvas centre.
     */
    private int[] targetPositions = new int[10];
    /**
     * Same layout as targetPositions; a pair is copied in when its spot is hit, and a zero x means
     * not found yet, which never clashes with a real target because every target x is at least
     * getWidth()/2 + 3.
     */
    private int[] foundMarks = new int[10];
    /**
     * Room for 25 (x, y) pairs of missed fire positions, drawn as error squares; loadLevel
     * replaces it with an empty array.
     */
    private int[] missPositions = new int[50];
    /**
     * Index of the next free x slot in missPositions, so it grows by 2 per miss.
     */
    private int missCount;
    private Vector numbers;
    private int score;
    /**
     * Number of spots already credited; checkProgress compares the count of marked pairs against
     * it to detect a new find.
     */
    private int foundCount;
    /**
     * Keeps the run() loop alive and gates rendering; cleared when a level completes or time runs
     * out.
     */
    private boolean running;
    /**
     * While true, renderFrame and the status-bar draws do nothing and any key press advances to
     * the next level.
     */
    private boolean levelComplete;
    /**
     * keyPressed ignores every key while this is false: from showLevelIntro until startLevel, and
     * after showGameOver.
     */
    private boolean canInput;
    /**
     * Ranking threshold from loadLowestRankedScore; a final score must be strictly above it to
     * reach name entry after level 10.
     */
    private int lowestRankedScore;
    private boolean gameOver;
    /**
     * Width in pixels of the yellow time fill; reset to 74 per level, reduced by timerDecrement on
     * the tick schedule and by 3 per miss.
     */
    private int timerBarWidth = 74;
    /**
     * Per-level tuning from loadLevel: pixels removed per bar shrink, milliseconds added per miss,
     * and 100 ms ticks between shrinks.
     */
    private int timerDecrement;
    private int missPenalty;
    private int timerTicks;
    /**
     * Set while a direction key is held; run() only moves the cursor while it is set.
     */
    private boolean cursorMoving;
    private int cursorX;
    private int cursorY;
    /**
     * Pixels moved per tick; keyPressed sets one axis to plus or minus 7 and the other to 0, so
     * the cursor never moves diagonally.
     */
    private int cursorDx;
    private int cursorDy;
    /**
     * Cursor bounds, fixed in the constructor from the canvas size and used only by the movement
     * checks in run().
     */
    private int areaHeight;
    private int areaWidth;
    private int areaLeft;
    private int areaTop;
    /**
     * Starts true and is cleared after the first loop pass, so the extra score and mark draw in
     * run() happens once per GameScreen.
     */
    private boolean needsRedraw = true;

    public final boolean isGameOver() {
        return this.gameOver;
    }

    public final void setGameOver(boolean gameOver) {
        this.gameOver = gameOver;
    }

    public final void setLevelComplete(boolean levelComplete) {
        this.levelComplete = levelComplete;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final int getScore() {
        return this.score;
    }

    public final void setScore(int score) {
        this.score = score;
    }

    public final void setFoundCount(int foundCount) {
        this.foundCount = foundCount;
    }

    public final void setElapsedTime(int elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public final void setCursorMoving(boolean cursorMoving) {
        this.cursorMoving = cursorMoving;
    }

    public final void setTimerActive(boolean timerActive) {
        this.timerActive = timerActive;
    }

    /**
     * Sets level 1, zero score and the cursor bounds but loads no level data, so loadLevel and
     * startLevel must still follow. areaLeft is the horizontal centre and areaTop is half the
     * height minus 88; on a 176x208 canvas the cursor box runs from x 95 to 176 and from y 30 to
     * 158.
     */
    public GameScreen(FindIt findIt) {
        this.setFullScreenMode(true);
        this.owner = findIt;
        this.running = true;
        this.setLevel(1);
        this.fillNumbers();
        this.setLevelComplete(false);
        this.setScore(0);
        this.setFoundCount(0);
        this.setElapsedTime(0);
        new Thread(this);
        this.timerActive = true;
        this.areaWidth = 88;
        this.areaHeight = 149;
        this.areaLeft = this.getWidth() / 2;
        this.areaTop = this.getHeight() / 2 - this.areaWidth;
        this.setCursorMoving(false);
        this.missCount = 0;
    }

    /**
     * Resets the clock and cursor and launches a fresh run() thread. timeLimit must already be set
     * by loadLevel; with a limit of 0 the loop is skipped and run() goes straight to showGameOver.
     */
    public final void startLevel() {
        // Integer division runs first, so a 176-pixel width gives 176 / 4 * 3 = 132.
        this.cursorX = this.getWidth() / 4 * 3;
        this.cursorY = this.getHeight() / 2;
        this.setElapsedTime(0);
        this.running = true;
        this.canInput = true;
        new Thread(this).start();
    }

    public final void fillNumbers() {
        this.numbers = new Vector();
        this.numbers.addElement(new Integer(0));
        this.numbers.addElement(new Integer(1));
        this.numbers.addElement(new Integer(2));
        this.numbers.addElement(new Integer(3));
        this.numbers.addElement(new Integer(4));
        this.numbers.addElement(new Integer(5));
        this.numbers.addElement(new Integer(6));
        this.numbers.addElement(new Integer(7));
        this.numbers.addElement(new Integer(8));
        this.numbers.addElement(new Integer(9));
    }

    /**
     * Timer thread for one level. It builds a black screen-sized buffer and draws the first frame,
     * then loops in 100 ms ticks until time runs out or running is cleared. It shows game over
     * only if the loop ended with the level still unfinished.
     */
    public final void run() {
        int ticks = 0;
        try {
            Thread.sleep(1L);
        }
        catch (InterruptedException interruptedException) {
            System.out.println("esperando");
            interruptedException.printStackTrace();
        }
        // A new buffer is made each time a level starts, so anything drawn into the old one is
        // dropped.
        this.buffer = Image.createImage(this.getWidth(), this.getHeight());
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.renderFrame();
        // A miss penalty can push elapsedTime past timeLimit between ticks; the loop then stops at
        // its next check.
        while (this.elapsedTime < this.timeLimit && this.running) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
            // shrink the timer bar every timerTicks ticks of 100 ms
            if (ticks == this.timerTicks) {
                this.timerBarWidth -= this.timerDecrement;
                ticks = 0;
            }
            ++ticks;
            // While the owner reports a pending resume the clock stands still, but the tick
            // counter above keeps running, so the bar still shrinks.
            if (!this.owner.isResumePending()) {
                this.setElapsedTime(this.elapsedTime + 100);
            }
            if (this.cursorMoving) {
                // move the cursor while a direction key is held, staying inside the picture area
                if (this.cursorDx < 0 && this.cursorX > this.areaLeft + 7) {
                    this.cursorX += this.cursorDx;
                }
                // Bounds are checked before the step, so the cursor can overshoot a limit by up to
                // 6 pixels: at areaLeft + 87 a right step lands at areaLeft + 94.
                if (this.cursorDx > 0 && this.cursorX < this.areaLeft + this.areaWidth) {
                    this.cursorX += this.cursorDx;
                }
                if (this.cursorDy < 0 && this.cursorY > this.areaTop + 14) {
                    this.cursorY += this.cursorDy;
                }
                if (this.cursorDy > 0 && this.cursorY < this.areaTop + this.areaHeight - 7) {
                    this.cursorY += this.cursorDy;
                }
            }
            // renderFrame draws nothing once the level is complete or the game is over, so the
            // completion or game-over picture stays on screen while this loop winds down.
            this.renderFrame();
            if (!this.needsRedraw) continue;
            this.drawScore();
            this.drawAttemptMarks();
            this.needsRedraw = false;
        }
        // A completed level clears running itself, so this branch is reached only by a timeout; if
        // running is cleared in any other way, the thread ends without a game-over card.
        if (this.running && !this.levelComplete) {
            this.running = false;
            this.showGameOver();
        }
    }

    /**
     * Rebuilds the whole play screen in the buffer, then shows it. The picture comes first because
     * drawPicture paints over the area where the marks and the cursor sit. serviceRepaints blocks
     * until paint has run, so each frame is on screen before the next tick starts.
     */
    private void renderFrame() {
        if (this.running && !this.levelComplete && !this.isGameOver()) {
            this.drawPicture(1);
            this.drawMissMarks();
            this.drawCursor();
            this.drawFoundMarks();
            this.drawLevelInfo();
            this.drawTimerBar();
            this.drawAttemptMarks();
            this.drawScore();
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Adds one point per whole second left: with a 60000 ms limit and 42300 ms used, (60000 -
     * 42300) / 1000 adds 17. Miss penalties count as used time, so they lower this bonus too.
     */
    private void addTimeScore() {
        this.setScore(this.getScore() + (this.timeLimit - this.elapsedTime) / 1000);
    }

    /**
     * Clears per-level progress and sets tuning, images and spots for the current level. Levels
     * share tuning in pairs; for level 1 the 74-pixel bar loses 1 pixel every 8 ticks, roughly its
     * full width over the 600 ticks of 60 s, and the 2500 ms miss penalty is about as long as it
     * takes the bar to lose the 3 pixels onMiss removes. score and level are left alone. A level
     * outside 1 to 10 keeps the previous tuning, images and targets.
     */
    public final void loadLevel() {
        this.setFoundCount(0);
        this.foundMarks = new int[10];
        this.missPositions = new int[50];
        this.missCount = 0;
        this.timerBarWidth = 74;
        switch (this.level) {
            case 1: 
            case 2: {
                this.timeLimit = 60000;
                this.missPenalty = 2500;
                this.timerDecrement = 1;
                this.timerTicks = 8;
                break;
            }
            case 3: 
            case 4: {
                this.timeLimit = 50000;
                this.missPenalty = 2090;
                this.timerDecrement = 2;
                this.timerTicks = 13;
                break;
            }
            case 5: 
            case 6: {
                this.timeLimit = 40000;
                this.missPenalty = 1600;
                this.timerDecrement = 2;
                this.timerTicks = 11;
                break;
            }
            case 7: 
            case 8: {
                this.timeLimit = 30000;
                this.missPenalty = 1250;
                this.timerDecrement = 1;
                this.timerTicks = 4;
                break;
            }
            case 9: 
            case 10: {
                this.timeLimit = 20000;
                this.missPenalty = 820;
                this.timerDecrement = 2;
                this.timerTicks = 5;
            }
        }
        // Spots are offsets from the canvas centre. Every x offset is positive, which places each
        // spot to the right of centre, inside the area where run() keeps the cursor.
        switch (this.level) {
            case 1: {
                try {
                    this.levelImages[0] = Image.createImage("/img1.png");
                    this.levelImages[1] = Image.createImage("/c1.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 7;
                    this.targetPositions[1] = this.getHeight() / 2 - 9;
                    this.targetPositions[2] = this.getWidth() / 2 + 60;
                    this.targetPositions[3] = this.getHeight() / 2 + 1;
                    this.targetPositions[4] = this.getWidth() / 2 + 32;
                    this.targetPositions[5] = this.getHeight() / 2 - 37;
                    this.targetPositions[6] = this.getWidth() / 2 + 69;
                    this.targetPositions[7] = this.getHeight() / 2 - 37;
                    this.targetPositions[8] = this.getWidth() / 2 + 18;
                    this.targetPositions[9] = this.getHeight() / 2 + 54;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    System.out.println("error cargando la imagen img1.png o c1.png");
                }
                break;
            }
            case 2: {
                try {
                    this.levelImages[0] = Image.createImage("/img2.png");
                    this.levelImages[1] = Image.createImage("/c2.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 4;
                    this.targetPositions[1] = this.getHeight() / 2 - 60;
                    this.targetPositions[2] = this.getWidth() / 2 + 85;
                    this.targetPositions[3] = this.getHeight() / 2 - 69;
                    this.targetPositions[4] = this.getWidth() / 2 + 39;
                    this.targetPositions[5] = this.getHeight() / 2 - 72;
                    this.targetPositions[6] = this.getWidth() / 2 + 57;
                    this.targetPositions[7] = this.getHeight() / 2 + 53;
                    this.targetPositions[8] = this.getWidth() / 2 + 7;
                    this.targetPositions[9] = this.getHeight() / 2 + 38;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    System.out.println("error cargando la imagen img2.png o c2.png");
                }
                break;
            }
            case 3: {
                try {
                    this.levelImages[0] = Image.createImage("/img3.png");
                    this.levelImages[1] = Image.createImage("/c3.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 58;
                    this.targetPositions[1] = this.getHeight() / 2 - 65;
                    this.targetPositions[2] = this.getWidth() / 2 + 3;
                    this.targetPositions[3] = this.getHeight() / 2 - 72;
                    this.targetPositions[4] = this.getWidth() / 2 + 79;
                    this.targetPositions[5] = this.getHeight() / 2 + 12;
                    this.targetPositions[6] = this.getWidth() / 2 + 65;
                    this.targetPositions[7] = this.getHeight() / 2 + 26;
                    this.targetPositions[8] = this.getWidth() / 2 + 79;
                    this.targetPositions[9] = this.getHeight() / 2 - 60;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    System.out.println("error cargando la imagen img3.png o c3.png");
                }
                break;
            }
            case 4: {
                try {
                    this.levelImages[0] = Image.createImage("/img4.png");
                    this.levelImages[1] = Image.createImage("/c4.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 11;
                    this.targetPositions[1] = this.getHeight() / 2 + 38;
                    this.targetPositions[2] = this.getWidth() / 2 + 32;
                    this.targetPositions[3] = this.getHeight() / 2 + 10;
                    this.targetPositions[4] = this.getWidth() / 2 + 74;
                    this.targetPositions[5] = this.getHeight() / 2 + 17;
                    this.targetPositions[6] = this.getWidth() / 2 + 78;
                    this.targetPositions[7] = this.getHeight() / 2 + 55;
                    this.targetPositions[8] = this.getWidth() / 2 + 69;
                    this.targetPositions[9] = this.getHeight() / 2 - 32;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    System.out.println("error cargando la imagen img4.png o c4.png");
                }
                break;
            }
            case 5: {
                try {
                    this.levelImages[0] = Image.createImage("/img5.png");
                    this.levelImages[1] = Image.createImage("/c5.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 4;
                    this.targetPositions[1] = this.getHeight() / 2 - 60;
                    this.targetPositions[2] = this.getWidth() / 2 + 14;
                    this.targetPositions[3] = this.getHeight() / 2 - 26;
                    this.targetPositions[4] = this.getWidth() / 2 + 18;
                    this.targetPositions[5] = this.getHeight() / 2 + 24;
                    this.targetPositions[6] = this.getWidth() / 2 + 84;
                    this.targetPositions[7] = this.getHeight() / 2 + 17;
                    this.targetPositions[8] = this.getWidth() / 2 + 39;
                    this.targetPositions[9] = this.getHeight() / 2 + 45;
                }
                catch (IOException iOException) {
                    System.out.println("error cargando la imagen img5.png o c5.png");
                    iOException.printStackTrace();
                }
                break;
            }
            case 6: {
                try {
                    this.levelImages[0] = Image.createImage("/img6.png");
                    this.levelImages[1] = Image.createImage("/c6.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 18;
                    this.targetPositions[1] = this.getHeight() / 2 - 63;
                    this.targetPositions[2] = this.getWidth() / 2 + 32;
                    this.targetPositions[3] = this.getHeight() / 2 - 37;
                    this.targetPositions[4] = this.getWidth() / 2 + 11;
                    this.targetPositions[5] = this.getHeight() / 2 + 17;
                    this.targetPositions[6] = this.getWidth() / 2 + 9;
                    this.targetPositions[7] = this.getHeight() / 2 + 57;
                    this.targetPositions[8] = this.getWidth() / 2 + 83;
                    this.targetPositions[9] = this.getHeight() / 2 + 52;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    System.out.println("error cargando la imagen img6.png o c6.png");
                }
                break;
            }
            case 7: {
                try {
                    this.levelImages[0] = Image.createImage("/img7.png");
                    this.levelImages[1] = Image.createImage("/c7.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 11;
                    this.targetPositions[1] = this.getHeight() / 2 + 24;
                    this.targetPositions[2] = this.getWidth() / 2 + 8;
                    this.targetPositions[3] = this.getHeight() / 2 + 58;
                    this.targetPositions[4] = this.getWidth() / 2 + 53;
                    this.targetPositions[5] = this.getHeight() / 2 + 49;
                    this.targetPositions[6] = this.getWidth() / 2 + 11;
                    this.targetPositions[7] = this.getHeight() / 2 - 39;
                    this.targetPositions[8] = this.getWidth() / 2 + 84;
                    this.targetPositions[9] = this.getHeight() / 2 - 63;
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                    System.out.println("error cargando la imagen img7.png o c7.png");
                }
                break;
            }
            case 8: {
                try {
                    this.levelImages[0] = Image.createImage("/img8.png");
                    this.levelImages[1] = Image.createImage("/c8.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 32;
                    this.targetPositions[1] = this.getHeight() / 2 - 66;
                    this.targetPositions[2] = this.getWidth() / 2 + 72;
                    this.targetPositions[3] = this.getHeight() / 2 - 66;
                    this.targetPositions[4] = this.getWidth() / 2 + 46;
                    this.targetPositions[5] = this.getHeight() / 2 - 29;
                    this.targetPositions[6] = this.getWidth() / 2 + 32;
                    this.targetPositions[7] = this.getHeight() / 2 - 23;
                    this.targetPositions[8] = this.getWidth() / 2 + 49;
                    this.targetPositions[9] = this.getHeight() / 2 + 50;
                }
                catch (IOException iOException) {
                    System.out.println("error cargando la imagen img8.png o c8.png");
                    iOException.printStackTrace();
                }
                break;
            }
            case 9: {
                try {
                    this.levelImages[0] = Image.createImage("/img9.png");
                    this.levelImages[1] = Image.createImage("/c9.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 25;
                    this.targetPositions[1] = this.getHeight() / 2 + 59;
                    this.targetPositions[2] = this.getWidth() / 2 + 55;
                    this.targetPositions[3] = this.getHeight() / 2 + 17;
                    this.targetPositions[4] = this.getWidth() / 2 + 76;
                    this.targetPositions[5] = this.getHeight() / 2 - 60;
                    this.targetPositions[6] = this.getWidth() / 2 + 4;
                    this.targetPositions[7] = this.getHeight() / 2 - 23;
                    this.targetPositions[8] = this.getWidth() / 2 + 18;
                    this.targetPositions[9] = this.getHeight() / 2 - 60;
                }
                catch (IOException iOException) {
                    System.out.println("error cargando la imagen img9.png o c9.png");
                    iOException.printStackTrace();
                }
                break;
            }
            case 10: {
                try {
                    this.levelImages[0] = Image.createImage("/img10.png");
                    this.levelImages[1] = Image.createImage("/c10.png");
                    this.targetPositions[0] = this.getWidth() / 2 + 21;
                    this.targetPositions[1] = this.getHeight() / 2 - 77;
                    this.targetPositions[2] = this.getWidth() / 2 + 50;
                    this.targetPositions[3] = this.getHeight() / 2 - 32;
                    this.targetPositions[4] = this.getWidth() / 2 + 51;
                    this.targetPositions[5] = this.getHeight() / 2 + 17;
                    this.targetPositions[6] = this.getWidth() / 2 + 81;
                    this.targetPositions[7] = this.getHeight() / 2 + 10;
                    this.targetPositions[8] = this.getWidth() / 2 + 58;
                    this.targetPositions[9] = this.getHeight() / 2 + 51;
                }
                catch (IOException iOException) {
                    System.out.println("error cargando la imagen img10.png o c10.png");
                    iOException.printStackTrace();
                }
            }
        }
    }

    /**
     * Only copies the buffer to the screen, centred. Until run() or showLevelIntro first creates
     * the buffer, drawing the null image throws, and the catch leaves the screen unpainted.
     */
    public final void paint(Graphics graphics) {
        try {
            graphics.drawImage(this.buffer, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception exception) {
            System.out.println("pinta");
        }
    }

    /**
     * For levels above 1, it draws a transition card with the level number into a new buffer and
     * holds it for 2 s on the calling thread, which in keyPressed is the key event thread. Level 1
     * gets no card. canInput stays false until startLevel sets it again.
     */
    public final void showLevelIntro() {
        this.canInput = false;
        if (this.level > 1) {
            try {
                Thread.sleep(1L);
            }
            catch (InterruptedException interruptedException) {
                System.out.println("esperando");
                interruptedException.printStackTrace();
            }
            this.buffer = Image.createImage(this.getWidth(), this.getHeight());
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setColor(110, 24, 61);
            this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            try {
                this.images[0] = Image.createImage("/fondo_transiccion.png");
            }
            catch (IOException iOException) {
                System.out.println("error cargando la imagen fondo_transiccion.png");
                iOException.printStackTrace();
            }
            this.bufferGraphics.drawImage(this.images[0], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            try {
                this.images[0] = Image.createImage("/nivel.png");
            }
            catch (IOException iOException) {
                System.out.println("error cargando la imagen nivel.png");
                iOException.printStackTrace();
            }
            this.bufferGraphics.drawImage(this.images[0], this.getWidth() / 2 - 20, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            try {
                // The number image is chosen by level, so level 7 loads /7.png.
                this.bufferGraphics.drawImage(Image.createImage("/" + this.level + ".png"), this.getWidth() / 2 + 20, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            catch (IOException iOException) {
                System.out.println("error cargando la imagen " + this.level + ".png");
                iOException.printStackTrace();
            }
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(2000L);
            }
            catch (InterruptedException interruptedException) {
                interruptedException.printStackTrace();
            }
        }
        this.repaint();
        this.serviceRepaints();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Blacks out a 100-pixel-wide strip above the picture, then draws the level picture with its
     * top-left corner 88 pixels left of and above the canvas centre. Any argument other than 0
     * only updates the buffer; 0 also pushes it to the screen, as keyPressed does before a level
     * starts.
     */
    private void drawPicture(int bufferOnly) {
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(this.getWidth() / 2 - 8, 0, 100, this.getHeight() / 2 - 88);
        this.bufferGraphics.drawImage(this.levelImages[0], this.getWidth() / 2 - 88, this.getHeight() / 2 - 88, Graphics.TOP | Graphics.LEFT);
        if (bufferOnly == 0) {
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Draws the bar frame image, then a yellow 6-pixel-high fill timerBarWidth pixels wide,
     * starting 82 pixels left of centre. Once the width reaches zero or less, fillRect draws no
     * fill.
     */
    private void drawTimerBar() {
        if (this.running && this.timerActive && !this.isGameOver()) {
            try {
                this.images[2] = Image.createImage("/barra_tiempo.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
            // Slot 2 is reloaded on every call rather than cached like the other slots.
            this.bufferGraphics.drawImage(this.images[2], this.getWidth() / 2 - 45, this.getHeight() / 2 + 80, Graphics.HCENTER | Graphics.VCENTER);
            this.bufferGraphics.setColor(255, 240, 0);
            this.bufferGraphics.fillRect(this.getWidth() / 2 - 82, this.getHeight() / 2 + 77, this.timerBarWidth, 6);
        }
    }

    /**
     * Clears a 57x30 black box right of centre before drawing the number, so a shorter new score
     * leaves no old digits behind.
     */
    private void drawScore() {
        if (this.running && !this.levelComplete && !this.isGameOver()) {
            this.bufferGraphics.setColor(0, 0, 0);
            this.bufferGraphics.fillRect(this.getWidth() / 2 + 2, this.getHeight() / 2 + 74, 57, 30);
            this.bufferGraphics.setColor(255, 255, 255);
            this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            this.bufferGraphics.drawString("" + this.getScore(), this.getWidth() / 2 + 30, this.getHeight() / 2 + 87, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Writes the level label and the two button images below the picture; both images load once
     * and are then reused from slots 7 and 8.
     */
    private void drawLevelInfo() {
        if (this.running && !this.levelComplete && !this.isGameOver()) {
            this.bufferGraphics.setColor(0, 0, 0);
            this.bufferGraphics.fillRect(this.getWidth() / 2 - 8, this.getHeight() / 2 + 61, 100, 10);
            this.bufferGraphics.setColor(255, 255, 255);
            this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            this.bufferGraphics.drawString("NIVEL " + this.level, this.getWidth() / 2 + 30, this.getHeight() / 2 + 73, Graphics.BASELINE | Graphics.HCENTER);
            if (this.images[7] == null) {
                try {
                    this.images[7] = Image.createImage("/Boton_menu.png");
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
            this.bufferGraphics.drawImage(this.images[7], this.getWidth() / 2 + 74, this.getHeight() / 2 + 68, Graphics.HCENTER | Graphics.VCENTER);
            if (this.images[8] == null) {
                try {
                    this.images[8] = Image.createImage("/Boton_salir.png");
                }
                catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
            this.bufferGraphics.drawImage(this.images[8], this.getWidth() / 2 + 74, this.getHeight() / 2 + 81, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Shows five status slots 13 pixels apart, starting 70 pixels left of centre: ticks for
     * foundCount and crosses for the rest. The tick and cross images load once into slots 5 and 6.
     */
    private void drawAttemptMarks() {
        int i = 0;
        if (this.images[5] == null) {
            try {
                this.images[5] = Image.createImage("/V.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        if (this.images[6] == null) {
            try {
                this.images[6] = Image.createImage("/X.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        if (this.running && !this.levelComplete && !this.isGameOver()) {
            // a tick for every difference found, a cross for every one still missing
            for (i = 0; i < this.foundCount; ++i) {
                if (i < 3) {
                    // Each tick slot is blacked out first so the tick replaces the cross that an
                    // earlier frame drew there.
                    this.bufferGraphics.setColor(0, 0, 0);
                    int x = this.getWidth() / 2 - 76 + i * 13;
                    this.bufferGraphics.fillRect(x, this.getHeight() / 2 + 62, x + 13, 12);
                } else {
                    this.bufferGraphics.setColor(0, 0, 0);
                    this.bufferGraphics.fillRect(this.getWidth() / 2 - 76 + i * 13, this.getHeight() / 2 + 62, 20, 12);
                }
                this.bufferGraphics.drawImage(this.images[5], this.getWidth() / 2 - 70 + i * 13, this.getHeight() / 2 + 66, Graphics.HCENTER | Graphics.VCENTER);
            }
            // i is declared outside the first loop, so it equals foundCount here and the crosses
            // start at the first free slot: with foundCount 2 the ticks sit at -70 and -57 and the
            // crosses at -44, -31 and -18 from centre.
            for (int j = 0; j < 5 - this.foundCount; ++j) {
                this.bufferGraphics.drawImage(this.images[6], this.getWidth() / 2 - 70 + i * 13 + j * 13, this.getHeight() / 2 + 66, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws the cursor image centred on (cursorX, cursorY), loading it once into slot 1.
     */
    private void drawCursor() {
        if (this.images[1] == null) {
            try {
                this.images[1] = Image.createImage("/Cursor2.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        this.bufferGraphics.drawImage(this.images[1], this.cursorX, this.cursorY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws a circle over every found spot. foundMarks holds the exact target coordinates, so the
     * circle sits on the target rather than where the cursor was.
     */
    private void drawFoundMarks() {
        if (this.images[4] == null) {
            try {
                this.images[4] = Image.createImage("/Circulo_error.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        for (int i = 0; i < this.foundMarks.length; i += 2) {
            if (this.foundMarks[i] == 0) continue;
            this.bufferGraphics.drawImage(this.images[4], this.foundMarks[i], this.foundMarks[i + 1], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Counts the non-zero pairs in foundMarks and compares the count with foundCount, so hitting a
     * spot that was already found scores nothing. A new find adds 10 points. The fifth find ends
     * the level: it adds the time bonus, shows the completion picture and advances the level.
     * After level 10 it ends the game and hands over to name entry or the ranking instead.
     */
    private void checkProgress() {
        int marked = 0;
        for (int i = 0; i < this.foundMarks.length; i += 2) {
            if (this.foundMarks[i] == 0) continue;
            ++marked;
        }
        if (marked > this.foundCount) {
            this.setScore(this.getScore() + 10);
            // On the fifth find foundCount stays at 4; keyPressed resets it to 0 before the next
            // level.
            if (marked == 5) {
                this.timerActive = false;
                this.setLevelComplete(true);
                this.running = false;
                this.addTimeScore();
                this.showLevelComplete();
                if (this.level < 10) {
                    this.setLevel(this.level + 1);
                } else {
                    this.setGameOver(true);
                    // Strictly greater, against whatever loadLowestRankedScore last stored; if it
                    // never ran, the threshold is 0.
                    if (this.getScore() > this.lowestRankedScore) {
                        this.owner.showNameEntry();
                    } else {
                        this.owner.showRanking();
                    }
                }
            } else {
                this.setFoundCount(marked);
            }
        }
    }

    /**
     * Plays owner sound 1 and fills the buffer with the level's second picture; keyPressed stops
     * that sound when the player moves on.
     */
    private void showLevelComplete() {
        this.owner.playMusic(1);
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.bufferGraphics.drawImage(this.levelImages[1], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        this.repaint();
        this.serviceRepaints();
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Runs on the timer thread after a timeout. It draws the result card and score, holds it for 2
     * s, then returns to the main menu and marks the game over, which stops all status-bar
     * drawing.
     */
    private void showGameOver() {
        this.canInput = false;
        this.bufferGraphics.setColor(110, 24, 61);
        this.bufferGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        try {
            this.images[0] = Image.createImage("/fondo_transiccion.png");
        }
        catch (IOException iOException) {
            System.out.println("error cargando la imagen fondo_transiccion.png");
            iOException.printStackTrace();
        }
        this.bufferGraphics.drawImage(this.images[0], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        try {
            this.images[0] = Image.createImage("/Perdiste.png");
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        this.bufferGraphics.setColor(0, 0, 0);
        this.bufferGraphics.drawImage(this.images[0], this.getWidth() / 2, this.getHeight() / 2 - 10, Graphics.HCENTER | Graphics.VCENTER);
        this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        // Each text line is drawn twice, first in black 1 pixel down and to the right, then in
        // white, which gives it a drop shadow.
        this.bufferGraphics.drawString("Puntos", this.getWidth() / 2 + 1, this.getHeight() / 2 + 16, Graphics.BASELINE | Graphics.HCENTER);
        this.bufferGraphics.drawString("" + this.getScore(), this.getWidth() / 2 + 1, this.getHeight() / 2 + 36, Graphics.BASELINE | Graphics.HCENTER);
        this.bufferGraphics.setColor(255, 255, 255);
        this.bufferGraphics.drawString("Puntos", this.getWidth() / 2, this.getHeight() / 2 + 15, Graphics.BASELINE | Graphics.HCENTER);
        this.bufferGraphics.drawString("" + this.getScore(), this.getWidth() / 2, this.getHeight() / 2 + 35, Graphics.BASELINE | Graphics.HCENTER);
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(2000L);
        }
        catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
        this.owner.showMainMenu();
        this.setGameOver(true);
        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Opens or creates the "findit" record store and reads records 1 to 5, each a UTF string
     * followed by an int score, through one 400-byte array that every getRecord overwrites. The
     * first score seeds the minimum only when more than four records exist; with fewer, lowest
     * stays 0, so any positive score beats it. Example: scores 50, 40, 90, 30, 70 give 30, while
     * three records 50, 40, 90 give 0.
     */
    public final void loadLowestRankedScore() {
        byte[] data = new byte[400];
        int lowest = 0;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("findit", true);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            boolean first = true;
            // lowest score among the first five records, counted only once the table holds five entries
            for (int i = 1; i < recordStore.getNumRecords() + 1 && i < 6; ++i) {
                recordStore.getRecord(i, data, 0);
                dataInputStream.readUTF();
                int recordScore = dataInputStream.readInt();
                if (first) {
                    if (recordStore.getNumRecords() > 4) {
                        lowest = recordScore;
                    }
                    first = false;
                } else if (recordScore < lowest) {
                    lowest = recordScore;
                }
                // Rewinds the stream to the start of the shared array so the next record is read
                // from offset 0.
                dataInputStream.reset();
            }
            byteArrayInputStream.close();
            dataInputStream.close();
            recordStore.closeRecordStore();
        }
        catch (RecordStoreFullException recordStoreFullException) {
            recordStoreFullException.printStackTrace();
        }
        catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            recordStoreNotFoundException.printStackTrace();
        }
        catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
        }
        // Assigned after the catches, so a failure part-way leaves the minimum of the records read
        // before it, or 0.
        this.lowestRankedScore = lowest;
    }

    /**
     * Tests the cursor against each target in turn and marks the first one within 13 pixels on
     * both axes, since both comparisons are strict. Example: a target at (150, 100) is hit from
     * (140, 110) but not from (136, 100), because 150 >= 136 + 14.
     */
    private void checkHit() {
        boolean hit = false;
        for (int i = 0; i < this.targetPositions.length && !hit; i += 2) {
            if (this.targetPositions[i] >= this.cursorX + 14 || this.targetPositions[i] <= this.cursorX - 14 || this.targetPositions[i + 1] >= this.cursorY + 14 || this.targetPositions[i + 1] <= this.cursorY - 14) continue;
            hit = true;
            this.foundMarks[i] = this.targetPositions[i];
            this.foundMarks[i + 1] = this.targetPositions[i + 1];
        }
        // A miss records the cursor position, plays sound 2 and costs time through onMiss; a hit
        // plays sound 3 and lets checkProgress score it before the redraw.
        if (!hit) {
            this.owner.playMusic(2);
            this.missPositions[this.missCount] = this.cursorX;
            this.missPositions[this.missCount + 1] = this.cursorY;
            this.missCount += 2;
            this.onMiss();
        } else {
            this.drawFoundMarks();
            this.owner.playMusic(3);
            this.checkProgress();
            this.drawAttemptMarks();
            this.drawScore();
            // If the level has just completed, renderFrame and the status draws skip themselves,
            // so the completion picture stays visible.
            this.renderFrame();
        }
    }

    /**
     * Costs the level's missPenalty in milliseconds and removes 3 pixels of bar at once; if
     * elapsedTime reaches timeLimit this way, run() ends the level at its next check.
     */
    private void onMiss() {
        this.setElapsedTime(this.elapsedTime + this.missPenalty);
        this.timerBarWidth -= 3;
        this.renderFrame();
    }

    /**
     * Draws an error square at each recorded miss. A zero x marks an unused slot, and a real miss
     * never has x 0 because the cursor stays at or right of areaLeft + 1.
     */
    private void drawMissMarks() {
        Graphics graphics = this.buffer.getGraphics();
        if (this.images[3] == null) {
            try {
                this.images[3] = Image.createImage("/Cuadrado_error.png");
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
        for (int i = 0; i < this.missPositions.length; i += 2) {
            if (this.missPositions[i] == 0) continue;
            graphics.drawImage(this.images[3], this.missPositions[i], this.missPositions[i + 1], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Runs on the key event thread and does nothing while canInput is false. After a completed
     * level, any key starts the next one; otherwise # and * open the main menu, and game actions
     * steer the cursor or fire.
     */
    public final void keyPressed(int keyCode) {
        if (this.canInput) {
            // The next level is loaded and drawn before startLevel, which needs timeLimit and the
            // picture in place. After level 10, isGameOver is true, so the level is drawn but not
            // started, and canInput stays false as showLevelIntro left it.
            if (this.levelComplete) {
                this.owner.stopMusic(1);
                this.setFoundCount(0);
                this.setElapsedTime(0);
                this.setCursorMoving(false);
                this.cursorX = this.getWidth() / 4 * 3;
                this.cursorY = this.getHeight() / 2;
                this.foundMarks = new int[10];
                this.setLevelComplete(false);
                this.showLevelIntro();
                this.loadLevel();
                this.drawPicture(0);
                if (!this.isGameOver()) {
                    this.timerActive = true;
                    this.drawLevelInfo();
                    this.drawScore();
                    this.drawAttemptMarks();
                    this.repaint();
                    this.serviceRepaints();
                    this.startLevel();
                    this.drawTimerBar();
                    this.renderFrame();
                }
                this.running = true;
            } else if (keyCode == Canvas.KEY_POUND) {
                this.owner.showMainMenu();
                this.setLevel(1);
            } else if (keyCode == Canvas.KEY_STAR) {
                this.owner.setResumePending(true);
                this.owner.showMainMenu();
            } else {
                // Direction actions set a 7-pixel step per 100 ms tick that run() applies until
                // keyReleased; FIRE tests the cursor position at once.
                switch (this.getGameAction(keyCode)) {
                    case Canvas.UP: {
                        this.cursorDx = 0;
                        this.cursorDy = -7;
                        this.setCursorMoving(true);
                        break;
                    }
                    case Canvas.DOWN: {
                        this.cursorDx = 0;
                        this.cursorDy = 7;
                        this.setCursorMoving(true);
                        break;
                    }
                    case Canvas.LEFT: {
                        this.cursorDx = -7;
                        this.cursorDy = 0;
                        this.setCursorMoving(true);
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.cursorDx = 7;
                        this.cursorDy = 0;
                        this.setCursorMoving(true);
                        break;
                    }
                    case Canvas.FIRE: {
                        this.checkHit();
                    }
                }
            }
        }
    }

    /**
     * Releasing any key stops cursor movement, even if a direction key is still held.
     */
    public final void keyReleased(int keyCode) {
        this.setCursorMoving(false);
    }
}
