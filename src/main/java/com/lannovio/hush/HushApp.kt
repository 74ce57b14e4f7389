package com.lannovio.hush

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.lannovio.hush.data.AppContainer
import com.lannovio.hush.sync.SyncWorker

// A Configuration.Provider, so WorkManager also starts where the start-up provider doesn't run.
class HushApp : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any activity is created, because MainActivity reads it in its own onCreate.
        container = AppContainer(this)
        SyncWorker.schedule(this)
    }

    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
