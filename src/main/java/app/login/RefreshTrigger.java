/*
 * Function1 on a Callback owner that reacts to refresh signals by kind. Kind 0, on true, launches
 * a RefreshCoroutine on a new main-dispatcher scope and calls onRefreshButtonClick. Kind 1, on
 * true, sets refreshRequested. Any other kind calls onRefreshButtonClick whatever the argument is.
 */
package app.login;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.Unit;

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
                // A null argument fails here on unboxing, whereas kind 1 checks for null first.
                if (((Boolean) obj).booleanValue()) {
                    // A new scope is made on each call and not kept. With the Main dispatcher and
                    // default start, the coroutine body is dispatched, so on the main thread
                    // onRefreshButtonClick below runs before it.
                    BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RefreshCoroutine(this.owner, null));
                    this.owner.onRefreshButtonClick();
                }
                break;
            case 1:
                Boolean bool = (Boolean) obj;
                // Null or false leaves refreshRequested as it was; this branch never clears it.
                if (bool != null && bool.booleanValue()) {
                    this.owner.refreshRequested = true;
                    break;
                }
                break;
            default:
                this.owner.onRefreshButtonClick();
                break;
        }
        return Unit.INSTANCE;
    }
}
