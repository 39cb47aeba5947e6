/*
 * Checks network state and storage permissions, makes sure a ROM archive and its game folder exist
 * under external storage, downloads the archive through the shared download factory when either is
 * missing, and then launches the emulator activity. Control starts when the connectivity receiver
 * registered in onStart calls onNetChange, which stores the network code and runs GotoDownLoad.
 * That path either asks for permissions or goes to DownLoad, which picks between StartGame and
 * download. The download listener drives the progress bar and status text and calls StartGame on
 * finish. DownLoad fills filedir, GamePath and JsonString, which download and StartGame read
 * later.
 */
package com.calrarex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calrarex.Util.CommonDownloadFactory;
import com.calrarex.Util.CommonDownloadTask;
import com.calrarex.Util.NetBroadcastReceiver;
import com.calrarex.Util.NetEvent;
import com.calrarex.arc.EmuActivity;
import com.calrarex.view.FlikerProgressBar;
import com.wufun.gba_hywzlhzj_net.R;

import java.io.File;
import java.io.FileOutputStream;

public class DownLoadActivity extends Activity implements NetEvent {


    /**
     * Set only in GotoDownLoad, false for code -1 and true for 0 or 1; download checks it before
     * queueing a task.
     */
    Boolean isConnected = false;

    CommonDownloadFactory factory;
    CommonDownloadTask CdTask;
    /**
     * Kept so the previous listener can be removed from the factory before a new one is added, and
     * again in onDestroy, because the factory is a static singleton that outlives this activity.
     */
    CommonDownloadFactory.DownloadListener listener;
    FlikerProgressBar progressBar;
    String url = "http://downloads.example/appsite/simulator/gba/FireEmblemU_1.0_1.1.1_1.zip";
    String filedir;
    String path;
    File tmpfile;
    FileOutputStream fileOutputStream;
    int percent;


    String GamePath;
    /**
     * Built by DownLoad and passed to the emulator as the jsonData extra; its romPath value is the
     * same string as GamePath.
     */
    String JsonString;    /**
     * 申请的权限
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private NetBroadcastReceiver netBroadcastReceiver;
    /**
     * Last code passed to onNetChange. GotoDownLoad treats -1 as no connection and 0 or 1 as
     * connected; any other value does nothing.
     */
    private  int netMobile;
    TextView tv_decompression;
    File file ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView adds content, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.bar2);
        tv_decompression = findViewById(R.id.tv_decompression);



    }
    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps the receiver from being registered twice when onStart runs again.
        // It is unregistered only in onDestroy, so network changes still reach this activity while
        // it is stopped.
        if (netBroadcastReceiver == null){
            netBroadcastReceiver = new NetBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(netBroadcastReceiver,filter);
            // The receiver reports changes through onNetChange, which is the only caller of
            // GotoDownLoad here.
            netBroadcastReceiver.setNetEvent(this);
        }
    }

    /**
     * 根据网络状态开始下载
     */
    private void GotoDownLoad() {
        // Case -1 still calls DownLoad with isConnected false. If the archive and game folder
        // already exist, the game starts without a network. Otherwise download only shows the
        // retry text, and the next network change tries again.
        switch (netMobile) {
            case -1:
                    isConnected = false;
                    tv_decompression.setVisibility(View.VISIBLE);
                    tv_decompression.setText("No Internet connectivity.Retying...");
                    DownLoad();
                break;
            case 0:
            case 1:
                isConnected = true;
                //低于版本6.0 跳过
                if (Build.VERSION.SDK_INT < 23) {
                    DownLoad();
                    return;
                }
                // When a permission is missing, the flow pauses here. onRequestPermissionsResult
                // resumes it by calling DownLoad or by showing a rationale dialog.
                if (!checkPermissions(permissions)) {
                    ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                } else {
                    DownLoad();
                }
        }
    }

    /**
     * 下载前获取必要参数
     */
    private void DownLoad() {
        // filedir ends with a slash and is the folder the task writes into. mkdir below creates
        // only that last level, under the storage root.
        filedir = Environment.getExternalStorageDirectory() + "/PaPaGame/";
        tmpfile = new File(Environment.getExternalStorageDirectory(), "/PaPaGame");
        if (!tmpfile.exists()) {
            tmpfile.mkdir();
        }

        // GamePath names a file inside the extracted folder and reaches the emulator twice, as the
        // romPath extra and inside JsonString.
        GamePath = Environment.getExternalStorageDirectory() + "/PaPaGame/FireEmblemU/FireEmblemU";
        JsonString = "{\"romPath\":\"" + GamePath + "\",\"startMode\":0,\"userID\":\"2000\",\"gameID\":\"509474702\",\"version\":\"2\",\"roomID\":\"10000\",\"serverIP\":\"203.0.113.10\",\"serverPort\":\"5369\",\"porder\":0}";
        file = new File(Environment.getExternalStorageDirectory(), "/PaPaGame/FireEmblemU.zip");
        // The game starts only when both the archive and the extracted folder exist; if either is
        // missing, the archive is downloaded again.
        if (file.exists()) {
            File gamefile = new File(Environment.getExternalStorageDirectory() + "/PaPaGame/FireEmblemU");
            if (gamefile.exists()) {
                StartGame();
            } else {
                download();
            }
        } else {
            download();
        }
    }


    /**
     * 下載ＲＯＭ
     */

    public void download() {
        // Nothing is queued while the last network code was -1. A later onNetChange has to call
        // back in.
        if(!isConnected){
            tv_decompression.setText("No Internet connectivity.Retying...");
        }else {
            tv_decompression.setText("Searching ROM from internet...");
            long size = 11431788;

            try {
                factory = CommonDownloadFactory.get();
                // The factory keys tasks by URL, so while a task for this URL is still in its map,
                // addTask drops this one and sends no new start message.
                CdTask = new CommonDownloadTask(url, "FireEmblemU.zip", filedir, size);
                factory.addTask(CdTask);
                // Removing the old listener first stops repeated network changes from stacking
                // listeners that would each call StartGame. The listener is added after addTask,
                // but the start message goes through a Handler, so it is handled later on the
                // Handler's thread, after setListener has run.
                factory.removeListener(listener);
                listener = new CommonDownloadFactory.DownloadListener() {
                    @Override
                    public void onStart(String url) {
                        progressBar.setVisibility(View.VISIBLE);
                        tv_decompression.setVisibility(View.VISIBLE);
                        tv_decompression.setText("Downloading...");


                    }

                    @Override
                    public void onWait(String url) {

                    }

                    @Override
                    public void onProgress(String url, int progress, String speed) {

                        tv_decompression.setVisibility(View.VISIBLE);
                        // progress is the third field of the factory's progress message, parsed as
                        // an int; the speed text is not shown.
                        progressBar.setProgress(progress);

                    }

                    @Override
                    public void onFinish(String url) {
                        // After a finish, the factory also drops this listener and the task entry.
                        StartGame();

                    }

                    @Override
                    public void onError(String url) {
                        // On error, the factory drops both the task and this listener, so a retry
                        // needs a fresh call to download, which the next network change provides.
                        tv_decompression.setText("No Internet connectivity.Retying...");


                    }

                    @Override
                    public void onStop(String url) {

                    }


                };
                factory.setListener(listener);

            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * 启动游戏
     */
    private void StartGame() {
        // runOnUiThread lets this be called from any thread; on the main thread it runs the block
        // at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                tv_decompression.setVisibility(View.GONE);
                Intent intent = new Intent(DownLoadActivity.this, EmuActivity.class);
                intent.putExtra("romPath", GamePath);
                intent.putExtra("jsonData", JsonString);
                startActivity(intent);
                // finish removes this screen from the back stack, so leaving the emulator does not
                // return here.
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the single registration in onStart.
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
        }
        if (factory != null) {
            // Detaching the listener stops the singleton from calling back into a destroyed
            // activity; it does not cancel the queued task.
            factory.removeListener(listener);
        }
    }

    /**
     * One request code for every permission request in this class; onRequestPermissionsResult does
     * not check it.
     */
    final static int REQUEST_PERMISSIONS = 0;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissions here is the set just requested, which may be a single permission from a
        // rationale dialog. Each one is rechecked against the current grant state, and
        // grantResults is not read.
        if (checkPermissions(permissions)) {
            DownLoad();
        } else {
            showReasonAndRequestAgainIfCouldbe();
        }
    }
    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    private boolean checkPermissions(String[] permissions) {
        for (String perm : permissions) {
            if (ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * Shows at most one dialog, because the branches are tried in order and the first whose
     * condition holds wins. Rationale branches request one permission again, which leads back to
     * onRequestPermissionsResult. The branches for a denied permission with no rationale send the
     * user to settings and have no Refuse button.
     */
    private void showReasonAndRequestAgainIfCouldbe() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)) {
            //之前请求过该权限，但用户拒绝，在此可提醒用户需要次权限的原因，在此采用AlertDialog
            new AlertDialog.Builder(this)
                    .setTitle("Need Permissions")
                    .setMessage("This function requires you to grant permissions")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(DownLoadActivity.this, new String[]{Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS}, REQUEST_PERMISSIONS);
                        }
                    })
                    .setNegativeButton("Refuse", null)
                    .create().show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //之前请求过该权限，但用户拒绝，在此可提醒用户需要次权限的原因，在此采用AlertDialog
            new AlertDialog.Builder(this)
                    .setTitle("Need Permissions")
                    .setMessage("This function requires you to grant permissions")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(DownLoadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
                        }
                    })
                    .setNegativeButton("Refuse", null)
                    .create().show();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //拒绝并不再提示，此时需要提醒用户到设置页面手动开启
            new AlertDialog.Builder(this)
                    .setTitle("Need Permissions")
                    .setMessage("This function requires you to grant permissions")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens this app's details page in system settings, since the system
                            // will not show the permission prompt in this case.
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .create().show();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //之前请求过该权限，但用户拒绝，在此可提醒用户需要次权限的原因，在此采用AlertDialog
            new AlertDialog.Builder(this)
                    .setTitle("Need Permissions")
                    .setMessage("This function requires you to grant permissions")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(DownLoadActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
                        }
                    })
                    .setNegativeButton("Refuse", null)
                    .create().show();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            //拒绝并不再提示，此时需要提醒用户到设置页面手动开启
            new AlertDialog.Builder(this)
                    .setTitle("Need Permissions")
                    .setMessage("This function requires you to grant permissions")
                    .setPositiveButton("Agree", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Uri packageURI = Uri.parse("package:" + getPackageName());
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(intent);
                        }
                    })
                    .create().show();
        }
    }
    @Override
    public void onNetChange(int netMobile) {
        // The code is stored first because GotoDownLoad reads the field. Each change reruns the
        // whole check and may queue a download or start the game again.
        this.netMobile = netMobile;
        GotoDownLoad();
    }
}
