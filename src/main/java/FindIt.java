/*
 * This MIDlet holds the display, a menu canvas and a game canvas, and switches between them by a
 * numeric screen id. startApp opens the menu, and playGame either resets and loads a new level
 * sequence or simply redisplays the game screen when a resume is pending. playMusic and stopMusic
 * share the players array, using the same type index 0 to 3, so a player built once by playMusic
 * is reused and stopped later. Sound only starts when the menu screen reports that sound is
 * enabled.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FindIt extends MIDlet {
    Display display;
    private MainMenuCanvas menuScreen;
    private GameScreen gameScreen;
    /**
     * When true, the next playGame call shows the game screen without reloading a level and clears
     * this flag.
     */
    private boolean resumePending;
    /**
     * One slot per sound type 0 to 3, each null until playMusic creates that player.
     */
    public Player[] players;

	
    public final boolean isResumePending() {
        return resumePending;
    }

    public final void setResumePending(boolean flag) {
        resumePending = flag;
    }

    public final Display getDisplay() {
        return display;
    }

    public final void setDisplay(Display display) {
        this.display = display;
    }

    public final GameScreen getGameScreen() {
        return gameScreen;
    }

    public final void setGameScreen(GameScreen gameScreen) {
        this.gameScreen = gameScreen;
    }

    public final MainMenuCanvas getMenuScreen() {
        return menuScreen;
    }

    public final void setMenuScreen(MainMenuCanvas menuScreen) {
        this.menuScreen = menuScreen;
    }

	
    /**
     * Id 0 selects the menu canvas and 1 the game canvas; any other id returns without changing
     * what is shown.
     */
    public final void showScreen(int screenId) {
        Display display = null;
        Canvas screen = null;
        switch (screenId) {
        case 0:
            display = getDisplay();
            screen = getMenuScreen();
            break;

        case 1:
            display = getDisplay();
            screen = getGameScreen();
            break;

        default:
            return;
        }

        display.setCurrent(screen);
    }

	
    /**
     * The display is stored before the canvases are built, and both canvases receive this MIDlet
     * so they can call back into it.
     */
    public FindIt() {
        setResumePending(false);
        setDisplay(Display.getDisplay(this));
        setMenuScreen(new MainMenuCanvas(this));
        setGameScreen(new GameScreen(this));
        players = new Player[4];
    }

	
    /**
     * The application lifecycle also calls this after a pause, so each resume reopens the menu and
     * splash.
     */
    protected final void startApp() throws MIDletStateChangeException {
        openMenu();
    }

	
    protected final void pauseApp() {
		
    }

	
    /**
     * The MIDlet reports its own destruction, then asks for garbage collection twice.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
        System.gc();
        Runtime.getRuntime().gc();
    }

	
    public final void openMenu() {
        showScreen(0);
        getMenuScreen().showSplash();
    }

	
    /**
     * Slot 0 is stopped first. The reset block runs only when the game screen reports game over,
     * returning it to level 1 with zero score, found count and elapsed time.
     */
    public final void playGame() {
        stopMusic(0);
        if (getGameScreen().isGameOver()) {
            getGameScreen().setLevel(1);
            getGameScreen().fillNumbers();
            getGameScreen().setLevelComplete(false);
            getGameScreen().setScore(0);
            getGameScreen().setFoundCount(0);
            getGameScreen().setElapsedTime(0);
            getGameScreen().setCursorMoving(false);
            getGameScreen().setTimerActive(true);
            getGameScreen().setGameOver(false);
        }
        // On a fresh start the game canvas is made current before the ranking score, numbers,
        // intro and level are loaded and the level is started.
        if (!isResumePending()) {
            showScreen(1);
            getGameScreen().loadLowestRankedScore();
            getGameScreen().fillNumbers();
            getGameScreen().showLevelIntro();
            getGameScreen().loadLevel();
            getGameScreen().startLevel();
        } else {
            // The flag is cleared before redisplaying, so the next call takes the fresh-start path
            // unless it is set again.
            setResumePending(false);
            showScreen(1);
        }
    }

	
    public final void showMainMenu() {
        showScreen(0);
        getMenuScreen().showMainMenu();
    }

	
    public final void showRanking() {
        showScreen(0);
        getMenuScreen().showRanking();
    }

	
    public final void showNameEntry() {
        showScreen(0);
        getMenuScreen().showNameEntry();
    }


    /**
     * Types 0 and 1 loop without end (loop count -1), while types 2 and 3 play once. Each player
     * is created and realized only on the first call for its type. If creation throws, the slot
     * stays null and start is skipped. The player is still built when sound is disabled.
     */
    public final void playMusic(int type) {
    	InputStream inputStream = null;
    	switch (type) {
    	case 0:
            if (players[type] == null) {
            	inputStream = this.getClass().getResourceAsStream("/MENU.MID");
			try {
				players[type] = Manager.createPlayer(inputStream, "audio/midi");
				players[type].setLoopCount(-1);
	            players[type].realize();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
            }
    		break;
    	case 1:
            if (players[type] == null) {
            	inputStream = this.getClass().getResourceAsStream("/PASAR.MID");
			try {
				players[type] = Manager.createPlayer(inputStream, "audio/midi");
				players[type].setLoopCount(-1);
	            players[type].realize();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
            }
    		
    		break;
    	case 2:
            if (players[type] == null) {
            	inputStream = this.getClass().getResourceAsStream("/ERROR.MID");
			try {
				players[type] = Manager.createPlayer(inputStream, "audio/midi");
				players[type].setLoopCount(1);
	            players[type].realize();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
            }
    		break;
    	case 3:
            if (players[type] == null) {
            	inputStream = this.getClass().getResourceAsStream("/ACIERTO.MID");
			try {
				players[type] = Manager.createPlayer(inputStream, "audio/midi");
				players[type].setLoopCount(1);
	            players[type].realize();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (MediaException e) {
				e.printStackTrace();
			}
            }
    		break;
    	default:
    		break;
    	}
		// The sound setting is checked on every call, so turning sound off stops only later starts
		// and does not halt a player that is already playing.
		try {
	    	if(getMenuScreen().isSoundEnabled() && players[type]!=null){
				players[type].start();
	    	}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * Players are stopped but kept, so a later playMusic for the same type restarts the cached
	 * player from where it stopped instead of creating a new one.
	 */
	public final void stopMusic(int type) {
    	switch (type) {
    	case 0:
    		if(players[type]!=null){
  			try {
				players[type].stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
    		}
    		break;
    	case 1:
    		if(players[type]!=null){
			try {
				players[type].stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
    		}
    		
    		break;
    	case 2:
    		if(players[type]!=null){
			try {
				players[type].stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
    		}
    		break;
    	case 3:
    		if(players[type]!=null){
			try {
				players[type].stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
    		}
    		break;
    	default:
    		break;
    	}
	}

}
