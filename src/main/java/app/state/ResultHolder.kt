package app.state

import app.zaltedor.android.network.response.settingsResponse.SettingsResponse

/** Keeps the splash screen's last loaded settings for the language retries that follow. */
class ResultHolder {
    /**
     * Null until a settings call succeeds; a failed call leaves it unchanged.
     */
    var settings: SettingsResponse? = null
}
