/*
 * A stage dialog shown before the next level starts, where the current level is MyProfile's next
 * game level. super.getContentView builds the view, and this override adds a still, enlarged pet
 * preview. It also shows that level's goal score and needed puzzle count in the shared bitmap
 * font, plus the image of the first puzzle piece type. The layout, pet scenario and challenge flag
 * are fixed overrides.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.GameDataManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.pet.PetControl;
import com.qualavik.mylittlepet.popup.PopupHost;
import util.BitmapUtils;
import util.DisplayUtil;

public class PuzzleReadyPopup extends PuzzleStageDialog {
    public PuzzleReadyPopup(Context context, PopupHost host, UICommandListener listener) {
        super(context, host, listener);
    }

    @Override
    protected View getContentView() {
        contentView = super.getContentView();
        GameDataManager dataManager = GameDataManager.getInstance();
        int curLevel = getCurrentLevel();

        PetControl petControl = contentView.findViewById(R.id.pet_control);
        // The preview pet cannot move, be touched or be dragged, and it is drawn at 1.3 times its
        // scale.
        petControl.setCanMove(false);
        petControl.setTouchable(false);
        petControl.setViewScale(1.3f);
        petControl.setDraggable(false);

        // 100 dp is converted to pixels once and used for both coordinates of the pet's position.
        int posY = DisplayUtil.PixelFromDP(100);
        petControl.moveObjPosition(new Point(posY, posY), true);
        petControl.setResInfo( "pet", getPetId() );

        PuzzleLevelProvider provider = PuzzleLevelProvider.getInstance();
        // The goal score and puzzle count below come from this level.
        PuzzleLevel pLevel = provider.getPuzzleLevel(curLevel);

        PuzzleResourceCache resourceCache = PuzzleResourceCache.getInstance();
        // Both numbers share the normal-score font, which the cache builds on first request and
        // reuses after that.
        BMFontInfo scoreFont = resourceCache.getBMFontInfo(PuzzleResourceCache.BMFONT_NORMAL_SCORE);
        BMFontTextView goalView = contentView.findViewById(R.id.tv_goal_score);
        goalView.setFontInfo(scoreFont);
        goalView.setText("" + pLevel.getGoalScore());

        BMFontTextView goalPuzzleView = contentView.findViewById(R.id.tv_need_puzzles);
        goalPuzzleView.setFontInfo(scoreFont);
        goalPuzzleView.setText("" + pLevel.getGoalPuzzle());
        ImageView puzzleImage = contentView.findViewById(R.id.iv_need_puzzle);
        // Only the first entry of the puzzle image list is loaded as the needed piece.
        Bitmap bmp = BitmapUtils.loadBitmapFromResource(getContext(), dataManager.getPuzzleImageList()[0] );
        puzzleImage.setImageBitmap(bmp);

        return contentView;
    }

    @Override
    protected int getCurrentLevel() {
        return MyProfile.getProfile().getNextGameLevel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_game_main;
    }

    @Override
    protected String getStartPetScenario() {
        return "puzzle_ready";
    }

    @Override
    protected boolean isChallengeAvailable() {
        return true;
    }
}
