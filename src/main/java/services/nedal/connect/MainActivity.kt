/*
 * The app's one activity. Its screens are built in code below a status line that stays on top:
 * sign-in, channels, the radio, dispatch and priority alerts. Portal calls go through request on
 * the activity's main scope, and runRequest turns their failures into status messages. The radio
 * itself runs in RadioService, whose state and speaker flows are collected here.
 */
package services.nedal.connect

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.IOException

import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * The key is sent as "audience" in the preview and send bodies. chooseAudience lists the
     * entries in declaration order, so a list index maps to the ordinal.
     */
    enum class AlertAudience(private val key: String, val label: Int) {
        COMPANY("company", R.string.alert_company),
        BRANCH("branch", R.string.alert_branch),
        DEPARTMENT("department", R.string.alert_department);

        fun body(): JSONObject = JSONObject().put("audience", key)
    }

    /**
     * request raises these for 409, 401 and 429, so callers can tell the failures apart by type.
     */
    class AlertAudienceChanged : Exception()
    /**
     * Carries the token that was actually sent, so expireSession can ignore failures that belong
     * to an earlier session.
     */
    class ExpiredSessionException(val token: String) : Exception()
    class CredentialsException : Exception()
    class RateLimitException : Exception()
    /**
     * Crosses a configuration change; openDispatch records whether the dispatch screen was open at
     * that moment.
     */
    data class RetainedSession(val session: String, val memberId: String?, val apiBase: String, val openDispatch: Boolean)

    private val scope = MainScope()
    /**
     * Defaults to the build URL; onCreate replaces it with the base of a resumed session.
     */
    var apiBase = BuildConfig.CONNECT_BASE_URL
    var session: String? = null
    var memberId: String? = null
    lateinit var sessionStore: SessionStore
    var foreground = false
    /**
     * True once the radio views are on screen; screen() resets it, so the next showRadio rebuilds
     * the layout.
     */
    var showingRadio = false
    private lateinit var status: TextView
    private lateinit var content: LinearLayout
    private var heartbeat: Job? = null
    private var dispatch: DispatchScreen? = null
    private var dispatchPoll: Job? = null
    /** Incoming calls already joined, so the dispatch poll joins each only once. */
    private val joinedCalls = mutableSetOf<String>()
    /**
     * Lazy, so showRadio reuses the same views across calls. screen() removes them from content
     * before they are added again, so they have no parent when re-added.
     */
    private val radioChannel by lazy { TextView(this).apply { textSize = 22f } }
    private val radioState by lazy { TextView(this).apply { textSize = 18f } }
    private val radioSpeaker by lazy { TextView(this) }

    /**
     * Every resource lookup in the activity then uses the stored language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.localized(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The status line sits above a ScrollView whose content screen() replaces, so status
        // survives a change of screen as a view but not its text.
        sessionStore = SessionStore(this)
        status = TextView(this)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(ScrollView(this@MainActivity).apply { addView(content) })
        })
        // Both collectors start before any screen is shown and run on the main scope until
        // onDestroy cancels it.
        scope.launch { RadioService.state.collect(RadioStateCollector(this@MainActivity)) }
        scope.launch { RadioService.speaker.collect(RadioSpeakerCollector(this@MainActivity)) }
        // A session retained through a configuration change wins over the stored one. Only the
        // retained one can ask for dispatch, because the stored one resumes with openDispatch
        // false. With neither, the login screen is shown and the method returns.
        val retained = lastNonConfigurationInstance as? RetainedSession
        val resumed = retained ?: sessionStore.read()?.let { RetainedSession(it.token, it.memberId, it.apiBase, false) }
            ?: return showLogin()
        session = resumed.session
        memberId = resumed.memberId
        apiBase = resumed.apiBase
        // retained is null when the session came from the store.
        runRequest { showInitialScreen(retained) }
        // The heartbeat starts only when a session was resumed here.
        startHeartbeat()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
    }

    override fun onPause() {
        foreground = false
        super.onPause()
    }

    /**
     * Returns null when signed out, so the next onCreate falls back to the store.
     */
    override fun onRetainNonConfigurationInstance(): Any? =
        session?.let { RetainedSession(it, memberId, apiBase, dispatch != null) }

    /**
     * Dispatch is released before the scope is cancelled; cancelling the scope stops the poll, the
     * heartbeat and both collectors.
     */
    override fun onDestroy() {
        leaveDispatch()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * GET without a body, POST JSON with one, with the session as bearer. 401 means wrong
     * credentials on /login and an expired session anywhere else.
     */
    suspend fun request(path: String, body: JSONObject? = null): String {
        // The token is captured before the call. A 401 then names the session that was sent, even
        // if session changes meanwhile.
        val token = session
        return httpRequest(apiBase + path, token, body) { code ->
            when (code) {
                // For example, a 401 on /login gives CredentialsException, while a 401 on
                // /channels gives ExpiredSessionException with the sent token, or an empty string
                // when no token was sent.
                401 -> if (path == "/login") CredentialsException() else ExpiredSessionException(token.orEmpty())
                409 -> AlertAudienceChanged()
                429 -> RateLimitException()
                else -> IOException("HTTP $code")
            }
        }
    }

    fun runRequest(block: suspend () -> Unit) {
        // Each block runs in its own coroutine on the main scope, and runRequestBody deals with
        // what it throws.
        scope.launch { runRequestBody(block) }
    }

    fun showStatus(resId: Int) {
        status.setText(resId)
    }

    /** Acts only for the current session, so a late answer to an old token changes nothing. */
    fun expireSession(token: String) {
        if (token != session) return
        endSession()
        showStatus(R.string.session_expired)
    }

    fun showLogin() {
        screen(LoginView(this))
    }

    suspend fun showChannels() {
        // Makes one button per channel in the portal's order, and each joins by the channel's id.
        val channels = JSONArray(request("/channels"))
        val views = List(channels.length()) { index ->
            val channel = channels.getJSONObject(index)
            button(channel.getString("name")) { runRequest { joinChannelToken(channel.getString("id")) } }
        }
        screen(
            *views.toTypedArray(),
            button(getString(R.string.dispatches)) { runRequest { showDispatchFromChannels() } },
            button(getString(R.string.priority_alerts)) { runRequest { showPriorityAlertsFromChannels() } },
            button(getString(R.string.account_sign_out)) { runRequest { signOutFromChannels() } },
        )
    }

    suspend fun showDispatch() {
        // /me is fetched before the screen changes, so if the fetch fails the previous screen
        // stays.
        val member = JSONObject(request("/me"))
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // screen() runs before the DispatchScreen exists, because screen() calls leaveDispatch and
        // would otherwise release the new one.
        screen(button(getString(R.string.channels)) { runRequest { showDispatchChannels() } }, panel)
        val screen = DispatchScreen(this, panel, member, apiBase, session.orEmpty(), showDispatchRequest(), ::showDispatchRunRequest) { id ->
            runRequest { showDispatchJoin("/dispatch/$id/token", id) }
        }
        // dispatch stays non-null until leaveDispatch runs; onRetainNonConfigurationInstance reads
        // it to set openDispatch.
        dispatch = screen
        screen.refresh()
        // Polls every 4 seconds until leaveDispatch cancels it. Each tick goes through
        // runRequestBody, the same wrapper runRequest uses.
        dispatchPoll = scope.launch {
            while (true) {
                delay(4_000)
                runRequestBody {
                    screen.refreshIfIdle()
                    // join records the call id in joinedCalls, so the next tick's incomingCall
                    // skips a call that was already joined.
                    if (screen.canAutoJoin()) screen.incomingCall()?.let { showDispatchJoin("/dispatch/$it/token", it) }
                }
            }
        }
    }

    /**
     * An incoming call that is open, recent and not joined before, in the history that the poll's
     * refresh has just loaded: canAutoJoin holds only where refreshIfIdle refreshes.
     */
    private fun DispatchScreen.incomingCall(): String? =
        history.firstOrNull { item ->
            item.getString("kind") == "call" && item.getString("recipient_id") == memberId &&
                item.isNull("closed_at") && item.getString("id") !in joinedCalls &&
                item.getString("created_at").isRecent()
        }?.getString("id")

    suspend fun showPriorityAlerts() {
        // When there are no alerts, the list is a single no_alerts line.
        val alerts = JSONArray(request("/alerts"))
        val items = List(alerts.length()) { index ->
            val alert = alerts.getJSONObject(index)
            text(getString(R.string.alert_sender, alert.getString("sender")) + "\n" + alert.getString("message"))
        }.ifEmpty { listOf(text(getString(R.string.no_alerts))) }
        screen(
            button(getString(R.string.channels)) { runRequest { showPriorityAlertsChannels() } },
            button(getString(R.string.refresh_alerts)) { runRequest { showPriorityAlerts() } },
            button(getString(R.string.compose_alert)) { chooseAudience() },
            *items.toTypedArray(),
        )
    }

    private fun chooseAudience() {
        // Taken in declaration order, so the index the dialog reports picks the matching audience.
        val audiences = AlertAudience.values().toList()
        AlertDialog.Builder(this)
            .setTitle(R.string.alert_audience)
            .setItems(audiences.map { getString(it.label) }.toTypedArray()) { _, which ->
                runRequest { composeChosenAudience(audiences, which) }
            }
            .show()
    }

    suspend fun composeAlert(audience: AlertAudience) {
        // The preview comes first. With zero recipients, only a status is shown and no dialog
        // opens.
        val preview = JSONObject(request("/alerts/preview", audience.body()))
        val recipients = preview.getInt("recipients")
        if (recipients == 0) return showStatus(R.string.no_alert_recipients)
        val message = EditText(this).apply { setHint(R.string.alert_message) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.confirm_alert)
            .setMessage(getString(R.string.alert_recipient_count, recipients))
            .setView(message)
            .setPositiveButton(R.string.send_alert, null)
            .show()
        val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        send.setOnClickListener {
            // Disabled before the send starts, so a second tap cannot send the alert twice.
            send.isEnabled = false
            runRequest { sendAlert(audience, preview, message.text.toString(), dialog, send) }
        }
    }

    fun showRadio(state: RadioState) {
        // The layout is built once per visit to the radio; later state changes only update the
        // three texts.
        if (!showingRadio) {
            screen(radioChannel, radioState, radioSpeaker, pttButton(), button(getString(R.string.leave)) { leaveRadio() })
            showingRadio = true
        }
        radioChannel.text = RadioService.channelName.value
        radioState.setText(
            when (state) {
                RadioState.TRANSMITTING -> R.string.radio_transmitting
                RadioState.BUSY -> R.string.radio_busy
                RadioState.UNAVAILABLE -> R.string.radio_unavailable
                RadioState.RECONNECTING -> R.string.radio_reconnecting
                else -> R.string.radio_listening
            },
        )
        updateRadioSpeaker()
    }

    fun updateRadioSpeaker() {
        val speaker = RadioService.speaker.value
        // An empty speaker means nobody holds the floor, so the line is blanked.
        radioSpeaker.text = if (speaker.isEmpty()) "" else getString(R.string.radio_floor_holder, speaker)
    }

    /**
     * The click action is empty; the touch listener drives press instead, with down meaning true
     * and up or cancel meaning false. It returns false so the button still handles the touch as
     * usual.
     */
    private fun pttButton() = button(getString(R.string.ptt)) {}.apply {
        setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> RadioService.press(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> RadioService.press(false)
            }
            false
        }
    }

    /** Stopping the service ends in IDLE, which goes back to channels; a radio already down goes now. */
    private fun leaveRadio() {
        stopService(Intent(this, RadioService::class.java))
        if (RadioService.state.value == RadioState.FAILED) {
            showingRadio = false
            runRequest { showChannels() }
        }
    }

    /** Asks for the token of a channel or call and hands it to RadioService. */
    suspend fun join(path: String, id: String? = null) {
        // The id is recorded before the permission check, so a call counts as joined even when the
        // method returns early to ask for the microphone.
        id?.let(joinedCalls::add)
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Returns without asking the portal for a token.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 45)
            return
        }
        // A POST with an empty JSON body. The answer carries url and token, and may carry name and
        // floor.
        val answer = JSONObject(request(path, JSONObject()))
        val intent = Intent(this, RadioService::class.java)
            .putExtra(RadioService.ENDPOINT, answer.getString("url"))
            .putExtra(RadioService.TOKEN, answer.getString("token"))
            .putExtra(RadioService.CHANNEL_NAME, answer.optString("name"))
        // The floor endpoint and the session are passed only when the answer names a floor.
        if (!answer.isNull("floor")) {
            intent.putExtra(RadioService.FLOOR_ENDPOINT, answer.getString("floor")).putExtra(RadioService.SESSION, session)
        }
        startForegroundService(intent)
    }

    suspend fun signOut() {
        // endSession runs only after logout succeeds; if the request throws, the session stays.
        request("/logout", JSONObject())
        endSession()
    }

    fun startHeartbeat() {
        // The old loop is cancelled first, so only one heartbeat runs. The first beat is sent at
        // once, then one every 30 seconds.
        heartbeat?.cancel()
        heartbeat = scope.launch {
            while (true) {
                runRequestBody { request("/heartbeat", JSONObject()) }
                delay(30_000)
            }
        }
    }

    private fun endSession() {
        // Stops the radio, clears the session in memory and in the store, stops the heartbeat, and
        // shows login.
        stopService(Intent(this, RadioService::class.java))
        session = null
        memberId = null
        sessionStore.clear()
        heartbeat?.cancel()
        heartbeat = null
        showLogin()
    }

    /** Replaces the screen below the status line; leaving dispatch releases it. */
    private fun screen(vararg views: View) {
        // Leaving dispatch happens first on every change of screen, so the poll never outlives the
        // dispatch view.
        leaveDispatch()
        showingRadio = false
        // Each change of screen clears the status, so a message must be shown after screen() to
        // stay. expireSession shows its message only after endSession has shown login.
        status.text = ""
        content.removeAllViews()
        views.forEach(content::addView)
    }

    private fun leaveDispatch() {
        dispatchPoll?.cancel()
        dispatchPoll = null
        dispatch?.release()
        dispatch = null
    }

    /**
     * Adds 16 pixels of padding above and below each text.
     */
    private fun text(value: String) = TextView(this).apply { text = value; setPadding(0, 16, 0, 16) }

    private fun button(text: String, action: () -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener { action() } }
}
