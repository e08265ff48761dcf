/*
 * A ConstraintLayout with a header and a RecyclerView that lists podcasts or episodes, either in a
 * horizontal row or in a four-column grid chosen by an XML attribute. Callers fill it through
 * setObjects, which changes the objects list that the inner adapter reads directly and then
 * notifies the adapter. Tapping a podcast copies it out of Realm, refreshes it on a background
 * thread with StandardPodcastCollector and opens PodcastDetailsActivity on the UI thread. Tapping
 * an episode launches PlayerActivity, and a long press opens a popup menu. All holders share the
 * loadingDialog, and it is dismissed when the view detaches.
 */
package sanity.podcast.freak.views

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.realm.RealmObject

import sanity.itunespodcastcollector.podcast.collector.StandardPodcastCollector
import sanity.itunespodcastcollector.podcast.data.Episode
import sanity.itunespodcastcollector.podcast.data.Podcast
import sanity.podcast.freak.CommonOperations
import sanity.podcast.freak.R
import sanity.podcast.freak.UserDataManager
import sanity.podcast.freak.activities.PlayerActivity
import sanity.podcast.freak.activities.PodcastDetailsActivity
import sanity.podcast.freak.databinding.ViewMenuHorizontalListBinding
import sanity.podcast.freak.services.DownloadEpisodeService

class MenuHorizontalListView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {

    private lateinit var binding: ViewMenuHorizontalListBinding
    /**
     * This is the same list instance the adapter receives as items, so any change here changes
     * what the adapter shows, and it must be followed by an adapter notification.
     */
    val objects: ArrayList<Any> = ArrayList()
    val adapter = HorizontalAdapter(objects)
    /**
     * Runs after an item opens another screen: after PodcastDetailsActivity starts from a podcast
     * tap, and after each episode launch. By default it does nothing.
     */
    var showInterstitialCallback = Runnable { }
    /**
     * The header's click listener reads this property at click time, so assigning a new lambda
     * after init still takes effect.
     */
    var headerTextClickCallback: (() -> Unit) = {

    }
    /**
     * One dialog for the whole view, shared by every view holder. fetchPodcast shows it, and the
     * worker thread or onDetachedFromWindow dismisses it.
     */
    val loadingDialog = ProgressDialog(context)
    val size: Int
        get() {
            return objects.size
        }

    init {
        binding = ViewMenuHorizontalListBinding.inflate(LayoutInflater.from(context), this, true)

        // read the header title attribute
        val headerAttrs = context.obtainStyledAttributes(
            attrs, R.styleable.MenuHorizontalListView, 0, 0
        )

        // Index 0 of the styleable array holds the header title, and index 1 holds the layout type
        // read below.
        var receivedString: String? = headerAttrs.getString(0)
        binding.headerText.text = receivedString
        // recycle the array when done
        headerAttrs.recycle()
        // read the header title and the layout type attributes
        val layoutAttrs = context.obtainStyledAttributes(
            attrs, R.styleable.MenuHorizontalListView
        )
        receivedString = layoutAttrs.getString(0)
        binding.headerText.text = receivedString
        val layoutManager: RecyclerView.LayoutManager
        // layout type 1 shows the items as a grid
        if (layoutAttrs.getInt(1, 0) == 1) {
            // isGrid must be set before the RecyclerView creates any holder, because
            // onCreateViewHolder picks the item layout from it.
            layoutManager = GridLayoutManager(context, 4)
            adapter.isGrid = true
        } else {
            layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        // recycle the array when done
        layoutAttrs.recycle()
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        binding.headerText.setOnClickListener { headerTextClickCallback() }
    }


    /**
     * If items are already shown and the new list is equal element by element, it returns with no
     * change. Otherwise it removes the old rows, adds the new ones and hides the whole view when
     * the list is empty. For example, with 3 items shown and a different list of 2 passed in, it
     * notifies removal of range 0..3, then insertion of 2, and the view stays visible. When the
     * current list is empty, the equality check is skipped.
     */
    fun setObjects(objects: List<Any>) {
        if (this.objects.size > 0) {
            if (objects != this.objects) {
                // The count is captured before clear(), because clear() sets the size to zero and
                // the removal notice needs the old count.
                val size = this.objects.size
                this.objects.clear()
                adapter.notifyItemRangeRemoved(0, size)
            } else {
                return
            }
        }
        // Any list delivered, even an empty one, ends the loading state started by
        // showProgressBar.
        if (binding.progressBar.visibility == View.VISIBLE) {
            binding.progressBar.visibility = GONE
        }
        this.objects.addAll(objects)
        adapter.notifyItemRangeInserted(0, objects.size)
        if (objects.size > 0) {
            if (binding.root.visibility != View.VISIBLE)
                binding.root.visibility = View.VISIBLE
        } else if (binding.root.visibility == View.VISIBLE)
            binding.root.visibility = GONE
        adapter.notifyDataSetChanged()
    }

    /**
     * The dialog is dismissed here so it does not stay on screen after the view leaves its window
     * while a fetch is running.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (loadingDialog.isShowing)
            loadingDialog.dismiss()
    }


    /**
     * items is the outer objects list. isGrid decides which item layout each new holder inflates.
     */
    inner class HorizontalAdapter(private val items: ArrayList<Any>) :
        RecyclerView.Adapter<HorizontalAdapter.MyViewHolder>() {

        inner class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            /**
             * These ids are used both when menu items are added and when clicks are matched in
             * showPopupMenu.
             */
            val POPUP_DESCRIPTION_ID = 0
            val POPUP_DOWNLOAD_ID = 1
            val POPUP_CHAPTERS_ID = 2
            private val coverImage: ImageView = itemView.findViewById(R.id.cover)
            private val titleText: TextView = itemView.findViewById(R.id.episodeTitle)
            private val textLayout: LinearLayout = itemView.findViewById(R.id.textLayout)
            private val container: ConstraintLayout = itemView.findViewById(R.id.mainContainer)


            /**
             * It copies the Realm-managed podcast into a plain object before closing the instance,
             * because the worker thread reads it after that point. The thread looks the podcast up
             * by feed URL when that URL is non-empty and by collectionId otherwise. It falls back
             * to collectionId when the first lookup returns null. On failure it dismisses the
             * dialog and shows a toast. On success it opens the details screen with the refreshed
             * podcast.
             */
            private fun fetchPodcast(obj: Any, view: View) {
                var finalPodcast: Podcast? = null
                val collector = StandardPodcastCollector()
                loadingDialog.setTitle(itemView.context.getString(R.string.downloading))
                loadingDialog.setMessage(itemView.context.getString(R.string.collecting_data))
                val podcast =
                    UserDataManager.getInstance(this.itemView.context)
                        .copyFromRealm(
                            (obj as RealmObject)
                        ) as Podcast?
                UserDataManager.getInstance(this.itemView.context)
                    .finishInstance()
                // When the copy is null the dialog was never shown, so dismissing it here has
                // nothing to close.
                if (podcast != null) {
                    val updatePodcast = Thread {
                        if (activity(this.itemView.context) != null) {
                            var p: Podcast?
                            p = if (podcast.feedUrl != null) {
                                if (podcast.feedUrl.length > 0) {
                                    collector.getPodcast(podcast.feedUrl)
                                } else {
                                    collector.getPodcastByID(
                                        podcast.collectionId,
                                        podcast
                                    )
                                }
                            } else {
                                collector.getPodcastByID(
                                    podcast.collectionId,
                                    podcast
                                )
                            }
                            // If a feed URL lookup fails, the podcast is looked up again by
                            // collectionId. If the first attempt was already by id, the same
                            // lookup runs a second time.
                            if (p == null)
                                p = collector.getPodcastByID(
                                    podcast.collectionId,
                                    podcast
                                )
                            finalPodcast = p
                            if (finalPodcast == null) {
                                if (activity(this.itemView.context) != null) {
                                    activity(this.itemView.context)!!.runOnUiThread {
                                        loadingDialog.dismiss()
                                        Toast.makeText(
                                            activity(this.itemView.context),
                                            R.string.retrieving_data_failed,
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }
                                }
                            } else {
                                // The fetched podcast takes these locally kept values (colors,
                                // subscription flag, last episode id) from the stored copy, so the
                                // details screen keeps the user's state.
                                finalPodcast!!.dominantColor = podcast.dominantColor
                                finalPodcast!!.dominantColorDark = podcast.dominantColorDark
                                finalPodcast!!.isSubscribed = podcast.isSubscribed
                                finalPodcast!!.lastEpisodeId = podcast.lastEpisodeId
                                val activity = activity(this.itemView.context)
                                activity?.runOnUiThread {
                                    val intent = Intent(
                                        activity,
                                        PodcastDetailsActivity::class.java
                                    )
                                    intent.putExtra(
                                        "podcastgo.PODCAST_DATA_EXTRA",
                                        finalPodcast as Parcelable
                                    )
                                    loadingDialog.dismiss()
                                    // The details activity starts through the outer view's
                                    // context, and the dialog is dismissed first.
                                    CommonOperations.startActivity(context, intent)
                                    showInterstitialCallback.run()
                                }
                            }
                        }
                    }
                    // show() runs on the UI thread before the thread starts, and the thread
                    // dismisses the dialog only through runOnUiThread, so the dismiss always comes
                    // after the show.
                    loadingDialog.show()
                    updatePodcast.start()
                } else {
                    loadingDialog.dismiss()
                }
            }

            /**
             * This variant also passes the cover ImageView to PlayerActivity.launch. bind chooses
             * it over playEpisode.
             */
            private fun playEpisodeWithCover(obj: Episode, view: View) {
                PlayerActivity.launch(
                    activity(this.itemView.context),
                    listOf(
                        obj,
                    ),
                    false,
                    this.coverImage
                )
                showInterstitialCallback.run()
            }

            private fun playEpisode(obj: Episode, view: View) {
                PlayerActivity.launch(
                    activity(this.itemView.context),
                    listOf(
                        obj,
                    ),
                    false,
                )
                showInterstitialCallback.run()
            }

            /**
             * The popup is anchored to the holder's view, not to the item parameter. Description
             * and Episodes are always added. Download is added only when the episode's
             * downloadState equals DOWNLOAD_STATE_NONE. The method returns true so the long press
             * is consumed.
             */
            private fun showPopupMenu(obj: Any, item: View): Boolean {
                val popup = PopupMenu(this.itemView.context, view)
                popup.menu.add(1, POPUP_DESCRIPTION_ID, 1, R.string.description)
                popup.menu.add(1, POPUP_CHAPTERS_ID, 1, R.string.episodes)
                if ((obj as Episode).downloadState == Episode.DOWNLOAD_STATE_NONE)
                    popup.menu.add(1, POPUP_DOWNLOAD_ID, 1, R.string.download)
                popup.show()
                // The listener is attached after show(). That works because menu clicks can only
                // arrive later on the UI thread.
                popup.setOnMenuItemClickListener {
                    val id = it.itemId
                    if (id == POPUP_CHAPTERS_ID) {
                        val intent = Intent(
                            itemView.context,
                            PodcastDetailsActivity::class.java
                        )
                        intent.putExtra(
                            "podcastgo.PODCAST_DATA_EXTRA",
                            (obj as Episode).podcast
                        )
                        CommonOperations.startActivity(itemView.context, intent)
                        return@setOnMenuItemClickListener true
                    } else if (id == POPUP_DESCRIPTION_ID) {
                        CommonOperations.showDescriptionDialog(
                            this.itemView.context,
                            (obj as Episode)
                        )
                        return@setOnMenuItemClickListener true
                    } else if (id == POPUP_DOWNLOAD_ID) {
                        // The episode is copied out of Realm before the Realm instance is finished
                        // and the copy is handed to the download service.
                        val original =
                            UserDataManager.getInstance(this.itemView.context)
                                .copyFromRealm(
                                    obj as RealmObject
                                ) as Episode
                        UserDataManager.getInstance(this.itemView.context)
                            .finishInstance()
                        DownloadEpisodeService.startActionDownloadEpisode(
                            this.itemView.context,
                            original,
                            true
                        )
                        return@setOnMenuItemClickListener true
                    }
                    return@setOnMenuItemClickListener false
                }
                return true
            }

            /**
             * It unwraps the ContextWrapper chain through baseContext until it finds an Activity.
             * For example, a ContextThemeWrapper around an Activity returns that Activity after
             * one step. It returns null for null input or when the chain ends in a context that is
             * not a wrapper.
             */
            fun activity(context: Context?): Activity? {
                var context = context
                while (context is ContextWrapper) {
                    if (context is Activity) {
                        return context
                    }
                    context = context.baseContext
                }
                return null
            }

            /**
             * Podcasts use artworkUrlBig and dominantColor. Episodes use the episode image when
             * the podcast's isShowEpisodeImage is set and the podcast artwork otherwise, and they
             * use the podcast's dark color. Only episodes get a long-press menu.
             */
            fun bind(item: Any) {
                if (item is Podcast) {
                    // The image is loaded only for a non-empty URL, scaled to fit inside the cover
                    // view, with a placeholder shown while loading.
                    if (item.artworkUrlBig.length > 0) Picasso.get().load(
                        item.artworkUrlBig
                    ).placeholder(R.drawable.placeholder).fit().centerInside().into(
                        this.coverImage
                    )
                    this.titleText.text = item.collectionName
                    this.textLayout.setBackgroundColor(item.dominantColor)
                    this.container.setBackgroundColor(item.dominantColor)
                    this.itemView.setOnClickListener { fetchPodcast(item, it) }
                }
                if (item is Episode) {
                    val url =
                        if (item.podcast.isShowEpisodeImage) item.imageUrl else item.podcast.artworkUrlBig
                    if (url != null && url.length > 0) Picasso.get().load(url)
                        .placeholder(R.drawable.placeholder).fit().centerInside().into(
                            this.coverImage
                        )
                    this.titleText.text = item.title
                    this.textLayout.setBackgroundColor(item.podcast.dominantColorDark)
                    this.container.setBackgroundColor(item.podcast.dominantColorDark)
                    // For example, with isShowEpisodeImage false and an episode imageUrl equal to
                    // the podcast's artworkUrlBig, the cover variant is still chosen. With a
                    // different imageUrl, plain playEpisode is used.
                    if (item.podcast.isShowEpisodeImage || (item.imageUrl == item.podcast.artworkUrlBig))
                        this.itemView.setOnClickListener { playEpisodeWithCover(item, it) }
                    else
                        this.itemView.setOnClickListener { playEpisode(item, it) }
                    this.itemView.setOnLongClickListener { showPopupMenu(item, it) }
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * This is read only in onCreateViewHolder, so changing it later affects only holders
         * created afterwards.
         */
        var isGrid = false
        override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
            val obj = items[position]
            holder.bind(obj)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
            val view =
                if (isGrid) LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_menu_podcast_grid, parent, false)
                else LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_menu_podcast, parent, false)
            return MyViewHolder(view)
        }
    }

    /**
     * This replaces the title taken from the XML attribute in init.
     */
    fun setTitle(value: String) {
       val title = binding.headerText
            title.text= value
        findViewById<TextView>(R.id.headerText).text = value
    }

    /**
     * The progress bar stays visible until the next setObjects call hides it.
     */
    fun showProgressBar() {
        binding.progressBar.visibility = View.VISIBLE
    }
}
