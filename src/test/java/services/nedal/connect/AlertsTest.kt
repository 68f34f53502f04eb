/*
 * Robolectric tests of priority alerts. Each test signs a member in, opens the alerts screen,
 * picks an audience from the compose list dialog and waits for the confirmation dialog that the
 * preview opens. It then checks the status line and what the portal answers. pick stops at the
 * list, compose waits past it, and send fills the dialog's message and taps send.
 */
package services.nedal.connect

import android.app.AlertDialog
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class AlertsTest : Screens() {
    /**
     * The company slug is typed into the login form's company field before signing in; it is empty
     * by default.
     */
    private fun alerts(email: String, company: String = "") = start().apply {
        login().company.setText(company)
        signIn(email)
        button(R.string.priority_alerts).performClick()
        // Looking up the refresh button ties the helper to the alerts screen having been built.
        button(R.string.refresh_alerts)
    }

    /** Picks the audience from the compose button's list dialog, and returns that dialog. */
    private fun MainActivity.pick(audience: MainActivity.AlertAudience): AlertDialog {
        button(R.string.compose_alert).performClick()
        val list = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking by ordinal depends on the dialog listing the audiences in enum order.
        shadowOf(list).clickOnItem(audience.ordinal)
        return list
    }

    /** Picks the audience and waits for the confirmation dialog. */
    private fun MainActivity.compose(audience: MainActivity.AlertAudience): AlertDialog {
        val list = pick(audience)
        // The confirmation is the first dialog that is not the list; it opens only after the
        // preview answers.
        return waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== list } }
    }

    private fun AlertDialog.send(message: String) {
        (shadowOf(this).view as EditText).setText(message)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun adminAlertsTheDepartment() {
        val amal = alerts("amal@nedal.services")
        amal.shows(R.string.no_alerts)
        val confirm = amal.compose(MainActivity.AlertAudience.DEPARTMENT)
        // The preview counts two recipients for this department.
        assertEquals(amal.getString(R.string.alert_recipient_count, 2), shadowOf(confirm).message)
        confirm.send("Gate 3 closed")
        waitFor { amal.status().takeIf { it == amal.getString(R.string.alert_saved) } }
        amal.shows("Gate 3 closed")
        alerts("lina@nedal.services").shows(amal.getString(R.string.alert_sender, "Amal Haddad") + "\nGate 3 closed")
        // A member signed in under another company receives none of the alerts.
        assertEquals("[]", call(token("omar@nedal.services", "nedal"), "/alerts"))
    }

    @Test
    fun changedAudienceBetweenPreviewAndSend() {
        val amal = alerts("amal@nedal.services")
        val confirm = amal.compose(MainActivity.AlertAudience.BRANCH)
        // A member added to the branch after the preview makes the send answer 409. The status
        // then shows the audience changed, and the dialog closes.
        portal.members += PortalServer.Member("m9", "noor@nedal.services", PortalServer.PASSWORD, "Noor", "member", "nedal", "riyadh", "sales")
        confirm.send("Drill at noon")
        waitFor { amal.status().takeIf { it == amal.getString(R.string.alert_audience_changed) } }
        assertTrue(!confirm.isShowing)
    }

    @Test
    fun previewsThatSendNothing() {
        val sami = alerts("sami@nedal.services")
        sami.pick(MainActivity.AlertAudience.COMPANY)
        // The first member's preview fails and shows the generic failure; a member of another
        // company gets zero recipients, so no dialog opens.
        waitFor { sami.status().takeIf { it == sami.getString(R.string.failed) } }
        val omar = alerts("omar@nedal.services", "harbor")
        omar.pick(MainActivity.AlertAudience.COMPANY)
        waitFor { omar.status().takeIf { it == omar.getString(R.string.no_alert_recipients) } }
    }
}
