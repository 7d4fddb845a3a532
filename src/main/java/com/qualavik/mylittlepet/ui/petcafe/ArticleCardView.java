/*
 * Renders one pet-cafe article as a card with an author header, room badges, hashtag text, like
 * and comment counters, link previews and an auto-scrolling photo pager. setArticleData stores the
 * article and view mode, then bindArticle fills each section and splits the media into link rows
 * and the shared mediaList behind a lazily built pager adapter. The pager fakes endless scrolling
 * with a large page count and a modulo index, and a self-rearming DelayedCommand advances it while
 * the view is attached and the pager is idle. Taps become intents dispatched as event 91 through
 * EventDispatcher, or calls on ArticleCardListener for like, block and delete.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.HelloPetFriend;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.common.HackyViewPager;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import util.DateTimeUtils;
import util.DisplayUtil;
import util.StringHelper;
import util.UrlUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ArticleCardView extends FrameLayout implements ViewPager.OnPageChangeListener {
    /**
     * List mode makes the card and its text open the detail screen and enables the comment
     * counter; Detail mode shows the edit panel for the user's own article.
     */
    public enum ViewMode { List, Detail };
	View rootView;
	ViewPager photoPager;
	PagerAdapter photoAdapter;
	ViewMode viewMode;

    /** article data that this card view represent */
	ArticleData articleData;

	/** Timer for automatic scrolling */
	DelayedCommand autoScrollTimer;
	/**
	 * Page count reported to the pager when there are two or more photos, so it can be swiped far
	 * in either direction before reaching an end.
	 */
	final int maxPageCount = 5000; //최대 5000개 이미지만 대응
	/**
	 * Photo media only, shared by the adapter and createPhotoPage; bindArticle clears and refills
	 * it on each bind.
	 */
	ArrayList<ArticleMediaData> mediaList = new ArrayList<>();

	/**
	 * Receives the actions the card cannot finish by itself; each call is skipped while no
	 * listener is set.
	 */
	public interface ArticleCardListener {
		void toggleLikeArticle(ArticleCardView view);
		void confirmBlockUser(ArticleCardView view);
		void confirmDeleteCard(ArticleCardView view);
	}
	ArticleCardListener listener;

	public ArticleCardView(Context context) {
		super(context);
		initViews();
	}

	public ArticleCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Adds a link preview as a full-width row with a 10dp gap below it, so stacked previews stay
	 * apart.
	 */
	protected void addLinkRow(LinearLayout container, ArticleMediaData data) {
		View linkView = createLinkPreview(data);
		int rowSpacing = DisplayUtil.PixelFromDP(10);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, rowSpacing);

		container.addView(linkView, params);
	}

	/**
	 * append photo media info to the list, creating the pager adapter on first use
	 * @param media photo media to append
	 */
	void addPhotoMedia(ArticleMediaData media) {
		mediaList.add(media);
		// The adapter reads mediaList on every call, so one instance created by the first photo
		// keeps serving later binds.
		if (photoAdapter==null) {
			photoAdapter = new PagerAdapter() {
				@Override
				public boolean isViewFromObject(View view, Object object) {
					return view == object;
				}

				@Override
				public int getCount() {
					// One photo reports a single page so it does not swipe; two or more report
					// maxPageCount virtual pages.
					if (mediaList.size() == 0) return 0;
					return (mediaList.size() == 1) ? 1 : maxPageCount;
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position) {
					// Maps a virtual page back to a real photo, e.g. page 2501 with 3 photos gives
					// photo 2.
					int pos = position % mediaList.size();
					ArticleMediaData data = mediaList.get(pos);
					View pageView = createPhotoPage(data, pos);
					container.addView(pageView);
					return pageView;
				}

				@Override
				public void destroyItem(ViewGroup container, int position, Object object) {
					container.removeView((View) object);
				}
			};
		}
	}

	// replaces the pager's internal scroller (field "n") with one using an 800 duration
	void applyScrollSpeed(ViewPager viewPager) {
		// Any failure in the reflective swap is ignored and the pager keeps its default scroller.
		try {
			Field mField = ViewPager.class.getDeclaredField("n");
			mField.setAccessible(true);
			DurationScroller mScroller = new DurationScroller(viewPager.getContext(), 800);
			mField.set(viewPager, mScroller);
		}
		catch (Throwable ignored) {
		}
	}

	View createPhotoPage(ArticleMediaData data, int pageIndex) {
		FrameLayout pageLayout = (FrameLayout)ViewAnimationHelper.safeInflate(getContext(), R.layout.view_media_photo, null);
		TextView pageCountView = pageLayout.findViewById(R.id.tv_page_count);
		// Uses the real photo index, so virtual page 2501 of 3 photos shows "3/3".
		String countText = String.format("%d/%d", pageIndex+1, mediaList.size());
		pageCountView.setText(countText);

		// With no caption both the caption text and its gradient backdrop are hidden.
		boolean emptyComment = StringHelper.isEmpty(data.getMediaCaption());
		TextView commentView = pageLayout.findViewById(R.id.tv_photo_comment);
		commentView.setText(data.getMediaCaption());
		commentView.setVisibility(emptyComment ? View.GONE : View.VISIBLE);

		View gradientView = pageLayout.findViewById(R.id.view_gradient);
		gradientView.setVisibility(emptyComment ? View.GONE : View.VISIBLE);

    	SimpleDraweeView photoImage = pageLayout.findViewById(R.id.iv_photo);
    	photoImage.setImageURI(Uri.parse(data.getUrl()));
    	// The click listener reads the media back from the tag to choose the photo to open.
    	pageLayout.setTag(data);
    	pageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openPhotoViewer((ArticleMediaData) v.getTag());
			}
		});
		return pageLayout;
	}

	View createLinkPreview(ArticleMediaData data) {
		WebLinkPreviewView preview = new WebLinkPreviewView(getContext());
		preview.setUrl(data.getUrl());
		preview.setOnLinkClick(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = ((WebLinkPreviewView)v).getUrl();
				UrlUtil.executeUrl(getContext(), url);
			}
		});
		return preview;
	}

	protected void initViews() {
		rootView = ViewAnimationHelper.safeInflate(getContext(), R.layout.view_pet_cafe_article, null);
		addView(rootView, new LayoutParams(-1, -2));

		rootView.findViewById(R.id.layer_profile).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads articleData when tapped, so a tap before setArticleData fails on null.
				openUserProfile(articleData.getFriendInfo().getMemberUid());
			}
		});

		rootView.findViewById(R.id.tv_like_count).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLike();
			}
		});
		rootView.findViewById(R.id.tv_comment_count).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openArticleDetail();
			}
		});
		rootView.findViewById(R.id.tv_edit_article).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openWriteArticle();
			}
		});

		rootView.findViewById(R.id.tv_delete_article).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null)
					listener.confirmDeleteCard(ArticleCardView.this);
			}
		});
		rootView.findViewById(R.id.tv_block_user).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null)
					listener.confirmBlockUser(ArticleCardView.this);
			}
		});

		// Hidden until bindArticle finds a Detail view of the user's own article.
		rootView.findViewById(R.id.layer_edit_panel).setVisibility(View.GONE);

		photoPager = (HackyViewPager) rootView.findViewById(R.id.photo_view_pager);
		// scale the 271dp pager height of a 360dp wide layout to the actual screen width
		int contentLeftRightMargin = DisplayUtil.PixelFromDP(17);
		int designWidth = DisplayUtil.PixelFromDP(360);
		int totalSideMargin = contentLeftRightMargin*2;
		int width = DisplayUtil.getDisplayWidth(false) - totalSideMargin;
		// Keeps the design aspect ratio: at density 3 on a 1440px screen, width = 1440 - 102 =
		// 1338 and height = 813 * 1338 / 978 = 1112px.
		int height = DisplayUtil.PixelFromDP(271) * width / (designWidth - totalSideMargin);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
		params.setMargins(contentLeftRightMargin, DisplayUtil.PixelFromDP(15), contentLeftRightMargin, 0);
		photoPager.setLayoutParams(params);
		// Must run before any paging so later page changes use the replacement scroller.
		applyScrollSpeed(photoPager);

		// Stays hidden until bindArticle finds at least one photo.
		photoPager.setVisibility(View.GONE);
		photoPager.addOnPageChangeListener(this);
	}

	protected void openPhotoViewer(ArticleMediaData data) {
		// Collects the URLs of the article's photos only and finds the tapped photo's position
		// among them; the intent then carries mediaList, that position, the article text and the
		// author name.
		ArticleMediaData[] mediaArray = articleData.getMediaData();
		ArrayList<String> photoList = new ArrayList<>();
		for (ArticleMediaData media: mediaArray) {
			if (media.mediaType==ArticleMediaData.MediaType.Photo)
				photoList.add(media.getUrl());
		}
		int selIndex = photoList.indexOf(data.getUrl());

		Context context = getContext();
		Intent intent = new Intent(context, PhotoViewActivity.class);
		intent.putExtra("photoList", mediaList);
		intent.putExtra("index", selIndex);
		intent.putExtra("articleText", articleData.getText());
		intent.putExtra("nickname", articleData.getFriendInfo().getName());

		// The intent is not started here; it is handed to EventDispatcher as event 91.
		EventDispatcher.getInstance().dispatchEvent(91, intent);
	}

	public ArticleData getArticleData() {
		return articleData;
	}

	protected void openUserProfile(String memberUid) {
		Context context = getContext();
		Intent intent = new Intent(context, UserProfileActivity.class);
		// The friendUid extra is set only for another member, so the profile screen for the user's
		// own uid gets no extra.
		if (!memberUid.equals(MyProfile.getInstance().getMemberUid()))
			intent.putExtra("friendUid", memberUid);
		EventDispatcher.getInstance().dispatchEvent(91, intent);
	}

	/**
	 * start to scroll automatically every second.
	 * @param immediate true if need scroll now. false otherwise
	 */
	void startAutoScroll(boolean immediate) {
		// Cancels any pending timer first, so each call, including the timer's own re-arming,
		// leaves at most one timer running.
		stopAutoScroll();
    	if (photoPager==null || photoAdapter==null)
    		return;

    	// Fewer than two pages means a single photo or none, so there is nothing to scroll.
    	int pageCount = photoAdapter.getCount();
    	if (pageCount<2)
    		return;

    	if (immediate) {
    		int currentPage = photoPager.getCurrentItem();
    		// Wraps to page 0 when the last virtual page is reached, e.g. (4999 + 1) % 5000 = 0.
    		int nextPage = (currentPage + 1) % pageCount;
			photoPager.setCurrentItem(nextPage, true);
		}

    	// When the delay completes, the listener calls startAutoScroll(true), which advances one
    	// page and schedules the next delay, forming a loop until stopAutoScroll.
    	autoScrollTimer = new DelayedCommand(1000);
    	autoScrollTimer.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				startAutoScroll(true);
			}
		});
    	autoScrollTimer.execute();
	}

	protected void openArticleDetail() {
		Context context = getContext();
		Intent intent = new Intent(context, ArticleDetailActivity.class);
		intent.putExtra("articleData", articleData);
		EventDispatcher.getInstance().dispatchEvent(91, intent);
	}

	protected void openWriteArticle() {
		Context context = getContext();
		Intent intent = new Intent(context, WriteArticleActivity.class);
		intent.putExtra("articleData", articleData);
		EventDispatcher.getInstance().dispatchEvent(91, intent);
	}

	void stopAutoScroll() {
		if (autoScrollTimer!=null) {
			autoScrollTimer.cancel();
			autoScrollTimer = null;
		}
	}

    protected void toggleLike() {
    	if (listener!=null)
    		listener.toggleLikeArticle(this);
	}

    protected void updateCommentCountText() {
    	String commentPrefix = getContext().getString(R.string.petcafe_ui_show_comments);
    	String text = String.format("%s <FONT color=\"#494949\">%s</FONT>",
                commentPrefix,
                StringHelper.getCommaNumber(articleData.getCommentCount()));
		TextView textView = rootView.findViewById(R.id.tv_comment_count);
    	textView.setText(Html.fromHtml(text));
		// A disabled view does not run its click listener, so the counter opens the detail screen
		// only in List mode.
		textView.setEnabled(viewMode==ViewMode.List ? true: false);
	}
    
    protected void bindFriendInfo() {
    	HelloPetFriend fi = articleData.getFriendInfo();
		ViewAnimationHelper.setTextView(rootView, R.id.tv_row_title, fi.getName());
    	ViewAnimationHelper.setMasterGrade(rootView.findViewById(R.id.iv_master_grade), fi.getMasterGrade());
		ViewAnimationHelper.setTextView(rootView, R.id.tv_row_desc, DateTimeUtils.getPetCafeRecentTimeString(articleData.getRegDate()));

    	SimpleDraweeView profileImage = rootView.findViewById(R.id.image_user_profile);
    	ViewAnimationHelper.setPhotoImageView(profileImage, fi.getImageUrl());

    	String myBestFriendUid = MyProfile.getProfile().getBestFriendUid();
    	// Marks the author with the couple icon when they are the user's best friend; INVISIBLE
    	// keeps the icon's space in the row.
    	boolean isCouple = fi.getMemberUid().equals(myBestFriendUid);
    	rootView.findViewById(R.id.iv_couple).setVisibility(isCouple ? View.VISIBLE: View.INVISIBLE);
    	
		ViewAnimationHelper.setTextView(rootView, R.id.tv_pet_count, StringHelper.getCommaNumber(articleData.getPetCount()));
		ViewAnimationHelper.setTextView(rootView, R.id.tv_heart_count, fi.getHeartCountString());

		int roomWidth = DisplayUtil.PixelFromDP(23);
		int roomHeight = roomWidth;

		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout roomLayout = rootView.findViewById(R.id.layer_room_container);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(roomWidth, roomHeight);
		
		roomLayout.removeAllViews();
		// Rebuilds 14 room badges, numbered 1 to 14 for PetUtils and HelloPetFriend;
		// removeAllViews above keeps rebinds from duplicating them.
		int roomCount = 14;
		for (int roomIdx=0; roomIdx<roomCount; roomIdx++) {
			View itemView = ViewAnimationHelper.safeInflate(inflater, R.layout.view_friend_room, null);
			
			ImageView roomImage = itemView.findViewById(R.id.iv_room);
			roomImage.setImageResource(PetUtils.getRoomImageRes(roomIdx+1));
			// Rooms without a colour are drawn faded at 15% opacity.
			roomImage.setAlpha(fi.hasRoomColor(roomIdx+1) ? 1.0f : 0.15f);
			itemView.findViewById(R.id.tv_default).setVisibility(fi.isRoomDefault(roomIdx+1) ? View.VISIBLE : View.INVISIBLE);
			roomLayout.addView(itemView, params);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes auto scroll when the card is attached again, for example after being recycled in
		// a list.
		startAutoScroll(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stopping on detach ends the timer loop so it does not keep paging an off-screen view.
		stopAutoScroll();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Pauses auto scroll while the user drags or the pager settles, and restarts the full
		// delay once it is idle again.
		if (state==0)   //IDLE
			startAutoScroll(false);
		else
			stopAutoScroll();
	}

	protected void bindArticle() {
		if (articleData == null)
			return;
		// The bottom padding separates stacked cards in List mode only.
		if (viewMode==ViewMode.List) {
			int bottomMargin = DisplayUtil.PixelFromDP(15);
			setPadding(0,0,0, bottomMargin);
		}
    	View layerEditPanel = rootView.findViewById(R.id.layer_edit_panel);
    	// The edit panel needs both Detail mode and the user's own article.
    	layerEditPanel.setVisibility(viewMode==ViewMode.Detail && articleData.isMyArticle() ? View.VISIBLE : View.GONE);

		View layerFriendPanel = rootView.findViewById(R.id.layer_friend_panel);	//친구의 게시글
    	// The friend panel holding the block action is hidden for the user's own articles.
    	layerFriendPanel.setVisibility(articleData.isMyArticle() ? View.GONE : View.VISIBLE);

		HashTagTextView contentTextView = findViewById(R.id.tv_content);

		int maxTextWidth = DisplayUtil.getDisplayWidth(false);
		int layerHorzMargin = DisplayUtil.PixelFromDP(10);

		contentTextView.setTaggedText(articleData.getText());

		if (viewMode==ViewMode.List) {
			// List mode caps the text at five lines and makes a tap on it open the detail screen.
			contentTextView.setMaxLines(5);
			contentTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openArticleDetail();
				}
			});
		}
    	// Set in both modes, but acts only in List mode.
    	this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewMode==ViewMode.List)
					openArticleDetail();
			}
		});

		// Counters are set before bindFriendInfo, and all of this relies on articleData being
		// non-null, checked at the top.
		updateCommentCountText();
		updateLikeText();

		bindFriendInfo();

        LinearLayout layoutMediaContainer = rootView.findViewById(R.id.layer_link_container);
    	layoutMediaContainer.removeAllViews();

    	// 미디어 정보 설정
    	ArticleMediaData mediaInfo[] = articleData.getMediaData();
    	// Clearing first stops photos from a previous bind from staying in the pager.
    	mediaList.clear();
		for (ArticleMediaData media: mediaInfo) {
			if (media.getMediaType() == ArticleMediaData.MediaType.Photo) {
				addPhotoMedia(media);
			} else {
				addLinkRow(layoutMediaContainer, media);
			}
		}

		// Link rows are the container's only children, so it is shown only when at least one
		// non-photo medium was added.
		int visibilityLinks = layoutMediaContainer.getChildCount()>0 ? View.VISIBLE: View.GONE;
		layoutMediaContainer.setVisibility(visibilityLinks);

    	// 이미지 정보 설정
		int photoCount = mediaList.size();
    	if (photoCount>0) {
    		photoPager.setAdapter(photoAdapter);
			photoPager.setVisibility(View.VISIBLE);

			if (photoCount>1) {
    			// Starts near the middle on a page whose index is a multiple of the photo count,
    			// so it shows photo 0: 2500 - 2500 % 3 = 2499 for 3 photos.
    			int startIndex = (maxPageCount/2);
    			startIndex = startIndex - (startIndex%mediaList.size());
    			photoPager.setCurrentItem(startIndex, false);	//무한 스크롤을 위하여.
			}
			// Starts the timer without an immediate step; startAutoScroll itself returns early for
			// a single photo.
			startAutoScroll(false);
    	} else {
    		// With no photos the timer is stopped so a previous article's loop does not keep
    		// running.
    		stopAutoScroll();
    		photoPager.setVisibility(View.GONE);
    	}
    }
    
    protected void updateLikeText() {
    	String text;
    	
    	String likeText = getContext().getString(R.string.petcafe_ui_like);
    	// Liked articles draw the label in an accent colour; both forms show the comma-formatted
    	// count.
    	if (articleData.isLiked()) {
    		text = String.format("<FONT color=\"#f77c33\">%s</FONT> <FONT color=\"#494949\">%s</FONT>", likeText, StringHelper.getCommaNumber(articleData.getLikeCount()));
    	} else {
    		text = String.format("%s <FONT color=\"#494949\">%s</FONT>", likeText, StringHelper.getCommaNumber(articleData.getLikeCount()));
    	}
    	TextView likeTextView = rootView.findViewById(R.id.tv_like_count);
		likeTextView.setText(Html.fromHtml(text));
    }

    public void setArticleData(ArticleData data, ViewMode viewMode) {
    	articleData = data;
		this.viewMode = viewMode;

    	bindArticle();
    	// Refreshes the pager after bindArticle has refilled mediaList, so the page count matches
    	// the new photos.
    	if (photoAdapter!=null)
    		photoAdapter.notifyDataSetChanged();
    }

	public void setListener(ArticleCardListener listener) {
		this.listener = listener;
	}
}
