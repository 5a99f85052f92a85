/*
 * Wraps the repository's per-network state flow as a callable use case.
 */
package com.vallelix.feature.tasks.usecase

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterState
import kotlinx.coroutines.flow.Flow

class ObserveTaskSortAndFilterUseCase(
    private val taskSortAndFilterRepository: TaskSortAndFilterRepository,
) {

    /**
     * invoke lets callers write useCase(networkEid); the flow is the repository's own.
     */
    operator fun invoke(networkEid: String): Flow<TaskSortAndFilterState> =
        taskSortAndFilterRepository.observe(networkEid)
}
