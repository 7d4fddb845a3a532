/*
 * Shows the device's images as a three-column grid and tracks which ones the user picked. On
 * attach it builds the grid and starts a PhotoListLoadTask whose result becomes the adapter's
 * data. Each cell's image comes from ThumbnailCache, and each cell's button carries its PhotoItem
 * as a tag so a click maps back to the item. Selection changes go to the listener, and
 * getSelectedPhoto turns the picks into media store URIs. Detaching cancels the load and drops the
 * listener.
 */
package com.qualavik.mylittlepet.ui.photo;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import app.command.Command;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;

import java.util.ArrayList;

import util.DisplayUtil;

public class PhotoSelectorView extends FrameLayout implements View.OnClickListener {
    /**
     * 0 means single selection, where a new pick replaces the old one; a value above 0 caps a
     * multiple selection.
     */
    int maxCount;
    ArrayList<PhotoItem> selected = new ArrayList<>();
    GridView gridView;
    ArrayAdapter<PhotoItem> adapter;
    PhotoListLoadTask loadTask;
    PhotoSelectionListener listener;
    /**
     * Shared by every instance and computed once, on the first grid setup outside the layout
     * editor.
     */
    static int thumbnailSize = 0;
    static int itemSpacing = 0;

    public PhotoSelectorView(Context context) {
        super(context);
    }

    public PhotoSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface PhotoSelectionListener {
        void onPhotoSelectChanged(PhotoSelectorView view);
    }

    public void setListener(PhotoSelectionListener listener) {
        this.listener = listener;
    }

    void setPhotos(ArrayList<PhotoItem> photos) {
        // Resource id 0 goes unused because getView inflates its own layout and fills it through
        // bindItem.
        adapter = new ArrayAdapter<PhotoItem>(getContext(), 0, photos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_photo_grid, parent, false);
                }
                bindItem(convertView, position);
                return convertView;
            }
        };
        gridView.setAdapter(adapter);
    }

    void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    void clearGrid() {
        cancelLoad();
        listener = null;
        gridView.setAdapter(null);
    }

    void initGrid(Context context) {
        if (thumbnailSize == 0 && isInEditMode() == false) {
            itemSpacing = DisplayUtil.PixelFromDP(5.0f);
            // Three equal columns fill the display width after three spacings, then the result is
            // scaled by 172/226. A 1080 pixel display with 15 pixel spacing gives (1080-45)/3=345,
            // then 345*172/226=262 in integer math.
            thumbnailSize = (DisplayUtil.getDisplayWidth(false) - (itemSpacing * 3)) / 3;
            thumbnailSize = thumbnailSize * 172 / 226;
        }
        gridView = new GridView(context);
        gridView.setNumColumns(3);
        gridView.setHorizontalSpacing(itemSpacing);
        gridView.setVerticalSpacing(itemSpacing);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(itemSpacing, itemSpacing, itemSpacing, itemSpacing);
        addView(gridView, params);
    }

    void bindItem(View view, int position) {
        PhotoItem item = adapter.getItem(position);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, thumbnailSize);
        ImageView image = (ImageView)view.findViewById(R.id.iv_image);
        image.setLayoutParams(params);
        // Clears the recycled cell's old picture before the cache or a load task fills it.
        image.setImageBitmap(null);
        ThumbnailCache.getInstance().load(item, image);
        ImageButton imageButton = (ImageButton)view.findViewById(R.id.btn_image);
        imageButton.setTag(item);
        imageButton.setOnClickListener(this);
        // The selected state is rebuilt from the list on every bind, which lets
        // notifyDataSetChanged unhighlight a replaced single pick.
        imageButton.setSelected(selected.indexOf(item) != -1);
    }

    void loadPhotos() {
        cancelLoad();
        loadTask = new PhotoListLoadTask(AppState.getInstance().getContext().getContentResolver());
        loadTask.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command cmd) {
                // The grid gets an adapter only once the load completes.
                setPhotos(loadTask.getResult());
            }
        });
        loadTask.execute();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) return;
        initGrid(getContext());
        loadPhotos();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearGrid();
        listener = null;
    }

    @Override
    public void onClick(View view) {
        PhotoItem item = (PhotoItem) view.getTag();
        boolean selectOn = (selected.indexOf(item) == -1);
        if (maxCount == 0) {
            view.setSelected(selectOn);
            if (!selectOn) {
                selected.clear();
            } else if (selected.size() == 0) {
                selected.add(item);
            } else {
                selected.clear();
                selected.add(item);
                adapter.notifyDataSetChanged();
            }
        } else {
            // A pick past the cap is ignored, without touching the view or telling the listener.
            if (selectOn && selected.size() >= maxCount) return;
            view.setSelected(selectOn);
            if (selectOn) {
                selected.add(item);
            } else {
                selected.remove(item);
            }
        }
        if (listener != null) {
            listener.onPhotoSelectChanged(this);
        }
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getSelCount() {
        return selected.size();
    }

    public Uri[] getSelectedPhoto() {
        int size = selected.size();
        Uri[] result = new Uri[size];
        for (int i = 0; i < size; i++) {
            long origId = selected.get(i).origId;
            // Appends the media id to the external images URI, so id 42 gives that URI with /42
            // added.
            result[i] = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + origId);
        }
        return result;
    }
}
