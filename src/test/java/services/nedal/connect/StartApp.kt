/*
 * The start command (README): hosts MainActivity under Robolectric with the portal replacement on
 * 127.0.0.1, prints the portal's address and the seeded accounts, and saves the first screen as
 * target/first-screen.png. The test run leaves it out, as surefire runs only classes named *Test.
 */
package services.nedal.connect

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : Screens() {
    @Test
    fun launch() {
        println("Portal replacement: ${portal.address} (type it under Server on the sign-in screen)")
        portal.members.forEach { println("  ${it.email} / ${it.password}, company ${it.company}, ${it.role}") }
        val screen = start().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen saved as target/first-screen.png")
    }
}
