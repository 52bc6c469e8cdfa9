package singletons;

import android.os.Handler;

import java.util.concurrent.Executor;

/** Runs what it is given on its handler's thread. */
public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        handler.post(command);
    }
}
