/*
 * Builds a dashboard screen from one layout and fills it from a dashboard-details request and,
 * when a preference allows, a live-classes request. onViewCreated binds views looked up through
 * the host activity, applies preference-driven visibility, sets the greeting image and starts the
 * first dashboard request; onResume repeats that request each time the fragment resumes. The
 * dashboard callback passes parts of the response to setDailyDoseDetails, setDoubtsAsked,
 * setUpcomingQuizData and setTopicData, then decides whether the no-pending card shows.
 * currentDate and doubtId are shared state: the first must be set before a response arrives, the
 * second is filled from the response and read by the doubts click handler.
 */
package com.talnenia.connect.views.dashboard

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.connect.talnenia.R
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.pixplicity.easyprefs.library.Prefs
import com.sasank.roundedhorizontalprogress.RoundedHorizontalProgressBar
import com.talnenia.connect.model.ReqDasboardDetails
import com.talnenia.connect.model.dashboard.DailyDoseItem
import com.talnenia.connect.model.dashboard.DoubtsItem
import com.talnenia.connect.model.dashboard.RespDashBoardDetails
import com.talnenia.connect.model.dashboard.TopicAccuracy
import com.talnenia.connect.model.dashboard.UpcomingItem
import com.talnenia.connect.model.liveclasses.ReqCheckLiveLecture
import com.talnenia.connect.model.liveclasses.ReqLiveClassesList
import com.talnenia.connect.model.liveclasses.RespCheckLiveLecture
import com.talnenia.connect.retrofit.ApiUtils
import com.talnenia.connect.retrofit.UserService
import com.talnenia.connect.utils.TimeUtility
import com.talnenia.connect.utils.Utils
import com.talnenia.connect.views.dailydoze.DailyDozeCourseActivity
import com.talnenia.connect.views.doubt.DoubtsReplyActivity
import com.talnenia.connect.views.liveclasses.LecturePaymentActivity
import com.talnenia.connect.views.liveclasses.LiveClassesActivity

import java.text.SimpleDateFormat
import java.util.Calendar

import org.koin.android.ext.android.inject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The lateinit view fields are assigned in onViewCreated, so any method that reads them, including
 * the network callbacks, must run only after that point.
 */
class DashBoardNewFragment : Fragment() {

    /**
     * Resolved lazily through Koin on first use, which here is the daily-dose click handler.
     */
    private val utils by inject<Utils>()

    /**
     * Fetched once when the fragment object is constructed, before any view exists, and shared by
     * all three request methods.
     */
    val userService: UserService = ApiUtils.getUserService()

    /**
     * Holds today's date as zero-padded day-month-year text; setDailyDoseDetails compares it
     * against each daily-dose _id, so it must be set before a dashboard response is handled.
     */
    var currentDate = ""

    lateinit var cd_latestDoubt: CardView

    /**
     * Stays empty until a dashboard response contains at least one doubt, which keeps the
     * view_doubts click a no-op until then.
     */
    var doubtId = ""

    lateinit var rvLiveClasses: RecyclerView
    lateinit var tvUq: TextView
    lateinit var collapseBar: CollapsingToolbarLayout

    lateinit var uqCardOne: CardView
    lateinit var tvNameOne: TextView
    lateinit var tvDurationOne: TextView

    lateinit var imgPending: ImageView

    lateinit var cdNonPending: CardView
    lateinit var tvLiveClasses: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dash_board_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views are looked up through the host activity rather than the fragment view, and
        // activity!! throws if the fragment is not attached at this point.
        cd_latestDoubt = activity!!.findViewById(R.id.cd_latestDoubt)
        rvLiveClasses = activity!!.findViewById(R.id.rvLiveClasses)
        tvUq = activity!!.findViewById(R.id.tvUq)
        collapseBar = activity!!.findViewById(R.id.collapseBar)

        uqCardOne = activity!!.findViewById(R.id.uqCardOne)
        tvNameOne = activity!!.findViewById(R.id.tvNameOne)
        tvDurationOne = activity!!.findViewById(R.id.tvDurationOne)
        imgPending = activity!!.findViewById(R.id.imgNoPending)
        cdNonPending = activity!!.findViewById(R.id.cdNonPending)

        tvLiveClasses = activity!!.findViewById(R.id.tvLiveClasses)

        // Must come after imgPending is bound above, because it writes straight into that view.
        getGreetingMessage()

        // Both flags default to true when unset, so the pending section is hidden only when daily
        // dose and doubts are both explicitly switched off.
        if (!Prefs.getBoolean("DAILYDOSEVISIBLITY", true) && !Prefs.getBoolean(
                "DOUBTSVISIBLITY",
                true
            )
        ) {
            requireView().findViewById<TextView>(R.id.tvPending).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_pending).visibility = View.GONE
        }

        // Only the false case acts: the daily-dose card is hidden, which later counts toward
        // showing cdNonPending in the dashboard callback.
        if (Prefs.getBoolean("DAILYDOSEVISIBLITY", true)) {

        } else {
            requireView().findViewById<CardView>(R.id.cdDailyDose).visibility = View.GONE
        }

        // Only the false case acts, hiding the ongoing-quiz row.
        if (Prefs.getBoolean("QUIZVISIBLITY", true)) {

        } else {
            requireView().findViewById<LinearLayout>(R.id.llViewOngoing).visibility = View.GONE
        }

        // The date is taken once per view creation, so a fragment kept alive past midnight keeps
        // matching the previous day's daily-dose entry until its view is created again.
        val calendar = Calendar.getInstance()
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        currentDate = sdf.format(calendar.time)

        // An unset or empty stored name leaves tvExpand blank instead of showing anything else.
        if (Prefs.getString("userName", "").isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvExpand).setText("")
        } else {
            requireView().findViewById<TextView>(R.id.tvExpand).text =
                Prefs.getString("userName", "")
        }
        // The id comes from the first doubt of the latest dashboard response and is passed to
        // DoubtsReplyActivity under the key VENUE_NAME.
        requireView().findViewById<TextView>(R.id.view_doubts).setOnClickListener {

            if (doubtId.isNotBlank()) {
                val b = Bundle()
                b.putString("VENUE_NAME", doubtId)
                val intent = Intent(requireContext(), DoubtsReplyActivity::class.java)
                intent.putExtras(b)
                requireContext().startActivity(intent)
            }
        }

        // Placed after currentDate is set, because the response handler matches daily-dose entries
        // against it; onResume issues the same request again once the fragment resumes.
        callDashBoardDetailsApi()

        requireView().findViewById<TextView>(R.id.llAttempt)
            .setOnClickListener { context?.let { it1 ->
                utils.startNewActivity(it1, null,DailyDozeCourseActivity::class.java)
            } }
        // When the fragment has no context the colour lookup yields null and the collapsed title
        // colour is left unchanged.
        context?.let { ContextCompat.getColor(it, R.color.white) }?.let {
            collapseBar.setCollapsedTitleTextColor(
                it
            )
        }

        requireView().findViewById<LinearLayout>(R.id.llViewOngoing)
            .setOnClickListener { }



        // The offset is zero when the bar is fully expanded and grows more negative as it
        // collapses. Below -300 the greeting title appears; above -100 it is cleared; between the
        // two, for example at -200, the title keeps whatever it last had, so it does not flicker
        // near one threshold.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                Log.i("collapse", verticalOffset.toString())
                if (verticalOffset < -300) {
                    if (Prefs.getString("userName", "").isNullOrEmpty()) {
                        collapseBar.title = "Hi"
                    } else {
                        collapseBar.title = "Hi, ${Prefs.getString("userName", "")}"
                    }
                } else if (verticalOffset > -100) {
                    collapseBar.title = ""
                }
            })
    }

    /**
     * The request carries only the stored organisation id; the response goes to
     * AllLiveClassesCallback, which is given a reference to this fragment.
     */
    fun callAllLiveClassesApi() {
        // The header is "Bearer " plus the stored token; with no stored token the default " " is
        // appended instead.
        var token: String = "Bearer " + Prefs.getString("token", " ")
        val requestAllLiveClassModel = ReqLiveClassesList()
        requestAllLiveClassModel.orgId = Prefs.getString("my_organization", "")
        userService.fetchAllLiveClasses(token, requestAllLiveClassModel)
            .enqueue(AllLiveClassesCallback(this@DashBoardNewFragment))
    }


    /**
     * Only the lecture id is sent to the server; channel, lName and lBy are carried through to
     * whichever activity the response selects.
     */
    fun callLecturePaymentApi(id: String, channel: String, lName: String, lBy: String) {
        val token = "Bearer " + Prefs.getString("token", " ")
        val req = ReqCheckLiveLecture()
        req.liveId = id
        // The callback may arrive after the fragment is detached, which is why both branches check
        // isAdded before using requireContext.
        userService.checkLeacturePayment(token, req)
            .enqueue(object : Callback<RespCheckLiveLecture> {
                override fun onResponse(
                    call: Call<RespCheckLiveLecture>,
                    response: Response<RespCheckLiveLecture>
                ) {
                    if (response.code() == 200 && isAdded) {
                        val resp = response.body()!!
                        // Branching uses the server message text, compared ignoring case. An
                        // already paid lecture opens the live class directly. A new transaction
                        // opens the payment screen with the response and lecture details. Any
                        // other message or status, or an answer after the screen has gone, does
                        // nothing.
                        if (resp.message.equals("Payment already done", true)) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    LiveClassesActivity::class.java
                                ).putExtra("channel_name", channel)
                            )
                        } else if (resp.message.equals(
                                "Transaction initiated successfully",
                                true
                            )
                        ) {
                            startActivity(
                                Intent(
                                    requireContext(),
                                    LecturePaymentActivity::class.java
                                ).putExtra("lecture_detail", resp)
                                    .putExtra("lName", lName)
                                    .putExtra("lBy", lBy)
                                    .putExtra("lId", id)
                                    .putExtra("channel_name", channel)
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<RespCheckLiveLecture>, t: Throwable) {
                    // A network or conversion failure shows a short toast only while the fragment
                    // is still attached; otherwise it is silently dropped.
                    if (isAdded) Toast.makeText(requireContext(), "Failed to start Lecture", Toast.LENGTH_SHORT)
                        .show()
                }

            })

    }

    /**
     * Called from both onViewCreated and onResume, so each call repaints the same views from a
     * fresh response. A failure only logs, leaving the views as they were.
     */
    fun callDashBoardDetailsApi() {
        var token: String = "Bearer " + Prefs.getString("token", " ")
        var req = ReqDasboardDetails()

        req.orgId = Prefs.getString("my_organization", "")
        userService.fetchDashBoardDetails(token, req).enqueue(object : Callback<RespDashBoardDetails> {
            override fun onResponse(
                call: Call<RespDashBoardDetails>,
                response: Response<RespDashBoardDetails>
            ) {
                // Only a 200 response that arrives while the view exists updates the screen; every
                // other status leaves the views as they were. The body and its doubts list are
                // required to be non-null here.
                if (response.code() == 200 && view != null) {
                    // Daily-dose and upcoming-quiz data are optional in the response and skipped
                    // when absent, while the body and doubts list are dereferenced with !!.
                    val details = response.body()
                    val dailydose = details?.dailyDose
                    val doubts = details!!.doubts
                    // Defaults to an empty list and is replaced only when both upcommingQuiz and
                    // its upcoming list are present.
                    var up: ArrayList<UpcomingItem> = ArrayList()
                    if (details.upcommingQuiz != null) {
                        if (details.upcommingQuiz!!.upcoming != null) {
                            up = details.upcommingQuiz!!.upcoming as ArrayList<UpcomingItem>
                        }
                    }
                    if (dailydose != null) {
                        setDailyDoseDetails(dailydose)
                    }
                    // Only the first doubt is shown; an empty list hides the latest-doubt card,
                    // which then counts toward showing cdNonPending below.
                    if (doubts!!.size > 0) {
                        cd_latestDoubt.visibility = View.VISIBLE
                        setDoubtsAsked(doubts)
                    } else {
                        cd_latestDoubt.visibility = View.GONE
                    }
                    // INVISIBLE rather than GONE keeps the header's space in the layout when there
                    // are no upcoming quizzes.
                    if (details.upcommingQuiz?.upcoming != null && !(details.upcommingQuiz!!.upcoming!!.isEmpty())) {
                        setUpcomingQuizData(up)
                    } else {
                        tvUq.visibility = View.INVISIBLE
                    }

                    // When topicAccuracy is absent the streak card is left in its current state;
                    // only a present object with a blank name hides it.
                    if (details.topicAccuracy != null) {
                        if (!(details.topicAccuracy!!.name.isNullOrBlank())) {
                            requireView().findViewById<CardView>(R.id.streakLayout).visibility =
                                View.VISIBLE

                            setTopicData(details.topicAccuracy!!)
                        } else {
                            requireView().findViewById<CardView>(R.id.streakLayout).visibility =
                                View.GONE
                        }
                    }

                    // Runs last because it reads the visibility set by the steps above. The
                    // no-pending card appears only when the doubt card was hidden by an empty
                    // doubts list and the daily-dose card was hidden by its preference.
                    if (cd_latestDoubt.visibility == View.GONE && requireView().findViewById<CardView>(
                            R.id.cdDailyDose
                        ).visibility == View.GONE
                    ) {
                        cdNonPending.visibility = View.VISIBLE
                    } else {
                        cdNonPending.visibility = View.GONE
                    }

                }
            }

            override fun onFailure(call: Call<RespDashBoardDetails>, t: Throwable) {
                Log.i("failed", "failed")
            }
        })
    }

    /**
     * The name and the accuracy are applied independently, so a missing accuracy leaves the
     * percent text, bar and colours from any earlier call.
     */
    fun setTopicData(topicAccuracy: TopicAccuracy) {
        if (!topicAccuracy.name.isNullOrBlank()) {
            requireView().findViewById<TextView>(R.id.tvTopicName).text = topicAccuracy.name
        }
        if (topicAccuracy.accuracy != null) {

            // The text is cut to five characters; for example a value printing as 66.66667 is
            // shown as 66.66%, while a value printing as 80.0 is kept whole.
            var percent = topicAccuracy.accuracy!!.toString()
            if (percent.length > 4) {
                percent = percent.take(5)
            }
            requireView().findViewById<TextView>(R.id.tvTopicPercent).text = "$percent%"
            // toInt truncates, so 66.9 fills the bar to 66.
            requireView().findViewById<RoundedHorizontalProgressBar>(R.id.topicProgress)
                .setProgress(topicAccuracy.accuracy!!.toInt())



            // The first band compares the raw value, the second its truncated integer. For example
            // 75.4 is above 75 and takes the first colours; 51.0 takes the second; 50.9 truncates
            // to 50 and falls to the last branch.
            if (topicAccuracy.accuracy!! > 75) {
                requireView().findViewById<TextView>(R.id.tvTopicPercent)
                    .setTextColor(Color.parseColor("#44f0a0"))
                requireView().findViewById<RoundedHorizontalProgressBar>(R.id.topicProgress)
                    .setProgressColors(Color.parseColor("#d6d6d6"), Color.parseColor("#44f0a0"))
            } else if (topicAccuracy.accuracy!!.toInt() in 51..75) {
                requireView().findViewById<TextView>(R.id.tvTopicPercent)
                    .setTextColor(Color.parseColor("#ffc848"))
                requireView().findViewById<RoundedHorizontalProgressBar>(R.id.topicProgress)
                    .setProgressColors(Color.parseColor("#d6d6d6"), Color.parseColor("#ffc848"))
            } else {
                requireView().findViewById<TextView>(R.id.tvTopicPercent)
                    .setTextColor(Color.parseColor("#ff7e62"))
                requireView().findViewById<RoundedHorizontalProgressBar>(R.id.topicProgress)
                    .setProgressColors(Color.parseColor("#d6d6d6"), Color.parseColor("#ff7e62"))
            }

        }
    }

    /**
     * Fills up to five fixed cards in list order; items beyond the fifth are not shown. Each shown
     * item needs non-null quizDetails, and a missing scheduleStart leaves that card's start text
     * empty.
     */
    fun setUpcomingQuizData(quiz: List<UpcomingItem>) {

        if (quiz.isEmpty()) {
            tvUq.visibility = View.INVISIBLE
        }
        // The first card is made visible through the bound field; the later cards are looked up
        // and made visible only when the list is long enough, so a two-item list shows cards one
        // and two.
        if (quiz.isNotEmpty()) {
            uqCardOne.visibility = View.VISIBLE
            tvNameOne.text = quiz[0].quizDetails!!.name

            tvDurationOne.text = "${quiz[0].quizDetails?.duration} mins"

            requireView().findViewById<TextView>(R.id.tvStartOne).text =
                quiz[0].scheduleStart?.let {
                    TimeUtility.getLocalFromUTC(
                        it
                    )
                }


        }
        // Each later block repeats the first-card pattern for the next index.
        if (quiz.size > 1) {
            requireView().findViewById<CardView>(R.id.uqCardTwo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNameTwo).text =
                quiz[1].quizDetails!!.name
            requireView().findViewById<TextView>(R.id.tvDurationTwo).text =
                "${quiz[1].quizDetails?.duration} mins"
            requireView().findViewById<TextView>(R.id.tvStartTwo).text =
                quiz[1].scheduleStart?.let {
                    TimeUtility.getLocalFromUTC(
                        it
                    )
                }

        }
        if (quiz.size > 2) {
            requireView().findViewById<CardView>(R.id.uqCardThree).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNameThree).text =
                quiz[2].quizDetails!!.name
            requireView().findViewById<TextView>(R.id.tvDurationThree).text =
                "${quiz[2].quizDetails?.duration} mins"
            requireView().findViewById<TextView>(R.id.tvStartThree).text =
                quiz[2].scheduleStart?.let {
                    TimeUtility.getLocalFromUTC(
                        it
                    )
                }

        }
        if (quiz.size > 3) {
            requireView().findViewById<CardView>(R.id.uqCardFour).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNameFour).text =
                quiz[3].quizDetails!!.name
            requireView().findViewById<TextView>(R.id.tvDurationFour).text =
                "${quiz[3].quizDetails?.duration} mins"
            requireView().findViewById<TextView>(R.id.tvStartFour).text =
                quiz[3].scheduleStart?.let {
                    TimeUtility.getLocalFromUTC(
                        it
                    )
                }
        }
        if (quiz.size > 4) {
            requireView().findViewById<CardView>(R.id.uqCardFive).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvNameFive).text =
                quiz[4].quizDetails!!.name
            requireView().findViewById<TextView>(R.id.tvDurationFive).text =
                "${quiz[4].quizDetails?.duration} mins"
            requireView().findViewById<TextView>(R.id.tvStartFive).text =
                quiz[4].scheduleStart?.let {
                    TimeUtility.getLocalFromUTC(
                        it
                    )
                }
        }


    }

    /**
     * Finds today's entry by matching _id against currentDate and, for each response item in it,
     * swaps one tick image to the check icon: type 1 sets imgTickThree, type 2 sets imgTickOne and
     * type 3 sets imgTickTwo. Ticks are never reset, and with no matching day nothing changes.
     */
    fun setDailyDoseDetails(dailydose: List<DailyDoseItem>) {
        var position = -1
        // Walking the indices downward and overwriting position means that, with duplicate dates,
        // the lowest matching index wins; with none, position stays -1.
        for (i in dailydose.indices.reversed()) {
            if (dailydose[i]._id.equals(currentDate)) {
                position = i
            }
        }
        if (position > -1) {
            if (!dailydose[position].response.isNullOrEmpty()) {
                // Any other dailyDoseType value is ignored, and several items of the same type set
                // the same tick again.
                for (i in 0 until dailydose[position].response!!.size) {
                    if (dailydose[position].response!![i].dailyDoseType == 1) {
                        requireView().findViewById<ImageView>(R.id.imgTickThree).setImageDrawable(
                            context?.let {
                                ContextCompat.getDrawable(
                                    it,
                                    R.drawable.ic_check_circle_24_px
                                )
                            })
                    }
                    if (dailydose[position].response!![i].dailyDoseType == 2) {
                        requireView().findViewById<ImageView>(R.id.imgTickOne).setImageDrawable(
                            context?.let {
                                ContextCompat.getDrawable(
                                    it,
                                    R.drawable.ic_check_circle_24_px
                                )
                            })
                    }
                    if (dailydose[position].response!![i].dailyDoseType == 3) {
                        requireView().findViewById<ImageView>(R.id.imgTickTwo).setImageDrawable(
                            context?.let {
                                ContextCompat.getDrawable(
                                    it,
                                    R.drawable.ic_check_circle_24_px
                                )
                            })
                    }
                }
            }
        }
    }


    /**
     * The caller guarantees a non-empty list; the first doubt must carry a non-null doubtId, which
     * becomes the target of the view_doubts click.
     */
    fun setDoubtsAsked(list: List<DoubtsItem>) {
        doubtId = list[0].doubtId!!
        requireView().findViewById<TextView>(R.id.tvQueAsked).text = list[0].description
    }

    /**
     * Picks the no-pending image by the device's local hour: 0 to 15 uses nopending_morning, 16 to
     * 20 nopending_evening, 21 to 23 nopending_night. For example hour 17 selects
     * nopending_evening.
     */
    fun getGreetingMessage() {
        val c = Calendar.getInstance()
        val timeOfDay: Int = c[Calendar.HOUR_OF_DAY]
        if (timeOfDay >= 0 && timeOfDay <= 11) {
            imgPending.setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.nopending_morning
                )
            })
        } else if (timeOfDay >= 12 && timeOfDay <= 15) {
            imgPending.setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.nopending_morning
                )
            })
        } else if (timeOfDay >= 16 && timeOfDay <= 20) {
            imgPending.setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.nopending_evening
                )
            })
        } else if (timeOfDay >= 21 && timeOfDay <= 23) {
            imgPending.setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.nopending_night
                )
            })
        } else {
            imgPending.setImageDrawable(context?.let {
                ContextCompat.getDrawable(
                    it,
                    R.drawable.nopending_morning
                )
            })
        }

    }

    /**
     * Refreshes the dashboard on every resume. The live-classes section is hidden when its flag is
     * false; otherwise the live-classes request runs, and since the flag defaults to true an unset
     * key keeps the section and the request.
     */
    override fun onResume() {
        super.onResume()
        callDashBoardDetailsApi()
        if (!Prefs.getBoolean("livestremingvisiblity", true)) {
            tvLiveClasses.visibility = View.GONE
            rvLiveClasses.visibility = View.GONE
        } else {
            callAllLiveClassesApi()
        }
    }
}
