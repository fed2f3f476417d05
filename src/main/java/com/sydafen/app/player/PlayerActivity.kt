/*
 * Starts playback as soon as the screen is created, taking the title, the URL and a live flag from
 * the launching intent.
 */
package com.sydafen.app.player

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import com.sydafen.app.databinding.ActivityPlayerBinding

/** Plays extra_url in the platform's VideoView; only on-demand streams get seek controls. */
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvTitle.text = intent.getStringExtra("extra_title")
        // A missing extra_is_live counts as on-demand, so such items get the seek and pause
        // controller while live streams get none.
        if (!intent.getBooleanExtra("extra_is_live", false)) {
            binding.videoView.setMediaController(MediaController(this))
        }
        binding.videoView.setVideoURI(Uri.parse(intent.getStringExtra("extra_url") ?: ""))
        // VideoView holds this start until the URI has finished preparing.
        binding.videoView.start()
    }
}
