package com.talnenia.connect.utils

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TimeUtility {
    /** The server's UTC time, as the device's local time. */
    fun getLocalFromUTC(utc: String): String {
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        parser.timeZone = TimeZone.getTimeZone("UTC")
        return SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(parser.parse(utc)!!)
    }
}
