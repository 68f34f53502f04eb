package services.nedal.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest : Screens() {
    @Test
    fun rememberedSignInStartsOnChannels() {
        val activity = start()
        activity.signIn("amal@nedal.services", remember = true)
        activity.button("Operations")
        activity.button("Yard")
        assertEquals(activity.memberId, SessionStore(activity).read()?.memberId)
        val next = start()
        next.button("Yard")
        assertNull(next.views().filterIsInstance<LoginView>().firstOrNull())
    }
}
