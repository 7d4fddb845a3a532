/*
 * Shows text cut to a line limit and ends the cut text with a "more" suffix. Setting text, line
 * limit, padding or size sets layoutPending. The next onDraw then runs updateEllipsis, which lays
 * the full text out with StaticLayout at the current content width, cuts it, trims words until the
 * suffix fits, and tells listeners when the ellipsized state flips. When maxLines is
 * Integer.MAX_VALUE, the limit comes from how many lines fit in the view's height.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.PetUtils;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

	public interface EllipsizeListener {

		void ellipsizeStateChanged(boolean ellipsized);
	}

    /** 더보기 문자열 */
    private final Spanned ellipsisSuffixStyled = Html.fromHtml("… <FONT color='#999999'>" + PetUtils.getResString(R.string.petcafe_ui_more) + "</FONT>");
    /**
     * Used only to measure whether the suffix fits. After Html.fromHtml drops the font tag it has
     * the same characters as the styled suffix that is actually shown.
     */
    private final Spanned ellipsisSuffixPlain = Html.fromHtml("… " + PetUtils.getResString(R.string.petcafe_ui_more));
	/**
	 * Set by any change that can alter the truncation. It is cleared only in onDraw, after
	 * updateEllipsis runs or fails.
	 */
	private boolean layoutPending;

    /** 전체 텍스트 */
	private Spanned fullText;

    /** 최대 라인수 */
	private int maxLines;
	private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<>();
	/**
	 * The last state reported to the listeners.
	 */
	private boolean ellipsized;
	/**
	 * These copies exist because buildLayout must measure with the same spacing the view draws
	 * with. setLineSpacing keeps them in step.
	 */
	private float lineSpacingMult = 1.0F;
	private float lineSpacingAdd = 0.0F;
	/**
	 * While this is true, setText leaves fullText alone, so the truncated copy never replaces the
	 * full text.
	 */
	private boolean settingText;

	public EllipsizingTextView(final Context context) {
		this(context, null);
	}

	public EllipsizingTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// Calls super directly because the local override ignores every call. This turns off the
		// framework's own ellipsizing so it can't clash with the manual truncation.
		super.setEllipsize(null);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, new int[] {
				android.R.attr.maxLines
		});
		// An absent android:maxLines becomes Integer.MAX_VALUE, which switches to the height-based
		// mode.
		setMaxLines(attributes.getInt(0, Integer.MAX_VALUE));
		attributes.recycle();
	}

	public void addEllipsizeListener(final EllipsizeListener listener) {
		if (null == listener) {
			throw new NullPointerException();
		}

		ellipsizeListeners.add(listener);
	}

	private Layout buildLayout(Spanned text) {
		return new StaticLayout(text, getPaint(), (getWidth() - getPaddingLeft() - getPaddingRight()), Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, false);
	}

	public boolean ellipsizingLastFullyVisibleLine() {
		return maxLines == Integer.MAX_VALUE;
	}

	private int getFullyVisibleLinesCount() {
		// The line height is the bottom of an empty one-line layout built with the current paint
		// and spacing.
		float lineHeight = buildLayout(new SpannedString("")).getLineBottom(0);

		// Integer division drops any partly visible line. For example, a content height of 100
		// with a line height of 24 gives 4 lines.
		return (int)(getHeight() - getPaddingTop() - getPaddingBottom()) / (int)lineHeight;
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	private int getLinesCount() {
		if (ellipsizingLastFullyVisibleLine()) {
			int fullyVisibleLinesCount = getFullyVisibleLinesCount();

			if (fullyVisibleLinesCount == -1) {
				return 1;
			}
			else {
				return fullyVisibleLinesCount;
			}
		}
		else {
			return maxLines;
		}
	}

	public boolean isEllipsized() {
		return ellipsized;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (layoutPending) {
			try {
				updateEllipsis();
			}
			catch (Throwable error) {
				layoutPending = false;
				// Clearing the text and the pending flag keeps a failing truncation from being
				// retried on every frame.
				super.setText("");
			}
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// Width affects both modes; height only affects the height-based mode.
		if (width != oldWidth || ellipsizingLastFullyVisibleLine()) {
			layoutPending = true;
		}
	}

	public void removeEllipsizeListener(final EllipsizeListener listener) {
		ellipsizeListeners.remove(listener);
	}

	@Override
	public void setEllipsize(final TextUtils.TruncateAt where) {
		// Ellipsize settings are not respected
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		lineSpacingAdd = add;
		lineSpacingMult = mult;
		super.setLineSpacing(add, mult);
	}

	@Override
	public void setMaxLines(final int maxLines) {
		super.setMaxLines(maxLines);

		this.maxLines = maxLines;
		// A new limit makes the current truncation stale.
		layoutPending = true;
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);

		// Padding changes the height available, which matters only in the height-based mode.
		if (ellipsizingLastFullyVisibleLine()) {
			layoutPending = true;
		}
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		// Any text becomes the full text, wrapped as Spanned if needed. While settingText is set,
		// the truncated copy written by updateEllipsis must not replace it.
		if (!settingText) {
			fullText = text instanceof Spanned ? (Spanned)text : new SpannedString(text == null ? "" : text);
			layoutPending = true;
		}

		// This also runs for the truncated copy, so the text on screen can differ from fullText.
		super.setText(text, type);
	}

    /**
     * 텍스트뷰에 텍스트 표시하고 ellipsized 여부에 따라 더보기 버튼 체크하기
     */
	private void updateEllipsis() {
		// This local shadows the field and holds the limit in effect, whether from maxLines or
		// from the height.
		final int maxLines = getLinesCount();
        Spanned newText = fullText;
		boolean update = false;
        Layout layout = buildLayout(newText);

		// A limit of 0 turns off truncation.
		if (maxLines != 0 && layout.getLineCount() > maxLines) {
            // Cuts at the end of the last allowed line. For example, maxLines 3 cuts at
            // getLineEnd(2).
            newText = (Spanned)fullText.subSequence(0, layout.getLineEnd(maxLines - 1));
            update = true;

            // Trim off the last word until the ellipsis fits
            for (; ; ) {
                layout = buildLayout((Spanned)TextUtils.concat(newText, ellipsisSuffixPlain));
                if (layout.getLineCount() <= maxLines)
                    break;

                // Trim off the last word
                String str = newText.toString();
                int lastSpace = str.lastIndexOf(' ');
                int lastLF = str.lastIndexOf('\n');
                // Cuts at whichever comes later, the last space or the last newline. For example,
                // "hello world" becomes "hello".
                if (lastLF > lastSpace)
                    lastSpace = lastLF;
                if (lastSpace == -1) {
                    // With no space or newline left, one character is dropped on each pass.
                    lastSpace = newText.length() - 1;
                    // The loop stops once one character or fewer remains, so the result can still
                    // go over the limit.
                    if (lastSpace < 1)
                        break;
                }
                newText = (Spanned)newText.subSequence(0, lastSpace);
            }

            newText = (Spanned)TextUtils.concat(newText, ellipsisSuffixStyled);
        }

        // Skips a redundant setText and the relayout it would trigger.
        if (!newText.equals(getText())) {
            settingText = true;

            try {
                setText(newText);
            } finally {
                settingText = false;
            }
        }

        layoutPending = false;

        // Listeners are called only when the state changes, not on every update.
        if (update != ellipsized) {
            ellipsized = update;

            for (final EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(update);
            }
        }
	}
}
