/*
 * Shows one pet-cafe article with its comments, and lets the user page back through older
 * comments, write a comment, and delete their own. The article comes either as a parcel extra or
 * is fetched by uid; both paths end in initViews and a first comment-list request. Each server
 * call is an ApiRequest tagged with a TAG_ constant, and onCommandCompleted hides the progress
 * dialog and routes the result to its handler. Paging requests and their results share prevUid,
 * hasMore, blockList and the adapter, and comment-count changes go out to other screens as event
 * 64.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.BadWordFilter;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.ui.friend.UserProfileActivity;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;

import util.DateTimeUtils;
import util.Dialogs;
import util.JsonUtil;
import util.SimpleTextWatcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleDetailActivity extends PetCafeArticleActivity implements Command.CommandListener, EventDispatcher.EventObserver, View.OnLongClickListener {
	/**
	 * Tags are set on each ApiRequest and switched on in onCommandCompleted. Each request kind
	 * needs its own value, or its result would reach the wrong handler.
	 */
	final int TAG_COMMENT_LIST = 1;
	final int TAG_WRITE_COMMENT = 2;
	final int TAG_ARTICLE_LIST = 3;
	final int TAG_DELETE_COMMENT = 4;

	ArticleData articleData;
	String articleUid;

	boolean hasMore;
	boolean needsReload;

	ListView commentListView;
	View headerView;
	ArticleCardView cardView;

	EditText commentInput;
	View sendButton;

	/**
	 * Paging cursor from the last comment-list response. Null means the next result replaces the
	 * list instead of prepending older comments.
	 */
	String prevUid;
	/**
	 * Server-sent string of blocked member uids. It is only read from the first page of a list and
	 * is then kept for later pages.
	 */
	String blockList;
    int tseq;
    /**
     * Shared by all instances, so a new screen or a finished write always moves past every tseq
     * issued before.
     */
    static int lastTseq;

	ArrayAdapter<ArticleComment> commentAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The article is looked up in this order: a parcelled ArticleData, an "articleUid" extra,
		// then an "articleUid" query parameter on the intent's data URI. The screen closes if none
		// of them is present.
		articleData = getIntent().getParcelableExtra("articleData");
		if ( articleData == null ) {
			articleUid = getIntent().getStringExtra("articleUid");
			if ( articleUid == null ) {
				Uri intentUri = getIntent().getData();
				if ( intentUri != null)
					articleUid = intentUri.getQueryParameter("articleUid");

			} else {
				// Clears the pet-cafe notification flag only when the uid came from the plain
				// extra, not from a URI.
				MyProfile.getUserActionData().setHasPetCafeNoti(false);
			}
			if ( articleUid == null ) {
				finish();
				return;
			}
		}

		// Registered before any request is sent and removed in onDestroy, so events can close or
		// refresh the screen during its whole life.
		EventDispatcher.getInstance().registerObserver(68, this);
		EventDispatcher.getInstance().registerObserver(69, this);

		setContentView(R.layout.activity_article_detail);

		// Without article data the views can't be built yet, so initViews waits for
		// onArticleListResult.
		if ( articleData == null ) {
			requestArticle();
		} else {
			initViews();
			requestCommentList(true);
		}

		// tseq is the creation time in whole seconds and is sent with every comment write. If it is
		// not above the static lastTseq, e.g. both at 1000, the screen gets lastTseq + 1, so no two
		// screens share a value.
		tseq = (int)(System.currentTimeMillis() / 1000L);
		if ( tseq <= lastTseq)
			tseq = lastTseq + 1;
		lastTseq = tseq;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventDispatcher.getInstance().unregisterObserver(68, this);
		EventDispatcher.getInstance().unregisterObserver(69, this);
	}

	@Override
	public void onEventDispatched(int eventId, Object data) {
		// Event 68 carries an ArticleData. It closes this screen when it names the shown article,
		// including the event that onArticleDeleted dispatches itself.
		if ( eventId == 68 ) {
			if ( articleData != null && ((ArticleData)data).getArticleUid().equals(articleData.getArticleUid())) {
				finish();
			}
		} else if ( eventId == 69) {
			// Event 69 carries a bare article uid. The reload is deferred to onResume so a hidden
			// screen does not fetch.
			if ( articleData != null && articleData.getArticleUid().equals(data))
				needsReload = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before the request so that a second resume does not fetch again.
		if ( needsReload) {
			needsReload = false;
			requestArticle();
		}
	}

	@Override
	protected String getTrackingName() {
		return "펫카페 상세";
	}

	@Override
	protected boolean handleBlockUserResult(ApiRequest cmd) {
		boolean result = super.handleBlockUserResult(cmd);
		// A successful block of this article's author closes the screen.
		if ( result) {
			finish();
		}
		return result;
	}

	@Override
	protected void onArticleDeleted() {
		EventDispatcher.getInstance().dispatchEvent(68, articleData);
	}

	@Override
	protected void onArticleLikeChanged() {
		// Refreshes the card's like and comment texts and tells listening screens, through event
		// 64, that this article's data changed.
		cardView.updateLikeText();
		cardView.updateCommentCountText();
		EventDispatcher.getInstance().dispatchEvent(64, articleData);
	}

	void initViews() {
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.tv_other_articles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOtherArticles();
			}
		});
		// The author's name is bolded as HTML and placed into the title template, then parsed by
		// Html.fromHtml.
		String strUserButton = String.format("<B>%s</B>", articleData.getFriendInfo().getName());
		String strTitle = String.format(getString(R.string.petcafe_ui_detail_title), strUserButton);
		((TextView)findViewById(R.id.tv_title)).setText(Html.fromHtml(strTitle));

		commentListView = (ListView)findViewById(R.id.list_view);

		// 펫카페 메인 뷰 추가
		headerView = addHeaderView(R.layout.view_article_detail_header);
		headerView.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCommentList(false);
			}
		});
		cardView = (ArticleCardView)headerView.findViewById(R.id.card_view);
		cardView.setArticleData(articleData, ArticleCardView.ViewMode.Detail);
		cardView.setListener(this);

		commentListView.addHeaderView(headerView);

		commentAdapter = new ArrayAdapter<ArticleComment>(this, 0) {

			@Override
			public int getViewTypeCount() {
				// Two view types keep the empty-list placeholder row and real comment rows from
				// being recycled into each other.
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				ArticleComment comment = commentAdapter.getItem(position);
				String commentUid = comment.getCommentUid();
				// A comment without a uid is the placeholder that onCommentListResult adds to an
				// empty list; it gets type 1.
				return ( commentUid == null) ? 1 : 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ArticleComment comment = commentAdapter.getItem(position);
				String commentUid = comment.getCommentUid();
				if ( commentUid == null) {
					// Placeholder rows are returned without binding, since they carry no comment
					// data.
					View view = (convertView != null) ? convertView : addHeaderView(R.layout.row_article_comment_empty);
					return view;
				}
				View view = (convertView != null) ? convertView : addHeaderView(R.layout.row_article_comment);
				bindCommentRow(view, comment);
				return view;
			}
		};
		commentListView.setAdapter(commentAdapter);

		sendButton = findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});
		commentInput = (EditText)findViewById(R.id.et_comment);
		commentInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}
		});
		commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false on empty or whitespace-only text leaves the editor action to its
				// default handling and sends nothing.
				if ( v.getText().toString().trim().length() == 0) {
					return false;
				}

				sendComment();
				return  true;
			}
		});
		// Sets the initial disabled state while the input is still empty.
		updateSendButton();
	}

	/**
	 * True when the adapter is empty or holds only the placeholder row whose commentUid is null.
	 */
	boolean isCommentListEmpty() {
		int cnt = commentAdapter.getCount();
		if ( cnt == 0)
			return true;
		if ( cnt > 1)
			return false;
		return (commentAdapter.getItem(0).getCommentUid() == null);
	}

	void requestCommentList(boolean newList) {
		// Dropping the cursor makes onCommentListResult treat the response as a first page and
		// clear the adapter.
		if ( newList)
			prevUid = null;
		Dialogs.showProgress(this);
		ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("GetArticleCommentList"));
		cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
		// With a cursor, the server returns the page before it, used by the "more" button.
		if ( prevUid != null)
			cmd.addPostBodyVariable("prevUid", prevUid);

		cmd.setTag(TAG_COMMENT_LIST);
		cmd.setOnCommandResult(this);

		cmd.execute();
	}

	void requestArticle() {
		Dialogs.showProgress(this);
		ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("GetArticleList"));
		// After a load by uid, articleData is filled in, so later reloads use its uid instead.
		if ( articleData != null)
			cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
		else
			cmd.addPostBodyVariable("articleUid", articleUid);

		cmd.setTag(TAG_ARTICLE_LIST);
		cmd.setOnCommandResult(this);

		cmd.execute();
	}

	void requestDeleteComment() {
		Dialogs.showProgress(this);
		ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("DeleteArticleComment"));
		cmd.setOnCommandResult(this);
		cmd.setTag(TAG_DELETE_COMMENT);
		cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
		// Relies on selectedComment having been set by confirmDeleteComment.
		cmd.addPostBodyVariable("commentUid", selectedComment.getCommentUid());

		cmd.execute();
	}

	ArticleComment selectedComment;
	@Override
	public boolean onLongClick(View v) {
		ArticleComment comment = (ArticleComment)v.getTag();
		// Only the current user's own comments offer deletion. Returning false for others leaves
		// the long click unconsumed.
		if ( comment.getMemberUid().equals(MyProfile.getInstance().getMemberUid())) {
			confirmDeleteComment(comment);
			return true;
		}
		return false;
	}

	void confirmDeleteComment(ArticleComment comment) {
		// Kept in a field because the dialog callback and the delete result both need this
		// comment.
		this.selectedComment = comment;
		Dialogs.showAlertConfirm(this, getString(R.string.petcafe_alert_delete_comment), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestDeleteComment();
			}
		}, null);
	}

	void bindCommentRow(View view, ArticleComment comment) {

		SimpleDraweeView imageView = (SimpleDraweeView)view.findViewById(R.id.image_user_profile);
		ViewAnimationHelper.setPhotoImageView(imageView, comment.getProfileImage());
		// The comment is stored as a tag on the image, the nickname and the row, and each listener
		// reads it back, so a recycled row acts on the comment it currently shows.
		imageView.setTag(comment);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleComment comment = (ArticleComment)v.getTag();
				openUserProfile(comment.getMemberUid());
			}
		});

		TextView tvNickname = (TextView)view.findViewById(R.id.tv_row_nickname);
		tvNickname.setText(comment.getNickname());
		tvNickname.setTag(comment);
		tvNickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArticleComment comment = (ArticleComment)v.getTag();
				openUserProfile(comment.getMemberUid());
			}
		});

		ImageView ivMasterGrade = (ImageView)view.findViewById(R.id.iv_master_grade);
		ViewAnimationHelper.setMasterGrade(ivMasterGrade, comment.getMasterGrade());

		String strDateTime = DateTimeUtils.getPetCafeRecentTimeString(comment.getRegDate());
		ViewAnimationHelper.setTextView(view, R.id.tv_row_regdate, strDateTime);

		ViewAnimationHelper.setTextView(view, R.id.tv_row_message, comment.getComment());

		view.setTag(comment);
		view.setOnLongClickListener(this);
	}

	@Override
	public void onCommandCompleted(Command cmd) {
		// Hidden once here for every tag, matching the showProgress call made by each request
		// method.
		Dialogs.hideProgress(this);
		switch(cmd.getTag()) {
			case TAG_COMMENT_LIST:
				onCommentListResult((ApiRequest) cmd);
				break;
			case TAG_WRITE_COMMENT:
				onWriteCommentResult((ApiRequest)cmd);
				break;
			case TAG_ARTICLE_LIST:
				onArticleListResult((ApiRequest)cmd);
				break;
			case TAG_DELETE_COMMENT:
				onDeleteCommentResult((ApiRequest)cmd);
				break;
		}
	}

	void onCommentListResult(ApiRequest cmd) {
		if ( cmd.getErrorCode() != 0) {
			// show error
			Dialogs.showAlertOK(this, cmd.getErrorMsg());
			return;
		}

		JSONObject body = cmd.getBody();

		// Only the exact string "Y" counts as more; a missing value hides the button.
		hasMore = "Y".equals(JsonUtil.getJsonString(body, "hasMore"));
		updateMoreButton();

		// Read before prevUid is overwritten, because the cursor sent with this request decides
		// whether this is a first page.
		boolean isFirst = (prevUid == null);
		if ( isFirst) {
			commentAdapter.clear();
			blockList = JsonUtil.getJsonString(body, "blockList", "");
		}
		prevUid = JsonUtil.getJsonString(body, "prevUid");

		int oldCount = commentAdapter.getCount();

		int restorePos = -1;
		int old_top = -1;
		// Scroll position is saved only when older comments are being prepended to an already
		// shown list.
		int commentListViewChildCount = commentListView.getChildCount();
		if (!isFirst && commentListViewChildCount > 0) {
			restorePos = commentListView.getFirstVisiblePosition();
			// At position 0 the header is the first child, so the first comment row (child 1) is
			// used as the anchor instead.
			int childIndex = (restorePos == 0 && commentListViewChildCount>1) ? 1:0;
			View v = commentListView.getChildAt(childIndex);
			old_top = v.getTop();
		}

		JSONArray jsonArray = JsonUtil.getJsonArray(body, "comments");
		if ( jsonArray != null) {
			int len = jsonArray.length();
			for(int i=0; i<len; i++) {
				JSONObject jsonItem = JsonUtil.getJsonObject(jsonArray, i);
				ArticleComment comment = new ArticleComment(jsonItem);
				// A comment is kept when its author is neither in the server blockList string nor
				// locally blocked, or when the author is the current user.
				if ((blockList == null || !blockList.contains(comment.getMemberUid())) && !MyProfile.getBlockUser().isBlockedUser(comment.getMemberUid()) || comment.getMemberUid().equals(MyProfile.getInstance().getMemberUid())) {
					// Each comment goes to the front, so the server order is reversed and older
					// pages land above the rows already shown.
					commentAdapter.insert(comment, 0);
				}
			}
		}

		int newCount = commentAdapter.getCount();
		// An empty list gets one uid-less placeholder, shown as the empty row.
		if (newCount == 0) {
			ArticleComment headerComment = new ArticleComment(); // placeholder for the empty-list row
			commentAdapter.add(headerComment);
		}
		commentAdapter.notifyDataSetChanged();
		// Example: the header is at position 0 and 5 older comments are added. The row that was at
		// position 1 is restored at 1 + 5 = 6 with its old top offset, so the view doesn't jump.
		int addCount = commentAdapter.getCount() - oldCount;

		if ( restorePos != -1 && addCount > 0) {
			commentListView.setSelectionFromTop(restorePos + addCount + 1, old_top);
		}

		if ( !hasMore) {
			// 코멘트 수는 목록을 모두 가져왔을 때에만 맞출 수 있음.
			if ( articleData.getCommentCount() != newCount) {
				articleData.updateCommentCount(newCount);
				onArticleLikeChanged();
			}
		}
	}

	void onWriteCommentResult(ApiRequest cmd) {
		if( cmd.getErrorCode() != 0) {
			// show error
			Dialogs.showAlertOK(this, cmd.getErrorMsg());
			return;
		}
		// Example: tseq 1000 and lastTseq 1002 give 1003 for both, so the next write from any
		// screen sends a new value.
		tseq = Math.max(tseq, lastTseq) + 1;
		lastTseq = tseq;
		// The placeholder has to go before a real comment is appended, or both would show.
		if ( isCommentListEmpty()) {
			if ( commentAdapter.getCount() > 0) {
				commentAdapter.remove(commentAdapter.getItem(0));
			}
		}

		JSONObject body = cmd.getBody();
		// Without a comment in the response, the input is cleared and the whole list is reloaded
		// from the start.
		if ( body == null ) {
			commentInput.setText("");
			requestCommentList(true);
		} else {
			ArticleComment comment = new ArticleComment(cmd.getBody());
			// The grade comes from the local profile rather than the response.
			comment.setMasterGrade(MyProfile.getProfile().getMasterGrade());
			commentAdapter.add(comment);
			commentAdapter.notifyDataSetChanged();
			// Scrolls to the appended comment at the end of the list.
			commentListView.setSelection(commentAdapter.getCount() - 1);
			commentInput.setText("");

			articleData.updateCommentCount(articleData.getCommentCount() + 1);
			onArticleLikeChanged();
		}
	}

	void onDeleteCommentResult(ApiRequest cmd) {
		if ( cmd.getErrorCode() != 0) {
			// After a failed delete, the alert's OK reloads the article so the shown data matches
			// the server.
			Dialogs.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestArticle();
				}
			});
			return;
		}

		// Removes the exact object saved by confirmDeleteComment.
		commentAdapter.remove(selectedComment);
		commentAdapter.notifyDataSetChanged();

		articleData.updateCommentCount(articleData.getCommentCount() - 1);
		onArticleLikeChanged();
	}

	void onArticleListResult(ApiRequest cmd) {
		if ( cmd.getErrorCode() != 0) {
			// show error
			Dialogs.showAlertOK(this, cmd.getErrorMsg(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			return;
		}

		JSONArray jsonArray = JsonUtil.getJsonArray(cmd.getBody(), "articleList");
		// A missing or empty list closes the screen; only the first entry is used.
		if ( jsonArray == null || jsonArray.length() == 0) {
			finish();
			return;
		}
		JSONObject jsonItem = JsonUtil.getJsonObject(jsonArray, 0);
		articleData = new ArticleData(jsonItem);

		// Stores the fresh data back on the intent, so the screen re-created from that intent gets
		// it as its extra without a new request.
		getIntent().putExtra("articleData", articleData);

		// A null list view means initViews has not run, as on a first load by uid; otherwise only
		// the card is updated.
		if ( commentListView ==  null) {
			initViews();
			requestCommentList(true);
		} else {
			showArticle(articleData);
		}

		EventDispatcher.getInstance().dispatchEvent(64, articleData);
	}

	void showArticle(ArticleData article) {
		articleData = article;
		cardView.setArticleData(article, ArticleCardView.ViewMode.Detail);
	}

	void openUserProfile(String memberUid) {
		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("friendUid", memberUid);
		startActivity(intent);
	}
	void updateMoreButton() {
		// Uses the header view, so it must only run after initViews has created it.
		headerView.findViewById(R.id.btn_more).setVisibility(hasMore ? View.VISIBLE : View.GONE);
	}

	void updateSendButton() {
		String s = commentInput.getText().toString().trim();
		// Whitespace-only text keeps the button disabled and at half opacity.
		boolean enabled = (s.length() > 0);
		sendButton.setEnabled(enabled);
		sendButton.setAlpha(enabled ? 1.0f : 0.5f);
	}

	void openOtherArticles() {
		// showBannedMessage returning true stops the navigation.
		if( MyProfile.getProfile().showBannedMessage(this))
			return;

		Intent intent = new Intent(this, ArticleListActivity.class);
		intent.putExtra("targetUid", articleData.getFriendInfo().getMemberUid());
		intent.putExtra("targetName", articleData.getFriendInfo().getName());
		startActivity(intent);
	}

	void sendComment() {
		String bannedMessage = MyProfile.getProfile().getBannedMessage();
		// A banned user sees the ban message and nothing is sent.
		if ( bannedMessage != null) {
			Dialogs.showAlertOK(this, bannedMessage);
			return;
		}

		String comment = commentInput.getText().toString().trim();

		BadWordFilter filter = BadWordFilter.getInstance();
		// A non-null result is shown as the alert text and the comment is not sent.
		String detetedBadword = filter.checkBadWords(comment);
		if ( detetedBadword != null) {
			Dialogs.showAlertOK(this, detetedBadword);
			return;
		}

		Dialogs.showProgress(this);
		ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("WriteArticleComment"));
		cmd.setOnCommandResult(this);
		cmd.setTag(TAG_WRITE_COMMENT);
		cmd.addPostBodyVariable("articleUid", articleData.getArticleUid());
		cmd.addPostBodyVariable("comment", comment);
		// tseq goes as a decimal string and only changes after a successful write.
		cmd.addPostBodyVariable("tseq", "" + tseq);

		cmd.execute();
	}
}
