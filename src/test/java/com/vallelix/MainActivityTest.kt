package com.vallelix

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.vallelix.feature.knowledgebase.components.search.SearchBar
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val clearButton = hasClickAction() and !hasSetTextAction()

    @Test
    fun startShowsSearchBarThatTakesText() {
        rule.onNode(clearButton).assertHasClickAction()
        rule.onNode(hasSetTextAction()).performTextInput("holiday")
        rule.onNodeWithText("holiday").assertExists()

        rule.runOnUiThread { rule.activity.setContent { SearchBar("", {}, lightClearIcon = false) } }
        rule.onNode(clearButton).assertHasClickAction()
    }
}
