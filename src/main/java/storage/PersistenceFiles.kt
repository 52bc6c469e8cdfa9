package storage

import android.content.Context

import com.google.firebase.firestore.FirebaseFirestoreException

import java.io.File

/** The files a database keeps on the device between runs. */
object PersistenceFiles {
    private val SUFFIXES = listOf("", "-journal", "-wal", "-shm")

    /**
     * Deletes the persistence files of that database, and throws FirebaseFirestoreException when
     * one stays.
     */
    @JvmStatic
    fun clear(context: Context, databaseId: String, persistenceKey: String) {
        val path = context.getDatabasePath("persistence.$persistenceKey.$databaseId").path
        for (suffix in SUFFIXES) {
            val file = File(path + suffix)
            if (file.exists() && !file.delete()) {
                throw FirebaseFirestoreException("Failed to clear persistence file " + file.name)
            }
        }
    }
}
