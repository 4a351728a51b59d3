package app.login;

import kotlin.jvm.functions.Function1;

import launcher.CoroutineLauncher;
import launcher.DispatcherHolder;
import launcher.ScopeProvider;
import results.VoidResult;

/**
 * Refresh callback; kind picks between launching a refresh, setting a flag, or clicking refresh
 * directly.
 */
public final class RefreshTrigger implements Function1 {
    public final int kind;
    public final Callback owner;

    public RefreshTrigger(Callback callback, int i) {
        this.kind = i;
        this.owner = callback;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                if (((Boolean) obj).booleanValue()) {
                    // The refresh coroutine is launched on the main dispatcher before the button
                    // handler runs; a false value does nothing.
                    CoroutineLauncher.launch(ScopeProvider.scopeFor(DispatcherHolder.main), null, 0, new RefreshCoroutine(this.owner, null), 3);
                    this.owner.onRefreshButtonClick();
                }
                break;
            case 1:
                Boolean bool = (Boolean) obj;
                // Null is treated as false, so only an explicit true requests a refresh.
                if (bool != null && bool.booleanValue()) {
                    this.owner.refreshRequested = true;
                    break;
                }
                break;
            default:
                this.owner.onRefreshButtonClick();
                break;
        }
        return VoidResult.INSTANCE;
    }
}
