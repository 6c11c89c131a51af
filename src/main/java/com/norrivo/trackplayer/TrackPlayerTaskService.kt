package com.norrivo.trackplayer

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

@Deprecated("Events are delivered in-process by EventBroker; this service is no longer started.")
class TrackPlayerTaskService : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // A null intent or missing extras yields no task config.
        return intent?.extras?.let {
            // Extras become the task data; the task times out after TASK_TIMEOUT_MS and may run in
            // the foreground.
            HeadlessJsTaskConfig(
                EventBroker.TASK_NAME,
                Arguments.fromBundle(it),
                EventBroker.TASK_TIMEOUT_MS,
                true
            )
        }
    }
}
