package com.syralia.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Logs in against the server and stores the session (USERNAME, PASSWORD, EXP_DATE) that the other
 * screens read, then opens the dashboard.
 */
class LoginActivity : AppCompatActivity() {

    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideSystemUI(this)
        setContentView(R.layout.activity_login)
        hideSystemUI(this)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)

        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString().trim()
            if (username.isEmpty() || password.isEmpty()) {
                showCustomToast(this, "Username dan password wajib diisi!")
                return@setOnClickListener
            }

            lifecycleScope.launch(Dispatchers.IO) {
                val result = ServerManager.performDualServerLogin(client, this@LoginActivity, username, password)
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE).edit()
                            .putString("USERNAME", username)
                            .putString("PASSWORD", password)
                            .putString("EXP_DATE", result.expDate)
                            .apply()
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    } else {
                        showCustomToast(this@LoginActivity, result.errorMessage ?: "")
                    }
                }
            }
        }
    }
}
