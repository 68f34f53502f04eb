/*
 * Stand-in for the LiveKit Android SDK's Room. No media flows: connect only checks its arguments,
 * and then the local participant may publish and turn its microphone on and off. Room events are
 * a flow that anyone holding the room can emit into, as the media server would.
 */
package io.livekit.android.room

import com.twilio.audioswitch.AudioDevice
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.LocalAudioTrackOptions
import kotlinx.coroutines.flow.MutableSharedFlow

class Room {
    class AudioSwitchHandler {
        var preferredDeviceList: List<Class<out AudioDevice>> = emptyList()
    }

    class Events {
        val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 16)
    }

    class Permissions(val canPublish: Boolean)

    inner class LocalParticipant {
        var permissions: Permissions? = null
        var microphoneEnabled = false
            private set

        suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
            if (!connected) return false
            microphoneEnabled = enabled
            return true
        }
    }

    var audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()
    val events = Events()
    val localParticipant = LocalParticipant()
    private var connected = false

    /** No microphone is captured here, so the options change nothing. */
    fun setAudioTrackCaptureDefaults(options: LocalAudioTrackOptions) = Unit

    suspend fun connect(url: String, token: String) {
        require(url.isNotBlank() && token.isNotBlank()) { "url and token are required" }
        connected = true
        localParticipant.permissions = Permissions(canPublish = true)
    }

    fun disconnect() {
        if (!connected) return
        connected = false
        localParticipant.permissions = null
        events.events.tryEmit(RoomEvent.Disconnected())
    }

    fun release() = Unit
}
