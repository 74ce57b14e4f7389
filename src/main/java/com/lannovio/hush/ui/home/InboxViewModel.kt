/*
 * Keeps a user's received snaps and the status of snaps they sent up to date on screen. Received
 * snaps come straight from the repository's store, while sent status is loaded by refresh into a
 * map held here. On creation it opens a realtime channel whose insert and update events each call
 * refresh, so data is re-read from the server rather than taken from the event payload. The
 * channel is kept so onCleared can remove it.
 */
package com.lannovio.hush.ui.home

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannovio.hush.data.InboxRepository
import com.lannovio.hush.data.LocalSnap
import com.lannovio.hush.data.SentStatus
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class InboxViewModel(
    private val supabase: SupabaseClient,
    private val inbox: InboxRepository,
    private val myId: String,
) : ViewModel() {

    val received: StateFlow<List<LocalSnap>> = inbox.store.snaps

    /**
     * Keyed by receiver, so if two statuses share a receiver, associateBy keeps the later one.
     */
    private val _sent = MutableStateFlow<Map<String, SentStatus>>(emptyMap())
    val sent: StateFlow<Map<String, SentStatus>> = _sent.asStateFlow()

    // Set as soon as the realtime channel is made, so onCleared releases it even when subscribing
    // fails or is still under way.
    private var channel: RealtimeChannel? = null

    init {
        listenLive()
    }

    /**
     * Each call starts its own coroutine, so a burst of realtime events runs that many overlapping
     * refreshes.
     */
    fun refresh() {
        viewModelScope.launch {
            // Sync and status are caught separately, so a failed sync still lets the status load
            // run.
            runCatching { inbox.sync() }.onFailure { Log.w(TAG, "sync failed", it) }
            runCatching { inbox.sentStatus() }
                .onSuccess { status -> _sent.value = status.associateBy { it.receiver } }
                .onFailure { Log.w(TAG, "sent status failed", it) }
        }
    }

    private fun listenLive() {
        viewModelScope.launch {
            try {
                // The name carries myId, giving each user a separate channel.
                val ch = supabase.realtime.channel("inbox-$myId")
                channel = ch

                // A new snap for us arrives instantly.
                ch.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
                    table = "snaps"
                    filter("receiver", FilterOperator.EQ, myId)
                }.onEach { refresh() }.launchIn(viewModelScope)

                // Updates to snaps we sent refresh their status.
                ch.postgresChangeFlow<PostgresAction.Update>(schema = "public") {
                    table = "snaps"
                    filter("sender", FilterOperator.EQ, myId)
                }.onEach { refresh() }.launchIn(viewModelScope)

                // Both listeners are attached before subscribe, so they exist when the channel
                // joins.
                ch.subscribe()
            } catch (t: Throwable) {
                // Any failure here is only logged and never retried, leaving refresh as the only
                // way to update.
                Log.w(TAG, "realtime unavailable", t)
            }
        }
    }

    override fun onCleared() {
        val ch = channel ?: return
        // A separate IO scope is used because viewModelScope is already cancelled when onCleared
        // runs.
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { supabase.realtime.removeChannel(ch) }
        }
    }

    companion object {
        private const val TAG = "HushInboxVm"
    }
}
