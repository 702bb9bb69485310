/*
 * Holds process-wide state: static status flags, a singleton reference set by the constructor, and
 * screen metrics that scale layout values from a 640-pixel-wide design to the real display width.
 * initScreenMetrics must run with an activity before scaleToPixels returns anything but zero, and
 * onCreate sets up WorkManager for code that uses it without a context.
 */
package blue.music.com.mag.btmusic;

import android.app.Activity;
import android.app.Application;
import android.os.Process;
import android.util.DisplayMetrics;

import androidx.work.Configuration;
import androidx.work.WorkManager;

public class App extends Application {
        public  static boolean btmusicFlagD;
     public static boolean startPending = true;
    public static boolean musicServiceAlive;
    public static boolean secondModuleAlive;
    public static boolean twsServiceAlive;

    /**
     * Lazy double-checked access: the constructor stores itself in instance, so once any App
     * exists every call returns that same object.
     */
    public static App getInstance() {
        if(instance == null) {
            synchronized(App.class) {
                if(instance == null)
                    new App();
            }
        }
        return instance;
    }

    private static App instance;

    public App()  {
        instance = this;
    }


    public float screenScale = 0.000f;
    public int screenWidthPx = 0;
    public int screenWidthCopy = 0;


    public void initScreenMetrics(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidthCopy = metrics.widthPixels;
        // Scale is the width in pixels divided by 640, so a 1080-pixel-wide display gives 1.6875.
        screenScale = screenWidthCopy /640f;
        screenWidthPx = screenWidthCopy;
    }

    // Scales a value by the screen factor, rounding half up
    public int scaleToPixels(int px) {
        float result = px*screenScale;
        int intResult = (int)result;
        double decPart = result - intResult;
        // With scale 1.6875, px 10 gives 16.875, which truncates to 16 with a fraction of .875, so
        // 17 is returned.
        if(decPart >=.5){
            intResult++;
        }
        return intResult;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // AlarmScheduler and TimerWorker use WorkManager.getInstance() with no context
        if (!WorkManager.isInitialized())
            WorkManager.initialize(this, new Configuration.Builder().build());
        System.gc();
    }
}
