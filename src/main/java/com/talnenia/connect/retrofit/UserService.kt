/*
 * Retrofit interface for the three POST calls the dashboard makes. Each sends a JSON body and
 * passes the caller's Authorization value through unchanged. Paths are relative, so they resolve
 * against ApiUtils.BASE_URL, which must end in a slash; the caller runs each Call.
 */
package com.talnenia.connect.retrofit

import com.talnenia.connect.model.ReqDasboardDetails
import com.talnenia.connect.model.dashboard.RespDashBoardDetails
import com.talnenia.connect.model.liveclasses.ReqCheckLiveLecture
import com.talnenia.connect.model.liveclasses.ReqLiveClassesList
import com.talnenia.connect.model.liveclasses.RespCheckLiveLecture
import com.talnenia.connect.model.liveclasses.RespLiveClassesList
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface UserService {
    @POST("dashboard/details")
    fun fetchDashBoardDetails(
        @Header("Authorization") token: String, @Body req: ReqDasboardDetails
    ): Call<RespDashBoardDetails>

    @POST("liveclasses/list")
    fun fetchAllLiveClasses(
        @Header("Authorization") token: String, @Body req: ReqLiveClassesList
    ): Call<RespLiveClassesList>

    /**
     * The message in the answer decides whether the dashboard opens the class, the payment screen
     * or nothing.
     */
    @POST("liveclasses/checkPayment")
    fun checkLeacturePayment(
        @Header("Authorization") token: String, @Body req: ReqCheckLiveLecture
    ): Call<RespCheckLiveLecture>
}
