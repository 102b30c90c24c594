// Stand-in for the RoundedHorizontalProgressBar library, which no registry here serves: a plain
// horizontal progress bar with the one call the dashboard makes beyond ProgressBar's own.
package com.sasank.roundedhorizontalprogress

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ProgressBar

class RoundedHorizontalProgressBar(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyleHorizontal) {

    /** Colours the track with [backgroundColor] and the bar with [progressColor]. */
    fun setProgressColors(backgroundColor: Int, progressColor: Int) {
        progressBackgroundTintList = ColorStateList.valueOf(backgroundColor)
        progressTintList = ColorStateList.valueOf(progressColor)
    }
}
