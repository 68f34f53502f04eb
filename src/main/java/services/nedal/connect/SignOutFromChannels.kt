/*
 * Delegates straight to signOut and adds no behavior of its own.
 */
package services.nedal.connect

internal suspend fun MainActivity.signOutFromChannels() = signOut()
