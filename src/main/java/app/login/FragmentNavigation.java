package app.login;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

/**
 * Navigation action: kind 0 pushes a new Callback screen, any other value pushes a new
 * PostFragment.
 */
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
                Callback callback = new Callback();
                this.owner.addFragment(callback);
                break;
            default:
                PostFragment postFragment = new PostFragment();
                this.owner.addFragment(postFragment);
                break;
        }
        return Unit.INSTANCE;
    }
}
