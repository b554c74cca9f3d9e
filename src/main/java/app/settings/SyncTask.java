/*
 * Runs one widget refresh as a small state machine. execute() moves it from PENDING to RUNNING,
 * pause() and resume() move it between RUNNING and PAUSED, and the posted work ends it at FINISHED
 * after WidgetService.update. The methods and the work all read and write state without locking,
 * so they are meant to run on the handler's thread.
 */
package app.settings;

import android.content.Context;
import android.os.Handler;

import gmin.app.reservations.hr.free.wdg.WidgetService;

/**
 * Brings the home-screen widget in sync with the appointment book once the main screen is up.
 * execute() posts the work to the screen's handler; until it has run, getState() is RUNNING (0)
 * and the main screen does not close on back. pause() holds work that has not run yet while the
 * screen is paused, and resume() posts it again.
 */
public class SyncTask {

    public static final int RUNNING = 0;
    public static final int PENDING = 1;
    public static final int PAUSED = 2;
    public static final int FINISHED = 3;

    private final Context context;
    private final Handler handler;
    private final Runnable onDone;
    private int state = PENDING;

    private final Runnable work = new Runnable() {
        @Override
        public void run() {
            // A post that runs after the task has left RUNNING does nothing, so the widget is
            // updated at most once.
            if (state != RUNNING) return;
            WidgetService.update(context);
            state = FINISHED;
            if (onDone != null) onDone.run();
        }
    };

    public SyncTask(Context context, Handler handler) {
        this(context, handler, null);
    }

    /** onDone, when not null, runs on the handler after the sync. */
    public SyncTask(Context context, Handler handler, Runnable onDone) {
        // Only the application context is kept, so a task held past the screen does not hold the
        // activity.
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.onDone = onDone;
    }

    public void execute() {
        // Only the first call does anything; later calls, and calls after FINISHED, are ignored.
        if (state == PENDING) {
            state = RUNNING;
            handler.post(work);
        }
    }

    public int getState() {
        return state;
    }

    public void pause() {
        if (state == RUNNING) {
            handler.removeCallbacks(work);
            state = PAUSED;
        }
    }

    public void resume() {
        if (state == PAUSED) {
            state = RUNNING;
            handler.post(work);
        }
    }
}
