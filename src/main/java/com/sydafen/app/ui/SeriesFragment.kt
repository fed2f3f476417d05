/*
 * Browses series from the saved playlist in three steps: a category list, a three-column poster
 * grid for one category, and an episode dialog that starts the player. Control flows from
 * showCategories to openCategory, then to openEpisodesXtream or openEpisodesM3u, then to
 * showEpisodePicker and openPlayer. Series data lives in fragment fields, so it survives when the
 * view is recreated: xtreamSeriesCache for Xtream sources and m3uSeriesMap for M3U sources. Every
 * category list starts with a favorites entry, which filters by ids stored through PrefsManager.
 * Loading runs in coroutines tied to the view lifecycle.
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
import com.sydafen.app.adapter.PosterAdapter
import com.sydafen.app.adapter.PosterItem
import com.sydafen.app.data.PrefsManager
import com.sydafen.app.databinding.FragmentListBinding
import com.sydafen.app.model.Category
import com.sydafen.app.model.Movie
import com.sydafen.app.model.PlaylistConfig
import com.sydafen.app.model.Series
import com.sydafen.app.network.M3UParser
import com.sydafen.app.network.XtreamApiClient
import com.sydafen.app.player.PlayerActivity

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class SeriesFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window.
     */
    private var _binding: FragmentListBinding? = null
    private val binding get() = _binding!!
    private lateinit var prefs: PrefsManager
    /**
     * Stays null when no playlist is saved, and then showCategories returns before showing or
     * loading anything.
     */
    private var config: PlaylistConfig? = null

    // cached state
    private var xtreamSeriesCache: List<Series>? = null
    /**
     * Holds the last filtered Xtream list and is read only to decide whether the empty message
     * shows.
     */
    private var currentXtreamSeries: List<Series> = emptyList()
    /**
     * Series name mapped to its episodes; an empty map counts as not loaded, so a playlist with no
     * series is fetched and parsed again on each showCategories call.
     */
    private var m3uSeriesMap: Map<String, List<Movie>> = emptyMap()
    private var currentM3uSeriesNames: List<String> = emptyList()

    companion object {
        // Sentinel category id that openCategory checks to filter by stored favorites instead of
        // by category.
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
        // The back button rebuilds the category list, which mostly comes from the cached fields
        // rather than the network.
        binding.btnBack.setOnClickListener { showCategories() }
        showCategories()
    }

    private fun showCategories() {
        binding.headerBar.visibility = View.GONE
        // The header is hidden before this check, so a missing config still leaves the list screen
        // without a header.
        val cfg = config ?: return
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val categories = when (cfg.type) {
                    PlaylistConfig.SourceType.XTREAM -> {
                        // The series list is fetched once and shared with openCategory, but
                        // categories are requested again on every call.
                        if (xtreamSeriesCache == null) {
                            xtreamSeriesCache = XtreamApiClient(cfg).getSeriesList()
                        }
                        XtreamApiClient(cfg).getSeriesCategories()
                    }
                    PlaylistConfig.SourceType.M3U -> {
                        if (m3uSeriesMap.isEmpty()) {
                            // Assumes an M3U config always has a URL; a null URL throws here and
                            // reaches the catch, which shows the error text.
                            val result = M3UParser().fetchAndParse(cfg.m3uUrl!!)
                            m3uSeriesMap = result.seriesGrouped
                        }
                        // Categories come from the episodes themselves: episode categories Drama,
                        // Comedy, Drama become Comedy, Drama, each with id equal to name, which
                        // openCategory then compares against episode categories.
                        m3uSeriesMap.values.flatten()
                            .map { it.category }
                            .distinct()
                            .sorted()
                            .map { Category(it, it) }
                    }
                }

                // Favorites always comes first, so the list is never empty; the empty message
                // depends only on the real categories.
                val withFav = listOf(Category(FAVORITES_ID, "★ Priljubljeni")) + categories
                binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
                binding.recyclerView.adapter = CategoryAdapter(withFav) { cat ->
                    openCategory(cfg, cat)
                }
                binding.tvEmpty.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE

            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed view stops the coroutine instead of
                // writing error text.
                if (e is CancellationException) throw e
                binding.tvEmpty.text = "Napaka pri nalaganju: ${e.message}"
                binding.tvEmpty.visibility = View.VISIBLE
            } finally {
                // Uses _binding because the view may already be destroyed when this runs.
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }

    private fun openCategory(cfg: PlaylistConfig, category: Category) {
        binding.headerBar.visibility = View.VISIBLE
        binding.tvCategoryTitle.text = category.name
        binding.progressBar.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                when (cfg.type) {
                    PlaylistConfig.SourceType.XTREAM -> {
                        // Covers a category opened before showCategories filled the cache, and
                        // stores the result for later calls.
                        val all = xtreamSeriesCache ?: XtreamApiClient(cfg).getSeriesList().also { xtreamSeriesCache = it }
                        val filtered = if (category.id == FAVORITES_ID) {
                            val favs = prefs.getFavorites(PrefsManager.FAV_TYPE_SERIES)
                            all.filter { favs.contains(it.seriesId) }
                        } else {
                            all.filter { it.category == category.id }
                        }
                        currentXtreamSeries = filtered
                        // The Xtream seriesId serves both as the poster id and as the favorite
                        // key.
                        val items = filtered.map { s -> PosterItem(s.seriesId, s.name, s.posterUrl) }
                        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                        binding.recyclerView.adapter = PosterAdapter(
                            items,
                            isFavorite = { id -> prefs.isFavorite(PrefsManager.FAV_TYPE_SERIES, id) },
                            onFavoriteClick = { item -> prefs.toggleFavorite(PrefsManager.FAV_TYPE_SERIES, item.id) },
                            onItemClick = { item -> openEpisodesXtream(cfg, item.id) }
                        )
                        // Reads the field just assigned from filtered, so it reflects this
                        // category.
                        binding.tvEmpty.visibility = if (currentXtreamSeries.isEmpty()) View.VISIBLE else View.GONE
                    }
                    PlaylistConfig.SourceType.M3U -> {
                        // M3U series have no numeric id; the hash of the series name stands in for it
                        val names = if (category.id == FAVORITES_ID) {
                            val favs = prefs.getFavorites(PrefsManager.FAV_TYPE_SERIES)
                            // The favorite key is the name's String.hashCode, which depends only
                            // on its content, so it matches across runs and matches the PosterItem
                            // ids built below.
                            m3uSeriesMap.keys.filter { favs.contains(it.hashCode()) }
                        } else {
                            // A series is included when any of its episodes is in the category, so
                            // a series spread over two categories appears in both.
                            m3uSeriesMap.filter { (_, eps) -> eps.any { ep -> ep.category == category.id } }
                                .keys.toList()
                        }
                        currentM3uSeriesNames = names
                        val items = names.map { name ->
                            PosterItem(name.hashCode(), name, m3uSeriesMap[name]?.firstOrNull()?.posterUrl)
                        }
                        binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                        binding.recyclerView.adapter = PosterAdapter(
                            items,
                            isFavorite = { id -> prefs.isFavorite(PrefsManager.FAV_TYPE_SERIES, id) },
                            onFavoriteClick = { item -> prefs.toggleFavorite(PrefsManager.FAV_TYPE_SERIES, item.id) },
                            onItemClick = { item -> openEpisodesM3u(item.title) }
                        )
                        binding.tvEmpty.visibility = if (currentM3uSeriesNames.isEmpty()) View.VISIBLE else View.GONE
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding.tvEmpty.text = "Napaka pri nalaganju: ${e.message}"
                binding.tvEmpty.visibility = View.VISIBLE
            } finally {
                _binding?.progressBar?.visibility = View.GONE
            }
        }
    }

    private fun openEpisodesXtream(cfg: PlaylistConfig, seriesId: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val seasons = XtreamApiClient(cfg).getSeriesInfo(seriesId)
                // Flattens seasons into one list whose order matches the dialog rows; season 1,
                // episode 2 titled X gives the label S1 E2 - X.
                val allEpisodes = seasons.flatMap { season ->
                    season.episodes.map { ep ->
                        Pair("S${season.seasonNumber} E${ep.episodeNumber} - ${ep.title}", ep)
                    }
                }
                // The dialog index picks the pair at the same position in allEpisodes.
                showEpisodePicker(allEpisodes.map { it.first }) { idx ->
                    val (_, ep) = allEpisodes[idx]
                    openPlayer(ep.title, ep.streamUrl)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Unlike the list loaders, this shows no progress bar and has no finally step.
                binding.tvEmpty.text = "Napaka: ${e.message}"
                binding.tvEmpty.visibility = View.VISIBLE
            }
        }
    }

    private fun openEpisodesM3u(seriesName: String) {
        // An unknown name returns silently without a dialog.
        val episodes = m3uSeriesMap[seriesName] ?: return
        showEpisodePicker(episodes.map { it.name }) { idx ->
            val ep = episodes[idx]
            openPlayer(ep.name, ep.streamUrl)
        }
    }

    private fun showEpisodePicker(labels: List<String>, onPick: (Int) -> Unit) {
        // No dialog is built for an empty list, so a series without episodes does nothing when
        // tapped.
        if (labels.isEmpty()) return
        AlertDialog.Builder(requireContext())
            .setTitle("Izberi epizodo")
            .setItems(labels.toTypedArray()) { _, idx -> onPick(idx) }
            .show()
    }

    private fun openPlayer(title: String, url: String) {
        // Extras use fixed string keys that the receiving activity must read with the same names;
        // extra_is_live is always false here.
        val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_url", url)
            putExtra("extra_is_live", false)
        }
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the view reference is dropped; cached series data stays on the fragment for the
        // next view.
        _binding = null
    }
}
