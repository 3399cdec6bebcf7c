/*
 * Runs a splash sequence on a full-screen canvas. run repaints every 100 ms and counts frames,
 * while paint first runs a short countdown that draws /pb.png once. After that, paint draws two
 * logos on black until the count passes 30. A key or pointer press skips the countdown or ends the
 * sequence.
 */
package app.splash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

	private Image l0 , l1 ;
	
	public int h;
	public int w;

	/**
	 * Starts negative for the countdown; paint takes 3 and run adds 1, so it falls by 2 per cycle
	 * (-5, -7, ... -27) until it passes -28 and resets to 0.
	 */
	private int frameCount = -2;
	private boolean frameStop = false;
	
	
	public boolean isThreadDone = false;
	
	

	public SplashCanvas() {
		h = getHeight();
		w = getWidth();
		
      try
      {
       l0 = Image.createImage( "/res/l/l0.png" );
       l1 = Image.createImage( "/res/l/l1.png" );
      }
      catch ( Exception e )
      {
      }
	}

	public static void sleepMs( int time )
	{
	  try
	  {
	    Thread.sleep( time );
	  }
	  catch ( Exception f )
	  {
	  }
	}
	
	public void waitForThread() {
		frameStop = true;
		// Polls every 50 ms and returns only once run has set isThreadDone.
		while( !isThreadDone ) {
		  sleepMs( 50 );
		}
	}

	protected void keyPressed(int keyCode) {
    hideNotify();
  }
	
	protected void pointerPressed(int x, int y) {
		hideNotify();
	}
	

	
	public void paint(Graphics g) {
	  if ( frameCount < 0 ) {
	    if ( ( frameCount -= 3 ) < -28 ) { frameCount = 0; return; }
      if ( frameCount == -5 ) {
        try {
          g.drawImage( Image.createImage("/pb.png"), w / 2, 0, Graphics.HCENTER | Graphics.TOP );
        }
        catch( Exception ex ) { frameCount = 0; }
      }
      return;
    }
    g.setColor( 0 );
    g.fillRect( 0, 0, w, h );

    
    g.drawImage( l0, w / 2,  ( h - l0.getHeight() ) / 2 , Graphics.HCENTER | Graphics.TOP );
    g.drawImage( l1, 2, h - 2, Graphics.LEFT | Graphics.BOTTOM );
    
      
    if ( frameCount > 30 ) frameStop = true;
	}

	public void run() {
    
		while(!frameStop)
		{
			repaint();
			serviceRepaints();
		
      sleepMs( 100 );
      frameCount ++;
    }	 
  
		isThreadDone = true;
	}


  protected void hideNotify() {
    if ( frameCount < 0 ) {
      frameCount = 0;
      return;
    }      
    
    frameStop = true;
  }
}
