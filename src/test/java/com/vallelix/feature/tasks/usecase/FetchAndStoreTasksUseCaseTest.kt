/*
 * Runs FetchAndStoreTasksUseCase against a MockWebServer with real repositories, then checks the
 * recorded requests in order and what was stored. Every use case from useCase shares this class's
 * repositories, translation map and fixed clock, so calls within one test build on each other.
 */
package com.vallelix.feature.tasks.usecase

import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType.MY_TASKS
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType.OTHER_TASKS
import com.vallelix.feature.tasks.home.TasksTabCountRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterCriteria.*
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository.TaskSortAndFilterState
import com.vallelix.module.data.model.api.response.MessageResponse
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.usecase.GetActiveUserUseCaseCo
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FetchAndStoreTasksUseCaseTest {

    private val server = MockWebServer()
    private val taskRepository = TaskRepository()
    private val tabCounts = TasksTabCountRepository()
    private val sortAndFilter = TaskSortAndFilterRepository()
    /**
     * Handed to MessageTranslationRepository, so the test sees which translations get removed.
     */
    private val translations = mutableMapOf<String, String>()
    private val defaults = TaskSortAndFilterCriteria()
    private val berlin = ZoneId.of("Europe/Berlin")
    /**
     * 09:30 UTC is 10:30 in Berlin, shown with a +01:00 offset in the expected strings.
     */
    private val calculateDueDates = CalculateTasksDueDateFilterUseCase(Clock.fixed(Instant.parse("2026-12-16T09:30:00Z"), berlin))

    @Before
    fun setUp() = TimeZone.setDefault(TimeZone.getTimeZone(berlin))

    @After
    fun tearDown() = server.shutdown()

    /**
     * A fresh use case per call over shared state; taskCompletedFilter sets the one toggle.
     */
    private fun useCase(taskCompletedFilter: Boolean = false) = FetchAndStoreTasksUseCase(
        taskService = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create())
            .build().create(TaskService::class.java),
        taskRepository = taskRepository,
        getActiveUserUseCase = GetActiveUserUseCaseCo(GetActiveUserUseCaseCo.User("me")),
        messageTranslationRepository = MessageTranslationRepository(translations),
        observeTaskSortAndFilterUseCase = ObserveTaskSortAndFilterUseCase(sortAndFilter),
        calculateTasksDueDateFilterUseCase = calculateDueDates,
        tasksTabCountRepository = tabCounts,
        featureToggleRepositoryCo = FeatureToggleRepositoryCo(FeatureToggleRepositoryCo.CombinedToggles(taskCompletedFilter)),
    )

    /**
     * Queues one page of the given EIDs; total = null writes a JSON null, and no EIDs an empty
     * page.
     */
    private fun enqueuePage(vararg eids: String, total: Int? = 10) = server.enqueue(
        MockResponse().setBody("""{"messages":[${eids.joinToString { """{"eid":"$it"}""" }}],"pagination":{"total":$total}}"""),
    )

    /**
     * Takes the next request in sending order: its path, then each named query parameter or null
     * if not sent.
     */
    private fun nextQuery(vararg names: String) = server.takeRequest().requestUrl.let { url ->
        listOf(url.encodedPath()) + names.map(url::queryParameter)
    }

    private fun stored(type: TaskRepository.TasksCollectionType) = taskRepository.getTasks("net", type).map { it.eid }

    @Test
    fun loadsPagesOfBothTabs() = runBlocking {
        // Only a and c come back in the pages, so only their entries should go; kept must survive.
        translations += mapOf("a" to "A", "c" to "C", "kept" to "K")
        taskRepository.saveMultiple("net", listOf(MessageResponse("old")), OTHER_TASKS)
        enqueuePage("a", "b", total = 3)
        enqueuePage("c", total = null)
        enqueuePage("o", total = 1)

        // a and b of 3 leave one to load, so true; the null-total page and the one-of-one other
        // page give false.
        assertTrue(useCase().getMyTasks("net", offset = 0, limit = 2, criteria = defaults))
        assertFalse(useCase().getMyTasks("net", offset = 2, limit = 2, criteria = defaults))
        assertFalse(useCase().getOtherTasks("net", criteria = defaults))

        // Offset 2 appends c to a and b, while the other tab's first page replaces old; the null
        // total leaves the my total at 3.
        assertEquals(listOf("a", "b", "c") to listOf("o"), stored(MY_TASKS) to stored(OTHER_TASKS))
        assertEquals(3 to 1, tabCounts.getTotalCount(MY_TASKS) to tabCounts.getTotalCount(OTHER_TASKS))
        assertEquals(mapOf("kept" to "K"), translations)
        assertEquals(listOf("/networks/net/tasks/my", "me", "0", "2"), nextQuery("recipientEid", "offset", "limit"))
        assertEquals(listOf("/networks/net/tasks/my", "2"), nextQuery("offset"))
        // Called without limit, the other tab expects 20.
        assertEquals(listOf("/networks/net/tasks/other", "20"), nextQuery("limit"))
    }

    @Test
    fun serverErrorIsRethrownAndLeavesTheStore() = runBlocking {
        taskRepository.saveMultiple("net", listOf(MessageResponse("old")), MY_TASKS)
        tabCounts.saveTotalCount(5, MY_TASKS)
        server.enqueue(MockResponse().setResponseCode(500))

        // A 500 should surface as Retrofit's HttpException, with the earlier list and total of 5
        // untouched.
        val error = runCatching { useCase().getMyTasks("net", criteria = defaults) }.exceptionOrNull()

        assertTrue(error is HttpException)
        assertEquals(listOf("old"), stored(MY_TASKS))
        assertEquals(5, tabCounts.getTotalCount(MY_TASKS))
    }

    @Test
    fun refreshesEachTabTotalWithItsSavedCriteriaAndDueDates() = runBlocking {
        // Saved, not passed, because the total loaders read each tab's criteria from the
        // repository.
        sortAndFilter.save("net", TaskSortAndFilterState(
            criteriaForMyTasks = TaskSortAndFilterCriteria(Filters(dueDateFilter = DueDateFilter.TODAY)),
            criteriaForOtherTasks = TaskSortAndFilterCriteria(Filters(dueDateFilter = DueDateFilter.OVERDUE)),
        ))
        enqueuePage("a", total = 4)
        enqueuePage("b", total = 9)

        useCase().loadMyTasksTotalCount("net")
        useCase().loadOtherTasksTotalCount("net")

        // A total refresh asks for one task at offset 0 without embed: TODAY sends the whole local
        // day, OVERDUE no start and 10:30 as end.
        val params = arrayOf("limit", "offset", "embed", "dueDateFrom", "dueDateTill")
        assertEquals(listOf("/networks/net/tasks/my", "1", "0", null, "2026-12-16T00:00:00+01:00",
            "2026-12-16T23:59:59.999999999+01:00"), nextQuery(*params))
        assertEquals(listOf("/networks/net/tasks/other", "1", "0", null, null, "2026-12-16T10:30:00+01:00"), nextQuery(*params))
        assertEquals(4 to 9, tabCounts.getTotalCount(MY_TASKS) to tabCounts.getTotalCount(OTHER_TASKS))
        assertEquals(null to null, calculateDueDates.execute(defaults))
    }

    @Test
    fun completedAndSortKeysFollowCriteriaAndToggle() = runBlocking {
        // Each case pairs the toggle with criteria and expects completed and the sort keys in
        // order. Toggle on: statusFilter gives false, true or no completed; toggle off:
        // showCompletedTask decides, omitting it when true. Due-date sorting adds
        // sort[created]=desc, and with the toggle off a COMPLETED status also adds
        // sort[completedAt]=desc; creation-date and name sorting send just sort[created] or
        // sort[title].
        mapOf(
            (true to TaskSortAndFilterCriteria(Filters(statusFilter = StatusFilter.UNCOMPLETED), order = Order.DESCENDING))
                to "false sort[dueDate]=desc sort[created]=desc",
            (true to TaskSortAndFilterCriteria(Filters(statusFilter = StatusFilter.COMPLETED), Sorting.CREATION_DATE))
                to "true sort[created]=asc",
            (true to TaskSortAndFilterCriteria(Filters(statusFilter = StatusFilter.ALL)))
                to "null sort[dueDate]=asc sort[created]=desc",
            (false to TaskSortAndFilterCriteria(Filters(statusFilter = StatusFilter.COMPLETED)))
                to "false sort[dueDate]=asc sort[completedAt]=desc sort[created]=desc",
            (false to TaskSortAndFilterCriteria(Filters(showCompletedTask = true), Sorting.TASK_NAME, Order.DESCENDING))
                to "null sort[title]=desc",
        ).forEach { (case, expected) ->
            enqueuePage()
            useCase(case.first).getOtherTasks("net", criteria = case.second)
            val url = server.takeRequest().requestUrl
            // Gathers the sort parameters as key=value, such as sort[dueDate]=asc.
            val sort = url.queryParameterNames().filter { it.startsWith("sort") }.map { "$it=${url.queryParameter(it)}" }
            // The case is the failure message, so a failing pair names itself.
            assertEquals(case.toString(), expected, (listOf(url.queryParameter("completed")) + sort).joinToString(" "))
        }
    }

    @Test
    fun filtersAreSentAsCommaListsAndEmptyOnesLeftOut() = runBlocking {
        // Positionally: assignees u1 and u2, showAssignedByMe on, authors a1 and a2, tag t1.
        val filters = Filters(listOf(AssigneeFilter("u1"), AssigneeFilter("u2")), true, listOf("a1", "a2"), listOf("t1"))
        repeat(3) { enqueuePage() }

        useCase().getMyTasks("net", criteria = TaskSortAndFilterCriteria(filters))
        useCase().getOtherTasks("net", criteria = TaskSortAndFilterCriteria(filters))
        useCase().getMyTasks("net", criteria = defaults)

        val params = arrayOf("assignees", "assignedByEid", "tags", "assignedEid")
        // Lists go comma-joined: assignees, authors as assignedByEid, tags, and showAssignedByMe
        // sends the active user me as assignedEid, alike for both tabs.
        assertEquals(listOf("/networks/net/tasks/my", "u1,u2", "a1,a2", "t1", "me"), nextQuery(*params))
        assertEquals(listOf("/networks/net/tasks/other", "u1,u2", "a1,a2", "t1", "me"), nextQuery(*params))
        // Default criteria leave all four out.
        assertEquals(listOf("/networks/net/tasks/my", null, null, null, null), nextQuery(*params))
    }
}
