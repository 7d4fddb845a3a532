/*
 * Shows a scrollable, paged list of pet café articles for one of several modes chosen from the
 * launching intent: the main feed, a hashtag, the notice or hot tabs, the user's own page, or one
 * member's articles. The list view calls back into this activity for each page's request, parsing,
 * view types and view holders. On the first page, one promotional or info card may be spliced into
 * the server's article array. Native ads are dropped into the loaded list at intervals. Global
 * events keep articles, blocked members and bookmarked hashtags in step with other screens.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.data.ExclamationData;
import com.qualavik.mylittlepet.data.IdObject;
import com.qualavik.mylittlepet.data.MString;
import com.qualavik.mylittlepet.data.RawDataPet;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AdManager;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.ExclamationManager;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NewsExpressionLimiter;
import com.qualavik.mylittlepet.manager.PetUtils;
import com.qualavik.mylittlepet.manager.RawDataCache;
import com.qualavik.mylittlepet.manager.UICommandListener;
import com.qualavik.mylittlepet.nativeads.AdmobNativeAd;
import com.qualavik.mylittlepet.nativeads.FacebookNativeAd;
import com.qualavik.mylittlepet.nativeads.NativeAdItem;
import com.qualavik.mylittlepet.offerwall.OfferwallActivity;
import com.qualavik.mylittlepet.pet.ObjInfo;
import com.qualavik.mylittlepet.pet.ObjResource;
import com.qualavik.mylittlepet.pet.ObjResourceManager;
import com.qualavik.mylittlepet.pet.PetInfo;
import com.qualavik.mylittlepet.ui.common.JSONListViewBase;
import com.qualavik.mylittlepet.ui.petpark.MyCookieActivity;
import com.qualavik.mylittlepet.ui.petpark.PetDetailActivity;
import com.qualavik.mylittlepet.ui.petpark.PetParkActivity;

import app.command.ApiRequest;
import app.command.Command;
import app.command.DelayedCommand;
import app.command.EventDispatcher;

import util.DateTimeUtils;
import util.Dialogs;
import util.DisplayUtil;
import util.JsonUtil;
import util.Logger;
import util.PrefStore;
import util.StringHelper;
import util.UrlUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list's data source and view factory, observes global events, and receives API
 * command results. The mode flags set in onCreate decide which request target, headers and ads
 * apply.
 */
public class ArticleListActivity extends PetCafeArticleActivity implements JSONListViewBase.JSONListEventListener, EventDispatcher.EventObserver, Command.CommandListener, UICommandListener {
	/**
	 * Comes from the "hashTag" extra or the "tag" query parameter of a deep link. A value starting
	 * with "@" selects the my-page mode.
	 */
	String hashTag;
    String targetUid;
    String targetName;

    ArticleListView articleList;
    boolean isNoticeTab;
    boolean isHotTab;
    boolean isMyPage;
    boolean isMainList;

    /**
     * Tags the user has bookmarked, as sent on the first page or updated by event 72. It is null
     * until a first page carries any.
     */
    ArrayList<String> myHashtags;

    /**
     * Decided once in onCreate from the list mode and RawDataCache; when false, insertNativeAd
     * does nothing and onResume neither registers for event 84 nor prepares ads.
     */
    boolean adsEnabled;
    /**
     * List position of the last inserted native ad. The first page seeds it one interval before
     * the first ad slot, so adding adInterval yields that slot.
     */
    int adInsertIndex;
    int adInterval;
    /**
     * insertNativeAd returns at once while this is true.
     */
    boolean isAdShowing;
    DelayedCommand pendingCommand;
    final int defaultPage = 1;

    /**
     * Set when event 64 arrives with no article. onResume then reloads the whole list.
     */
    boolean pendingReload;

    enum MyTab {
        MyArticles,
        MyLikes,
        MyFriends,
    }
    enum HotMode {
        RecentHot,
        IssueHot
    }

    MyTab myTab = MyTab.MyArticles;
    HotMode hotMode = HotMode.RecentHot;

    /**
     * Builds the package promo card, at most three times per calendar day. Day and count live in
     * preferences: a new day stores the date and count 1. Same-day calls raise the count to 2 and
     * then 3, and a fourth call sees 3 and returns null. Tapping the card writes 3, which hides it
     * for the rest of that day.
     */
    JSONObject buildPackageCard() {
        if ( MyProfile.getProfile().isShowPackage() == false ) return null;

        long nowTime = System.currentTimeMillis();
        long execDate = PrefStore.getLongValue(this, "PKGCardExecDate", 0);
        if ( DateTimeUtils.isSameDay(nowTime, execDate) ) {
            int cardCount = PrefStore.getIntValue(this, "PKGCardExecCount", 0);
            if ( cardCount >= 3 ) return null;
            PrefStore.setIntValue(this, "PKGCardExecCount", cardCount+1);
        } else {
            PrefStore.setLongValue(this, "PKGCardExecDate", nowTime);
            PrefStore.setIntValue(this, "PKGCardExecCount", 1);
        }

        // Picks a random line from the resource array as the card text.
        String[] list = getResources().getStringArray(R.array.package_cards);
        JSONObject article = new JSONObject();
        try {
            article.put("type", "pkgChance");
            article.put("text", list[ PetUtils.getRandomInt(list.length) ]);
            return article;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the pet chance card only when the profile allows it and RawDataCache has the info
     * string. The daily three-per-day limit works like buildPackageCard, under its own preference
     * keys.
     */
    JSONObject buildPetChance2Card() {
        String pc2Info = null;
        if ( MyProfile.getProfile().isPetChance2Avail() == false ) return null;
        pc2Info = RawDataCache.getInstance().getPc2Info();
        if ( pc2Info == null ) return null;

        long nowTime = System.currentTimeMillis();
        long execDate = PrefStore.getLongValue(this, "PC2CardExecDate", 0);
        if ( DateTimeUtils.isSameDay( nowTime, execDate) ) {
            int cardCount = PrefStore.getIntValue(this, "PC2CardExecCount", 0);
            if ( cardCount >= 3 ) return null;
            PrefStore.setIntValue(this, "PC2CardExecCount", cardCount+1);
        } else {
            PrefStore.setLongValue(this, "PC2CardExecDate", nowTime);
            PrefStore.setIntValue(this, "PC2CardExecCount", 1);
        }

		String[] list = getResources().getStringArray(R.array.pet_chance_2_cards);
        JSONObject article = new JSONObject();
        try {
            String text = list[ PetUtils.getRandomInt(list.length) ];
            // Only texts holding the placeholder need a pet name. The info string is split on "/",
            // and its fifth field (index 4) is the pet id. With fewer than five fields, the card
            // is skipped even though the day's count was already raised.
            if ( text.contains("[PET_NAME]") ) {
                String[] parts = pc2Info.split("/");
                if ( parts.length < 5 ) return null;
                String petId = parts[4];
                String petName = ObjResourceManager.getInstance().getPetName(petId);
                // Appends the subject particle StringHelper chooses for the name's final letter so
                // the sentence reads correctly.
                text = text.replace("[PET_NAME]", petName + StringHelper.getBottomLetterIGA(petName));
            }

            article.put("type", "petChance2");
            article.put("text", text);
            return article;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Builds the cookie chance card only on days where the day gap since registration leaves 4
	 * when divided by 5, so gaps of 4, 9, 14 and so on. It is then capped at three per day like
	 * the other promo cards.
	 */
	JSONObject buildCookieChanceCard() {
		long regDate = MyProfile.getProfile().getRegDate();
        long nowTime = System.currentTimeMillis();
		int diff = DateTimeUtils.getDiffDay(nowTime, regDate);
        if ( diff % 5 != 4 ) return null;

        long execDate = PrefStore.getLongValue(this, "CCCardExecDate", 0);
        if ( DateTimeUtils.isSameDay( nowTime, execDate) ) {
            int cardCount = PrefStore.getIntValue(this, "CCCardExecCount", 0);
            if ( cardCount >= 3 ) return null;
            PrefStore.setIntValue(this, "CCCardExecCount", cardCount+1);
        } else {
            PrefStore.setLongValue(this, "CCCardExecDate", nowTime);
            PrefStore.setIntValue(this, "CCCardExecCount", 1);
        }

		String[] list = getResources().getStringArray(R.array.cookie_chance_cards);
		JSONObject article = new JSONObject();
		try {
			article.put("type", "cookieChance");
			article.put("text", list[ PetUtils.getRandomInt(list.length) ]);
			return article;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Recommends a pet the user does not own and that is not a chick. The scan starts at a random
	 * index and wraps around, so with 5 pets and a start of 3 it visits 3, 4, 0, 1, 2. The first
	 * intro pet found wins at once; otherwise the last eligible pet seen is used.
	 */
	JSONObject buildPetRecommendCard() {
		RawDataPet[] petList = RawDataCache.getInstance().getPetRawData();
		// An empty pet array gives count 0, so the loop never runs and the method returns null.
		int count = petList.length;
		int startIndex = PetUtils.getRandomInt(count);

		IdObject recommendItem = null;
		for ( int i = 0; i < count; i++ ) {
			RawDataPet rawData = petList[ (startIndex+i)%count ];
			if ( PetInfo.isChick(rawData.getObjId()) ) continue;
			if ( MyProfile.getPets().hasPetId(rawData.getObjId()) ) continue;
			if ( rawData.isIntro() ) {
				recommendItem = rawData;
				break;
			} else {
				recommendItem = rawData;
			}
		}
		if ( recommendItem == null ) return null;

		// Even when a pet qualifies, the card is dropped whenever the random value is above 50.
		if ( PetUtils.getRandomInt(100) > 50 ) return null;

		String petId = recommendItem.getObjId();
		// The text is left empty; PetRecommendViewHolder fills the card's text from the pet
		// resource when it binds.
		String text = "";
		JSONObject article = new JSONObject();
		try {
			article.put("type", "petRecommend");
			article.put("petId", petId);
			article.put("text", text );
			return article;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

    /**
     * Adds at most one special card, and only to a non-empty main feed. The builders are tried in
     * a fixed priority order, and the first non-null card goes in at index 1, right after the
     * first article. Each promo builder raises its daily count when it returns a card.
     */
    void insertSpecialCard(JSONArray array) {
        if ( isMainList==false  ) return;
        if ( array == null ) return;
        if ( array.length() < 1 ) return;

        JSONObject card = buildPetChance2Card();
        if ( card == null ) card = buildPackageCard();
        if ( card == null ) card = buildCookieChanceCard();
        if ( card == null ) card = buildInfoCard("event");
        if ( card == null ) card = buildInfoCard("info");
        if ( card == null ) card = buildInfoCard("ad");
		if ( card == null ) card = buildPetRecommendCard();
        if ( card == null ) card = buildPetInfoCard();

        if ( card != null ) JsonUtil.insertJSONObjectToArray(array, card, 1);
    }

    /**
     * Cancels and drops any delayed ad command so it cannot fire after the activity pauses.
     */
    void cancelPendingAd() {
        if ( pendingCommand != null ) {
            pendingCommand.cancel();
            pendingCommand = null;
        }
    }

    /**
     * Native ad items, keyed by a decreasing negative serial. The first key made is "-101", then
     * "-102", and so on. parseItems clears the map on each first page.
     */
    int nativeAdSerial = -100;
    HashMap<String, NativeAdItem> nativeAds = new HashMap<>();
    /**
     * Inserts one native ad, at a point at or below the visible part of the list. postLoading asks
     * AdManager to load an ad when none is ready; event 84 calls with false.
     */
    void insertNativeAd(boolean postLoading) {
        if ( adsEnabled == false ) return;
        if ( isAdShowing ) return;

        if ( AdManager.getInstance().hasAvailableAd() == false ) {
            if (postLoading) AdManager.getInstance().prepare(1, true);
            return;
        }

        // Example with "3/10" as the seed and count 30: the first slot is 2. If the last visible
        // row is 14, lastVisiblePos is 15. Since 2 is less than 14 the method goes on, and since
        // slot 2 is less than 15 the ad is moved to position 15.
        int count = articleList.getAdapter().getItemCount();
        int newInsertIndex = adInsertIndex + adInterval;
        // No insert unless the list already holds enough items to reach the next slot.
        if ( newInsertIndex <= count ) {
            int lastVisiblePos = articleList.getLastVisiblePosition() + 1;
            // While the previous ad is still at or past the last visible row, no new ad is added.
            // This keeps ads from piling up below the screen.
            if ( adInsertIndex >= lastVisiblePos-1 ) return;

            if ( newInsertIndex < lastVisiblePos ) newInsertIndex = lastVisiblePos;

            NativeAdItem adItem = AdManager.getInstance().popAvailableAd();
            if ( adItem == null ) return;

            // Saved before the insert, so the next slot is counted from where this ad actually
            // went.
            adInsertIndex = newInsertIndex;
            String serial = ""+(--nativeAdSerial);
            nativeAds.put( serial, adItem);
            JSONObject jsonData = buildNativeAdCard(serial);
            NativeAdArticleData adData = new NativeAdArticleData(jsonData, BaseArticleData.ArticleType.NativeAd);
            try {
                articleList.insertItem(adData, newInsertIndex);
                if ( Logger.canLog ) Logger.writeLog(Logger.TAG_AD, "Ad Inserted At : " + adInsertIndex);
            } catch (Throwable e) {

            }

            // Asks for one replacement ad so the next slot has one ready.
            AdManager.getInstance().prepare(1, true);
        }
    }

    /**
     * Opens a fresh instance of this activity filtered to the tapped tag. onCreate there derives
     * that instance's mode from the tag text.
     */
    void openHashTag(String hashtag) {
        Intent intent = new Intent(this, ArticleListActivity.class);
        intent.putExtra("hashTag", hashtag);
        startActivity(intent);
    }

    /**
     * Maps a stored language code to its position in the value array. Unknown codes fall back to
     * index 0, so the label and dialog still have a valid entry.
     */
    int findLanguageIndex(String language) {
        String[] valueList = getResources().getStringArray(R.array.petcafe_lang_list_value);
        int i = 0, len = valueList.length;
        for ( i = 0; i < len; i++ ) {
            if ( valueList[i].equals(language) ) return i;
        }
        return 0;
    }

    /**
     * Derives the list mode from the intent before any view is built, because initViews and the ad
     * decision both read the flags. Notice and hot tabs are matched against their localized tag
     * strings. The main list is the case with neither target member nor tag.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hashTag = getIntent().getStringExtra("hashTag");
        if ( hashTag == null ) {
            Uri data = getIntent().getData();
            if ( data != null ) hashTag = data.getQueryParameter("tag");
        }

		targetUid = getIntent().getStringExtra("targetUid");
		targetName = getIntent().getStringExtra("targetName");

		isNoticeTab = (hashTag!=null && hashTag.equals( getString(R.string.petcafe_ui_notice)) );
		isHotTab = (hashTag!=null && hashTag.equals( getString(R.string.petcafe_ui_hot)) );
		isMyPage = (isNoticeTab==false && isHotTab==false) && (hashTag!=null && hashTag.startsWith("@"));
        isMainList = (targetUid==null && hashTag==null);

        adsEnabled = false;
        // canPetCafeAd is checked with 0 for the main list, 1 and 2 for the two hot modes, and 3
        // for any ordinary hashtag. hotMode still holds its RecentHot default at this point.
        if ( isMainList && RawDataCache.getInstance().canPetCafeAd(0) ) {
            adsEnabled = true;
        } else if ( isHotTab && (hotMode==HotMode.RecentHot) && RawDataCache.getInstance().canPetCafeAd(1) ) {
            adsEnabled = true;
        } else if ( isHotTab && (hotMode==HotMode.IssueHot) && RawDataCache.getInstance().canPetCafeAd(2) ) {
            adsEnabled = true;
        } else if ( hashTag!=null && hashTag.startsWith("@")==false && RawDataCache.getInstance().canPetCafeAd(3) ) {
            adsEnabled = true;
        }

		setContentView(R.layout.activity_article_list);
		initViews();

        // article changed, article deleted, member blocked, hashtags changed
        EventDispatcher.getInstance().registerObserver(64, this);
        // Each registration here is matched by an unregister in onDestroy. Event 84 is registered
        // separately in onResume.
        EventDispatcher.getInstance().registerObserver(68, this);
        EventDispatcher.getInstance().registerObserver(71, this);
        EventDispatcher.getInstance().registerObserver(72, this);

		// Opening the list clears the café notification flag and its exclamation badge.
		MyProfile.getUserActionData().setHasPetCafeNoti(false);
        ExclamationManager.getInstance().resetExclamation(ExclamationData.ExclamationType.PetCafe);

        updateLanguageFilterText();
    }

    /**
     * Wires the title, headers, buttons and tab bars for the current mode. Views that do not apply
     * to the mode are set to GONE rather than removed.
     */
    void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        if ( hashTag != null ) {
			// Hashtag lists show the tag itself. Member lists show the member name in bold inside
			// a localized title format.
			titleView.setText(hashTag);
		} else if ( targetName != null ) {
            String memberName = String.format("<B>%s</B>", targetName);
            titleView.setText( Html.fromHtml(String.format(getString(R.string.petcafe_ui_detail_title), memberName)) );
        }

        findViewById(R.id.layer_main_list_header).setVisibility( isMainList ? View.VISIBLE : View.GONE );
        findViewById(R.id.layer_sub_list_header).setVisibility( isMainList==false ? View.VISIBLE : View.GONE );

        articleList = (ArticleListView) findViewById(R.id.list_view);
        View emptyView = findViewById(R.id.layer_my_empty_view );
        articleList.setEmptyView(emptyView);
        articleList.setJSONListEventListener(this);

        findViewById(R.id.btn_menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
		// The bookmark button appears only for ordinary hashtag lists, not for notice, hot or
		// my-page lists.
		findViewById(R.id.btn_bookmark).setVisibility( (isMyPage==false && isNoticeTab==false && isHotTab==false) && (hashTag!=null) ? View.VISIBLE : View.GONE );
		updateBookmarkButton();

        View photoListButton = findViewById(R.id.btn_photo_list);
        photoListButton.setVisibility(isMainList?View.VISIBLE:View.GONE);
        photoListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoList();
            }
        });

        View plusButton = findViewById(R.id.btn_plus_article);
        // Writing is offered on the main list and on my page. The my-page tab handlers hide it
        // again for the likes and friends tabs.
        plusButton.setVisibility( (isMainList||isMyPage)?View.VISIBLE : View.GONE );
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openWriteArticle();
			}
		});

		findViewById(R.id.layer_my_action_menu).setVisibility( isMyPage?View.VISIBLE : View.GONE );
		findViewById(R.id.tag_scroll_view).setVisibility( isMainList ?View.VISIBLE : View.GONE );

        // Each my-page tab sets myTab before reloading, because getAPICommand reads myTab to pick
        // the request target.
        findViewById(R.id.tv_my_articles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myTab = MyTab.MyArticles;
                updateMyTabs();
				articleList.reloadList();
                findViewById(R.id.btn_plus_article).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.tv_my_likes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myTab = MyTab.MyLikes;
                updateMyTabs();
                articleList.reloadList();
				findViewById(R.id.btn_plus_article).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.tv_my_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myTab = MyTab.MyFriends;
                updateMyTabs();
                articleList.reloadList();
				findViewById(R.id.btn_plus_article).setVisibility(View.GONE);
            }
        });

		findViewById(R.id.layer_hot_menu).setVisibility( isHotTab ?View.VISIBLE : View.GONE );
        // Same pattern for the hot tabs: hotMode is set first so the reloaded request asks for the
        // matching list.
        findViewById(R.id.tv_recent_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hotMode = HotMode.RecentHot;
                updateHotTabs();
                articleList.reloadList();
            }
        });
        findViewById(R.id.tv_issue_hot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hotMode = HotMode.IssueHot;
                updateHotTabs();
                articleList.reloadList();
            }
        });

        findViewById(R.id.tv_lang_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });

        // Applies the bold styling for the default tabs, and the bookmarked tags if already known.
        updateMyTabs();
        updateHotTabs();
		refreshMyTagViews();
    }

    /**
     * Marks the selected hot tab by wrapping its label in bold HTML; the other tab gets its plain
     * label.
     */
    void updateHotTabs() {
        if ( hotMode == HotMode.RecentHot ) {
            ((TextView)findViewById(R.id.tv_recent_hot)).setText( Html.fromHtml("<B>" + getString(R.string.petcafe_ui_recent_hot) + "</B>") );
            ((TextView)findViewById(R.id.tv_issue_hot)).setText( Html.fromHtml(getString(R.string.petcafe_ui_issue_hot)) );
        } else if ( hotMode == HotMode.IssueHot ) {
            ((TextView)findViewById(R.id.tv_issue_hot)).setText( Html.fromHtml("<B>" + getString(R.string.petcafe_ui_issue_hot) + "</B>") );
            ((TextView)findViewById(R.id.tv_recent_hot)).setText( Html.fromHtml(getString(R.string.petcafe_ui_recent_hot)) );
        }
    }

    /**
     * The stored café language falls back to the device country code. Its index picks the label
     * from the parallel display array, so the two arrays must keep the same order and length.
     */
    void updateLanguageFilterText() {
        String langValue = PrefStore.getConfigString(this, "setting.language.petcafe", MString.getCountryCode());
        int selIndex = findLanguageIndex(langValue);
		String[] langList = getResources().getStringArray(R.array.petcafe_lang_list);
		String text = langList[selIndex];

        ViewAnimationHelper.setTextView(this, R.id.tv_lang_filter, text);
    }

    /**
     * Single-choice dialog over the language labels, with the current choice preselected. The
     * tapped index is read from the parallel value array and stored. The list is then reloaded so
     * the next request sends the new langFilter.
     */
    void showLanguageDialog() {
        String langValue = PrefStore.getConfigString(this, "setting.language.petcafe", MString.getCountryCode());
        int selIndex = findLanguageIndex(langValue);
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setSingleChoiceItems(R.array.petcafe_lang_list, selIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
				String[] valueList = getResources().getStringArray(R.array.petcafe_lang_list_value);
				String langValue = valueList[which];
                PrefStore.setConfigString(ArticleListActivity.this, "setting.language.petcafe", langValue);
                articleList.reloadList();
                updateLanguageFilterText();
            }
        }).show();
    }

    @Override
    protected String getTrackingName() {
        return "펫카페 글 목록";
    }

    /**
     * Bolds the selected my-page tab label and shows the other two as plain text.
     */
    void updateMyTabs() {
        if ( myTab == MyTab.MyArticles ) {
            ((TextView)findViewById(R.id.tv_my_articles)).setText( Html.fromHtml( "<B>" + getString(R.string.petcafe_ui_my_articles)+"</B>" ) );
            ((TextView)findViewById(R.id.tv_my_likes)).setText( Html.fromHtml( getString(R.string.petcafe_ui_my_likes) ) );
            ((TextView)findViewById(R.id.tv_my_friends)).setText( Html.fromHtml( getString(R.string.petcafe_ui_my_friends) ) );
        } else if ( myTab == MyTab.MyLikes) {
            ((TextView)findViewById(R.id.tv_my_likes)).setText( Html.fromHtml( "<B>" + getString(R.string.petcafe_ui_my_likes)+"</B>" ) );
            ((TextView)findViewById(R.id.tv_my_articles)).setText( Html.fromHtml( getString(R.string.petcafe_ui_my_articles) ) );
            ((TextView)findViewById(R.id.tv_my_friends)).setText( Html.fromHtml( getString(R.string.petcafe_ui_my_friends) ) );
        } else if ( myTab == MyTab.MyFriends) {
            ((TextView)findViewById(R.id.tv_my_friends)).setText( Html.fromHtml( "<B>" + getString(R.string.petcafe_ui_my_friends)+"</B>" ) );
            ((TextView)findViewById(R.id.tv_my_articles)).setText( Html.fromHtml( getString(R.string.petcafe_ui_my_articles) ) );
            ((TextView)findViewById(R.id.tv_my_likes)).setText( Html.fromHtml( getString(R.string.petcafe_ui_my_likes) ) );
        }
    }

	/**
	 * Removes the observers added in onCreate so the dispatcher no longer calls this destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

        EventDispatcher.getInstance().unregisterObserver(64, this);
        EventDispatcher.getInstance().unregisterObserver(68, this);
        EventDispatcher.getInstance().unregisterObserver(71, this);
        EventDispatcher.getInstance().unregisterObserver(72, this);
	}

	/**
	 * True only when both the tag list and the current tag exist and the list holds the exact tag
	 * text.
	 */
	boolean isBookmarked() {
		return ( myHashtags != null && hashTag != null && myHashtags.indexOf(hashTag) != -1 );
	}

	void openMyCookie() {
		Intent intent = new Intent(this, MyCookieActivity.class);
		startActivity(intent);
	}

	void openOfferwall() {
		Intent intent = new Intent(this, OfferwallActivity.class);
		startActivity(intent);
	}

	/**
	 * Blocks writing with an alert when the profile is not yet allowed to post; the alert includes
	 * the needed count from RawDataCache. Banned users see their ban message instead.
	 */
	protected void openWriteArticle() {
		if ( MyProfile.getProfile().isAllowPetcafe()==false) {
			Dialogs.showAlertOK(this, String.format(getString(R.string.petcafe_constraints), RawDataCache.getInstance().getPetCafeAllowCnt()) );
			return;
		}
		String banMsg = MyProfile.getProfile().getBannedMessage();
		if ( banMsg != null ) {
			Dialogs.showAlertOK(this, banMsg);
			return;
		}

		Intent intent = new Intent(this, WriteArticleActivity.class);
		startActivity(intent);
	}

	/**
	 * Chick ids are swapped for one fixed pet id before the detail screen opens.
	 */
	void openPetDetail(String petId) {
		if (PetInfo.isChick(petId)) {
			petId = "2010";
		}
		Intent intent = new Intent(this, PetDetailActivity.class);
		intent.putExtra("petId", petId);
		startActivity(intent);
	}

	void openPetPark() {
		Intent intent = new Intent(this, PetParkActivity.class);
		startActivity(intent);
	}

    void openPhotoList() {
        Intent intent = new Intent(this, PhotoGridActivity.class);
        startActivity(intent);
    }

	/**
	 * Sends the opposite of the current bookmark state: "N" removes a bookmark and "Y" adds one.
	 * The first character of the tag is stripped, so a tag needs at least two characters. Tag 1
	 * routes the reply to onBookmarkResult, and the progress dialog stays up until
	 * onCommandCompleted hides it.
	 */
	void toggleBookmark() {
		if ( hashTag == null || hashTag.length() < 2 ) return;
		final boolean bookmarked = isBookmarked();
		Dialogs.showProgress(this);
		ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("SetBookmark"));
		cmd.addPostBodyVariable("tag", hashTag.substring(1));
		cmd.addPostBodyVariable("isBookmark", bookmarked?"N" : "Y");
		cmd.setTag(1);
		cmd.setOnCommandResult(this);
		cmd.execute();
	}

	void updateBookmarkButton() {
		findViewById(R.id.btn_bookmark).setSelected( isBookmarked() );
	}

	/**
	 * Keeps a private copy unless handed the same list object this activity already holds, as
	 * happens when its own bookmark result is dispatched. Then refreshes the button and the
	 * my-page tag row.
	 */
	void setMyHashtags(ArrayList<String> hashTags) {
		if ( hashTags != myHashtags ) this.myHashtags = new ArrayList<>(hashTags);
		updateBookmarkButton();

		refreshMyTagViews();
	}

	/**
	 * Adds one tappable white tag label that fills the container height. Tapping it opens a list
	 * for that label's text.
	 */
	void addTagView(LinearLayout container, String tag) {
		int padding = DisplayUtil.PixelFromDP(6);
		TextView tv = new TextView(this);
		tv.setText( tag );
		tv.setTextSize(13);
		tv.setTextColor(0xffffffff);
		tv.setPadding(padding, 0, padding, 0);
		tv.setGravity(Gravity.CENTER);
		container.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT) );

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String htag = ((TextView)v).getText().toString();
				openHashTag(htag);
			}
		});
	}

	/**
	 * Only my page shows the bookmarked tag row. It is rebuilt from scratch on each call so
	 * removed tags disappear.
	 */
	void refreshMyTagViews() {
		if ( isMyPage==false ) return;
		LinearLayout container = (LinearLayout) findViewById(R.id.layer_my_tags);
		container.removeAllViews();
		if ( myHashtags==null ) return;

		for ( String tag: myHashtags ) {
			addTagView(container, tag);
		}
	}

	/**
	 * Runs on every parsed page, so the child-count check keeps the row from being filled more
	 * than once. The three fixed tabs come first, then the server's space-separated tags.
	 */
	void addTagViews(String hashTags) {
		LinearLayout container = (LinearLayout) findViewById(R.id.layer_tag_container);
		if ( container.getChildCount() > 0 ) return;

		addTagView(container, getString(R.string.petcafe_ui_tag_mine));
		addTagView(container, getString(R.string.petcafe_ui_notice));
		addTagView(container, getString(R.string.petcafe_ui_hot));

        if ( hashTags == null ) return;
		String[] tagArray = hashTags.split(" ");
		for ( String tag: tagArray ) {
			addTagView(container, tag);
		}

	}

	/**
	 * Without a resource the card shows the plain text. With one, the pet name is prefixed in bold
	 * inside escaped angle brackets, so Html.fromHtml shows literal "<" and ">".
	 */
	void bindPetInfoText(View cardView, PetInfoArticleData article, ObjResource res) {
		if ( article == null ) return;
		if ( res == null ) {
			ViewAnimationHelper.setTextView(cardView, R.id.tv_text, article.getText());
		} else {
			String text = "<B>&lt;" + res.getObjInfo().getName() + "&gt;</B> " + article.getText();
			((TextView) cardView.findViewById(R.id.tv_text)).setText( Html.fromHtml(text) );
		}
	}

	/**
	 * Fills the recommend card with the pet description and a localized "adopt" line that includes
	 * the pet name.
	 */
	void bindPetDetail(View cardView, ObjResource res) {
		ObjInfo petInfo = (PetInfo) res.getObjInfo();
		ViewAnimationHelper.setTextView(cardView, R.id.tv_text, petInfo.getDesc());
		String petName = petInfo.getName();
		ViewAnimationHelper.setTextView(cardView, R.id.tv_adopt_now, String.format(getString(R.string.petcafe_ui_adopt_now_pet), petName));
	}

    /**
     * Every command result hides the progress dialog first; only commands tagged 1 go on to the
     * bookmark handler.
     */
    @Override
    public void onCommandCompleted(Command cmd) {
		Dialogs.hideProgress(this);
        if ( cmd.getTag() == 1 ) {
            onBookmarkResult((ApiRequest)cmd);
        }
    }

	/**
	 * On success, flips the local bookmark state to match the request, and the newest bookmark
	 * goes to the front. The list is then broadcast as event 72 so every open list, this one
	 * included, refreshes its bookmark button and tag row.
	 */
	void onBookmarkResult(ApiRequest request) {
		if ( request.getErrorCode() != 0) {
			Dialogs.showAlertOK(this, request.getErrorMsg());
			return;
		}

		if ( isBookmarked() ) {
			myHashtags.remove(hashTag);
		} else {
			if ( myHashtags == null ) myHashtags = new ArrayList<>();
			myHashtags.add(0, hashTag);
		}
		EventDispatcher.getInstance().dispatchEvent(72, myHashtags);
	}

    // JSONListEventListener impelement
    @Override
    public boolean onJSONError(ApiRequest request) {
        // Puts the server's error text into the empty view's message.
        ViewAnimationHelper.setTextView(this, R.id.tv_empty_list, request.getErrorMsg() );
        return false;
    }

    @Override
    public void onJSONListViewStateChange(JSONListViewBase jsonListView, boolean isEmpty, int loadMode) {
        if ( isEmpty ) {
            // 수신 결과 데이터가 없음 ( 빈 화면 처리 )
            View emptyView = findViewById(R.id.layer_my_empty_view);
            ImageView imgView = (ImageView)emptyView.findViewById(R.id.iv_empty);
            TextView textView = (TextView) emptyView.findViewById(R.id.tv_empty_list );
            if ( isMyPage ) {
                if ( myTab  == MyTab.MyLikes || myTab == MyTab.MyFriends) {
                    imgView.setImageResource(R.drawable.img_like_article_empty);
                    textView.setText(getString(R.string.petcafe_ui_like_empty_text));
                } else {
                    imgView.setImageResource(R.drawable.img_my_article_empty);
                    MyProfile profile = MyProfile.getProfile();
                    String text = String.format(getString(R.string.petcafe_ui_my_empty_text), profile.getNickname(false));
                    textView.setText(text);
                }
            } else {
                imgView.setVisibility(View.GONE);
                textView.setText(getString(R.string.petcafe_ui_user_empty_text) );
            }
        } else {
            insertNativeAd(true);
        }
    }

    @Override
    public ApiRequest getAPICommand(JSONListViewBase jsonListView, int lastID) {
        ApiRequest cmd = new ApiRequest(this, PetUtils.getAPIUrl("GetArticleList"));
        if ( lastID > 0 ) {
            cmd.addPostBodyVariable("prevUid", ""+lastID);
        }

        if ( targetUid != null ) {
            cmd.addPostBodyVariable("target", targetUid);
        } else if ( isNoticeTab ) {
            cmd.addPostBodyVariable("target", "NOTICE");
        } else if ( isHotTab ) {
            switch (hotMode) {
                case RecentHot:
                    cmd.addPostBodyVariable("target", "HOT");
                    break;
                case IssueHot:
                    cmd.addPostBodyVariable("target", "ISSUE");
                    break;
            }
        } else if ( isMyPage ) {
            switch (myTab) {
                case MyArticles:
                    cmd.addPostBodyVariable("target", MyProfile.getInstance().getMemberUid());
                    break;
                case MyLikes:
                    cmd.addPostBodyVariable("target", "LIKE");
                    break;
                case MyFriends:
                    cmd.addPostBodyVariable("target", "FRIEND");
                    break;
            }
        } else if ( hashTag != null ){
            // The tag is sent with its "#" characters removed.
            cmd.addPostBodyVariable("tag", hashTag.replace("#",""));
        }

        cmd.addPostBodyVariable("langFilter", PrefStore.getConfigString(this, "setting.language.petcafe", MString.getCountryCode()).toUpperCase());
        return cmd;
    }

    @Override
    public int getPrevUid(JSONListViewBase jsonListView, JSONObject result) {
        if ( "Y".equals(JsonUtil.getJsonString(result, "hasMore")) == false ) return -1;
        return JsonUtil.getJsonInt(result, "prevUid", -1);
    }

    @Override
    public boolean needPauseAPICommand(ApiRequest cmd) {
        return false;
    }

    @Override
    public JSONArray parseItems(JSONListViewBase jsonListView, JSONObject result, final int loadMode) {
		if ( isMyPage==false) addTagViews( JsonUtil.getJsonString(result, "hashtags") );

        JSONArray array = JsonUtil.getJsonArray(result, "articleList");
        if ( array!=null && array.length() > 0 ) {
            JSONObject topItem = JsonUtil.getJsonObject(array,0);
            long articleUid = JsonUtil.getJsonLong(topItem, "articleUid", 0);
            MyProfile.getUserActionData().updateLastArticleUid(articleUid, true);
        }

        // The ad sequence is "first/interval". With "3/10", adInterval is 10 and adInsertIndex is
        // 3 - 1 - 10 = -8. The first slot is then -8 + 10 = 2, the third row counting from zero.
        if ( loadMode == 0 ) {
            if ( adsEnabled ) {
                String adSeq = RawDataCache.getInstance().getPetCafeAdSeq();
                String[] adSeqArray = adSeq.split("/");
                adInterval = Integer.valueOf(adSeqArray[1]);
                adInsertIndex = Integer.valueOf(adSeqArray[0]) - 1 - adInterval;
            }

			JSONObject banInfo = JsonUtil.getJsonObject(result, "banInfo");
			MyProfile.getProfile().updateBanInfo(banInfo);

			// Reset before parsing, so a first page without "myHashtags" leaves the user with no
			// bookmarks.
			myHashtags = null;
			String tagString = JsonUtil.getJsonString(result, "myHashtags");
			if ( tagString != null ) {
				myHashtags = new ArrayList<>();
				String[] tagArray = tagString.split(" ");
				for ( String tag: tagArray ) {
					myHashtags.add(tag);
				}
			}
			updateBookmarkButton();
			refreshMyTagViews();
            insertSpecialCard(array);
            // Clears ads from an earlier load so the map only holds ads placed on this one.
            nativeAds.clear();
        }

        return array;
    }

    @Override
    public int getItemViewType(JSONListViewBase jsonListView, int position, Object article) {
        BaseArticleData articleData = (BaseArticleData) article;
        BaseArticleData.ArticleType articleType = articleData.getArticleType();
        switch ( articleType ) {
            case PetInfo:
                return 1;
            case PetRecommend:
                return 2;
            case Event:
            case Info:
            case Ad:
                return 4;
            case CookieChance:
                return 3;
            case PetChance2:
                return 5;
            case Package:
                return 6;
            case NativeAd: {
                NativeAdItem adItem = nativeAds.get(articleData.getArticleUid());
                if (adItem instanceof FacebookNativeAd) return 7;
                if (adItem instanceof AdmobNativeAd) return 9;
            }
                break;
        }
		return 0;
    }

	/**
	 * Holder for regular articles; it binds the data in list mode with this activity as the card
	 * listener.
	 */
	class ArticleCardViewHolder extends JSONListViewBase.ItemViewHolder {
		public ArticleCardViewHolder(View v) {
			super(v);
		}
		@Override
		public void setItemData(int position, Object data) {
			ArticleCardView articleView = (ArticleCardView)itemView;
			articleView.setArticleData( (ArticleData)data, ArticleCardView.ViewMode.List);
			articleView.setListener(ArticleListActivity.this);
		}
	}

    @Override
    public JSONListViewBase.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 0:
				return new ArticleCardViewHolder( new ArticleCardView( getApplicationContext() ) );
			case 1:
				return new PetInfoViewHolder( inflateView(R.layout.view_pet_info_article, parent) );
			case 2:
				return new PetRecommendViewHolder( inflateView(R.layout.view_pet_recommend_article, parent) );
			case 3:
				return new CookieChanceViewHolder( inflateView(R.layout.view_cookie_chance_article, parent) );
            case 4:
                return new CommonInfoViewHolder( inflateView(R.layout.view_common_info_article, parent) );
			case 5:
				return new PetChance2ViewHolder( inflateView(R.layout.view_pet_chance_2_article, parent) );
			case 6:
				return new PkgChanceViewHolder( inflateView(R.layout.view_package_article, parent));
			case 7:
				return new NativeAdViewHolder( inflateView(R.layout.view_fb_native_ad, parent));
			case 8:
				return new NativeAdViewHolder( inflateView(R.layout.view_fb_native_ad, parent));
			case 9:
				return new NativeAdViewHolder( inflateView(R.layout.view_admob_unified_native_ad, parent));
		}
		return null;
    }

    @Override
    public void onBindViewHolder(JSONListViewBase.ItemViewHolder holder, int position, Object data) {
        holder.setItemData(position, data);
    }

	/**
	 * Holder for pet info cards. The text may be filled later by an async resource lookup.
	 */
	class PetInfoViewHolder extends JSONListViewBase.ItemViewHolder {
        PetInfoArticleData article;
		TextView text;

		public PetInfoViewHolder(View v) {
			super(v);
			text = (TextView) v.findViewById(R.id.tv_text);
		}

		@Override
		public void setItemData(int position, Object data) {
			article = (PetInfoArticleData) data;
			// Clears text left from a recycled card so it does not show while the pet resource
			// loads.
			text.setText("");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.getInstance().trackScreenView("펫정보카드");
                    String petId = article.getPetId();
                    // Cards without a pet id open the pet park instead of a detail screen.
                    if ( StringHelper.isEmpty(petId) ) {
                        openPetPark();
                    } else {
                        openPetDetail(petId);
                    }
                }
            });

			String petId = article.getPetId();
			if ( petId != null ) {
				final View itemView = this.itemView;
				ObjResourceManager.getInstance().requestObjResource(ArticleListActivity.this.getApplicationContext(), "pet", petId, new ObjResourceManager.ObjResultListener() {
					@Override
					public void onObjResourceResult(ObjResource res) {
						// The lookup may return after the activity is gone, so the destroyed flag
						// is checked before touching views.
						if ( destroyed ) return;
						if ( res != null ) bindPetInfoText(itemView, article, res);
					}
				});
			} else {
				bindPetInfoText(itemView, article, null);
			}

		}
	}

    /**
     * Holder for the package promo card. Its gift icon drawable is cast to AnimationDrawable and
     * started on each bind.
     */
    class PkgChanceViewHolder extends JSONListViewBase.ItemViewHolder {
        PkgChanceArticleData article;
        TextView text;
		ImageView icon;

		public PkgChanceViewHolder(View v) {
            super(v);
			icon = (ImageView) v.findViewById(R.id.iv_gift_box);
            text = (TextView) v.findViewById(R.id.tv_text);
        }

        @Override
        public void setItemData(int position, Object data) {
            article = (PkgChanceArticleData) data;
			((AnimationDrawable)icon.getDrawable()).start();

			text.setText(article.getText());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppState.getInstance().trackScreenView("패키지카드");

                    // Writing 3 reaches buildPackageCard's cap, so the card is not built again
                    // that day. It is also removed from the current list right away.
                    PrefStore.setIntValue(getApplicationContext(), "PKGCardExecCount", 3);
                    articleList.removeItem(article);
                    openMyCookie();
                }
            });
        }
    }

	/**
	 * Holder for the pet chance card; tapping it caps the day's count, removes the card and opens
	 * the offerwall.
	 */
	class PetChance2ViewHolder extends JSONListViewBase.ItemViewHolder {
		PetChance2ArticleData article;
		TextView text;
		ImageView icon;

		public PetChance2ViewHolder(View v) {
			super(v);
			icon = (ImageView) v.findViewById(R.id.iv_pet_chance_2);
			text = (TextView) v.findViewById(R.id.tv_text);
		}

		@Override
		public void setItemData(int position, Object data) {
			article = (PetChance2ArticleData) data;
			((AnimationDrawable)icon.getDrawable()).start();

			text.setText(article.getText());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppState.getInstance().trackScreenView("펫찬스2카드");

					PrefStore.setIntValue(getApplicationContext(), "PC2CardExecCount", 3);
					articleList.removeItem(article);
					openOfferwall();
				}
			});
		}
	}

	/**
	 * Holder for the cookie chance card; tapping it likewise caps its daily count, removes the
	 * card and opens the offerwall.
	 */
	class CookieChanceViewHolder extends JSONListViewBase.ItemViewHolder {
		CookieChanceArticleData article;
		TextView text;
		public CookieChanceViewHolder(View v) {
			super(v);
			text = (TextView) v.findViewById(R.id.tv_text);
		}

		@Override
		public void setItemData(int position, Object data) {
			article = (CookieChanceArticleData) data;
			text.setText(article.getText());
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppState.getInstance().trackScreenView("쿠키찬스카드");

					PrefStore.setIntValue(getApplicationContext(), "CCCardExecCount", 3);
					articleList.removeItem(article);
					openOfferwall();
				}
			});
		}
	}

	/**
	 * Holder for the pet recommend card. The large icon is set right away; the description and
	 * adopt text arrive from the async resource lookup.
	 */
	class PetRecommendViewHolder extends JSONListViewBase.ItemViewHolder {
		PetRecommendArticleData article;
		ImageView icon;
		TextView text;
		TextView adoptText;
		public PetRecommendViewHolder(View v) {
			super(v);
			icon = (ImageView) v.findViewById(R.id.iv_pet_face);
			text = (TextView) v.findViewById(R.id.tv_text);
			adoptText = (TextView) v.findViewById(R.id.tv_adopt_now);
		}
		@Override
		public void setItemData(int position, Object data) {
			article = (PetRecommendArticleData) data;
			String petId = article.getPetId();
			icon.setImageBitmap(ObjResourceManager.getInstance().loadPetIconBitmap(petId, "pet_large_" + petId + ".png", R.drawable.pet_large_default));

			final View cardView = this.itemView;
			ObjResourceManager.getInstance().requestObjResource(ArticleListActivity.this, "pet", petId, new ObjResourceManager.ObjResultListener() {
				@Override
				public void onObjResourceResult(ObjResource res) {
					if ( destroyed || res == null ) return;
					bindPetDetail(cardView, res);
				}
			});

			// Cleared after the request is made; a callback that arrives later fills these fields
			// again.
			text.setText("");
			adoptText.setText("");

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppState.getInstance().trackScreenView("펫추천카드");
					openPetDetail(article.getPetId());
				}
			});
		}
	}

	/**
	 * One holder serves event, info and ad cards and picks the icon by type. Ad cards log a view
	 * event on every bind, so a card scrolled back into view is counted again.
	 */
	class CommonInfoViewHolder extends JSONListViewBase.ItemViewHolder {
        CommonInfoArticleData article;
        TextView text;
		ImageView icon;
        public CommonInfoViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.tv_text);
            icon = (ImageView) v.findViewById(R.id.iv_article_image);
        }
        @Override
        public void setItemData(int position, Object data) {
            article = (CommonInfoArticleData) data;
            if ( article.articleType == BaseArticleData.ArticleType.Ad ) {
                AppState.getInstance().trackEvent("ad_view", article.getLink());
            }

            text.setText(article.getText());
			switch ( article.getArticleType() ) {
				case Event:
					icon.setImageResource(R.drawable.img_special_event);
					break;
				case Info:
					icon.setImageResource(R.drawable.img_special_info);
					break;
				case Ad:
					icon.setImageResource(R.drawable.img_special_ad);
					break;
			}



            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					switch ( article.articleType ) {
						case Info:
							AppState.getInstance().trackScreenView("정보 카드");
							break;
						case Ad:
							AppState.getInstance().trackScreenView("광고 카드");
                            AppState.getInstance().trackEvent("ad_click", article.getLink());
							break;
						default:
							AppState.getInstance().trackScreenView("이벤트 카드");
					}
					// Passes the card's original info string to NewsExpressionLimiter before
					// opening the link.
					NewsExpressionLimiter.getInstance().blockNewsExpression(article.getOrgText());

					String link = article.getLink();
					UrlUtil.executeUrl(ArticleListActivity.this, link, true);
                }
            });
        }
    }

    /**
     * Native ad holder; it hands its root view to the ad item stored under the article's uid, and
     * the item then fills that view.
     */
    class NativeAdViewHolder extends JSONListViewBase.ItemViewHolder {
        public NativeAdViewHolder(View itemView) {
            super(itemView);
        }
        @Override
        public void setItemData(int position, Object data) {
            NativeAdArticleData article = (NativeAdArticleData) data;
            NativeAdItem adItem = nativeAds.get( article.getArticleUid() );
            adItem.setContentView( (ViewGroup) itemView);
        }
    }

    // EventDispatcher.EventObserver impelement
    @Override
    public void onEventDispatched(int event, Object value) {
        switch (event) {
            case 64:
				if ( articleList != null ) {
					if ( value == null ) {
						pendingReload = true;
					} else {
						articleList.updateArticle((ArticleData)value );
					}
				}
                break;
            case 72:
                setMyHashtags( (ArrayList<String>) value);
                break;
            case 71:
                if ( articleList != null ) articleList.blockMemberUid( (String)value );
                break;
            case 68:
            	if ( articleList != null ) articleList.removeArticle( (ArticleData)value );
                break;
            case 84:
                insertNativeAd(false);
                break;
        }
    }

    // UICommandListener impelement
    @Override
    public void onUICommand(int cmd, Object data, int p1, int p2) {
        // Command 12 is the only UI command handled here; it opens the offerwall.
        if ( cmd == 12 ) {
            openOfferwall();
        }
    }

	@Override
	public boolean checkOnRefresh() {
		return false;
	}

    /**
     * Event 84 is observed only while visible, so ads are not inserted into a paused list.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelPendingAd();
        EventDispatcher.getInstance().unregisterObserver(84, this);
    }

    /**
     * Runs any deferred reload first, then, when ads are on, listens for event 84 and asks
     * AdManager to prepare ads.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ( articleList != null && pendingReload ) {
            pendingReload = false;
            articleList.reloadList();
        }

        if ( adsEnabled ) {
            EventDispatcher.getInstance().registerObserver(84, this);
            AdManager.getInstance().prepare(defaultPage, true);
        }
    }

    // PetCafeArticleActivity override
    @Override
    protected void onArticleLikeChanged() {
        // selectedArticle is the inherited current article; its card is refreshed in place.
        articleList.updateArticle(selectedArticle);
    }

    @Override
    protected void onArticleDeleted() {
        articleList.removeItem(selectedArticle);
    }

    // prepare special card item ================================================================
    JSONObject buildInfoCard(String infoType) {
        String infoString = MyProfile.getPets().getRandomAvailablePetInfo(infoType+"0");
        if ( infoString == null ) return null;

        String[] arr = infoString.split("\\|");
        if ( arr.length < 2 ) return null;

        String text = arr[0];
        String link = arr[1];

        JSONObject article = new JSONObject();
        try {
            article.put("type", infoType);
            article.put("text", text);
            article.put("link", link);
            article.put("org", infoString);
            return article;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The info string is either "text" or "petId|text". One part means no pet id; a null id is put
     * into the JSON, and the card's tap then opens the pet park.
     */
    JSONObject buildPetInfoCard() {
        String infoString = MyProfile.getPets().getRandomPetInfo("pet0");
        if ( infoString == null ) return null;

        String[] arr = infoString.split("\\|");
        String petId = (arr.length==1) ? null : arr[0];
        String text = (arr.length==1) ? arr[0] : arr[1];

        JSONObject article = new JSONObject();
        try {
            article.put("type", "petInfo");
            article.put("text", text);
            article.put("petId", petId );
            return article;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the placeholder card for a native ad, holding the serial that insertNativeAd used as
     * the nativeAds key.
     */
    JSONObject buildNativeAdCard(String serial) {
        JSONObject article = new JSONObject();
        try {
            article.put("type", "nativeAd");
            article.put("serial", serial );
            return article;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
