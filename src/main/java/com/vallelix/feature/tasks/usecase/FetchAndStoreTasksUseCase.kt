/*
 * Fetches pages of the user's own tasks and of other tasks from the task web service, stores them
 * in the local task repository and records the server's total for each tab. getMyTasks and
 * getOtherTasks first resolve the active user and read the task-completed feature toggle. They
 * then call a private loader that turns the sort and filter criteria into query parameters:
 * comma-joined id lists, a completed flag and an ordered sort map. The first page is saved and
 * later pages are added. The two TotalCount methods read the current criteria themselves and
 * request a single item only to refresh the tab count.
 */
package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.extensions.logOrReport
import com.vallelix.extensions.toZonedIsoString
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType
import com.vallelix.feature.tasks.home.TasksTabCountRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Order
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.Sorting
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.StatusFilter
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.usecase.GetActiveUserUseCaseCo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import java.time.LocalDateTime

class FetchAndStoreTasksUseCase(
    private val taskService: TaskService,
    private val taskRepository: TaskRepository,
    private val getActiveUserUseCase: GetActiveUserUseCaseCo,
    private val messageTranslationRepository: MessageTranslationRepository,
    private val observeTaskSortAndFilterUseCase: ObserveTaskSortAndFilterUseCase,
    private val calculateTasksDueDateFilterUseCase: CalculateTasksDueDateFilterUseCase,
    private val tasksTabCountRepository: TasksTabCountRepository,
    private val featureToggleRepositoryCo: FeatureToggleRepositoryCo,
) {

    /**
     * Comma-separated relations to embed. Only the paging methods pass this; the count methods
     * leave the loader's embed at null.
     */
    private val embed = "messages,messages.recipients,messages.author,messages.completedBy," +
        "messages.tags,messages.images,messages.files"

    /**
     * Author fields sent as embedAuthorProperties on every request, paging and count alike.
     */
    private val authorProperties: String = "EID,fullName,avatarThumbnailUrl"

    /**
     * Returns true when the page came back full, which means another page may exist. With limit
     * 20, a page of 20 returns true and a page of 7 returns false. If a list ends exactly on a
     * page boundary, the method returns true and the next call gets an empty page.
     */
    suspend fun getMyTasks(
        networkEid: String,
        offset: Int = 0,
        limit: Int = 20,
        criteria: TaskSortAndFilterCriteria,
        dueDateFrom: LocalDateTime? = null,
        dueDateTill: LocalDateTime? = null,
    ): Boolean {
        // Any failure is logged with TAG in onFailure and then rethrown by getOrThrow, so callers
        // still receive the exception.
        return runCatching {
            val userEid = getActiveUserUseCase.execute().eid
            val assigneeEids = criteria.filters.assigneeFilterList.map { it.assigneeEid }
            // The toggle is read once per call from the first value of the combined flow. The same
            // value decides both the completed parameter and the sort keys.
            val taskCompletedFilter = featureToggleRepositoryCo.getCombinedTogglesFlow().first().taskCompletedFilter

            val myTasks = loadMyTasks(
                networkEid = networkEid,
                userEid = userEid,
                embed = embed,
                criteria = criteria,
                limit = limit,
                offset = offset,
                dueDateFrom = dueDateFrom,
                dueDateTill = dueDateTill,
                assigneeEids = assigneeEids,
                taskCompletedFilter = taskCompletedFilter,
            )

            // An offset of 0 goes through saveMultiple and any other offset through addMultiple. A
            // caller paging one list should therefore load offset 0 before the later offsets.
            if (offset == 0) {
                taskRepository.saveMultiple(networkEid, myTasks.messages, TasksCollectionType.MY_TASKS)
            } else {
                taskRepository.addMultiple(networkEid, myTasks.messages, TasksCollectionType.MY_TASKS)
            }

            // The tab count is written only when the response carries both pagination and a total.
            // Otherwise the stored count is left as it was.
            myTasks.pagination?.total?.let { total ->
                tasksTabCountRepository.saveTotalCount(total, TasksCollectionType.MY_TASKS)
            }

            // Drops any stored translation for each fetched message, keyed by its eid, after the
            // page has been stored.
            myTasks.messages.clearTranslations()
            myTasks.messages.size >= limit
        }.onFailure { exception ->
            exception.logOrReport(TAG)
        }.getOrThrow()
    }

    /**
     * Same flow as getMyTasks but for OTHER_TASKS. The assignee ids are not computed here;
     * loadOtherTasks derives them from the criteria.
     */
    suspend fun getOtherTasks(
        networkEid: String,
        offset: Int = 0,
        limit: Int = 20,
        criteria: TaskSortAndFilterCriteria,
        dueDateFrom: LocalDateTime? = null,
        dueDateTill: LocalDateTime? = null,
    ): Boolean {
        return runCatching {
            val userEid = getActiveUserUseCase.execute().eid
            val taskCompletedFilter = featureToggleRepositoryCo.getCombinedTogglesFlow().first().taskCompletedFilter

            val otherTasks = loadOtherTasks(
                networkEid = networkEid,
                userEid = userEid,
                embed = embed,
                criteria = criteria,
                limit = limit,
                offset = offset,
                dueDateFrom = dueDateFrom,
                dueDateTill = dueDateTill,
                taskCompletedFilter = taskCompletedFilter,
            )

            if (offset == 0) {
                taskRepository.saveMultiple(networkEid, otherTasks.messages, TasksCollectionType.OTHER_TASKS)
            } else {
                taskRepository.addMultiple(networkEid, otherTasks.messages, TasksCollectionType.OTHER_TASKS)
            }
            otherTasks.pagination?.total?.let { total ->
                tasksTabCountRepository.saveTotalCount(total, TasksCollectionType.OTHER_TASKS)
            }

            otherTasks.messages.clearTranslations()
            otherTasks.messages.size >= limit
        }.onFailure { exception ->
            exception.logOrReport(TAG)
        }.getOrThrow()
    }

    /**
     * Returns without a request when the sort-and-filter flow completes empty or
     * criteriaForMyTasks is null. Unlike the paging methods, it has no runCatching, so an
     * exception propagates without being logged.
     */
    suspend fun loadMyTasksTotalCount(networkEid: String) {
        val criteria = observeTaskSortAndFilterUseCase(networkEid).firstOrNull()?.criteriaForMyTasks ?: return
        // The due-date range comes from the criteria through the calculate use case, not from the
        // caller as in getMyTasks.
        val (dueFrom, dueTill) = calculateTasksDueDateFilterUseCase.execute(criteria)
        val userEid = getActiveUserUseCase.execute().eid
        val taskCompletedFilter = featureToggleRepositoryCo.getCombinedTogglesFlow().first().taskCompletedFilter
        val assigneeEids = criteria.filters.assigneeFilterList.map { it.assigneeEid }

        // Only the pagination total is needed, so a single item is requested
        val myTasks = loadMyTasks(
            networkEid = networkEid,
            userEid = userEid,
            criteria = criteria,
            limit = 1,
            offset = 0,
            dueDateFrom = dueFrom,
            dueDateTill = dueTill,
            assigneeEids = assigneeEids,
            taskCompletedFilter = taskCompletedFilter,
        )

        myTasks.pagination?.total?.let { total ->
            tasksTabCountRepository.saveTotalCount(total, TasksCollectionType.MY_TASKS)
        }
    }

    /**
     * Mirrors loadMyTasksTotalCount for OTHER_TASKS, using criteriaForOtherTasks and returning
     * early under the same conditions.
     */
    suspend fun loadOtherTasksTotalCount(networkEid: String) {
        val criteria = observeTaskSortAndFilterUseCase(networkEid).firstOrNull()?.criteriaForOtherTasks ?: return
        val (dueFrom, dueTill) = calculateTasksDueDateFilterUseCase.execute(criteria)
        val userEid = getActiveUserUseCase.execute().eid
        val taskCompletedFilter = featureToggleRepositoryCo.getCombinedTogglesFlow().first().taskCompletedFilter

        // Only the pagination total is needed, so a single item is requested
        val otherTasks = loadOtherTasks(
            networkEid = networkEid,
            userEid = userEid,
            criteria = criteria,
            limit = 1,
            offset = 0,
            dueDateFrom = dueFrom,
            dueDateTill = dueTill,
            taskCompletedFilter = taskCompletedFilter,
        )

        otherTasks.pagination?.total?.let { total ->
            tasksTabCountRepository.saveTotalCount(total, TasksCollectionType.OTHER_TASKS)
        }
    }

    /**
     * Maps the criteria onto the getMyTasks query. When showAssignedByMe is set, the user's eid
     * goes in as assignedEid; the user is always the recipientEid. Empty author, tag and assignee
     * lists become null through buildCsvQuery, and due dates are sent as zoned ISO strings.
     */
    private suspend fun loadMyTasks(
        networkEid: String,
        userEid: String,
        embed: String? = null,
        criteria: TaskSortAndFilterCriteria,
        limit: Int,
        offset: Int,
        dueDateFrom: LocalDateTime?,
        dueDateTill: LocalDateTime?,
        assigneeEids: List<String>,
        taskCompletedFilter: Boolean,
    ) = taskService.getMyTasks(
        eid = networkEid,
        assignedEid = if (criteria.filters.showAssignedByMe) userEid else null,
        assignedByEid = buildCsvQuery(criteria.filters.authorsEidsList),
        recipientEid = userEid,
        embed = embed,
        embedAuthorProperties = authorProperties,
        limit = limit,
        offset = offset,
        completed = getCompletedQueryParam(taskCompletedFilter, criteria),
        tags = buildCsvQuery(criteria.filters.tagEidList),
        dueDateFrom = dueDateFrom?.toZonedIsoString(),
        dueDateTill = dueDateTill?.toZonedIsoString(),
        assignees = buildCsvQuery(assigneeEids),
        sort = constructSortOptionsMap(taskCompletedFilter, criteria),
    )

    /**
     * Builds the same query as loadMyTasks but calls getOtherTasks. It computes the assignee ids
     * from criteria.filters.assigneeFilterList itself instead of taking them as a parameter.
     */
    private suspend fun loadOtherTasks(
        networkEid: String,
        userEid: String,
        embed: String? = null,
        criteria: TaskSortAndFilterCriteria,
        limit: Int,
        offset: Int,
        dueDateFrom: LocalDateTime?,
        dueDateTill: LocalDateTime?,
        taskCompletedFilter: Boolean,
    ) = taskService.getOtherTasks(
        eid = networkEid,
        assignedEid = if (criteria.filters.showAssignedByMe) userEid else null,
        assignedByEid = buildCsvQuery(criteria.filters.authorsEidsList),
        recipientEid = userEid,
        embed = embed,
        embedAuthorProperties = authorProperties,
        limit = limit,
        offset = offset,
        completed = getCompletedQueryParam(taskCompletedFilter, criteria),
        tags = buildCsvQuery(criteria.filters.tagEidList),
        dueDateFrom = dueDateFrom?.toZonedIsoString(),
        dueDateTill = dueDateTill?.toZonedIsoString(),
        assignees = buildCsvQuery(criteria.filters.assigneeFilterList.map { it.assigneeEid }),
        sort = constructSortOptionsMap(taskCompletedFilter, criteria),
    )

    /**
     * Chooses the completed query value. The status filter decides it only when the toggle is on;
     * when the toggle is off, the older showCompletedTask flag decides it.
     */
    private fun getCompletedQueryParam(
        taskCompletedFilter: Boolean,
        criteria: TaskSortAndFilterCriteria,
    ): Boolean? {
        if (taskCompletedFilter) {
            // With the toggle on, UNCOMPLETED gives false, COMPLETED gives true and ALL gives
            // null, the value that does not restrict completion.
            return when (criteria.filters.statusFilter) {
                StatusFilter.UNCOMPLETED -> false
                StatusFilter.COMPLETED -> true
                StatusFilter.ALL -> null
            }
        } else {
            // With the toggle off, there is no way to ask for completed tasks only. Showing
            // completed tasks gives null, meaning both kinds, and hiding them gives false.
            return if (criteria.filters.showCompletedTask) {
                null
            } else {
                false
            }
        }
    }

    /**
     * An empty list gives null rather than an empty string. For example, ["a", "b"] gives "a,b".
     * Ids are joined as they are, without escaping.
     */
    private fun buildCsvQuery(list: List<String>): String? {
        return if (list.isEmpty()) {
            null
        } else {
            list.joinToString(",")
        }
    }

    /**
     * The sort map is built with buildMap, which keeps insertion order, so the keys run from
     * primary sort to tie-breakers. For DUE_DATE ascending with the toggle off, the entries are
     * dueDate ascending, then completedAt descending, then created descending. The other sortings
     * give a single entry in the chosen order.
     */
    private fun constructSortOptionsMap(taskCompletedFilter: Boolean, criteria: TaskSortAndFilterCriteria): Map<String, String> {
        val sorting = criteria.sortBy
        val order = criteria.order
        return buildMap {
            when (sorting) {
                Sorting.DUE_DATE -> {
                    put(SORT_DUE_DATE, order.query)
                    // completedAt is added as a tie-breaker only when the toggle is off. With the
                    // toggle on, completion is filtered through the completed parameter instead.
                    if (!taskCompletedFilter) {
                        put(SORT_COMPLETED_AT, Order.DESCENDING.query)
                    }
                    put(SORT_CREATED, Order.DESCENDING.query)
                }
                Sorting.CREATION_DATE -> put(SORT_CREATED, order.query)
                Sorting.TASK_NAME -> put(SORT_TITLE, order.query)
            }
        }
    }

    /**
     * Calls remove on the translation repository once for every message in the list. An empty page
     * removes nothing.
     */
    private fun List<MessageResponse>.clearTranslations() {
        forEach { message ->
            messageTranslationRepository.remove(message.eid)
        }
    }

    /**
     * The sort keys are sent as bracketed query parameter names, and the values come from
     * Order.query. TAG is the class's simple name and is used for failure logging.
     */
    companion object {
        private const val SORT_DUE_DATE = "sort[dueDate]"
        private const val SORT_COMPLETED_AT = "sort[completedAt]"
        private const val SORT_CREATED = "sort[created]"
        private const val SORT_TITLE = "sort[title]"

        private val TAG: String = FetchAndStoreTasksUseCase::class.java.simpleName
    }
}
