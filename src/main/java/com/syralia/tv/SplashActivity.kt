/*
 * Gates app start on connectivity. onCreate launches an IO coroutine that checks for an active
 * network with the internet capability, then calls ServerManager.checkAnyServerPing, and pads the
 * total wait to at least 2 seconds. Back on the main thread it either routes onward or shows a
 * blocking retry dialog. Routing goes to MainActivity only when USERNAME and PASSWORD are both
 * saved and non-empty in USER_SESSION, and to LoginActivity otherwise. hideSystemUI is called
 * again on create, resume and focus gain.
 */
package com.syralia.tv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Sembunyikan Status Bar & Navigation Bar sebelum layout digambar
        hideSystemUI(this)
        
        setContentView(R.layout.activity_splash)
        hideSystemUI(this)

        // Cek jaringan & server
        checkNetworkAndServer()
    }

    private fun checkNetworkAndServer() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so no dialog or
        // navigation follows after that.
        lifecycleScope.launch(Dispatchers.IO) {
            // Durasi minimal splash 2 detik
            val startTime = System.currentTimeMillis()

            // 1. Periksa koneksi internet perangkat
            val isNetworkConnected = checkInternetConnection()

            // 2. Periksa ping ke server-server
            var isServerAccessible = false
            if (isNetworkConnected) {
                // The server is pinged only when a network exists, so an offline start spends no
                // time on the ping.
                isServerAccessible = checkServerPing()
            }

            // Tunggu sisa waktu splash screen 2 detik
            val elapsedTime = System.currentTimeMillis() - startTime
            // Example: checks taking 700 ms leave a 1300 ms delay. Checks taking over 2000 ms give
            // a non-positive value, so there is no extra wait.
            val delayMs = 2000L - elapsedTime
            if (delayMs > 0) {
                delay(delayMs)
            }

            // The dialog and startActivity run on the main thread, hence the switch.
            withContext(Dispatchers.Main) {
                if (isNetworkConnected && isServerAccessible) {
                    // Berhasil, lanjut ke layar berikutnya
                    proceedToNextActivity()
                } else {
                    // Gagal (tidak ada internet/server tidak bisa diakses)
                    showErrorDialog(isNetworkConnected)
                }
            }
        }
    }

    private fun checkInternetConnection(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            // API 23 and later query the active network's capabilities, while older versions fall
            // back to the deprecated NetworkInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.activeNetwork ?: return false
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                @Suppress("DEPRECATION")
                val activeNetwork = connectivityManager.activeNetworkInfo
                return activeNetwork != null && activeNetwork.isConnected
            }
        }
        // A missing ConnectivityManager is treated as having no connection.
        return false
    }

    private fun checkServerPing(): Boolean {
        return ServerManager.checkAnyServerPing()
    }

    private fun showErrorDialog(isNetworkConnected: Boolean) {
        // The server message is shown only when a network was present but the ping failed.
        val message = if (!isNetworkConnected) {
            "Koneksi internet tidak tersedia/mati. Silakan periksa jaringan Wi-Fi atau data seluler Anda."
        } else {
            "Server tidak dapat diakses saat ini. Silakan coba beberapa saat lagi."
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Peringatan Jaringan")
        builder.setMessage(message)
        // Because it is not cancelable, back presses and outside taps cannot dismiss it, so the
        // user must either retry or exit.
        builder.setCancelable(false)
        builder.setPositiveButton("Coba Lagi") { dialog, _ ->
            dialog.dismiss()
            // Retrying reruns the full sequence, including a new 2-second minimum.
            checkNetworkAndServer()
        }
        // finishAffinity closes this activity and the activities below it in the same task.
        builder.setNegativeButton("Keluar") { _, _ ->
            finishAffinity()
        }
        builder.create().show()
    }

    private fun proceedToNextActivity() {
        val sharedPref = getSharedPreferences("USER_SESSION", Context.MODE_PRIVATE)
        val savedUsername = sharedPref.getString("USERNAME", null)
        val savedPassword = sharedPref.getString("PASSWORD", null)

        // The saved credentials are only checked for presence here, not validated.
        val nextIntent = if (!savedUsername.isNullOrEmpty() && !savedPassword.isNullOrEmpty()) {
            Intent(this, MainActivity::class.java)
        } else {
            Intent(this, LoginActivity::class.java)
        }
        startActivity(nextIntent)
        // Finishing removes the splash screen, so pressing back on the next screen does not return
        // here.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Sembunyikan ulang bar saat kembali
        hideSystemUI(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The call is repeated on every focus gain, for example when a dialog shown on top closes.
        if (hasFocus) {
            hideSystemUI(this)
        }
    }
}
