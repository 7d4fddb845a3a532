/*
 * Tutorial dialog that shows paged images from a fixed table of pages, each tied to the level
 * where it first applies. A negative level opens every page with arrow navigation; any other level
 * shows the single page for that level, with the arrows hidden. needShowPopup decides from the
 * table and the ice timing whether a level should open the dialog. Page views are created in a
 * ViewPager and matched to their TutorialPage through view tags.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GameConfig;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.popup.BasePopup;
import com.qualavik.mylittlepet.popup.PopupHost;

import util.DisplayUtil;

public class TutorialPopup extends BasePopup {
    View leftArrow;
    View rightArrow;
    ViewPager pager;
    int level;

    /**
     * Must stay sorted by ascending level, because needShowPopup and getItem stop at the first
     * page with a higher level. Width and height are in dp and are halved and scaled when drawn.
     */
    static TutorialPage tutorialPages[] = new TutorialPage[ ] {
            new TutorialPage(1, R.drawable.pg_tutorial_1, 581, 1142),
            new TutorialPage(5, R.drawable.pg_tutorial_5, 589, 1065),
            new TutorialPage(10, R.drawable.pg_tutorial_10, 589, 1065),
            new TutorialPage(13, R.drawable.pg_tutorial_3, 597, 1026),
            new TutorialPage(17, R.drawable.pg_tutorial_2, 597, 1091),
            new TutorialPage(50, R.drawable.pg_tutorial_21, 588, 1065),
    };

    public TutorialPopup(Context context, PopupHost host, int level, UICommandListener listener) {
        super(context, host);
        this.level = level;
        setUiCommandListener(listener);
    }

    /**
     * A level counts as icy when the ice start plus its minimum time fits within the level time.
     * For example, with time 60, iceStartTimePos 0.5 and iceMinTime 20, 30 + 20 = 50 ≤ 60 gives
     * true; with time 30, 35 > 30 gives false.
     */
    static boolean isIceLevel(int level) {
        GameConfig gc = GameConfig.getInstance();
        long totalTime = PuzzleLevelProvider.getInstance().getPuzzleLevel(level).getTime();
        return (long) (totalTime * gc.iceStartTimePos) + gc.iceMinTime <= totalTime;
    }

    public static boolean needShowPopup(int level) {
        // 마지막으로 플레이한 레벨이면 보여주지 않음
        if( GameDataManager.getInstance().getLastPlayedLevel() == level )
            return false;

        // 튜토리얼이 맞는 팝업이 있는지 찾음
        int i;
        // Checks every page but the last. Level 3 stops at page 5 with false, and level 10 matches
        // with true. A level beyond 17 that matches no page falls through to the ice test, which
        // is true only for the first icy level after a non-icy one.
        for(i=0; i<tutorialPages.length-1; i++) {
            if (level < tutorialPages[i].level)
                return false; // 해당 튜토리얼 레벨에 도달하지 않음

            if ( tutorialPages[i].level == level )
                return true;
        }

        // 마지막 튜토리얼의 타이밍을 찾음 (얼음 핏방울 뜨는 것이 기준)
        return isIceLevel(level) && !isIceLevel(level-1);
    }

    @Override
    protected View getContentView() {
        contentView = inflateLayout(R.layout.popup_game_tutorial);
        contentView.setPadding(0, DisplayUtil.getPopupThemePaddingTop(), 0, 0);

        leftArrow = contentView.findViewById(R.id.iv_left_arrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = pager.getCurrentItem() - 1;
                if( idx < 0)
                    return;

                pager.setCurrentItem(idx);
            }
        });

        rightArrow = contentView.findViewById(R.id.iv_right_arrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = pager.getCurrentItem()+1;
                // Bounded by the table length, which equals the page count only in browse mode; in
                // single-page mode the arrows are hidden anyway.
                if( idx >= tutorialPages.length )
                    return;
                pager.setCurrentItem(idx);
            }
        });

        pager = contentView.findViewById(R.id.view_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Browse mode shows every page; any level of 0 or more shows exactly one.
                return level < 0 ? tutorialPages.length : 1;
            }

            @Override
            public boolean isViewFromObject(View view, Object item) {
                // The TutorialPage returned by instantiateItem is the pager's key, and the
                // ScrollView carries it as its tag, so the two are matched by identity.
                return view.getTag() == item;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Context context = getContext();

                // In single-page mode position is always 0, so the page comes from getItem
                // instead.
                TutorialPage item = level< 0 ? tutorialPages[position] : getItem();

                ScrollView sv = new ScrollView(context);
                sv.setTag(item);
                container.addView(sv);

                FrameLayout layout = new FrameLayout(getContext());
                sv.addView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                // Scales against a 360 dp wide design: on a 720 dp wide display the factor is 2,
                // giving padding of 80 dp horizontally and 30 dp vertically.
                float factor = (float)DisplayUtil.getDisplayWidth(false) / DisplayUtil.PixelFromDP(360);
                int ph = (int)(factor* DisplayUtil.PixelFromDP(40));
                int pv = (int)(factor* DisplayUtil.PixelFromDP(15));
                layout.setPadding(ph,pv,0,0);

                // Draws at half the table size times the factor; page 1 (581 by 1142) at factor 1
                // becomes 290.5 by 571 dp.
                int w = (int)(factor* DisplayUtil.PixelFromDP(item.width)/2);
                int h = (int)(factor* DisplayUtil.PixelFromDP(item.height)/2);

                ImageView iv = new ImageView(getContext());
                iv.setImageResource(item.imageResId);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                layout.addView(iv, new FrameLayout.LayoutParams(w, h));

                return item;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object item) {
                // Finds the view by the tag set in instantiateItem; if it is already gone, nothing
                // is removed.
                View v = container.findViewWithTag(item);
                if( v != null )
                    container.removeView(v);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateArrows();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        updateArrows();

        View btn = contentView.findViewById(R.id.btn_close);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return contentView;
    }

    /**
     * Returns the last page whose level is at most the given level, so level 12 gives the level-10
     * page and any level below 1 gives the first page.
     */
    TutorialPage getItem() {
        TutorialPage item = tutorialPages[0];
        for(TutorialPage page : tutorialPages) {
            if( level < page.level )
                break;
            item = page;
        }
        return item;
    }

    void updateArrows() {
        // In single-page mode both arrows stay invisible; otherwise each one is shown only when a
        // page exists in its direction.
        if( level >= 0 ) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
            return;
        }

        int curIdx = pager.getCurrentItem();
        boolean leftEnabled = curIdx > 0;
        boolean rightEnabled = curIdx + 1 < tutorialPages.length;

        leftArrow.setVisibility(leftEnabled ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(rightEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    static class TutorialPage {
        int level, imageResId;
        int width, height;

        public TutorialPage(int level, int imageResId, int width, int height) {
            this.level = level;
            this.imageResId = imageResId;
            this.width = width;
            this.height = height;
        }
    }
}
