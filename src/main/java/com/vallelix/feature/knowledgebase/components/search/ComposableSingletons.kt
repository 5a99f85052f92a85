/*
 * Keeps the knowledge base search bar's leading and trailing icons as prebuilt composable lambdas
 * held in nested object singletons, so each use shares one instance instead of building a new
 * lambda on every composition. Both leading lambdas draw the light magnifying glass at 24 dp. Both
 * trailing lambdas wrap a 24 dp cross in an IconButton and differ only in which cross drawable
 * they use.
 */
package com.vallelix.feature.knowledgebase.components.search

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

internal object ComposableSingletons {
    // Memoized icons of the knowledge base search bar, for its light and its regular cross.
    object SearchBarKt {
        /**
         * tracked = false fits because the body captures no values and reads no state, so no
         * recomposition scope has to be recorded. Each of the four lambdas needs a key distinct
         * from the others.
         */
        internal val lightCrossTrailingIcon: Function2<Composer, Int, Any?> = composableLambdaInstance(
            key = -76903108,
            tracked = false
        ) @Composable {
            // The click handler does nothing, and only the disabled content colour is overridden,
            // so an enabled button keeps the default content colour.
            IconButton(
                onClick = {},
                colors = IconButtonDefaults.iconButtonColors(
                    disabledContentColor = Color(4288520057L),
                ),
            ) {

                // A null content description leaves the icon out of accessibility announcements.
                Icon(
                    painter = painterResource(id = resources.R.drawable.ic_xmark_light),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }

        internal val lightCrossLeadingIcon: Function2<Composer, Int, Any?> = composableLambdaInstance(
            key = 166633755,
            tracked = false
        ) @Composable {
            Icon(
                painter = painterResource(id = resources.R.drawable.ic_magnifyingglass_light),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }

        /**
         * Draws the same drawable at the same size as lightCrossLeadingIcon, under its own key.
         */
        internal val leadingIcon: Function2<Composer, Int, Any?> = composableLambdaInstance(
            key = -420682171,
            tracked = false
        ) @Composable {
            Icon(
                painter = painterResource(id = resources.R.drawable.ic_magnifyingglass_light),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }

        /**
         * Matches lightCrossTrailingIcon except that it draws ic_xmark instead of the light cross.
         */
        internal val trailingIcon: Function2<Composer, Int, Any?> = composableLambdaInstance(
            key = -1415070458,
            tracked = false
        ) @Composable {
            IconButton(
                onClick = {},
                colors = IconButtonDefaults.iconButtonColors(
                    disabledContentColor = Color(4288520057L),
                ),
            ) {
                Icon(
                    painter = painterResource(id = resources.R.drawable.ic_xmark),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
    }
}
