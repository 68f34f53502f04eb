/*
 * Shows dispatch only when a retained session asks for it; with a null session or no such request,
 * channels are shown.
 */
package services.nedal.connect

internal suspend fun MainActivity.showInitialScreen(retainedSession: MainActivity.RetainedSession?) {
    if (retainedSession?.openDispatch == true) showDispatch() else showChannels()
}
