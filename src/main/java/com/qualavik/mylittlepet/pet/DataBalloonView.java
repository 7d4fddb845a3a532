/*
 * Builds a touchable information balloon that shows a news headline, weather, pet info, help,
 * fortune or saying text, or a push-notification message. The first constructor reads a tagged
 * balloon text and fills the text, link, button label and background from the feed and news
 * managers. The second constructor takes a notification intent instead. buildView later turns
 * those fields into the inflated layout and wires the taps. The taps route through openLink and
 * dismissBalloon, which asks the host to hide the balloon.
 */
package com.qualavik.mylittlepet.pet;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualavik.mylittlepet.data.FeedItem;
import com.qualavik.mylittlepet.data.NewsFeedLoader;
import com.qualavik.mylittlepet.data.Problem;
import com.qualavik.mylittlepet.R;
import com.qualavik.mylittlepet.manager.AppState;
import com.qualavik.mylittlepet.manager.MyProfile;
import com.qualavik.mylittlepet.manager.NewsFeedManager;
import com.qualavik.mylittlepet.manager.NewsManager;
import com.qualavik.mylittlepet.manager.ProblemStore;
import com.qualavik.mylittlepet.push.PushNotificationHandler;
import util.DisplayUtil;
import util.UrlUtil;

/**
 * 정보성 데이터 전용 말풍선
 */

public class DataBalloonView extends AbstractBalloonDeco {
    enum InfoType {
        News, Weather, PetInfo, Help, Fortune, Saying, Noti
    };

    InfoType infoType;
    int backgroundRes;

    String text;
    String link;
    String buttonText;
    Intent intent;
    boolean hasAction;

    FrameLayout balloonView2;

    /**
     * Fills the content fields from the balloon's tag right away, so buildView has them ready.
     */
    public DataBalloonView(Context context, boolean overlay, DecoView.DecoHost host, PetBalloon balloon, PetBalloonView.BalloonTagDecoder decoder) {
        super(context, overlay, host, balloon, decoder);
        loadBalloonData();
    }

    /**
     * Passes a null balloon to the superclass, so loadBalloonData, which reads balloon, is not
     * called on this path.
     */
    public DataBalloonView(Context context, boolean overlay, DecoView.DecoHost host, Intent noti, PetBalloonView.BalloonTagDecoder decoder) {
        super(context, overlay, host, null, decoder);
        intent = noti;
        setupNotification();
    }

    @Override
    protected boolean isAnchoredAbove() {
        return false;
    }

    // 이 모듈이 담당하는 데코 타입을 정의
    @Override
    public DecoView.DecoViewType getDecoViewType() {
        return DecoView.DecoViewType.InfoBalloon;
    }

    String getInfoTypeStr() {
        switch (infoType) {
            case News:
                return "뉴스";
            case Weather:
                return "날씨";
            case PetInfo:
                return "펫정보";
            case Help:
                return "도움말";
            case Fortune:
                return "운세";
            case Saying:
                return "명언";
            case Noti:
                return "알림";
        }
        return "버그";
    }

    @Override
    protected boolean buildView() {
        // If the text cannot be parsed, nothing is inflated and false is returned, so a null text
        // from an unfound feed or news entry ends here.
        PetBalloonView baseBalloonView = new PetBalloonView(getContext(), true);
        if (!baseBalloonView.parsePetBalloonText(text, tagDecoder))
            return false;

        balloonView = balloonView2 = (FrameLayout)inflateView(R.layout.view_info_balloon);
        FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParam.gravity = Gravity.CENTER_HORIZONTAL;
        FrameLayout content = (FrameLayout) balloonView2.findViewById(R.id.text_info_detail_container);
        content.addView(baseBalloonView, contentParam);

        View layerBalloon = balloonView2.findViewById(R.id.layer_balloon);
        layerBalloon.setBackgroundResource(backgroundRes);

        // The link button appears only when there is a URL or an intent. Pet, help, fortune and
        // saying balloons set neither, so they get no button.
        hasAction = false;
        // 링크 버튼 설정
        if (link != null || intent != null) {
            hasAction = true;
            TextView btnLink = (TextView) balloonView2.findViewById(R.id.btn_balloon_link);
            btnLink.setText(buttonText);
            btnLink.setVisibility(View.VISIBLE);
            btnLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLink();
                }
            });
        }

        // Tapping the balloon body opens only a notification intent. For a URL link the body tap
        // just dismisses, and only the button opens the URL.
        layerBalloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (intent != null)
                    openLink();
                else
                    dismissBalloon();
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(balloonView2, params);

        // Measured after addView, so the size includes the inflated layout and the parsed text.
        contentSize = DisplayUtil.getViewSize(this);
        return true;
    }

    @Override
    public boolean isTouchable() {
        // 이 데코뷰들은 터치를 받아야 한다...
        return true;
    }

    /**
     * Does nothing without a host. For notification balloons it also clears the stored last
     * notification intent so it is not shown again.
     */
    void dismissBalloon() {
        if (host != null) {
            if (intent != null)
                MyProfile.getUserActionData().setLastNotiIntent(null, true);
            host.notifyEventDecoView(this, "hideBalloon", 0);
        }
    }

    @Override
    public void handlePetClick() {
        dismissBalloon();
    }

    /**
     * Either path ends in dismissBalloon, so the balloon hides after any link is followed.
     */
    void openLink() {
        if (intent != null) {
            // Android needs FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context
            // that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            // Only URL links are tracked, and the info type string is the event label.
            AppState.getInstance().trackEvent("link_click", getInfoTypeStr());
            UrlUtil.executeUrl(getContext(), link);
        }
        dismissBalloon();
    }

    // 최신 이슈/날씨/펫정보/도움말/운세 등..
    protected void loadBalloonData() {
        // Every tag starts with the six characters "[DATA_". substring(6) drops them, and the cut
        // at ']' leaves the key; for example, "[DATA_NEWS]" gives "NEWS".
        String balloonText = balloon.getBalloonText().toString();
        if (balloonText.startsWith("[DATA_NEWS")) {
            infoType = InfoType.News;
            String txt = balloonText.substring(6);
            txt = txt.substring(0, txt.indexOf(']'));
            // The news key is used as-is, while the other types lowercase their key.
            NewsFeedLoader loader = NewsFeedManager.getInstance().getNewsFeed(txt);
            if (loader != null) {
                FeedItem item = loader.getNext();
                this.text = item.getTitle();
                this.link = item.getLink();
            } else {
                // 왜 로더를 못찾았을까?? 여기서 문제 저장해주자.
                Problem problem = NewsFeedManager.getInstance().getLastProblem();
                ProblemStore.getInstance().writeProblem(problem);
            }
            this.backgroundRes = R.drawable.bg_balloon_news_new;
            this.buttonText = getContext().getString(R.string.notice_button_detail);
        } else {
            String txt = balloonText.substring(6);
            // For example, "[DATA_WEATHER]" gives "weather", which is used to look up the text in
            // NewsManager.
            txt = txt.substring(0, txt.indexOf(']')).toLowerCase();        // [DATA_WEATHER]
            this.text = NewsManager.getInstance().getNewsText(txt);
            // Returning here leaves infoType and backgroundRes unset. buildView then fails on the
            // null text.
            if (this.text == null)
                return;             // 마땅한 걸 못가져왔다면, 이 케이스는 포기하자.
            // Only weather gets a fixed URL and a detail button. The other types below set only a
            // background.
            if (balloonText.startsWith("[DATA_WEATHER")) {
                infoType = InfoType.Weather;
                this.link = getContext().getString(R.string.etc_url_weather);
                this.backgroundRes = R.drawable.bg_balloon_weather_new;
                this.buttonText = getContext().getString(R.string.notice_button_detail);
            } else if (balloonText.startsWith("[DATA_PET")) {
                infoType = InfoType.PetInfo;
                this.backgroundRes = R.drawable.bg_balloon_pet_new;
            } else if (balloonText.startsWith("[DATA_HELP")) {
                infoType = InfoType.Help;
                this.backgroundRes = R.drawable.bg_balloon_help_new;
            } else if (balloonText.startsWith("[DATA_FORTUNE")) {
                infoType = InfoType.Fortune;
                this.backgroundRes = R.drawable.bg_balloon_fortune_xxx;
            } else if (balloonText.startsWith("[DATA_SAYING")) {
                infoType = InfoType.Saying;
                this.backgroundRes = R.drawable.bg_balloon_saying_new;
            }
        }
    }

    void setupNotification() {
        // 여기 오면서 알림 텍스트를 만들 수 있어야 한다..
        infoType = InfoType.Noti;
        // The message comes from the intent's extras through the push handler. The button label
        // uses the action string rather than the detail string.
        this.text = PushNotificationHandler.getNotiMessageFromIntent(getContext(), intent);
        this.buttonText = getContext().getString(R.string.notice_button_action);
        this.backgroundRes = R.drawable.bg_balloon_noti_new;
    }
}
