// Stand-in for the maker's base library com.appmysite.baselibrary.utils.AMSLanguageUtils (not served).
// No translation service is called: a language "download" only records the language code, and
// downloadLanguageStaticModel hands the given text back unchanged.
package com.appmysite.baselibrary.utils

object AMSLanguageUtils {
    private var sourceLanguage = "en"
    private var downloadedLanguage = ""
    private var translate = false

    interface DownloadLanguageCallBack {
        fun languageDownloadCheckCallback(isDownloaded: Boolean)
    }

    fun setSourceLanguage(language: String) { sourceLanguage = language }

    fun getSourceLanguage(): String = sourceLanguage

    fun getDownloadedLanguage(): String = downloadedLanguage

    /** True once a target language has been set up through isLanguageAlreadyDownloaded. */
    fun isLanguageEnabled(): Boolean = downloadedLanguage.isNotEmpty()

    fun setTranslate(enabled: Boolean) { translate = enabled }

    /** Records [language] as the downloaded language and reports it ready. */
    fun isLanguageAlreadyDownloaded(language: String, callBack: DownloadLanguageCallBack) {
        downloadedLanguage = language
        callBack.languageDownloadCheckCallback(true)
    }

    /** Hands [text] back as its own translation. */
    fun downloadLanguageStaticModel(text: String, callback: (String) -> Unit) {
        callback(text)
    }

    fun clearLanguageTable() { downloadedLanguage = "" }
}
