/*
 * Builds a balloon's content as a vertical column of horizontal rows, filled with text pieces and
 * bitmaps that wrap at maxBalloonWidth. parsePetBalloonText walks the text, sending plain runs to
 * addText and turning bracketed tags into an icon, a contact photo or decoded text. addText and
 * addBitmap measure each piece and open a new row through newRow when the current row would
 * overflow. rowWidth, rowHeight, maxRowWidth and totalHeight are running layout totals shared by
 * these methods.
 */
package com.qualavik.mylittlepet.pet;

import com.qualavik.mylittlepet.commands.PetContact;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualavik.mylittlepet.c.ContactLookupTask;
import com.qualavik.mylittlepet.ui.controls.CustomFontTextView;

import util.DisplayUtil;
import util.StringHelper;

public class PetBalloonView extends FrameLayout {
    public interface BalloonTagDecoder {
        String decodeBalloonTag(String tag);
    }

    /**
     * In sp. It is used both for the created text views and, through initViews, for textPaint,
     * which does the measuring for wrapping.
     */
    float textSize = 12.f;
    Paint textPaint = new Paint();
    Rect textBounds = new Rect();
    /**
     * Pixels kept free at the right edge when wrapping text; bitmaps use a fixed 2 instead.
     */
    int maxWidthMargin = 2;
    int textColor = Color.BLACK;
    boolean centered = false;
    int minHeight;
    int lineSpacing;
    int iconMargin;
    int maxBalloonWidth = DisplayUtil.PixelFromDP(85);
    LinearLayout balloonColumn;
    LinearLayout currentRow;
    /**
     * Running totals: the width and tallest item of the current row, the widest row so far, and
     * the column height summed as rows are closed.
     */
    int rowHeight, rowWidth, maxRowWidth, totalHeight;

    public PetBalloonView(Context context) {
        super(context);
        initViews(context);
    }

    public PetBalloonView(Context context, boolean centered) {
        super(context);
        this.centered = centered;
        initViews(context);
    }

    public PetBalloonView(Context context, boolean centered, int maxWidth) {
        super(context);
        this.centered = centered;
        this.maxBalloonWidth = maxWidth;
        initViews(context);
    }

    public PetBalloonView(Context context, boolean centered, int maxWidth, float textSize, int textColor) {
        super(context);
        this.centered = centered;
        this.maxBalloonWidth = maxWidth;
        this.textSize = textSize;
        this.textColor = textColor;
        initViews(context);
    }

    protected void addIconResource(int resId, boolean last) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        addBitmap(bitmap, last);
    }

    protected void addBitmap(Bitmap bitmap, boolean last) {
        if (bitmap == null)
            return;

        ensureRow();
        ImageView iconView = new ImageView(getContext());
        iconView.setImageBitmap(bitmap);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // An icon gets a left margin only when something precedes it in the row, and a right
        // margin unless it is the last item of the balloon text.
        int leftMargin = (rowWidth == 0 ? 0 : iconMargin);
        int rightMargin = (last ? 0 : iconMargin);
        // On overflow the icon moves to a fresh row, where it needs no left margin. An icon wider
        // than the balloon is still added there.
        if ((rowWidth + width + leftMargin + rightMargin) > maxBalloonWidth - 2) {
            newRow();
            leftMargin = 0;
        }

        LinearLayout.LayoutParams iconLP = new LinearLayout.LayoutParams(width, height);
        iconLP.setMargins(leftMargin, 0, rightMargin, 0);
        iconLP.gravity = Gravity.BOTTOM;
        currentRow.addView(iconView, iconLP);

        rowWidth += (leftMargin + width + rightMargin);
        if (maxRowWidth < rowWidth)
            maxRowWidth = rowWidth;
        if (rowHeight < height)
            rowHeight = height;
    }

    /**
     * Rows after the first get lineSpacing as their top margin. totalHeight takes in the finished
     * row's height before rowHeight is reset: the first closed row adds its height alone, and each
     * later row adds its height plus the spacing.
     */
    void newRow() {
        currentRow = new LinearLayout(getContext());
        currentRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int topMargin = 0 ;
        if (balloonColumn.getChildCount() != 0)
            topMargin = lineSpacing;
        rowLP.setMargins(0, topMargin, 0, 0);

        if (centered)
            rowLP.gravity = Gravity.CENTER_HORIZONTAL;
        else
            rowLP.gravity = Gravity.LEFT;

        balloonColumn.addView(currentRow, rowLP);
        rowWidth = 0;
        if (totalHeight == 0)
            totalHeight = rowHeight;
        else
            totalHeight += rowHeight + lineSpacing;
        rowHeight = 0;
    }


    protected void addText(String text) {
        if (StringHelper.isEmpty(text))
            return;

        ensureRow();

        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLP.gravity = Gravity.BOTTOM;

        // maxChars is the length of the prefix being tried. The loop shrinks it until the prefix
        // fits the space left in the row, emits that prefix, and repeats on the rest of the text.
        int maxChars = text.length();
        // number of characters (the split space) skipped after the wrapped part
        int skipChars = 0;
        while (text.length() > 0) {
            String textPart = text.substring(0, maxChars);
            int spIdx = textPart.lastIndexOf(' ');
            // A space at index 0 is not used as a split point, since it would leave an empty
            // piece.
            if (spIdx == 0)
                spIdx = -1;

            textPaint.getTextBounds(textPart, 0, textPart.length(), textBounds);
            int width = textBounds.width();
            // Example: with room only for "hello", trying "hello world" fails. The last space, at
            // 5, sets maxChars to 5 and skipChars to 1. "hello" then fits and is emitted, and
            // "world" continues on a new row. Without a space, the prefix loses one character per
            // try.
            if (rowWidth + width > maxBalloonWidth - maxWidthMargin) {
                // over max width, so reduce text's length and retry
                if (spIdx != -1) {
                    maxChars = spIdx;
                    skipChars = 1;
                }
                else {
                    maxChars--;
                    skipChars = 0;
                }

                // Nothing fits in what is left of the current row, so the whole remaining text is
                // retried on a new row.
                if (maxChars == 0) {
                    newRow();
                    maxChars = text.length();
                }
                continue;
            }

            if (maxChars < text.length()) {
                // A prefix found by trimming characters is cut back to its last space when it has
                // one, so words are not split.
                if (skipChars == 0 && spIdx != -1) {
                    // split at the last white space of the fitting part
                    textPart = text.substring(0, spIdx);
                    textPaint.getTextBounds(textPart, 0, textPart.length(), textBounds);
                    maxChars = spIdx;
                    skipChars = 1;
                }

                CustomFontTextView textView = createTextView();
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                textView.setText(textPart);
                currentRow.addView(textView, textLP);

                rowWidth += textBounds.width();
                if (maxRowWidth < rowWidth)
                    maxRowWidth = rowWidth;

                if (rowHeight < textBounds.height())
                    rowHeight = textBounds.height();
                // start new row and retry from split position
                text = text.substring(maxChars + skipChars);
                maxChars = text.length();
                skipChars = 0;
                if (text.length() > 0)
                    newRow();
            }
            else {
                // The rest fits. It is added to the current row, which stays open for the next
                // piece.
                CustomFontTextView textView = createTextView();
                textView.setText(textPart);
                currentRow.addView(textView, textLP);
                rowWidth += textBounds.width();
                if (maxRowWidth < rowWidth)
                    maxRowWidth = rowWidth;
                if (rowHeight < textBounds.height())
                    rowHeight = textBounds.height();
                break;
            }
        }
    }

    CustomFontTextView createTextView() {
        CustomFontTextView textView = new CustomFontTextView(getContext());
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        textView.setSingleLine();
        return textView;
    }
    /**
     * "sms_photo" uses the last SMS contact and "call_photo" the last call contact. Any other tag,
     * or no contact found, yields null.
     */
    Bitmap getContactPhoto(String tag) {
        PetContact contact = null;
        if (tag.equals("sms_photo")) {
            contact = ContactLookupTask.getLastSMSContact();
            if (contact == null)
                return null;
        }
        else if (tag.equals("call_photo"))
            contact = ContactLookupTask.getLastCallContact();
        if (contact != null)
            return contact.photoBitmap;
        return null;
    }
    void initViews(Context context) {
        // Edit mode (layout preview) uses fixed pixel values instead of the DisplayUtil
        // conversion.
        minHeight = (isInEditMode()) ? 100 : DisplayUtil.PixelFromDP(25);
        lineSpacing = (isInEditMode()) ? 4 : DisplayUtil.PixelFromDP(2);
        iconMargin = (isInEditMode()) ? 6 : DisplayUtil.PixelFromDP(3);

        balloonColumn = new LinearLayout(context);
        FrameLayout.LayoutParams columnLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        columnLP.gravity = Gravity.CENTER;
        balloonColumn.setOrientation(LinearLayout.VERTICAL);

        addView(balloonColumn, columnLP);

        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));
        setMinimumHeight(minHeight);
    }

    void ensureRow() {
        if (currentRow == null)
            newRow();
    }

    /**
     * Only the most recently started row is checked, so content counts only if that row has at
     * least one child.
     */
    public boolean isEmpty() {
        return (currentRow == null || currentRow.getChildCount() == 0);
    }

    /**
     * Returns false for null text, or for a '[' with no ']' after it. Otherwise it returns true
     * only when the last started row received something.
     */
    public boolean parsePetBalloonText(String text, BalloonTagDecoder tagDecoder) {
        if (text == null)
            return false;
        while (text.length() > 0) {
            int idx = text.indexOf('[');
            if (idx == -1) {
                addText(text);
                break;
            }
            else if (idx > 0) {
                addText(text.substring(0, idx));
                text = text.substring(idx);
                continue;
            }
            else {
                int idx2 = text.indexOf(']');
                if (idx2 == -1)     // invalid format
                    return false;
                // last is true when the tag ends the text, which drops the icon's right margin.
                boolean last = (idx2 + 1 == text.length());
                String tag = text.substring(idx+1, idx2).toLowerCase();
                String iconName = "e_" + tag;
                Context context = getContext();
                // Lookup order for a tag: a bundled drawable named "e_" plus the tag, then a pet
                // icon file, then a contact photo for tags ending in "_photo", then the decoder. A
                // tag matching none of these adds nothing.
                int res = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                if (res != 0) {
                    addIconResource(res, last);
                }
                else {
                    // first check pet-custom-icon
                    Bitmap petIcon = null;
                    // Example: tag "abc_smile" gives iconName "e_abc_smile", pet id "abc" and file
                    // "e_abc_smile.png". Names shorter than six characters skip this lookup.
                    if (iconName.length() >= 6) {
                        String[] tokens = iconName.substring(2).split("_");
                        String pid = tokens[0];
                        String iconFileName = iconName + ".png";
                        petIcon = ObjResManager.INSTANCE.loadPetIconBitmap(pid, iconFileName, 0);
                    }
                    if (petIcon != null) {
                        addBitmap(petIcon, last);
                    }
                    else if (tag.endsWith("_photo")) {
                        Bitmap photo = getContactPhoto(tag);
                        if (photo != null)
                            addBitmap(photo, last);
                    }
                    else {
                        // if it is custom tag[], then get string text
                        tag = tagDecoder.decodeBalloonTag(tag);
                        if (!StringHelper.isEmpty(tag)) {
                            // Decoded text that contains a tag is put back in front of the
                            // remainder and parsed again, so tags can expand into further tags.
                            if (tag.contains("[")) {    // if it contains new custom-tag, then return new custom tag
                                text = tag + text.substring(idx2 + 1);
                                continue;
                            } else {
                                addText(tag);
                            }
                        }
                    }
                }
                text = text.substring(idx2 + 1);
            }
        }
        return !isEmpty();
    }

    public void setMaxWidthMargin(int margin) {
        this.maxWidthMargin = margin;
    }

    public void setMinBalloonHeight(int minHeight) {
        this.minHeight = minHeight;
        setMinimumHeight(minHeight);
    }
}
