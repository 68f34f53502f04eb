/*
 * What the tests share: the portal replacement, a started MainActivity, and finding, reading and
 * pressing the views that the screens build in code.
 */
package services.nedal.connect

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import portal.PortalServer

abstract class Screens {
    val portal = PortalServer()

    @After
    fun closePortal() = portal.close()

    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Runs the main looper until check gives a value, while portal calls answer on other threads. */
    fun <T : Any> waitFor(check: () -> T?): T {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(5)
        }
        fail("condition not met")
        throw AssertionError()
    }

    fun MainActivity.views(): List<View> {
        fun walk(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> List(group.childCount) { walk(group.getChildAt(it)) }.flatten() } ?: emptyList())
        return walk(window.decorView)
    }

    fun MainActivity.button(text: Int) = button(getString(text))

    fun MainActivity.button(text: String): Button = waitFor { views().filterIsInstance<Button>().firstOrNull { it.text == text } }

    fun MainActivity.status(): String = views().filterIsInstance<TextView>().first().text.toString()

    fun MainActivity.login(): LoginView = waitFor { views().filterIsInstance<LoginView>().firstOrNull() }

    fun MainActivity.shows(text: Int, vararg args: Any): TextView = shows(getString(text, *args))

    fun MainActivity.shows(text: String): TextView = waitFor { views().filterIsInstance<TextView>().firstOrNull { it.text.contains(text) } }

    /** Starts RadioService as Android would, with the intent that the activity's join started. */
    fun MainActivity.startedRadio(): ServiceController<RadioService> {
        val intent = waitFor { shadowOf(application).nextStartedService }
        return Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1)
    }

    /** A portal call made by another member's client, as that member's app would make it. */
    fun call(token: String?, path: String, body: JSONObject? = null): String =
        runBlocking { httpRequest(portal.address + path, token, body) { IOException("HTTP $it") } }

    fun token(email: String, slug: String? = null): String =
        JSONObject(call(null, "/login", JSONObject().put("email", email).put("password", PortalServer.PASSWORD).putOpt("slug", slug))).getString("token")

    /** The sign-in form once no sign-in is running. */
    fun MainActivity.formIdle(): LoginView = waitFor { login().takeIf { it.signIn.isEnabled } }

    /** Fills the sign-in form against the portal and presses sign in. */
    fun MainActivity.signIn(email: String, remember: Boolean = false, password: String = PortalServer.PASSWORD, server: String = portal.address) {
        val form = login()
        form.email.setText(email)
        form.password.setText(password)
        form.server.setText(server)
        form.remember.isChecked = remember
        form.signIn.performClick()
    }
}
