/*
 * Starts an activity of the given class from any Context, copying the bundle's extras onto the
 * intent when a bundle is given.
 */
package com.talnenia.connect.utils

import android.content.Context
import android.content.Intent
import android.os.Bundle

class Utils {
    fun startNewActivity(context: Context, bundle: Bundle?, activity: Class<*>) {
        val intent = Intent(context, activity)
        bundle?.let { intent.putExtras(it) }
        context.startActivity(intent)
    }
}
