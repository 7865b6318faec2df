/*
 * A menu screen that routes taps to login, feedback, region switch, about-us, logout and exit, and
 * runs an in-app update. The update flow is a chain. onUpdate asks the server whether a newer
 * version exists, stores the returned URL in downloadUrl and shows a confirm dialog. Its positive
 * button calls download, which saves the package to a private file while a progress dialog tracks
 * the percent. On success installApk checks that the package has this app's name and signing
 * certificates, loosens file modes and hands the file to the system installer.
 */
package com.norrofen.job.ui.activity.etc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends TemplateActivity {

    /**
     * Ids for showDialog, routed in onCreateDialog; distinct values so the two dialogs are created
     * and cached separately.
     */
    public static final int DIALOG_CHECK_UPDATE = 2;
    public static final int DIALOG_CONFIRM_UPDATE = 3;

    /**
     * Download address from the last successful update check; read when the confirm button is
     * pressed and again on a download retry.
     */
    private String downloadUrl = null;

    private ProgressDialog progressDialog;
    /**
     * Kept so the progress dialog's cancel button and cancel listener can stop the running
     * download.
     */
    private AsyncTask<String, Integer, Boolean> downloadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupInitViews();
        // With extra "update" set to true the check starts at once, without a tap on the update
        // entry.
        boolean checkUpdate = getIntent().getBooleanExtra("update", false);
        if (checkUpdate) {
            onUpdate();
        }
    }

    private void setupInitViews() {
        setContentView(R.layout.activity_more);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only at creation, so coming back from the login or logout
        // screen shows the entry that matches the new state.
        if (AccountManager.getInstance().isLoggedIn()) {
            findViewById(R.id.logout).setVisibility(View.VISIBLE);
            findViewById(R.id.login).setVisibility(View.GONE);
        } else {
            findViewById(R.id.logout).setVisibility(View.GONE);
            findViewById(R.id.login).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupLabel() {
        label.setText("更多");
        labelIcon.setImageResource(R.drawable.icon_more);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.login:
            // Request code REQUEST_LOGIN must match the check in onActivityResult.
            ActionHelper.startLoginActivity(this, true, GlobalConstant.REQUEST_LOGIN);
            break;
        case R.id.feedback:
            ActionHelper.startFeedbackActivity(this);
            break;
        case R.id.switchRegion:
            ActionHelper.startSwitchRegionActivity(this);
            break;
        case R.id.aboutUs:
            ActionHelper.startAboutUsActivity(this);
            break;
        case R.id.update:
            onUpdate();
            break;
        case R.id.logout:
            ActionHelper.startLogoutActivity(this);
            break;
        case R.id.exit:
            AccountManager.getInstance().setLoggedAccount(null);
            exit();
            break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login result whose extra "logged" is true opens the recommend screen;
        // a cancelled login or a missing intent does nothing.
        if (requestCode == GlobalConstant.REQUEST_LOGIN && resultCode == RESULT_OK) {
            if (data != null) {
                boolean logged = data.getBooleanExtra("logged", false);

                if (logged) {
                    ActionHelper.startRecommendActivity(this);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DIALOG_CHECK_UPDATE:
            ProgressDialog pd = new ProgressDialog(this);
            dlg = pd;
            pd.setMessage("正在检查软件版本...");
            pd.setIndeterminate(true);
            break;

        // Dialogs shown through showDialog are created once and reused, so the positive button
        // reads the downloadUrl field at click time; a later check with a new URL is still
        // honoured.
        case DIALOG_CONFIRM_UPDATE:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("有更新版本，是否现在更新?");
            builder.setTitle("提示");
            builder.setPositiveButton("更新",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            download(downloadUrl);
                        }
                    });
            builder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            dialog.dismiss();
                        }
                    });
            dlg = builder.create();
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    private void onUpdate() {
        new AsyncTask<Void, Void, RequestResult>() {

            protected void onPreExecute() {
                // Check dialog, dismissed in onPostExecute before either branch runs.
                showDialog(DIALOG_CHECK_UPDATE);
            }

            @Override
            protected RequestResult doInBackground(Void... params) {
                JSONObject data = new JSONObject();
                try {
                    // If the version cannot be added, the error is only logged and the request
                    // goes out with an empty parameter object.
                    data.put("version",
                            Util.System.getAppVersionCode(MoreActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return NetHelper.get(GlobalConstant.CHECK_UPDATE_URL, data);
            }

            protected void onPostExecute(RequestResult result) {
                dismissDlg(DIALOG_CHECK_UPDATE);
                if (!result.hasError(MoreActivity.this)) {
                    // A non-empty "result" string is the package URL and means an update exists;
                    // an empty or missing one ends the check silently, with no dialog.
                    String url = result.data.optString("result");
                    if (!TextUtils.isEmpty(url)) {
                        downloadUrl = url;
                        showDialog(DIALOG_CONFIRM_UPDATE);
                    }
                } else {
                    processError(result);
                }
            }
        }.execute();
    }

    private void showDownloadDialog() {
        // A new dialog is built for each download, and the field points to the latest one, which
        // updateProgress and closeProgressDialog use.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("下载进度");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A max of 100 matches the percent values that doInBackground publishes.
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);

        progressDialog.setButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (downloadTask != null && !downloadTask.isCancelled()) {
                    // cancel(true) also interrupts the worker thread, and a cancelled task gets no
                    // onPostExecute, so neither the install nor the retry prompt follows.
                    downloadTask.cancel(true);
                }

                dialog.dismiss();
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

                // Same stop as the button, for when the dialog is cancelled another way, such as
                // with the back key that setCancelable(true) allows.
                if (downloadTask != null && !downloadTask.isCancelled()) {
                    downloadTask.cancel(true);
                }

                dialog.dismiss();
            }
        });

        progressDialog.show();
    }

    private void updateProgress(int progress) {
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    private void closeProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void download(String url) {

        // Assigned before execute so the dialog listeners set up in onPreExecute can reach this
        // task.
        downloadTask = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                showDownloadDialog();
            }

            @Override
            protected Boolean doInBackground(String... params) {
                String apkUrl = params[0];

                FileOutputStream fos = null;
                InputStream is = null;

                try {
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection)url
                            .openConnection();
                    conn.connect();

                    int length = conn.getContentLength();

                    is = conn.getInputStream();
                    // Written to the app's private files directory under a fixed name, replacing
                    // any earlier download; installApk reads the same name back.
                    fos = openFileOutput("norrofen.apk", Context.MODE_PRIVATE);

                    int count = 0;
                    byte[] buf = new byte[1024];
                    int numread = 0;

                    // A length of -1 (none sent) reads on to the end of the stream.
                    while (count < length || length < 0) {
                        numread = is.read(buf);
                        // With no declared length, the end of the stream (-1) publishes 100 and
                        // stops before the count or the write.
                        if (numread < 0 && length < 0) {
                            publishProgress(100);
                            break;
                        }

                        count += numread;
                        // Percent of the declared length so far: 1024 of 4096 bytes gives 25. The
                        // float division keeps it from rounding down to 0 before the multiply.
                        int progress = (int)((float)count / length * 100);

                        publishProgress(progress);

                        fos.write(buf, 0, numread);

                        if (numread <= 0) {
                            publishProgress(100);

                            //下载完成
                            break;
                        }
                    }

                    fos.close();

                    is.close();
                } catch (Exception e) {
                    // Any network or file error yields false, which makes onPostExecute offer a
                    // retry.
                    return false;
                } finally {
                    // Closing again here covers an exit by exception; errors while closing are
                    // ignored.
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (Exception ee) {
                    }
                }

                //下载成功
                return true;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                updateProgress(progress);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                closeProgressDialog();
                // result is true only when doInBackground finished without an exception.
                if (result) {
                    installApk();
                } else {
                    // Retry downloads downloadUrl again; cancel leaves the screen as it is.
                    showConfirm("下载失败，是否重试？", new BaseActivity.OnConfirmListener() {

                        @Override
                        public void onRetry() {
                            download(downloadUrl);
                        }

                        @Override
                        public void onCancel() {
                            //不操作
                        }
                    });
                }
            }
        }.execute(url);
    }

    private void installApk() {
        // Same name that doInBackground wrote to.
        File apkfile = getFileStreamPath("norrofen.apk");
        if (!apkfile.exists()) {
            return;
        }

        // A package that fails the check is deleted and never handed to the installer.
        if (!hasSameSigner(apkfile)) {
            apkfile.delete();
            Toast.makeText(this, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }

        //修改APK权限
        String[] folderMode = { "chmod", "705", getFilesDir().toString() };
        Util.System.exec(folderMode);

        String[] apkMode = { "chmod", "604", apkfile.toString() };
        Util.System.exec(apkMode);

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        startActivity(i);
    }

    private boolean hasSameSigner(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
                    PackageManager.GET_SIGNATURES);
            // getPackageArchiveInfo returns null for a file it cannot parse. An archive with no
            // signatures or with another package name is rejected before any comparison.
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Sets make the comparison ignore order and duplicates, so both packages must carry
            // exactly the same set of certificates.
            return installed.signatures != null
                    && new HashSet<Object>(Arrays.asList(installed.signatures))
                            .equals(new HashSet<Object>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            // Any exception during the check counts as a mismatch.
            return false;
        }
    }

    private void processError(RequestResult result) {
        // Retry reruns onUpdate. Unlike the about-us screen, both cancel and a non-retryable error
        // leave this screen open.
        if (result.isRetryable()) {
            showConfirm(result.getMessage() + "，是否重试?",
                    new BaseActivity.OnConfirmListener() {
                        @Override
                        public void onRetry() {
                            onUpdate();
                        }

                        @Override
                        public void onCancel() {
                            //不操作
                        }
                    });
        } else {
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void setupBottomBar() {
        // Highlights bottom tab index 4.
        selectTab(4);
    }
}
