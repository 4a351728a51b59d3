/*
 * Shows a centered loading text. One effect per language code asks AMSLanguageUtils whether that
 * language is downloaded, and onDone runs on the answer.
 */
package ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.appmysite.baselibrary.utils.AMSLanguageUtils

/** MainActivity's overlay while the splash sets up [languageCode]; [onDone] runs once it is ready. */
@Composable
fun LanguageOverlay(languageCode: String, onDone: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        BasicText("Loading language…")
    }
    // Keyed on languageCode, so recompositions with the same code do not repeat the check, while a
    // new code starts it again.
    LaunchedEffect(languageCode) {
        AMSLanguageUtils.isLanguageAlreadyDownloaded(languageCode, object : AMSLanguageUtils.DownloadLanguageCallBack {
            // onDone runs whether isDownloaded is true or false; the answer only marks the end of
            // the check.
            override fun languageDownloadCheckCallback(isDownloaded: Boolean) = onDone()
        })
    }
}
