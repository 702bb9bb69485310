/*
 * Starts and stops a chain of TimerWorker runs through WorkManager, driven by the batt_time_up
 * preference. reschedule cancels the run whose ID is held in the static workId, reads the
 * preference, and either stops there (value 0) or enqueues a first run. Each TimerWorker then
 * queues its own successor and overwrites workId, so cancelWork targets the most recently queued
 * run.
 */
package blue.music.com.mag.btmusic.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public  class AlarmScheduler   {
    /**
     * Shared with TimerWorker, which replaces it on each re-enqueue; null until a request has been
     * built here or there.
     */
    public static UUID workId;

 Context context;

    public AlarmScheduler(@NonNull Context c) {
        context = c;
    }

    /**
     * Any exception from WorkManager is printed and swallowed, so a failed cancel does not stop
     * reschedule.
     */
    public  static void  cancelWork(Context appContext){

        try {
            WorkManager.getInstance().cancelWorkById(
                    workId);
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }
    /**
     * The interval argument does not reach the request: the first run always starts 10 seconds
     * after enqueue, and later delays are chosen by TimerWorker.
     */
    private void enqueueWork(Context appContext, int interval) {

        try {


    WorkRequest.Builder  regNotif =
              new OneTimeWorkRequest.Builder(TimerWorker.class)
                      .setInitialDelay(10, TimeUnit.SECONDS);


            WorkRequest notif = regNotif.build();
           // The ID is stored before enqueue so a cancel issued right after already finds this
           // request.
           workId = notif.getId();
            WorkManager.getInstance().enqueue( notif );
        } catch (Exception e) {
            e.printStackTrace ();
        }

    }
    private int readBattTimeUp(Context c) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        int battTimeUp = sharedPrefs.getInt ("batt_time_up", 0);
        return battTimeUp;

    }


    /**
     * Cancels the waiting run of the current chain. Value 0 then enqueues nothing; every other value
     * enqueues a first TimerWorker run, and that worker then picks its own delay from the same
     * preference.
     */
    public void reschedule() {
        // Preference values outside 0 to 5 match no case and keep this default, so they still
        // enqueue a first run.
        int inter = 65000;

      int btMes = readBattTimeUp(context);
        boolean show = false;
        cancelWork(context);
        switch (btMes ) {

            case 0:

                show = true;
                break;
            case 1 :
                inter = 180;
                break;

            case 2 :
                inter = 300;

                break;
            case 3 :
                inter = 600;

                break;
            case 4 :
                inter = 1200;

                break;
            case 5 :
                inter = 1800;

                break;
        }

                   if (show)return;


            enqueueWork(context, inter);

    }
}
