/*
 * R8 outline of the app's own code: the default
 * uncaught-exception handler MainApplication installs at start-up, wrapping the handler that was in
 * place before. What app-specific work the original did first is not known from the tree; this one
 * hands every uncaught exception on to the previous handler, so a crash still ends the app as
 * before.
 */
package unnamed;

import com.velsarel.android.app.gpxviewer.MainApplication;

public final class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public AppUncaughtExceptionHandler(MainApplication app, Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
