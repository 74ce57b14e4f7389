/*
 * Turns the update view model's download call into a callback that takes a release.
 */
package com.lannovio.hush.ui.home

import com.lannovio.hush.data.AppRelease
import com.lannovio.hush.ui.update.UpdateViewModel

internal class HomeScreenDownloadRef(private val viewModel: UpdateViewModel) : (AppRelease) -> Unit {
    override fun invoke(release: AppRelease) {
        viewModel.download(release)
    }
}
