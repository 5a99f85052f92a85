/*
 * Declares the two task list endpoints of a network for Retrofit, which builds each call from the
 * annotations and parses the JSON reply into MessagesPageResponse. Both take the same arguments
 * and differ only in path, and every entry of sort becomes a query parameter of its own, such as
 * sort[dueDate]=asc.
 */
package com.vallelix.api.webservice

import com.vallelix.module.data.model.api.response.MessagesPageResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/** Each argument but eid is a query parameter of its own name, left out when null. */
interface TaskService {

    /**
     * Tasks of the my tab; recipientEid and embedAuthorProperties are non-null, so they are always
     * sent.
     */
    @GET("networks/{eid}/tasks/my")
    suspend fun getMyTasks(
        @Path("eid") eid: String,
        @Query("assignedEid") assignedEid: String?,
        @Query("assignedByEid") assignedByEid: String?,
        @Query("recipientEid") recipientEid: String,
        @Query("embed") embed: String?,
        @Query("embedAuthorProperties") embedAuthorProperties: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("completed") completed: Boolean?,
        @Query("tags") tags: String?,
        @Query("dueDateFrom") dueDateFrom: String?,
        @Query("dueDateTill") dueDateTill: String?,
        @Query("assignees") assignees: String?,
        @QueryMap sort: Map<String, String>,
    ): MessagesPageResponse

    /**
     * Tasks of the other tab; the fetch tests expect it to carry the same filter parameters as the
     * my tab.
     */
    @GET("networks/{eid}/tasks/other")
    suspend fun getOtherTasks(
        @Path("eid") eid: String,
        @Query("assignedEid") assignedEid: String?,
        @Query("assignedByEid") assignedByEid: String?,
        @Query("recipientEid") recipientEid: String,
        @Query("embed") embed: String?,
        @Query("embedAuthorProperties") embedAuthorProperties: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("completed") completed: Boolean?,
        @Query("tags") tags: String?,
        @Query("dueDateFrom") dueDateFrom: String?,
        @Query("dueDateTill") dueDateTill: String?,
        @Query("assignees") assignees: String?,
        @QueryMap sort: Map<String, String>,
    ): MessagesPageResponse
}
