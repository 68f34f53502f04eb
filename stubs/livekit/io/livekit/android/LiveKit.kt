/*
 * Stand-in for the LiveKit Android SDK, which needs native WebRTC and a media server that can't
 * run here: only the members that RadioService calls.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
