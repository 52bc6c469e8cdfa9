package storage

import coroutine.Continuation

import transforms.UpdateTransform

/** Holds the current data and replaces it through transforms. */
class DataUpdater(initialData: Any? = null) {
    var data: Any? = initialData
        private set

    @Synchronized
    fun updateData(transform: UpdateTransform, continuation: Continuation): Any? {
        data = transform.apply(data, continuation)
        return data
    }
}
