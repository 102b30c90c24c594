package com.talnenia.connect

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.retrofit.ApiUtils
import com.talnenia.connect.views.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in Robolectric against the backend stand-in (stubs/backend.py) and prints
 * what the dashboard shows. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartDashboard {
    @Test
    fun start() {
        ApiUtils.BASE_URL = System.getProperty("api.url", ApiUtils.BASE_URL)
        // Stands in for signing in, which is not part of this code.
        Prefs.putString("token", "sample-token")
        Prefs.putString("my_organization", "org-1")
        Prefs.putString("userName", "Asha")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        print(activity.window.decorView, activity)
    }

    private fun print(view: View, activity: MainActivity) {
        val name = if (view.id == View.NO_ID) "" else activity.resources.getResourceEntryName(view.id)
        when {
            view is CardView -> println("[card $name: ${if (view.isShown) "shown" else "hidden"}]")
            !view.isShown -> return
            view is TextView -> if (view.text.isNotEmpty()) println(view.text)
            name.startsWith("imgTick") -> println("[$name: ${if ((view as ImageView).drawable != null) "ticked" else "empty"}]")
        }
        if (view is ViewGroup && view.isShown) for (i in 0 until view.childCount) print(view.getChildAt(i), activity)
    }
}
