/*
 * Retrofit calls this on the main thread with the live-class list answer, and it turns the answer
 * into rows on the fragment's rvLiveClasses. A tap on a row passes the item's id, channel, name
 * and lecturer to the fragment's callLecturePaymentApi, sending nulls as empty strings.
 */
package com.talnenia.connect.views.dashboard

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.connect.talnenia.R
import com.talnenia.connect.model.liveclasses.LiveClassItem
import com.talnenia.connect.model.liveclasses.RespLiveClassesList
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Lists the organisation's live classes; a tap on one checks its payment. */
class AllLiveClassesCallback(private val fragment: DashBoardNewFragment) :
    Callback<RespLiveClassesList> {

    /**
     * Only status 200 replaces the list; any other status keeps the current adapter.
     */
    override fun onResponse(call: Call<RespLiveClassesList>, response: Response<RespLiveClassesList>) {
        if (response.code() == 200) {
            // A missing body or data list gives an empty adapter, which clears any rows shown
            // before.
            fragment.rvLiveClasses.adapter = LiveClassesAdapter(response.body()?.data.orEmpty())
        }
    }

    /**
     * A network failure only logs and leaves the list unchanged.
     */
    override fun onFailure(call: Call<RespLiveClassesList>, t: Throwable) {
        Log.i("failed", "failed")
    }

    /**
     * Inner so that its rows can reach the callback's fragment.
     */
    inner class LiveClassesAdapter(private val items: List<LiveClassItem>) :
        RecyclerView.Adapter<LiveClassesAdapter.Holder>() {

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById(R.id.tvLectureName)
            val by: TextView = view.findViewById(R.id.tvLectureBy)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_live_class, parent, false)
        )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = item.lectureName
            holder.by.text = item.lectureBy
            // The listener is set again on each bind, so a recycled row taps through to its
            // current item.
            holder.itemView.setOnClickListener {
                fragment.callLecturePaymentApi(
                    item._id.orEmpty(), item.channelName.orEmpty(),
                    item.lectureName.orEmpty(), item.lectureBy.orEmpty()
                )
            }
        }
    }
}
