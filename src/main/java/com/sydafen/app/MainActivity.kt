/*
 * Hosts the three browsing sections in one fragment container and swaps them as the tabs change.
 * Each tab position maps to Live TV, Movies or Series. A fresh start shows Live TV directly, while
 * a recreated activity relies on the fragment manager to restore its section. Logout clears the
 * saved preferences and hands over to LoginActivity.
 */
package com.sydafen.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.sydafen.app.data.PrefsManager
import com.sydafen.app.databinding.ActivityMainBinding
import com.sydafen.app.ui.LiveTvFragment
import com.sydafen.app.ui.MoviesFragment
import com.sydafen.app.ui.SeriesFragment

/** Three sections over one fragment container: Live TV, Movies, Series; and logout. */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 is Live TV and 1 is Movies; any other position, such as 2, falls
                // through to Series.
                showSection(when (tab.position) {
                    0 -> LiveTvFragment()
                    1 -> MoviesFragment()
                    else -> SeriesFragment()
                })
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Tapping the tab already shown keeps the current fragment, along with whatever state
            // it holds.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) showSection(LiveTvFragment())

        binding.btnLogout.setOnClickListener {
            PrefsManager(this).clear()
            startActivity(Intent(this, LoginActivity::class.java))
            // Finishing here means Back from the login screen cannot return to a section after the
            // preferences are gone.
            finish()
        }
    }

    /**
     * Each switch replaces the container's fragment without adding a back-stack entry, so Back
     * leaves the activity instead of stepping through earlier sections.
     */
    private fun showSection(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }
}
