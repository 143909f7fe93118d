/*
 * Runs one scheduled update attempt for a RetryingUpdater: it builds a request, reads the current
 * state and starts the update call, with the result going to an UpdateResultHandler on the
 * updater's executor.
 */
package unnamed;

public final class UpdateRunnable implements Runnable
{
    public final RetryingUpdater controller;
    public final int attempt;
    public final long time;
    
    @Override
    public final void run() {
        final RetryingUpdater controller = this.controller;
        final int attempt = this.attempt;
        final long time = this.time;
        // Holding the updater's lock keeps the build, state read and call start in step with other
        // synchronized use of it.
        synchronized (controller) {
            // attempt counts from one and index from zero, so attempt 1 builds with 3 and attempt
            // 2 with 2.
            final int index = attempt - 1;
            final UpdateRequest request = controller.requestBuilder.build(3 - index);
            final UpdateState state = controller.stateProvider.get();
            UpdateCalls.start(request, state).addCallback(controller.executor, new UpdateResultHandler(controller, request, state, time, index));
        }
    }
    
    public UpdateRunnable(final RetryingUpdater controller, final int attempt, final long time) {
        this.controller = controller;
        this.attempt = attempt;
        this.time = time;
    }
}
