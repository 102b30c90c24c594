/*
 * Gson targets for the dashboard details answer. Every field is nullable with a null default, so a
 * key missing from the JSON leaves its field null. Field names must match the JSON keys exactly as
 * spelled, upcommingQuiz included.
 */
package com.talnenia.connect.model.dashboard

class RespDashBoardDetails(
    var dailyDose: List<DailyDoseItem>? = null,
    var doubts: List<DoubtsItem>? = null,
    var upcommingQuiz: UpcommingQuiz? = null,
    var topicAccuracy: TopicAccuracy? = null
)

/** One day's daily dose; `_id` is its dd-MM-yyyy date. */
class DailyDoseItem(var _id: String? = null, var response: List<DailyDoseResponse>? = null)

class DailyDoseResponse(var dailyDoseType: Int? = null)

class DoubtsItem(var doubtId: String? = null, var description: String? = null)

class UpcommingQuiz(var upcoming: List<UpcomingItem>? = null)

/** `scheduleStart` is a UTC time, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. */
class UpcomingItem(var quizDetails: QuizDetails? = null, var scheduleStart: String? = null)

class QuizDetails(var name: String? = null, var duration: Int? = null)

class TopicAccuracy(var name: String? = null, var accuracy: Double? = null)
