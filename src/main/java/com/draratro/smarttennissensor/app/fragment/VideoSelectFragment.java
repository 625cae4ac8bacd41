/*
 * Abstract base for screens that list videos to play back. The create factory picks the internal
 * or external subclass and puts the source flag and a mode into the arguments. The mode's high
 * nibble chooses what a click opens: 0x10 compares the chosen video against a main video from the
 * intent, and 0 plays it alone. Its low nibble sets the span count passed to the adapter.
 * Subclasses refill the shared videos list in loadVideos on every resume, doing work on a
 * background HandlerThread and sending UI updates through uiHandler. An active flag blocks further
 * clicks from the first click until the next resume or the dismissal of a dialog.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.PlayBackActivity;
import com.draratro.smarttennissensor.app.PlayBackCompareActivity;
import com.draratro.smarttennissensor.app.dialog.BaseDialogFragment;
import com.draratro.smarttennissensor.app.dialog.DialogBuilder;
import com.draratro.smarttennissensor.data.IVideoEvent;
import com.draratro.smarttennissensor.data.TimelineItem;
import com.draratro.smarttennissensor.server.ServerAccessManager;
import com.draratro.smarttennissensor.util.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides its own hooks, the class serves as the adapter's listener and as the callback for the
 * dialogs it shows.
 */
public abstract class VideoSelectFragment extends Fragment
        implements VideoSelectorAdapter.VideoSelectorListener, BaseDialogFragment.DialogCallback {
    private static final String LOG_TAG = "VideoSelectFragment";
    /**
     * The class name prefix keeps these argument keys from clashing with other keys in the same
     * bundle.
     */
    private static final String BUNDLE_KEY_MODE = VideoSelectFragment.class.getName() + "_BUNDLE_KEY_MODE";
    private static final String BUNDLE_KEY_IS_INTERNAL = VideoSelectFragment.class.getName() + "_BUNDLE_KEY_IS_INTERNAL";

    public enum SourceType {
        Internal,
        External
    }

    protected Handler uiHandler = null;
    protected Handler backgroundHandler = null;

    private RecyclerView recyclerView;
    protected List<TimelineItem> videos;
    private VideoSelectorAdapter adapter;
    private View emptyView;
    private HandlerThread backgroundThread;

    protected int mode;
    protected int spanCount;
    protected IVideoEvent mainVideo = null;
    protected long selectedImpactTime;
    /**
     * Starts true. It is cleared by a click or by onPause, and set again by onResume or by any
     * dialog result below.
     */
    private boolean active = true;

    @Override
    public void onPositiveClick(int requestCode) {
        setActive(true);
    }

    @Override
    public void onNegativeClick(int requestCode) {
        setActive(true);
    }

    @Override
    public void onCancelled(int requestCode) {
        setActive(true);
    }

    /**
     * The mode is stored untouched; onCreate splits it into a span count and a playback target.
     */
    public static VideoSelectFragment create(SourceType type, int mode) {
        VideoSelectFragment fragment;
        boolean bIsInternal = type == SourceType.Internal;
        if (bIsInternal) {
            fragment = new InternalVideoListFragment();
        } else {
            fragment = new ExternalVideoSelectFragment();
        }
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_INTERNAL, bIsInternal);
        args.putInt(BUNDLE_KEY_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void onVideoClick(IVideoEvent event) {
        // Setting the flag before any work means a second tap that arrives before the new activity
        // covers this one is ignored.
        if (!isActive()) return;
        setActive(false);
        String path = event.getPath();
        File file = new File(path);
        if (file.exists()) {
            // For example, mode 0x11 masks to 0x10 and opens the comparison screen with the main
            // video, the selected impact time and this video. Mode 0x01 masks to 0 and plays this
            // video alone.
            switch (mode & 0b11110000) {
                case 0b0001_0000:
                    ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadCurrentPrevious("VideoComparison", "MovieChoice");
                    Intent intent = new Intent(getActivity(), PlayBackCompareActivity.class);
                    intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.main_video", mainVideo);
                    intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.selectedImpactTime", selectedImpactTime);
                    intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.sub_video", event);
                    startActivity(intent);
                    break;
                case 0:
                    intent = new Intent(getActivity(), PlayBackActivity.class);
                    intent.putExtra("video", event);
                    // FLAG_ACTIVITY_NEW_TASK starts single playback in a new task rather than on
                    // this activity's stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
            }
        } else {
            // The dialog is built with this fragment as the callback, so closing it restores the
            // active flag through the handlers above.
            BaseDialogFragment dialog = new DialogBuilder(this, 0)
                    .setMessageRes(R.string.playback_file_not_found_message)
                    .setPositiveButtonRes(R.string.common_ok)
                    .buildDialogFragment();
            dialog.show(getFragmentManager(), dialog.getDialogTag());
        }
    }

    @Override
    public void onFileClick(String path) {
        if (!isActive()) return;
        setActive(false);

        try {
            // Building the event from a raw path is the step whose IllegalArgumentException is
            // caught below. That exception ends in the cannot-play dialog instead of launching
            // playback.
            IVideoEvent event = new IVideoEvent(path);
            switch (mode & 0b11110000) {
                case 0b0001_0000: {
                    ServerAccessManager.getInstance(getActivity().getApplicationContext()).uploadCurrentPrevious("VideoComparison", "MovieChoice");
                    Intent intent = new Intent(getActivity(), PlayBackCompareActivity.class);
                    intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.main_video", mainVideo);
                    intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.selectedImpactTime", selectedImpactTime);
                    intent.putExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.sub_video", event);
                    startActivity(intent);
                    break;
                }
                case 0: {
                    Intent intent = new Intent(getActivity(), PlayBackActivity.class);
                    intent.putExtra("video", event);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
            }
        } catch(IllegalArgumentException e) {
            AppLogger.logError(LOG_TAG, "invalid video:" + path);
            BaseDialogFragment dialog = new DialogBuilder(this, 0)
                    .setMessageRes(R.string.video_comparison_cannot_play)
                    .setPositiveButtonRes(R.string.common_ok)
                    .buildDialogFragment();
            dialog.show(getFragmentManager(), dialog.getDialogTag());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();
        mainVideo = intent.getParcelableExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.main_video");
        // Without an argument the mode defaults to 16 (0b0001_0000): compare mode with action 0,
        // which gives three columns.
        mode = getArguments().getInt(BUNDLE_KEY_MODE, 16);
        // The low nibble selects the column count. Action 1 gives 2 columns, and every other value
        // gives 3.
        int action = mode & 0b1111;
        switch (action) {
            case 1:
                spanCount = 2;
                break;
            case 0:
            default:
                spanCount = 3;
                break;
        }

        int main = mode & 0b11110000;
        switch (main) {
            case 0b0001_0000:
                // Compare mode cannot work without a main video from the launching intent, so the
                // activity is finished.
                if (mainVideo == null) {
                    AppLogger.logError(LOG_TAG, "invalid params. VideoEvent.");
                    getActivity().finish();
                }
                break;
        }
        // Defaults to 0 when the launching intent did not supply an impact time.
        selectedImpactTime = intent.getLongExtra("com.draratro.smarttennissensor.app.PlayBackCompareActivity.selectedImpactTime", 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playback_video_select, null);
        emptyView = view.findViewById(R.id.playback_video_select_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.video_select_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // A fresh list on each view creation. The adapter holds this same list, and subclasses
        // fill it before posting message 0 to refresh the view.
        videos = new ArrayList<TimelineItem>();
        boolean isInternal = getArguments().getBoolean(BUNDLE_KEY_IS_INTERNAL);
        adapter = new VideoSelectorAdapter(getActivity().getApplicationContext(), videos, this, isInternal, spanCount);
        recyclerView.setAdapter(adapter);

        // Created on the main thread in onCreateView, so the handler runs on the main looper.
        // Message codes: 0 refreshes the whole list; 1 swaps the list for the empty view with the
        // string resource id in obj; 2 refreshes the single item at arg1.
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        // obj must be a boxed Integer string resource id, or this cast throws.
                        int res = (int) msg.obj;
                        TextView textView = (TextView) emptyView.findViewById(R.id.empty_view_title);
                        textView.setText(res);
                        break;
                    case 2:
                        int position = msg.arg1;
                        adapter.notifyItemChanged(position);
                        break;
                }
                return false;
            }
        });

        // One background thread is started per created view and quit in onDestroyView, so each
        // view gets its own thread.
        backgroundThread = new HandlerThread("VideoSelectFragment_BG");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // quit drops any tasks still queued on the background looper.
        backgroundThread.quit();
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
        // Passing null removes every pending message and runnable, so no queued UI update or load
        // runs while the fragment is paused.
        uiHandler.removeCallbacksAndMessages(null);
        backgroundHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Videos are reloaded on every resume, so files changed while the screen was hidden show
        // up. Clicks are re-enabled only afterwards.
        loadVideos();
        AppLogger.logDebug(LOG_TAG, "[onResume] called.");
        setActive(true);
    }

    public abstract SourceType getSourceType();

    public abstract String getScreenName();

    @Override
    public void postToUi(Runnable r) {
        // The adapter uses these three methods to run work on the main thread, queue background
        // work, and cancel a queued task that has not started.
        uiHandler.post(r);
    }

    @Override
    public void scheduleTask(Runnable r) {
        backgroundHandler.post(r);
    }

    @Override
    public void cancelTask(Runnable r) {
        backgroundHandler.removeCallbacks(r);
    }

    protected abstract void loadVideos();
}
