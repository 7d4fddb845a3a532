/*
 * Renders a match-puzzle board as a FrameLayout driven by a PuzzleBoard model, turning touches
 * into cell selections and swaps and turning model callbacks into animated cell views, floating
 * score texts and timed frame effects. initControls must run first to load bitmaps, compute the
 * cell geometry and stack the deco, touch, highlight and effect layers; startGame then builds the
 * model, which calls addPuzzleCell, movePuzzleCell, crashPuzzleCell and the listener hooks below.
 * A turn is sequenced by a static Handler: a swap queues CheckMatchNow after SWAP_ANIM_TIME, a
 * crash queues CheckRemove after CRASH_ANIM_TIME, and the drop check then queues CheckMatch after
 * DROP_ANIM_TIME. cellViews maps puzzle ids to their views, and inputEnabled keeps touches out
 * while a turn or effect is running.
 */
package com.qualavik.mylittlepet.ui.puzzle;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.command.Command;
import app.command.DelayedCommand;
import util.DisplayUtil;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper.TaggedAnimationListener;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleCell.PuzzleColor;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleCell.PuzzleState;
import com.qualavik.mylittlepet.ui.puzzle.PuzzleMatch.MatchDirection;

import java.util.ArrayList;
import java.util.HashMap;

public class PuzzleLayerView extends FrameLayout implements PuzzleBoard.PuzzleBoardListener {
	public static final long TEXT_SHOW_TIME = 2000L;
	/**
	 * One Handler is shared by every instance; each message carries its target view in msg.obj,
	 * which routes it back to that view's dispatchMessage and lets destroy remove only this view's
	 * messages.
	 */
	static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PuzzleLayerView view = (PuzzleLayerView)msg.obj;
			view.dispatchMessage(msg);
		}
	};

	public static interface PuzzleLayerListener {
		public void				onPuzzleTurnStarted();
		public void				onPuzzleTurnEnded(int combo);
		
		public void 			onPuzzleEffectStarted();
		public void 			onPuzzleEffectEnded();
		
		public boolean isFeverMode();
		/**
		 * The returned value is the total score; onPuzzleCellMatches treats whatever it adds on
		 * top of baseScore as a bonus.
		 */
		public int onPuzzleCalcScore(int combo, ArrayList<PuzzleMatch> matches, int baseScore, int colorCount);
		public void	onPuzzleFindMatches(int combo, ArrayList<PuzzleMatch> matches, int score, int colorCount, PuzzleColor color, boolean obstacle, int posX, int posY);
		public void onPuzzleObstacleAdded(PuzzleState state, PuzzleCell cell);
	}

	/**
	 * Milliseconds; besides timing the animations, each value is the delay before the next step of
	 * the turn is queued.
	 */
	public static final long	SWAP_ANIM_TIME = 100;
	public static final long	CRASH_ANIM_TIME = 350;
	public static final long 	DROP_ANIM_TIME = 250;

	/**
	 * Pixel insets of the board inside this view, copied from boardMargin; they stay 0 when no
	 * margin is given.
	 */
	int			boardLeft, boardRight;
	int			boardTop, boardBottom;
	int			columnCount, rowCount;		// 가로 세로 갯수
	int			cellWidth, cellHeight;		// db 아이템 크기
	/**
	 * Size of a cell view, which is the cell plus cellMargin on each side, so the views overlap
	 * their neighbours by the margin.
	 */
	int			cellViewWidth, cellViewHeight;
	int 		cellGap;
	int portionInset;
	/**
	 * True from an ACTION_DOWN inside the board until up, cancel or outside; handleTouch returns
	 * it, so an ACTION_DOWN outside the board is not consumed.
	 */
	boolean		touchActive;
	/**
	 * Set once a move lands on a different cell than the touch-down cell; a release with no swap
	 * step is then ignored instead of toggling the selection.
	 */
	boolean				dragMoved;
	PuzzleCell selectedCell;

	ImageView			selectionHighlight;
	PuzzleLayerListener	listener;
	Rect				boardMargin, cellMargin;
	
	int comboSpacing;
	MediaPlayer bgmPlayer;
	
	FrameLayout			effectLayer;
	FrameLayout decoLayer;
	boolean				paused;
	GarbageViewRemover	garbageCollector;


	// resources
	BitmapFont		scoreFont;
	BitmapFont		bigScoreFont;
	BitmapFont		comboFont;
	BitmapFont		multiFont;
	Bitmap[]		poisonCoverBitmaps;
	Bitmap[]		poisonBitmaps;
	Bitmap			normalBitmap;
	Bitmap			iceBitmap;
	Bitmap			iceCoverBitmap;
	Bitmap quessionBitmap;
	
	/**
	 * One-shot flags consumed by the next addPuzzleCell; poison wins if both are set.
	 */
	boolean needPoison, needQuession;

	Bitmap cellBitmaps[];

	Bitmap	timePlusBitmap;
	Bitmap	timeMinusBitmap;

	/**
	 * crashColorMatch and crashStep drive the pig frame sequence, and portionStep drives the
	 * portion sequence; each step counter starts at -1 and is pre-incremented.
	 */
	PuzzleMatch crashColorMatch;
	int crashStep;
	int portionStep;
	
	ArrayList<PuzzleCell> obstacleCells;
	Drawable pigDrawables[];
	Drawable portionDrawables[];

	/**
	 * The selected cell is drawn at baseScale + scaleStep (1.2); score text grows by scaleStep per
	 * combo, capped at maxScale.
	 */
	final float baseScale = 1.0f;
	final float scaleStep = 0.2f;
	final float maxScale = 2.0f;

	/**
	 * Per-frame delays in ms for the 28 pig frames, indexed by crashStep; they add up to 2310 ms.
	 */
	long[] crashDurations = new	long[] { 500, 50, 50, 100, 100, 50, 100, 50, 50, 30, 50, 100, 30, 100, 50, 100, 100, 50, 100, 100, 50, 100, 50, 50, 50, 50, 50, 50 };
	/**
	 * Per-frame delays in ms for the 18 portion frames, indexed by portionStep; they add up to
	 * 2780 ms.
	 */
	long[] dropDurations = new long[] { 700, 70, 50, 70, 70, 70, 70, 30, 70, 70, 70, 70, 70, 200, 200, 200, 200, 500 };
	
	PuzzleBoard puzzleModel;
	/**
	 * Keyed by puzzle id; an entry is removed as soon as its cell crashes, so a missing entry
	 * means the cell is crashing or gone.
	 */
	HashMap<Integer, PuzzleCellView> cellViews = new HashMap<Integer, PuzzleCellView>();
	FrameLayout			touchLayer;
	boolean				gameStarted, inputEnabled;
	int boardWidthPx, boardHeightPx;

	/**
	 * Cells entered Poison1 here and leave on Normal or crash; makeRotten advances only the cells
	 * in this list.
	 */
	ArrayList<PuzzleCell> poisonCells = new ArrayList<PuzzleCell>();

	/**
	 * selectedPos is the board cell under the touch-down (setSelectedCell also overwrites it),
	 * hoverPos the target cell, downPos the touch-down pixel.
	 */
	Point selectedPos = new Point();
	Point hoverPos = new Point();
	Point downPos = new Point();

	public PuzzleLayerView(Context context) {
		super(context);
	}
	public PuzzleLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before startGame, since destroy and the cell callbacks use the layers built here.
	 * cellMargin is used without a null check, while boardMargin may be null. Example: width 720
	 * with left and right insets of 20 gives boardWidthPx 680, and 7 columns give cellWidth 97 by
	 * integer division.
	 */
	public void 	initControls(int width, int height, int horzCount, int vertCount, Bitmap[] bitmaps, Bitmap selectImage, Rect boardMargin, Rect cellMargin) {
		garbageCollector = GarbageViewRemover.getInstance();
		Resources resources = getResources();
		timePlusBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_time_plus);
		timeMinusBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_time_minus);
		normalBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_normal);
		iceBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_ice);
		iceCoverBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_ice_cover);
		quessionBitmap = BitmapFactory.decodeResource(resources, R.drawable.pg_question_box);

		poisonCoverBitmaps = new Bitmap[3];
		poisonCoverBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.pg_poison_1_cover);
		poisonCoverBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.pg_poison_2_cover);
		poisonCoverBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.pg_poison_3_cover);

		poisonBitmaps = new Bitmap[3];
		poisonBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_poison_1);
		poisonBitmaps[1] = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_poison_2);
		poisonBitmaps[2] = BitmapFactory.decodeResource(resources, R.drawable.pg_puzzle_poison_3);

		loadFonts();

		loadPigDrawables(resources);
		loadPortionDrawables(resources);

		cellGap = DisplayUtil.PixelFromDP(8);
		portionInset = DisplayUtil.PixelFromDP(2);

		comboSpacing = DisplayUtil.PixelFromDP(7);

		if (boardMargin != null) {
			this.boardLeft = boardMargin.left;
			this.boardRight = boardMargin.right;
			this.boardTop = boardMargin.top;
			this.boardBottom = boardMargin.bottom;
		}

		// The board area is the view size minus the insets; its height is split the same way into
		// rowCount rows below.
		boardWidthPx = width - boardLeft - boardRight;
		int boardWidth = boardWidthPx;
		boardHeightPx = height - boardTop - boardBottom;
		int boardHeight = boardHeightPx;

		columnCount = horzCount;
		rowCount = vertCount;
		cellWidth = boardWidth / horzCount;
		cellViewWidth = cellWidth + cellMargin.left + cellMargin.right;
		cellHeight = boardHeight / vertCount;
		cellViewHeight = cellHeight + cellMargin.top + cellMargin.bottom;

		this.cellBitmaps = bitmaps;
		this.boardMargin = boardMargin;
		this.cellMargin = cellMargin;

		// The deco layer has a fixed dp size and offset that do not depend on the board geometry.
		decoLayer = new FrameLayout(getContext());
		int decoWidth = DisplayUtil.PixelFromDP(321);
		int decoHeight = DisplayUtil.PixelFromDP(428);
		LayoutParams lp = new LayoutParams(decoWidth, decoHeight);
		int decoX = DisplayUtil.PixelFromDP(25);
		int decoY = DisplayUtil.PixelFromDP(137);
		lp.setMargins(decoX, decoY, 0, 0);
		addView(decoLayer, lp);

		// The cell views live in this layer, which also receives all board touches.
		touchLayer = new FrameLayout(getContext());
		touchLayer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});

		// lp2 is shared by touchLayer and effectLayer, so both have the full given size and are
		// centred.
		LayoutParams lp2 = new LayoutParams(width, height);
		lp2.gravity = Gravity.CENTER;
		addView(touchLayer, lp2);

		selectionHighlight = new ImageView(getContext());
		selectionHighlight.setImageBitmap(selectImage);
		selectionHighlight.setScaleType(ImageView.ScaleType.FIT_XY);
		selectionHighlight.setVisibility(View.INVISIBLE);

		// Added above the cells and sized to one cell; setSelectedCell moves it with setX/setY.
		addView(selectionHighlight, new LayoutParams(cellWidth, cellHeight));

		// Added last, so floating texts draw above the cells and the highlight.
		effectLayer = new FrameLayout(getContext());
		addView(effectLayer, lp2);
	}
	
	public void	addBoardDecoView(int resID) {
		ImageView decoView = new ImageView(getContext());
		decoView.setImageResource(resID);
		decoView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Index 0 puts each new decoration beneath the ones already added.
		decoLayer.addView(decoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * 보드에 셀을 추가하고 표시한다.
	 * @param cell			db 셀
	 * @param x, y		보드의 좌표
	 */
	@Override
	public void			addPuzzleCell(PuzzleCell cell, int x, int y, boolean swapAnim) {
		Integer	id = cell.getPuzzleId();
		// The face bitmap is picked by color ordinal, so cellBitmaps needs an entry for every
		// PuzzleColor.
		PuzzleCellView	cellView = new PuzzleCellView(getContext(), cell, cellBitmaps[cell.getPuzzleColor().ordinal()], normalBitmap, cellGap);
		LayoutParams	lp = new LayoutParams(cellViewWidth, cellViewHeight);
		touchLayer.addView(cellView, lp);
   		cellViews.put(id, cellView);
   		// A duration of 0 places the view at once; new cells never animate here, whatever swapAnim
   		// says.
   		moveCellView(cellView, x, y, 0);

   		// Only one pending flag is consumed per cell, so with both set the question flag waits for
   		// the next added cell.
   		if (needPoison) {
   			applyCellState(cell, cellView, PuzzleState.Poison1);	// make poison
   			needPoison = false;
   	   	}
   		else if (needQuession) {
   			applyCellState(cell, cellView, PuzzleState.Question);	// make question
   			needQuession = false;
   	   	}
	}
	
	@Override
	public void			movePuzzleCell(PuzzleCell cell, int x, int y, boolean swapAnim) {
		Integer	id = cell.getPuzzleId();
		PuzzleCellView	cellView = cellViews.get(id);
		if (cellView == null)
			return;
   		// Swaps slide in 100 ms; drops and other moves take 250 ms.
   		moveCellView(cellView, x, y, swapAnim ? SWAP_ANIM_TIME : DROP_ANIM_TIME);
	}

	@Override
	public void			crashPuzzleCell(PuzzleCell cell) {
		Integer	id = cell.getPuzzleId();
		PuzzleCellView	cellView = cellViews.get(id);
		if (cellView == null)
			return;

		// make crash effect
		poisonCells.remove(cell);
		cellViews.remove(id);

		// Cancels any running slide so the crash animation starts from the view's final
		// translation.
		cellView.clearAnimation();
		playCrashAnimation(cellView);
	}

	public Bitmap[]		getPuzzleBitmaps() {
		return cellBitmaps;
	}

	@Override
	public void clearAllPuzzleCells() {
		touchLayer.removeAllViews();
		cellViews.clear();
	}

	/**
	 * Plays the pig frames over a random color match from the model and then hands that match to
	 * the model to crash. Input is switched off here; onPuzzleCellCrashEnd is the method in this
	 * class that switches it back on.
	 */
	public void crashRandomPuzzleType() {

		inputEnabled = false;

		if (listener != null)
			listener.onPuzzleTurnStarted();		// 터닝이 시작됨

		crashColorMatch = puzzleModel.getRandomColorMatch();
		// -1 makes the first pre-increment in runCrashStep show frame 0.
		crashStep = -1;

		runCrashStep();
	}

	void runCrashStep() {
		// Null after destroy or when the model returned no match, which stops the chain.
		if (crashColorMatch == null)
			return;
		
		// After frame 27 has shown for its delay, the match is passed to startCrashColorMatch and
		// no further step is scheduled.
		if (++crashStep >= pigDrawables.length) {
			puzzleModel.startCrashColorMatch(crashColorMatch);
			return;
		}

		ArrayList<PuzzleCell> cells = crashColorMatch.getCustomCells();
		for (PuzzleCell cell : cells) {
			PuzzleCellView	cellView = cellViews.get(cell.getPuzzleId());
			// A missing view ends the sequence here without scheduling the next frame.
			if (cellView == null)
				return;

			cellView.setPigImageDrawable(pigDrawables[crashStep]);
		}

		// Each frame waits its own delay, and the completion callback re-enters this method for
		// the next frame.
		DelayedCommand command = new DelayedCommand(crashDurations[crashStep]);
		command.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				runCrashStep();
			}
		});

		command.execute();

	}

	/**
	 * Overlays the portion frames on every obstacle cell; once the last frame is done, the cells
	 * are reset to Normal, the listener is told the effect ended and input is enabled again.
	 */
	public void applyMagicPortion() {
		inputEnabled = false;

		if (listener != null)
			listener.onPuzzleEffectStarted();

		obstacleCells = puzzleModel.getObstacleCells();
		portionStep = -1;

		runPortionStep();
	}

	void runPortionStep() {
		if (obstacleCells == null)
			return;

		if (++portionStep >= portionDrawables.length) {
			clearObstacleStates();
			
			if (listener != null)
				listener.onPuzzleEffectEnded();

			inputEnabled = true;
			return;
		}

		// At frame index 6 the cell images are also switched to the normal bitmap, so later frames
		// play over the restored cell.
		boolean makeNormal = portionStep == 6;

		for (PuzzleCell cell : obstacleCells) {
			PuzzleCellView	cellView = cellViews.get(cell.getPuzzleId());
			if (cellView == null)
				return;

			cellView.setPortionImageDrawable(portionDrawables[portionStep], portionInset);
			if (makeNormal)
				cellView.applyPortion(normalBitmap);

		}

		// The portion sequence reuses dropDurations as its frame delays; both arrays have 18
		// entries.
		DelayedCommand command = new DelayedCommand(dropDurations[portionStep]);
		command.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				runPortionStep();
			}
		});

		command.execute();
	}

	void loadPigDrawables(Resources resources) {
		pigDrawables = new Drawable[28];
		pigDrawables[0] = resources.getDrawable(R.drawable.effect_pig_01);
		pigDrawables[1] = resources.getDrawable(R.drawable.effect_pig_02);

		pigDrawables[2] = resources.getDrawable(R.drawable.effect_pig_03);
		pigDrawables[3] = resources.getDrawable(R.drawable.effect_pig_04);
		pigDrawables[4] = resources.getDrawable(R.drawable.effect_pig_05);
		pigDrawables[5] = resources.getDrawable(R.drawable.effect_pig_06);
		pigDrawables[6] = resources.getDrawable(R.drawable.effect_pig_07);
		pigDrawables[7] = resources.getDrawable(R.drawable.effect_pig_08);
		pigDrawables[8] = resources.getDrawable(R.drawable.effect_pig_09);
		pigDrawables[9] = resources.getDrawable(R.drawable.effect_pig_10);
		pigDrawables[10] = resources.getDrawable(R.drawable.effect_pig_11);
		pigDrawables[11] = resources.getDrawable(R.drawable.effect_pig_12);
		pigDrawables[12] = resources.getDrawable(R.drawable.effect_pig_13);
		pigDrawables[13] = resources.getDrawable(R.drawable.effect_pig_14);
		pigDrawables[14] = resources.getDrawable(R.drawable.effect_pig_15);
		pigDrawables[15] = resources.getDrawable(R.drawable.effect_pig_16);
		pigDrawables[16] = resources.getDrawable(R.drawable.effect_pig_17);
		pigDrawables[17] = resources.getDrawable(R.drawable.effect_pig_18);
		pigDrawables[18] = resources.getDrawable(R.drawable.effect_pig_19);
		pigDrawables[19] = resources.getDrawable(R.drawable.effect_pig_20);
		pigDrawables[20] = resources.getDrawable(R.drawable.effect_pig_21);
		pigDrawables[21] = resources.getDrawable(R.drawable.effect_pig_22);
		pigDrawables[22] = resources.getDrawable(R.drawable.effect_pig_23);
		pigDrawables[23] = resources.getDrawable(R.drawable.effect_pig_24);
		pigDrawables[24] = resources.getDrawable(R.drawable.effect_pig_25);
		pigDrawables[25] = resources.getDrawable(R.drawable.effect_pig_26);
		pigDrawables[26] = resources.getDrawable(R.drawable.effect_pig_27);
		pigDrawables[27] = resources.getDrawable(R.drawable.effect_pig_28);

	}

	void loadPortionDrawables(Resources resources) {
		portionDrawables = new Drawable[18];
		portionDrawables[0] = resources.getDrawable(R.drawable.effect_portion_00);
		portionDrawables[1] = resources.getDrawable(R.drawable.effect_portion_01);
		portionDrawables[2] = resources.getDrawable(R.drawable.effect_portion_02);
		portionDrawables[3] = resources.getDrawable(R.drawable.effect_portion_03);
		portionDrawables[4] = resources.getDrawable(R.drawable.effect_portion_04);
		portionDrawables[5] = resources.getDrawable(R.drawable.effect_portion_05);
		portionDrawables[6] = resources.getDrawable(R.drawable.effect_portion_06);
		portionDrawables[7] = resources.getDrawable(R.drawable.effect_portion_07);
		portionDrawables[8] = resources.getDrawable(R.drawable.effect_portion_08);
		portionDrawables[9] = resources.getDrawable(R.drawable.effect_portion_09);
		portionDrawables[10] = resources.getDrawable(R.drawable.effect_portion_10);
		portionDrawables[11] = resources.getDrawable(R.drawable.effect_portion_11);
		portionDrawables[12] = resources.getDrawable(R.drawable.effect_portion_12);
		portionDrawables[13] = resources.getDrawable(R.drawable.effect_portion_13);
		portionDrawables[14] = resources.getDrawable(R.drawable.effect_portion_14);
		portionDrawables[15] = resources.getDrawable(R.drawable.effect_portion_15);
		portionDrawables[16] = resources.getDrawable(R.drawable.effect_portion_16);
		// The last frame reuses frame 0's image.
		portionDrawables[17] = portionDrawables[0];

	}

	public void setListener(PuzzleLayerListener listener) {
		this.listener = listener;
	}

	/**
	 * The guard keeps a second player from being created; the raw resource then loops until
	 * stopBGM.
	 */
	public void startBGM() {
		if (bgmPlayer != null)
			return;
		
		bgmPlayer = MediaPlayer.create(getContext(), R.raw.pg_silence);
		bgmPlayer.setLooping(true);
		bgmPlayer.start();
	}
	
	/**
	 * Releases the player and clears the field so startBGM can create a new one.
	 */
	public void stopBGM() {
		if (bgmPlayer != null) {
			bgmPlayer.stop();
			bgmPlayer.release();
			bgmPlayer = null;
		}
	}
	
	/**
	 * destroy clears the listener, so it is saved first and restored after. Anything added with
	 * addBoardDecoView before this call is removed by destroy, so decorations belong after
	 * startGame.
	 */
	public void 	startGame(int seed) {
		PuzzleLayerListener listener = this.listener;
		destroy();
		setListener(listener);
		// Runs before the model exists; cellViews was just cleared, so no view is rescaled.
		setSelectedCell(null);

		gameStarted = true;
		inputEnabled = true;
		paused = false;
		
		puzzleModel = new PuzzleBoard(columnCount, rowCount, seed);
		puzzleModel.setPuzzleLayer(this);
	}
	
	/**
	 * Does nothing before the first startGame. It drops this view's queued messages and cells,
	 * swaps in a fresh effect layer, unhooks the model and resets the one-shot flags and effect
	 * state.
	 */
	public void	destroy() {
		if (puzzleModel == null)
			return;
		
		// 모든 메세지를 삭제
		handler.removeMessages(MessageType.CheckRemove, this);
		handler.removeMessages(MessageType.CheckMatch, this);
		handler.removeMessages(MessageType.CheckMatchNow, this);
		
		clearAllPuzzleCells();
		
		// The old layout params are kept so the new effect layer is re-added with the same size;
		// addView appends it, so it stays on top.
		ViewGroup.LayoutParams lp = effectLayer.getLayoutParams();
		
		GarbageViewRemover.getInstance().addGarbageView(effectLayer);

		effectLayer = new FrameLayout(getContext());
		addView(effectLayer, lp);

		poisonCells.clear();
		obstacleCells = null;
		
		puzzleModel.setPuzzleLayer(null);
		puzzleModel = null;
		listener = null;

		decoLayer.removeAllViews();

		crashColorMatch = null;
		needPoison = needQuession = false;
	}
	
	/**
	 * paused is only read by handleTouch, so queued messages and running animations go on while
	 * paused.
	 */
	public void		pauseGame() {
		if (!gameStarted) return;
		paused = true;
	}
	
	public void		resumeGame() {
		if (!gameStarted) return;
		paused = false;
	}
	
	
	public void		testBoard(int turn, int[][] ids) {
		puzzleModel.testBoard(turn, ids);
	}
	
	// 분해 애니메이션을 실행한다.
	void						playCrashAnimation(final PuzzleCellView cellView) {

		AnimationSet mSet = new AnimationSet(true);
		mSet.setFillAfter(true);
		mSet.setInterpolator(new AccelerateInterpolator());

		// 빛과 함께 사라지는 애니메이션.
		AlphaAnimation mAphas = new AlphaAnimation(1, 0.2f);
		mSet.addAnimation(mAphas);
		mAphas.setDuration(CRASH_ANIM_TIME);
		// Both animations share one duration, so the fade's end marks the end of the whole set.
		mAphas.setAnimationListener(new TaggedAnimationListener(cellView){
			@Override
			public void onAnimationEnd(Animation animation) {
				FrameLayout view = (FrameLayout) tag;
				garbageCollector.addGarbageView(view);
			}
		});

		float startScale = baseScale;
		float endScale = startScale + scaleStep;

		// 사라지는동안 아이템 이미지가 커지는 애니메이션.
		ScaleAnimation mScale = new ScaleAnimation(startScale - 0.05f, endScale + 0.05f, startScale - 0.05f, endScale + 0.05f, Animation.ABSOLUTE, cellView.getTranslationX() + cellView.getWidth() / 2, Animation.ABSOLUTE, cellView.getTranslationY() + cellView.getHeight() / 2);
		mSet.addAnimation(mScale);
		mScale.setDuration(CRASH_ANIM_TIME);

		cellView.startAnimation(mSet);
	}

	void clearObstacleStates() {
		if (obstacleCells == null) return;
		
		for (PuzzleCell cell : obstacleCells) {
			applyCellState(cell, cellViews.get(cell.getPuzzleId()), PuzzleState.Normal);
		}
	}

	/**
	 * Turns the drag vector into a step of at most one cell on each axis, with a threshold of half
	 * a cell. h is measured upward because board rows count from the bottom. Example: cellWidth 97
	 * gives sw 48, so a 60 px drag right gives mx 1 and a 40 px drag gives 0. Diagonal steps are
	 * possible.
	 */
	void handleTouchUp(MotionEvent event) {
		int w =	(int) event.getX() - downPos.x;
		int h = downPos.y - (int) event.getY();

		int sw = (int)(cellWidth * 0.5f);
		int sh = (int)(cellHeight * 0.5f);
		
		int mx = w / sw;
		if (mx < 0)
			mx = -1;
		else if (mx > 0)
			mx = 1;
		else
			mx = 0;

		int my = h / sh;
		if (my < 0)
			my = -1;
		else if (my > 0)
			my = 1;
		else
			my = 0;


		// touchPos is hoverPos itself, so the step target overwrites hoverPos, which is read again
		// below.
		Point touchPos = hoverPos;
		touchPos.set(selectedPos.x + mx, selectedPos.y + my);

		// 방향성이 정해졌다면 좌표의 위치가 보드 밖에 가있을 수 있으므로 조장

		if (touchPos.x < 0)
			touchPos.x = 0;
		else if (touchPos.x > columnCount - 1)
			touchPos.x = columnCount - 1;

		if (touchPos.y < 0)
			touchPos.y = 0;
		else if (touchPos.y > rowCount - 1)
			touchPos.y = rowCount - 1;

		// With no step, a drag that crossed into another cell is ignored, and a plain tap toggles
		// the selection.
		if (selectedPos.equals(touchPos)) {
			if (dragMoved)
				return;
			
			handleCellSelect(puzzleModel.getPuzzleCell(selectedPos.x, selectedPos.y));
		}
		else {

			// With a step, the touched cell and its neighbour are swapped directly, with no prior
			// selection needed.
			PuzzleCell cell1 = puzzleModel.getPuzzleCell(selectedPos.x, selectedPos.y);
			PuzzleCell cell2 = puzzleModel.getPuzzleCell(hoverPos.x, hoverPos.y);
			if (cell1 != null && cell2 != null) {	// 터치한 위치에도 cell이 있음
				
				swapCells(cell1, cell2);
				handleCellSelect(null);
			}
		}
	}

	/**
	 * Returns false when input is disabled or paused, so the gesture is not consumed and later
	 * events of it are not delivered.
	 */
	protected boolean handleTouch(MotionEvent event) {
		if (!inputEnabled || paused) return false;
		
		if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
			if (!isOutsideBoard(event)) {
				touchActive = true;
				dragMoved = false;
				downPos.set((int)event.getX(), (int)event.getY());
				toBoardPos(event, selectedPos);
				hoverPos.set(selectedPos.x, selectedPos.y);
			}
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
			touchActive = false;
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_OUTSIDE) {
			touchActive = false;
			handleTouchUp(event);
		}
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			touchActive = false;
			handleTouchUp(event);
		}
		else if ((touchActive && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE)) {

			// Only the first change of cell is recorded; after that, hoverPos is not updated on
			// further moves.
			if (!dragMoved) {
				toBoardPos(event, hoverPos);
				if (!selectedPos.equals(hoverPos))
					dragMoved = true;
			}
		}

		return touchActive;
	}

	/**
	 * Edge pixels count as inside.
	 */
	boolean isOutsideBoard(MotionEvent event) {
		if (event.getX() < boardLeft) return true;
		if (event.getX() > boardLeft + boardWidthPx) return true;
		if (event.getY() < boardTop) return true;
		if (event.getY() > boardTop + boardHeightPx) return true;
		return false;
	}

	// 좌표상의 위치 계산
	void toBoardPos(MotionEvent event, Point xy) {
		int left = (int) (event.getX() - boardLeft);
		int bottom = (int) (boardTop + boardHeightPx + boardBottom - event.getY()) - boardBottom;
		int x = left * columnCount / boardWidthPx;
		if (x < 0)
			x = 0;
		else if (x > columnCount - 1)
			x = columnCount - 1;

		int y = bottom * rowCount / boardHeightPx;
		if (y < 0)
			y = 0;
		else if (y > rowCount - 1)
			y = rowCount - 1;

		xy.set(x, y);
	}

	// 메세지 처리
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MessageType.CheckRemove:
			runDropCheck();
			break;
		case MessageType.CheckMatch:
			runMatchCheck();
			break;
		case MessageType.CheckMatchNow:
			runMatchCheckNow();
			break;
		}
	}

	/**
	 * The model drops cells into the gaps, then matches are checked again once the drop animation
	 * time has passed.
	 */
	protected void runDropCheck() {
		puzzleModel.checkDrops();
		sendDelayedMessage(MessageType.CheckMatch, DROP_ANIM_TIME);
	}

	protected void runMatchCheck() {
		puzzleModel.checkMatches();
	}

	/**
	 * Does the same work as runMatchCheck; the separate message code lets a swap's check be queued
	 * and removed apart from a drop's.
	 */
	protected void runMatchCheckNow() {
		puzzleModel.checkMatches();
	}

	/**
	 * Passing this as obj routes the message back to this view and lets removeMessages filter by
	 * view.
	 */
	protected void sendDelayedMessage(int msgCode, long millis) {
		Message msg = handler.obtainMessage(msgCode, this);
		handler.sendMessageDelayed(msg, millis);
	}

	/**
	 * Ice cells cannot be selected and are treated as null. The previous selection shrinks back to
	 * 1.0, and the no-select sound plays only when the selection is being cleared. The highlight's
	 * y is flipped because row 0 is the bottom row: with 8 rows, row 0 sits 7 cell heights below
	 * boardTop.
	 */
	protected void setSelectedCell(PuzzleCell cell) {
		if (cell != null) {
			if (cell.getPuzzleSate() == PuzzleState.Ice)
				cell = null;
		}

		if (selectedCell != null && selectedCell != cell) {
			PuzzleCellView cellView = cellViews.get(selectedCell.getPuzzleId());
			setCellScale(cellView, baseScale + scaleStep, baseScale);
			if (cell == null)
				SoundManager.getInstance().playSound("pg_no_select", 0, 0L);
		}

		selectedCell = cell;
		selectionHighlight.setVisibility(cell == null ? View.INVISIBLE : View.VISIBLE);
		if (cell != null) {
			puzzleModel.getPuzzleCellPos(cell, selectedPos);
			selectionHighlight.setX(boardLeft + selectedPos.x * cellWidth);
			selectionHighlight.setY(boardTop + (rowCount - selectedPos.y - 1) * cellHeight);

			PuzzleCellView cellView = cellViews.get(selectedCell.getPuzzleId());
			setCellScale(cellView, baseScale, baseScale + scaleStep);
			SoundManager.getInstance().playSound("pg_select", 0, 0L);
		}
	}

	/**
	 * from is unused; the target scale is applied at once.
	 */
	protected void setCellScale(PuzzleCellView cellView, float from, float to) {
		if (cellView == null)
			return;

		cellView.setPuzzleScale(to);
	}

	/**
	 * A new selection is made when there is none or when the selected cell's view is gone. Tapping
	 * the same cell clears it. A cell within one step, diagonals included, is swapped: (2,3) with
	 * (3,4) swaps, while (2,3) with (4,3) moves the selection.
	 */
	protected void	handleCellSelect(PuzzleCell cell) {
		if (selectedCell == null || cellViews.get(selectedCell.getPuzzleId()) == null) {
			// 처음 셀이 선택되었다면 무조건 켜줌
			setSelectedCell(cell);
		}
		else if (selectedCell == cell) {
			// 선택해제
			setSelectedCell(null);
		}
		else {
			puzzleModel.getPuzzleCellPos(selectedCell, selectedPos);
			puzzleModel.getPuzzleCellPos(cell, hoverPos);
			if (Math.abs(selectedPos.x - hoverPos.x) <= 1 && Math.abs(selectedPos.y - hoverPos.y) <= 1)  {
				// 인접한 블록으로서 swap가능
				swapCells(selectedCell, cell);
				setSelectedCell(null);
			}
			else {	// 선택블록 변경
				setSelectedCell(cell);
			}
		}
	}

	/**
	 * Board coordinates become a translation; x spreads the pixel remainder through boardWidthPx *
	 * x / columnCount, and y is flipped. Example: boardLeft 20, boardWidthPx 680, 7 columns, x 3
	 * gives 20 + 2040/7 = 311, minus cellMargin.left.
	 */
	protected void		moveCellView(PuzzleCellView cellView, int x, int y, long duration) {
		int left = boardLeft + boardWidthPx * x / columnCount;
		float toX = left - cellMargin.left;
		int top = boardTop;

		int boardHeight = boardHeightPx;
		float toY = top + boardHeight - (y + 1) * boardHeight / rowCount - cellMargin.top;

		if (duration == 0) {
			cellView.setTranslationX(toX);
			cellView.setTranslationY(toY);
			return;
		}

		float diffX = toX - cellView.getTranslationX();
		float diffY = toY - cellView.getTranslationY();

		// The final translation is set first, and the animation then runs from minus the offset
		// back to 0. The view looks like it slides from its old spot, and an interrupted slide
		// still leaves it at the target.
		cellView.setTranslationX(toX);
		cellView.setTranslationY(toY);

		TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, -diffX, TranslateAnimation.RELATIVE_TO_SELF, 0,  TranslateAnimation.ABSOLUTE, -diffY, TranslateAnimation.RELATIVE_TO_SELF, 0);
		animation.setDuration(duration);

		cellView.startAnimation(animation);
	}

	/**
	 * 두개의 셀을 스왑한다
	 * @param cell1	스왑될 셀1
	 * @param cell2	스왑될 셀2
	 */
	protected void		swapCells(PuzzleCell cell1, PuzzleCell cell2) {
		if (cell1 == null || cell2 == null)
			return;

		if (cell1.getPuzzleSate() == PuzzleState.Ice || cell2.getPuzzleSate() == PuzzleState.Ice)
			return;

		SoundManager.getInstance().playSound("pg_swap", 0, 0L);
		inputEnabled = false;

		if (listener != null)
			listener.onPuzzleTurnStarted();		// 터닝이 시작됨

		puzzleModel.swapPuzzleCell(cell1, cell2);
		sendDelayedMessage(MessageType.CheckMatchNow, SWAP_ANIM_TIME);
	}

	/**
	 * The vertical centre of the fourth row from the bottom, in pixels.
	 */
	public int getPuzzleBoardCenterY() {
		return boardTop + cellHeight * (rowCount - 4) + cellHeight / 2;
	}

	/**
	 * Uses the same spread and flipped-row formula as moveCellView, plus half a cell, to give the
	 * cell's centre in pixels.
	 */
	public void getPuzzleCellCenterPos(PuzzleCell crashTo, Point toPos) {
		puzzleModel.getPuzzleCellPos(crashTo, toPos);
		toPos.set(boardLeft + toPos.x * boardWidthPx / columnCount + cellWidth / 2, boardTop + boardHeightPx - (toPos.y + 1) * boardHeightPx / rowCount + cellHeight / 2);
	}

	/**
	 * Moves each poison cell to the next PuzzleState by ordinal, stopping at PoisonFinal; this
	 * relies on the poison states being declared in order.
	 */
	public void makeRotten() {
		for (PuzzleCell cell : poisonCells) {
			PuzzleState state = cell.getPuzzleSate();
			if (state == PuzzleState.PoisonFinal) continue;

			Integer id = cell.getPuzzleId();
			PuzzleCellView cellView = cellViews.get(id);
			if (cellView == null)
				continue;

			// States without a case in applyCellState only change the model state and notify the
			// listener.
			applyCellState(cell, cellView, PuzzleState.values()[state.ordinal() + 1]);
		}
	}

	// PuzzleBoard listener implementation =========================================

	@Override
	public void onNeedCheckDrop() {
		// The drop check waits for the crash animation to finish.
		sendDelayedMessage(MessageType.CheckRemove, CRASH_ANIM_TIME);
	}

	@Override
	public void onPuzzleCellCrashEnd(int combo) {
		// Ends the turn begun by a swap or a pig crash.
		inputEnabled = true;
		if (listener != null)
			listener.onPuzzleTurnEnded(combo);
	}

	/**
	 * crashLine is used as the column and crashCol as the row. Fever doubles the base score and
	 * the bonus alike: base 300 with a listener total of 450 gives a bonus of 150, so fever shows
	 * 600 +300 and reports 900. matches must not be empty.
	 */
	@Override
	public void onPuzzleCellMatches(int combo, ArrayList<PuzzleMatch> matches, int colorCount, int crashLine, int crashCol, boolean isObstacle) {
		// 기본 스코어를 구함
		int score = calcScore(matches, combo, colorCount, isObstacle);

		int totalScore;
		boolean isFever;
		if (listener != null) {
			totalScore = listener.onPuzzleCalcScore(combo, matches, score, colorCount);
			isFever = listener.isFeverMode();
		}
		else {
			totalScore = score;
			isFever = false;
		}

		// fever mode doubles both the base score and the listener's bonus
		int bonus = totalScore - score;
		if (isFever) {
			score *= 2;
			bonus *= 2;
			totalScore = score + bonus;
		}

		// 스코어 매치 텍스트 정보
		showScoreText(crashLine, crashCol, score, bonus, combo, isFever);
		if (combo > 1)
			showComboText(crashLine, crashCol, combo);

		int matchCount = matches.size();
		if (matchCount > 1)
			showMultiText(crashLine, crashCol, matchCount);

		if (listener != null) {

			// The pixel centre of the crash cell, with the row flipped as in setSelectedCell.
			int x = boardLeft + crashLine * cellWidth + cellWidth / 2;
			int y = boardTop + (rowCount-crashCol - 1) * cellHeight + cellHeight / 2;

			listener.onPuzzleFindMatches(combo, matches, totalScore, colorCount, matches.get(0).getPuzzleColor(), isObstacle, x, y);

		}
	}

	/**
	 * The text scale is 1 + 0.2 × (combo − 1), capped at 2.0, so combo 3 gives 1.4 and combo 6 or
	 * more gives 2.0. Fever switches to the big font. A non-zero bonus is stacked under the score
	 * at 0.7 scale with its sign.
	 */
	protected void		showScoreText(int x, int y, int score, int bonus, int combo, boolean isFever) {
		float scaleX = 1f + scaleStep * (combo - 1);
		if (scaleX > maxScale)
			scaleX = maxScale;

		float scaleY = scaleX;

		BitmapFont font = isFever ? bigScoreFont : scoreFont;

		Context c = getContext();
		View textView;
		Point colSize;
		if (bonus == 0) {
			BMFontTextView scoreText = new BMFontTextView(c);
			scoreText.setFontInfo(font);
			scoreText.setText("" + score);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			effectLayer.addView(scoreText, lp);

			colSize = DisplayUtil.getViewSize(scoreText);
			textView = scoreText;
		}
		else {
			// score with the bonus shown below it
			LinearLayout scoreLayout = new LinearLayout(c);
			scoreLayout.setOrientation(LinearLayout.VERTICAL);
			effectLayer.addView(scoreLayout, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			BMFontTextView scoreText = new BMFontTextView(c);
			scoreText.setFontInfo(font);
			scoreText.setText("" + score);
			scoreLayout.addView(scoreText, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			BMFontTextView bonusText = new BMFontTextView(c);
			bonusText.setFontScale(0.7f);
			bonusText.setFontInfo(font);
			bonusText.setText((bonus < 0 ? "-" : "+") + Math.abs(bonus));
			scoreLayout.addView(bonusText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			colSize = DisplayUtil.getViewSize(scoreLayout);
			textView = scoreLayout;
		}

		// Centres the scaled width over the cell, at the cell's top edge.
		int fx = (int)(boardLeft + x * cellWidth + (cellWidth - colSize.x * scaleX) / 2f);
		int fy = boardTop + (rowCount-y - 1) * cellHeight;
		
		// Keeps the scaled text inside the effect layer horizontally.
		if (fx < 0)
			fx = 0;
		else if (fx + colSize.x * scaleX > effectLayer.getWidth())
			fx = (int)(effectLayer.getWidth() - colSize.x * scaleX);
		
		textView.setScaleX(scaleX);
		textView.setScaleY(scaleY);
		
		textView.setX(fx);
		textView.setY(fy);

		floatAndFade(textView, TEXT_SHOW_TIME);
		
	}
	
	/**
	 * The match-count word is centred over the cell and placed just above its top edge.
	 */
	protected void showMultiText(int x, int y, int matchCount) {
		// 다중매치에 대한 처리
		Context c = getContext();
		BMFontTextView comboText = new BMFontTextView(c);
		comboText.setFontInfo(multiFont);
		comboText.setText(getMultiMatchText(matchCount));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		effectLayer.addView(comboText, lp);

		Point colSize = DisplayUtil.getViewSize(comboText);
		int fx = boardLeft + x * cellWidth;
		int fy = boardTop + (rowCount-y - 1) * cellHeight;
		
		fx += (cellWidth - colSize.x) / 2;
		fy -= colSize.y;
		
		comboText.setX(fx);
		comboText.setY(fy);

		floatAndFade(comboText, TEXT_SHOW_TIME);
		
	}

	/**
	 * Shows text such as "3COMBO", centred on the cell and one and a half text heights below its
	 * top.
	 */
	protected void showComboText(int x, int y, int combo) {
		// 콤보 텍스트에 대한 처리
		Context c = getContext();
		BMFontTextView comboText = new BMFontTextView(c);
		comboText.setFontInfo(comboFont);
		comboText.setText("" + combo + "COMBO");
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		effectLayer.addView(comboText, lp);

		Point colSize = DisplayUtil.getViewSize(comboText);
		int fx = boardLeft + x * cellWidth;
		int fy = boardTop + (rowCount-y - 1) * cellHeight;
		
		fx += (cellWidth - colSize.x) / 2;
		fy += colSize.y * 3 / 2;
		
		comboText.setX(fx);
		comboText.setY(fy);

		floatAndFade(comboText, TEXT_SHOW_TIME);
		
	}

	/**
	 * Fades the view out over time while it rises 30dp. The translation is set 30dp higher first,
	 * and the animation starts 30dp below that and eases to 0. When the fade ends, the view goes
	 * to the garbage remover.
	 */
	protected void floatAndFade(final View view, long time) {
		AnimationSet aniSet = new AnimationSet(true);
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(time);
		fadeOut.setAnimationListener(new TaggedAnimationListener(view) {
			@Override
			public void onAnimationEnd(Animation animation) {
				View view = (View)tag;
				garbageCollector.addGarbageView(view);
			}
		});

		aniSet.addAnimation(fadeOut);

		int float_disp = DisplayUtil.PixelFromDP(30);
		view.setTranslationY(((int)view.getY()) - float_disp);

		TranslateAnimation floatUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.ABSOLUTE, float_disp, Animation.RELATIVE_TO_SELF, 0f);
		floatUp.setDuration(time);
		aniSet.addAnimation(floatUp);

		view.startAnimation(aniSet);
	}

	/**
	 * Custom matches score colorCount × 100. Otherwise the base is 1 below 4 cells, 2^(n−4) for 4
	 * to 7 (4→1, 7→8), and 8 + (n−7) × 4 from 8 (8→12, 9→16). A combo above 1 adds 2^(combo−1),
	 * and the sum is multiplied by 100. Example: 5 cells at combo 3 give (2 + 4) × 100 = 600, or
	 * −600 for an obstacle.
	 */
	protected int calcScore(ArrayList<PuzzleMatch> matches, int combo, int colorCount, boolean obstacle) {
		int score = 0;

		MatchDirection	direction = matches.get(0).direction;
		if (direction == MatchDirection.Custom)
			return colorCount * 100;

		if (colorCount < 4)
			score = 1;
		else if (colorCount < 8)
			score += (int)Math.pow(2, colorCount - 4);
		else
			score += 8 + (colorCount - 7) * 4;

		if (combo > 1) {
			score += (int) Math.pow(2, combo - 1);
		}

		int correctScore = 100;
		score *= correctScore;

		return obstacle ? -score : score;
	}

	/**
	 * Turns one normal cell from the model into the given obstacle state; if there is no such cell
	 * or no view for it, nothing happens. The sound plays for any state when playEffect is set.
	 */
	public void makeObstaclePuzzle(PuzzleState state, boolean playEffect) {
		PuzzleCell cell = puzzleModel.getNormalPuzzleCell();
		if (cell == null)
			return;

		Integer id = cell.getPuzzleId();
		PuzzleCellView cellView = cellViews.get(id);
		if (cellView == null)
			return;

		applyCellState(cell, cellView, state);

		if (playEffect)
			SoundManager.getInstance().playSound("pg_ice", 0, 0L);
	}

	/**
	 * Sets the model state before the visuals. Poison1 registers the cell for makeRotten and
	 * Normal unregisters it. Every non-Normal state notifies the listener, including states that
	 * fall to default.
	 */
	void applyCellState(PuzzleCell cell, PuzzleCellView cellView, PuzzleState state) {
		cell.setPuzzleState(state);

		switch (state) {
			case Ice:
				cellView.makeIce(iceCoverBitmap, iceBitmap);
				break;
			case Question:
				cellView.makeQuestion(quessionBitmap);
				break;
			case Poison1:
				poisonCells.add(cell);
				cellView.makePoison(poisonCoverBitmaps[0], poisonBitmaps[0]);
				break;
			case Poison3:
				cellView.makePoison(poisonCoverBitmaps[1], poisonBitmaps[1]);
				break;
			case PoisonFinal:
				cellView.makePoison(poisonCoverBitmaps[2], poisonBitmaps[2]);
				break;
			case Normal:
				poisonCells.remove(cell);
				cellView.makeNormal(normalBitmap);
				break;
			default:
				break;
		}

		if (state != PuzzleState.Normal && listener != null)
			listener.onPuzzleObstacleAdded(state, cell);
	}

	/**
	 * Counts outside 2 to 8 give "EXCELLENT"; the caller only passes counts above 1.
	 */
	protected String getMultiMatchText(int matchCount) {
		switch (matchCount) {
			case 2:
				return "DOUBLE";
			case 3:
				return "TRIPLE";
			case 4:
				return "QUADRUPLE";
			case 5:
				return "QUINTPLE";
			case 6:
				return "SEXTUPLE";
			case 7:
				return "SEPTUPLE";
			case 8:
				return "OCTUPLE";
			default:
				return "EXCELLENT";
		}
	}

	public void setNeedPoison(boolean needPoison) {
		this.needPoison = needPoison;
	}

	public void setNeedQuestion(boolean needQuestion) {
		this.needQuession = needQuestion;
	}

	/**
	 * Fonts are fetched by index from the shared resource cache.
	 */
	void loadFonts() {
		scoreFont = PuzzleResourceCache.getInstance().getBMFontInfo(3);
		bigScoreFont = PuzzleResourceCache.getInstance().getBMFontInfo(10);
		comboFont = PuzzleResourceCache.getInstance().getBMFontInfo(4);
		multiFont = PuzzleResourceCache.getInstance().getBMFontInfo(5);
	}

	/**
	 * The codes only have to be distinct; dispatchMessage switches on them and destroy removes
	 * each one.
	 */
	static class MessageType {
		static final int CheckMatchNow = 1;
		static final int CheckMatch = 2;
		static final int CheckRemove = 3;
	}

}
