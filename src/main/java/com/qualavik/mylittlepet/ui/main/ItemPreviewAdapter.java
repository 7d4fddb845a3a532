/*
 * Fills item list rows with a non-interactive preview of each item and its owned, added and price
 * figures from RoomItemEditor. getView binds a fresh row through bindItemView, which writes "-"
 * placeholders and sets the item resource on the row's ItemControl. When that resource is ready,
 * onObjResourceReady calls updateItemCounts to fill in the real numbers. A row that is already
 * attached only has its numbers refreshed. Clicking a row dispatches event 47 with its item.
 */
package com.qualavik.mylittlepet.ui.main;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.RawDataItem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.RoomItemEditor;
import com.qualavik.mylittlepet.pet.ItemControl;
import com.qualavik.mylittlepet.pet.ObjControlBase;
import com.qualavik.mylittlepet.pet.OnObjResourceReadyEvent;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import util.DisplayUtil;
import util.StringHelper;
import app.command.EventDispatcher;

public class ItemPreviewAdapter extends ArrayAdapter<RawDataItem> implements OnObjResourceReadyEvent, View.OnClickListener {
    public ItemPreviewAdapter(Context context, RawDataItem[] objects) {
        super(context, 0, objects);
    }

    void bindItemView( View view, RawDataItem itemInfo) {
        // A null item leaves the row invisible, with its tag and click listener unchanged.
        view.setVisibility( null == itemInfo ? View.INVISIBLE : View.VISIBLE );

        if( null == itemInfo ) {
            // 데이터없음.
            return;
        }

        TextView tv = view.findViewById(R.id.tv_item_has);
        tv.setText("-");
        tv = view.findViewById(R.id.tv_item_added);
        tv.setText("-");

        boolean isHeartMode = RoomItemEditor.getInstance().getCostMode() == RoomItemEditor.CostMode.Heart;

        // Only the price view for the current cost mode gets a placeholder; updateItemCounts later
        // hides the other one.
        tv = view.findViewById(isHeartMode ? R.id.tv_item_heart_price : R.id.tv_item_cookie_price);
        tv.setText("-");

        // The preview is centred in a cell one 5.5th of the display width minus 5 dp wide and 50
        // dp tall; e.g. 1100 px at 2x density gives 190 by 100 px and a centre of (95, 50).
        int itemViewWidth = (int) (DisplayUtil.getDisplayWidth(false) / 5.5f) - DisplayUtil.PixelFromDP(5.0f);
        int itemViewHeight = DisplayUtil.PixelFromDP(50.0f);

        Point objCenterPos = new Point(itemViewWidth/2, itemViewHeight/2);
        ItemControl obj = view.findViewById(R.id.item_control);

        obj.destroy();
        obj.setTouchable(false);
        obj.setCanMove(false);
        obj.setIsPreview( true );
        obj.setIgnorePositionOffset(true);
        obj.setResourceEvent(this);
        obj.moveObjPosition( objCenterPos, false); // center of the preview cell
        obj.setNeedCache(false);
        obj.setResetEvent("preview");
        obj.setResInfo("item", itemInfo.getObjId());

        // The tag is how updateItemCounts and onClick find the row's item.
        view.setTag(itemInfo);
        view.setOnClickListener(this);
    }

    void updateItemCounts( ItemControl obj ) {
        // Climbs three parents from the preview control to the row view, so this depends on the
        // nesting in page_item_list_item.
        View view = (View) obj.getParent().getParent().getParent();

        RawDataItem itemInfo = (RawDataItem) view.getTag();
        if( null == itemInfo ) {
            return;
        }

        String itemId = itemInfo.getObjId();

        int hasCount = RoomItemEditor.getInstance().getMyItemCount(itemId);
        int editCount = RoomItemEditor.getInstance().getEditingItemCount(itemId);
        // Example: owning 2 and placing 5 shows "2/2" with 3 to add; owning 4 and placing 1 shows
        // "1/4" with 0 to add.
        int buyCount = editCount - hasCount;
        int paddedCount = editCount;

        if( buyCount < 0 ) {
            buyCount = 0;
        }
        if (editCount > hasCount) {
            paddedCount = hasCount;
        }

        TextView tv = view.findViewById( R.id.tv_item_has );
        tv.setText( String.format("%d/%d", paddedCount, hasCount));

        tv = view.findViewById(R.id.tv_item_added);
        tv.setText(buyCount + "");

        int price;

        boolean isHeartMode = RoomItemEditor.getInstance().getCostMode() == RoomItemEditor.CostMode.Heart;

        if (isHeartMode) {
            view.findViewById(R.id.tv_item_cookie_price).setVisibility(View.GONE);
            tv = view.findViewById(R.id.tv_item_heart_price);
            tv.setVisibility(View.VISIBLE);
            price = itemInfo.getHeartCost();
        }
        else {
            view.findViewById(R.id.tv_item_heart_price).setVisibility(View.GONE);
            tv = view.findViewById(R.id.tv_item_cookie_price);
            tv.setVisibility(View.VISIBLE);
            price = itemInfo.getCookieCost();
        }
        // Items with theme "00" show "-" instead of a price.
        if ("00".equals(itemInfo.getTheme())) {
            tv.setText("-");
        } else {
            tv.setText(StringHelper.getCommaNumber(price));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if( null == convertView ) {
            convertView = ViewAnimationHelper.safeInflate(getContext(), R.layout.page_item_list_item, null);
        }

        // an attached view only needs its counts refreshed
        if (convertView.getParent() != null) {
            // An attached view keeps the item it was bound to, so the counts are read from its tag
            // rather than from position.
            ItemControl obj = convertView.findViewById(R.id.item_control);
            updateItemCounts(obj);
        } else {
            RawDataItem itemInfo = getItem(position);
            bindItemView(convertView, itemInfo);
        }

        return( convertView );
    }

    @Override
    public void onClick(View view) {
        RawDataItem itemInfo = (RawDataItem) view.getTag();
        EventDispatcher.getInstance().dispatchEvent( 47, itemInfo );
    }

    @Override
    public void onObjResourceReady(ObjControlBase objControl) {
        updateItemCounts((ItemControl) objControl);
    }

    /**
     * A failed load leaves the "-" placeholders in place.
     */
    @Override
    public void onObjResourceFailed(ObjControlBase objControl) {

    }
}
