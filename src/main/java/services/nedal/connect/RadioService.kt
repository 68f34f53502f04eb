/*
 * Runs a foreground push-to-talk session: it joins a LiveKit room and, when a floor endpoint is
 * supplied, asks a FloorApi for the right to speak before it turns the microphone on. The UI reads
 * status from the companion's state, speaker and channelName flows. Button presses go through
 * press() and sendCommand into a conflated channel, and a single coroutine drains that channel.
 * onStartCommand must create the room before any command has an effect. Room events, a
 * speaker-polling loop, fail() and onDestroy all write the same shared flows.
 */
package services.nedal.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.twilio.audioswitch.AudioDevice

import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class RadioService : Service() {
    /**
     * With SupervisorJob, one failing child coroutine does not cancel the others. Main.immediate
     * runs every coroutine here on the main thread, so the mutable fields are only touched from
     * that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * CONFLATED keeps only the newest value. For example, if a press and then a release arrive
     * while a claim is suspended, only the release (false) is read next.
     */
    private val commands = Channel<Boolean>(Channel.CONFLATED)
    private var room: Room? = null
    private var floor: FloorApi? = null
    /**
     * Holds the lease from the last granted claim. While it is non-null, releaseFloor owes the
     * server a release.
     */
    private var lease: String? = null
    private var leaseTimeout: Job? = null
    /**
     * Updated as soon as press() is called, before the channel is read, so a slow claim can check
     * whether the button is still held.
     */
    private var pressed = false

    override fun onCreate() {
        super.onCreate()
        // Set here and cleared in onDestroy, so press() does nothing unless a service instance
        // exists.
        sendCommand = { value ->
            pressed = value
            commands.trySend(value)
        }

        scope.launch {
            for (value in commands) {
                // Commands that arrive before onStartCommand assigns a room are dropped, not
                // queued.
                val activeRoom = room ?: continue
                val current = state.value
                // A press is handled only from LISTENING, BUSY or UNAVAILABLE. A press during
                // CONNECTING, RECONNECTING or TRANSMITTING is ignored.
                if (value && current !in setOf(
                        RadioState.LISTENING,
                        RadioState.BUSY,
                        RadioState.UNAVAILABLE,
                    )
                ) continue
                // A release is handled only from TRANSMITTING, BUSY or UNAVAILABLE. Releasing from
                // BUSY simply clears the speaker and returns to LISTENING.
                if (!value && current !in setOf(
                        RadioState.TRANSMITTING,
                        RadioState.BUSY,
                        RadioState.UNAVAILABLE,
                    )
                ) continue
                try {
                    if (value) {
                        // With no FloorApi the result is null, so lease stays null and the publish
                        // wait below is skipped.
                        val result = floor?.claim()
                        // The floor was refused. The current holder is shown as speaker and the
                        // microphone stays off.
                        if (result != null && result.optString("status") != "granted") {
                            mutableSpeaker.value = result.optString("speaker")
                            mutableState.value = if (result.optString("status") == "busy") {
                                RadioState.BUSY
                            } else {
                                RadioState.UNAVAILABLE
                            }
                            continue
                        }
                        lease = result?.getString("lease")
                        // The button was released while the claim was suspended, so the floor is
                        // given back at once. RECONNECTING is left untouched so the reconnect
                        // handler decides the state.
                        if (!pressed) {
                            releaseFloor()
                            if (state.value != RadioState.RECONNECTING) {
                                mutableState.value = RadioState.LISTENING
                            }
                            continue
                        }
                        // With a lease, wait until the server lets this participant publish.
                        val grantReady = lease == null || withTimeoutOrNull(1500) {
                            while (
                                pressed &&
                                activeRoom.localParticipant.permissions?.canPublish != true
                            ) {
                                delay(25)
                            }
                            pressed && activeRoom.localParticipant.permissions?.canPublish == true
                        } == true
                        // If the grant failed, the state becomes UNAVAILABLE while the button is
                        // held, or LISTENING once it has been released.
                        if (!grantReady) {
                            releaseFloor()
                            if (state.value != RadioState.RECONNECTING) {
                                mutableState.value = if (pressed) {
                                    RadioState.UNAVAILABLE
                                } else {
                                    RadioState.LISTENING
                                }
                            }
                            continue
                        }
                        // check throws when enabling returns false. The generic handler below then
                        // releases the floor and fails the service.
                        check(activeRoom.localParticipant.setMicrophoneEnabled(true))
                        // A reconnect may begin while enabling suspends. The floor is released
                        // here, and the Reconnected handler turns the microphone off later.
                        if (state.value == RadioState.RECONNECTING) {
                            releaseFloor()
                            continue
                        }
                        mutableState.value = RadioState.TRANSMITTING
                        if (lease != null) {
                            // Let go of the floor automatically after the lease period.
                            leaseTimeout = scope.launch {
                                delay(25_000)
                                pressed = false
                                commands.trySend(false)
                            }
                        }
                    } else {
                        // The microphone is only ever enabled in TRANSMITTING, so it only needs
                        // disabling from there.
                        if (current == RadioState.TRANSMITTING) {
                            check(activeRoom.localParticipant.setMicrophoneEnabled(false))
                        }
                        releaseFloor()
                        mutableSpeaker.value = ""
                        mutableState.value = RadioState.LISTENING
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // Wrapped so that a failing release cannot stop fail() from running.
                    runCatching { releaseFloor() }
                    fail()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the notification's leave button.
        if (intent?.action == STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A later start while a room exists is ignored, so each instance holds one session.
        if (room != null) return START_NOT_STICKY
        try {
            startForeground(1, notification())
            // A missing intent or required extra throws here. The outer catch turns that into
            // fail().
            val params = requireNotNull(intent)
            val url = requireNotNull(params.getStringExtra(ENDPOINT))
            val token = requireNotNull(params.getStringExtra(TOKEN))
            // The floor API is created only when FLOOR_ENDPOINT is present, and in that case
            // SESSION is required.
            params.getStringExtra(FLOOR_ENDPOINT)?.let {
                floor = FloorApi(it, requireNotNull(params.getStringExtra(SESSION)))
            }
            mutableChannel.value = params.getStringExtra(CHANNEL_NAME).orEmpty()
            val created = LiveKit.create(applicationContext)
            created.audioSwitchHandler?.preferredDeviceList = listOf(
                AudioDevice.Speakerphone::class.java,
                AudioDevice.Earpiece::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.BluetoothHeadset::class.java,
            )
            created.setAudioTrackCaptureDefaults(
                LocalAudioTrackOptions(
                    noiseSuppression = true,
                    echoCancellation = true,
                    autoGainControl = true,
                ),
            )
            // The room is assigned before connecting, but the CONNECTING state still blocks
            // presses until connect succeeds.
            room = created
            mutableState.value = RadioState.CONNECTING
            scope.launch {
                // The collector is started before connect so it sees reconnect and disconnect
                // events from the first moment.
                created.events.events.collect { event ->
                    when (event) {
                        is RoomEvent.Reconnecting -> {
                            // Clearing pressed makes any in-flight claim or publish wait give up.
                            pressed = false
                            mutableSpeaker.value = ""
                            mutableState.value = RadioState.RECONNECTING
                        }
                        is RoomEvent.Reconnected -> try {
                            // Unlike the command loop, the return value is not checked here.
                            created.localParticipant.setMicrophoneEnabled(false)
                            releaseFloor()
                            mutableState.value = RadioState.LISTENING
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            fail()
                        }
                        is RoomEvent.Disconnected -> fail()
                        else -> Unit
                    }
                }
            }
            scope.launch {
                try {
                    created.connect(url, token)
                    mutableState.value = RadioState.LISTENING
                    // Polls every 3 s until the scope is cancelled. The speaker is updated only in
                    // LISTENING, so a holder shown after a refused claim is not overwritten. A
                    // failed poll clears the speaker.
                    floor?.let { api ->
                        scope.launch {
                            while (true) {
                                try {
                                    if (state.value == RadioState.LISTENING) {
                                        mutableSpeaker.value = api.state().optString("speaker")
                                    }
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    mutableSpeaker.value = ""
                                }
                                delay(3_000)
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    fail()
                }
            }
        } catch (_: Exception) {
            fail()
        }
        return START_NOT_STICKY
    }

    /**
     * The lease timer is cancelled first. The lease is cleared before the network call, so a
     * failing release is never retried with the same lease.
     */
    private suspend fun releaseFloor() {
        leaseTimeout?.cancel()
        leaseTimeout = null
        val activeLease = lease ?: return
        lease = null
        floor?.release(activeLease)
    }

    private fun notification(): Notification {
        val localContext = AppLanguage.localized(this)
        // Creating an existing channel again only updates it, so calling this on every start is
        // harmless.
        val channel = NotificationChannel(
            CHANNEL,
            localContext.getString(R.string.channels),
            NotificationManager.IMPORTANCE_LOW,
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val open = PendingIntent.getActivity(
            this,
            1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // It uses a request code different from open's so the two PendingIntents stay distinct.
        val stop = PendingIntent.getService(
            this,
            2,
            Intent(this, RadioService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, channel.id)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("CONNECT")
            .setContentText(localContext.getString(R.string.channels))
            .setContentIntent(open)
            .addAction(
                Notification.Action.Builder(
                    null,
                    localContext.getString(R.string.leave),
                    stop,
                ).build(),
            )
            .setOngoing(true)
            .build()
    }

    /**
     * FAILED is set before stopSelf, and onDestroy keeps FAILED instead of overwriting it with
     * IDLE.
     */
    private fun fail() {
        mutableState.value = RadioState.FAILED
        stopSelf()
    }

    override fun onDestroy() {
        sendCommand = null
        // A lease still held is given back on a scope of its own, since this one is cancelled next.
        lease?.let { held ->
            CoroutineScope(Dispatchers.IO).launch { runCatching { floor?.release(held) } }
        }
        // Cancelling first stops the event collector before disconnect() can emit Disconnected.
        scope.cancel()
        room?.disconnect()
        room?.release()
        mutableSpeaker.value = ""
        mutableChannel.value = ""
        if (state.value != RadioState.FAILED) mutableState.value = RadioState.IDLE
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ENDPOINT = "voiceEndpoint"
        const val TOKEN = "voiceToken"
        const val CHANNEL_NAME = "channelName"
        const val FLOOR_ENDPOINT = "floorEndpoint"
        const val SESSION = "sessionBearer"
        private const val STOP = "services.nedal.connect.STOP"
        private const val CHANNEL = "connect_radio"
        /**
         * These flows live in the companion, so they outlive each service instance and show IDLE
         * or FAILED after it stops.
         */
        private val mutableState = MutableStateFlow(RadioState.IDLE)
        val state = mutableState.asStateFlow()
        private var sendCommand: ((Boolean) -> Unit)? = null

        private val mutableSpeaker = MutableStateFlow("")
        val speaker = mutableSpeaker.asStateFlow()
        private val mutableChannel = MutableStateFlow("")
        val channelName = mutableChannel.asStateFlow()

        /**
         * This does nothing while no service instance has set sendCommand.
         */
        fun press(enabled: Boolean) {
            sendCommand?.invoke(enabled)
        }
    }
}
