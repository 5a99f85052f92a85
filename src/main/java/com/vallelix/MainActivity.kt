package com.vallelix

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.vallelix.feature.knowledgebase.components.search.SearchBar

/** The app's start: the knowledge base search bar. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var query by rememberSaveable { mutableStateOf("") }
            SearchBar(query = query, onQueryChange = { query = it })
        }
    }
}
