/*
 * Shows a native ad's creative as either an image or a video inside an inflated layout, and the
 * creative type settled in setData decides which. Callers set the data and options first, then
 * call show, which resets playback and builds the image or the video branch. The video branch
 * waits for a layout pass, sizes the player from the file's own dimensions, and only then loads
 * and prepares the video. The MediaPlayer is known only once a prepared, completion or error
 * callback hands it over, so mute toggling, play, pause and isPlaying do nothing until then. The
 * AdOptions object is shared state: setData rewrites its creative type, and muting writes the
 * current mute state back into it.
 */
package ly.persona.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import java.util.Locale;
import ly.persona.sdk.model.NativeAdData;
import ly.persona.sdk.model.AdException;
import ly.persona.sdk.model.AdOptions;

public final class MediaView
    extends FrameLayout
{

    /**
     * Callback fired when the video reaches its end, at most once between playback resets, as
     * gated by videoEnded.
     */
    public interface VideoFinishedListener
    {
        void onVideoFinished();
    }

    private ImageView imageView;

    private VideoView videoView;

    /**
     * Holds the video and its sound button; it is visible for video creatives and hidden for image
     * ones, the opposite of imageView.
     */
    private View videoContainer;

    private ImageView soundButton;

    /**
     * Overlay on the video that, like the sound button, toggles mute when tapped.
     */
    private View videoClickView;

    /**
     * Player captured from the prepared, completion or error callbacks; it stays null until one of
     * them runs, and every playback control checks it before use.
     */
    private MediaPlayer mediaPlayer;

    private NativeAdData adData;

    /**
     * Default options, so the field is not null before setData replaces it with the caller's
     * instance.
     */
    private AdOptions mediaOptions = new AdOptions();

    /**
     * Set on the first completion and cleared by resetPlayback. In looping mode no reset happens,
     * so later loops do not fire finishListener again.
     */
    private boolean videoEnded;

    private VideoFinishedListener finishListener;

    public MediaView( Context context )
    {
        this( context, null );
    }

    public MediaView( Context context, AttributeSet attrs )
    {
        this( context, attrs, 0 );
    }

    public MediaView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initViews();
    }

    /**
     * Inflates the layout with this view as the attached parent and wires the sound button and the
     * click overlay to the same mute toggle. muteClickListener is already assigned here because
     * field initializers run before the constructor body calls this method.
     */
    private void initViews()
    {

        View view =
            LayoutInflater.from( getContext() ).inflate( LayoutRes.pn_media_layout, this, true );

        imageView = (ImageView) view.findViewById( IdRes.pn_media_image_view );
        videoView = (VideoView) view.findViewById( IdRes.pn_media_video_view );
        videoContainer = view.findViewById( IdRes.pn_video_container );

        soundButton = (ImageView) view.findViewById( IdRes.pn_media_sound_button );

        videoClickView = view.findViewById( IdRes.pn_video_click_view );

        soundButton.setOnClickListener( muteClickListener );
        videoClickView.setOnClickListener( muteClickListener );
    }

    /**
     * Makes the image view visible and hides the video container before loading starts. An empty
     * or null path returns without touching visibility, leaving the view as resetPlayback left it.
     */
    private void setupImage2()
    {
        String filePath = adData.getImageFilePath();
        log( "setupImage() data.getImageFilePath(): " + filePath );
        if ( TextUtils.isEmpty( filePath ) )
        {
            return;
        }
        imageView.setVisibility( VISIBLE );

        videoContainer.setVisibility( GONE );

        ImageLoader.loadImage( imageView, this, filePath );
        log( "setupImage" );
    }

    /**
     * Shows the video container and leaves all sizing and playback to a later layout pass, but
     * attaches the completion and error listeners right away. An empty or null path returns with
     * nothing changed.
     */
    private void setupVideo2()
    {
        String filePath = adData.getVideoFilePath();
        log( "setupVideo() data.getVideoFilePath(): " + filePath );
        if ( TextUtils.isEmpty( filePath ) )
        {
            return;
        }

        imageView.setVisibility( GONE );

        videoContainer.setVisibility( VISIBLE );

        // The target size depends on this view having been measured, so this runs after each
        // global layout until it succeeds.
        videoView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                int viewWidth = 0;
                int viewHeight = 0;

                // Reads the video's own width and height from the file and asks fitToView for a
                // size that fits this view; the returned pair, width first, becomes the fixed size
                // of the video view.
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try
                {
                    Uri mediaUri = Uri.parse( filePath );
                    mediaMetadataRetriever.setDataSource( getContext(), mediaUri );

                    String height =
                        mediaMetadataRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT );
                    String width =
                        mediaMetadataRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH );

                    // If the file lacks either dimension, the metadata string is null and parseInt
                    // throws, so both sizes stay zero.
                    int realHeight = Integer.parseInt( height );
                    int realWidth = Integer.parseInt( width );
                    int[] dimensions = ImageLoader.fitToView( MediaView.this, realWidth, realHeight );

                    viewWidth = dimensions[0];
                    viewHeight = dimensions[1];

                    log( "setupVideo() viewHeight: " + viewHeight + " viewWidth: " + viewWidth );
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( viewWidth, viewHeight );
                    // -1 is RelativeLayout.TRUE, which turns the centering rule on.
                    layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
                    videoView.setLayoutParams( layoutParams );
                    videoView.requestLayout();
                    soundButton.requestLayout();
                    requestLayout();
                }
                catch ( Throwable tx )
                {
                    tx.printStackTrace();
                }
                finally
                {
                    try
                    {
                        // The retriever holds native resources, so it is released on both the
                        // success path and the failure path.
                        mediaMetadataRetriever.release();
                    }
                    catch ( Throwable tx )
                    {
                        tx.printStackTrace();
                    }
                }

                // With no usable size, the listener stays registered and this whole step runs
                // again on the next layout pass.
                if ( viewWidth == 0 || viewHeight == 0 )
                {
                    return;
                }
                
                // Playback is set up only once a size is known, and the listener is then removed
                // so that later layouts do not restart the video.
                startPlaying2();
                // removeOnGlobalLayoutListener exists only from API 16; older platforms have only
                // the older removal method.
                if ( Build.VERSION.SDK_INT > 15 )
                {
                    videoView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                }
                else
                {
                    videoView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }
            }
        } );

        videoView.setZOrderMediaOverlay( true );

        // Listener for video completion
        videoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion( MediaPlayer mp )
            {
                log( "setOnCompletionListener" );

                // Captures the player here as well, so the controls work even if the prepared
                // callback did not store one.
                mediaPlayer = mp;

                if ( !videoEnded )
                {
                    videoEnded = true;
                    if ( finishListener != null )
                    {
                        finishListener.onVideoFinished();
                    }
                }

                // Looping starts the player again if it has stopped and rewinds it to the start;
                // otherwise playback is reset to a paused state at position zero.
                if ( mediaOptions.isVideoLooping() )
                {
                    if ( !mp.isPlaying() )
                    {
                        mp.start();
                    }
                    mp.seekTo( 0 );
                }
                else
                {
                    resetPlayback();
                }
            }
        } );

        // Listener for video playback errors
        videoView.setOnErrorListener( new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError( MediaPlayer mp, int what, int extra )
            {
                log( "setOnErrorListener" );
                mediaPlayer = mp;
                // Returning false reports the error as unhandled, which leads the player on to the
                // completion callback.
                return false;
            }
        } );

        log( "setupVideo" );
    }

    /**
     * Returns playback to a paused state at the start and clears videoEnded so the finish callback
     * can fire again. Removing the prepared listener means a preparation still in progress no
     * longer applies mute or starts playback; the image drawable is also cleared.
     */
    private void resetPlayback()
    {
        log( "reset" );

        videoEnded = false;

        imageView.setImageDrawable( null );
        videoView.setOnPreparedListener( null );
        videoView.seekTo( 0 );
        videoView.pause();
    }

    /**
     * Loads the video URI into the view. Once the player is prepared, the listener captures it,
     * applies the stored mute state and starts playback if auto play is set. Without data it
     * returns, and any failure while setting the URI is printed and swallowed.
     */
    private void startPlaying2()
    {
        if ( adData == null )
        {
            return;
        }

        try
        {
            videoView.requestFocus();

            String filePath = adData.getVideoFilePath();
            log( "startPlaying() data.getVideoFilePath(): " + filePath );
            Uri mediaUri = Uri.parse( filePath );
            videoView.setVideoURI( mediaUri );

            videoView.setOnPreparedListener( new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared( MediaPlayer mp )
                {
                    if ( mp != null )
                    {
                        mediaPlayer = mp;
                    }

                    setVideoMuted( mediaOptions.isVideoMuted() );

                    if ( mediaOptions.isVideoAutoPlay() )
                    {
                        videoView.start();
                    }
                }
            } );
        }
        catch ( Throwable tx )
        {
            tx.printStackTrace();
        }

    }

    /**
     * Sets both channel volumes to 0 or 1, records the state in mediaOptions and swaps the sound
     * button icon. With no player yet it does nothing, so neither the option nor the icon changes.
     */
    private void setVideoMuted( boolean isMuted )
    {
        if ( mediaPlayer != null )
        {
            try
            {
                if ( isMuted )
                {
                    mediaPlayer.setVolume( 0, 0 );
                    mediaOptions.setVideoMuted( true );

                    soundButton.setImageResource( DrawableRes.sound_off );
                }
                else
                {
                    mediaPlayer.setVolume( 1f, 1f );
                    mediaOptions.setVideoMuted( false );

                    soundButton.setImageResource( DrawableRes.sound_on );
                }
            }
            catch ( Throwable tx )
            {
                tx.printStackTrace();
            }
        }
    }

    /**
     * Flips the mute state recorded in mediaOptions; before a player exists, setVideoMuted ignores
     * the flip.
     */
    private OnClickListener muteClickListener = new OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            setVideoMuted( !mediaOptions.isVideoMuted() );
        }
    };

    /**
     * @return {@link ImageView} instance set in xml.
     */
    public ImageView getImageView()
    {
        return imageView;
    }

    /**
     * @return {@link VideoView} instance set in xml.
     */
    public VideoView getVideoView()
    {
        return videoView;
    }

    /**
     * @return <code>true</code> if video is playing, if there is no video <code>false</code> will be returned;
     */
    public boolean isPlaying()
    {
        try
        {
            // Any exception from the player, such as an IllegalStateException raised in a state
            // that does not allow the query, is printed and treated as not playing.
            return mediaPlayer == null ? false : mediaPlayer.isPlaying();
        }
        catch ( Throwable tx )
        {
            tx.printStackTrace();
        }

        return false;
    }

    /**
     * Pause the video if any video exists in the MediaView
     */
    public void pause()
    {
        try
        {
            // Does nothing until a player has been captured; player state errors are printed and
            // swallowed.
            if ( mediaPlayer != null )
            {
                mediaPlayer.pause();
            }
        }
        catch ( Throwable tx )
        {
            tx.printStackTrace();
        }
    }

    /**
     * Play the video if any video exists in the MediaView
     */
    public void play()
    {
        try
        {
            // Uses the same guard as pause: nothing happens before a player is captured, and
            // errors are printed and swallowed.
            if ( mediaPlayer != null )
            {
                mediaPlayer.start();
            }
        }
        catch ( Throwable tx )
        {
            tx.printStackTrace();
        }
    }

    /**
     * Set the ad data and AdOptions for the media content.
     * 
     * @param data ad data to show.
     * @param options {@link AdOptions} set the MediaView behavior.
     */
    @SuppressLint("WrongConstant")
    public void setData( NativeAdData data, AdOptions options )
    {
        // Settles the effective creative type in the options. Any type other than video or image,
        // in any letter case, becomes video, and then a data type naming the other kind wins. For
        // example, options "IMAGE" with data "video" become "video", and options "banner" with
        // data "" become "video". The caller's options object is changed in place and kept as
        // mediaOptions.
        String oCreativeType = options.getCreativeType();
        String dCreativeType = data.getCreativeType();

        if ( !oCreativeType.equalsIgnoreCase( "video" ) &&
            !oCreativeType.equalsIgnoreCase( "image" ) )
        {
            options.setCreativeType( "video" );
        }

        // Lowercasing lets this switch and the one in show match their exact lowercase labels.
        options.setCreativeType( options.getCreativeType().toLowerCase( Locale.ROOT ) );
        oCreativeType = options.getCreativeType();

        switch ( oCreativeType )
        {
            case "video":
                if ( !TextUtils.isEmpty( dCreativeType ) && dCreativeType.equalsIgnoreCase( "image" ) )
                {
                    options.setCreativeType( "image" );
                }
                break;

            case "image":
                if ( !TextUtils.isEmpty( dCreativeType ) && dCreativeType.equalsIgnoreCase( "video" ) )
                {
                    options.setCreativeType( "video" );
                }
                break;
        }

        // Only stores the data; nothing is displayed until show is called.
        adData = data;
        mediaOptions = options;

        log( "setData setCreativeType: " + mediaOptions.getCreativeType() );
    }

    /**
     * Set a {@link VideoFinishedListener} to listen for the events where the video inside MediaView has been finished playing.
     * 
     * @param listener {@link VideoFinishedListener} instance for listening video complete events.
     */
    public final void setVideoListener( VideoFinishedListener listener )
    {
        finishListener = listener;
    }

    /**
     * Starts to show the data set on the view if it has been preCached.
     */
    public void show()
    {
        // Without data this is a silent no-op.
        if ( adData == null || ! ( adData instanceof NativeAdData ) )
        {
            return;
        }

        // A data set that is not precached is reported as a failure to the ad registered under its
        // placement id, and nothing is shown.
        if ( adData.isPreCached() )
        {
            log( "showView" );
            // Resets before building either branch, so a previous video is paused and rewound and
            // the finish flag is cleared.
            resetPlayback();

            String oCreativeType = mediaOptions.getCreativeType();

            // setData normalizes the type to lowercase "video" or "image", which these labels
            // match.
            switch ( oCreativeType )
            {
                case "video":
                    setupVideo2();
                    break;

                case "image":
                    setupImage2();
                    break;
            }
        }
        else
        {
            NativeAd2.get( adData.getPlacementId() )
                .notifyAdFailed( AdException.create( 2,
                    "data set is not precached for MediaView, please precache it before showing the ad" ) );
        }
    }

    // Logging is disabled in this build
    private final void log( String msg )
    {
    }

}
