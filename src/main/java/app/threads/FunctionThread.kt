/*
 * Thread that runs the supplied function once when it is started.
 */
package app.threads

internal class FunctionThread(private val function: () -> Unit) : Thread() {
    override fun run() { function() }
}
