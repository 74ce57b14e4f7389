package com.lannovio.hush

import android.app.Application
import android.content.Context
import com.lannovio.hush.data.AppContainer
import com.lannovio.hush.sync.SyncWorker

class HushApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any activity is created, because MainActivity reads it in its own onCreate.
        container = AppContainer(this)
        SyncWorker.schedule(this)
    }
}
