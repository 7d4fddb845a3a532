/*
 * Card view that shows a preview of a web link: title, description, domain and image. setUrl shows
 * a cached preview at once, or else starts a LinkPreviewCommand whose result is stored in a cache
 * shared by all instances. Each command is tagged 1 while it is current; stopLoad sets its tag to
 * 0 so its completion is ignored, and both setUrl and detaching from the window rely on this.
 */
package com.qualavik.mylittlepet.ui.petcafe;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.qualavik.mylittlepet.animation.ViewAnimationHelper;
import com.qualavik.mylittlepet.R;
import com.facebook.drawee.view.SimpleDraweeView;

import app.command.Command;

import util.StringHelper;

import java.util.HashMap;

public class WebLinkPreviewView extends FrameLayout {

    void initViews() {
        View v = ViewAnimationHelper.safeInflate(getContext(), R.layout.view_web_preview, null);
        addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        titleView = v.findViewById(R.id.tv_title);
        descView = v.findViewById(R.id.tv_desc);
        domainView = v.findViewById(R.id.tv_domain);
        // Clicks on the cover view are passed on with this preview view as the source, so the
        // listener can call getUrl.
        v.findViewById(R.id.view_cover).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (linkClickListener != null)
                    linkClickListener.onClick(WebLinkPreviewView.this);
            }
        });
    }

    TextView titleView, descView, domainView;

    public WebLinkPreviewView(Context context) {
        super(context);
        initViews();
    }

    public WebLinkPreviewView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    void showEmptyPreview() {
        titleView.setText("");
        descView.setText(url);
        domainView.setText(getUrlDomain());
        SimpleDraweeView imageView = findViewById(R.id.iv_web_preview);
        ViewAnimationHelper.setPhotoImageView(imageView, null);
    }

    void showPreview(LinkPreviewData preview) {
        // When the preview has neither a title nor a description, the URL itself shows as the
        // description, as in the empty preview.
        if (StringHelper.isEmpty(preview.title) && StringHelper.isEmpty(preview.desc)) {
            titleView.setText("");
            descView.setText(url);
        } else {
            titleView.setText(preview.title);
            descView.setText(preview.desc);
        }
        domainView.setText(getUrlDomain());
        SimpleDraweeView imageView = findViewById(R.id.iv_web_preview);
        ViewAnimationHelper.setPhotoImageView(imageView, preview.imageUrl);
    }

    public String getUrl() {
        return url;
    }

    String getUrlDomain() {
        if (url == null)
            return "";
        try {
            Uri uri = Uri.parse(url);
            // getHost gives null for a URL that has no host part, and that null is returned as is.
            String domain = uri.getHost();
            return domain;
        } catch (Throwable e) {
            return "";
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detached view drops its pending load so a late result no longer updates it.
        stopLoad();
    }

    View.OnClickListener linkClickListener;
    public void setOnLinkClick(View.OnClickListener listener) {
        linkClickListener = listener;
    }

    public void setUrl(String url) {
        // Any earlier load is dropped first, so its result cannot overwrite this URL's preview.
        stopLoad();
        this.url = url;
        if (StringHelper.isEmpty(url)) {
            showEmptyPreview();
            return;
        }
        LinkPreviewData result = resultCache.get(url);
        if (result == null) {
            loadTask = new LinkPreviewCommand(url);
            loadTask.setTag(1);
            loadTask.setOnCommandResult(new Command.CommandListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    // A tag of 0 means stopLoad ran, or a newer setUrl replaced this load.
                    if (command.getTag() == 0) {
                        return;
                    }
                    LinkPreviewData result = ((LinkPreviewCommand) command).getResult();
                    if (result != null) {
                        // Only successful results are cached, so a URL whose lookup failed is
                        // tried again on the next setUrl. The view's url equals the request URL
                        // here, since changing it would have stopped this load.
                        resultCache.put(WebLinkPreviewView.this.url, result);
                        showPreview(result);
                    } else {
                        showEmptyPreview();
                    }
                }
            });
            loadTask.execute();
        } else {
            showPreview(result);
        }
    }
    String url;
    LinkPreviewCommand loadTask;
    /**
     * Static, so a preview fetched by one view is reused by every other instance in the process.
     */
    static HashMap<String, LinkPreviewData> resultCache = new HashMap<>();

    public void stopLoad() {
        if (loadTask != null) {
            loadTask.setTag(0);
            loadTask = null;
        }
    }
}
