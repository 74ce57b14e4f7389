package com.lannovio.hush.ui.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lannovio.hush.data.AppRelease
import com.lannovio.hush.data.UpdateRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * [release] is a newer build than the installed one that the user hasn't dismissed, or has asked
 * for again; [upToDate] says a check found none newer.
 */
data class UpdateState(
    val release: AppRelease? = null,
    val upToDate: Boolean = false,
    val downloading: Boolean = false,
    val error: String? = null,
)

class UpdateViewModel(private val repo: UpdateRepository) : ViewModel() {

    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private var dismissedCode: Int? = null
    private var checking: Job? = null

    /** [asked]: the user asked for this check, so a release dismissed with "Not now" is offered again. */
    fun check(asked: Boolean = false) {
        // A check still waiting for its answer is dropped: landing after this one, it would undo it.
        checking?.cancel()
        checking = viewModelScope.launch {
            runCatching { repo.latest() }.onSuccess { latest ->
                val newer = latest?.takeIf { it.versionCode > repo.installedVersionCode }
                val offered = newer?.takeIf { asked || it.versionCode != dismissedCode }
                _state.update { it.copy(release = offered, upToDate = newer == null) }
            }
        }
    }

    fun dismiss() {
        dismissedCode = _state.value.release?.versionCode
        _state.update { it.copy(release = null, error = null) }
    }

    fun download(release: AppRelease) {
        if (_state.value.downloading) return
        _state.update { it.copy(downloading = true, error = null) }
        viewModelScope.launch {
            runCatching { repo.install(repo.download(release)) }
                .onFailure { _state.update { it.copy(error = "Couldn't download the update. Try again.") } }
            _state.update { it.copy(downloading = false) }
        }
    }
}
