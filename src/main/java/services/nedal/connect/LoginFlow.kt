/*
 * Signs a member in by posting credentials, keeping the returned token, then loading the member id
 * and channels before saving or clearing the stored session and starting the heartbeat. Credential
 * and rate-limit failures become status messages, other exceptions propagate, and the busy state
 * is always cleared.
 */
package services.nedal.connect

import android.net.Uri
import org.json.JSONObject

internal suspend fun MainActivity.loginFlow(email: String, password: String, login: LoginView, endpoint: Uri) {
        try {
            val payload = JSONObject()
                .put("email", email)
                .put("password", password)
                .put("rememberDevice", login.remember.isChecked)
            // The slug is sent only when the company field holds text after trimming.
            login.company.text.toString().trim().takeIf { it.isNotEmpty() }?.let { payload.put("slug", it) }
            // Trailing slashes are stripped, so request paths beginning with a slash don't double
            // it.
            apiBase = endpoint.toString().trimEnd('/')
            session = JSONObject(request("/login", payload)).getString("token")
            // Drop the half-established session if the follow-up calls fail
            try {
                memberId = JSONObject(request("/me")).getString("id")
                showChannels()
            } catch (e: Exception) {
                session = null
                memberId = null
                throw e
            }
            if (login.remember.isChecked) {
                // A storage failure only shows a status, and the login still completes.
                runCatching { sessionStore.write(SessionStore.Saved(session!!, memberId!!, apiBase)) }
                    .onFailure { showStatus(R.string.session_storage_failed) }
            } else {
                sessionStore.clear()
            }
            login.password.text.clear()
            startHeartbeat()
        } catch (e: MainActivity.CredentialsException) {
            login.revealCompany()
            showStatus(R.string.check_credentials)
        } catch (e: MainActivity.RateLimitException) {
            showStatus(R.string.login_rate_limited)
        } finally {
            login.busy(false)
        }
    }
