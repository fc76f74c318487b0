/*
 * MIDlet entry point. The constructor loads icons, config, the key map and menu texts, then builds
 * the GameCanvas, starts its thread and shows it, and finally sets up pooled objects and UI
 * positions. startApp and pauseApp forward to the canvas. shutdown stops the game thread and
 * waits, and exitToUrl opens a URL before destroying the app.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

    public static Display display;
    public GameCanvas gameCanvas;

    public static Main instance;

    public static boolean interrupted = false;

    public Main() {
      // Set first so that later code in this constructor can reach the MIDlet through instance.
      instance = this;
      
      display = display.getDisplay(this);
      
      IconLoader.open("/icon");
      
      Config.loadConfig("/data/config.txt");

      KeyMap.load("/data/key.txt");
            
      String String_texts = ArrayUtil.readText("/data/sms.txt");

      AppConfig.moreGamesLabel = ArrayUtil.readString(String_texts, "addMenu");
      AppConfig.moreGamesUrl = ArrayUtil.readString(String_texts, "addMenuLink");

      AppConfig.logoPaths = ArrayUtil.findValues(String_texts, "logo");
      AppConfig.logoTimes = ArrayUtil.getShortArray(String_texts, "logoTime");
      AppConfig.logoColors = ArrayUtil.parseIntList(String_texts, "logoBgColor");
      AppConfig.aboutText = ArrayUtil.extractSection(String_texts, "aboutus:", "aboutusEnd");
      
      StringBuffer sb;
      
      (sb = new StringBuffer()).append(AppConfig.aboutText);
      // The about text gets a fixed label plus the MIDlet-Version property from the application
      // descriptor.
      sb.append("\u7248\u672c\u53f7\uff1a");
      sb.append((instance.getAppProperty("MIDlet-Version")));
      AppConfig.aboutText = sb.toString();
      
        gameCanvas = new GameCanvas();

        gameCanvas.startGameThread();

        display.setCurrent(gameCanvas);

        // Only when the canvas made no splash scene does state become STATE_SPLASH and the menu
        // scene get used directly.
        if (gameCanvas.splashScreen == null) {
            GameCanvas.state = GameCanvas.STATE_SPLASH;
            gameCanvas.splashScreen = new SceneMenu();
        }

        ObjectPool.createInstance();
        
        GameData.loadUiPositions();
    }

    protected void startApp() {
        if (gameCanvas != null) {
            gameCanvas.resumeGame();
        }
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        shutdown();
        notifyDestroyed();
    }

    public void shutdown() {
        if (gameCanvas != null) {
            gameCanvas.stopGameThread();
            try {
                // Blocks the caller for two seconds after asking the thread to stop.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void exitToUrl(String url) {
        shutdown();
        try {
            if (url != null) {
                // A failed platform request is only printed; the app is destroyed either way.
                platformRequest(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // destroyApp calls shutdown again, so this path waits twice.
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }
}
