/*
 * Serves a fixed set of toggles: the flow emits the given snapshot once and completes, so toggles
 * never change while running.
 */
package com.vallelix.storage.repository.featuretoggle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The feature toggles that the app is given; each is off by default. */
class FeatureToggleRepositoryCo(private val toggles: CombinedToggles = CombinedToggles()) {

    fun getCombinedTogglesFlow(): Flow<CombinedToggles> = flowOf(toggles)

    data class CombinedToggles(
        val taskCompletedFilter: Boolean = false,
    )
}
