// Stand-in for Firebase Messaging KTX's com.google.firebase.messaging.ktx.messaging (not served).
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging get() = FirebaseMessaging.getInstance()
