/*
 * Runs request work. An expired session triggers expiry for its token, and any other exception
 * shows a failure status.
 */
package services.nedal.connect

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.runRequestBody(work: suspend () -> Unit) {
    try {
        work()
    } catch (error: CancellationException) {
        throw error
    } catch (error: MainActivity.ExpiredSessionException) {
        expireSession(error.token)
    } catch (error: Exception) {
        showStatus(R.string.failed)
    }
}
