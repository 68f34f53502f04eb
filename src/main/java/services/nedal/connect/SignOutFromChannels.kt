/*
 * Delegates straight to signOut and adds no behavior of its own.
 */
package services.nedal.connect

private suspend fun MainActivity.signOutFromChannels() = signOut()
