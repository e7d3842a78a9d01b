// Stand-in for Firebase's FirebaseApp (com.google.firebase): there is no Firebase project or
// server, so initialising only makes the one local app instance.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private var instance: FirebaseApp? = null

        @Synchronized
        fun initializeApp(context: Context): FirebaseApp = instance ?: FirebaseApp().also { instance = it }
    }
}
