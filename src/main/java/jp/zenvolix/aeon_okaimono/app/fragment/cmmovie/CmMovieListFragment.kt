/*
 * Shows stored movies in a vertical list and opens a tapped one in a YouTube app. After the view
 * is created, all movies are read from the app database in an IO coroutine and handed to the
 * adapter on the main thread. A row tap does not act on its own: the adapter posts a
 * MovieSelectedAction holding the row position on the bus. The fragment receives it only while
 * registered, between onResume and onPause, then looks the movie up in the adapter and sends a
 * VIEW intent.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.cmmovie

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.squareup.otto.Subscribe
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Movie
import jp.zenvolix.aeon_okaimono.util.BusHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CmMovieListFragment : BaseFragment() {
    /**
     * This is set in onCreateView, before loadMovies and onMovieSelected can use it.
     */
    lateinit var adapter: CmMovieListAdapter

    /**
     * Runs on the IO dispatcher, so the database read in loadMovies stays off the main thread.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_cm_movie_list, container, false)
        val recyclerView = root.findViewById<RecyclerView>(R.id.recyclerview)
        adapter = CmMovieListAdapter(requireContext())

        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        DividerItemDecoration(requireContext(), layoutManager.orientation).apply {
            // The !! throws if the divider drawable cannot be loaded.
            setDrawable(requireContext().getDrawable(R.drawable.divider_cm_movie_list)!!)
            recyclerView.addItemDecoration(this)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reloads from the database every time the page's view is recreated.
        loadMovies()
    }

    override fun onResume() {
        super.onResume()
        // Register and unregister are paired with resume and pause. Under the pager's
        // resume-only-current behaviour, only a visible list page receives selection events.
        BusHolder.get().register(this)
    }

    override fun onPause() {
        super.onPause()
        BusHolder.get().unregister(this)
    }

    private fun loadMovies() {
        scope.launch {
            val movies = AppDatabase.getDatabase(requireContext()).movieDao().loadAll()
            withContext(Dispatchers.Main) {
                // Replaces the whole list and redraws every row, because no diffing is done; an
                // empty table leaves the list blank.
                adapter.movies = movies
                adapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe
    fun onMovieSelected(action: MovieSelectedAction) {
        // The position comes from when the row was bound, so it may point past the current list;
        // getItem then returns null and the tap is ignored.
        val movie = adapter.getItem(action.position) ?: return
        // Open the movie in the YouTube app, if one is installed
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("vnd.youtube:${movie.youtubeId}")
            putExtra("VIDEO_ID", movie.youtubeId)
        }
        // If no installed app handles the vnd.youtube URI, resolveActivity returns null and the
        // tap does nothing, so startActivity is never called without a handler.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            startActivity(intent)
        }
    }

    class CmMovieListAdapter(val context: Context) :
        RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        var movies: List<Movie> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val container = inflater.inflate(R.layout.listitem_cm_movie_list, parent, false)
            return ViewHolder(container)
        }

        override fun getItemCount(): Int = movies.size

        fun getItem(position: Int): Movie? {
            // Only the upper bound is checked: with 3 movies, position 3 returns null.
            if (movies.size <= position) {
                return null
            }
            return movies[position]
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = getItem(position) ?: return
            holder.layoutContainer.setOnClickListener {
                // The lambda captures the position at bind time, not the Movie itself.
                BusHolder.get().post(MovieSelectedAction(position))
            }
            holder.textMovieTitle.text = movie.title

            Glide.with(holder.imageThumbnail)
                .load(movie.image)
                .into(holder.imageThumbnail)
        }

        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // Clearing cancels any pending load, so a reused row does not show an old thumbnail.
            Glide.with(holder.imageThumbnail).clear(holder.imageThumbnail)
        }

        override fun getItemId(position: Int): Long {
            if (movies.size <= position) {
                // Positions past the end yield -1; otherwise the id is the movie's movieId.
                return -1
            }
            return movies[position].movieId.toLong()
        }
    }

    class ViewHolder(container: View) : RecyclerView.ViewHolder(container) {
        val layoutContainer: View = container
        val imageThumbnail: ImageView = container.findViewById(R.id.image_thumbnail)
        val textMovieTitle: TextView = container.findViewById(R.id.text_movie_title)

    }

    /**
     * Carries only the position, so the receiver resolves it against the adapter's current list.
     */
    data class MovieSelectedAction(val position: Int)

    override fun getAnalyticsEventName(): String = "cm-list"
}
