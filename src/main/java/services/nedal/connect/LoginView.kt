/*
 * The sign-in form: email, password, an optional company slug and the portal's address, each
 * checked before loginFlow runs. The company field and the server address stay hidden until asked
 * for; a failed sign-in reveals the company field.
 */
package services.nedal.connect

import android.net.Uri
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class LoginView(private val activity: MainActivity) : LinearLayout(activity) {
    /**
     * The input type joins the text class with a variation; the password variation starts masked,
     * and togglePassword swaps it later.
     */
    val email = field(R.string.email, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    val password = field(R.string.password, InputType.TYPE_TEXT_VARIATION_PASSWORD)
    /**
     * Hidden at first; companyOptions toggles it, and revealCompany shows it after a failed
     * sign-in.
     */
    val company = field(R.string.company, InputType.TYPE_TEXT_VARIATION_NORMAL).apply { visibility = GONE }
    /**
     * Holds the build's base URL until edited, so signIn always has an address to parse, even
     * while the field is hidden.
     */
    val server = field(R.string.server_address, InputType.TYPE_TEXT_VARIATION_URI).apply {
        visibility = GONE
        setText(BuildConfig.CONNECT_BASE_URL)
    }
    val remember = CheckBox(activity).apply { setText(R.string.remember_device) }
    private val showPassword = button(R.string.show_password) { togglePassword() }
    private val companyOptions = button(R.string.company_options) { toggle(company, it, R.string.company_options, R.string.hide_company_options) }
    private val serverOptions = button(R.string.server_options) { toggle(server, it, R.string.server_options, R.string.hide_server_options) }
    val signIn = button(R.string.sign_in) { signIn() }
    /**
     * The chosen language is stored first; recreate then rebuilds the activity, whose
     * attachBaseContext reads the new setting.
     */
    private val switchLanguage = button(R.string.switch_language) {
        AppLanguage.toggle(activity)
        activity.recreate()
    }

    /** Every control of the form, in the order it shows them. */
    private val controls = listOf(email, password, showPassword, company, companyOptions, remember, server, serverOptions, signIn, switchLanguage)

    /**
     * The logo goes first, then every control, then the version line. Only the controls list is
     * locked by busy, so the logo and version line never change.
     */
    init {
        orientation = VERTICAL
        addView(ImageView(activity).apply { setImageResource(R.drawable.connect_logo) })
        controls.forEach(::addView)
        addView(TextView(activity).apply { text = activity.getString(R.string.build_version, BuildConfig.VERSION_NAME) })
    }

    fun revealCompany() {
        company.visibility = VISIBLE
        companyOptions.setText(R.string.hide_company_options)
    }

    /** Locks every control of the form while a sign-in runs. */
    fun busy(busy: Boolean) {
        // The sign-in button and the language switch are in controls too, so no second sign-in and
        // no recreate can start while one is running.
        controls.forEach { it.isEnabled = !busy }
        signIn.setText(if (busy) R.string.signing_in else R.string.sign_in)
    }

    private fun signIn() {
        val address = email.text.toString().trim()
        val endpoint = Uri.parse(server.text.toString().trim())
        when {
            !Patterns.EMAIL_ADDRESS.matcher(address).matches() -> activity.showStatus(R.string.login_email_invalid)
            password.text.isEmpty() -> activity.showStatus(R.string.login_password_invalid)
            endpoint.scheme !in setOf("http", "https") || endpoint.host.isNullOrEmpty() ->
                activity.showStatus(R.string.login_server_invalid)
            else -> {
                // The form is locked before the request is launched, so a second tap cannot queue
                // another sign-in.
                busy(true)
                // The password is read here, so edits made while the request runs do not change
                // what loginFlow gets.
                val secret = password.text.toString()
                // The lambda runs inside runRequest's coroutine, and this form is handed to
                // loginFlow.
                activity.runRequest { activity.loginFlow(address, secret, this, endpoint) }
            }
        }
    }

    private fun togglePassword() {
        // Masking with TYPE_MASK_VARIATION ignores the class bits. For example, CLASS_TEXT or
        // VARIATION_PASSWORD leaves VARIATION_PASSWORD, so hidden is true and the field switches
        // to VISIBLE_PASSWORD.
        val hidden = password.inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_TEXT_VARIATION_PASSWORD
        // The class is set again along with the variation, because assigning only a variation
        // would drop TYPE_CLASS_TEXT.
        password.inputType = InputType.TYPE_CLASS_TEXT or
            if (hidden) InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD else InputType.TYPE_TEXT_VARIATION_PASSWORD
        showPassword.setText(if (hidden) R.string.hide_password else R.string.show_password)
    }

    /**
     * The button label names what the next tap will do: hide while the view is visible, show while
     * it is gone.
     */
    private fun toggle(view: View, button: Button, show: Int, hide: Int) {
        val showing = view.visibility == VISIBLE
        view.visibility = if (showing) GONE else VISIBLE
        button.setText(if (showing) show else hide)
    }

    private fun field(hint: Int, variation: Int) = EditText(activity).apply {
        isSingleLine = true
        setHint(hint)
        inputType = InputType.TYPE_CLASS_TEXT or variation
    }

    /**
     * The button passes itself to the action, so toggle can relabel the button that was tapped.
     */
    private fun button(text: Int, action: (Button) -> Unit): Button =
        Button(activity).apply { setText(text); setOnClickListener { action(this) } }
}
