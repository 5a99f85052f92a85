/*
 * Gson fills these from the page JSON; a missing pagination or total is left null.
 */
package com.vallelix.module.data.model.api.response

data class MessageResponse(
    val eid: String,
)

/** One page of messages; [pagination] tells how many match in all. */
data class MessagesPageResponse(
    val messages: List<MessageResponse>,
    val pagination: PaginationResponse?,
)

data class PaginationResponse(
    val total: Int?,
)
