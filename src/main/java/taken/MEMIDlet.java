/*
 * Entry point of the application: when started, the MIDlet builds the main GameCanvas on the
 * device display and shows it. It keeps a static reference to itself so that other classes, such
 * as CreditsCanvas, can end the application through exitApp without holding the MIDlet.
 */
package taken;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MEMIDlet extends MIDlet {
	/**
	 * Set by the constructor and cleared by exitApp; exitApp depends on it being non-null.
	 */
	private static MEMIDlet instance = null;
	private GameCanvas mainCanvas;

	/**
	 * Each SCREEN_n constant holds n, running from 0 to 77 with no gaps.
	 */
	public static final int SCREEN_0 = 0;
	public static final int SCREEN_1 = 1;
	public static final int SCREEN_2 = 2;
	public static final int SCREEN_3 = 3;
	public static final int SCREEN_4 = 4;
	public static final int SCREEN_5 = 5;
	public static final int SCREEN_6 = 6;
	public static final int SCREEN_7 = 7;
	public static final int SCREEN_8 = 8;
	public static final int SCREEN_9 = 9;
	public static final int SCREEN_10 = 10;
	public static final int SCREEN_11 = 11;
	public static final int SCREEN_12 = 12;
	public static final int SCREEN_13 = 13;
	public static final int SCREEN_14 = 14;
	public static final int SCREEN_15 = 15;
	public static final int SCREEN_16 = 16;
	public static final int SCREEN_17 = 17;
	public static final int SCREEN_18 = 18;
	public static final int SCREEN_19 = 19;
	public static final int SCREEN_20 = 20;
	public static final int SCREEN_21 = 21;
	public static final int SCREEN_22 = 22;
	public static final int SCREEN_23 = 23;
	public static final int SCREEN_24 = 24;
	public static final int SCREEN_25 = 25;
	public static final int SCREEN_26 = 26;
	public static final int SCREEN_27 = 27;
	public static final int SCREEN_28 = 28;
	public static final int SCREEN_29 = 29;
	public static final int SCREEN_30 = 30;
	public static final int SCREEN_31 = 31;
	public static final int SCREEN_32 = 32;
	public static final int SCREEN_33 = 33;
	public static final int SCREEN_34 = 34;
	public static final int SCREEN_35 = 35;
	public static final int SCREEN_36 = 36;
	public static final int SCREEN_37 = 37;
	public static final int SCREEN_38 = 38;
	public static final int SCREEN_39 = 39;
	public static final int SCREEN_40 = 40;
	public static final int SCREEN_41 = 41;
	public static final int SCREEN_42 = 42;
	public static final int SCREEN_43 = 43;
	public static final int SCREEN_44 = 44;
	public static final int SCREEN_45 = 45;
	public static final int SCREEN_46 = 46;
	public static final int SCREEN_47 = 47;
	public static final int SCREEN_48 = 48;
	public static final int SCREEN_49 = 49;
	public static final int SCREEN_50 = 50;
	public static final int SCREEN_51 = 51;
	public static final int SCREEN_52 = 52;
	public static final int SCREEN_53 = 53;
	public static final int SCREEN_54 = 54;
	public static final int SCREEN_55 = 55;
	public static final int SCREEN_56 = 56;
	public static final int SCREEN_57 = 57;
	public static final int SCREEN_58 = 58;
	public static final int SCREEN_59 = 59;
	public static final int SCREEN_60 = 60;
	public static final int SCREEN_61 = 61;
	public static final int SCREEN_62 = 62;
	public static final int SCREEN_63 = 63;
	public static final int SCREEN_64 = 64;
	public static final int SCREEN_65 = 65;
	public static final int SCREEN_66 = 66;
	public static final int SCREEN_67 = 67;
	public static final int SCREEN_68 = 68;
	public static final int SCREEN_69 = 69;
	public static final int SCREEN_70 = 70;
	public static final int SCREEN_71 = 71;
	public static final int SCREEN_72 = 72;
	public static final int SCREEN_73 = 73;
	public static final int SCREEN_74 = 74;
	public static final int SCREEN_75 = 75;
	public static final int SCREEN_76 = 76;
	public static final int SCREEN_77 = 77;

	
	public MEMIDlet() {
		instance = this;
	}

	public void startApp() 
	{
		// The platform calls startApp on first launch and again each time the MIDlet resumes from
		// a pause, so every call builds and shows a new GameCanvas in place of the old one.
		try {
			Display display = Display.getDisplay(this);
			mainCanvas = new GameCanvas(display);
			display.setCurrent(mainCanvas);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pausing does nothing here; the current canvas stays as it is.
	 */
	public void pauseApp() {
	}

	/**
	 * No cleanup is done here, whatever the flag says.
	 */
	public void destroyApp(boolean flag) {
	}

	public static void exitApp() {
		// destroyApp runs first, then notifyDestroyed tells the platform the MIDlet has entered
		// the destroyed state.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		// After this, a second exitApp call would throw NullPointerException, so it must run at
		// most once.
		instance = null;
	}
}
