/*
 * Opens alert composition for the audience at the given position; an index outside the list
 * throws.
 */
package services.nedal.connect

internal suspend fun MainActivity.composeChosenAudience(
    audiences: List<MainActivity.AlertAudience>,
    index: Int,
) {
    composeAlert(audiences[index])
}
