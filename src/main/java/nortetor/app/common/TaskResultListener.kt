package nortetor.app.common

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.jvm.internal.Ref

/**
 * Stores the task result in the shared ref. Nothing is written when the task failed.
 */
class TaskResultListener(private val resultRef: Ref.ObjectRef<Any?>) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        if (task.isSuccessful) {
            resultRef.element = task.result!!
        }
    }
}
