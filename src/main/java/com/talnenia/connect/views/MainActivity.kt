/*
 * Shows the dashboard fragment as the whole window content.
 */
package com.talnenia.connect.views

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talnenia.connect.views.dashboard.DashBoardNewFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, DashBoardNewFragment()).commit()
        }
    }
}
