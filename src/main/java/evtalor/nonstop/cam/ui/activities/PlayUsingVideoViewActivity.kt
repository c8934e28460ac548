package evtalor.nonstop.cam.ui.activities

import android.os.Bundle

import evtalor.nonstop.cam.databinding.ActivityPlayUsingVideoViewBinding

/**
 * Plays the video file whose path is in VIDEO_PATH while the screen is shown, pauses with it and
 * closes at the end of the video.
 */
class PlayUsingVideoViewActivity : BaseActivity() {
    private lateinit var binding: ActivityPlayUsingVideoViewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayUsingVideoViewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Set before the path, so reaching the end always closes the screen.
        binding.videoView.setOnCompletionListener { finish() }
        binding.videoView.setVideoPath(intent.getStringExtra("VIDEO_PATH"))
    }

    override fun onResume() {
        super.onResume()
        // Starting here after a pause continues from the paused position.
        binding.videoView.start()
    }

    override fun onPause() {
        // Paused before super, so playback stops as the screen leaves.
        binding.videoView.pause()
        super.onPause()
    }
}
