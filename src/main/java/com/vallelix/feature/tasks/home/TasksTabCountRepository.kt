/*
 * Holds one total per tab type for all networks; getTotalCount is null until a total has been
 * saved for that tab.
 */
package com.vallelix.feature.tasks.home

import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType

/** Keeps the total shown on each task tab. */
class TasksTabCountRepository {

    private val totals = mutableMapOf<TasksCollectionType, Int>()

    fun saveTotalCount(total: Int, type: TasksCollectionType) {
        totals[type] = total
    }

    fun getTotalCount(type: TasksCollectionType): Int? = totals[type]
}
