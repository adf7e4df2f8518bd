package com.bradavan.ar.rendering.video;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import com.bradavan.ar.rendering.data.models.MediaElement;

import java.io.File;

/**
 * Plays a media file with a MediaPlayer onto the external GL texture of a video. The media
 * element's local file is played when present, its URL otherwise. The player's events come on the
 * main thread while the texture is updated on the GL thread, so every method locks the instance.
 */
public class TexturePlayback {

    /**
     * The numeric types are what the renderer reads in each video's status.
     */
    public enum MEDIA_STATE {
        REACHED_END(0),
        PAUSED(1),
        STOPPED(2),
        PLAYING(3),
        READY(4),
        NOT_READY(5),
        ERROR(6);

        private final int type;

        MEDIA_STATE(int type) {
            this.type = type;
        }

        public int getNumericType() {
            return type;
        }
    }

    /**
     * FULLSCREEN is what a video without a texture asks for. No fullscreen player is bundled, so
     * such a video never becomes playable.
     */
    public enum MEDIA_TYPE {
        ON_TEXTURE_FULLSCREEN,
        FULLSCREEN
    }

    private Activity mActivity = null;
    private MediaPlayer mMediaPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;
    private MEDIA_TYPE mType = MEDIA_TYPE.ON_TEXTURE_FULLSCREEN;
    private MEDIA_STATE mState = MEDIA_STATE.NOT_READY;
    private boolean mLooping = false;
    private boolean mFrameAvailable = false;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public synchronized void init(Activity activity) {
        mActivity = activity;
    }

    /**
     * Makes the surface texture on the GL texture; false when there is no texture. Must run on
     * the GL thread, where the texture lives.
     */
    public synchronized boolean setupSurfaceTexture(int textureId) {
        if (textureId < 0)
            return false;
        if (mSurfaceTexture != null)
            mSurfaceTexture.release();
        mSurfaceTexture = new SurfaceTexture(textureId);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                synchronized (TexturePlayback.this) {
                    mFrameAvailable = true;
                }
            }
        });
        return true;
    }

    /**
     * Prepares the media; once ready it plays at once from seekPosition when
     * playOnTextureImmediately is set.
     */
    public synchronized void load(String mediaId, String mediaUrl, MEDIA_TYPE type, final boolean playOnTextureImmediately, final int seekPosition) {
        unload();
        mType = type;
        if (type != MEDIA_TYPE.ON_TEXTURE_FULLSCREEN || mSurfaceTexture == null)
            return;
        String localPath = MediaElement.getLocalFilePath(mActivity, mediaId);
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(new File(localPath).exists() ? localPath : mediaUrl);
        } catch (Exception e) {
            Log.e("TexturePlayback", "cannot load " + mediaId + ": " + e.getMessage());
            mMediaPlayer.release();
            mMediaPlayer = null;
            mState = MEDIA_STATE.ERROR;
            return;
        }
        Surface surface = new Surface(mSurfaceTexture);
        mMediaPlayer.setSurface(surface);
        surface.release();
        mMediaPlayer.setLooping(mLooping);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (TexturePlayback.this) {
                    if (mp != mMediaPlayer)
                        return;
                    mVideoWidth = mp.getVideoWidth();
                    mVideoHeight = mp.getVideoHeight();
                    mState = MEDIA_STATE.READY;
                    if (playOnTextureImmediately)
                        play(false, seekPosition);
                }
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                synchronized (TexturePlayback.this) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (TexturePlayback.this) {
                    if (mp == mMediaPlayer && !mLooping)
                        mState = MEDIA_STATE.REACHED_END;
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                synchronized (TexturePlayback.this) {
                    if (mp == mMediaPlayer)
                        mState = MEDIA_STATE.ERROR;
                }
                return true;
            }
        });
        mState = MEDIA_STATE.NOT_READY;
        mMediaPlayer.prepareAsync();
    }

    public synchronized void unload() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = MEDIA_STATE.NOT_READY;
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    public synchronized void deinit() {
        unload();
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mActivity = null;
    }

    /**
     * Plays on the texture from seekPosition (a negative one keeps the position). Fullscreen is
     * not available, so it answers false.
     */
    public synchronized boolean play(boolean fullScreen, int seekPosition) {
        if (fullScreen || !isPlayableOnTexture())
            return false;
        if (seekPosition >= 0)
            mMediaPlayer.seekTo(seekPosition);
        mMediaPlayer.start();
        mState = MEDIA_STATE.PLAYING;
        return true;
    }

    public synchronized void pause() {
        if (mState == MEDIA_STATE.PLAYING) {
            mMediaPlayer.pause();
            mState = MEDIA_STATE.PAUSED;
        }
    }

    /**
     * Stops and goes back to the start, keeping the media loaded.
     */
    public synchronized void stop() {
        if (isPlayableOnTexture()) {
            if (mState == MEDIA_STATE.PLAYING)
                mMediaPlayer.pause();
            mMediaPlayer.seekTo(0);
            mState = MEDIA_STATE.STOPPED;
        }
    }

    public synchronized MEDIA_STATE getStatus() {
        return mState;
    }

    /**
     * In milliseconds; -1 when nothing is loaded.
     */
    public synchronized int getCurrentPosition() {
        if (!isPlayableOnTexture())
            return -1;
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * True once the media is prepared for the texture, until it is unloaded or fails.
     */
    public synchronized boolean isPlayableOnTexture() {
        return mMediaPlayer != null && mState != MEDIA_STATE.NOT_READY && mState != MEDIA_STATE.ERROR;
    }

    public boolean isPlayableFullscreen() {
        return false;
    }

    public synchronized boolean isLooping() {
        return mLooping;
    }

    public synchronized void SetLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null)
            mMediaPlayer.setLooping(looping);
    }

    public synchronized boolean ReachedEnd() {
        return mState == MEDIA_STATE.REACHED_END;
    }

    /**
     * Latches the newest video frame into the GL texture. Must run on the GL thread.
     */
    public synchronized void updateVideoData() {
        if (mSurfaceTexture != null && mFrameAvailable) {
            mSurfaceTexture.updateTexImage();
            mFrameAvailable = false;
        }
    }

    public synchronized int getVideoWidth() {
        return mVideoWidth;
    }

    public synchronized int getVideoHeight() {
        return mVideoHeight;
    }
}
