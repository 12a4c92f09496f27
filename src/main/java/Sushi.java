/*
 * Boots the game as a MIDlet. The first startApp call reads the launch properties into BoardGame's
 * cheat, upsell and demo fields and builds the MainCanvas. It then starts a thread whose run shows
 * and starts that canvas, and destroys the MIDlet when start returns. Later startApp calls, such
 * as a resume after pauseApp, do nothing because app is already set.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sushi extends MIDlet implements Runnable
{
	public static Sushi instance;
   private Thread loopThread;
   public static Sushi app = null;
   public static MainCanvas gameScreen = null;
   public static String version;
   
	public Sushi()
	{
		instance = this;
      ResourceLoader.setMidlet(this);
	}

   /**
    * Any parse failure, including a missing property, returns defaultVal.
    */
   public final int getIntProperty(String key, int defaultVal)
   {
      int result = defaultVal;
      try
      {
      	result = Integer.parseInt(getAppProperty(key));
      }
      catch (Throwable t) {}
      return result;
   }
   
   /**
    * The default is kept only if the lookup throws, for example while app is still null before
    * startApp; otherwise getAppProperty's result is returned as is.
    */
   public static String getPropertyOrDefault(String key, String defaultVal) 
   {
      String result = defaultVal;
      try
      {
      	result = app.getAppProperty(key);
      }
      catch (Throwable t) {}
      return result;
   }
   
   public final void startApp()
   {
      try
      {
         if (app == null)
         {
				app = this;
	         version = getAppProperty("MIDlet-Version");
	         BoardGame.cheatEnabled = (getIntProperty("Enable-Cheat", 0) != 0);
  				BoardGame.upSellUrl = getAppProperty("ms-upSell");
  				if (BoardGame.upSellUrl != null)
  				{
    				// Only "2" selects mode 2; "1" or any other value gives 0.
    				if (BoardGame.upSellUrl.compareTo("1") == 0)
      				BoardGame.upSellMode = 0;
    				else if (BoardGame.upSellUrl.compareTo("2") == 0)
      				BoardGame.upSellMode = 2;
    				else
      				BoardGame.upSellMode = 0;
  				}
   			BoardGame.upSellUrl = getAppProperty("ms-upSellUrl");
  				// An upsell mode needs a URL: without ms-upSellUrl the mode drops to 0 whatever
  				// ms-upSell held. BoardGame.upSellUrl ends up holding the URL.
  				if (BoardGame.upSellUrl == null) BoardGame.upSellMode = 0;
  				BoardGame.demoUrl = getAppProperty("ms-demoMode");
  				if (BoardGame.demoUrl != null)
  				{
    				if (BoardGame.demoUrl.compareTo("1") == 0)
      				BoardGame.demoMode = 0;
    				else if (BoardGame.demoUrl.compareTo("2") == 0)
      				BoardGame.demoMode = 2;
    				else
      				BoardGame.demoMode = 0;
  				}
   			BoardGame.demoUrl = getAppProperty("ms-demoUrl");
	         if (BoardGame.demoUrl == null)
	            BoardGame.demoMode = 0;
	         gameScreen = new MainCanvas();
            loopThread = new Thread(this);
            loopThread.start();
            loopThread.setPriority(Thread.NORM_PRIORITY);
         }
      }
      catch (Exception exception)
      {
      }
   }

   public final void pauseApp()
   {
      MainCanvas.pause();
   }

   public final void destroyApp(boolean flag)
   {
      // Drops the canvas and clears the display before telling the platform the MIDlet has ended.
      gameScreen = null;
      Display.getDisplay(this).setCurrent(null);
      notifyDestroyed();
   }
   
   /* Hands the url to the platform, then exits the application */
   public static boolean launchUrl(String url) throws ConnectionNotFoundException
   {
      boolean success = false;
      try
      {
	      // Music is released before the platform request. success stays false if platformRequest
	      // throws, and destroyApp runs either way, so the result comes back from an application
	      // that is already shutting down.
	      MusicPlayer.releasePlayer();
   	   try
      	{
         	success = app.platformRequest(url);
         }
         catch(Exception ex)
         {
         }
         app.destroyApp(true);
      }
      catch(Throwable ex)
      {
      }
      return success;
   }

   public final void run()
   {
      try
      {
         if (gameScreen != null)
         {
            // The canvas is shown before init and start. Once start returns or anything throws,
            // the MIDlet is destroyed.
            Display.getDisplay(this).setCurrent(gameScreen);
            MainCanvas.init();
            gameScreen.start();
         }
      }
      catch(Exception ex)
      {   	
      }      
      try
      {
         destroyApp(true);
      }
      catch(Exception e)
      {
      }
   }
}
