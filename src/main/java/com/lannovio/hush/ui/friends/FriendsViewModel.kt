package com.lannovio.hush.ui.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannovio.hush.data.FriendRepository
import com.lannovio.hush.data.extractInviteCode
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The friend list and requests, and the add / respond / remove actions with their messages. */
class FriendsViewModel(private val repo: FriendRepository) : ViewModel() {

    private val _state = MutableStateFlow(FriendsState())
    val state: StateFlow<FriendsState> = _state.asStateFlow()

    private val _messages = Channel<String>(Channel.BUFFERED)
    /** One-off messages for a snackbar. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    fun refresh() {
        viewModelScope.launch {
            runCatching { repo.myFriends() }
                .onSuccess { list -> _state.update { it.copy(entries = list, loading = false, loadError = false) } }
                .onFailure { _state.update { it.copy(loading = false, loadError = true) } }
        }
    }

    /** Adds by a code typed, pasted or scanned; text with no code in it is refused here. */
    fun add(input: String) {
        val code = extractInviteCode(input)
        if (code == null) {
            _messages.trySend("That isn't a Hush code. Codes look like HUSH-AB12.")
            return
        }
        act { _messages.send(repo.addByCode(code).message) }
    }

    fun respond(friendshipId: Long, accept: Boolean) = act { repo.respond(friendshipId, accept) }

    fun remove(friendshipId: Long) = act { repo.remove(friendshipId) }

    /** Runs one action at a time, then reloads the list. */
    private fun act(action: suspend () -> Unit) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            runCatching { action() }
                .onFailure { _messages.send("Couldn't reach Hush. Check your internet and try again.") }
            _state.update { it.copy(busy = false) }
            refresh()
        }
    }
}
