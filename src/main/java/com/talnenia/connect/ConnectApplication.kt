/*
 * Builds app-wide state when the process starts: Prefs backed by the default shared preferences,
 * and a Koin context holding a single Utils.
 */
package com.talnenia.connect

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.utils.Utils
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ConnectApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.Builder().setContext(this).setUseDefaultSharedPreference(true).build()
        startKoin { modules(module { single { Utils() } }) }
    }
}
