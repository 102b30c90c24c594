/*
 * Request body naming the organisation whose dashboard details are fetched.
 */
package com.talnenia.connect.model

class ReqDasboardDetails(var orgId: String? = null)
