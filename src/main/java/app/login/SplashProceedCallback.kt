package app.login

/** Lets the splash screen go on to the next screen once a start step (language, premium check) is done. */
class SplashProceedCallback(private val fragment: SplashFragment) : (Boolean) -> Unit {
    override fun invoke(proceed: Boolean) {
        // False keeps the splash where it is; nothing else happens.
        if (proceed) fragment.navigateIfAttached()
    }
}
