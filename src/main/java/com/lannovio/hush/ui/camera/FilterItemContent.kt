/*
 * Renders one entry of a lazy filter list, chosen by index. The filter at that index is compared
 * with the current selection and shown as a selectable round thumbnail with a label underneath. A
 * click reports the filter through FilterSelectAction. The NONE filter shows text in the
 * thumbnail, and every other filter is drawn there by FilterCanvasDrawer.
 */
package com.lannovio.hush.ui.camera

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lannovio.hush.ui.camera.filters.Filter
import com.lannovio.hush.ui.theme.Hush

/**
 * One entry of the filter picker: a round thumbnail and the filter's label.
 */
internal class FilterItemContent(
    private val items: List<Filter>,
    private val selected: Filter,
    private val onSelect: (Filter) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The scope argument is not used. The index must lie inside items for the lookup below to
     * work.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // Selection is tested by equality. If items holds duplicates, every entry equal to
        // selected is shown as selected.
        val isSelected = filter == selected
        // With Role.RadioButton and the selected flag, accessibility services announce each entry
        // as a radio button with its checked state. The click action is remembered per onSelect
        // and filter, so the same instance is reused until either of them changes.
        Column(
            modifier =
                Modifier.width(76.dp).selectable(
                    selected = isSelected,
                    role = Role.RadioButton,
                    onClick = remember(onSelect, filter) { FilterSelectAction(onSelect, filter) },
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each thumbnail draws a sample face through FilterRenderer.
            Box(
                modifier =
                    Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .border(
                            width = 3.dp,
                            color = if (isSelected) Hush.yellow else Color.Transparent,
                            shape = CircleShape,
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // NONE has no effect to preview, so the circle shows a word instead of a canvas.
                if (filter == Filter.NONE) {
                    Text(
                        text = "Off",
                        color = Hush.ink,
                        style = MaterialTheme.typography.labelLarge,
                    )
                } else {
                    // The drawer is remembered per filter, so the canvas keeps the same draw
                    // callback while the entry's filter stays the same.
                    Canvas(
                        modifier = Modifier.size(56.dp),
                        onDraw = remember(filter) { FilterCanvasDrawer(filter) },
                    )
                }
            }
            // The label is kept to one unwrapped line. Only the selected entry gets a rounded
            // Hush.ink background behind the white text, and the others stay transparent.
            Text(
                text = filter.label,
                modifier =
                    Modifier
                        .background(
                            color = if (isSelected) Hush.ink else Color.Transparent,
                            shape = RoundedCornerShape(6.dp),
                        ).padding(horizontal = 4.dp),
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
            )
        }
    }
}
