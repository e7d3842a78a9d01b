/*
 * Supplies a stable user id: the value saved in preferences, or on first read a newly derived one,
 * which is then persisted.
 */
package ru.dorvatra.rhythmerr.tracking

import android.util.Log
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID
import ru.dorvatra.rhythmerr.persistence.Preferences

class UserIdentification(val preferences: Preferences) {
    val userId by lazy {
        var userId = preferences.userId
        if (userId.isEmpty()) {
            try {
                // Prefer the MAC address of the WLAN interface, otherwise a random UUID
                val ni = Collections.list(NetworkInterface.getNetworkInterfaces())
                    .filter { it.hardwareAddress != null }
                    .firstOrNull { it.name.lowercase().contains("wlan") }
                // Each byte is masked to 0..255 and printed as unpadded lowercase hex, so bytes
                // 0x02 and 0xAB give "2:ab".
                val mac = ni?.hardwareAddress?.joinToString(":") { value -> "%x".format(value.toInt() and 0xFF) }
                // That fixed address string is handled like a missing interface, falling back to a
                // random UUID.
                userId = (if (mac == "2:0:0:0:0:0") null else mac) ?: UUID.randomUUID().toString()
            } catch (e: Throwable) {
                Log.e("EventTracker", "Unable to get MAC address", e)
                userId = UUID.randomUUID().toString()
            }
            // Saving the id makes later instances reuse it instead of deriving a new one.
            preferences.userId = userId
        }
        userId
    }
}
