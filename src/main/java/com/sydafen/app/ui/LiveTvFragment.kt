/*
 * Shows a Live TV browser that lists categories first, then a two-column channel grid, from which
 * a channel's EPG can be opened and a past program replayed as catch-up. onViewCreated loads the
 * saved PlaylistConfig and calls showCategories. Picking a category goes through openCategory to
 * loadChannels, whose adapter callbacks lead to showEpg, then confirmCatchup, then openPlayer. For
 * Xtream sources every step fetches from XtreamApiClient. For M3U the whole playlist is parsed
 * once into allChannelsCache, and categories and channel lists are derived from it locally.
 */
package com.sydafen.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.sydafen.app.adapter.CategoryAdapter
import com.sydafen.app.adapter.ChannelAdapter
import com.sydafen.app.data.PrefsManager
import com.sydafen.app.databinding.FragmentListBinding
import com.sydafen.app.model.Category
import com.sydafen.app.model.Channel
import com.sydafen.app.model.EpgEntry
import com.sydafen.app.model.PlaylistConfig
import com.sydafen.app.model.PlaylistConfig.SourceType
import com.sydafen.app.network.M3UParser
import com.sydafen.app.network.XtreamApiClient
import com.sydafen.app.player.PlayerActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Live TV browser: categories → channel grid. Favorites are shown via a
 * virtual category at the top. A channel can open the EPG dialog
 * (Xtream Codes only), and from there an aired program can be started
 * as a Catch Up stream.
 */
class LiveTvFragment : Fragment() {

    private var _binding: FragmentListBinding? = null
    /**
     * Throws if read outside the span from onCreateView to onDestroyView, which is why the finally
     * blocks use _binding? instead.
     */
    private val binding get() = _binding!!

    private lateinit var prefs: PrefsManager
    private var config: PlaylistConfig? = null
    private var currentCategory: Category? = null
    /**
     * Used only for M3U sources and filled on the first fetch. Nothing in this class resets it, so
     * the playlist is downloaded at most once per fragment instance.
     */
    private var allChannelsCache: List<Channel>? = null

    companion object {
        /**
         * The id of the virtual favorites category. A real category with this same id would be
         * treated as favorites in loadChannels.
         */
        private const val FAVORITES_ID = "__favorites__"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = PrefsManager(requireContext())
        config = prefs.loadConfig()
        // Going back reloads the categories, which refetches them for Xtream but uses the cache
        // for M3U.
        binding.btnBack.setOnClickListener { showCategories() }
        showCategories()
    }

    private fun showCategories() {
        currentCategory = null
        binding.headerBar.visibility = View.GONE
        // Without a saved config nothing is loaded and the list is not replaced.
        val cfg = config ?: return
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val categories: List<Category> = when (cfg.type) {
                    SourceType.XTREAM -> XtreamApiClient(cfg).getLiveCategories()
                    SourceType.M3U -> {
                        if (allChannelsCache == null) {
                            allChannelsCache = M3UParser().fetchAndParse(cfg.m3uUrl!!).liveChannels
                        }
                        // M3U categories are the distinct group names, sorted, used as both id and
                        // name. For example, groups News, Sport, News become News and Sport, and
                        // loadChannels later filters by that id.
                        allChannelsCache!!.map { it.category }.distinct().sorted()
                            .map { Category(it, it) }
                    }
                }
                // The empty message below checks only the real categories, so it can show even
                // though the favorites row is present.
                val all = listOf(Category(FAVORITES_ID, "★ Priljubljeni")) + categories
                binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
                binding.recyclerView.adapter = CategoryAdapter(all) { cat -> openCategory(cat) }
                binding.tvEmpty.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                // Cancellation happens when the view is destroyed, so it is rethrown rather than
                // written into a binding that may be gone.
                if (e is CancellationException) throw e
                binding.tvEmpty.text = "Napaka pri nalaganju: ${e.message}"
                binding.tvEmpty.visibility = View.VISIBLE
            } finally {
                // This runs even after cancellation, when _binding may already be null.
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }

    private fun openCategory(category: Category) {
        currentCategory = category
        binding.headerBar.visibility = View.VISIBLE
        binding.tvCategoryTitle.text = category.name
        loadChannels(category)
    }

    private fun loadChannels(category: Category) {
        val cfg = config ?: return
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Favorites store stream ids, so the full live channel list is fetched and
                // filtered. For Xtream this is getLiveStreams() with no category, which is
                // uncached.
                val channels: List<Channel> = if (category.id == FAVORITES_ID) {
                    val favs = prefs.getFavorites(PrefsManager.FAV_TYPE_LIVE)
                    allLiveChannels(cfg).filter { it.streamId in favs }
                } else {
                    when (cfg.type) {
                        SourceType.XTREAM -> XtreamApiClient(cfg).getLiveStreams(category.id)
                        // The M3U category id is the group name itself (see showCategories), so
                        // channels are matched on that name.
                        SourceType.M3U -> (allChannelsCache ?: allLiveChannels(cfg))
                            .filter { it.category == category.id }
                    }
                }
                binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
                // isFavorite reads prefs on each call and onToggleFavorite writes them, so the
                // star state comes from storage rather than from the channel list.
                binding.recyclerView.adapter = ChannelAdapter(
                    items = channels,
                    isFavorite = { prefs.isFavorite(PrefsManager.FAV_TYPE_LIVE, it) },
                    onToggleFavorite = { prefs.toggleFavorite(PrefsManager.FAV_TYPE_LIVE, it.streamId) },
                    onShowEpg = { showEpg(cfg, it) },
                    onPlay = { openPlayer(it.name, it.streamUrl) }
                )
                binding.tvEmpty.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding.tvEmpty.text = "Napaka pri nalaganju: ${e.message}"
                binding.tvEmpty.visibility = View.VISIBLE
            } finally {
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * Returns every live channel. The Xtream result is fetched on each call, while the M3U result
     * fills allChannelsCache on first use.
     */
    private suspend fun allLiveChannels(cfg: PlaylistConfig): List<Channel> = when (cfg.type) {
        SourceType.XTREAM -> XtreamApiClient(cfg).getLiveStreams()
        SourceType.M3U -> allChannelsCache
            ?: M3UParser().fetchAndParse(cfg.m3uUrl!!).liveChannels.also { allChannelsCache = it }
    }

    private fun showEpg(cfg: PlaylistConfig, channel: Channel) {
        // Only Xtream provides a short EPG, so other sources get an explanatory dialog instead.
        if (cfg.type != SourceType.XTREAM) {
            AlertDialog.Builder(requireContext())
                .setTitle(channel.name)
                .setMessage("EPG (programski vodič) je na voljo samo za Xtream Codes vir.")
                .setPositiveButton("V redu", null)
                .show()
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val epg = XtreamApiClient(cfg).getShortEpg(channel.streamId)
                if (epg.isEmpty()) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(channel.name)
                        .setMessage("Ni podatkov EPG za ta kanal.")
                        .setPositiveButton("V redu", null)
                        .show()
                    return@launch
                }
                val fmt = SimpleDateFormat("dd.MM. HH:mm", Locale.getDefault())
                // EPG timestamps are in seconds and are multiplied by 1000 for Date. Each label is
                // the start as day.month. hours:minutes, followed by the title.
                val labels = epg.map { "${fmt.format(Date(it.startTimestamp * 1000))} - ${it.title}" }.toTypedArray()

                AlertDialog.Builder(requireContext())
                    .setTitle("EPG: ${channel.name}")
                    .setItems(labels) { _, which ->
                        val program = epg[which]
                        // A tap starts catch-up only on channels that support it; otherwise the
                        // selection does nothing further.
                        if (channel.hasCatchup) {
                            confirmCatchup(cfg, channel, program)
                        }
                    }
                    .apply {
                        // The explanatory message is added only for channels without catch-up.
                        if (!channel.hasCatchup) {
                            setMessage("Ta kanal ne podpira Catch Up (ponovno predvajanje pretečenih oddaj).")
                        }
                    }
                    .setNegativeButton("Zapri", null)
                    .show()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AlertDialog.Builder(requireContext())
                    .setTitle("Napaka")
                    .setMessage("EPG ni bilo mogoče naložiti: ${e.message}")
                    .setPositiveButton("V redu", null)
                    .show()
            }
        }
    }

    private fun confirmCatchup(cfg: PlaylistConfig, channel: Channel, entry: EpgEntry) {
        val now = System.currentTimeMillis() / 1000
        // Both values are in epoch seconds. A program that has not started yet is ignored without
        // any dialog.
        if (entry.startTimestamp > now) return // Future program, can't catch up
        AlertDialog.Builder(requireContext())
            .setTitle(entry.title)
            .setMessage("Želiš predvajati to oddajo preko Catch Up (ponovno predvajanje)?")
            .setPositiveButton("Predvajaj") { _, _ ->
                val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.getDefault())
                // SimpleDateFormat uses the device's default time zone, so the start string is
                // local time in the form year-month-day:hour-minute.
                val startStr = fmt.format(Date(entry.startTimestamp * 1000))
                // Duration in whole minutes, using integer division. For example, 3600 s gives 60
                // and 90 s gives 1, while 30 s or a negative span gives 0 or less, which is raised
                // to 1.
                val durationMin = ((entry.endTimestamp - entry.startTimestamp) / 60).toInt().coerceAtLeast(1)
                val url = cfg.xtreamCatchupUrl(channel.streamId, startStr, durationMin)
                openPlayer("${channel.name}: ${entry.title}", url)
            }
            .setNegativeButton("Prekliči", null)
            .show()
    }

    /**
     * Both live channels and catch-up recordings are sent with extra_is_live set to true.
     */
    private fun openPlayer(title: String, url: String) {
        val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_url", url)
            putExtra("extra_is_live", true)
        }
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so dropping the binding here keeps it from holding
        // the destroyed view hierarchy.
        _binding = null
    }
}
