/*
 * Shows a movie browser that first lists categories, then a three-column poster grid for the
 * chosen category, and opens the player when a poster is tapped. The playlist config is read once
 * in onViewCreated. showCategories and loadMovies each start a coroutine tied to the view
 * lifecycle that fetches data either from the Xtream client or by parsing the whole M3U playlist.
 * For M3U, the parsed list stays in allMoviesCache so later views filter it instead of fetching
 * again.
 */
package com.sydafen.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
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
import com.sydafen.app.network.M3UParser
import com.sydafen.app.network.XtreamApiClient
import com.sydafen.app.player.PlayerActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class MoviesFragment : Fragment() {

    private var _binding: FragmentListBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private lateinit var prefs: PrefsManager
    private var config: PlaylistConfig? = null
    /**
     * Null until the first M3U parse; it belongs to the fragment instance, so it survives view
     * recreation.
     */
    private var allMoviesCache: List<Movie>? = null
    /**
     * The list behind the current grid, used to map a tapped poster's id back to its stream URL.
     */
    private var currentMovies: List<Movie> = emptyList()

    companion object {
        // Id of the pseudo-category that lists the user's favourite movies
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
        // Going back reloads the category list; Xtream categories are fetched again, while M3U
        // ones come from the cache.
        binding.btnBack.setOnClickListener { showCategories() }
        showCategories()
    }

    private fun showCategories() {
        binding.headerBar.isVisible = false
        // Without a saved config nothing loads and no progress is shown.
        val cfg = config ?: return
        binding.progressBar.isVisible = true
        binding.tvEmpty.isVisible = false

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val cats = when (cfg.type) {
                    PlaylistConfig.SourceType.XTREAM -> XtreamApiClient(cfg).getVodCategories()
                    PlaylistConfig.SourceType.M3U -> {
                        // Id and name are both the raw category text, so movies in "Drama",
                        // "Action" and "Drama" yield two entries, Action then Drama.
                        if (allMoviesCache == null) allMoviesCache = M3UParser().fetchAndParse(cfg.m3uUrl!!).movies
                        allMoviesCache!!.map { it.category }.distinct().sorted()
                            .map { Category(it, it) }
                    }
                }
                val favoritesCategory = Category(FAVORITES_ID, "★ Priljubljeni")
                // Favourites always comes first, so the empty check uses cats rather than allCats.
                val allCats = listOf(favoritesCategory) + cats
                binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
                binding.recyclerView.adapter = CategoryAdapter(allCats) { openCategory(it) }
                binding.tvEmpty.isVisible = cats.isEmpty()
            } catch (e: Exception) {
                // Cancellation is rethrown so that a coroutine stopped by the view's destruction
                // is not shown as a load error.
                if (e is CancellationException) throw e
                binding.tvEmpty.text = "Napaka pri nalaganju: ${e.message}"
                binding.tvEmpty.isVisible = true
            } finally {
                // Safe calls make this a no-op once the binding has been cleared.
                _binding?.progressBar?.isVisible = false
            }
        }
    }

    private fun openCategory(category: Category) {
        binding.headerBar.isVisible = true
        binding.tvCategoryTitle.text = category.name
        loadMovies(category)
    }

    private fun loadMovies(category: Category) {
        val cfg = config ?: return
        binding.progressBar.isVisible = true
        binding.tvEmpty.isVisible = false

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Favourites are found by matching stored stream ids against the full movie list;
                // for Xtream, that list is fetched again each time.
                val movies = if (category.id == FAVORITES_ID) {
                    val fav = prefs.getFavorites(PrefsManager.FAV_TYPE_MOVIE)
                    allMovies(cfg).filter { it.streamId in fav }
                } else {
                    when (cfg.type) {
                        PlaylistConfig.SourceType.XTREAM -> XtreamApiClient(cfg).getVodStreams(category.id)
                        // The cache is usually filled by showCategories; otherwise allMovies
                        // parses the playlist and fills it.
                        PlaylistConfig.SourceType.M3U -> (allMoviesCache ?: allMovies(cfg)).filter { it.category == category.id }
                    }
                }
                currentMovies = movies
                val items = movies.map { PosterItem(it.streamId, it.name, it.posterUrl) }
                binding.recyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
                // The callbacks read and toggle the favourite state by item id, and the last one
                // opens the player for a tapped item.
                binding.recyclerView.adapter = PosterAdapter(
                    items,
                    { prefs.isFavorite(PrefsManager.FAV_TYPE_MOVIE, it) },
                    { prefs.toggleFavorite(PrefsManager.FAV_TYPE_MOVIE, it.id) },
                    { item ->
                        val movie = currentMovies.first { it.streamId == item.id }
                        // The item id is looked up in currentMovies, the list the items were built
                        // from; if ids repeat, the first match wins.
                        openPlayer(movie.name, movie.streamUrl)
                    }
                )
                binding.tvEmpty.isVisible = currentMovies.isEmpty()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                binding.tvEmpty.text = "Napaka pri nalaganju: ${e.message}"
                binding.tvEmpty.isVisible = true
            } finally {
                _binding?.progressBar?.isVisible = false
            }
        }
    }

    /**
     * Xtream always fetches every VOD stream; M3U parses the playlist only once and then reuses
     * the cache.
     */
    private suspend fun allMovies(cfg: PlaylistConfig): List<Movie> = when (cfg.type) {
        PlaylistConfig.SourceType.XTREAM -> XtreamApiClient(cfg).getVodStreams()
        PlaylistConfig.SourceType.M3U -> allMoviesCache ?: M3UParser().fetchAndParse(cfg.m3uUrl!!).movies.also { allMoviesCache = it }
    }

    private fun openPlayer(title: String, url: String) {
        val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
            putExtra("extra_title", title)
            putExtra("extra_url", url)
            // The false value marks the stream as video on demand rather than live.
            putExtra("extra_is_live", false)
        }
        startActivity(intent)
    }

    /**
     * Dropping the binding keeps the fragment from holding views after they are destroyed.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
