/*
 * Shows a scrolling list of commercial videos read from the app database, each row holding an
 * embedded YouTube player and a title. The fragment builds the list, then loads every stored movie
 * on an IO coroutine and hands the result to the adapter on the main thread. A row's player
 * becomes ready asynchronously, so each row keeps the video id it was last asked to show and cues
 * that id once the player reports ready.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.cmmovie

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Movie

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CmMovieTimelineFragment : BaseFragment() {

    /**
     * The IO dispatcher keeps the database query off the main thread, so the results must be
     * switched to Main before they touch the adapter.
     */
    private val scope: CoroutineScope = createCoroutineScope(Dispatchers.IO)

    private lateinit var adapter: CmMovieTimelineAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_cm_movie_timeline, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)

        // The adapter must be assigned here, before onViewCreated calls loadMovies, because the
        // lateinit property is read there and would throw if it were still unset.
        adapter = CmMovieTimelineAdapter(
            requireContext(),
            lifecycle
        )

        val linearLayoutManager = LinearLayoutManager(context)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = linearLayoutManager

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadMovies()
    }

    private fun loadMovies() {
        scope.launch {

            // requireContext throws if the fragment is no longer attached when this coroutine
            // runs.
            val movies = AppDatabase.getDatabase(context = requireContext()).movieDao().loadAll()

            withContext(Dispatchers.Main) {
                // The whole list is replaced, so every row is redrawn rather than individual
                // changes being animated.
                adapter.movies = movies
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * YouTubeタイムライン
     */
    class CmMovieTimelineAdapter(
        val context: Context,
        private val lifecycle: Lifecycle
    ) : RecyclerView.Adapter<ViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        var movies: List<Movie> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.listitem_cm_movie_timeline, parent, false)
            val viewHolder = ViewHolder(view)
            // Each player view observes the fragment lifecycle so that playback follows it; this
            // happens once per created holder, not on every bind.
            lifecycle.addObserver(viewHolder.youtubePlayerView)

            return viewHolder
        }

        override fun getItemCount(): Int {
            return movies.size
        }

        /**
         * Returns null past the end of the list, e.g. size 3 and position 3, so the bind step
         * skips the row.
         */
        private fun getItem(position: Int): Movie? {
            if (movies.size <= position) {
                return null
            }
            return movies[position]
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val movie = getItem(position) ?: return
            holder.cueVideo(movie.youtubeId!!)
            holder.textMovieTitle.text = movie.title
        }

        /**
         * Uses the movie's movieId as the row id, and -1 for any position past the end.
         */
        override fun getItemId(position: Int): Long {
            if (movies.size <= position) {
                return -1
            }
            return movies[position].movieId.toLong()
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val youtubePlayerView: YouTubePlayerView = itemView.findViewById(R.id.youtube_player)
        val textMovieTitle: TextView = itemView.findViewById(R.id.text_movie_title)
        /**
         * Stays null until the player reports ready, while currentVideoId holds the most recently
         * requested id.
         */
        var player: YouTubePlayer? = null
        var currentVideoId: String? = null

        init {
            youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    player = youTubePlayer
                    // Cues whichever id was set last, starting at 0 seconds.
                    player!!.cueVideo(currentVideoId!!, 0f)
                }
            })
        }

        fun cueVideo(videoId: String) {
            currentVideoId = videoId
            // Before the player is ready, only the id is stored and onReady cues it later; a
            // recycled holder that is already ready cues its new video at once.
            player?.cueVideo(currentVideoId!!, 0f)
        }
    }

    override fun getAnalyticsEventName(): String {
        return "cm-timeline"
    }
}
