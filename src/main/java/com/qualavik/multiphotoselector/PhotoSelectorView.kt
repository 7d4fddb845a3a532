/*
 * Shows the device's photos in a three-column grid and records which ones the user picks. When the
 * view is attached and has no list yet, it starts a LoadAlbumListCommand, and the command's
 * listener passes the result to applyResult, which builds an adapter over _allItems. Each
 * GridCellView binds one AlbumItem, asks ThumbnailManager for its image and marks its button from
 * _selItems. A tap goes to toggleItem, which changes _selItems under the _maxCount rule, notifies
 * the OnPhotoSelected listener and redraws cells. Callers read the pick either as media-store
 * content Uris or as AlbumItems.
 */
package com.qualavik.multiphotoselector

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualavik.appframework.base.AppInstance
import com.qualavik.appframework.pattern.Command
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.DisplayUtil
import com.qualavik.appframework.util.getDp2px
import com.qualavik.appframework.util.singleClick

class PhotoSelectorView:FrameLayout {
    /**
     * Holds the picks in the order they were made; each cell's selected state is read from here.
     */
    private val _selItems = ArrayList<AlbumItem>()
    /**
     * Stays null until the first load result arrives, and onAttachedToWindow checks it to decide
     * whether to load.
     */
    private var _allItems: ArrayList<AlbumItem>? = null
    companion object {
        /**
         * Shared by every instance through the companion object. The first initControls outside
         * edit mode sets it, and every cell then uses it as its height.
         */
        var itemHeight = 0
        var itemSpacing = 0
    }
    constructor(context:Context):super(context) {
        initControls(context)
    }
    constructor(context:Context, attrs:AttributeSet?):super(context, attrs) {
        initControls(context)
    }

    private var _maxCount = 0
    /**
     * A builder-style setter that returns this so calls can chain. A value of 0 means single pick,
     * where a new choice replaces the old one; a positive value caps a multi pick.
     */
    fun maxCount(value: Int):PhotoSelectorView { _maxCount = value; return this }

    private var _listener: OnPhotoSelected? = null
    fun listener(listener: OnPhotoSelected?):PhotoSelectorView {
        _listener = listener
        return this
    }

    private var _gridView: RecyclerView? = null
    private var _adapter: RecyclerView.Adapter<GridCellView>? = null
    private fun initControls(context:Context) {
        // Skipped in the layout editor and once an earlier instance has set itemHeight. Height is
        // a third of the display width minus getDp2px(45f). For example, a 1080 px display at 3 px
        // per dp gives (1080 - 135) / 3 = 315 px.
        if(isInEditMode == false && itemHeight == 0) {
            itemSpacing = getDp2px(0f)
            itemHeight = (DisplayUtil.getDisplayWidth(false) - getDp2px((5f * 8f)+5f)) / 3
        }

        val grid = RecyclerView(context)
        val spacing = getDp2px(2.5f)
        grid.setPadding(spacing, spacing, spacing, spacing)
        grid.layoutManager = GridLayoutManager(context, 3)
        _gridView = grid
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.setMargins(itemSpacing, itemSpacing, itemSpacing, itemSpacing)
        addView(grid, params)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Loads at most once per list: a reattach keeps the list that applyResult already set. If
        // no result arrived before detach, _allItems is still null and the next attach starts a
        // new load.
        if(_allItems == null)
            reloadList()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        clearListCommand()
    }

    private var _listCommand: Command? = null
    /**
     * Does nothing when no load is pending.
     */
    private fun clearListCommand() {
        val cmd = _listCommand
        if(cmd != null) {
            _listCommand = null
            cmd.cancel()
        }
    }

    private fun reloadList() {
        // Cancels any earlier load first, so only the newest command is kept in _listCommand.
        clearListCommand()
        val ctx = AppInstance.context
        val cmd = LoadAlbumListCommand(ctx.contentResolver)
        _listCommand = cmd.listener {
            // The listener receives the command itself, so it is cast back to read the loaded
            // list.
            val result = (it as LoadAlbumListCommand).result
            applyResult(result)
        }.execute()
    }
    private fun applyResult(list:ArrayList<AlbumItem>) {
        _allItems = list

        // A new adapter is built for each result. It reads _allItems on every call, so
        // getItemCount gives 0 while the list is null.
        _adapter = object:RecyclerView.Adapter<GridCellView>() {
            override fun getItemCount(): Int {
                val data = _allItems
                return data?.size ?: 0
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridCellView {
                val ctx = parent.context
                val childView = ControlUtil.safeInflate(ctx, R.layout.view_photo_grid, parent)
                return GridCellView(childView)
            }
            override fun onBindViewHolder(holder: GridCellView, position: Int) {
                val data = _allItems
                holder.bindData(data!![position])
            }
        }
        _gridView?.adapter = _adapter
    }

    inner class GridCellView(itemView:View):RecyclerView.ViewHolder(itemView) {
        private var item: AlbumItem? = null
        private val ivimage: ImageView
        private val btnImage: ImageButton
        init {
            // Resizes the inflated cell's layout params so every row is itemHeight tall, whatever
            // the layout file says.
            var params = itemView.layoutParams
            params.height = itemHeight
            itemView.layoutParams = params

            ivimage = itemView.findViewById(R.id.iv_image)
            btnImage = itemView.findViewById(R.id.btn_image)
            // Holders are recycled, so the click acts on whichever item the holder bound last.
            btnImage.singleClick { toggleItem(this.item!!) }
        }

        fun bindData(itemData:AlbumItem) {
            item = itemData

            // Clears the recycled image first so an earlier photo does not show while the
            // thumbnail loads.
            ivimage.setImageBitmap(null)
            ThumbnailManager.load(itemData, ivimage)
            btnImage.isSelected = _selItems.indexOf(itemData) != -1
        }
    }

    private fun toggleItem(item:AlbumItem) {
        val data = _allItems
        // The position is found before the selection changes and is used for the single-cell
        // redraw.
        val idx = data!!.indexOf(item)

        var toCheck = (_selItems.indexOf(item) == -1)
        // In single mode, unselecting empties the list and selecting leaves only the tapped item.
        // In multi mode, a tap past _maxCount returns with no listener call and no redraw. For
        // example, with _maxCount 3 and three picks, a fourth unpicked tap changes nothing.
        if(_maxCount == 0) {
            if (toCheck == false)
                _selItems.clear()
            else {
                if (_selItems.size == 0) {
                    _selItems.add(item)
                } else {
                    _selItems.clear()
                    _selItems.add(item)
                }
            }
        } else {
            if (toCheck == false) {
                _selItems.remove(item)
            } else {
                if (_selItems.size < _maxCount) {
                    _selItems.add(item)
                } else {
                    return
                }
            }
        }

        // The listener can read the pick through getSelectedPhoto.
        _listener?.onPhotoSelectChanged(this)
        // With no max count a replaced pick also needs redrawing, so every cell is redrawn;
        // otherwise only the tapped cell is redrawn.
        if(_maxCount == 0)
            _adapter?.notifyDataSetChanged()
        else
            _adapter?.notifyItemChanged(idx)
    }

    fun getSelCount():Int {
        return _selItems.size
    }
    fun getSelectedPhoto():Array<Uri> {
        var count = _selItems.size
        // Builds one Uri per pick, in pick order, by appending the item's origId to the external
        // images content Uri as the last path segment.
        return Array<Uri>(count) { Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${_selItems[it].origId}") }
    }
    fun getSelectedPhotoAlbums():Array<AlbumItem> {
        return _selItems.toTypedArray()
    }
}
