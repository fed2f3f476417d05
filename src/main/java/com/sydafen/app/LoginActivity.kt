/*
 * Gates entry to the app on a device activation check against a remote portal, then either
 * forwards to MainActivity or shows manual M3U and Xtream connection forms. onCreate shows the
 * device identity, wires the buttons and tabs, and starts refreshPortal, which loads the device
 * record on the IO dispatcher and handles the result on the main thread. portalLicensed is set
 * only by a successful portal load and gates both connect methods. Each connect method checks its
 * input, verifies the source in a coroutine, saves it through PrefsManager and calls goToMain.
 * setLoading toggles the progress bar and connect buttons around each async step.
 */
package com.sydafen.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.sydafen.app.data.PrefsManager
import com.sydafen.app.databinding.ActivityLoginBinding
import com.sydafen.app.model.PlaylistConfig
import com.sydafen.app.network.M3UParser
import com.sydafen.app.network.PortalClient
import com.sydafen.app.network.XtreamApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: PrefsManager
    /**
     * Stays false until refreshPortal receives a device record, so both connect handlers do
     * nothing before a successful check.
     */
    private var portalLicensed = false
    /**
     * Computed on first use in onCreate, then reused by the copy buttons and every portal load.
     */
    private val identity by lazy { PortalClient.identity(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        prefs = PrefsManager(this)
        binding.tvMac.text = identity.mac
        binding.tvDeviceKey.text = identity.key
        binding.btnCopyMac.setOnClickListener { copyValue("MAC address", identity.mac) }
        binding.btnCopyDeviceKey.setOnClickListener { copyValue("Device Key", identity.key) }
        // Reruns the whole activation check, launching a new coroutine on each press.
        binding.btnReload.setOnClickListener { refreshPortal() }
        binding.btnOpenPortal.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/#connect")))
        }

        // Setup tabs
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 shows the M3U form; any other position shows the Xtream form.
                if (tab.position == 0) {
                    binding.m3uForm.visibility = View.VISIBLE
                    binding.xtreamForm.visibility = View.GONE
                } else {
                    binding.m3uForm.visibility = View.GONE
                    binding.xtreamForm.visibility = View.VISIBLE
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        binding.btnConnectM3u.setOnClickListener { connectWithM3u() }
        binding.btnConnectXtream.setOnClickListener { connectWithXtream() }
        // Runs on every onCreate, including after the activity is recreated.
        refreshPortal()
    }

    private fun refreshPortal() {
        setLoading(true)
        binding.tvActivationStatus.text = "CHECKING ACTIVATION…"
        lifecycleScope.launch {
            // runCatching turns any exception from load into a failed result instead of letting it
            // escape the coroutine. withContext resumes on the main dispatcher, so the view
            // updates below run on the UI thread.
            val result = withContext(Dispatchers.IO) { runCatching { PortalClient.load(identity) } }
            result.onSuccess { device ->
                if (device == null) {
                    handlePortalUnavailable()
                } else {
                    portalLicensed = device.licensed
                    // Persisted so handlePortalUnavailable can still let the user in later when
                    // the portal cannot be reached.
                    prefs.savePortalActivation(device.licensed)
                    if (!device.licensed) {
                        setLoading(false)
                        binding.tvActivationStatus.text = "NOT ACTIVATED · ADD THIS MAC AND KEY ON THE WEB PORTAL"
                        binding.formsContainer.visibility = View.GONE
                    } else {
                        binding.tvActivationStatus.text = "YOUR DEVICE IS ACTIVATED"
                        when {
                            device.sourceType.equals("xtream", true) && device.server.isNotBlank() -> {
                                prefs.saveXtream(device.server.trimEnd('/'), device.username, device.password)
                                goToMain()
                            }
                            device.sourceType.equals("m3u", true) && device.playlistUrl.isNotBlank() -> {
                                prefs.saveM3u(device.playlistUrl)
                                goToMain()
                            }
                            prefs.isLoggedIn() -> goToMain()
                            else -> {
                                setLoading(false)
                                binding.formsContainer.visibility = View.VISIBLE
                            }
                        }
                    }
                }
            }
            // onSuccess is skipped on failure, so this line is the only path that handles a thrown
            // exception.
            if (result.isFailure) handlePortalUnavailable()
        }
    }

    private fun handlePortalUnavailable() {
        // Offline fallback: the user enters only if the last stored activation was licensed and a
        // source is already saved. Otherwise the forms stay hidden until Reload succeeds.
        if (prefs.wasPortalActivated() && prefs.isLoggedIn()) goToMain() else {
            setLoading(false)
            binding.tvActivationStatus.text = "PORTAL TEMPORARILY UNAVAILABLE · PRESS RELOAD"
            binding.formsContainer.visibility = View.GONE
        }
    }

    private fun copyValue(label: String, value: String) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
        Toast.makeText(this, "$label copied", Toast.LENGTH_SHORT).show()
    }

    private fun connectWithM3u() {
        if (!portalLicensed) return
        val url = binding.inputM3uUrl.text.toString().trim()
        if (url.isEmpty()) {
            binding.inputM3uUrl.error = "Vnesi M3U URL"
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                // The parsed playlist is discarded. The call only confirms that the URL can be
                // fetched and parsed, and any exception leaves the user on this screen with the
                // message shown.
                M3UParser().fetchAndParse(url)
                prefs.saveM3u(url)
                goToMain()
            } catch (e: Exception) {
                setLoading(false)
                binding.tvError.text = "Napaka pri povezavi: ${e.message}"
                binding.tvError.visibility = View.VISIBLE
            }
        }
    }

    private fun connectWithXtream() {
        if (!portalLicensed) return
        val server = binding.inputServer.text.toString().trim().removeSuffix("/")
        val username = binding.inputUsername.text.toString().trim()
        val password = binding.inputPassword.text.toString().trim()

        if (server.isEmpty() || username.isEmpty() || password.isEmpty()) {
            binding.tvError.text = "Izpolni vsa polja (strežnik, uporabniško ime, geslo)"
            binding.tvError.visibility = View.VISIBLE
            return
        }

        setLoading(true)
        val config = PlaylistConfig(
            type = PlaylistConfig.SourceType.XTREAM,
            serverUrl = server,
            username = username,
            password = password
        )

        lifecycleScope.launch {
            try {
                // A false result shows a credentials error, and a thrown exception shows a
                // connection error with its message. Only success saves the credentials.
                val authOk = XtreamApiClient(config).authenticate()
                if (authOk) {
                    prefs.saveXtream(server, username, password)
                    goToMain()
                } else {
                    setLoading(false)
                    binding.tvError.text = "Napačni podatki za prijavo"
                    binding.tvError.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                setLoading(false)
                binding.tvError.text = "Napaka pri povezavi: ${e.message}"
                binding.tvError.visibility = View.VISIBLE
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnConnectM3u.isEnabled = !loading
        binding.btnConnectXtream.isEnabled = !loading
        // The error is hidden only when loading starts, so callers can set an error after ending
        // loading without it being cleared.
        if (loading) binding.tvError.visibility = View.GONE
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so Back does not return to it.
        finish()
    }
}
