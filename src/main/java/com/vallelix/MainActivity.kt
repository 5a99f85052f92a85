/*
 * Shows the knowledge base search bar and, once created, fetches the first page of both task tabs
 * for one network. onCreate wires everything by hand: the sort and filter repository gives each
 * tab's criteria through ObserveTaskSortAndFilterUseCase, the due-date use case turns each
 * criteria into a range, and FetchAndStoreTasksUseCase calls the API and writes into the two
 * repositories held here.
 */
package com.vallelix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.vallelix.api.webservice.TaskService
import com.vallelix.feature.knowledgebase.components.search.SearchBar
import com.vallelix.feature.tasks.data.TaskRepository
import com.vallelix.feature.tasks.home.TasksTabCountRepository
import com.vallelix.feature.tasks.sorting.TaskSortAndFilterRepository
import com.vallelix.feature.tasks.usecase.CalculateTasksDueDateFilterUseCase
import com.vallelix.feature.tasks.usecase.FetchAndStoreTasksUseCase
import com.vallelix.feature.tasks.usecase.ObserveTaskSortAndFilterUseCase
import com.vallelix.storage.repository.featuretoggle.FeatureToggleRepositoryCo
import com.vallelix.storage.repository.message.MessageTranslationRepository
import com.vallelix.usecase.GetActiveUserUseCaseCo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import resources.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.time.Clock

/** The app's start: the knowledge base search bar, while both task tabs load from the API. */
class MainActivity : ComponentActivity() {

    /**
     * Internal so the activity test can read what the fetch stored; the use case writes into these
     * same instances.
     */
    internal val taskRepository = TaskRepository()
    internal val tasksTabCountRepository = TasksTabCountRepository()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // rememberSaveable keeps the typed query when the activity is recreated, such as on
            // rotation.
            var query by rememberSaveable { mutableStateOf("") }
            SearchBar(query = query, onQueryChange = { query = it })
        }
        val networkEid = getString(R.string.network_eid)
        // A fresh repository holds no saved state, so the criteria read below are the defaults.
        val observeTaskSortAndFilterUseCase = ObserveTaskSortAndFilterUseCase(TaskSortAndFilterRepository())
        // The device zone's clock, so TODAY and OVERDUE follow local midnight and local time.
        val calculateTasksDueDateFilterUseCase = CalculateTasksDueDateFilterUseCase(Clock.systemDefaultZone())
        val fetchAndStoreTasksUseCase = FetchAndStoreTasksUseCase(
            taskService = Retrofit.Builder().baseUrl(getString(R.string.api_base_url))
                .addConverterFactory(GsonConverterFactory.create()).build().create(TaskService::class.java),
            taskRepository = taskRepository,
            getActiveUserUseCase = GetActiveUserUseCaseCo(GetActiveUserUseCaseCo.User(getString(R.string.user_eid))),
            messageTranslationRepository = MessageTranslationRepository(),
            observeTaskSortAndFilterUseCase = observeTaskSortAndFilterUseCase,
            calculateTasksDueDateFilterUseCase = calculateTasksDueDateFilterUseCase,
            tasksTabCountRepository = tasksTabCountRepository,
            featureToggleRepositoryCo = FeatureToggleRepositoryCo(),
        )
        // lifecycleScope cancels the fetch if the activity is destroyed; onCreate does not wait
        // for it.
        lifecycleScope.launch {
            // first() reads the state once, so later criteria changes trigger no refetch.
            val (my, other) = observeTaskSortAndFilterUseCase(networkEid).first()
            // The use case has logged a failure; a server that is down leaves the tabs empty.
            runCatching {
                // The my tab goes first; sharing one runCatching, a failure there skips the other
                // tab.
                val (myFrom, myTill) = calculateTasksDueDateFilterUseCase.execute(my)
                fetchAndStoreTasksUseCase.getMyTasks(networkEid, criteria = my, dueDateFrom = myFrom, dueDateTill = myTill)
                val (otherFrom, otherTill) = calculateTasksDueDateFilterUseCase.execute(other)
                fetchAndStoreTasksUseCase.getOtherTasks(networkEid, criteria = other, dueDateFrom = otherFrom, dueDateTill = otherTill)
            }
        }
    }
}
