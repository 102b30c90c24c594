/*
 * Drives the dashboard fragment inside MainActivity under Robolectric, against a MockWebServer
 * that answers each path from bodies. Each test sets Prefs and bodies, calls start() to build the
 * activity, and calls settle() to let network answers reach the main thread. It then checks views,
 * recorded requests, started intents or toasts. setZone changes the JVM-wide default zone.
 * tearDown restores that zone, shuts the server and stops Koin, so no state carries into the next
 * test.
 */
package com.talnenia.connect

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.pixplicity.easyprefs.library.Prefs
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar
import com.talnenia.connect.model.dashboard.DailyDoseItem
import com.talnenia.connect.model.dashboard.DailyDoseResponse
import com.talnenia.connect.model.dashboard.QuizDetails
import com.talnenia.connect.model.dashboard.TopicAccuracy
import com.talnenia.connect.model.dashboard.UpcomingItem
import com.talnenia.connect.retrofit.ApiUtils
import com.talnenia.connect.views.MainActivity
import com.talnenia.connect.views.dailydoze.DailyDozeCourseActivity
import com.talnenia.connect.views.dashboard.DashBoardNewFragment
import com.talnenia.connect.views.doubt.DoubtsReplyActivity
import com.talnenia.connect.views.liveclasses.LecturePaymentActivity
import com.talnenia.connect.views.liveclasses.LiveClassesActivity
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Robolectric supplies the framework, so the test application's onCreate has built Prefs and
 * started Koin before setUp runs.
 */
@RunWith(RobolectricTestRunner::class)
class DashBoardTest {
    /**
     * Recomputed on every read in dd-MM-yyyy, so the daily dose entry built from it always matches
     * the device's current date.
     */
    private val today get() = SimpleDateFormat("dd-MM-yyyy").format(Date())
    /**
     * Holds one daily dose entry for today, one doubt d7, one quiz starting 10:30 UTC and a topic
     * at 66.666 accuracy.
     */
    private val details get() = """{"dailyDose":[{"_id":"$today","response":[{"dailyDoseType":2}]}],
        "doubts":[{"doubtId":"d7","description":"Why?"}],
        "upcommingQuiz":{"upcoming":[{"quizDetails":{"name":"Algebra","duration":30},
        "scheduleStart":"2026-01-05T10:30:00.000Z"}]},"topicAccuracy":{"name":"Sets","accuracy":66.666}}"""
    /**
     * Has no daily dose or quiz keys, an empty doubt list and a topic name that is a single space;
     * tests expect it to hide those cards.
     */
    private val noDoubts = """{"doubts":[],"topicAccuracy":{"name":" "}}"""

    /** Response bodies by path; no body answers 500, "drop" drops the connection. */
    private val bodies = mutableMapOf<String, String?>(
        "/dashboard/details" to details,
        "/liveclasses/list" to """{"data":[{"_id":"l1","channelName":"ch1","lectureName":"Optics","lectureBy":"Rao"}]}"""
    )
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh server and a
     * fresh bodies map, and edits never leak between tests.
     */
    private val server = MockWebServer()
    private lateinit var activity: MainActivity
    /**
     * Read on each access; it assumes the dashboard is the only fragment and is still attached.
     */
    private val fragment get() = activity.supportFragmentManager.fragments[0] as DashBoardNewFragment
    /**
     * Captured before any setZone call so tearDown can restore it.
     */
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        // Looks bodies up at request time, so a test can change bodies between taps or resumes and
        // the next fetch sees the change.
        server.dispatcher = object : Dispatcher() {
            // bodies[path] is null both for an absent key and for a key set to null, which is how
            // a test forces a 500 on a path it used before.
            override fun dispatch(request: RecordedRequest) = when (val body = bodies[request.path]) {
                null -> MockResponse().setResponseCode(500)
                "drop" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                else -> MockResponse().setBody(body)
            }
        }
        // The server must start before its URL is read below.
        server.start()
        // Must be set before start(), because each getUserService call builds Retrofit from the
        // BASE_URL current at that moment.
        ApiUtils.BASE_URL = server.url("/").toString()
        // The fragment reads these: the token comes back in requests as Bearer tk, and the
        // organisation comes back as each body's orgId.
        Prefs.putString("token", "tk")
        Prefs.putString("my_organization", "org-1")
        Prefs.putString("userName", "Asha")
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Every test's application starts Koin in onCreate, and Koin allows only one started
        // context at a time.
        stopKoin()
        // Undoes setZone, which would otherwise shift local times in later tests.
        TimeZone.setDefault(defaultZone)
    }

    private fun start() {
        // setup() takes the activity through create, start and resume, which adds the fragment and
        // sends its first requests.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    /**
     * Runs about one second in total. Each round sleeps so OkHttp's background threads can finish,
     * then runs the callbacks posted to the main looper; an answer slower than that is never
     * delivered.
     */
    private fun settle() = repeat(40) {
        Thread.sleep(25)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /**
     * Builds a fixed-offset zone: 5 gives GMT+05:00 and -3 gives GMT-03:00.
     */
    private fun setZone(hours: Int) = TimeZone.setDefault(TimeZone.getTimeZone("GMT%+03d:00".format(hours)))
    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun visibility(id: Int) = view<View>(id).visibility
    /**
     * Pops the next started intent, or gives null when none has started since the last pop.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun hasImage(id: Int) = view<ImageView>(id).drawable != null
    /**
     * Removes the fragment at once, so answers still in flight arrive after it is gone.
     */
    private fun leave() = activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
    /**
     * Takes every recorded request in arrival order.
     */
    private fun requests() = List(server.requestCount) { server.takeRequest() }

    @Test
    fun startShowsDashboardWithUserNameAndPendingPicture() {
        start()
        // The expanded header shows the stored user name as it is.
        assertEquals("Asha", text(R.id.tvExpand))
        assertEquals(true, hasImage(R.id.imgNoPending))
    }

    @Test
    fun pendingPictureFollowsTheHour() {
        start()
        // Moves the zone so the local hour equals each target. For example, at UTC hour 10, target
        // 21 sets GMT+11:00 and target 0 sets GMT-10:00.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC"))[Calendar.HOUR_OF_DAY]
        for ((hour, picture) in listOf(0 to R.drawable.nopending_morning, 15 to R.drawable.nopending_morning,
            16 to R.drawable.nopending_evening, 21 to R.drawable.nopending_night)) {
            setZone(hour - utcHour)
            // Called after each zone change so the picture is chosen for the new local hour.
            fragment.getGreetingMessage()
            // createdFromResId names the drawable resource: the morning picture is expected at
            // hours 0 and 15, evening at 16 and night at 21.
            assertEquals(picture, shadowOf(view<ImageView>(R.id.imgNoPending).drawable).createdFromResId)
        }
    }

    @Test
    fun collapsingHeaderTitlesTheBar() {
        // With no stored name, the expanded text is empty and the collapsed title is the bare Hi.
        Prefs.remove("userName")
        start()
        assertEquals("", text(R.id.tvExpand))
        val appBar = view<AppBarLayout>(R.id.appBarLayout)
        val bar = view<CollapsingToolbarLayout>(R.id.collapseBar)
        appBar.setExpanded(false, false); settle()
        assertEquals("Hi", bar.title)
        appBar.setExpanded(true, false); settle()
        // Expanding clears the bar title again.
        assertEquals("", bar.title)
        // The name is read again each time the bar collapses, so a name stored after start still
        // appears.
        Prefs.putString("userName", "Asha")
        appBar.setExpanded(false, false); settle()
        assertEquals("Hi, Asha", bar.title)
    }

    @Test
    fun sectionFlagsOffHideTheirSectionsAndSkipLiveClasses() {
        // The flag keys are written exactly as the fragment spells them.
        for (flag in listOf("DAILYDOSEVISIBLITY", "DOUBTSVISIBLITY", "QUIZVISIBLITY", "livestremingvisiblity"))
            Prefs.putBoolean(flag, false)
        start()
        for (id in listOf(R.id.tvPending, R.id.rl_pending, R.id.cdDailyDose, R.id.llViewOngoing,
            R.id.tvLiveClasses, R.id.rvLiveClasses)) assertEquals(View.GONE, visibility(id))
        // With the live streaming flag off, details are fetched twice on start and the live-class
        // list is never requested.
        assertEquals(listOf("/dashboard/details", "/dashboard/details"), requests().map { it.path })
    }

    @Test
    fun dailyDoseOffAloneHidesItsCardAndNothingPendingShowsWithoutDoubts() {
        Prefs.putBoolean("DAILYDOSEVISIBLITY", false)
        bodies["/dashboard/details"] = noDoubts
        start()
        // Only the daily dose card goes. The pending area stays, and with no doubts either, the
        // nothing-pending card appears.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.VISIBLE),
            listOf(R.id.rl_pending, R.id.cdDailyDose, R.id.cd_latestDoubt, R.id.cdNonPending).map(::visibility))
    }

    @Test
    fun dashboardDetailsFillTheCards() {
        // At GMT+05:00 the quiz starting 10:30 UTC must show as 03:30 PM local.
        setZone(5)
        bodies["/dashboard/details"] = details
        start()
        // The first recorded request is the details fetch.
        val request = requests().first()
        assertEquals("Bearer tk", request.getHeader("Authorization"))
        // orgId is taken from the my_organization preference.
        assertEquals("""{"orgId":"org-1"}""", request.body.readUtf8())
        assertEquals(true, hasImage(R.id.imgTickOne))
        assertEquals("Why?", text(R.id.tvQueAsked))
        assertEquals(View.VISIBLE, visibility(R.id.uqCardOne))
        assertEquals(listOf("Algebra", "30 mins", "05 Jan 2026, 03:30 PM"),
            listOf(text(R.id.tvNameOne), text(R.id.tvDurationOne), text(R.id.tvStartOne)))
        // 66.666 shows as 66.66% and as progress 66, so both truncate rather than round.
        assertEquals(listOf("Sets", "66.66%"), listOf(text(R.id.tvTopicName), text(R.id.tvTopicPercent)))
        assertEquals(66, view<RoundedHorizontalProgressBar>(R.id.topicProgress).progress)
        // Something is pending, so the nothing-pending card stays hidden.
        assertEquals(View.GONE, visibility(R.id.cdNonPending))
        // Refetches, then removes the fragment before settling, so the answer lands after the
        // fragment is gone; the test fails if handling it throws.
        fragment.onResume(); leave(); settle()
    }

    @Test
    fun noDoubtsNoQuizzesAndBlankTopicHideTheirCards() {
        bodies["/dashboard/details"] = noDoubts
        start()
        // tvUq is expected to keep its space as INVISIBLE while the other three views are GONE.
        assertEquals(listOf(View.GONE, View.INVISIBLE, View.GONE, View.GONE),
            listOf(R.id.cd_latestDoubt, R.id.tvUq, R.id.streakLayout, R.id.cdNonPending).map(::visibility))
        // No doubt was ever received, so the doubts action starts nothing.
        view<View>(R.id.view_doubts).performClick()
        assertNull(started())
    }

    @Test
    fun statusOtherThan200LeavesTheScreenAndEmptyDoubtsKeepTheLastDoubt() {
        start()
        // The next details fetch now answers 500.
        bodies["/dashboard/details"] = null
        fragment.onResume(); settle()
        // A non-200 answer leaves the earlier doubt and quiz text on screen.
        assertEquals(listOf("Why?", "Algebra"), listOf(text(R.id.tvQueAsked), text(R.id.tvNameOne)))
        bodies["/dashboard/details"] = noDoubts
        fragment.onResume(); settle()
        // An empty doubt list hides the card.
        assertEquals(View.GONE, visibility(R.id.cd_latestDoubt))
        view<View>(R.id.view_doubts).performClick()
        // The id from the earlier answer is kept, so the action still opens d7.
        assertEquals("d7", started().getStringExtra("VENUE_NAME"))
    }

    @Test
    fun viewDoubtsOpensTheLatestDoubt() {
        start()
        view<View>(R.id.view_doubts).performClick()
        val intent = started()
        assertEquals(DoubtsReplyActivity::class.java.name, intent.component!!.className)
        // The doubt's id travels under the VENUE_NAME key.
        assertEquals("d7", intent.getStringExtra("VENUE_NAME"))
    }

    @Test
    fun attemptOpensTheDailyDose() {
        start()
        view<View>(R.id.llAttempt).performClick()
        assertEquals(DailyDozeCourseActivity::class.java.name,
            started().component!!.className)
    }

    @Test
    fun liveClassesAreListed() {
        start()
        // The first row exists only if the list answer arrived within settle().
        val item = view<RecyclerView>(R.id.rvLiveClasses).getChildAt(0)
        assertEquals("Optics", item.findViewById<TextView>(R.id.tvLectureName).text)
        assertEquals("Rao", item.findViewById<TextView>(R.id.tvLectureBy).text)
        // The list request carries the same orgId body as the details request.
        assertEquals("""{"orgId":"org-1"}""", requests().last { it.path == "/liveclasses/list" }.body.readUtf8())
    }

    @Test
    fun joiningALiveClassFollowsItsPayment() {
        start()
        val item = view<RecyclerView>(R.id.rvLiveClasses).getChildAt(0)
        // Only the checkPayment answer changes; the row keeps its listener.
        bodies["/liveclasses/checkPayment"] = """{"message":"Payment already done"}"""
        // Each tap sends a checkPayment request and settles so its answer is handled.
        item.performClick(); settle()
        var intent = started()
        assertEquals(LiveClassesActivity::class.java.name, intent.component!!.className)
        // Payment already done opens the live class, passing its channel.
        assertEquals("ch1", intent.getStringExtra("channel_name"))
        bodies["/liveclasses/checkPayment"] = """{"message":"Transaction initiated successfully"}"""
        item.performClick(); settle()
        intent = started()
        assertEquals(LecturePaymentActivity::class.java.name, intent.component!!.className)
        // Transaction initiated successfully opens the payment screen with the name, lecturer, id
        // and channel of the tapped item.
        assertEquals(listOf("Optics", "Rao", "l1", "ch1"),
            listOf("lName", "lBy", "lId", "channel_name").map { intent.getStringExtra(it) })
        // A third answer arrives after the fragment is removed and must not throw.
        item.performClick(); leave(); settle()
    }

    @Test
    fun joiningALiveClassOnOtherAnswersOrFailure() {
        start()
        val item = view<RecyclerView>(R.id.rvLiveClasses).getChildAt(0)
        bodies["/liveclasses/checkPayment"] = """{"message":"Lecture over"}"""
        item.performClick(); settle()
        // Any other message opens nothing.
        assertNull(started())
        bodies["/liveclasses/checkPayment"] = "drop"
        item.performClick(); settle()
        // A dropped connection takes the failure path, which shows this toast.
        assertEquals("Failed to start Lecture", ShadowToast.getTextOfLatestToast())
        item.performClick(); leave(); settle()
    }

    @Test
    fun accuracyTextAndColourBands() {
        start()
        // Bands are checked at their edges: 75.4 gets one colour, 75.0 down to 51.0 a second, and
        // 50.9 a third.
        for ((accuracy, shown, colour) in listOf(Triple(75.4, "75.4%", "#44f0a0"),
            Triple(75.0, "75.0%", "#ffc848"), Triple(51.0, "51.0%", "#ffc848"), Triple(50.9, "50.9%", "#ff7e62"))) {
            // Called directly on the attached fragment, with no network involved.
            fragment.setTopicData(TopicAccuracy("T", accuracy))
            assertEquals(shown, text(R.id.tvTopicPercent))
            assertEquals(Color.parseColor(colour), view<TextView>(R.id.tvTopicPercent).currentTextColor)
        }
    }

    @Test
    fun dailyDoseTicksOnlyTodaysEntryByType() {
        // noDoubts has no daily dose, so no tick is set before the direct calls.
        bodies["/dashboard/details"] = noDoubts
        start()
        fun entry(id: String, vararg types: Int) = DailyDoseItem(id, types.map { DailyDoseResponse(it) })
        // The entry with an old date is ignored even though it lists types 2 and 3; today's single
        // type 1 ticks only the third image.
        fragment.setDailyDoseDetails(listOf(entry("01-01-2000", 2, 3), entry(today, 1)))
        assertEquals(listOf(false, false, true), listOf(R.id.imgTickOne, R.id.imgTickTwo, R.id.imgTickThree).map(::hasImage))
        // After a second call with types 2 and 3 for today, all three images are expected to hold
        // a tick.
        fragment.setDailyDoseDetails(listOf(entry(today, 2, 3)))
        assertEquals(listOf(true, true, true), listOf(R.id.imgTickOne, R.id.imgTickTwo, R.id.imgTickThree).map(::hasImage))
    }

    @Test
    fun atMostFiveQuizCardsFill() {
        start()
        // Six quizzes without start times: cards fill in list order, the sixth item is left out,
        // and a null time must not throw.
        fragment.setUpcomingQuizData(List(6) { UpcomingItem(QuizDetails("Q$it", it), null) })
        assertEquals(listOf("Q0", "Q1", "Q2", "Q3", "Q4"), listOf(R.id.tvNameOne, R.id.tvNameTwo,
            R.id.tvNameThree, R.id.tvNameFour, R.id.tvNameFive).map(::text))
        assertEquals(View.VISIBLE, visibility(R.id.uqCardFive))
    }
}
