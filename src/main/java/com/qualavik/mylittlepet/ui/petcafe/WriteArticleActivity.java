/*
 * Composes a new pet-cafe article, or edits the one passed in the "articleData" extra, and sends
 * it to the server. The text lives in contentInput, and every attached item is a row in
 * mediaContainer whose view tag records its kind: ArticleMediaData for media already on the
 * article, PhotoStateData for newly picked photos, and String for newly added links. Counting,
 * state saving, change detection and sending all walk these rows and branch on the tag type.
 * Picked photos go from PhotoPicker through onPhotoLoaded into pendingPhotos, are decoded by
 * loadPendingPhotos and become rows in addPhotoView. sendArticle builds one ApiRequest, and its
 * completion comes back through onCommandCompleted.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.BadWordFilter;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.qualavik.mylittlepet.ui.photo.PhotoDecodeTask;
import com.qualavik.mylittlepet.ui.photo.PhotoPicker;
import com.qualavik.mylittlepet.ui.photo.PhotoStateData;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import app.command.ApiRequest;
import app.command.Command;
import app.command.EventDispatcher;
import util.Dialogs;
import util.DisplayUtil;
import util.Logger;
import util.SimpleTextWatcher;

import java.util.ArrayList;

public class WriteArticleActivity extends BaseActivity implements Command.CommandListener, PhotoPicker.OnPhotoLoadedListener {
	/**
	 * Set on the ApiRequest in sendArticle so that onCommandCompleted can recognise a finished
	 * send; both values lead to onArticleSent.
	 */
	final int TAG_NEW_ARTICLE = 1;
	final int TAG_EDIT_ARTICLE = 2;

	/**
	 * Limit on photo rows. At this count updateMediaControls disables the add-photo control, and
	 * pickPhotos asks only for the free slots, so 3 photos already attached leaves 2.
	 */
	final int MAX_PHOTO_COUNT = 5;
	final int TAG_DEFAULT = 1;

    /**
     * The article being edited, or null for a new one. isMediaRemoved and indexOfOldMedia compare
     * rows against its media array by identity.
     */
    ArticleData article;
	/**
	 * True sends publicType "A" and false sends "F".
	 */
	boolean publicMode = true;
	/**
	 * Recomputed by updateMediaControls. It is true only while no link row exists, so a pasted URL
	 * becomes a link row only when the article has none yet.
	 */
	boolean autoLinkEnabled;
	/**
	 * The row whose delete button was tapped. It is held until removeSelectedView takes it out of
	 * the container and clears it.
	 */
	View pendingRemoveView;

    EditText contentInput;
    LinearLayout mediaContainer;
    View sendButton;
    PhotoPicker photoPicker;
    /**
     * Photos waiting to be decoded. onPhotoLoaded or restored state sets them, and they are
     * cleared when decoding completes.
     */
    PhotoStateData[] pendingPhotos;

	/**
	 * Sent as "tseq". It is saved on every save, but read back only when the picker was
	 * mid-capture; any other start takes a fresh value.
	 */
	int postSeq;

	/**
	 * Activity's Overrides
	 */
	@Override
	protected String getTrackingName() { return "\ud3ab\uce74\ud398 \uae00\uc4f0\uae30"; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated during a photo capture, a new picker takes over the saved
		// capture state so the pending result can still be handled. The sequence saved with that
		// state is reused.
		if (PhotoPicker.isCapturing(savedInstanceState)) {
			photoPicker = new PhotoPicker();
			photoPicker.handleOnCreate(savedInstanceState, this);
			postSeq = savedInstanceState.getInt("tseq");
		} else {
			// The millisecond clock in whole seconds: 1234567890123 ms gives 1234567890.
			postSeq = (int)(System.currentTimeMillis() / 1000);
		}
		Intent intent = getIntent();
		article = intent.getParcelableExtra("articleData");
		// Only an existing article whose type is "F" starts private; new articles start public.
		publicMode = (article == null || !"F".equals(article.getPublicType()));

		setContentView(R.layout.activity_write_article);
		// initViews may already set text from saved state or from the article. On a first start a
		// "text" extra set below replaces it.
		initViews(savedInstanceState);
		String message = getIntent().getStringExtra("text");
		if(message != null && savedInstanceState == null)
			contentInput.setText(message);
		updateOpenModeText();
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker launched the album request, so it gets the first look at results; anything it
		// does not claim goes to the superclass.
		if (photoPicker !=  null && photoPicker.handleOnActivityResult(requestCode, resultCode, data)) {
			return; // handled
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
	public void onBackPressed() {
		// If something changed, confirmClose shows a dialog and the back press stops here.
		// Otherwise confirmClose has already called finish() and the superclass handler runs as
		// well.
		if(!confirmClose())
			super.onBackPressed();
	}

	@Override
    public void onCommandCompleted(Command cmd) {
		// Hides the progress shown by sendArticle before the tag is checked.
		Dialogs.hideProgress(this);
		int cmdTag = cmd.getTag();
		switch(cmdTag) {
			case TAG_NEW_ARTICLE :
			case TAG_EDIT_ARTICLE :
				onArticleSent((ApiRequest) cmd);
				break;
		}
    }

    @Override
	public void onPhotoLoaded(String[] paths) {
		// A cancelled or empty pick leaves the rows unchanged.
		if(paths == null || paths.length == 0)
			return;
		int length = paths.length;
		// Replaces any earlier pending array; loadPendingPhotos decodes the whole new batch.
		pendingPhotos = new PhotoStateData[length];
		for(int i=0;i<length;i++)
		{
			pendingPhotos[i] = new PhotoStateData(paths[i]);
		}
		loadPendingPhotos();
	}
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to the picker first, in the same way as activity results.
		if (photoPicker != null && photoPicker.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
			return;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tseq", postSeq);
        if (photoPicker != null) {
            photoPicker.handleOnSaveInstanceState(outState);
        }
		// contentInput is null until initViews has run, and then there are no rows to save.
		if (contentInput != null) {
			outState.putString("etContent", contentInput.getText().toString());
			// Rows are saved in three lists by tag type, so their order across types is lost. On
			// restore, old media come first, then links, and decoded photos are added last because
			// decoding is asynchronous.
			ArrayList<Integer> oldMediaIndexList = new ArrayList<>();
			ArrayList<PhotoStateData> photoList = new ArrayList<>();
			ArrayList<String> urlList = new ArrayList<>();
			int count = mediaContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View itemView = mediaContainer.getChildAt(i);
				Object tag = itemView.getTag();
				if (tag instanceof ArticleMediaData) {
					ArticleMediaData mediaData = (ArticleMediaData)tag;
					// Existing media are saved as indices into article.getMediaData() rather than
					// as objects. Restore then reuses the same instances, which the identity
					// checks in isMediaRemoved depend on.
					int index = indexOfOldMedia(mediaData);
					oldMediaIndexList.add(index);
				} else if (tag instanceof PhotoStateData) {
					PhotoStateData photoData = (PhotoStateData)tag;
					photoList.add(photoData);
				} else if (tag instanceof String) {
					String url = (String)tag;
					urlList.add(url);
				}
			}
			outState.putIntegerArrayList("oldMedia", oldMediaIndexList);
			outState.putParcelableArrayList("photoList", photoList);
			outState.putStringArrayList("urlList", urlList);
		}
	}


    /**
	 * Event Handlers
	 */
	void showOpenModePicker() {
		String[] items = new String[] {
			getString(R.string.petcafe_ui_open_mode_public),
			getString(R.string.petcafe_ui_open_mode_private)
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the public entry, so any other choice sets private mode.
				publicMode = (which == 0);
				updateOpenModeText();
			}
		});
		builder.show();
	}

	void pickPhotos() {
		photoPicker = new PhotoPicker();
		// Asks for at most the photo slots still free: MAX_PHOTO_COUNT minus the photo rows
		// already present.
		photoPicker.takeMultiplePhotoFromAlbum(this, 3, this, MAX_PHOTO_COUNT - countPhotos());
    }

	void sendArticle() {
		String text = getContentText();

		// A non-null result is the warning to show; the article is then not sent.
		String warning = BadWordFilter.getInstance().checkBadWords(text);
		if(warning != null) {
			Dialogs.showAlertOK(this, warning);
			return;
		}

		Dialogs.showProgress(this);
		ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("WriteArticle"));
		cmd.setOnCommandResult(this);
		cmd.addPostBodyVariable("text", text);
		cmd.addPostBodyVariable("tseq", "" + postSeq);
		cmd.addPostBodyVariable("publicType", publicMode ? "A" : "F");
		if(article != null) {
			cmd.addPostBodyVariable("articleUid", article.getArticleUid());
			cmd.setTag(TAG_EDIT_ARTICLE);

			// Removed original media are joined with commas, so removed uids a and b give "a,b".
			// The field is left out when nothing was removed.
			String deletedUids = null;
			for(ArticleMediaData media : article.getMediaData()) {
				if(isMediaRemoved(media)) {
					if(deletedUids == null)
						deletedUids = media.getMediaUid();
					else
						deletedUids += "," + media.getMediaUid();
				}
			}
			if(deletedUids != null)
				cmd.addPostBodyVariable("deletedUids", deletedUids);
		} else {
			cmd.setTag(TAG_NEW_ARTICLE);
		}

		// Each kind has its own counter, so its array fields are numbered from 0 in row order. For
		// example, photo, link, photo gives image[0], linkUrl[0], image[1].
		int photoIndex = 0;
		int linkIndex = 0;
		int captionIndex = 0;
		int count = mediaContainer.getChildCount();
		for(int i=0;i<count;i++) {
			View itemView = mediaContainer.getChildAt(i);
			Object tag = itemView.getTag();
			if(tag instanceof ArticleMediaData) {
				ArticleMediaData media = (ArticleMediaData)tag;
				String oldCaption = media.getMediaCaption();
				EditText captionEdit = (EditText)itemView.findViewById(R.id.et_photo_comment);
				// Link rows have no caption field, so they are skipped here. A photo row is sent
				// only when its trimmed caption differs from the stored one.
				if(captionEdit != null) {
					String caption = captionEdit.getText().toString().trim();
					if (!caption.equals(oldCaption)) {
						cmd.addPostBodyVariable("updatedUid[" + captionIndex + "]", media.getMediaUid());
						cmd.addPostBodyVariable("updatedCaption[" + captionIndex + "]", caption);
						captionIndex++;
					}
				}
			}
			else if(tag instanceof String) {
				String link = (String)tag;
				cmd.addPostBodyVariable("linkUrl[" + linkIndex + "]", link);
				linkIndex++;
			}
			else {
				// Any tag that is neither existing media nor a link is treated as a new photo.
				// Each one sends its full bitmap, a thumbnail at quality 85 and its trimmed
				// caption under the same index.
				PhotoStateData photoData = (PhotoStateData)tag;
				cmd.addJPGBitmapVariable("image[" + photoIndex + "]", photoData.getBitmap());
				cmd.addJPGBitmapVariable("thumb[" + photoIndex + "]", photoData.getThumbnail(), 85);

				EditText captionEdit = (EditText)itemView.findViewById(R.id.et_photo_comment);
				String caption = captionEdit.getText().toString().trim();
				cmd.addPostBodyVariable("caption[" + photoIndex + "]", caption);
				photoIndex++;
			}
		}

		cmd.execute();
	}

    /**
	 * Methods
	 */
	void initViews(Bundle savedInstanceState) {
		contentInput = (EditText)findViewById(R.id.et_content);
		if(savedInstanceState != null) {
			// This setText runs before the watchers below are attached, so it does not touch the
			// send button yet.
			contentInput.setText(savedInstanceState.getString("etContent"));
		}
		// Keeps the send button's enabled state in step with every text change.
		contentInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}
		});
		contentInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// count is 0 for pure deletions, including the removal done below.
				if(count == 0 || !autoLinkEnabled)
					return;
				// a pasted URL becomes a link item instead of text
				String addedText = s.subSequence(start, start + count).toString();
				if(addedText.startsWith("http://") || addedText.startsWith("https://")) {
					addLinkView(addedText);
					contentInput.getText().replace(start, start + count, "");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The hint shows only while the field is empty.
				contentInput.setHint(s.toString().length() > 0 ? "" : getString(R.string.petcafe_ui_hint_content));
			}
		});
		findViewById(R.id.layer_edit_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				contentInput.requestFocus();
			}
		});

		sendButton = findViewById(R.id.btn_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendArticle();
            }
        });
		findViewById(R.id.tv_add_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPhotos();
			}
		});
		findViewById(R.id.tv_add_tag).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				insertHashTag();
			}
		});
		// Must be assigned before the setText calls below and in onCreate: those fire the
		// watchers, and updateSendButton reads both mediaContainer and sendButton.
		mediaContainer = (LinearLayout)findViewById(R.id.layer_media_container);

		if (savedInstanceState != null) {
			if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore Saved Media");
			ArrayList<Integer> oldMediaIndexList = savedInstanceState.getIntegerArrayList("oldMedia");
			ArrayList<PhotoStateData> photoList = savedInstanceState.getParcelableArrayList("photoList");
			ArrayList<String> urlList =  savedInstanceState.getStringArrayList("urlList");

			// Each saved index picks the same media instance from the article, so isMediaRemoved
			// still finds it.
			for (Integer index : oldMediaIndexList) {
				ArticleMediaData media = article.getMediaData()[index];
				addMediaItem(media);
				if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore Old Media : " + media.getMediaUid());
			}
			// Saved photos are decoded again, and their rows appear only when decoding completes.
			if (photoList.size() > 0) {
				pendingPhotos = photoList.toArray(new PhotoStateData[0]);
				if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore Photo : " + pendingPhotos.length);
				loadPendingPhotos();
			}
			for (String url : urlList) {
				addLinkView(url);
				if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Restore URL Link : " + url);
			}
		} else if(article != null) {
			// A first edit start fills in the article's text and one row for each of its media
			// items.
			contentInput.setText(article.getText());
			for (ArticleMediaData mediaData : article.getMediaData()) {
				addMediaItem(mediaData);
			}
		}
		findViewById(R.id.tv_open_mode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOpenModePicker();
			}
		});
		// Runs after all synchronous rows exist, so the add-photo state, autoLinkEnabled and the
		// send button match them. Decoded photos update these again in addPhotoView.
		updateMediaControls();
	}

	void loadPendingPhotos() {
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "handleLoadingPhotos");
		if (pendingPhotos == null) {
			return;
		}
		if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "LoadPhotoCommand Execute");
		Dialogs.showProgress(this);
		PhotoDecodeTask loadPhotoCmd = new PhotoDecodeTask(pendingPhotos, 1024, 652, 542, true);
		loadPhotoCmd.setOnCommandResult(new Command.CommandListener() {
			@Override
			public void onCommandCompleted(Command cmd) {
				Dialogs.hideProgress(WriteArticleActivity.this);
				// Cleared before any rows are added. A photo whose bitmap failed to decode is only
				// logged and gets no row.
				pendingPhotos = null;
				PhotoDecodeTask adapter = (PhotoDecodeTask)cmd;
				PhotoStateData[] photoList = adapter.getPhotoList();
				if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "LoadPhotoCommand Result : " + photoList.length);
				for(PhotoStateData data : photoList) {
					if (data.getBitmap() != null) {
						addPhotoView(data);
					} else {
						if (Logger.canLog) Logger.writeLog(Logger.TAG_LIFECYCLE, "Loading Bitmap Failed ; " + data.getUri());
					}
				}
			}
		});
		loadPhotoCmd.execute();
	}

	void addPhotoView(PhotoStateData photoData) {
		LinearLayout itemView = (LinearLayout)inflateView(R.layout.view_media_photo_edit);
		itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete button's grandparent is taken to be the row, so this depends on how
				// the item layout nests the button.
				pendingRemoveView = (View)v.getParent().getParent();
				removeSelectedMedia(true);
			}
		});
		Bitmap bitmap = photoData.getBitmap();
		final ImageView photoView = (ImageView)itemView.findViewById(R.id.iv_photo);
		photoView.setImageBitmap(bitmap);

		// Scales the photo view's height to the bitmap's aspect ratio.
		resizeMediaView(photoView, bitmap.getWidth(), bitmap.getHeight());

		itemView.setTag(photoData);
		mediaContainer.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateMediaControls();
	}

	void addMediaItem(ArticleMediaData mediaData) {
		LinearLayout itemView;
		// Existing photos load from the server through Fresco. Their size is known only when the
		// final image arrives, and the view is resized at that point. This method does not call
		// updateMediaControls; initViews does that once all rows are added.
		if(mediaData.getMediaType() == ArticleMediaData.MediaType.Photo) {
			itemView = (LinearLayout)inflateView(R.layout.view_media_photo_edit);
			itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingRemoveView = (View)v.getParent().getParent();
					removeSelectedMedia(true);
				}
			});
			final SimpleDraweeView photoView = (SimpleDraweeView)itemView.findViewById(R.id.iv_old_photo);
			DraweeController dc = Fresco.newDraweeControllerBuilder()
				.setUri(Uri.parse(PetUtils.getLargePhotoUrl(mediaData.getUrl())))
				.setOldController(photoView.getController())
				.setControllerListener(new BaseControllerListener<ImageInfo>() {
					@Override
					public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
						super.onFinalImageSet(id, imageInfo, animatable);
						resizeMediaView(photoView, imageInfo.getWidth(), imageInfo.getHeight());
					}
				}).build();
			photoView.setController(dc);

			itemView.setTag(mediaData);
			EditText captionText = (EditText)itemView.findViewById(R.id.et_photo_comment);
			// The caption is prefilled so that an untouched caption compares equal in sendArticle
			// and hasUnsavedChanges.
			captionText.setText(mediaData.getMediaCaption());
		} else {
			itemView = (LinearLayout)inflateView(R.layout.view_media_web_edit);
			itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingRemoveView = (View)v.getParent().getParent();
					removeSelectedMedia(false);
				}
			});

			WebLinkPreviewView webView = (WebLinkPreviewView)itemView.findViewById(R.id.web_view);
			webView.setUrl(mediaData.getUrl());
			// Existing links keep their ArticleMediaData tag, which countLinks counts as a link
			// through its media type.
			itemView.setTag(mediaData);
		}
		mediaContainer.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	void addLinkView(String link) {
		if(!link.toLowerCase().startsWith("http"))
			link = "http://" + link;
		LinearLayout itemView = (LinearLayout)inflateView(R.layout.view_media_web_edit);
		itemView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pendingRemoveView = (View)v.getParent().getParent();
				removeSelectedMedia(false);
			}
		});
		WebLinkPreviewView webView = (WebLinkPreviewView)itemView.findViewById(R.id.web_view);
		webView.setUrl(link);
		itemView.setTag(link);
		mediaContainer.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateMediaControls();
	}

	void removeSelectedMedia(boolean showAlert) {
		removeSelectedView();
	}

	void removeSelectedView() {
		// A second tap after the row is gone finds null and does nothing.
		if (pendingRemoveView == null) {
			return;
		}
		mediaContainer.removeView(pendingRemoveView);
		pendingRemoveView = null;
		updateMediaControls();
	}

	void updateMediaControls() {
		int photoCount = countPhotos();
		int linkCount = countLinks();
		boolean photoEnabled = (photoCount < MAX_PHOTO_COUNT);
		// Only the photo control is toggled here; the link limit acts through the paste watcher.
		autoLinkEnabled = (linkCount < 1);
		findViewById(R.id.tv_add_photo).setEnabled(photoEnabled);
		findViewById(R.id.tv_add_photo).setAlpha(photoEnabled ? 1f : 0.5f);

		updateSendButton();
	}

	void updateSendButton() {
		boolean contentEmpty = isContentEmpty();
		boolean mediaEmpty = (mediaContainer.getChildCount() == 0);
		// Sending is allowed when there is non-blank text, or at least one row.
		sendButton.setEnabled(!contentEmpty || !mediaEmpty);
	}

	/**
	 * Returns whether there were changes. Without changes it finishes at once; with changes it
	 * finishes only if the confirm dialog is accepted.
	 */
	boolean confirmClose() {
		boolean changed = hasUnsavedChanges();
		if (!changed) {
			finish();
		} else {
			Dialogs.showAlertConfirm(this, getString(R.string.petcafe_alert_confirm_close), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}, null);
		}
		return changed;
	}

	/**
	 * An edit counts as changed when the trimmed text differs from the stored text, any original
	 * media row is gone, any row is new, or any caption was edited. A new article counts as
	 * changed when it has any non-blank text or any row. The stored text is compared without
	 * trimming, so stored text with trailing spaces always reads as changed.
	 */
	boolean hasUnsavedChanges() {
		if (article != null) {
			if (!getContentText().equals(article.getText())) {
				return true;
			}
			for (ArticleMediaData media : article.getMediaData()) {
				if (isMediaRemoved(media)) {
					return true;
				}
			}
			int count = mediaContainer.getChildCount();
			for (int i = 0; i < count; i++) {
				View view = mediaContainer.getChildAt(i);
				Object tag = view.getTag();
				if (!(tag instanceof ArticleMediaData)) {
					return true;
				}
				EditText captionText = (EditText)view.findViewById(R.id.et_photo_comment);
				if (captionText != null) {
					String editedCaption = captionText.getText().toString().trim();
					if (!editedCaption.equals(((ArticleMediaData) tag).getMediaCaption())) {
						return true;
					}
				}
			}
		} else {
			if (getContentText().length() > 0) {
				return true;
			}
			if (mediaContainer.getChildCount() > 0) {
				return true;
			}
		}
		return false;
	}

	boolean isContentEmpty() {
		// Text of spaces only counts as empty because getContentText trims it.
		return (getContentText().length() == 0);
	}

	int countPhotos() {
		int photoCount = 0;
		int count = mediaContainer.getChildCount();
		for (int i=0; i<count; i++) {
			Object tag = mediaContainer.getChildAt(i).getTag();
			// Defaults to photo, so any tag other than a web-link ArticleMediaData or a String
			// counts, including new PhotoStateData rows.
			boolean isPhoto = true;
			if (tag instanceof ArticleMediaData) {
				ArticleMediaData mediaData = (ArticleMediaData)tag;
				if (mediaData.getMediaType() == ArticleMediaData.MediaType.WebLink) {
					isPhoto = false;
				}
			} else if (tag instanceof String) {
				isPhoto = false;
			}
			if (isPhoto) {
				photoCount++;
			}
		}
		return photoCount;
	}

	int countLinks() {
		int linkCount = 0;
		int count = mediaContainer.getChildCount();
		for (int i=0; i<count; i++) {
			Object tag = mediaContainer.getChildAt(i).getTag();
			boolean isLink = false;
			if (tag instanceof ArticleMediaData) {
				ArticleMediaData mediaData = (ArticleMediaData)tag;
				if (mediaData.getMediaType() == ArticleMediaData.MediaType.WebLink) {
					isLink = true;
				}
			} else if (tag instanceof String) {
				isLink = true;
			}
			if (isLink) {
				linkCount++;
			}
		}
		return linkCount;
	}

	String getContentText() {
		return contentInput.getText().toString().trim();
	}

	void resizeMediaView(View mediaView, int width, int height) {
		// The usable width is the display width minus 15dp on each side, and the height keeps the
		// aspect ratio. With a 1080 px display at 3x density, 1080 - 90 = 990, and an 800x600
		// image gets 600 * 990 / 800 = 742 px.
		int screenWidth = DisplayUtil.getDisplayWidth(false) - DisplayUtil.PixelFromDP(15) * 2;
		int viewHeight = height * screenWidth / width;
		mediaView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, viewHeight));
	}

	void updateOpenModeText() {
		ViewAnimationHelper.setTextView(this, R.id.tv_open_mode, getString(publicMode ? R.string.petcafe_ui_open_mode_public : R.string.petcafe_ui_open_mode_private));
	}

	void onArticleSent(ApiRequest cmd) {
		// A nonzero error code shows the server message and keeps the screen open, so the user can
		// send again.
		if(cmd.getErrorCode() != 0) {
			Dialogs.showAlertOK(this, cmd.getErrorMsg());
			return;
		}

		EventDispatcher dispatcher = EventDispatcher.getInstance();
		// Notifies listeners of the post. An edit also sends a second event carrying the article
		// uid, and then the screen closes.
		dispatcher.dispatchEvent(64, null);
		if(article != null)
			dispatcher.dispatchEvent(69, article.getArticleUid());
		finish();
	}

	boolean isMediaRemoved(ArticleMediaData media) {
		int count = mediaContainer.getChildCount();
		for(int i=0;i<count;i++) {
			// Compares by reference, so only the exact instance from the article counts as still
			// present. If no row carries it, it is reported removed.
			if(mediaContainer.getChildAt(i).getTag() == media)
				return false;
		}
		return true;
	}

	/**
	 * Returns -1 with no article, no media array, or no identical instance.
	 */
	int indexOfOldMedia(ArticleMediaData media) {
		if (article == null) {
			return -1;
		}
		ArticleMediaData[] mediaList = article.getMediaData();
		if (mediaList == null) {
			return -1;
		}
		int n = mediaList.length;
		for (int i=0; i<n; i++) {
			if (mediaList[i] == media) {
				return i;
			}
		}
		return -1;
	}

	void insertHashTag() {
		// Selection positions can be -1 when there is no cursor, so they are clamped to 0. They
		// are ordered before replacing, so a backward selection from 5 to 2 replaces characters 2
		// to 5 with "#".
		int start = Math.max(contentInput.getSelectionStart(), 0);
		int end = Math.max(contentInput.getSelectionEnd(), 0);
		contentInput.getText().replace(Math.min(start, end), Math.max(start, end),
			"#", 0, "#".length());
	}
}
