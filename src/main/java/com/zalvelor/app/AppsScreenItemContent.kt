/*
 * Draws one row of the installed-apps list for a given index. It reads the app from items and its
 * checked state from the shared chosen set. Tapping either the row or its checkbox hands that
 * state, the app, mode and storage to toggleAppSelection.
 */
package com.zalvelor.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the installed-apps list: icon, label, optional package name and a selection checkbox.
class AppsScreenItemContent(private val items: List<InstalledApp>, private val storage: Storage, private val chosen: MutableState<Set<String>>, private val mode: RoutingMode, private val colors: Palette) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws IndexOutOfBoundsException unless index is in 0 until items.size.
        val app = items[index]
        // Reading chosen.value during composition subscribes this row, so it recomposes whenever
        // the chosen set is replaced.
        val chosenPackages = chosen.value
        val checked = chosenPackages.contains(app.packageName)
        // The row click and the checkbox make the same call, so both pass the checked value
        // captured at this composition.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { chosen.toggleAppSelection(checked, app, mode, storage) }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                bitmap = app.icon.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
            )

            // weight(1f) gives the text column all width left after the 40dp icon, the two 12dp
            // gaps and the checkbox.
            Column(modifier = Modifier.weight(1f)) {
                Text(app.label, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

                // Only system apps show their package name under the label.
                if (app.system) {
                    Text(app.packageName, fontSize = 11.sp, color = colors.muted)
                }
            }

            Checkbox(
                checked = checked,
                onCheckedChange = { chosen.toggleAppSelection(checked, app, mode, storage) },
            )
        }
    }
}
