/*
 * Navigation action on a TestViewModel owner: kind 0 adds a new Callback fragment and any other
 * kind adds a new PostFragment, each created fresh on every call.
 */
package app.login;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

public final class FragmentNavigation implements Function0 {
    public final int kind;
    public final TestViewModel owner;

    public FragmentNavigation(TestViewModel testViewModel, int i) {
        this.kind = i;
        this.owner = testViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.owner.addFragment(new Callback());
                break;
            default:
                this.owner.addFragment(new PostFragment());
                break;
        }
        return Unit.INSTANCE;
    }
}
