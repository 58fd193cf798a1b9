/*
 * Drives the login screens in a landscape 960x540dp configuration, with AppDriver.reset() run
 * before each test. The login helper types the two credentials and clicks the login button. Each
 * test then checks the result through AppDriver.next(), the toasts and dialogs shown, and the
 * USER_SESSION preferences. A valid account must reach MainActivity. A wrong password or an empty
 * field must stay on the login screen with nothing saved. An expired account must get a dialog
 * whose logout returns to LoginActivity.
 */
package com.syralia.tv

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LoginTest {

    @Before
    fun setUp() {
        AppDriver.reset()
    }

    /**
     * Returns the login activity itself so a test can check isFinishing after the submitting
     * click.
     */
    private fun login(user: String, pass: String): LoginActivity {
        val login = AppDriver.launch(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.etUsername).setText(user)
        login.findViewById<EditText>(R.id.etPassword).setText(pass)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun freshStartShowsSplashThenLogin() {
        AppDriver.launch(SplashActivity::class.java)
        assertTrue(AppDriver.next() is LoginActivity)
    }

    @Test
    fun validAccountReachesDashboardWithNameAndCounts() {
        val login = login("demo", "demo123")
        val main = AppDriver.next() as MainActivity
        assertTrue(login.isFinishing)
        // The live count is polled because it appears only once loading has finished; after that,
        // the movie and series counts are read directly.
        AppDriver.waitUntil { main.txtLiveCount.text == "6 SALURAN" }
        assertEquals("4 JUDUL", main.txtMoviesCount.text.toString())
        assertEquals("3 SERIAL", main.txtSeriesCount.text.toString())
        assertEquals("demo", main.findViewById<TextView>(R.id.txtHeaderUsername).text.toString())
        val prefs = AppDriver.app.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        assertEquals("4102444800", prefs.getString("EXP_DATE", null))
        // An unexpired account must not get the expired dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun wrongPasswordAndEmptyFieldsAreRefused() {
        val login = login("demo", "salah")
        // The wrong-password toast is awaited, but the empty-field toast below is read at once, so
        // that refusal must happen synchronously inside the click.
        AppDriver.waitUntil { ShadowToast.getTextOfLatestToast() == "Username atau password salah!" }
        assertFalse(login.isFinishing)

        login("", "demo123")
        assertEquals("Username dan password wajib diisi!", ShadowToast.getTextOfLatestToast())
        // Neither refusal may start an activity or store a USERNAME.
        assertNull(shadowOf(AppDriver.app).nextStartedActivity)
        assertNull(AppDriver.app.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).getString("USERNAME", null))
    }

    @Test
    fun expiredAccountGetsTheExpiredDialogAndLogsOut() {
        login("lama", "lama123")
        AppDriver.next() as MainActivity
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(R.id.txtExpiredMsg).text.toString()
        assertTrue(message, message.contains("BERAKHIR") && message.contains("2020") && message.contains("Username: lama"))

        dialog.findViewById<Button>(R.id.btnExpiredLogout).performClick()
        assertTrue(AppDriver.next() is LoginActivity)
        // Logout must remove every USER_SESSION key, not only the username.
        assertTrue(AppDriver.app.getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).all.isEmpty())
    }
}
