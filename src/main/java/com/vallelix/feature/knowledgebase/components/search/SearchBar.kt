/*
 * Renders a Material 3 text field that shows the caller's query and reports edits through
 * onQueryChange, so the caller must keep the value.
 */
package com.vallelix.feature.knowledgebase.components.search

import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The search icon, the query and the clear button, whose cross is light when [lightClearIcon] is set. */
@Suppress("UNCHECKED_CAST")
@Composable
fun SearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    lightClearIcon: Boolean = true,
) {
    // Both icon pairs come from ComposableSingletons.SearchBarKt; lightClearIcon picks one pair,
    // cast unchecked to composable lambdas.
    val icons = ComposableSingletons.SearchBarKt
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier,
        leadingIcon = (if (lightClearIcon) icons.lightCrossLeadingIcon else icons.leadingIcon)
            as @Composable () -> Unit,
        trailingIcon = (if (lightClearIcon) icons.lightCrossTrailingIcon else icons.trailingIcon)
            as @Composable () -> Unit,
    )
}
