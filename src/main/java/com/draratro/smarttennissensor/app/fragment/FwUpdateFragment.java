/*
 * Copies the bundled firmware image from the app's assets into the app folder when the fragment is
 * created. Once the application hands over the sensor service, it registers two callback stubs,
 * and startFwUpdate passes the copied file's path to that service. Service callbacks become
 * numbered messages on one Handler, which updates the progress bar, percent and kilobyte texts and
 * reports a result code to the FwUpdateListener set by the host. Listeners are registered in
 * onServiceReady and removed in onDestroy before the service reference is dropped.
 */
package com.draratro.smarttennissensor.app.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarttennissensor.R;
import com.draratro.smarttennissensor.app.AriakeApplication;
import com.draratro.smarttennissensor.service.IAriakeService;
import com.draratro.smarttennissensor.service.IFWUpdateListener;
import com.draratro.smarttennissensor.service.SensorInfo;
import com.draratro.smarttennissensor.service.SensorStateListener;
import com.draratro.smarttennissensor.util.AppLogger;
import com.draratro.smarttennissensor.util.AppPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FwUpdateFragment extends Fragment implements AriakeApplication.ServiceListener {

    private TextView messageText;
    private TextView progressText;
    private TextView byteText;
    private ProgressBar progressBar;

    /**
     * Null until onServiceReady supplies it and reset to null in onDestroy. startFwUpdate
     * dereferences it, so call that only after the service is ready.
     */
    private IAriakeService sensorService = null;
    /**
     * Receives firmware-transfer events from the service. Each event is only turned into a Handler
     * message (3 start, 4 progress with current and total, 5 finished, 6 error with its code), so
     * all view changes happen on the handler's thread; onCancelled posts nothing.
     */
    private IFWUpdateListener sensorUpdateCallback = new IFWUpdateListener.Stub() {

        @Override
        public void onCancelled() {
        }

        @Override
        public void onSendFinish() {
            handler.obtainMessage(5).sendToTarget();
        }

        @Override
        public void onSendStart() {
            handler.obtainMessage(3).sendToTarget();
        }

        @Override
        public void onProgress(int param1, int param2) {
            handler.obtainMessage(4, param1, param2).sendToTarget();
        }

        @Override
        public void onError(int event) {
            // The error code rides in arg1, but the handler does not read it and only takes the
            // failure path.
            handler.obtainMessage(6, event, 0).sendToTarget();
            AppLogger.logError("SensorFwUpdate" , "onError err = "+event);
        }
    };

    /**
     * Sensor state events post messages 1 and 2, and the handler's switch has no case for either,
     * so they change nothing on screen; onStatusChanged is ignored entirely.
     */
    private SensorStateListener sensorMonitor = new SensorStateListener.Stub() {

        @Override
        public void onSensorInfoUpdated(SensorInfo info) {
            handler.obtainMessage(2).sendToTarget();
        }

        @Override
        public void onStateChanged(int state) {
            handler.obtainMessage(1).sendToTarget();
        }

        @Override
        public void onStatusChanged(int state) {
        }
      };


    public interface FwUpdateListener {
        // resultは 0:成功 1:キャンセル 2:失敗
        public void onUpdateFinished(int resultCode);
    }

    /**
     * Set by the host through setUpdateListener; while it is null, every result report is skipped.
     */
    private FwUpdateListener updateListener;

    /**
     * Created without an explicit Looper, so it runs on the looper of the thread that constructs
     * the fragment. It maps messages to result codes: 5 reports 0, 6 reports 2, and 7 reports 1
     * after onVerifyStarted. Message 3 only calls the empty onSendStart and 4 updates progress.
     * Returning false tells Handler the callback did not consume the message.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
            case 4:
                updateProgress(message.arg1, message.arg2);
                break;

            case 3:
                onSendStart();
                break;

            case 5:
                showSendFinished();
                if (updateListener != null) {
                    updateListener.onUpdateFinished(0);
                }
                break;

            case 6:
                showSendError();
                if (updateListener != null) {
                    updateListener.onUpdateFinished(2);
                }
                break;

            case 7:
                onVerifyStarted();
                if (updateListener != null) {
                    updateListener.onUpdateFinished(1);
                }
                break;

            default:break;
            }
            return false;
        }
    });


    /**
     * Shows the transfer message, bar, percent and a size line. With max of zero or less only the
     * message and bar visibility change, which also keeps the divisions below from dividing by
     * zero.
     */
    private void updateProgress(int progress, final int max) {

        AppLogger.logError("SensorFwUpdate" , "test updateFWUpdateSendProgress() progress = "+progress+"max = "+max);
        messageText.setText(R.string.fwupdate_send_data_msg);

        progressBar.setVisibility(View.VISIBLE);

        if (max > 0) {
            progressBar.setProgress(progress);
            progressBar.setMax(max);

            // Integer percent, truncated: progress 51200 of max 102400 gives 5120000/102400 = 50,
            // shown as "50%".
            int percent = (progress*100/max);
            progressText.setText(Integer.toString(percent) + "%");

            // Sizes use 1000 bytes per KB with one truncated decimal: max 102400 gives 102 and
            // (400/100)=4, so "102.4KB"; progress 51200 gives "51.2KB", and byteText reads
            // "51.2KB/102.4KB".
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toString(max/1000));
            sb.append(".");
            sb.append(Integer.toString((max%1000)/100));
            sb.append("KB");
            String sizeStr = sb.toString();

            sb = new StringBuilder();
            sb.append(Integer.toString(progress/1000));
            sb.append(".");
            sb.append(Integer.toString((progress%1000)/100));
            sb.append("KB");
            String writtenStr = sb.toString();
            sb = new StringBuilder();
            sb.append(writtenStr);
            sb.append("/");
            sb.append(sizeStr);

            byteText.setText(sb.toString());
        }
    }

    private void onSendStart() {
    }

    private void showSendFinished() {
        messageText.setText(R.string.fwupdate_send_data_fin_msg);
    }

    /**
     * Hides the bar and both counters so a failed transfer leaves only the error message on
     * screen.
     */
    private void showSendError() {
        messageText.setText(R.string.fwupdate_send_data_err_msg);
        progressBar.setVisibility(View.INVISIBLE);
        byteText.setVisibility(View.INVISIBLE);
        progressText.setVisibility(View.INVISIBLE);
    }

    private void onVerifyStarted() {
    }

    /**
     * Looks for the image copied in onCreate. When that copy failed, the file is absent and the
     * message tells the user where to place it. The service receives only the absolute path, and
     * the transfer is then reported through sensorUpdateCallback. A RemoteException is printed and
     * otherwise dropped.
     */
    public void startFwUpdate() {
        try {

            File sdfile = new File(AppPaths.getAppDir(getActivity()),"araks.bin");

            AppLogger.logDebug("SensorFwUpdate",sdfile.getAbsolutePath());
            if (sdfile.exists()) {
                sensorService.sendMessage(sdfile.getAbsolutePath());
            } else {
                messageText.setText(
                        "FWアップデートデータが見つかりません。\n"
                                + sdfile.getPath() +
                                "にファイルを置いてください。");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setUpdateListener(FwUpdateListener listener) {
        updateListener = listener;
    }

    /**
     * Called by AriakeApplication with the bound service, or null. Both listener stubs are
     * registered so progress and state events start arriving; a registration failure is logged and
     * the service reference is still kept.
     */
    @Override
    public void onServiceReady(IAriakeService ariakeService) {
        sensorService = ariakeService;
        if (sensorService != null) {
            try {
                sensorService.addStatusListener(sensorMonitor);
                sensorService.addFwUpdateListener(sensorUpdateCallback);
            } catch (RemoteException exception) {
                AppLogger.logError("SensorFwUpdate","onServiceConnected():Exception occurs in addSensorMonitorListener.");
            }
        } else {
            AppLogger.logError("SensorFwUpdate","onServiceConnected() : mAriakeService is null.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment so the application can deliver the service through
        // onServiceReady.
        AriakeApplication application = (AriakeApplication)getActivity().getApplicationContext();
        application.addServiceListener(this);

        // アセットのアップデートファイルをアプリフォルダにコピーする
        // 既存のファイルは削除してから書き直す
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Posted rather than run inline, so the copy happens after onCreate returns, on
                // the handler's thread. The old file is deleted first so a stale image cannot
                // survive, and the asset is streamed in 1024-byte chunks until read returns -1.
                final String srcPath = "araks.bin";
                File out = new File(AppPaths.getAppDir(getActivity()), srcPath);
                File dir = new File(AppPaths.getAppDir(getActivity()));
                dir.mkdirs();
                if (out.exists()) {
                    out.delete();
                }
                InputStream in = null;
                FileOutputStream outs = null ;
                try {
                    byte[] buff = new byte[1024];
                    int len;

                    in = getActivity().getAssets().open(srcPath);
                    outs = new FileOutputStream(out);
                    while(true) {
                        len = in.read(buff);
                        if(len == -1) break;
                        outs.write(buff, 0, len);
                    }
                }catch(IOException e){
                    e.printStackTrace();
                    // A failed copy deletes the partial output, so startFwUpdate reports a missing
                    // file instead of sending a truncated image.
                    out.delete();
                }finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outs != null) {
                        try {
                            outs.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with a null parent, so the root's layout attributes are not resolved against
        // container.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fwupdate_senddata, null);
        progressBar = (ProgressBar) rootView.findViewById(R.id.sensor_fw_update_progressbar);
        messageText = (TextView)rootView.findViewById(R.id.sensor_fw_update_msg);
        messageText.setText(R.string.fw_update_send_data_start_fw_update );
        progressText = (TextView)rootView.findViewById(R.id.sensor_fw_update_progress_percent);
        byteText = (TextView)rootView.findViewById(R.id.sensor_fw_update_progress_byte);

        return rootView;
    }

    /**
     * Unregisters from the application first, then removes both stubs from the service so it stops
     * calling into this fragment; a RemoteException there is only logged.
     */
    @Override
    public void onDestroy() {
        ((AriakeApplication) getActivity().getApplicationContext()).removeServiceListener(this);
        if (sensorService != null) {
            try {
                sensorService.removeStatusListener(sensorMonitor);
                sensorService.removeFwUpdateListener(sensorUpdateCallback);
            } catch (RemoteException e) {
                AppLogger.logError("SensorFwUpdate", "onDestroy():Exception occurs in removeSensorMonitorListener.");
            }
        }
        // サービスへの参照を先に破棄する
        sensorService = null;
        super.onDestroy();
    }

    /**
     * Both remaining lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
