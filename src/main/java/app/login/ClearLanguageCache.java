/*
 * Coroutine body that clears the language table through AMSLanguageUtils and then completes with
 * Unit. Any Exception from the clear is printed and swallowed rather than failing the coroutine.
 */
package app.login;

import com.appmysite.baselibrary.utils.AMSLanguageUtils;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class ClearLanguageCache extends SuspendLambda implements Function2<Object, Object, Object> {
    public ClearLanguageCache(int i, Continuation continuation) {
        super(i, continuation);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        // The receiver argument is ignored; each start builds a fresh instance of arity 2.
        return new ClearLanguageCache(2, continuation);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((ClearLanguageCache) create((CoroutineScope) p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows a failure passed in as the resume value before any work runs.
        ResultKt.throwOnFailure(obj);
        try {
            AMSLanguageUtils.INSTANCE.clearLanguageTable();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Unit.INSTANCE;
    }
}
