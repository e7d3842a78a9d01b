/*
 * Stores one Java-serialized object per CacheEntry, in a file named after the entry inside the
 * app's files directory. put overwrites that file and get reads it back. Both report any exception
 * to the EventTracker instead of throwing, and get then returns null, which also happens when
 * nothing has been stored yet.
 */
package ru.dorvatra.rhythmerr.persistence

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import ru.dorvatra.rhythmerr.Application
import ru.dorvatra.rhythmerr.tracking.EventTracker

class Cache : KoinComponent {

  /**
   * Looked up from Koin on every access, not once.
   */
  private val tracker: EventTracker
    get() = get<EventTracker>()

  enum class CacheEntry {
    PRACTICE_SESSION
  }

  fun <T: Serializable> put(cacheEntry: CacheEntry, serializable: T) {
    try {
      val file = getFile(cacheEntry)
      val objectOutputStream = ObjectOutputStream(FileOutputStream(file))
      objectOutputStream.use { it.writeObject(serializable) }
    } catch (e: Exception) {
      tracker.trackException(e)
    }
  }

  /**
   * For example, PRACTICE_SESSION maps to a file named PRACTICE_SESSION.
   */
  private fun getFile(cacheEntry: CacheEntry) =
    File(Application.context.filesDir, cacheEntry.name)

  fun <T: Serializable> get(cacheEntry: CacheEntry): T? {
    try {
      val file = getFile(cacheEntry)
      FileInputStream(file).use { fileInputStream ->
        val objectInputStream = ObjectInputStream(fileInputStream)
        objectInputStream.use {
          // The cast to T is unchecked, so a stored object of another type fails where the caller
          // uses it, not here.
          return it.readObject() as T
        }
      }
    } catch (e: Exception) {
      tracker.trackException(e)
      return null
    }
  }
}
