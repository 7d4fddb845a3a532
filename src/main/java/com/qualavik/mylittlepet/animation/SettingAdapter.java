/*
 * Shows a list of settings rows and edits their values through dialogs. The constructor loads
 * stored values for preference-backed items. getView then picks a row layout from the item type
 * and shows the current value, turning list values into display names through two parallel
 * string-array resources named by resId and resValueId. Checkbox toggles and dialog choices write
 * the new value to the item, save it through PrefStore when isPref is set, refresh the list and
 * call onItemChanged. The dialogs keep the edited item in the shared currentItem field, so opening
 * another dialog retargets the callbacks of one still open.
 */
package com.qualavik.mylittlepet.animation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;

import util.DisplayUtil;
import util.PrefStore;
import util.StringHelper;

import java.util.HashMap;
import java.util.Iterator;

public class SettingAdapter extends ArrayAdapter<SettingItem> implements CompoundButton.OnCheckedChangeListener {
	View inflateRow(int id, ViewGroup parent) {
		return ViewAnimationHelper.safeInflate(getContext(), id, parent);
	}
	
	/**
	 * Replaces each preference-backed item's value with the stored string, using the value given
	 * at construction as the default, so the passed items change in place.
	 */
	public SettingAdapter(Context context, SettingItem[] items) {
		super(context, 0, items);
		
		for (int i=0; i<items.length; i++) {
			SettingItem item = items[i];
			if (item.isPref) item.value = PrefStore.getConfigString(context, item.key, item.value);
		}
	}
	
    
    /**
     * The ordinal of the item type is the view type, and getViewTypeCount returns the number of
     * enum constants, so every type falls in range.
     */
    @Override
    public int getItemViewType(int position) {
		SettingItem item = getItem(position);
		return item.itemType.ordinal();
    }

    /**
     * Looks up a string-array resource by name: resValueId (stored values) when bValue is true,
     * resId (display names) otherwise. Returns null when the name resolves to id 0. Index i of
     * both arrays stands for the same choice.
     */
    public String[] getListItemStrings(SettingItem item, boolean bValue) {
    	String pkgName = getContext().getPackageName();
    	int masterResID = 0;
    	if (bValue)
    		masterResID = getContext().getResources().getIdentifier(item.resValueId, "array", pkgName);
    	else
    		masterResID = getContext().getResources().getIdentifier(item.resId, "array", pkgName);
    	if (masterResID==0) return null;
    	
    	String items[] = getContext().getResources().getStringArray(masterResID);
    	
    	return items;
    }
    
    /**
     * Linear search by equality, called on key, so key must not be null. Example: listItems
     * {"a","b"} with key "b" gives 1, and key "z" gives defIndex.
     */
    public int getListSelectedIndex(String[] listItems, String key, int defIndex) {
    	for (int i=0; i<listItems.length; i++) {
    		if (key.equals(listItems[i]))
    			return i;
    	}
    	return defIndex;
    }
    
    /**
     * Flags each entry that is a key of hashMap. hashMap must not be null, and null entries stay
     * false.
     */
    public boolean[] getListSelectedIndexes(String[] listItems, HashMap<String, Boolean> hashMap) {
    	int count = listItems.length;
    	boolean[] result = new boolean[count];
    	for (int i=0; i<count; i++) {
    		result[i] = false;
    		if (listItems[i]!=null && hashMap.containsKey(listItems[i]))
    			result[i] = true;
    	}
    	return result;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		SettingItem item = getItem(position);

		View result =null;
		switch (item.itemType) {
		case Header:
	    	if (convertView==null) {
				result = inflateRow(R.layout.row_config_header, parent);
	    	} else {
	    		result = convertView;
	    	}
	    	View v = result.findViewById(R.id.view_top_margin);
	    	// The first row's header drops its top margin.
	    	v.setVisibility((position==0)?View.GONE:View.VISIBLE);
			break;
			
		case List:
	    	if (convertView==null) {
				result = inflateRow(R.layout.row_config_listitem, parent);
	    	} else {
	    		result = convertView;
	    	}
	    	{
	    		TextView tv = (TextView)result.findViewById(R.id.tv_row_value);
	    		String value = PetUtils.getResString(R.string.setting_ui_none);
	    		// With no resId the raw value is shown as free text. Otherwise the value is mapped
	    		// to its name. Example: values {"0","1"}, names {"Off","On"}, value "1" gives
	    		// index 1, which shows "On". An unmatched value shows the "none" string.
	    		if (StringHelper.isEmpty(item.resId)) {
	    			if (!StringHelper.isEmpty(item.value)) {
	    				value = item.value;
	    			}
	    		} else {
		    		String[] listValues = getListItemStrings(item, true);
		    		int selectedIndex = getListSelectedIndex(listValues, item.value, -1);
		    		value = (selectedIndex==-1? 
	    					PetUtils.getResString(R.string.setting_ui_none):
	    					getListItemStrings(item, false)[selectedIndex]);
	    		}
	    		tv.setText(value);
	    		View descView = result.findViewById(R.id.tv_row_desc);
	    		descView.setVisibility(StringHelper.isEmpty(item.description)?View.GONE:View.VISIBLE);
	    		((TextView)result.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
	    	}
			break;
			
		case MultiList:
	    	if (convertView==null) {
				result = inflateRow(R.layout.row_config_listitem, parent);
	    	} else {
	    		result = convertView;
	    	}
	    	{
	    		TextView tv = (TextView)result.findViewById(R.id.tv_row_value);
	    		String[] listValues = getListItemStrings(item, true);
	    		String[] listNames = getListItemStrings(item, false);

	    		// Rebuilds the map from the stored comma string so the summary matches value.
	    		item.updateHashMap();
	    		boolean[] checks = getListSelectedIndexes(listValues, item.valueHashMap);
	    		
	    		int count = 0;
	    		String firstItem="";
	    		// Counts the checked entries and keeps the name of the first one. Example: checks
	    		// {false,true,true} gives firstItem names[1] and count 2, which shows the format
	    		// with that name and 1.
	    		for (int i=0; i<checks.length; i++) {
	    			if (!checks[i]) continue;
	    			
	    			if (count==0) firstItem = listNames[i];
	    			count++;
	    		}
	    		
	    		if (count==0) {
	    			tv.setText(PetUtils.getResString(R.string.setting_ui_none));
	    		} else if (count==1) {
	    			tv.setText(firstItem);
	    		} else {
	    			tv.setText(String.format(PetUtils.getResString(R.string.setting_ui_selected_info), firstItem, count-1));
	    		}
	    		
	    		((TextView)result.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
	    	}
			break;
			
		case CheckBox:
	    	if (convertView==null) {
				result = inflateRow(R.layout.row_config_checkbox, parent);
	    	} else {
	    		result = convertView;
	    	}
    		CheckBox cb = (CheckBox)result.findViewById(R.id.check_value);
    		// The listener is cleared before setChecked so that setting the state of a recycled
    		// row does not fire onCheckedChanged. The tag is then set to the current item, which
    		// is how the listener finds the row's item.
    		cb.setOnCheckedChangeListener(null);
    		cb.setChecked("1".equals(item.value));
    		cb.setOnCheckedChangeListener(this);
    		cb.setTag(item);
    		((TextView)result.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
			break;
			
		case Button: {
	    	if (convertView==null) {
				result = inflateRow(R.layout.row_config_button, parent);
	    	} else {
	    		result = convertView;
	    	}
			
			View descView = result.findViewById(R.id.tv_row_desc);
			descView.setVisibility(StringHelper.isEmpty(item.description)?View.GONE:View.VISIBLE);
			((TextView)result.findViewById(R.id.tv_row_desc)).setText(Html.fromHtml(item.description.replace("\n", "<BR/>")));
			}
			break;
			
		// Custom rows reuse convertView as given.
		default:
			result = convertView;
			break;
		}
		
		// Each row layout must contain tv_row_title.
		TextView tvTitle = (TextView)result.findViewById(R.id.tv_row_title);
		tvTitle.setText(item.title);
		
		FrameLayout maskLayout = (FrameLayout)result.findViewById(R.id.layer_mask_view);
		// Only layouts that contain the mask layer get one. The layer is hidden unless the item
		// asks for it and createMaskView returns a view.
		if (maskLayout!=null) {
			if (item.useMaskView) {
				View maskView = createMaskView(item);
				if (maskView!=null) {
					maskLayout.removeAllViews();
					maskLayout.setVisibility(View.VISIBLE);
					maskLayout.addView(maskView, new FrameLayout.LayoutParams(-1, -1));
				}
				else {
					maskLayout.setVisibility(View.GONE);
				}
			} else {
				maskLayout.setVisibility(View.GONE);
			}
		}
		
    	return result;
    }

    /**
     * Subclass hook that builds the view placed over the row. Returning null hides the mask layer.
     */
    protected View createMaskView(SettingItem item) {
    	return null;
    }

    @Override
    public int getViewTypeCount() {
    	return SettingItem.ItemType.values().length;
    }
    
	@Override
	public boolean isEnabled(int position) {
		SettingItem item = getItem(position);
		switch (item.itemType) {
		case Header:
		case Custom:
		case CheckBox:
			return false;
		default: return true;
		}
	}

	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// The tag set in getView links the checkbox to its item.
		SettingItem item = (SettingItem)buttonView.getTag();
		String oldValue = item.value;
		String newValue = isChecked?"1":"0";
		// An unchanged value is neither saved nor reported.
		if (newValue.equals(oldValue))  return;
		
		item.value = newValue;
		if (item.isPref) {
			PrefStore.setConfigString(getContext(), item.key, item.value);
		}
		this.onItemChanged(item);
	}

	/**
	 * Subclass hook, called after a changed value has been stored and saved.
	 */
	protected void onItemChanged(SettingItem item) {
		
	}
	
	/**
	 * Item edited by the most recently opened dialog. Callbacks read it when clicked, not when the
	 * dialog was built.
	 */
	SettingItem currentItem;
	/**
	 * Stored values for the open multi-choice dialog. Index i matches checkbox i.
	 */
	String[] valueStrings;
	Activity activity;
	
	public void showEditListItemDialog(Activity activity, SettingItem item) {
		currentItem = item;
		FrameLayout layout = new FrameLayout(activity);
		final EditText editText = new EditText(activity);
		editText.setHint(item.title);
		editText.setText(item.value);
		// Selects all the text so typing replaces it. item.value must not be null.
		editText.setSelection(0, item.value.length());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2); 
		// A 10dp margin, converted to pixels.
		int margin = DisplayUtil.PixelFromDP(10);
		lp.setMargins(margin, margin, margin, margin);
		layout.addView(editText, lp);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(item.title);
		builder.setView(layout);
		
		builder.setNegativeButton(PetUtils.getResString(R.string.common_button_cancel), null );
		builder.setPositiveButton(PetUtils.getResString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String newValue = editText.getText().toString();
				if (newValue.equals(currentItem.value)) return;
				
				currentItem.value = newValue;
				if (currentItem.isPref) {
					PrefStore.setConfigString(getContext(), currentItem.key, currentItem.value);
				}
				notifyDataSetChanged();
				onItemChanged(currentItem);
			}
		});
		builder.show();
	}
	
	/**
	 * Returns false without showing anything when the display-name array is not found.
	 */
	public boolean showListItemDialog(Activity activity, SettingItem item) {
		currentItem = item;
		this.activity = activity;
		
		String[] listItems = this.getListItemStrings(item, false);
		if (listItems==null) return false;
		
		String[] listValues = getListItemStrings(item, true);
		// An index of -1 leaves no choice preselected.
		int selectedIndex = getListSelectedIndex(listValues, item.value, -1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(item.title);
		builder.setNegativeButton(PetUtils.getResString(R.string.common_button_cancel), null);
    	
		builder.setSingleChoiceItems(listItems, selectedIndex, new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String oldValue = currentItem.value;
				// which indexes the display names, so the stored value comes from the same
				// position in the values array.
				String newValue = getListItemStrings(currentItem, true)[which];
				if (newValue.equals(oldValue)) { 
					dialog.dismiss();
					return;
				}
				
				currentItem.value = newValue;
				if (currentItem.isPref) {
					PrefStore.setConfigString(getContext(), currentItem.key, currentItem.value);
				}
				notifyDataSetChanged();
				dialog.dismiss();
				// reset the dependent item named by clearKey
				if (!StringHelper.isEmpty(currentItem.clearKey)) {
					int count = getCount();
					for (int i=0; i<count; i++) {
						SettingItem tgtItem = getItem(i);
						if (currentItem.clearKey.equals(tgtItem.key)) {
							tgtItem.value = "";
							if (tgtItem.isPref) {
								PrefStore.setConfigString(getContext(), tgtItem.key, tgtItem.value);
							}
							break;
						}
					}
				}
				// Refreshes again so the cleared item shows its new value.
				notifyDataSetChanged();
				onItemChanged(currentItem);
			}
		});
		
		builder.show();
		return true;
	}
	
	/**
	 * Checkbox clicks toggle keys of item.valueHashMap directly. OK joins the keys into the value,
	 * and Cancel rebuilds the map from the unchanged value to drop the toggles. The map must
	 * already exist, for example built by getView.
	 */
	public boolean showMultiListItemDialog(Activity activity, SettingItem item) {
		currentItem = item;
		this.activity = activity;
		
		String[] listItems = this.getListItemStrings(item, false);
		if (listItems==null) return false;
		
		String[] listValues = getListItemStrings(item, true);
		valueStrings = listValues;
		boolean[] selectedIndexes = getListSelectedIndexes(listValues, item.valueHashMap);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(item.title);
		builder.setNegativeButton(PetUtils.getResString(R.string.common_button_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentItem.updateHashMap();
			}
		});
		
		builder.setPositiveButton(PetUtils.getResString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Iterator<String> it = currentItem.valueHashMap.keySet().iterator();
				// The joined order follows HashMap iteration, not the order of the array.
				StringBuffer sb = new StringBuffer(8192);
				while(it.hasNext()) {
					if (sb.length()!=0) sb.append(',');
					String val = it.next();
					sb.append(val);
				}
				final String newValue = sb.toString();
				if (newValue.equals(currentItem.value)) {
					return;
				}
				
				currentItem.value = newValue;
				if (currentItem.isPref) {
					PrefStore.setConfigString(getContext(), currentItem.key, currentItem.value);
				}
				notifyDataSetChanged();
				onItemChanged(currentItem);
			}
		});
		
		builder.setMultiChoiceItems(listItems, selectedIndexes, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// Toggles by membership rather than by isChecked, since the dialog's checks start
				// from this same map.
				String val = valueStrings[which];
				if (currentItem.valueHashMap.containsKey(val)) {
					currentItem.valueHashMap.remove(val);
				}
				else {
					currentItem.valueHashMap.put(val, true);
				}
			}
		});
		
		builder.show();
		return true;
	}
}
