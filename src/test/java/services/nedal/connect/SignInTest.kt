/*
 * Checks the sign-in flow end to end: each test starts MainActivity against its own seeded
 * PortalServer and works the sign-in form, the stored session and the activity's request mapping.
 * Outcomes hinge on the seeded members: amal is the only admin in company nedal, omar's email also
 * belongs to harbor, and every seeded password is PortalServer.PASSWORD. JUnit builds a fresh
 * class instance, and so a fresh portal, for each test, so failures and tokens never carry over
 * between tests.
 */
package services.nedal.connect

import android.view.View
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.PortalServer


@RunWith(RobolectricTestRunner::class)
class SignInTest : Screens() {
    @Test
    fun rememberedSignInStartsOnChannels() {
        val activity = start()
        activity.signIn("amal@nedal.services", remember = true)
        activity.button("Operations")
        activity.button("Yard")
        // With remember set, the stored session must hold the same member id as the live one.
        assertEquals(activity.memberId, SessionStore(activity).read()?.memberId)
        // A second activity must go straight to the channels from the stored session, with no
        // sign-in form.
        val next = start()
        next.button("Yard")
        assertNull(next.views().filterIsInstance<LoginView>().firstOrNull())
    }

    @Test
    fun signInWithoutRememberClearsTheStoredSession() {
        val activity = start()
        // A stale saved session; signing in without remember must remove it rather than keep or
        // overwrite it.
        activity.sessionStore.write(SessionStore.Saved("old", "m2", portal.address))
        activity.signIn("sami@nedal.services")
        activity.button("Yard")
        assertNull(activity.sessionStore.read())
    }

    @Test
    fun formChecksComeBeforeAnyRequest() {
        val activity = start()
        val checks = mapOf(
            R.string.login_email_invalid to { activity.signIn("not-an-email") },
            R.string.login_password_invalid to { activity.signIn("amal@nedal.services", password = "") },
            R.string.login_server_invalid to { activity.signIn("amal@nedal.services", server = "ftp://portal.example") },
        )
        checks.forEach { (message, attempt) ->
            attempt()
            // The status is read right after the click with no waitFor, so each check must show
            // its message on the main thread before any portal call answers.
            assertEquals(activity.getString(message), activity.status())
            assertTrue(activity.login().signIn.isEnabled)
        }
    }

    @Test
    fun wrongPasswordRevealsTheCompanyField() {
        val activity = start()
        activity.signIn("amal@nedal.services", password = "wrong")
        activity.formIdle()
        assertEquals(View.VISIBLE, activity.login().company.visibility)
        assertEquals(activity.getString(R.string.check_credentials), activity.status())
    }

    @Test
    fun sharedEmailNeedsTheCompanySlug() {
        val activity = start()
        activity.signIn("omar@nedal.services")
        // Without a slug the portal finds two members for omar's email and answers 401; the app
        // must then show the company field, and "harbor" selects member h1.
        waitFor { activity.login().company.takeIf { it.visibility == View.VISIBLE } }.setText("harbor")
        activity.login().signIn.performClick()
        activity.button("Yard")
        assertEquals("h1", activity.memberId)
    }

    @Test
    fun repeatedFailuresAreRateLimited() {
        val activity = start()
        // The portal counts failures per email: tries one to five answer 401, and the sixth
        // answers 429 because five failures are already recorded.
        repeat(6) {
            activity.signIn("lina@nedal.services", password = "wrong")
            activity.formIdle()
        }
        assertEquals(activity.getString(R.string.login_rate_limited), activity.status())
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        val stale = start()
        // The portal issued no such token, so any authorized call with it answers 401.
        stale.sessionStore.write(SessionStore.Saved("expired-token", "m1", portal.address))
        val activity = start()
        activity.login()
        assertEquals(activity.getString(R.string.session_expired), activity.status())
        assertNull(activity.session)
        assertNull(activity.sessionStore.read())
    }

    @Test
    fun signOutEndsTheSession() {
        val activity = start()
        activity.signIn("amal@nedal.services", remember = true)
        activity.button(R.string.account_sign_out).performClick()
        activity.login()
        assertNull(activity.session)
        assertNull(activity.sessionStore.read())
    }

    @Test
    fun languageSwitchRecreatesInArabic() {
        // Reads the activity through the controller each time instead of keeping one instance,
        // since the language switch recreates it.
        val controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().button(R.string.switch_language).performClick()
        waitFor { controller.get().takeIf { it.resources.configuration.locales[0].language == "ar" } }
    }

    @Test
    fun requestMapsStatusCodes() {
        val activity = start()
        // Points requests at the portal directly, without signing in through the form.
        activity.apiBase = portal.address
        val wrong = JSONObject().put("email", "sami@nedal.services").put("password", "wrong")
        // The same 401 is expected as CredentialsException on /login but as
        // ExpiredSessionException on /me, which carries the rejected token.
        fails<MainActivity.CredentialsException> { activity.request("/login", wrong) }
        activity.session = "stale"
        assertEquals("stale", fails<MainActivity.ExpiredSessionException> { activity.request("/me") }.token)
        val login = JSONObject().put("email", "lina@nedal.services").put("password", PortalServer.PASSWORD)
        activity.session = runBlocking { JSONObject(activity.request("/login", login)).getString("token") }
        // lina is not an admin, so the portal answers the preview with 403, which is expected only
        // as some IOException.
        fails<IOException> { activity.request("/alerts/preview", MainActivity.AlertAudience.COMPANY.body()) }
    }

    /**
     * assertThrows also accepts subclasses of T and returns the exception, so callers can inspect
     * it; runBlocking lets it wrap a suspend call.
     */
    private inline fun <reified T : Throwable> fails(crossinline block: suspend () -> Unit): T =
        assertThrows(T::class.java) { runBlocking { block() } }
}
