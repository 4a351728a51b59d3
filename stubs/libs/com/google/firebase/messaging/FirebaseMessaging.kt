// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessaging (not served): no
// push service is reached; topic subscriptions are only recorded.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    /** Topics subscribed to in this process. */
    val topics = mutableSetOf<String>()

    /**
     * Succeeds at once, unlike the real call, which goes over the network.
     */
    fun subscribeToTopic(topic: String): Task<Void?> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
