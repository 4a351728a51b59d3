/*
 * Declares the application class as a plain subclass of MainApplication.
 */
package app.zaltedor.android

class CustomApplication : MainApplication()
