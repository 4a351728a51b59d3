package common

/** A callback posted to the main loop: kind 27 runs a () -> Unit, kind 28 tells a purchase's error callback that billing disconnected. */
class ViewPostRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            // Every kind other than 27 takes the error-callback branch, not only kind 28.
            27 -> (target as () -> Any?).invoke()
            else -> (target as (String) -> Unit).invoke("Billing service disconnected")
        }
    }
}
