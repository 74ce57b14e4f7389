/*
 * Lists each widget disguise with the number of its widgets currently on the home screen, and lets
 * the user add more or open per-widget settings. For each Disguise entry, the screen asks
 * AppWidgetManager for the ids bound to that entry's provider class. Each id gets a button that
 * opens WidgetConfigActivity for that one widget. A counter that is bumped on every resume keys
 * those lookups, so returning from the home screen triggers a fresh query. When the launcher can't
 * pin widgets, the add buttons are hidden and manual instructions appear at the end instead.
 */
package com.lannovio.hush.ui.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lannovio.hush.ui.theme.Hush
import com.lannovio.hush.widget.Disguise
import com.lannovio.hush.widget.WidgetConfigActivity

/**
 * The widget manager. Lists every widget disguise with how many of it are on
 * the home screen, and lets the user pin new ones or open their settings.
 */
@Composable
fun WidgetsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the manager is fetched once per composition lifetime rather than on every
    // recomposition.
    val appWidgetManager = remember { AppWidgetManager.getInstance(context) }

    // Bound widget count is re-read whenever we resume — widgets get added on
    // the home screen, so composition alone would show stale data.
    var refresh by remember { mutableIntStateOf(0) }
    // With a Unit key, the block runs on every ON_RESUME, including the first one. The first
    // resume moves refresh from 0 to 1, which re-runs each id lookup once right after the initial
    // composition. The empty onPauseOrDispose is required by the effect's API, and there is
    // nothing to undo here.
    LifecycleResumeEffect(Unit) {
        refresh++
        onPauseOrDispose { }
    }

    // Read only once. If launcher support changes while this screen stays composed, the choice
    // between buttons and fallback text will not follow it.
    val pinSupported = remember { appWidgetManager.isRequestPinAppWidgetSupported }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Hush.background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        IconButton(
            onClick = onBack,
            colors = IconButtonDefaults.iconButtonColors(containerColor = Hush.raised),
        ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }

        Text("Widgets", style = MaterialTheme.typography.headlineLarge)

        Text(
            "Each one looks like an ordinary widget. Tap it quickly (3 times by default) " +
                "to see the latest snap. Hold it on your home screen and drag the edges " +
                "to make it square or wide.",
            color = Hush.muted,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Cards appear in the enum's declaration order, one per entry, even for disguises with no
        // widgets placed.
        Disguise.entries.forEach { disguise ->
            // Re-read on resume so newly placed widgets show up.
            val ids = remember(refresh) {
                // Only widgets bound to this provider component are counted. An empty result leads
                // to the "Not on your home screen" text and no settings buttons.
                appWidgetManager
                    .getAppWidgetIds(ComponentName(context, disguise.providerClass))
                    .toList()
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Hush.surface, RoundedCornerShape(20.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(disguise.label, style = MaterialTheme.typography.titleMedium)
                        Text(
                            text = if (ids.isEmpty()) "Not on your home screen"
                            else "${ids.size} on your home screen",
                            color = Hush.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    if (pinSupported) {
                        // Passing null extras and a null callback means the launcher handles the
                        // confirmation on its own. This screen is never told whether the widget
                        // was placed, so the count changes only when refresh is bumped on a later
                        // resume.
                        Button(
                            onClick = {
                                appWidgetManager.requestPinAppWidget(
                                    ComponentName(context, disguise.providerClass), null, null,
                                )
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Hush.yellow,
                                contentColor = Hush.ink,
                            ),
                        ) { Text("+ Add to home screen") }
                    }
                }

                // Buttons are numbered by position in the returned list, not by widget id. For
                // example, ids [41, 57] give "Settings · <label> 1" for 41 and "Settings · <label>
                // 2" for 57.
                ids.forEachIndexed { index, id ->
                    Button(
                        onClick = {
                            context.startActivity(
                                Intent(context, WidgetConfigActivity::class.java)
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id),
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.White,
                            contentColor = Hush.ink,
                        ),
                    ) {
                        // A lone widget gets a plain "Settings" label, because there is nothing to
                        // tell apart.
                        Text(
                            if (ids.size == 1) "Settings"
                            else "Settings · ${disguise.label} ${index + 1}",
                        )
                    }
                }
            }
        }

        // Shown only when pinning is unsupported, because in that case no add buttons were drawn
        // above.
        if (!pinSupported) {
            Text(
                "To add one: hold an empty spot on your home screen, tap Widgets, and " +
                    "find Hush.",
                color = Hush.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
