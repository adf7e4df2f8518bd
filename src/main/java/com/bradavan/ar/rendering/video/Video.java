/*
 * Wraps one TexturePlayback helper for a video drawn onto a GL texture and keeps its load request,
 * seek position and playing state across pauses. init builds the helper and flags a load.
 * createVideoSurface binds the texture, picks on-texture or fullscreen playback and performs the
 * pending load, and checkReload performs it again whenever mLoadRequested is set. pause and
 * pause_activity save position and state, unload the media and flag a reload, so the next load
 * restores them. close drops the helper and clears those values, and update applies looping and
 * refreshes frame data while playing on the texture.
 */
package com.bradavan.ar.rendering.video;

import android.app.Activity;

public class Video {
    private TexturePlayback mVideoPlayerHelper = null;
    /**
     * Saved position passed to load and play; -1 marks no saved position, both at start and after
     * close.
     */
    private int mSeekPosition = -1;
    public boolean mWasPlaying, mPlayOnStart;
    public String mMediaId = "", mMediaUrl = "", mMediaSource = "";
    private int glTexture = -1;
    /**
     * Mode passed to load; createVideoSurface lowers it to FULLSCREEN when the surface texture
     * cannot be set up.
     */
    public TexturePlayback.MEDIA_TYPE mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    public boolean mActive = false, isPlaying = false;
    public Activity mActivity = null;
    /**
     * Set by init, pause, pause_activity and the ERROR retry in play; cleared by the first load
     * that follows.
     */
    public boolean mLoadRequested = false;
    public String mVideoID = "", mSceneID = "";
    private boolean mLooping = false, mRestartOnDetection = false;

    /**
     * Delegates with no null check, so init must have run first.
     */
    public boolean isPlayableFullscreen() {
        return mVideoPlayerHelper.isPlayableFullscreen();
    }

    /**
     * True only when the name exactly equals mMediaSource, since compareTo returns 0 only for
     * equal strings.
     */
    public boolean isPlayingMovie(String moviename) {
        if (mMediaSource.compareTo(moviename) == 0)
            return true;
        else
            return false;
    }

    /**
     * mPlayOnStart keeps the playing flag apart from mWasPlaying, so reset can reapply it after
     * close has cleared mWasPlaying.
     */
    public void setData(int seek, boolean wasplaying) {
        mSeekPosition = seek;
        mWasPlaying = wasplaying;
        mPlayOnStart = wasplaying;
    }

    /**
     * The order matters: close clears mWasPlaying, init flags a new load on the same activity and
     * texture, then setData restores the flag from mPlayOnStart with seek 0, so the new media
     * starts at the beginning and plays only if the last setData asked it to.
     */
    public void reset(String MediaId, String MediaUrl) {
        close();
        init(MediaId, MediaUrl, mActivity, glTexture);
        setData(0, mPlayOnStart);
    }

    /**
     * No media is loaded here; the load waits until createVideoSurface or checkReload sees
     * mLoadRequested.
     */
    public void init(String MediaId, String MediaUrl, Activity activity, int textureId) {
        mVideoPlayerHelper = new TexturePlayback();
        mVideoPlayerHelper.init(activity);
        mActivity = activity;
        glTexture = textureId;
        mMediaId = MediaId;
        mMediaUrl = MediaUrl;
        mActive = true;
        mLoadRequested = true;
    }

    public void setGLTexture(int textureId) {
        glTexture = textureId;
    }

    /**
     * Does something only while isPlaying is true; it works like pause but does not call the
     * helper's pause.
     */
    public void pause_activity() {
        if (isPlaying) {
            if (mVideoPlayerHelper != null && mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
            }
            if (mVideoPlayerHelper != null) {
                mVideoPlayerHelper.unload();
                mLoadRequested = true;
            }
            isPlaying = false;
        }
    }

    public void createVideoSurface()
    {
        if (null != mVideoPlayerHelper) {
            // On failure the video can still be shown fullscreen instead of on the texture.
            if (!mVideoPlayerHelper.setupSurfaceTexture(glTexture))
                mCanRequestType = TexturePlayback.MEDIA_TYPE.FULLSCREEN;
            else
                mCanRequestType = TexturePlayback.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
            // Only the first surface setup after a load request loads; later setups keep the media
            // already loaded.
            if (mLoadRequested) {
                mVideoPlayerHelper.load(
                        mMediaId,
                        mMediaUrl,
                        mCanRequestType,
                        mWasPlaying,
                        mSeekPosition);
                mLoadRequested = false;
            }
        }
    }

    public void checkReload() {
        if (null != mVideoPlayerHelper && mLoadRequested) {
            mVideoPlayerHelper.load(
                    mMediaId,
                    mMediaUrl,
                    mCanRequestType,
                    mWasPlaying,
                    mSeekPosition);
            mLoadRequested = false;
        }
    }

    /**
     * Pauses only a video playing on the texture; the media stays loaded and no position is saved.
     */
    public void pause_video() {
        if (null != mVideoPlayerHelper && mVideoPlayerHelper.isPlayableOnTexture())
            if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {

                mVideoPlayerHelper.pause();
            }
    }

    public boolean isVideoPlaying() {
        if (null != mVideoPlayerHelper)
            return (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING);
        else
            return false;
    }

    public boolean isVideoPlayingorNotReady() {
        if (null != mVideoPlayerHelper)
            return (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING ||
                    mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.NOT_READY);
        else
            return false;
    }

    /**
     * On the texture this toggles: a playing video is paused, and a paused, ready, stopped or
     * ended one starts. Example: paused at 5000 ms, it resumes at 4900 ms; at REACHED_END, or with
     * restart on detection set, it starts from 0.
     */
    public void play(boolean fullScreen) {
        if (null != mVideoPlayerHelper) {
            if (fullScreen) {
                if (mVideoPlayerHelper.isPlayableFullscreen()) {
                    // This branch and a start on a texture store play's result in isPlaying.
                    isPlaying = mVideoPlayerHelper.play(true, -1);
                }
            } else {
                if (mVideoPlayerHelper.isPlayableOnTexture()) {
                    if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PAUSED ||
                            mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.READY ||
                            mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.STOPPED ||
                            mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END) {

                        //in this case check if we are not reached end
                        if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.REACHED_END || mRestartOnDetection == true)
                            mSeekPosition = 0;
                        else
                            //else we seek about 100 milliseconds backwards
                            mSeekPosition = mVideoPlayerHelper.getCurrentPosition() - 100;
                        isPlaying = mVideoPlayerHelper.play(false, mSeekPosition);
                    } else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {
                        mVideoPlayerHelper.pause();
                    }
                } else if (mVideoPlayerHelper.isPlayableFullscreen()) {
                    mVideoPlayerHelper.play(true, -1);
                } else if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.ERROR) {
                    // An errored helper is reloaded at once with the saved position and playing
                    // flag.
                    mLoadRequested = true;
                    checkReload();
                }
            }
        }
    }

    /**
     * Returns false only when there is no helper or it cannot play on the texture; a paused
     * on-texture video still gives true.
     */
    public boolean update() {
        boolean result = true;
        if (null != mVideoPlayerHelper && mVideoPlayerHelper.isPlayableOnTexture()) {
            if (mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING) {
                // Pushes the flag only when the helper's looping differs from mLooping.
                if ((mLooping && !mVideoPlayerHelper.isLooping()) || (!mLooping && mVideoPlayerHelper.isLooping()))
                    mVideoPlayerHelper.SetLooping(mLooping);
                mVideoPlayerHelper.updateVideoData();
            }

        } else
            result = false;
        return result;
    }

    public TexturePlayback getVideo(){
        return mVideoPlayerHelper;
    }

    /**
     * mLoadRequested and isPlaying are left unchanged, and calls that check for a null helper do
     * nothing until init runs again.
     */
    public void close() {
        if (null != mVideoPlayerHelper)
            mVideoPlayerHelper.deinit();
        mVideoPlayerHelper = null;
        mSeekPosition = -1;
        mWasPlaying = false;
    }

    /**
     * Only stores the values for the next load; it neither loads nor plays.
     */
    public void resume(int seek, boolean play) {
        mSeekPosition = seek;
        mWasPlaying = play;
    }

    public void pause() {
        if (null != mVideoPlayerHelper) {
            // Unlike pause_video, this also unloads the media and flags a reload. The state is read
            // before pausing, so a playing video plays again after the reload.
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
            }
            mVideoPlayerHelper.pause();
            mVideoPlayerHelper.unload();
            mLoadRequested = true;
            isPlaying = false;
        }
    }

    public void stop() {
        if (null != mVideoPlayerHelper) {
            mVideoPlayerHelper.stop();

            // State is read after stop, unlike pause, and the media stays loaded with no reload
            // flagged.
            if (mVideoPlayerHelper.isPlayableOnTexture()) {
                mSeekPosition = mVideoPlayerHelper.getCurrentPosition();
                mWasPlaying = mVideoPlayerHelper.getStatus() == TexturePlayback.MEDIA_STATE.PLAYING;
            }
            isPlaying = false;
        }
    }

    public boolean ReachedEnd() {
        return mVideoPlayerHelper.ReachedEnd();
    }

    /**
     * Stored as well, so update can reapply it to a helper created later.
     */
    public void SetLooping(boolean value) {
        mLooping = value;
        if (null != mVideoPlayerHelper)
            mVideoPlayerHelper.SetLooping(mLooping);
    }

    /**
     * Read by play: on the texture, playback then restarts from 0 instead of seeking back.
     */
    public void SetRestartOnDetection(boolean value) {
        mRestartOnDetection = value;
    }
}
