/*
 * Forwards a task outcome to a RemoteConfigManager: a success result is cast to Boolean and passed
 * to its b method, and a failure exception goes to its a method.
 */
package unnamed;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigCallback implements SuccessListener, FailureListener
{
    public final RemoteConfigManager manager;

    public RemoteConfigCallback(final RemoteConfigManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void onSuccess(final Object o) {
        RemoteConfigManager.b(this.manager, (Boolean)o);
    }
    
    @Override
    public final void onFailure(final Exception ex) {
        RemoteConfigManager.a(this.manager, ex);
    }
}
