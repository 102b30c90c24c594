/*
 * Activity the dashboard opens with the latest doubt's id.
 */
package com.talnenia.connect.views.doubt

import androidx.appcompat.app.AppCompatActivity

class DoubtsReplyActivity : AppCompatActivity()
