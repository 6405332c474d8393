/*
 * Plays a bundled video full-screen in a frameless dialog that a back press cannot close. onStart
 * creates the player callbacks and starts playback once per instance. onPause records the position
 * and detaches the callbacks, and onResume reattaches them and resumes from that position. When
 * the video ends, the OK button appears and playback restarts; tapping OK, or any playback error,
 * hides the video and calls the host VideoActivity's onTutorialClosed.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.funeasylearn.base.VideoActivity;
import com.funeasylearn.croatian.R;

import java.io.File;

public class VideoTutorialDialog extends DialogFragment {

    private RelativeLayout layout;
    private VideoView videoView;
    private TextView okButton;

    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;

    private Boolean started = false;
    /**
     * Playback position in milliseconds, kept across pause and recreation.
     */
    private Integer savedPosition = 0;

    private boolean okVisible = false;

    /**
     * The host activity must be a VideoActivity, or the cast throws ClassCastException.
     */
    private void hideVideo() {
        videoView.setVisibility(View.GONE);
        videoView.setBackgroundResource(android.R.color.transparent);
        layout.setBackgroundResource(android.R.color.transparent);

        ((VideoActivity) getActivity()).onTutorialClosed();
    }

    /**
     * The "vtf" tag keeps a second dialog from being added while one exists. An
     * IllegalStateException from show is swallowed, and then no dialog appears.
     */
    public static void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("vtf");

        fragmentTransaction.addToBackStack(null);

        if (prev == null) {
            DialogFragment myDialogFragment = new VideoTutorialDialog();
            try {
                myDialogFragment.show(fragmentTransaction, "vtf");
            } catch (IllegalStateException e) {
            }
        }
    }

    private void bindViews(View rootView) {
        layout = rootView.findViewById(R.id.video_tutorial_main_layout);
        videoView = rootView.findViewById(R.id.tutorial_video_view);
        okButton = rootView.findViewById(R.id.tutorial_video_ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                okButton.setVisibility(View.GONE);
                hideVideo();
            }
        });

        // Restores the OK button after recreation if the video had already finished once.
        if (okVisible) {
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts from savedPosition, which is 0 on a fresh start. Any exception hides the video as if
     * it had been closed.
     */
    private void playVideo() {
        try {
            if (videoView != null) {
                videoView.setVideoURI(getVideoUri());
                videoView.seekTo(savedPosition);
                videoView.start();
            }
        } catch (Exception err) {
            hideVideo();
        }
    }

    private Uri getVideoUri() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // HD needs both dimensions of the current orientation above 1280x720. 1920x1080 picks
        // intro_hd, while 1280x800 or a portrait 1080x1920 picks intro_sd because x is not above
        // 1280.
        boolean hasHD = size.x > 1280 && size.y > 720;

        int videoResId = hasHD ? R.raw.intro_hd : R.raw.intro_sd;

        // Builds an android.resource URI of the form package name, separator, resource id.
        final String VIDEO_RAW_URI = "android.resource://" + getActivity().getPackageName() + File.separator;
        return Uri.parse(VIDEO_RAW_URI + videoResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);

        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("si1", 0);
            okVisible = savedInstanceState.getBoolean("si2", false);
        } else {
            savedPosition = 0;
            okVisible = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.video_tutorial_dialog_layout, container, false);

        // The dialog is not cancelable and the back key is consumed, so only OK or an error hides
        // the video.
        getDialog().setCancelable(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                else
                    return false;
            }
        });

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Stops playback before the view is torn down.
        if (videoView != null) { videoView.stopPlayback(); }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        try {
            if (videoView != null) {
                // The position is saved first so that onResume and onSaveInstanceState can
                // continue from it. The callbacks are removed so none fire while paused, and any
                // error is ignored.
                savedPosition = videoView.getCurrentPosition();
                videoView.setOnPreparedListener(null);
                videoView.setOnErrorListener(null);
                videoView.setOnCompletionListener(null);

                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            }
        } catch (Exception err) { }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (videoView != null) {
                videoView.setOnPreparedListener(preparedListener);
                videoView.setOnErrorListener(errorListener);
                videoView.setOnCompletionListener(completionListener);

                // Resumes only if the video had advanced. On a first start, onStart has already
                // begun playback from 0.
                if (savedPosition > 0) {
                    videoView.seekTo(savedPosition);
                    videoView.start();
                }
            }
        } catch (Exception err) { }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("si1", savedPosition);
        outState.putBoolean("si2", okVisible);
    }

    @Override
    public void onStart() {
        super.onStart();

        // started is a field of the instance, so the callbacks are built and playback started only
        // once. A recreated dialog starts again from the restored savedPosition.
        if (!started) {
            preparedListener = new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // After preparation, waits 322 ms (100 * 3 + 22) before clearing the video
                    // background. It does this only if the activity is still alive and the view
                    // exists.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null && !getActivity().isFinishing() && videoView != null) {
                                videoView.setBackgroundResource(android.R.color.transparent);
                            }
                        }
                    }, 100 * 3 + 22);
                }
            };

            errorListener = new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    hideVideo();
                    // Handled: false would make the player report completion, which shows OK
                    // and starts the hidden video again.
                    return true;
                }
            };

            completionListener = new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, shows OK, records that for state saving, and starts the video
                    // again, so it keeps replaying until OK is tapped.
                    if (okButton!=null && videoView!=null) {
                        okButton.setVisibility(View.VISIBLE);
                        okVisible = true;
                        videoView.start();
                    }
                }
            };

            playVideo();

            started = true;
        }
    }
}
