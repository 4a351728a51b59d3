// Stand-in for Firebase's com.google.firebase.ktx.Firebase (not served): the receiver of the
// Firebase KTX extension properties.
package com.google.firebase.ktx

object Firebase
