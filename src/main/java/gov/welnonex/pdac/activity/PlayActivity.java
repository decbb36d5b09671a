/*
 * Plays a local video file, whose path comes from the "mp4_path" intent extra, on a SurfaceView
 * controlled by play, pause, restart and stop buttons. One MediaPlayer is created in onCreate and
 * shared by play(), the button listener and onDestroy. play() resets the player and loads the file
 * again each time, so every start begins at the beginning. Playback starts on its own the first
 * time the window focus changes, which isLoad guards, and onDestroy stops and releases the player.
 */
package gov.welnonex.pdac.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import gov.welnonex.pdac.ActivityUtils;
import gov.welnonex.pdac.R;
import gov.welnonex.pdac.base.BasisRoboActivity;

import java.io.File;
import java.io.IOException;

public class PlayActivity extends BasisRoboActivity
{
    /*
     * MediaPlayer(播放器) SurfaceView(用于呈现视频内容的视图，可通过SurfaceHolder控制SurfaceView上的画布Surface) SurfaceHolder(SurfaceView的控制者)
     */
    private final String                  TAG = "PlayActivity";
    /**
     * Set to null after release in onDestroy.
     */
    private MediaPlayer                   mediaPlayer;
    private SurfaceView                   surfaceView;
    private File                          videoFile;
    /**
     * Assumed video size, used only to compute the surface height for a 4:3 picture.
     */
    private int                           mp4Width     = 640, mp4Height = 480;                           // mp4 文件的高度和宽度

    private DisplayMetrics                metric       = null;
    /**
     * Becomes true after the first focus change, so auto-play is attempted only once.
     */
    private boolean                       isLoad       = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.play);

        // One listener serves all four buttons and tells them apart by view id.
        ButtonClickListen listen = new ButtonClickListen(); // 创建监听对象

        mediaPlayer = new MediaPlayer();
        surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);

        surfaceView.getHolder().setFixedSize(176, 144); // 设置分辩率
        // Push-buffer type, which older Android releases need before MediaPlayer can draw into the
        // surface.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        ImageButton playButton  = (ImageButton) this.findViewById(R.id.playbutton);
        ImageButton pauseButton = (ImageButton) this.findViewById(R.id.pausebutton);
        ImageButton resetButton = (ImageButton) this.findViewById(R.id.resetbutton);
        ImageButton stopButton  = (ImageButton) this.findViewById(R.id.stopbutton);

        playButton.setOnClickListener(listen);
        pauseButton.setOnClickListener(listen);
        resetButton.setOnClickListener(listen);
        stopButton.setOnClickListener(listen);

        //取得mp4的的存放路徑
        String mp4_path = getIntent().getStringExtra("mp4_path");

        // If the extra is absent the path is null and the File constructor throws
        // NullPointerException.
        videoFile = new File( mp4_path );

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Float division keeps 480/640 from truncating to 0; on a 1080-pixel-wide screen the
        // height becomes 810.
        int newHeight = (int) ((float) mp4Height / mp4Width * metrics.widthPixels);
        surfaceView.getLayoutParams().height = newHeight;

        String language = ActivityUtils.getLanguage(PlayActivity.this);

        if( language.equals("zh_TW") )
            ActivityUtils.setTitle(this, R.drawable.c_img_title_promotion_video_2x);
        else
            ActivityUtils.setTitle(this, R.drawable.p_img_title_promotion_video_2x);

        //退回
        ActivityUtils.onBarBack(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // This callback runs on every gain and loss of focus, so the flag stops later calls from
        // restarting playback.
        if( isLoad==false )
        {
            //自動播放
            try
            {
                if (videoFile.exists())
                {
                    play();
                }
                else
                {
                    Toast.makeText(this, "文件不存在", Toast.LENGTH_LONG).show();
                    // Marks loading done so the missing file is reported only once.
                    isLoad = true;
                    return;
                }
            }
            catch (Exception e)
            {
                // An error from play() is only printed, and isLoad is still set below, so
                // auto-play is not retried.
                e.printStackTrace();
            }

            isLoad = true;
        }
    }

    private void play() throws IOException
    {
        // Returns the player to the idle state so setDataSource can be called again on replays.
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The display must be attached before prepare so video frames reach the surface.
        mediaPlayer.setDisplay(surfaceView.getHolder());
        mediaPlayer.setDataSource(videoFile.getAbsolutePath());
        // prepare() is synchronous and blocks the UI thread until the file is ready.
        mediaPlayer.prepare(); // 准备

        mediaPlayer.start(); // 开始播放视频
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mediaPlayer != null)
        {
            // stop() is called only while playing; the player is released in every case.
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();// 停止播放视频

            mediaPlayer.release(); // 释放播放器
            mediaPlayer = null;
        }
    }

    // 设置 播放 暂停,重播监听
    private final class ButtonClickListen implements android.view.View.OnClickListener
    {
        /**
         * True only after this button paused playback; it separates a paused player from a stopped
         * or finished one, since isPlaying is false for all three.
         */
        private boolean pause;

        public void onClick(View v)
        {
            try
            {
                switch (v.getId())
                {
                    case R.id.pausebutton:
                        // Toggles: pauses a playing video, or resumes one this button paused.
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.pause();
                            pause = true;
                        }
                        else if (pause)
                        {
                            mediaPlayer.start();
                            pause = false;
                        }
                        break;
                    case R.id.resetbutton:
                        // While playing it seeks to the start; otherwise it reloads the file
                        // through play().
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.seekTo(0);
                        }
                        else
                        {
                            if (videoFile.exists())
                            {
                                play();
                            }
                            else
                            {
                                Toast.makeText(PlayActivity.this, "文件不存在", Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        break;
                    case R.id.playbutton:
                        // Always restarts from the beginning, even while a video is already
                        // playing.
                        if (videoFile.exists())
                        {
                            play();
                        }
                        else
                        {
                            Toast.makeText(PlayActivity.this, "文件不存在", Toast.LENGTH_LONG).show();
                            break;
                        }
                        break;
                    case R.id.stopbutton:
                        // A stopped player cannot start again until play() resets and prepares it,
                        // so after stop the pause button does nothing.
                        if (mediaPlayer.isPlaying() || pause)
                        {
                            mediaPlayer.stop();
                            pause = false;
                        }
                        break;
                }
            }
            catch (Exception e)
            {
                // Failures from any button are only logged under TAG; the user sees nothing.
                Log.i(TAG, e.toString());
            }
        }
    }
}
