/*
 * Delegates straight to showDispatch and adds no behavior of its own.
 */
package services.nedal.connect

private suspend fun MainActivity.showDispatchFromChannels() = showDispatch()
