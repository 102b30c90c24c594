/*
 * Activity opened for a lecture whose payment was just initiated.
 */
package com.talnenia.connect.views.liveclasses

import androidx.appcompat.app.AppCompatActivity

class LecturePaymentActivity : AppCompatActivity()
