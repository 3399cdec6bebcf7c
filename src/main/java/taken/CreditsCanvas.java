/*
 * Scrolls the static credit lines up the screen from a thread started by the constructor. When the
 * scroll ends, it either exits the MIDlet or shows the next canvas. paint ends the scroll once the
 * last line passes the middle, and any key ends it at once.
 */
package taken;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class CreditsCanvas extends FullCanvas implements Runnable {
	private Display parentDisplay;
	private Canvas nextCanvas;
	public  static String[] lines;
	static int running = 1;
	static int extraDelay = 0;
	static int canvasWidth;
	static int canvasHeight;
	static int textX;
	static int midHeight;

	static int scrollY;
	static int menuType = 0;


	public CreditsCanvas(Display displayP, Canvas nextCanvasP, int thisMenuType) {
		canvasWidth = getWidth();
		canvasHeight = getHeight();
		textX = canvasWidth / 2;
		midHeight = canvasHeight / 2;
		scrollY = 80;
		running = 1;
		menuType = thisMenuType;
		parentDisplay = displayP;
		nextCanvas = nextCanvasP;

		new Thread(this).start();
	}

	protected void paint(Graphics g)
	{
		g.setColor(0, 30, 60);
		g.fillRect(0, 0, canvasWidth, canvasHeight );

		int lineGap = g.getFont().getHeight() ;
		int y = scrollY;
		int maxLines = lines.length;
		for (int ii = 0; ii < lines.length; ii++)
		{

			y += lineGap;

			// Each line needs at least one character. A leading space adds one more line gap, and
			// a leading double space adds half the screen height instead.
			if ((lines[ii].charAt(0)) == ' ')
			{
				if ((lines[ii].charAt(1)) == ' ')
					y += (midHeight); // big newline
				else
					y += lineGap; // normal newline
			}

			if (y > -(lineGap << 1) & y < canvasHeight ) {
				g.setColor(255, 255, 255);
				g.drawString(lines[ii], textX, y, Graphics.HCENTER | Graphics.TOP);
			}

			g.setColor(0, 0, 0);
			g.fillRect(0, 0, GameCanvas.playWidth, GameCanvas.hudHeight);
			g.fillRect(0, GameCanvas.playHeight + GameCanvas.hudHeight, GameCanvas.playWidth, GameCanvas.hudHeight);

			// stop once the last line has scrolled above the middle
			if (ii == (maxLines - 1))
			{
				if (y < midHeight) {
					running = -1;
					// Set to -1 so run leaves its loop and holds the last frame for 2000 ms before
					// moving on.
					extraDelay = 2000;
				}
			}
		}

	}

	protected void keyPressed(int keyCode) {
	   running = 0;
	}

	public void run() {
		extraDelay = 0;

		while (running > 0) {
			scrollY-=3;
			repaint();
			serviceRepaints();

			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
		}

		if (extraDelay > 0) {
			try {
				Thread.sleep(extraDelay);
			} catch (Exception ex) {
			}
		}

		running = 0;
		// Menu type 0 means the end of the credits ends the application.
		if (menuType == 0) {
			MEMIDlet.exitApp();
		} else {
			parentDisplay.setCurrent(nextCanvas);
		}

	}
}
