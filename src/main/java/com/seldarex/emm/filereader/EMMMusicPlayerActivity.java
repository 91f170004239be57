/*
 * Plays one audio file with play/pause, stop and replay buttons and a seek bar. initData creates
 * the MediaPlayer and, unless the sandbox is disabled, copies the file out of the file container
 * to a temporary path on a background thread; messageHandler then sets the data source and
 * prepares the player on the main thread once the file is ready. A timer pushes the playback
 * position into the seek bar, a phone-state listener stops playback when a call rings and restarts
 * from the saved position when the line goes idle, and onDestroy releases the player and deletes
 * the temporary copy.
 */
package com.seldarex.emm.filereader;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.seldarex.emm.baseui.EMMBaseActivity;
import com.seldarex.emm.baseui.util.DialogUtil;
import com.seldarex.emm.baseui.util.StatusBarUtil;
import com.seldarex.emm.sandbox.EMMInternalUtil;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class EMMMusicPlayerActivity extends EMMBaseActivity {
    private String filePath;
    private Button playButton;
    private Button stopButton;
    private Button replayButton;
    /**
     * 播放进度条
     */
    private SeekBar seekBar;
    /**
     * 音频播放器类
     */
    private MediaPlayer mediaPlayer;

    /**
     * 计时器
     */
    private Timer timer;

    /**
     * 计时器定时执行的任务
     */
    private TimerTask progressTask;

    /**
     * 记录来电时的播放位置
     */
    private int savedPosition;

    /**
     * 临时文件路径
     */
    private String localPath;

    /**
     * When true the audio is played from the given path as is, and no temporary copy is made or
     * deleted.
     */
    private boolean disableSandbox;

    /**
     * Kept so onDestroy can unregister the same listener with LISTEN_NONE.
     */
    private PhoneCallListener phoneCallListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emm_activity_music_player);

        StatusBarUtil.setColorNoTranslucent(this, Color.WHITE);
        setTitleLeftEnable(true);
        showBackButton();

        initViews();
        // initData must run before setListeners, which registers the completion listener on the
        // MediaPlayer that initData creates.
        initData();
        setListeners();
        // 设置通话监听器
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
        phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void setListeners() {
        //播放、暂停按钮的事件监听
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the player's actual state, switching the label to the action the next
                // tap will perform.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {//如果正在播放
                        mediaPlayer.pause();//暂停
                        playButton.setText(getString(R.string.emm_filereader_play));
                    } else {//如果没有开始播放
                        mediaPlayer.start();//开始播放
                        playButton.setText(getString(R.string.emm_filereader_pause));
                    }
                }
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//如果正在播放或暂停
                // Stopping is done as pause plus seek to 0 rather than MediaPlayer.stop, so the
                // player stays prepared and play can start it again without another prepare.
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();//暂停
                        mediaPlayer.seekTo(0);//将播放位置设置为0
                        seekBar.setProgress(0);//进度条归零
                        playButton.setText(getString(R.string.emm_filereader_play));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay rebuilds the player from localPath through playFromPosition, starting at
                // 0.
                if (mediaPlayer != null) {//如果正在播放或者暂停状态
                    playFromPosition(0);//重新播放
                }
            }
        });

        // 设置播放完成监听事件，播放完成之后，进度归零，播放位置归零后再次调用开始
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // On completion the track loops: the seek bar resets, the player seeks to 0 and starts
            // again, so the label shows pause.
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 播放完成，重置播放进度
                seekBar.setProgress(0);
                playButton.setText(getString(R.string.emm_filereader_pause));
                // 将播放位置归零
                mp.seekTo(0);
                mediaPlayer.start();
            }
        });

        // 拖动事件
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 当拖动条的滑块位置改变的时候调用
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {

            }

            // Only the released drag position is applied; the seek bar's maximum is the duration
            // in milliseconds, so progress maps directly to a seekTo position, e.g. 30000 seeks to
            // 30 seconds.
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
                mediaPlayer.seekTo(arg0.getProgress());
            }
        });
    }

    /**
     * Everything here, including the progress timer, is skipped when there is no intent, leaving
     * mediaPlayer and localPath null.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            filePath = intent.getStringExtra("path");
            disableSandbox = intent.getBooleanExtra("disable_sandbox", false);
            setTitle(intent.getStringExtra("name"));
            // 获取音频播放器
            mediaPlayer = new MediaPlayer();
            // 本地临时路径
            if (disableSandbox) {
                localPath = filePath;
            } else {
                // Sandboxed files get a temporary copy under files/emmtemp/ followed by the
                // container path, e.g. "docs/a.mp3" becomes "<filesDir>/emmtemp/docs/a.mp3".
                localPath = this.getFilesDir() + "/emmtemp/" + filePath;
            }
            // An existing temporary copy is reused; the copy runs on a background thread behind a
            // progress dialog only when it is missing and the sandbox is on. Either way message 0
            // reaches messageHandler, which prepares the player on the main thread.
            if (!new File(localPath).exists() && !disableSandbox) {
                // 展示正在加载的对话框
                DialogUtil.getInstance().showProgressDialog(EMMMusicPlayerActivity.this);
                // 线程
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // 从文件容器中拷贝出文件，拷贝到应用的私有存储的文件目录
                        EMMInternalUtil.getFileContainer(getApplicationContext())
                                .copyFileOut(filePath, localPath);
                        // 发送消息
                        messageHandler.sendEmptyMessage(0);
                    }
                }.start();
            } else {
                // 发送消息
                messageHandler.sendEmptyMessage(0);
            }
            // 初始化计时器
            timer = new Timer();
            // 初始化定时器的任务
            progressTask =  new TimerTask() {
                // Runs on the timer's thread every 10 ms from the start and only moves the seek
                // bar while the player is playing.
                @Override
                public void run() {
                    // 音频播放器不为空并且是播放状态，设置SeekBar的进度
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        seekBar.setProgress(mediaPlayer.getCurrentPosition());
                    }
                }
            };
            // 将任务加入到计时器中
            timer.schedule(progressTask, 0, 10);
        }
    }

    /**
     * Resets the player and prepares it synchronously from localPath, then sets the seek bar
     * maximum to the duration. Starting and seeking to pos are left to StartOnPreparedListener,
     * which is attached after prepare returns. Any exception is only printed, leaving the player
     * wherever it stopped.
     */
    private void playFromPosition(int pos) {
        try {
            //重置音频播放器
            mediaPlayer.reset();
            //设置数据源，文件路径
            mediaPlayer.setDataSource(localPath);
            //准备
            mediaPlayer.prepare();
            //设置拖动条的最大值
            seekBar.setMax(mediaPlayer.getDuration());
            //准备完成后开始播放，并跳转到指定位置
            mediaPlayer.setOnPreparedListener(new StartOnPreparedListener(pos));
            playButton.setText(this.getString(R.string.stop));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        playButton = (Button) findViewById(R.id.play_btn);
        stopButton = (Button) findViewById(R.id.stop_btn);
        replayButton = (Button) findViewById(R.id.replay_btn);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    /**
     * Tears down in order: unregisters the call listener, cancels the timer and its task so no
     * further updates touch the player, then stops, releases and nulls the player, which also
     * makes a late messageHandler call return early.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (phoneCallListener != null) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        }
        if (timer != null) {
            timer.cancel();
        }
        if (progressTask != null) {
            progressTask.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Deletes only in sandbox mode, because otherwise localPath is the caller's own file.
        if (!disableSandbox) {
            File localFile = new File(localPath);
            if (localFile.exists()) {
                localFile.delete();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    //播放过程中的意外情况，如电话打进来，先结束当前播放，当电话结束，重新从记录的位置播放
    private final class PhoneCallListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                // Restarts only when a position was saved at ring time, e.g. a saved 42000 ms
                // restarts from 42000 and is then cleared so later idle events do nothing; a call
                // that rang at position 0 is not restarted.
                case TelephonyManager.CALL_STATE_IDLE:// 手机空闲
                    // 通话结束后，从记录的位置重新播放
                    if (savedPosition > 0 && localPath != null) {
                        playFromPosition(savedPosition);
                        savedPosition = 0;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:// 电话进来
                    // stop, unlike pause, needs a new prepare before playing again, which is why
                    // the idle case goes through playFromPosition.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        savedPosition = mediaPlayer.getCurrentPosition();// 获取当前播放位置
                        mediaPlayer.stop();// 停止播放
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 开始播放时跳转到指定的播放位置
     */
    private final class StartOnPreparedListener implements MediaPlayer.OnPreparedListener {
        private int startPosition;

        public StartOnPreparedListener(int startPosition) {
            this.startPosition = startPosition;
        }

        /**
         * Starts first, then seeks only for a positive position, so 0 plays from the beginning
         * without a seek.
         */
        @Override
        public void onPrepared(MediaPlayer mp) {
            mediaPlayer.start();
            if (startPosition > 0) {
                mediaPlayer.seekTo(startPosition);
            }
        }
    }

    /**
     * 文件就绪后准备音频播放器
     */
    private Handler messageHandler = new Handler() {
        // Returns early once onDestroy has released the player. Playback does not start here; the
        // user presses play.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mediaPlayer == null) {
                return;
            }
            // On IOException only the dialog is dismissed, so the seek bar maximum is never set.
            try {
                //设置数据源，文件路径
                mediaPlayer.setDataSource(localPath);
                //准备
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                DialogUtil.getInstance().cancelProgressDialog();
                return;
            }
            //设置拖动条的最大值
            seekBar.setMax(mediaPlayer.getDuration());
            // 关闭正在载入的对话框
            DialogUtil.getInstance().cancelProgressDialog();
        }
    };
}
