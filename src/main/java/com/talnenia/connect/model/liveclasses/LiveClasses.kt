/*
 * Gson bodies for listing an organisation's live classes and for checking payment on one lecture
 * by its id; every field is nullable and defaults to null.
 */
package com.talnenia.connect.model.liveclasses

import java.io.Serializable

class ReqLiveClassesList(var orgId: String? = null)

class RespLiveClassesList(var data: List<LiveClassItem>? = null)

class LiveClassItem(
    var _id: String? = null,
    var channelName: String? = null,
    var lectureName: String? = null,
    var lectureBy: String? = null
)

class ReqCheckLiveLecture(var liveId: String? = null)

class RespCheckLiveLecture(var message: String? = null) : Serializable
