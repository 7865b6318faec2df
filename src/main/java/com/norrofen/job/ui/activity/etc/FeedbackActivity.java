/*
 * Collects feedback text and optional contact info and submits them to the server. setupInitViews
 * pre-fills the contact field from the logged-in account, and onClick routes the ok button to
 * onSubmit. onSubmit validates the input, shows a progress dialog and sends both values from a
 * background task. On success the screen closes; on failure the message is shown and the typed
 * text stays for another try.
 */
package com.norrofen.job.ui.activity.etc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.Account;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.NetHelper;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends TemplateActivity {

    EditText content;
    EditText linkInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupInitViews();
    }

    private void setupInitViews() {
        setContentView(R.layout.activity_feedback);
        content = (EditText)findViewById(R.id.content);
        linkInfo = (EditText)findViewById(R.id.contact);
        // Mobile takes precedence over email; with neither, or with no logged account, the contact
        // field keeps what the layout gives it.
        Account user = AccountManager.getInstance().getLoggedAccount();
        if (user != null) {
            if (!TextUtils.isEmpty(user.mobile)) {
                linkInfo.setText("电话：" + user.mobile);
            } else if (!TextUtils.isEmpty(user.email)) {
                linkInfo.setText("邮箱:" + user.email);
            }
        }
    }

    @Override
    protected void setupLabel() {
        label.setText("意见反馈");
        labelIcon.setImageResource(R.drawable.icon_feedback_red);
    }

    /**
     * Empty override, so none of the base class's bottom-bar setup runs for this screen.
     */
    @Override
    protected void setupBottomBar() {
    }
    @Override
    protected void setupTitleBar() {
    	super.setupTitleBar();
    	titleBar.setRightButtonVisible(true);
    	titleBar.setRightButtonText("刷简历");
    	titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
			@Override
			public void onRightButtonClicked() {
			}
			
			@Override
			public void onLeftButtonClicked() {
				// The left button closes the screen without submitting.
				finish();
			}
		});
    }

    /**
     * Only the ok view submits; clicks from any other id are ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ok:
            onSubmit();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the same progress dialog whatever id is asked for; onSubmit shows and dismisses it
     * with id 0.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setMessage("提交中...");

        return progress;
    }

    private void onSubmit() {
        // Both values are trimmed, so whitespace-only feedback counts as empty and is rejected
        // before any dialog or request.
        final String feedback = content.getText().toString().trim();
        final String contact = linkInfo.getText().toString().trim();

        if (TextUtils.isEmpty(feedback)) {
            Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
            return;
        }

        // Shown before the task starts and dismissed in onPostExecute on both success and failure.
        showDialog(0);

        new AsyncTask<Void, Void, RequestResult>() {

            @Override
            protected RequestResult doInBackground(Void... arg0) {

                JSONObject param = new JSONObject();
                // Created up front so a result object exists even when building the parameters
                // fails.
                RequestResult r = new RequestResult();

                try {
                    String f = feedback;
                    if (!TextUtils.isEmpty(feedback)) {
                        // Single-argument URLEncoder.encode uses the platform default charset; for
                        // example "a b" becomes "a+b", and that encoded text is what goes into the
                        // parameters.
                        f = URLEncoder.encode(feedback);
                    }

                    String c = contact;
                    if (!TextUtils.isEmpty(contact)) {
                        c = URLEncoder.encode(contact);
                    }

                    param.put("content", f);
                    param.put("linkInfo", c);

                    // On success r is replaced with the result NetHelper returns.
                    r = NetHelper.get(GlobalConstant.FEEDBACK_URL, param);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // RESULT_INTERNAL_ERROR is set on the locally built result when the parameters cannot be built,
                    // so no request is sent.
                    r.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
                }

                return r;
            }

            @Override
            protected void onPostExecute(RequestResult result) {
                dismissDlg(0);
                // A failure keeps the screen open with the entered text, so the user can press ok
                // again.
                if (!result.hasError(FeedbackActivity.this)) {
                    Toast.makeText(FeedbackActivity.this, "提交成功, 感谢您的反馈",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(FeedbackActivity.this, result.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }
}
