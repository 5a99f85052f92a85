/*
 * Starts MainActivity under Robolectric and checks what onCreate sets up: a search bar that
 * accepts typing and shows a clear button in both icon styles, and the first page of both task
 * tabs fetched over HTTP into the activity's repositories.
 */
package com.vallelix

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.vallelix.feature.knowledgebase.components.search.SearchBar
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType.MY_TASKS
import com.vallelix.feature.tasks.data.TaskRepository.TasksCollectionType.OTHER_TASKS
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Against stubs/api_server.py, which build.sh runs on port 8080
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Matches the clear button: a clickable node that is not the text field, which is clickable
     * too.
     */
    private val clearButton = hasClickAction() and !hasSetTextAction()

    @Test
    fun startShowsSearchBarThatTakesText() {
        rule.onNode(clearButton).assertHasClickAction()
        rule.onNode(hasSetTextAction()).performTextInput("holiday")
        rule.onNodeWithText("holiday").assertExists()

        // Replaces the content with lightClearIcon off to check that variant's clear button as
        // well.
        rule.runOnUiThread { rule.activity.setContent { SearchBar("", {}, lightClearIcon = false) } }
        rule.onNode(clearButton).assertHasClickAction()
    }

    @Test
    fun startLoadsBothTaskTabs() {
        val tasks = rule.activity.taskRepository
        val totals = rule.activity.tasksTabCountRepository
        // The other tab is fetched last, so its total appearing means both fetches are done; ten
        // seconds bound the wait.
        rule.waitUntil(10_000) { totals.getTotalCount(OTHER_TASKS) != null }

        // The stand-in's data for the default criteria: uncompleted, by due date, undated last
        assertEquals(listOf("t-4", "t-1", "t-3"), tasks.getTasks("net-1", MY_TASKS).map { it.eid })
        assertEquals(listOf("t-5"), tasks.getTasks("net-1", OTHER_TASKS).map { it.eid })
        assertEquals(3 to 1, totals.getTotalCount(MY_TASKS) to totals.getTotalCount(OTHER_TASKS))
    }
}
