/*
 * Keeps fixed composable lambdas for the home screen as values created once on the object, so each
 * caller gets the same instance rather than a new lambda. Two are icon slots, and two take a
 * LazyItemScope receiver so they can be passed directly as lazy list item content.
 */
package com.lannovio.hush.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lannovio.hush.R
import com.lannovio.hush.ui.theme.Hush

internal object ComposableSingletons {
  /**
   * Uses the Material Add vector, so it needs no app drawable.
   */
  internal val AddFriendIcon: @Composable () -> Unit = @Composable {
    Icon(imageVector = Icons.Filled.Add, contentDescription = "Add a friend")
  }

  /**
   * The drawable comes from app resources and is sized to 28 dp.
   */
  internal val CameraIcon: @Composable () -> Unit = @Composable {
    Icon(
      painter = painterResource(id = R.drawable.ic_camera),
      contentDescription = "Take a snap",
      modifier = Modifier.size(28.dp),
    )
  }

  internal val ListEndSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(96.dp))
  }

  internal val FriendsHeading: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "FRIENDS",
      style = MaterialTheme.typography.labelMedium,
      color = Hush.muted,
    )
  }
}
