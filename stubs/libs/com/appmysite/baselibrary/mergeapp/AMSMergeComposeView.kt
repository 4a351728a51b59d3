// Stand-in for the maker's base library com.appmysite.baselibrary.mergeapp.AMSMergeComposeView (not
// served): only the map-task completion the app forwards to it.
package com.appmysite.baselibrary.mergeapp

import androidx.compose.runtime.MutableState
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref

class AMSMergeComposeView {
    companion object {
        /**
         * Stores the task's result in [result] (null on failure) and in [resultState], ends the
         * loading state and puts the failure message, if any, in [errorState]. [cameraState] is the
         * map's camera, left where it is.
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        fun onMapTaskComplete(
            result: Ref.ObjectRef<*>,
            cameraState: Any?,
            resultState: MutableState<*>,
            loadingState: MutableState<*>,
            errorState: MutableState<*>,
            task: Task<Any>,
        ) {
            val value = if (task.isSuccessful) task.result else null
            (result as Ref.ObjectRef<Any?>).element = value
            (resultState as MutableState<Any?>).value = value
            (loadingState as MutableState<Any?>).value = false
            (errorState as MutableState<Any?>).value = task.exception?.message
        }
    }
}
