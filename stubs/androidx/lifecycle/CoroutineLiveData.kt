// Stands in for the liveData builder of androidx.lifecycle:lifecycle-livedata-ktx, which no
// registry reached here serves: the block runs once, on the main dispatcher, when the LiveData
// first gets an active observer, and each emit sets the value seen by the observers.
package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface LiveDataScope<T> {
    suspend fun emit(value: T)
}

fun <T> liveData(block: suspend LiveDataScope<T>.() -> Unit): LiveData<T> =
    object : MutableLiveData<T>(), LiveDataScope<T> {
        private var started = false

        override fun onActive() {
            super.onActive()
            if (started) return
            started = true
            CoroutineScope(Dispatchers.Main.immediate).launch { block() }
        }

        override suspend fun emit(value: T) = withContext(Dispatchers.Main.immediate) { setValue(value) }
    }
