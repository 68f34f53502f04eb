/*
 * Hands the suspend block unchanged to runRequest and returns its result.
 */
package services.nedal.connect

internal fun MainActivity.showDispatchRunRequest(block: suspend () -> Unit) = runRequest(block)
