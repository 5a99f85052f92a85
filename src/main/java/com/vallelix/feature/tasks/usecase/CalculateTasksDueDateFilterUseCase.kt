/*
 * Maps a tab's due-date filter to the bounds sent with the request, reading the time from the
 * injected clock.
 */
package com.vallelix.feature.tasks.usecase

import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.DueDateFilter
import java.time.Clock
import java.time.LocalDateTime
import java.time.LocalTime

/** Turns the due-date filter into the (from, till) range to request; null leaves a bound open. */
class CalculateTasksDueDateFilterUseCase(private val clock: Clock) {

    fun execute(criteria: TaskSortAndFilterCriteria): Pair<LocalDateTime?, LocalDateTime?> {
        val now = LocalDateTime.now(clock)
        // With the clock at 10:30 local time, TODAY gives that day's 00:00 to 23:59:59.999999999
        // and OVERDUE gives no start and 10:30 as end.
        return when (criteria.filters.dueDateFilter) {
            DueDateFilter.ALL -> null to null
            DueDateFilter.OVERDUE -> null to now
            DueDateFilter.TODAY -> now.toLocalDate().atStartOfDay() to now.toLocalDate().atTime(LocalTime.MAX)
        }
    }
}
