/*
 * Delegates straight to showDispatch and adds no behavior of its own.
 */
package services.nedal.connect

internal suspend fun MainActivity.showDispatchFromChannels() = showDispatch()
