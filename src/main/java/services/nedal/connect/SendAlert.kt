/*
 * Submits a composed alert, then closes the dialog, refreshes the priority alerts and reports
 * success. The send button is re-enabled whatever the outcome.
 */
package services.nedal.connect

import android.app.AlertDialog
import android.widget.Button
import org.json.JSONObject

internal suspend fun MainActivity.sendAlert(
    audience: MainActivity.AlertAudience,
    preview: JSONObject,
    message: String,
    dialog: AlertDialog,
    send: Button,
) {
    try {
        // Copies the preview's confirmation value into the audience body. getString throws if the
        // preview has none.
        val payload = audience.body()
            .put("confirmation", preview.getString("confirmation"))
            .put("message", message)
        request("/alerts", payload)
        dialog.dismiss()
        showPriorityAlerts()
        showStatus(R.string.alert_saved)
    } catch (error: MainActivity.AlertAudienceChanged) {
        // A changed audience only closes the dialog and reports it. Any other exception propagates
        // after the finally block.
        dialog.dismiss()
        showStatus(R.string.alert_audience_changed)
    } finally {
        send.isEnabled = true
    }
}
