/*
 * Runs the application as a state machine on appState: states 1 and 2 show timed logo screens,
 * state 4 loads images one per frame behind a progress bar, state 5 hands input and drawing to
 * Gui, and state 6 hands them to Level. startApp builds the canvas, the controllers and the sound
 * manager once, and update and drawFrame then dispatch on the current state. All state is held in
 * static fields shared with the other classes, including key input, screen size and the
 * savedSettings array. savedSettings is kept in a record store as eight ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 *
 * Fantastic Four
 */
public class FantasticFour extends MIDlet {

	static final String musicFiles[] = {
			"/title_tune.mid","/short_loop.mid",""
	};
	static String soundFiles[] = {
			"/beep.wav",
			"/bonusdown.wav","/bonusup.wav",
			"/enemy_laser.wav",
			"/hit.wav",
			"/pickup.wav",
			"/special.wav",
			"/whoosh.wav"
	};
	static GameCanvas canvas;
	/**
	 * Indexed through loadOrder, and loadedImages is given the same length, so both arrays must
	 * stay in step.
	 */
	final static String imageFiles[] = {
			"/fflogo.png",
			"/ffteam.png",
			"/4.png",
			"/EnergyBars.png",
			"/4bottombar.png",
	};

	/**
	 * 0 before startApp, 1 and 2 for the logo screens, 4 for loading, 5 for menus and 6 for
	 * gameplay; 3 is never kept.
	 */
	static int appState = 0;
	static boolean ready = false;
	static int frameTimeDelta;

	static long elapsedTime = 1;
	static long startTime;
	
	static int screenHeight;
	static int screenWidth;
	static int centerX;
	static int centerY;
	
	static Level stageController;
	static Gui screenController;
	static SoundManager soundManager;
	static int unusedCounter, keyState, pressedKeys, unusedIndex, keyCode;

	static Image[] loadedImages;
	static int[] savedSettings = new int[8];
	static int imageLoadCount;
	static long stateStartTime;
	static String versionText;
	static Image logoImages[] = new Image[2];
	/**
	 * Mode 1 waits for the splash to be painted, 2 loads the first half of the images and 3 loads
	 * the rest; loadProgress is fixed point, so 256 means 100%.
	 */
	static int loadMode=0, //splash loading mode
	loadProgress=0; //load progress (0-256)
	static Image splashImage=null;
	static int loadIndex,
  cheatBuffer=0, //last key codes entered, one per nibble
  musicDelay=0; //music intro timer

  static Font smallFont = Font.getFont(
    Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
  static Font mediumFont = Font.getFont(
    Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
  static String copyrightText = "\u00a92005 Acme Studios Ltd.",
    websiteUrl = "acme-studios.example/FantasticFour";

	static int cheatCodes[] = {
    0x267642,0x769377,0x363749,0x663473,0x782237
  };

  public static String languageNames[] = {
    "ENGLISH"
    ,"FRANÇAIS"
    ,"DEUTSCH"
    ,"ESPAÑOL"
    ,"ITALIANO"
    ,"PORTUGUÊS"
    ,"CESKY" //český
  };
  public static String selectLabels[] = {
    "SELECT"
    ,"SÉLECT."
    ,"WÄHLEN"
    ,"SELEC."
    ,"SELEZ."
    ,"SELEC."
    ,"VYBRAT"
  };
  public static String exitLabels[] = {
    "EXIT"
    ,"QUITTER"
    ,"BEENDEN"
    ,"SALIR"
    ,"ESCI"
    ,"SAIR"
    ,"KONEC"
  };
  public static String languageFiles[] = {
    "en_utf.txt"
    ,"fr_utf.txt"
    ,"de_utf.txt"
    ,"es_utf.txt"
    ,"it_utf.txt"
    ,"pt_utf.txt"
    ,"cz_utf.txt"
  };

  /**
   * Filled in file order by loadStrings, so every language file must hold its strings in the same
   * order.
   */
  static String textStrings[] = new String[217];

	/**
	 * loadOrder lists imageFiles indices in the order they are loaded; unlockFlags is a bitmask
	 * with one bit per cheatCodes entry.
	 */
	static int
	loadOrder[] = {0,2,3,1,4},
	unlockFlags=0;


	/**
	 * The appState guard makes setup run once, so a resume after pause only sets the canvas as
	 * current again.
	 */
	protected final void startApp() throws MIDletStateChangeException {
		if(appState==0) {
			canvas = new GameCanvas(this);
			screenWidth=canvas.getWidth();
			screenHeight=canvas.getHeight();
			centerX=screenWidth/2;
			centerY=screenHeight/2;
			startTime=0;
			versionText="v"+getAppProperty("MIDlet-Version");
			screenController=new Gui(this);
			stageController=new Level(this);
			soundManager=new SoundManager();
			new CommandHandler(this);
			resetState();
			loadSettings();
			appState = 1;
			try{
				// A logo that fails to load stays null, and drawLogos skips null images.
				logoImages[0] = Image.createImage("/mformalogo.png");
				logoImages[1] = Image.createImage("/actlogo.png");
			}catch (Exception e){}
			stateStartTime=System.currentTimeMillis();
			canvas.start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	/**
	 * Only valid after initSplash has allocated loadedImages.
	 */
	static final void clearLoadedImages() {
		for (int i=0; i<imageFiles.length; i++)
		loadedImages[i] = null;
	}

	protected final void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	final void quit() {
		soundManager.pause();
		soundManager.stop();
    destroyApp(false);
    notifyDestroyed();
	}

	protected final void pauseApp() {}

	static final void update() {
		canvas.updateInput();
		// elapsedTime is saved before it is updated so that frameTimeDelta is the time between
		// this frame and the one before it.
		final long et=elapsedTime; elapsedTime = System.currentTimeMillis()-startTime;
		frameTimeDelta = (int)(elapsedTime-et);
		// musicDelay counts frames, not milliseconds; the title tune is skipped if gameplay is
		// running when it reaches zero.
		if (musicDelay>0) { musicDelay--; if (musicDelay==0&&appState!=6) soundManager.playMusic(musicFiles[0]); }
		switch (appState) {
    case 1:case 2: advanceSplash(); break;
    case 4: updateLoading(); break;
    case 5: {
  		if(pressedKeys!=0 && keyCode!=-1) {
        // Addition binds tighter than &, so each key code is shifted in before the mask keeps 24
        // bits. For example, 0x123456 followed by key 7 gives 0x234567.
        cheatBuffer=(cheatBuffer<<4)+keyCode & 0xffffff;
        // A match against entry i sets bit i of unlockFlags, so the order of cheatCodes fixes which
        // bit each code turns on. Flags only accumulate here; resetState clears them.
        for(int i=0;i<cheatCodes.length;i++) if(cheatBuffer==cheatCodes[i]) unlockFlags |= 1<<i;
  		}
      Gui.update();
    } break;
		case 6: Level.update();
		}
	}

	static final void drawFrame(Graphics g) {
		// Gui and Level draw through these static fields, so the fields must be set before render
		// is called.
		Level.graphics = g;
    Gui.graphics=g;
		switch (appState) {
    case 1:case 2: drawLogos(g); break;
    case 4: drawLoadingBar(g); break;
    case 5: Gui.render(); break;
		case 6: Level.render();
		}
	}

	static final void pauseGame() {
		if (appState==6) {
			Gui.setScreen(6,0);
			appState = 5; soundManager.stop();
		}
		else soundManager.pause();
	}

	static final void advanceSplash() {
		// A screen is left after 4000 ms, or sooner while any key in the 0x20e00 mask is held.
		if (System.currentTimeMillis()-stateStartTime>4000 || (keyState&0x20e00)!=0) {
			stateStartTime=System.currentTimeMillis();
			// State 3 is skipped, so the second logo screen leads straight into loading.
			appState++; if (appState==3) appState++;
      // The previous pair of logos is released first, which leaves both null once loading starts.
      logoImages[0] = null;
      logoImages[1] = null;
			try{
				switch (appState) {
				case 2:
					logoImages[0] = Image.createImage("/marvellogo.png");
					logoImages[1] = Image.createImage("/foxlogo.png");
					break;
				case 4: initSplash();
				}
			}catch (Exception e){}
		}
	}

	static final void drawLogos(Graphics g) {
		g.setColor(0);
		g.setClip(0,0,screenWidth,screenHeight);
		g.fillRect(0,0,screenWidth,screenHeight);
		g.setColor(0xffffff);
		switch (appState) {
		case 1: {
      if(logoImages[0]!=null) g.drawImage(logoImages[0],centerX,50,Graphics.HCENTER|Graphics.TOP);
      if(logoImages[1]!=null) g.drawImage(logoImages[1],centerX,122,Graphics.HCENTER|Graphics.TOP);
    } break;
		case 2: {
			if(logoImages[0]!=null) g.drawImage(logoImages[0],centerX,19,Graphics.HCENTER|Graphics.TOP);
			if(logoImages[1]!=null) g.drawImage(logoImages[1],centerX,115,Graphics.HCENTER|Graphics.TOP);
			Gui.drawWrappedText("TM & © 2005 Marvel",
      smallFont,0,90,screenWidth,999,0,smallFont.getHeight(),Graphics.HCENTER);
			Gui.drawWrappedText("TM & © 2005 Fox",
      smallFont,0,190,screenWidth,999,0,smallFont.getHeight(),Graphics.HCENTER);
		}	}
	}

	static final void initSplash() {
		// loadMode 1 keeps updateLoading idle until drawLoadingBar has painted the splash image
		// once.
		loadedImages = new Image[imageFiles.length];
		try{splashImage = Image.createImage("/splash.png");}catch(Exception error){}
		imageLoadCount = loadOrder.length;
		loadMode = 1; loadProgress = 0; loadIndex = 0;
	}

	/**
	 * With five images, progress goes 51, 102, 153 (switching to mode 3), 204 and then 256.
	 */
	static final void updateLoading() {
		switch (loadMode) {
		case 2: {
			loadProgress=loadNextImage();
			if (loadProgress>=128) loadMode=3;
		} break;
		case 3: {
			loadProgress=loadNextImage();
			// The state must change at 256, because one more call to loadNextImage would index
			// past the end of loadOrder.
			if (loadProgress==256) {
        soundManager.loadSounds(soundFiles);
        Gui.setScreen(0,0);
				appState = 5;
      } break;
  	}	}
	}

	static final void drawLoadingBar(Graphics g) {
		final int w = screenWidth-20;
		// The splash is painted only once and then released; the canvas is not cleared afterwards,
		// so later frames redraw just the bar over it.
		if (loadMode==1 && splashImage!=null) {
			g.setClip(0,0,screenWidth,screenHeight);
			g.drawImage(splashImage,0,0,Graphics.TOP|Graphics.LEFT);
			g.setFont(smallFont);
			g.setColor(0xffffff);
			g.drawString(versionText,10,184,Graphics.BOTTOM|Graphics.LEFT);
			splashImage = null;
			loadMode = 2;
		}
		if (loadMode>1) {
			g.setColor(0x000040);
			g.fillRect(10,186,w,25);
			g.setColor(0x2020c0);
			// The fill width is scaled by progress over 256. With w=156 and progress 128 it is 78
			// pixels, and the label reads 128*100>>8 = 50%.
			g.fillRect(10,186,loadProgress*w>>8,25);
			g.setColor(0x4040e0);
			g.fillRect(10,188,loadProgress*w>>8,21);
			g.setColor(0x000000);
			g.drawRect(10,186,w,25);
			g.setColor(0xffffff);
			g.setFont(mediumFont);
			g.drawString((loadProgress*100>>8)+"%",centerX,187,Graphics.TOP|Graphics.HCENTER);
		}
	}

	/**
	 * A failed load leaves its slot null but still counts toward the progress, so loading always
	 * finishes.
	 */
	static final int loadNextImage() {
		final int i=loadOrder[loadIndex];
		try {	loadedImages[i] = Image.createImage(imageFiles[i]); }
		catch (Exception err) { }
		loadIndex++;
		return (loadIndex<<8)/imageLoadCount;
	}

  static final void loadLanguage(int code) {
    loadStrings(languageFiles[code]);
  }

  static final void loadStrings(String spath) {
    InputStream s = null;
    try{
      s =
        canvas.getClass().getResourceAsStream(spath);
      DataInputStream d = new DataInputStream(s);
      // Exactly textStrings.length UTF strings are read in order. A short file leaves the later entries
      // as they were, because the exception is swallowed.
      for (int i=0;i<textStrings.length;i++) textStrings[i] = d.readUTF();
      // The finally block closes the stream even when the resource is missing or a read fails.
      System.gc();
    }catch (Exception e) {
    }finally { CommandHandler.close(s); }
  }


	static final void resetState() {
		setDefaultSettings();
		unlockFlags = 0;
	}

	static final void setDefaultSettings() {
		savedSettings[0]=1; //sound
		savedSettings[1]=1;
		savedSettings[2]=0;
		savedSettings[3]=3;
		savedSettings[4]=1;
		savedSettings[5]=3;
		savedSettings[6]=0;
		savedSettings[7]=0;
	}

	/**
	 * If the store cannot be opened, the defaults are applied. If a read fails partway, the values
	 * already read are kept.
	 */
	static final void loadSettings() {
		byte[] ibuffer=null;
		DataInputStream datain;
		ByteArrayInputStream bytein;
		RecordStore r;
		try { r=RecordStore.openRecordStore("ffdata" ,true); }
		catch(Exception err) { setDefaultSettings(); return; }
		try {
			if (r.getNumRecords()==0) {
				// This return still runs the finally block, but it skips the soundEnabled update
				// below, so the sound state is left as it was.
				return;
      }
			ibuffer=r.getRecord(1);
			bytein = new ByteArrayInputStream(ibuffer);
			datain = new DataInputStream(bytein);
			for (int i=0;i<savedSettings.length;i++) savedSettings[i] = datain.readInt();
		}
		catch(Exception err) {}
		finally { closeStore(r); }
		// Setting 0 drives the sound manager, so soundManager must exist before this runs;
		// startApp creates it first.
		if (savedSettings[0]==0) soundManager.soundEnabled=false;
		else soundManager.soundEnabled=true;
	}

	/**
	 * The eight ints always go into record 1: it is replaced if the store already holds records,
	 * and added otherwise.
	 */
	static final void saveSettings() {
		byte[] obuffer=null;
		ByteArrayOutputStream byteout;
		DataOutputStream dataout;
		RecordStore r;
		try { r=RecordStore.openRecordStore("ffdata" ,true); }
		catch (Exception err) { return; }
		byteout = new ByteArrayOutputStream();
		dataout = new DataOutputStream(byteout);
		try { for (int i=0;i<savedSettings.length;i++) dataout.writeInt(savedSettings[i]); }
		catch (java.io.IOException err2) { closeStore(r); return; }
		obuffer=byteout.toByteArray();
		try {
			if (r.getNumRecords()>0) r.setRecord(1,obuffer,0,obuffer.length);
			else r.addRecord(obuffer,0,obuffer.length);
		}
		catch (javax.microedition.rms.RecordStoreException err3) { }
		closeStore(r);
	}

	static final void closeStore(RecordStore r) {
		// Errors on close are ignored, so callers can close without checking whether the earlier
		// steps succeeded.
		try { r.closeRecordStore(); }
		catch (javax.microedition.rms.RecordStoreException err) { }
	}



}
