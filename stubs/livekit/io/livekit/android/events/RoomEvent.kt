/*
 * Stand-in for the LiveKit Android SDK's room events: the three that RadioService tells apart.
 */
package io.livekit.android.events

sealed class RoomEvent {
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class Disconnected : RoomEvent()
}
