/*
 * Shows a settings list in an ArrayAdapter, inflating one row layout per ConfigItemType and
 * filling it from each ConfigListItem's title, value, description and optional string-array
 * resources. At construction, items flagged isPref take their value from PrefUtil. Checkbox
 * toggles and the single-choice, multi-choice and text dialogs write changes back to the item,
 * save them to PrefUtil for isPref items, then call handleConfigItemChanged. The dialog methods
 * keep the edited item in currentDialogItem and read it inside their click listeners. Subclasses
 * extend the adapter through getListItemStrings, createMaskView and handleConfigItemChanged.
 */
package com.qualavik.mylittlepet.common

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.qualavik.appframework.util.ControlUtil
import com.qualavik.appframework.util.dp2px
import com.qualavik.appframework.util.PrefUtil
import com.qualavik.appframework.util.StringUtil
import com.qualavik.appframework.util.toHtml
import com.qualavik.mylittlepet.R

open class ConfigItemAdapter(context: Context, objects: Array<ConfigListItem>) :
    ArrayAdapter<ConfigListItem>(context, 0, objects), CompoundButton.OnCheckedChangeListener {
    var activity: Activity? = null
    /**
     * Set by each show...Dialog call and read later by that dialog's listeners, so the listeners
     * act on whichever item was set most recently.
     */
    var currentDialogItem: ConfigListItem? = null
    /**
     * Stored values of the open multi-choice dialog, index-aligned with the labels shown, so a
     * tapped position maps back to its value string.
     */
    var currentDialogValues: Array<String>? = null

    private fun safeInflate(resId: Int, parent: ViewGroup?): View {
        return ControlUtil.safeInflate(context, resId, parent)
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        // Copied into a var because the parameter is read-only and a fresh row may need to be
        // inflated.
        var convertView = _convertView
        val item = getItem(position)!!
        val itemViewType = item.itemType
        var listStrings: Array<String>?
        var selectedIndex: Int
        when (itemViewType) {
            ConfigItemType.Header -> {
                // Reusing the recycled view is valid because getItemViewType returns the type
                // ordinal, so a recycled view always comes from a row of the same type and layout.
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_config_header, parent)
                }
                // The first row gets no top margin, so the list does not open with an empty gap.
                convertView!!.findViewById<View>(R.id.view_top_margin).visibility =
                    if (position == 0) View.GONE else View.VISIBLE
            }

            ConfigItemType.List -> {
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_config_listitem, parent)
                }
                val tvValue = convertView!!.findViewById<TextView>(R.id.tv_row_value)
                var value: String? = context.getString(R.string.setting_ui_none)
                // With no resId the raw value is shown as-is. Otherwise the value is found in the
                // value array and the label at the same index is shown: values ["a","b"], labels
                // ["Alpha","Beta"], value "b" gives index 1 and "Beta". A value not in the array
                // shows the none string.
                if (StringUtil.isEmpty(item.resId)) {
                    if (!StringUtil.isEmpty(item.value)) value = item.value
                } else {
                    listStrings = getListItemStrings(item, true)
                    selectedIndex = getListSelectedIndex(listStrings!!, item.value, -1)
                    if (selectedIndex == -1) value = context.getString(R.string.setting_ui_none)
                    else {
                        listStrings = getListItemStrings(item, false)
                        value = listStrings!![selectedIndex]
                    }
                }
                tvValue.text = value

                // 옵션으로 설명 표시
                convertView.findViewById<View>(R.id.tv_row_desc).visibility =
                    if (StringUtil.isEmpty(item.description)) View.GONE else View.VISIBLE
                (convertView.findViewById<View>(R.id.tv_row_desc) as TextView).text = item.description!!
                    .replace("\n", "<BR/>").toHtml
            }

            ConfigItemType.MultiList -> {
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_config_listitem, parent)
                }
                val tvMultiValue = convertView!!.findViewById<TextView>(R.id.tv_row_value)
                var multiSummary: String? = null
                // The stored values locate the selection, while names supplies the labels for the
                // summary.
                listStrings = getListItemStrings(item, true)
                val names = getListItemStrings(item, false)
                item.updateHashMap()
                selectedIndex = 0
                val selectedIndexes = getListSelectedIndexes(listStrings!!, item.valueHashMap!!)
                // Counts the selected entries and keeps the first selected label: three selected
                // with "Cat" first gives format(selected_info, "Cat", 2). One selected shows just
                // the label, and none shows the none string.
                for (i in selectedIndexes.indices) {
                    if (selectedIndexes[i]) {
                        if (selectedIndex == 0) multiSummary = names!![i]
                        selectedIndex++
                    }
                }
                when (selectedIndex) {
                    0 -> multiSummary = context.getString(R.string.setting_ui_none)
                    1 -> {}
                    else -> {
                        multiSummary = String.format(context.getString(R.string.setting_ui_selected_info), multiSummary, selectedIndex - 1)
                    }
                }
                tvMultiValue.text = multiSummary
                (convertView.findViewById<View>(R.id.tv_row_desc) as TextView).text = item.description!!
                    .replace("\n", "<BR/>").toHtml
            }

            ConfigItemType.CheckBox -> {
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_config_checkbox, parent)
                }
                val checkBox = convertView!!.findViewById<CheckBox>(R.id.check_value)
                // Detaching the listener before setting isChecked keeps the rebind of a recycled
                // row from firing onCheckedChanged and saving a value the user never changed.
                checkBox.setOnCheckedChangeListener(null)
                // Only the string "1" counts as checked; any other value, including null, shows
                // unchecked.
                checkBox.isChecked = "1" == item.value
                checkBox.setOnCheckedChangeListener(this)
                // The tag is how onCheckedChanged finds the item, since one listener serves every
                // checkbox row.
                checkBox.tag = item
                (convertView.findViewById<View>(R.id.tv_row_desc) as TextView).text = item.description!!
                    .replace("\n", "<BR/>").toHtml
            }

            ConfigItemType.Button -> {
                if (convertView == null) {
                    convertView = safeInflate(R.layout.row_config_button, parent)
                }
                convertView!!.findViewById<View>(R.id.tv_row_desc).visibility =
                    if (StringUtil.isEmpty(item.description)) View.GONE else View.VISIBLE
                (convertView.findViewById<View>(R.id.tv_row_desc) as TextView).text = item.description!!
                    .replace("\n", "<BR/>").toHtml
            }

            ConfigItemType.Custom -> {}
        }
        (convertView!!.findViewById<View>(R.id.tv_row_title) as TextView).text = item.title
        // Only layouts that contain layer_mask_view have this frame. It is cleared before each add
        // so a recycled row does not stack an earlier mask. With the base createMaskView returning
        // null, the frame stays hidden.
        val maskFrame = convertView.findViewById<FrameLayout>(R.id.layer_mask_view)
        if (maskFrame != null) {
            if (item.useMaskView) {
                val maskView = createMaskView(item)
                if (maskView != null) {
                    maskFrame.removeAllViews()
                    maskFrame.visibility = View.VISIBLE
                    maskFrame.addView(
                        maskView,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                } else maskFrame.visibility = View.GONE
            } else maskFrame.visibility = View.GONE
        }
        return convertView
    }

    /**
     * Only List, MultiList and Button rows respond to clicks. Checkbox rows change through their
     * own widget, while Header and Custom rows are not selectable.
     */
    override fun isEnabled(position: Int): Boolean {
        val item = getItem(position)!!
        return when (item.itemType) {
            ConfigItemType.Header -> false
            ConfigItemType.List, ConfigItemType.MultiList, ConfigItemType.Button -> true
            ConfigItemType.CheckBox, ConfigItemType.Custom -> false
        }
    }

    override fun getViewTypeCount(): Int {
        // There is one view type per enum constant, so every ordinal returned by getItemViewType
        // falls within 0 until this count, as ArrayAdapter requires.
        return ConfigItemType.values().size
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)!!
        return item.itemType.ordinal
    }

    /**
     * When isValue is true this reads the array named by resValueId (the stored values); when
     * false, the one named by resId (the labels shown). Names are resolved at runtime with
     * getIdentifier, which returns 0 when no such array exists, giving null here. Callers rely on
     * the two arrays lining up index by index.
     */
    open fun getListItemStrings(item: ConfigListItem, isValue: Boolean): Array<String>? {
        val packageName = context.packageName
        var arrId = 0

        // ListItem 의 문자열 데이터 가져오기
        if (isValue) arrId = context.resources.getIdentifier(item.resValueId, "array", packageName)
        else arrId = context.resources.getIdentifier(item.resId, "array", packageName)
        if (arrId == 0) return null
        return context.resources.getStringArray(arrId)
    }

    // MultiListItem 의 체크 항목 리턴
    open fun getListSelectedIndexes(list: Array<String>, hashMap: HashMap<String, Boolean>): BooleanArray {
        val count = list.size
        val isSelected = BooleanArray(count)
        for (i in 0 until count) {
            isSelected[i] = false
            if (hashMap.containsKey(list[i])) isSelected[i] = true
        }
        return isSelected
    }

    // ListItem 의 선택된 index 찾기
    open fun getListSelectedIndex(list: Array<String>, value: String?, defaultValue: Int): Int {
        var selectedIndex = -1
        val count = list.size
        for (i in 0 until count) {
            if (list[i] == value) {
                selectedIndex = i
                break
            }
        }
        if (selectedIndex == -1) selectedIndex = defaultValue
        return selectedIndex
    }

    /**
     * Checked is stored as "1" and unchecked as "0". No notifyDataSetChanged is needed because the
     * checkbox already shows its new state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val item = buttonView.tag as ConfigListItem
        val newValue = if (isChecked) "1" else "0"
        // An unchanged value stops here, so no save and no change callback happen.
        if (newValue == item.value) return
        item.value = newValue
        if (item.isPref) PrefUtil.setConfigString(item.key!!, item.value)
        handleConfigItemChanged(item)
    }

    /**
     * Returns false without showing anything when the label array is missing. While open, the
     * dialog edits valueHashMap in place, and OK joins its keys with commas.
     */
    fun showMultiListItemDialog(activity: Activity?, item: ConfigListItem): Boolean {
        currentDialogItem = item
        this.activity = activity
        val array = getListItemStrings(item, false)
        if (array == null) return false
        currentDialogValues = getListItemStrings(item, true)
        val currentSelection = getListSelectedIndexes(currentDialogValues!!, item.valueHashMap!!)
        val dlg = AlertDialog.Builder(activity)
        dlg.setTitle(item.title)
        dlg.setNegativeButton(
            context.getString(R.string.cancel),
            DialogInterface.OnClickListener { dialog, which ->
                // 내부 변경내용 원복
                currentDialogItem!!.updateHashMap()
            })
        dlg.setPositiveButton(context.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
            val selectSet = currentDialogItem!!.valueHashMap!!.keys
            val it: Iterator<String?> = selectSet.iterator()
            val sb = StringBuffer(8192)
            // Keys come out in HashMap iteration order, not array order, so {"a","c"} may be saved
            // as "a,c" or "c,a".
            while (it.hasNext()) {
                if (sb.length > 0) sb.append(',')
                sb.append(it.next())
            }
            val newValue = sb.toString()
            // When the joined string equals the old value, nothing is saved and no callback runs.
            if (newValue != currentDialogItem!!.value) {
                currentDialogItem!!.value = newValue
                if (currentDialogItem!!.isPref) PrefUtil.setConfigString(currentDialogItem!!.key!!, currentDialogItem!!.value)
                notifyDataSetChanged()
                handleConfigItemChanged(currentDialogItem!!)
            }
        })
        // A tap toggles map membership rather than using isChecked, so the map and the checkboxes
        // stay in step only because currentSelection was built from this same map.
        dlg.setMultiChoiceItems(array, currentSelection) { dialog, which, isChecked ->
            val value = currentDialogValues!![which]
            if (currentDialogItem!!.valueHashMap!!.containsKey(value)) currentDialogItem!!.valueHashMap!!.remove(value)
            else currentDialogItem!!.valueHashMap!!.put(value, true)
        }
        dlg.show()
        return true
    }

    /**
     * Picking a row applies it at once and closes the dialog, since there is no OK button. A
     * currentSelection of -1 opens with no row checked.
     */
    fun showListItemDialog(activity: Activity?, item: ConfigListItem): Boolean {
        currentDialogItem = item
        this.activity = activity
        val array = getListItemStrings(item, false)
        if (array == null) return false
        val values = getListItemStrings(item, true)!!
        val currentSelection = getListSelectedIndex(values, item.value, -1)
        val dlg = AlertDialog.Builder(activity)
        dlg.setTitle(item.title)
        dlg.setNegativeButton(context.getString(R.string.cancel), null)
        dlg.setSingleChoiceItems(array, currentSelection, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val currentItem = currentDialogItem
                if (currentItem == null) return
                val currentValue = currentItem.value
                // Values are read again from the current item because the listener runs later and
                // goes through currentDialogItem, not the outer locals.
                val values = getListItemStrings(currentItem, true)!!
                val newValue = values[which]
                if (newValue == currentValue) {
                    dialog.dismiss()
                    return
                }
                currentItem.value = newValue
                if (currentItem.isPref) PrefUtil.setConfigString(currentItem.key!!, currentItem.value)
                notifyDataSetChanged()
                dialog.dismiss()

                // 다른 항목에서 clearKey 에 설정된 값이 있으면 값 지우기.
                if (!StringUtil.isEmpty(currentItem.clearKey)) {
                    // Only the first item whose key equals clearKey is reset to an empty string
                    // and, if it is a preference, saved.
                    val count = this@ConfigItemAdapter.count
                    for (i in 0 until count) {
                        val item2 = getItem(i)
                        if (currentItem.clearKey == item2!!.key) {
                            item2.value = ""
                            if (item2.isPref) {
                                PrefUtil.setConfigString(item2.key!!, item2.value)
                            }
                            break
                        }
                    }
                }
                // This second refresh redraws the item cleared above.
                notifyDataSetChanged()
                handleConfigItemChanged(currentDialogItem!!)
            }
        })
        dlg.show()
        return true
    }

    /**
     * The existing text is fully selected, so typing replaces it. item.value must not be null
     * because its length sets the selection.
     */
    fun showEditListItemDialog(activity: Activity, item: ConfigListItem) {
        currentDialogItem = item
        val frame = FrameLayout(activity.applicationContext)
        val etEdit = EditText(activity.applicationContext)
        etEdit.hint = item.title
        etEdit.setText(item.value)
        etEdit.setSelection(0, item.value!!.length)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A margin of 10 dp, converted to pixels, is applied on all four sides of the input field.
        val margin = 10f.dp2px
        params.setMargins(margin, margin, margin, margin)
        frame.addView(etEdit, params)

        // 입력창을 보여준다
        val dlg = AlertDialog.Builder(activity)
        dlg.setTitle(item.title)
        dlg.setView(frame)
        dlg.setNegativeButton(context.getString(R.string.cancel), null)
        dlg.setPositiveButton(context.getString(R.string.ok), DialogInterface.OnClickListener { dialog, which ->
            val newValue = etEdit.text.toString()
            // Unchanged text closes the dialog without saving or notifying.
            if (newValue == currentDialogItem!!.value) return@OnClickListener
            currentDialogItem!!.value = newValue
            if (currentDialogItem!!.isPref) PrefUtil.setConfigString(currentDialogItem!!.key!!, currentDialogItem!!.value)
            notifyDataSetChanged()
            handleConfigItemChanged(currentDialogItem!!)
        })
        dlg.show()
    }

    /**
     * Hook for an overlay on rows whose item has useMaskView set. A null return hides the mask
     * frame.
     */
    protected open fun createMaskView(item: ConfigListItem): View? {
        return null
    }

    /**
     * Hook called after each accepted value change, once the preference has been written.
     */
    protected open fun handleConfigItemChanged(item: ConfigListItem) {}

    /**
     * Runs once during construction, before any getView call, so rows first render with the stored
     * setting, read by getConfigString(key, value).
     */
    init {
        for (item in objects) {
            if (item.isPref) item.value = PrefUtil.getConfigString(item.key!!, item.value)
        }
    }
}
