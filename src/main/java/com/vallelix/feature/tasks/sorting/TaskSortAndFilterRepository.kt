/*
 * Holds each network's sort and filter state in a StateFlow of an immutable map, which the fetch
 * path reads through ObserveTaskSortAndFilterUseCase. Defaults are uncompleted tasks with any due
 * date, sorted by due date ascending, with no assignee, author or tag filter.
 */
package com.vallelix.feature.tasks.sorting

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/** Keeps, per network, the sort and filter state of both task tabs. */
class TaskSortAndFilterRepository {

    private val states = MutableStateFlow(emptyMap<String, TaskSortAndFilterState>())

    /**
     * Emits at once, and again on every save for any network; a network never saved gets the
     * default state.
     */
    fun observe(networkEid: String): Flow<TaskSortAndFilterState> =
        states.map { it[networkEid] ?: TaskSortAndFilterState() }

    fun save(networkEid: String, state: TaskSortAndFilterState) {
        // update swaps in a new map atomically, so concurrent saves for different networks are not
        // lost.
        states.update { it + (networkEid to state) }
    }

    data class TaskSortAndFilterState(
        val criteriaForMyTasks: TaskSortAndFilterCriteria = TaskSortAndFilterCriteria(),
        val criteriaForOtherTasks: TaskSortAndFilterCriteria = TaskSortAndFilterCriteria(),
    )

    data class TaskSortAndFilterCriteria(
        val filters: Filters = Filters(),
        val sortBy: Sorting = Sorting.DUE_DATE,
        val order: Order = Order.ASCENDING,
    ) {
        data class Filters(
            val assigneeFilterList: List<AssigneeFilter> = emptyList(),
            val showAssignedByMe: Boolean = false,
            val authorsEidsList: List<String> = emptyList(),
            val tagEidList: List<String> = emptyList(),
            val statusFilter: StatusFilter = StatusFilter.UNCOMPLETED,
            val showCompletedTask: Boolean = false,
            val dueDateFilter: DueDateFilter = DueDateFilter.ALL,
        )

        data class AssigneeFilter(val assigneeEid: String)

        /**
         * query is the value sent in sort parameters, such as sort[title]=desc.
         */
        enum class Order(val query: String) { ASCENDING("asc"), DESCENDING("desc") }

        enum class Sorting { DUE_DATE, CREATION_DATE, TASK_NAME }

        enum class StatusFilter { UNCOMPLETED, COMPLETED, ALL }

        enum class DueDateFilter { ALL, OVERDUE, TODAY }
    }
}
