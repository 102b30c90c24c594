/*
 * Activity the dashboard opens to attempt the daily dose.
 */
package com.talnenia.connect.views.dailydoze

import androidx.appcompat.app.AppCompatActivity

class DailyDozeCourseActivity : AppCompatActivity()
