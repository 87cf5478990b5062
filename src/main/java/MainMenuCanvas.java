/*
 * Drives a game's title and menu screens on one full-screen canvas: a splash sequence, a six-entry
 * main menu, instructions, credits, a ranking table and name entry for a new score. Every screen
 * is drawn into one off-screen image, and paint only copies that image to the display, so
 * showSplash must run first to create it. Five boolean flags record which screen is up, and
 * keyPressed uses them to pick a handler. Scores are kept in the "findit" record store and in a
 * vector of alternating names and scores. During name entry a second thread runs this object's run
 * loop to mark when a phone-keypad letter press has timed out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MainMenuCanvas extends Canvas implements Runnable
{
	/**
	 * Off-screen image the size of the canvas; only created by showSplash, and every screen method
	 * draws into it through bufferGraphics.
	 */
	private Image buffer;
	/**
	 * Slot 0 is reused for whatever one-off image a screen needs; slots 1 to 4 hold the menu
	 * background, cursor, sound mark and options image, loaded once and then kept.
	 */
	private Image[] images;
	private Graphics bufferGraphics; 
	
	/**
	 * The show methods set one of these five flags true and the rest false, and keyPressed reads
	 * them to route each key.
	 */
	private boolean menuShown;
	private boolean instructionsShown;
	private boolean creditsShown;
	private boolean rankingShown;
	private boolean enteringName;
	
	private FindIt midlet;
	
	/**
	 * Selected menu entry, kept in 0..5 by the wrap-around in handleMenuKey: play, instructions,
	 * ranking, credits, sound, exit.
	 */
	private int menuIndex;
	
	/**
	 * Centre of the cursor image, recomputed from menuIndex on each showMainMenu call.
	 */
	private int cursorX = 0;
	private int cursorY = 0;
	
	/**
	 * Picks where the sound mark is drawn and whether choosing entry 4 starts or stops the music.
	 */
	private boolean soundEnabled;
	/**
	 * @return Returns the soundEnabled.
	 */
	public final boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	// indice del nombre que esta introduciendo
	private int nameIndex;
	
	// array con los 10 caracteres del nombre
	private char[] nameChars;
	
	// ultima tecla que se ha pulsado
	private int lastKey;
	
	// indice de la letra que es
	private int letterIndex;
	
	// instante en que se toco la ultima letra
	private long lastKeyTime = 0;
	// instante actual
	private long currentTime = 0;
	
	// indica si ha pasado mas de un segundo desde la ultima tecla
	private boolean repeatKey = false;
	
	// array con 2 casillas por puntuacion (nombre y puntos)
	private Vector scores = new Vector();
	
	/**
	 * Starts on no screen and with no buffer; nothing can be drawn until showSplash has run.
	 */
	public MainMenuCanvas(FindIt midlet)
	{
		super();
		// Full-screen mode makes getWidth and getHeight cover the whole display, so the buffer
		// created later matches it.
		this.setFullScreenMode(true);
		this.images = new Image[5];
		this.midlet = midlet; 
		this.menuShown = false;
		this.menuIndex = 0;
		this.instructionsShown = false;
		this.creditsShown = false;  
		this.rankingShown = false;
		this.enteringName = false;
		this.soundEnabled = true;
		nameChars = new char[10];
		for (int i = 0; i < nameChars.length; i++)
			nameChars[i] = ' ';
		// -1 means no character has been typed, so the first letter key moves the index to 0 and
		// drawNameEntry puts the '_' marker at position 0.
		this.nameIndex = -1;
		this.letterIndex = 0;
	}
	
	/**
	 * Only copies the buffer, centred; all screen content is drawn elsewhere before repaint is
	 * called.
	 */
	public final void paint(Graphics g)
	{				
		try {
			// Before showSplash creates the buffer, drawImage gets a null image and throws, and
			// the catch just prints a message and leaves the screen undrawn.
			g.drawImage(buffer,getWidth()/2,getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
		} catch (Exception e) {
			System.out.println("pinta");
		}		
	}
	
	/**
	 * Redraws the whole menu on every call, including each cursor move and sound toggle, so it
	 * also serves as the menu's repaint.
	 */
	public final void showMainMenu()
	{
		this.bufferGraphics.setColor(110,24,61);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		// Called on every redraw, so moving the cursor also calls playMusic(0) again.
		midlet.playMusic(0);
		this.creditsShown = false;
		this.enteringName = false;
		this.instructionsShown = false;
		this.menuShown = true;
		this.rankingShown = false;

		// Loads the image only when its slot is still empty, so later redraws reuse the cached
		// image.
		if (images[1] == null)
			try {
				images[1] = Image.createImage("/fondo.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		this.bufferGraphics.drawImage(images[1],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);

		if (images[4] == null)
			try {
				images[4] = Image.createImage("/opciones.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		this.bufferGraphics.drawImage(images[4],this.getWidth()/2-58,this.getHeight()/2-38,Graphics.TOP|Graphics.LEFT);

		// Fixed offsets from the screen centre place the cursor over each menu entry; for
		// menuIndex 2 on a 176x208 screen the cursor centre is (88-48, 104+11) = (40, 115).
		switch (this.menuIndex)
		{
		case 0:
			this.cursorX = this.getWidth()/2-38;
			this.cursorY = this.getHeight()/2-30;
			break;
		case 1:
			this.cursorX = this.getWidth()/2-74;
			this.cursorY = this.getHeight()/2-8;
			break;
		case 2:
			this.cursorX = this.getWidth()/2-48;
			this.cursorY = this.getHeight()/2+11;
			break;
		case 3:
			this.cursorX = this.getWidth()/2-55;
			this.cursorY = this.getHeight()/2+30;
			break;
		case 4:
			this.cursorX = this.getWidth()/2-75;
			this.cursorY = this.getHeight()/2+50;
			break;
		case 5:
			this.cursorX = this.getWidth()/2-37;
			this.cursorY = this.getHeight()/2+71;
			break;
		} 

		if (images[2] == null)
			try {
				images[2] = Image.createImage("/Cursor1.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		this.bufferGraphics.drawImage(images[2],this.cursorX,this.cursorY,Graphics.HCENTER|Graphics.VCENTER);
		
		if (images[3] == null)
			try {
				images[3] = Image.createImage("/X.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		// The sound mark sits 32 pixels further right when sound is off (+46 instead of +14),
		// marking the other of the two choices.
		if (isSoundEnabled())
			this.bufferGraphics.drawImage(images[3],this.getWidth()/2+14,this.getHeight()/2+51,Graphics.HCENTER|Graphics.VCENTER);
		else
			this.bufferGraphics.drawImage(images[3],this.getWidth()/2+46,this.getHeight()/2+51,Graphics.HCENTER|Graphics.VCENTER);
			
		// serviceRepaints blocks until paint has copied the new buffer, so the screen is current
		// before this method returns.
		this.repaint();
		this.serviceRepaints();
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Blocks the calling thread for about nine seconds across three screens, then ends on the main
	 * menu; it must be called before any other screen method because it creates buffer and
	 * bufferGraphics.
	 */
	public final void showSplash()
	{
		try {
			Thread.sleep(1);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// Replaces any earlier buffer with a new one sized to the current canvas.
		this.buffer = Image.createImage(this.getWidth(),this.getHeight());
		
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setColor(68,83,101);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		
		try {
			images[0] = Image.createImage("/kit.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);

		this.repaint();
		this.serviceRepaints();
		try {
			// Each sleep follows a forced repaint, so each splash screen stays up for three
			// seconds.
			Thread.sleep(3000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		this.bufferGraphics.setColor(68,83,101);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		
		try {
			// Slot 0 is overwritten at each step, so only the image currently needed stays
			// referenced.
			images[0] = Image.createImage("/mini_kit.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2-45,this.getHeight()/2-30,Graphics.HCENTER|Graphics.VCENTER);

		try {
			images[0] = Image.createImage("/mini_kitmaker.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2+25,this.getHeight()/2-30,Graphics.HCENTER|Graphics.VCENTER);

		this.bufferGraphics.setColor(255,255,255);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
		this.bufferGraphics.drawString("www.gamestudio.example",this.getWidth()/2,this.getHeight()/2+45,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		this.bufferGraphics.drawString("info@gamestudio.example",this.getWidth()/2,this.getHeight()/2+60,Graphics.BASELINE|Graphics.HCENTER);
		
		this.repaint();
		this.serviceRepaints();

		try {
			Thread.sleep(3000);
			System.gc();
			Runtime.getRuntime().gc();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		try {
			images[0] = Image.createImage("/portada1.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.bufferGraphics.setColor(110,24,61);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);

		this.repaint();
		this.serviceRepaints();

		try {
			Thread.sleep(3000);
			System.gc();
			Runtime.getRuntime().gc();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// showMainMenu sets this flag itself; from here on keys go to handleMenuKey.
		this.menuShown = true;
		showMainMenu();
	}
	
    /**
     * Instruction screen: background, instruction image and a star-to-exit hint; handleScreenKey
     * then waits for star.
     */
    private void showInstructions()
    {
		this.creditsShown = false;
		this.instructionsShown = true;
		this.menuShown = false;
		this.enteringName = false;
		this.rankingShown = false;
    	
		this.bufferGraphics.setColor(110,24,61);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		
		try {
				images[0] = Image.createImage("/fondo2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
		
		try {
			images[0] = Image.createImage("/Instrucciones.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2-10,Graphics.HCENTER|Graphics.VCENTER);

		this.bufferGraphics.setColor(255,255,255);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		this.bufferGraphics.drawString("SALIR (*)",this.getWidth()/2-80,this.getHeight()/2+84,Graphics.BASELINE|Graphics.LEFT);

		this.repaint();
		this.serviceRepaints();
    }

	/**
	 * Credits screen: black rounded panel with a double white border over the background, a title,
	 * an exit hint and five credit lines.
	 */
	private void showCredits()
    {
		this.creditsShown = true;
		this.enteringName = false;
		this.instructionsShown = false;
		this.menuShown = false;
		this.rankingShown = false;

		this.bufferGraphics.setColor(110,24,61);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		
		try {
				images[0] = Image.createImage("/fondo2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		// Black is set before drawImage, which ignores the colour, so that the fillRoundRect below
		// uses it.
		this.bufferGraphics.setColor(0,0,0);
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
		
	    this.bufferGraphics.fillRoundRect(getWidth() / 2 - 85, getHeight() / 2 - 80, 170, 145, 14, 14);
		this.bufferGraphics.setColor(255,255,255);
	    this.bufferGraphics.drawRoundRect(getWidth() / 2 - 84, getHeight() / 2 - 79, 167, 142, 10, 10);
	    this.bufferGraphics.drawRoundRect(getWidth() / 2 - 83, getHeight() / 2 - 78, 165, 140, 12, 12);
	    
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
		this.bufferGraphics.drawString("CRÉDITOS",this.getWidth()/2,this.getHeight()/2-50,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL));
		this.bufferGraphics.drawString("SALIR (*)",this.getWidth()/2-80,this.getHeight()/2+84,Graphics.BASELINE|Graphics.LEFT);

		this.bufferGraphics.drawString("Productor: Ana Torres",this.getWidth()/2,this.getHeight()/2-30,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.drawString("Programador: Luis Moreno",this.getWidth()/2,this.getHeight()/2-10,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.drawString("Diseñador: Marta Gil",this.getWidth()/2,this.getHeight()/2+10,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.drawString("Tester: Pablo Soler",this.getWidth()/2,this.getHeight()/2+30,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.drawString("Creativo: Elena Vidal",this.getWidth()/2,this.getHeight()/2+50,Graphics.BASELINE|Graphics.HCENTER);
		
		this.repaint();
		this.serviceRepaints();
    }
	
	/**
	 * The three checks are separate ifs, so a handler that switches screens lets a later check see
	 * the new flags with the same key; handleScreenKey reacts only to star.
	 */
	public final void keyPressed(int key)
	{
		if (this.menuShown)
			handleMenuKey(key);
		if (this.enteringName)
			handleNameKey(key);
		if (this.instructionsShown || this.creditsShown || this.rankingShown)
			handleScreenKey(key);
	}
	
	/**
	 * Phone-keypad text entry: '#' saves, '*' deletes, '1' adds a space, '2' to '9' add or cycle
	 * letters; every change ends with a redraw of the name field.
	 */
	private void handleNameKey(int key)
	{
		// Saving also clears the name and moves to the ranking, so no redraw of the name field
		// follows.
		if (key == Canvas.KEY_POUND)
		{
			saveScores();
			return;
		}
		else if (key == Canvas.KEY_STAR)
		{
			// Blanks the current character and the next one, which may hold the '_' marker, then
			// steps back; at index 0 it blanks that slot but the index stays 0, and at -1 the key
			// is ignored.
			if (nameIndex >= 0)
			{
				nameChars[nameIndex] = ' ';
				if (nameIndex < nameChars.length - 1)
					nameChars[nameIndex + 1] = ' ';
				if (nameIndex > 0)
					nameIndex--;
			}
			else
				return;
		}
		else
		{
			// si no se ha llegado al maximo de caracteres 
			if (nameIndex < nameChars.length - 1)
			{
				// Each accepted key stamps this time; run compares it with the clock to decide
				// when the next press of the same key starts a new character.
				lastKeyTime = System.currentTimeMillis();
				
				switch (key)
				{						
				// '1' always advances to a new position holding a space and never cycles.
				case '1':
					nameIndex++;
					lastKey = '1';
					letterIndex = 1;
					nameChars[nameIndex] = ' ';
					repeatKey = false;
					break;
				case '2':
					// A new character starts when the key differs from the last one or the run
					// thread has marked the pause as long enough; otherwise the same position
					// cycles to its next letter.
					if (lastKey != '2' || repeatKey)
					{	
						lastKey = '2';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						// After the last letter letterIndex is set to 0, so the next quick press
						// wraps to the first letter: '2' pressed four times quickly gives A, B, C,
						// then A again, all in one position.
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : 3; 
					}
					// Maps the position in the cycle to a letter of this key's three-letter group.
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'A';
						break;
					case 2:
						nameChars[nameIndex] = 'B';
						break;
					case 3:
						nameChars[nameIndex] = 'C';
						letterIndex = 0;
						break;
					}
					break;
				case '3':
					if (lastKey != '3' || repeatKey)
					{	
						lastKey = '3';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : 3; 
					}
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'D';
						break;
					case 2:
						nameChars[nameIndex] = 'E';
						break;
					case 3:
						nameChars[nameIndex] = 'F';
						letterIndex = 0;
						break;
					}
					break;
				case '4':
					if (lastKey != '4' || repeatKey)
					{	
						lastKey = '4';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : 3; 
					}

					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'G';
						break;
					case 2:
						nameChars[nameIndex] = 'H';
						break;
					case 3:
						nameChars[nameIndex] = 'I';
						letterIndex = 0;
						break;
					}
					break;
				case '5':
					if (lastKey != '5' || repeatKey)
					{	
						lastKey = '5';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : 3; 
					}
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'J';
						break;
					case 2:
						nameChars[nameIndex] = 'K';
						break;
					case 3:
						nameChars[nameIndex] = 'L';
						letterIndex = 0;
						break;
					}
					break;
				case '6':
					if (lastKey != '6' || repeatKey)
					{	
						lastKey = '6';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : 3; 
					}
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'M';
						break;
					case 2:
						nameChars[nameIndex] = 'N';
						break;
					case 3:
						nameChars[nameIndex] = 'O';
						letterIndex = 0;
						break;
					}
					break;
				case '7':
					if (lastKey != '7' || repeatKey)
					{	
						lastKey = '7';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						// Keys '7' and '9' cycle through four letters (PQRS, WXYZ), so their
						// ternaries go up to 4.
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : letterIndex == 2 ? 3 : 4; 
					}
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'P';
						break;
					case 2:
						nameChars[nameIndex] = 'Q';
						break;
					case 3:
						nameChars[nameIndex] = 'R';
						break;
					case 4:
						nameChars[nameIndex] = 'S';
						letterIndex = 0;
						break;
					}
					break;
				case '8':
					if (lastKey != '8' || repeatKey)
					{	
						lastKey = '8';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : 3; 
					}
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'T';
						break;
					case 2:
						nameChars[nameIndex] = 'U';
						break;
					case 3:
						nameChars[nameIndex] = 'V';
						letterIndex = 0;
						break;
					}
					break;
				case '9':
					if (lastKey != '9' || repeatKey)
					{	
						lastKey = '9';
						letterIndex = 1;
						nameIndex++;
						repeatKey = false;
					}
					else
					{
						repeatKey = false;
						letterIndex = letterIndex == 0 ? 1 : letterIndex == 1 ? 2 : letterIndex == 2 ? 3 : 4; 
					}
					switch (letterIndex)
					{
					case 1:
						nameChars[nameIndex] = 'W';
						break;
					case 2:
						nameChars[nameIndex] = 'X';
						break;
					case 3:
						nameChars[nameIndex] = 'Y';
						break;
					case 4:
						nameChars[nameIndex] = 'Z';
						letterIndex = 0;
						break;
					}
					break;
				} // fin switch
			} // fin de if
			else
				return;
		} // fin else
		
		// Reached after every change made by star or a letter key, including keys outside
		// '1'..'9', which only refresh the timestamp.
		drawNameEntry();
	}

	/**
	 * Merges the typed name and the game's score into the table read from the store, rewrites the
	 * store with at most five entries, clears the name state and shows the ranking.
	 */
	private void saveScores()
	{
		// Reloads from the store so the merge starts from what is saved, not from what an earlier
		// screen left in the vector.
		loadScores();
		
		boolean tablePos = true;
		String name = "";
		
		// Fewer than 9 vector elements means at most four name/score pairs; the new pair then goes
		// in front, name at 0 and score at 1.
		if (scores.size() < 9) // si no se ha cubierto la tabla
		{
			for (int i = 0; i < 10; i++)
				name += nameChars[i];
			// cambiar '_' por ' '
			name = name.replace('_',' ');
			scores.insertElementAt(name,0);
			scores.insertElementAt(new Integer(midlet.getGameScreen().getScore()),1);
		}
		else // si ya hay 5 puntuaciones
		{
			// Walks the score slots 1, 3, 5, ... and stops at the first one lower than the new
			// score; if none is lower nothing is added.
			for (int i = 1; i < scores.size() && tablePos; i+=2)
			{
				Integer tableGameScore = (Integer)scores.elementAt(i);
				if (midlet.getGameScreen().getScore() > tableGameScore.intValue())
				{
					tablePos = false;
					// The score is inserted at i-1 first and then the name at the same index,
					// which pushes the score to i so the pair keeps name-then-score order.
					scores.insertElementAt(new Integer(midlet.getGameScreen().getScore()),i-1);
					for (int j = 0; j < 10; j++)
						name += nameChars[j];
					// cambiar '_' por ' '
					name = name.replace('_',' ');
					scores.insertElementAt(name,i-1);
				}
			}			
		}
		
		try {
			// The store is deleted and rebuilt, so only the entries written below survive.
			RecordStore.deleteRecordStore("findit");
			
			RecordStore rs = RecordStore.openRecordStore("findit",true);
			
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			boolean si = false;
			
			byte[] writeData = null;
			
			// recorrido por todas las entradas (5)			
			for (int i = 0; i < scores.size() && i < 9; i+=2)
			{
				// Records that at least one pair was written, so the streams are non-null when
				// closed after the loop.
				si = true; 
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				
				// si la posicion no esta vacia
				if (scores.elementAt(i) != null)
				{
					// lectura de las puntuaciones
					String tableName = (String)scores.elementAt(i);
					// Pairs sit at even/odd indexes, so i+1 holds this name's score; with 6 pairs
					// (12 elements) the loop writes i = 0..8, five records, and the sixth pair is
					// dropped.
					Integer tableGameScore = (Integer)scores.elementAt(i+1);
					
					// escritura de todas
					dos.writeUTF(tableName);
					dos.writeInt(tableGameScore.intValue());
					
					dos.flush();
					
					writeData = baos.toByteArray();
					// Each record holds one UTF name followed by a 4-byte int score, the layout
					// loadScores reads.
					rs.addRecord(writeData,0,writeData.length);
				}
			}

			// Only the streams of the last pair are closed here.
			if (si)
			{
				baos.close();
				dos.close();
			}
			
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// borrar los datos de nombre
		this.nameChars = new char[10];
		// Refills the name with spaces so the next entry starts blank.
		for (int i = 0; i < nameChars.length; i++)
			nameChars[i] = ' ';
		// Back to "nothing typed", matching the constructor.
		this.nameIndex = -1;
		this.letterIndex = 0;
		midlet.stopMusic(1);
		// showRanking reloads from the store, so it shows what was just written.
		showRanking();
	}
	
	// cargar las puntuaciones guardadas
	private void loadScores()
	{
		// Starts a new vector each time, so the table holds only what is read here; if the store
		// cannot be read it stays empty.
		scores = new Vector();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("findit", true);
			
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			RecordEnumeration re;
			
			// The comparator decides the order in which records are read and so the order of the
			// pairs in the vector.
			re = rs.enumerateRecords( null, new ScoreComparator(), true);
			
			System.out.println(rs.getNumRecords());
			
			boolean si = false;
			byte[] data; 
			// recorrido por todas las entradas
			for (int i = 1; i < re.numRecords()+1; i++)
			{
				si = true;
				data = re.nextRecord();
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				
				String tableName = dis.readUTF();
				Integer tableGameScore = new Integer(dis.readInt());
				
				// Records with a score of zero or less are not added.
				if (tableGameScore.intValue() > 0)
				{
					scores.addElement(tableName);
					scores.addElement(tableGameScore);
				}
				
				// Moves the stream back to its start.
				dis.reset();
			}
			
			if (si)
			{
				bais.close();
				dis.close();
			}
			
			rs.closeRecordStore();
			rs = null;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// dibuja lo que va introduciendo el jugador
	private void drawNameEntry()
	{
		//fondo
		bufferGraphics.setColor(0,0,0);
		// Clears only the name field's black box, so the rest of the screen drawn by showNameEntry
		// stays.
		bufferGraphics.fillRect(this.getWidth()/2-58,this.getHeight()/2+24,110,35);
		// texto
		bufferGraphics.setColor(255,255,255);
		String texto = "";
		// marcar con '_' la siguiente posicion
		if (nameIndex < nameChars.length - 1)
			nameChars[nameIndex+1] = '_';
		// Builds the ten visible characters; with nameIndex 2 and "ABC" typed the text is "ABC_"
		// followed by six spaces.
		for (int i = 0; i < 10; i++)
			texto += nameChars[i];
		bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		bufferGraphics.drawString(texto,this.getWidth()/2,this.getHeight()/2+46,Graphics.BASELINE|Graphics.HCENTER);

		this.repaint();
		this.serviceRepaints();
	}
		
    /**
     * Up/down move the cursor with wrap-around and fire acts on the selected entry; other game
     * actions are ignored.
     */
    private void handleMenuKey(int key)
    {
        switch(getGameAction(key))
        {
	        case UP:
	        	// Wraps 0 to 5, and DOWN wraps 5 to 0, so the cursor cycles through the six
	        	// entries.
	        	this.menuIndex = this.menuIndex == 0 ? 5 : this.menuIndex - 1;
	    		this.showMainMenu();
	    		break;
	        
	        case DOWN:
	        	this.menuIndex = this.menuIndex == 5 ? 0 : this.menuIndex + 1;
	    		this.showMainMenu();
	    		break;	

		case FIRE:
			switch (this.menuIndex)
			{
		        case 0:
					midlet.playGame();
					break;
		        case 1:
					this.menuShown = false;
					this.instructionsShown = true;
					this.creditsShown = false; 
					this.rankingShown = false;
		        	showInstructions();
					break;
				case 2:
					showRanking();
					break;
		        case 3:
					this.menuShown = false;
					this.instructionsShown = false;
					this.creditsShown = true; 
					this.rankingShown = false;
		        	showCredits();
					break;
		        case 4:
					// Toggles the flag, starts or stops music to match, then redraws so the sound
					// mark moves.
					this.soundEnabled = !this.isSoundEnabled();
					if (this.isSoundEnabled())
						midlet.playMusic(0);
					else
						midlet.stopMusic(0);
					this.showMainMenu();
					break;
		        case 5:
		        	try {
						midlet.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						e.printStackTrace();
					}
					break;
			}
			break;
        }
    }

    /**
     * Instructions, credits and ranking all leave on star and go back to the main menu; other keys
     * are ignored.
     */
    private void handleScreenKey(int key)
    {
    	switch(key)
    	{
    	case Canvas.KEY_STAR:
    		this.creditsShown = false;
    		this.rankingShown = false;
    		this.instructionsShown = true;
    		// showMainMenu then clears instructionsShown and the other screen flags, so only
    		// menuShown stays set.
    		this.menuShown = true;
    		showMainMenu();
    		break;
    	}
    }
    
    /**
     * Entry point after a game: draws the score and name form, starts the key-timeout thread and
     * draws the empty name field.
     */
    public final void showNameEntry()
	{
		this.creditsShown = false;
		this.rankingShown = false;
		this.enteringName = true;
		this.instructionsShown = false;
		this.menuShown = false;

		// The thread runs while enteringName is true, so it is started after the flag is set; each
		// call starts a new one.
		new Thread(this).start();
	
		this.bufferGraphics.setColor(0,0,0);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		
		try {
				images[0] = Image.createImage("/fondo2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
		
	    // Still black from the fill above, so the panel is black under its white border.
	    this.bufferGraphics.fillRoundRect(getWidth() / 2 - 85, getHeight() / 2 - 80, 170, 145, 14, 14);
		this.bufferGraphics.setColor(255,255,255);
	    this.bufferGraphics.drawRoundRect(getWidth() / 2 - 84, getHeight() / 2 - 79, 167, 142, 10, 10);
	    this.bufferGraphics.drawRoundRect(getWidth() / 2 - 83, getHeight() / 2 - 78, 165, 140, 12, 12);
	    
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
		this.bufferGraphics.drawString("INGRESA AL RANKING",this.getWidth()/2,this.getHeight()/2-55,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		this.bufferGraphics.drawString("GUARDAR (#)",this.getWidth()/2+80,this.getHeight()/2+84,Graphics.BASELINE|Graphics.RIGHT);
		this.bufferGraphics.drawString("BORRAR (*)",this.getWidth()/2-80,this.getHeight()/2+84,Graphics.BASELINE|Graphics.LEFT);

		this.bufferGraphics.drawString("Puntos Acomulados",this.getWidth()/2,this.getHeight()/2-28,Graphics.BASELINE|Graphics.HCENTER);
		// The score shown here is read from the game screen again when the name is saved.
		this.bufferGraphics.drawString(""+midlet.getGameScreen().getScore(),this.getWidth()/2,this.getHeight()/2-8,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.drawString("Nombre",this.getWidth()/2,this.getHeight()/2+20,Graphics.BASELINE|Graphics.HCENTER);
		
		this.repaint();
		this.serviceRepaints();
		// Draws the name field on top of the form, with the '_' marker at the first position.
		drawNameEntry();
	}

	/**
	 * Reads the store again and draws up to five pairs on the rounded panel; star leaves through
	 * handleScreenKey.
	 */
	public final void showRanking()
    {
		this.creditsShown = false;
		this.enteringName = false;
		this.instructionsShown = false;
		this.menuShown = false;
		this.rankingShown = true;
    	
		loadScores();
		
		this.bufferGraphics.setColor(110,24,61);
		this.bufferGraphics.fillRect(0,0,this.getWidth(),this.getHeight());
		
		try {
				images[0] = Image.createImage("/fondo2.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		this.bufferGraphics.drawImage(images[0],this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.VCENTER);
		
		this.bufferGraphics.setColor(0,0,0);
	    this.bufferGraphics.fillRoundRect(getWidth() / 2 - 85, getHeight() / 2 - 80, 170, 145, 14, 14);
		this.bufferGraphics.setColor(255,255,255);
	    this.bufferGraphics.drawRoundRect(getWidth() / 2 - 84, getHeight() / 2 - 79, 167, 142, 10, 10);
	    this.bufferGraphics.drawRoundRect(getWidth() / 2 - 83, getHeight() / 2 - 78, 165, 140, 12, 12);
	    
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE));
		this.bufferGraphics.drawString("RANKING",this.getWidth()/2,this.getHeight()/2-50,Graphics.BASELINE|Graphics.HCENTER);
		this.bufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		this.bufferGraphics.drawString("SALIR (*)",this.getWidth()/2-80,this.getHeight()/2+84,Graphics.BASELINE|Graphics.LEFT);

		// Steps over pairs at i = 0, 2, 4, 6, 8, so at most five rows; a pair with a score of zero
		// or less is skipped but keeps its row.
		for (int i = 0; i < scores.size() && i < 9; i+=2)
		{
			if (((Integer)scores.elementAt(i+1)).intValue() > 0)
			{
				// Rows are 20 pixels apart: i = 0..8 gives baselines at centre -25, -5, 15, 35 and
				// 55, name 30 left of centre and score 30 right.
				this.bufferGraphics.drawString((String)scores.elementAt(i),this.getWidth()/2-30,this.getHeight()/2-25+i*10,Graphics.BASELINE|Graphics.HCENTER);
				this.bufferGraphics.drawString(""+((Integer)scores.elementAt(i+1)).intValue(),this.getWidth()/2+30,this.getHeight()/2-25+i*10,Graphics.BASELINE|Graphics.HCENTER);
			}
		}
		
		this.repaint();
		this.serviceRepaints();
    }

	/**
	 * Wakes once a second during name entry and exits within about a second after enteringName
	 * becomes false; lastKeyTime and repeatKey are shared with the key handler.
	 */
	public final void run() {
		while (enteringName)
		{
			try
			{
				Thread.sleep(1000);
				// Checking only once a second means a pause of between one and about two seconds
				// is needed before the same key starts a new character.
				currentTime = System.currentTimeMillis();
				System.out.println("anterior "+lastKeyTime+" inicio "+currentTime);
				// si ha pasado mas de un segundo desde la ultima tecla
				if (currentTime - lastKeyTime > 1000)
				{
					// Set here and cleared by the next letter press; while it is true that press
					// starts a new character even if the key is the same.
					repeatKey = true;
					System.out.println("repetir "+repeatKey);
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}
}
