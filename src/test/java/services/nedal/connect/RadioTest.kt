/*
 * Robolectric tests of the push-to-talk radio. The lazy activity signs in with the microphone
 * granted, and join opens the Operations channel and waits for the listening state. ptt sends
 * touch events to the PTT button, and floor reads the current speaker from the portal. The tests
 * cover transmitting and leaving, the notification's leave action, a busy floor, a missing
 * permission, and room reconnects and failures.
 */
package services.nedal.connect

import android.Manifest
import android.os.Looper
import android.view.MotionEvent
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioTest : Screens() {
    /**
     * Lazy, so each test signs in on first use only.
     */
    private val activity by lazy {
        start().apply {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            signIn("amal@nedal.services")
        }
    }

    /** Joins the Operations channel and waits for the radio screen. */
    private fun join() = activity.run {
        button("Operations").performClick()
        startedRadio().also {
            shows("Operations")
            shows(R.string.radio_listening)
        }
    }

    /**
     * Only the action matters; the event is placed at 0,0 with time 0.
     */
    private fun ptt(action: Int) =
        activity.button(R.string.ptt).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    /**
     * speaker is empty while the floor is free.
     */
    private fun floor(): String = JSONObject(call(activity.session, "/floor/channel-ops")).getString("speaker")

    @Test
    fun pressTransmitsAndLeaveReturnsToChannels() {
        val radio = join()
        ptt(MotionEvent.ACTION_DOWN)
        activity.shows(R.string.radio_transmitting)
        assertEquals("Amal Haddad", floor())
        ptt(MotionEvent.ACTION_UP)
        activity.shows(R.string.radio_listening)
        assertEquals("", floor())
        activity.button(R.string.leave).performClick()
        // Leave stops RadioService. Destroying it then reaches IDLE, which brings back the channel
        // list, where the Yard button is found.
        assertTrue(shadowOf(activity.application).nextStoppedService.component!!.className.endsWith("RadioService"))
        radio.destroy()
        activity.button("Yard")
        assertEquals(RadioState.IDLE, RadioService.state.value)
    }

    @Test
    fun notificationLeaveStopsTheService() {
        val radio = join()
        // The notification has a single action, leave, and its saved intent is delivered to the
        // service as a start command.
        val leave = shadowOf(radio.get()).lastForegroundNotification.actions.single().actionIntent
        radio.withIntent(shadowOf(leave).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(radio.get()).isStoppedBySelf)
        radio.destroy()
        activity.button("Yard")
    }

    @Test
    fun anotherSpeakerIsShownAndMakesAPressBusy() {
        val radio = join()
        val sami = token("sami@nedal.services")
        // The colleague claims the floor straight from the portal; three idle seconds let the new
        // speaker reach the activity.
        assertEquals("granted", JSONObject(call(sami, "/floor/channel-ops/claim", JSONObject())).getString("status"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        activity.shows(R.string.radio_floor_holder, "Sami Odeh")
        ptt(MotionEvent.ACTION_DOWN)
        activity.shows(R.string.radio_busy)
        ptt(MotionEvent.ACTION_UP)
        activity.shows(R.string.radio_listening)
        radio.destroy()
    }

    @Test
    fun joinWithoutMicrophoneAsksForItFirst() {
        // This activity never gets the microphone permission, so joining must request it and start
        // no service.
        val denied = start()
        denied.signIn("sami@nedal.services")
        denied.button("Operations").performClick()
        waitFor { shadowOf(denied).lastRequestedPermission }
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(denied).lastRequestedPermission.requestedPermissions.single())
        assertNull(shadowOf(denied.application).nextStartedService)
    }

    @Test
    fun roomEventsReconnectAndFail() {
        val radio = join()
        // Reflection reads the service's private room so the test can emit room events into it.
        val room = RadioService::class.java.getDeclaredField("room").apply { isAccessible = true }.get(radio.get()) as Room
        room.events.events.tryEmit(RoomEvent.Reconnecting())
        activity.shows(R.string.radio_reconnecting)
        room.events.events.tryEmit(RoomEvent.Reconnected())
        activity.shows(R.string.radio_listening)
        room.events.events.tryEmit(RoomEvent.Disconnected())
        // The disconnect reaches FAILED asynchronously, so the test waits for it.
        waitFor { RadioService.state.value.takeIf { it == RadioState.FAILED } }
        radio.destroy()
    }
}
