package kotlin.jvm.internal;

import kotlin.reflect.KMutableProperty2;

public abstract class s extends t_2 implements KMutableProperty2 {
    protected s() {
        // No receiver, owner, name or signature is kept, and the flags are zero.
        super(null, null, null, null, 0);
    }
}
