// Stand-in for Firebase Cloud Messaging (not served by Maven Central, and it needs Google's servers):
// getInstance().token answers a Task of a token made on this device, once per process.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val deviceToken = "perangkat-" + UUID.randomUUID()

    /**
     * Already complete, unlike the library's asynchronous task.
     */
    val token: Task<String>
        get() = Tasks.forResult(deviceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
