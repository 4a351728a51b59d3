/*
 * Runnable wrapper that calls a GrantAccessAction's invoke when run, so the action can be posted
 * to anything that accepts a Runnable; the stored variant number does not change what runs.
 */
package iap;

public final class ActionRunner implements Runnable {
    public final GrantAccessAction action;
    public final int variant;

    public ActionRunner(GrantAccessAction grantAccessAction, int variant) {
        this.variant = variant;
        this.action = grantAccessAction;
    }

    @Override
    public final void run() {
        // every variant runs the same action
        switch (this.variant) {
            case 0:
                this.action.invoke();
                return;
            case 1:
                this.action.invoke();
                return;
            case 2:
                this.action.invoke();
                return;
            case 3:
                this.action.invoke();
                return;
            case 4:
                this.action.invoke();
                return;
            // Any value outside 0 to 4, negative ones included, lands here and still invokes the
            // action.
            default:
                this.action.invoke();
                return;
        }
    }
}
