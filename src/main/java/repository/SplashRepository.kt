package repository

/** The splash screen's repository is the shared screen repository. */
typealias SplashRepository = app.repository.WebViewPresenter
