// Stand-in for the maker's base library com.appmysite.baselibrary.language.AMSLanguageValue (not
// served): the languages the app can offer, each with its code, English name and native title.
package com.appmysite.baselibrary.language

class AMSLanguageValue {
    class Language(val code: String, val name: String, val title: String)

    val allLanguages: List<Language> = listOf(
        Language("en", "English", "English"),
        Language("ar", "Arabic", "العربية"),
        Language("de", "German", "Deutsch"),
        Language("es", "Spanish", "Español"),
        Language("fr", "French", "Français"),
        Language("hi", "Hindi", "हिन्दी"),
        Language("it", "Italian", "Italiano"),
        Language("ja", "Japanese", "日本語"),
        Language("pt-BR", "Portuguese (Brazil)", "Português (Brasil)"),
        Language("ru", "Russian", "Русский"),
        Language("zh-CN", "Chinese (Simplified)", "中文(简体)"),
    )
}
