/*
 * Runs a voice dispatch panel inside a given LinearLayout: a searchable employee spinner, the
 * chosen employee's message thread, and buttons to record, send, discard and play voice messages
 * and to start or join calls. refresh() loads the directory and history through the injected
 * request function, then filterRecipients rebuilds the spinner and renderThread redraws the
 * thread. Shared flags (sending, recorder, recording, draftRecipient, player) decide what
 * updateButtons enables and whether auto-join or idle refresh may run. A recording is a temp m4a
 * file tied to one recipient, and send Base64-encodes it into the POST body. release() sets closed
 * so callbacks that finish later skip their UI work.
 */
package services.nedal.connect

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import java.io.File
import java.time.Duration
import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

/**
 * base and bearer are used only to stream audio in play(); every JSON call goes through request,
 * runRequest starts the suspend blocks, and join receives a dispatch id.
 */
class DispatchScreen(
    private val activity: Activity,
    panel: LinearLayout,
    private val member: JSONObject,
    private val base: String,
    private val bearer: String,
    private val request: suspend (String, JSONObject?) -> String,
    private val runRequest: (suspend () -> Unit) -> Unit,
    private val join: (String) -> Unit
) {
    private val query = EditText(activity).apply { isSingleLine = true; setHint(R.string.find_employee) }.also(panel::addView)
    private val recipient = Spinner(activity).also(panel::addView)
    /**
     * The checkbox is shown only to admins, but send() always reads isChecked, so for other roles
     * priority is whatever the box currently holds, unchecked by default.
     */
    internal val priority = CheckBox(activity).apply { setText(R.string.priority); visibility = if (member.getString("role") == "admin") View.VISIBLE else View.GONE }.also(panel::addView)
    private val threadTitle = TextView(activity).apply { textSize = 19f; setTextColor(Color.rgb(8, 34, 51)); setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0, dp(18), 0, dp(4)) }
    private val threadStatus = TextView(activity).apply { textSize = 14f; setTextColor(Color.rgb(43, 77, 91)) }
    /**
     * Each button() call appends to the panel, so the declaration order of these properties fixes
     * the on-screen order of the controls.
     */
    private val speed = button(panel, R.string.playback_normal) { cycleSpeed() }
    private val items = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also(panel::addView)
    private var directory: List<JSONObject> = emptyList()
    private var visibleDirectory: List<JSONObject> = emptyList()
    internal var history: List<JSONObject> = emptyList()
        private set
    /**
     * Holds the contact id plus the serialized messages last drawn; null forces the first render.
     */
    private var renderedThread: List<String>? = null
    internal var sending = false
    private var refreshed = false
    private var closed = false
    private var recorder: MediaRecorder? = null
    private var recording: File? = null
    private var recordingStarted = 0L
    private var draftRecipient: String? = null
    private var player: MediaPlayer? = null
    private var playbackSpeed = 1f
    private val discard = button(panel, R.string.discard_recording) { discardDraft() }
    private val record = button(panel, R.string.record) { toggleRecording() }
    private val send = button(panel, R.string.send_voice) { send("voice") }
    private val call = button(panel, R.string.private_call) { send("call") }

    /**
     * items was added before discard, record, send and call, so removing and re-adding it, after
     * title and status, places the thread below every control.
     */
    init {
        panel.removeView(items)
        panel.addView(threadTitle)
        panel.addView(threadStatus)
        panel.addView(items)
        recipient.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { renderThread(); updateButtons() }
            override fun onNothingSelected(parent: AdapterView<*>?) { renderThread(); updateButtons() }
        }
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(value: Editable?) { filterRecipients() }
        })
        updateButtons()
    }

    /**
     * Unlike refreshIfIdle, this also refuses while audio is loaded or playing.
     */
    fun canAutoJoin(): Boolean =
        !sending && recorder == null && recording == null && player == null

    suspend fun refreshIfIdle() {
        if (!sending && recorder == null && recording == null) refresh()
    }

    /**
     * Both loads finish before any state changes, and the closed check comes after them because
     * the suspension can outlast release().
     */
    suspend fun refresh() {
        val loadedDirectory = request("/directory", null).let { JSONArray(it) }.objects()
        val loadedHistory = request("/dispatch", null).let { JSONArray(it) }.objects()
        if (closed) return
        history = loadedHistory
        // The spinner adapter is rebuilt only on the first load or when the directory content
        // changed, so routine polls keep the current selection and dropdown; history is always
        // replaced.
        if (!refreshed || !sameDirectory(loadedDirectory)) {
            refreshed = true
            directory = loadedDirectory
            filterRecipients()
        }
        renderThread()
        updateButtons()
    }

    private fun renderThread() {
        val selected = selectedEmployee()
        val employeeId = selected?.getString("id")
        threadTitle.text = selected?.employeeName() ?: activity.getString(R.string.choose_voice_contact)
        threadStatus.text = selected?.let {
            activity.getString(if (it.getBoolean("online")) R.string.online else R.string.offline)
        }.orEmpty()
        val accountId = member.getString("id")
        // created_at is compared as text, so newest-first holds only while all timestamps share
        // one format.
        val selectedHistory = history
            .filter { it.getString("sender_id") == employeeId || it.getString("recipient_id") == employeeId }
            .sortedByDescending { it.getString("created_at") }
        // Rebuild the list only when the contact, its messages or a call's recency changed
        val signature = listOf(employeeId.orEmpty()) +
            selectedHistory.map { it.toString() + it.getString("created_at").isRecent() }
        // An identical signature skips the teardown, so a periodic refresh with no changes leaves
        // the views alone, while an open call that turns 180 seconds old is drawn again.
        if (renderedThread == signature) return
        renderedThread = signature
        items.removeAllViews()
        if (employeeId != null && selectedHistory.isEmpty()) {
            items.addView(TextView(activity).apply {
                setText(R.string.empty_voice_thread)
                setTextColor(Color.rgb(43, 77, 91))
                setPadding(0, dp(12), 0, dp(8))
            })
        }
        selectedHistory.forEach { item ->
            val id = item.getString("id")
            val incoming = item.getString("recipient_id") == accountId
            val voice = item.getString("kind") == "voice"
            // listOfNotNull drops absent parts. For calls the last part reads receipt-unknown when
            // the call is closed or older than 180 seconds, and is empty while the call is open
            // and recent. An open call placed 60 seconds ago gets no receipt text and shows a join
            // button instead.
            val status = listOfNotNull(
                activity.getString(if (incoming) R.string.voice_incoming else R.string.voice_outgoing),
                if (voice) activity.getString(R.string.voice_message) else activity.getString(R.string.private_call),
                item.getString("created_at").displayTime(),
                if (item.getBoolean("priority")) activity.getString(R.string.priority) else null,
                activity.getString(R.string.acknowledged).takeIf { !item.isNull("acknowledged_at") },
                activity.getString(R.string.delivered).takeIf { !item.isNull("delivered_at") },
                when {
                    voice -> null
                    !item.isNull("closed_at") -> activity.getString(R.string.call_receipt_unknown)
                    item.getString("created_at").isRecent() -> null
                    else -> activity.getString(R.string.call_receipt_unknown)
                }
            ).joinToString(" · ")
            val wrapper = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // 12 dp converted by hand: at density 2 this gives 24 px of padding, a 24 px
                // corner radius and a 24 px top margin.
                val padding = (12 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                background = GradientDrawable().apply {
                    setColor(if (incoming) Color.WHITE else Color.rgb(213, 237, 243))
                    cornerRadius = padding.toFloat()
                }
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = padding
                    // Outgoing bubbles are inset 32 dp from the start and incoming ones from the
                    // end, so the two sides line up like a chat.
                    marginStart = if (incoming) 0 else dp(32)
                    marginEnd = if (incoming) dp(32) else 0
                    gravity = if (incoming) Gravity.START else Gravity.END
                }
            }
            items.addView(wrapper)
            wrapper.addView(TextView(activity).apply {
                text = status
                textSize = 16f
                setTextColor(Color.rgb(8, 25, 39))
            })
            // A join button appears under the same open-and-under-180-seconds test as the missing
            // receipt text above.
            if (voice) button(wrapper, R.string.play_voice) { play(id, incoming) }
            else if (item.isNull("closed_at") && item.getString("created_at").isRecent()) {
                button(wrapper, R.string.join_call) { join(id) }
            }
            // Only incoming voice messages that are still unacknowledged offer this; the empty
            // JSON body is posted and the screen is reloaded.
            if (incoming && voice && item.isNull("acknowledged_at")) {
                button(wrapper, R.string.acknowledge) {
                    runRequest { request("/dispatch/$id/ack", JSONObject()); refresh() }
                }
            }
        }
    }

    /**
     * When nothing is selected the spinner reports -1, and getOrNull turns that, or an empty
     * filtered list, into null.
     */
    private fun selectedEmployee(): JSONObject? =
        visibleDirectory.getOrNull(recipient.selectedItemPosition)

    /**
     * Unparsable timestamps give null, which the status list then leaves out.
     */
    private fun String.displayTime(): String? =
        runCatching {
            DateUtils.formatDateTime(
                activity,
                Instant.parse(this).toEpochMilli(),
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
            )
        }.getOrNull()

    private fun filterRecipients() {
        // The id is captured before the adapter is replaced, because a new adapter resets the
        // spinner's position.
        val selected = selectedEmployee()?.getString("id")
        val search = query.text.toString().trim()
        // Matching ignores case, and an empty search matches everyone, since every string contains
        // "".
        visibleDirectory = directory.filter { item ->
            item.employeeName().contains(search, true) || item.getString("email").contains(search, true)
        }
        recipient.adapter = ArrayAdapter(
            activity,
            android.R.layout.simple_spinner_dropdown_item,
            visibleDirectory.map { item ->
                "${item.employeeName()} · ${activity.getString(if (item.getBoolean("online")) R.string.online else R.string.offline)}"
            }
        )
        // The previous contact is reselected only if it still passes the filter; otherwise the
        // spinner keeps the adapter's default position.
        selected?.let { identifier ->
            visibleDirectory.indexOfFirst { it.getString("id") == identifier }
                .takeIf { it >= 0 }?.let(recipient::setSelection)
        }
        renderThread()
        updateButtons()
    }

    /**
     * isNull is also true for a missing key, so entries without display_name fall back to email.
     */
    private fun JSONObject.employeeName(): String =
        getString(if (isNull("display_name")) "email" else "display_name")

    /**
     * Compares serialized entries in order, so a reordered but otherwise equal directory still
     * counts as changed.
     */
    private fun sameDirectory(other: List<JSONObject>): Boolean =
        directory.map(JSONObject::toString) == other.map(JSONObject::toString)

    /**
     * A call placed 120 seconds ago is recent (120 < 180); an unparsable timestamp counts as not
     * recent.
     */
    internal fun String.isRecent(): Boolean =
        runCatching { Duration.between(Instant.parse(this), Instant.now()).seconds < 180 }
            .getOrDefault(false)

    private fun send(kind: String) {
        val employee = selectedEmployee() ?: return
        val pending = recording
        // A voice send needs an existing draft file recorded for the employee who is selected now;
        // calls need no draft.
        if (kind == "voice" && (pending == null || !pending.exists() || draftRecipient != employee.getString("id"))) {
            return
        }
        // The flag is set before the coroutine starts so the buttons lock at once, and the finally
        // block clears it even when the request or the size check throws.
        sending = true
        updateButtons()
        runRequest {
            try {
                val body = JSONObject()
                    .put("kind", kind)
                    .put("recipient", employee.getString("id"))
                    .put("priority", priority.isChecked)
                if (kind == "voice") {
                    val file = requireNotNull(pending)
                    // Only files of 12 bytes up to 512 KiB are sent, the same bounds stopRecording
                    // uses to keep a draft.
                    check(file.length() in 12..524_288L)
                    body.put("audio", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                }
                val sent = JSONObject(request("/dispatch", body))
                // A sent voice draft is deleted; a call hands the server-assigned id to join.
                if (kind == "voice") discardDraft() else join(sent.getString("id"))
                if (!closed) refresh()
            } finally {
                sending = false
                if (!closed) updateButtons()
            }
        }
    }

    /**
     * A second press while recording stops it. Without microphone permission the press only asks
     * for it, and the user must press again after granting.
     */
    private fun toggleRecording() {
        if (recorder != null) return stopRecording()
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 44)
            return
        }
        val employee = selectedEmployee() ?: return
        val employeeId = employee.getString("id")
        // Any earlier draft is deleted before the new temp file is bound to this recipient.
        discardDraft()
        val file = File.createTempFile("connect-voice-", ".m4a", activity.cacheDir)
        recording = file
        draftRecipient = employeeId
        // The context-taking MediaRecorder constructor exists only from API 31.
        val source = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(activity) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder requires this order: source, then format, then encoder settings and
            // output file, then prepare and start.
            source.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            source.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            source.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            source.setAudioEncodingBitRate(48_000)
            source.setAudioSamplingRate(24_000)
            source.setMaxDuration(60_000)
            source.setOutputFile(file.absolutePath)
            // The identity check ignores events from a recorder that has already been replaced or
            // stopped; at 60 seconds this stops recording as if the user pressed stop.
            source.setOnInfoListener { mediaRecorder, what, _ ->
                if (mediaRecorder == recorder &&
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                ) stopRecording()
            }
            source.prepare()
            source.start()
            // recorder is assigned only after start succeeds, so a failure leaves no half-started
            // recorder and the catch removes the file and draft binding.
            recorder = source
            recordingStarted = SystemClock.elapsedRealtime()
        } catch (_: Exception) {
            source.release()
            file.delete()
            recording = null
            draftRecipient = null
        }
        updateButtons()
    }

    fun stopRecording() {
        val source = recorder ?: return
        // Clearing recorder first makes repeated calls, such as release() after a max-duration
        // stop, return immediately.
        recorder = null
        val stopped = runCatching { source.stop() }.isSuccess
        // stop() throws when too little was captured. A 300 ms take, or a file outside 12 bytes to
        // 512 KiB, is discarded rather than kept as a draft.
        val longEnough = stopped && SystemClock.elapsedRealtime() - recordingStarted >= 400
        val file = recording
        val saved = longEnough && file != null && file.length() in 12..524_288L
        source.release()
        if (!saved) discardDraft()
        updateButtons()
    }

    internal fun discardDraft() {
        recording?.delete()
        recording = null
        draftRecipient = null
        updateButtons()
    }

    /**
     * Cycles 1x, 1.5x, 2x and back to 1x; a player that is still preparing picks up the new speed
     * in its prepared listener.
     */
    private fun cycleSpeed() {
        playbackSpeed = when (playbackSpeed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        speed.setText(when (playbackSpeed) {
            1.5f -> R.string.playback_fast
            2f -> R.string.playback_double
            else -> R.string.playback_normal
        })
        player?.takeIf { runCatching { it.isPlaying }.getOrDefault(false) }?.applySpeed()
    }

    /**
     * Failures when setting playback parameters are swallowed, so playback continues at the old
     * speed.
     */
    private fun MediaPlayer.applySpeed() {
        runCatching {
            playbackParams = playbackParams.setSpeed(playbackSpeed)
        }
    }

    /**
     * Only one player exists at a time; each listener checks identity against player so a
     * superseded player never starts or clears the current one.
     */
    private fun play(id: String, incoming: Boolean) {
        player?.release()
        val active = MediaPlayer()
        player = active
        try {
            // The audio is streamed from the server with the bearer token sent as a header.
            active.setDataSource(
                activity,
                Uri.parse("$base/dispatch/$id/audio"),
                mapOf("Authorization" to "Bearer $bearer")
            )
            active.setOnPreparedListener {
                if (it === player) {
                    it.start()
                    it.applySpeed()
                }
            }
            active.setOnCompletionListener {
                if (it === player) {
                    player = null
                    // A finished incoming message is reported to the server and the screen
                    // reloaded, unless the screen has been released.
                    if (incoming && !closed) runRequest {
                        request("/dispatch/$id/playback", JSONObject())
                        refresh()
                    }
                }
                it.release()
            }
            // Returning true marks the error as handled, so the completion listener does not run
            // for this player.
            active.setOnErrorListener { mediaPlayer, _, _ ->
                if (mediaPlayer === player) player = null
                mediaPlayer.release()
                true
            }
            active.prepareAsync()
        } catch (_: Exception) {
            active.release()
            player = null
        }
    }

    /**
     * closed is set first so in-flight sends, refreshes and playback callbacks skip UI updates;
     * stopRecording may discard a short take, and any kept draft file is deleted afterwards.
     */
    fun release() {
        closed = true
        stopRecording()
        recording?.delete()
        player?.release()
        player = null
    }

    /**
     * While recording only record (as stop) stays usable. With a draft, search, spinner and call
     * lock, and send needs the selected contact to still match the draft's recipient.
     */
    internal fun updateButtons() {
        val idle = !sending && recorder == null
        val selected = selectedEmployee()?.getString("id")
        val drafted = recording != null
        query.isEnabled = idle && !drafted
        recipient.isEnabled = idle && !drafted
        record.setText(if (recorder == null) R.string.record else R.string.stop_recording)
        record.isEnabled = !sending && selected != null && (recorder != null || !drafted)
        send.isEnabled = idle && drafted && selected != null && selected == draftRecipient
        discard.isEnabled = idle && drafted
        discard.visibility = if (idle && drafted) View.VISIBLE else View.GONE
        call.isEnabled = idle && selected != null && !drafted
    }

    /**
     * Returns the new button after appending it to the given container.
     */
    private fun button(panel: LinearLayout, text: Int, action: () -> Unit) =
        Button(activity).apply { setText(text); setOnClickListener { action() } }.also(panel::addView)

    /**
     * Truncates toward zero: 18 dp at density 2.75 is 49.5, giving 49 px.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Every array element must be a JSON object, or getJSONObject throws.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        List(length()) { getJSONObject(it) }
}
