/*
 * Stores task lists in memory under a network EID and tab pair: saveMultiple replaces a list, as
 * for a first page, addMultiple appends to it, as for a later page, and getTasks gives an empty
 * list for a pair never stored.
 */
package com.vallelix.feature.tasks.data

import com.vallelix.module.data.model.api.response.MessageResponse

/** Keeps the fetched tasks of each network and collection in memory. */
class TaskRepository {

    enum class TasksCollectionType { MY_TASKS, OTHER_TASKS }

    private val tasks = mutableMapOf<Pair<String, TasksCollectionType>, List<MessageResponse>>()

    fun saveMultiple(networkEid: String, messages: List<MessageResponse>, type: TasksCollectionType) {
        tasks[networkEid to type] = messages
    }

    fun addMultiple(networkEid: String, messages: List<MessageResponse>, type: TasksCollectionType) {
        tasks[networkEid to type] = getTasks(networkEid, type) + messages
    }

    fun getTasks(networkEid: String, type: TasksCollectionType): List<MessageResponse> =
        tasks[networkEid to type].orEmpty()
}
