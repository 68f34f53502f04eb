/*
 * Robolectric tests of dispatch: voice messages from recording to acknowledgement, a private call
 * that starts the radio, and an incoming call that the 4-second poll joins once, even after the
 * activity is recreated. dispatch grants the microphone, signs in, and waits until the chosen
 * colleague is shown. advance moves the main looper's clock so the poll ticks.
 */
package services.nedal.connect

import android.Manifest
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DispatchTest : Screens() {
    /** Signs the member in and opens dispatch, once loaded with the first colleague (contact) chosen. */
    private fun dispatch(email: String, contact: String, activity: MainActivity = start()) = activity.apply {
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn(email)
        button(R.string.dispatches).performClick()
        shows(contact)
    }

    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun voiceMessageIsDeliveredAndAcknowledged() {
        // The 64 known bytes overwrite the recording file, so the upload can be compared byte for
        // byte.
        val recorded = ByteArray(64) { it.toByte() }
        val amal = dispatch("amal@nedal.services", "Sami Odeh")
        amal.button(R.string.record).performClick()
        // The recorder creates its file in cacheDir under the connect-voice- prefix.
        amal.cacheDir.listFiles()!!.single { it.name.startsWith("connect-voice-") }.writeBytes(recorded)
        advance(1)
        amal.button(R.string.stop_recording).performClick()
        waitFor { amal.button(R.string.send_voice).takeIf { it.isEnabled } }.performClick()
        amal.shows(amal.getString(R.string.voice_outgoing) + " · " + amal.getString(R.string.voice_message))
        // The portal stores the exact bytes for message d1.
        assertEquals(String(recorded), call(amal.session, "/dispatch/d1/audio"))

        val sami = dispatch("sami@nedal.services", "Amal Haddad")
        sami.shows(R.string.online)
        // Registers media for the exact URL and bearer header the player uses; a 500 ms duration
        // lets playback finish within advance(1).
        val audio = DataSource.toDataSource(sami, Uri.parse("${portal.address}/dispatch/d1/audio"), mapOf("Authorization" to "Bearer ${sami.session}"))
        ShadowMediaPlayer.addMediaInfo(audio, ShadowMediaPlayer.MediaInfo(500, 0))
        sami.button(R.string.play_voice).performClick()
        advance(1)
        sami.shows(R.string.delivered)
        sami.button(R.string.acknowledge).performClick()
        sami.shows(R.string.acknowledged)
        // Four seconds is one poll tick, so the sender's screen refreshes and shows the
        // acknowledgement.
        advance(4)
        amal.shows(amal.getString(R.string.acknowledged) + " · " + amal.getString(R.string.delivered))
    }

    @Test
    fun privateCallStartsTheRadioWithTheCallsToken() {
        val amal = dispatch("amal@nedal.services", "Sami Odeh")
        amal.button(R.string.private_call).performClick()
        val radio = amal.startedRadio()
        amal.shows("Sami Odeh")
        amal.shows(R.string.radio_listening)
        assertEquals("${portal.address}/floor/dispatch-d1", radio.intent.getStringExtra(RadioService.FLOOR_ENDPOINT))
        radio.destroy()
    }

    @Test
    fun incomingOpenCallIsJoinedOnce() {
        // Built through a controller so the test can recreate the activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dispatch("amal@nedal.services", "Sami Odeh", controller.get())
        // After recreate, the retained session has openDispatch set, and the new activity is
        // expected to show dispatch again.
        controller.recreate()
        val amal = controller.get()
        amal.shows("Sami Odeh")
        // The colleague places an open call to m1 through the portal.
        call(token("sami@nedal.services"), "/dispatch", JSONObject().put("kind", "call").put("recipient", "m1").put("priority", false))
        advance(4)
        val joined = waitFor { shadowOf(amal.application).nextStartedService }
        // The session extra is present only when the token answer named a floor.
        assertEquals(amal.session, joined.getStringExtra(RadioService.SESSION))
        // Another tick plus 200 idle loops of 5 ms, about one second, must start nothing more,
        // because joinedCalls keeps the call from being joined again.
        advance(4)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(amal.application).nextStartedService)
            Thread.sleep(5)
        }
    }
}
