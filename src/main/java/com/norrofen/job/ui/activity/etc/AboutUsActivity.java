/*
 * Shows a screen of about-us sections fetched from the server. onCreate inflates the layout and
 * then starts loadData. loadData's background task fetches JSON, and its UI-thread callback
 * inflates one section view per entry of the "content" array into holder. A section's "desc" HTML
 * may carry phone placeholders; each becomes the number plus a call icon, and each number is made
 * clickable so it opens the dialer through call. Failed requests go to processError, which either
 * offers a retry that reruns loadData or closes the screen.
 */
package com.norrofen.job.ui.activity.etc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.widget.ClickSpan;
import com.norrofen.job.util.NetHelper;
import com.norrofen.job.util.Util;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AboutUsActivity extends TemplateActivity {

    /**
     * Dialog id shared by showDialog in onPreExecute, dismissDlg in onPostExecute and the switch
     * in onCreateDialog.
     */
    private static final int DIALOG_LOADING = 1;

    /**
     * Container that each loaded section view is appended to; set in setupInitViews, which must
     * run before loadData so it is non-null when results arrive.
     */
    private ViewGroup holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupInitViews();
        // Runs on every creation, so the sections are fetched again each time the activity is
        // created.
        loadData();
    }

    private void setupInitViews() {
        setContentView(R.layout.activity_about_us);
        holder = (ViewGroup)findViewById(R.id.holder);
}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
        case DIALOG_LOADING:
            ProgressDialog pd = new ProgressDialog(this);
            dlg = pd;
            pd.setMessage("读取中...");
            pd.setIndeterminate(true);
            break;

        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    
    @Override
    protected void setupLabel() {
        label.setText("关于我们");
        labelIcon.setImageResource(R.drawable.icon_about);
    }

    private void loadData() {
        new AsyncTask<Void, Void, RequestResult>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the request, so the loading dialog is up while
                // doInBackground waits on the network.
                showDialog(DIALOG_LOADING);
            }

            @Override
            protected RequestResult doInBackground(Void... params) {
                return NetHelper.get(GlobalConstant.ABOUT_US_URL, null);
            }

            protected void onPostExecute(RequestResult result) {
                dismissDlg(DIALOG_LOADING);
                
                // Only the error-free branch parses data; every failure goes to processError
                // instead.
                if (!result.hasError(AboutUsActivity.this)) {
                    try {
                        JSONObject data = result.data;
                        // getJSONArray, getJSONObject and getString throw when a key is missing or
                        // has the wrong type; the catch below then stops the loop, so sections
                        // added before the bad entry stay on screen and later ones are skipped.
                        JSONArray content = data.getJSONArray("content");
                        for (int i = 0; i < content.length(); ++i) {
                            JSONObject section = content.getJSONObject(i);
                            String title = section.getString("title");
                            String desc = section.getString("desc");
                            // optJSONObject yields null when "phone" is absent or not an object,
                            // which skips all placeholder handling for this section.
                            JSONObject phones = section.optJSONObject("phone");

                            // Inflated with no parent, then attached to holder at the end of the
                            // iteration.
                            View view = getLayoutInflater().inflate(
                                    R.layout.view_about_us_section, null);

                            TextView titleView = (TextView)view.findViewById(R.id.title);
                            TextView descView = (TextView)view.findViewById(R.id.desc);

                            titleView.setText(Html.fromHtml(title));
                            // Plain rendering first; for sections with phones it is replaced below
                            // by a version with the placeholders filled in.
                            descView.setText(Html.fromHtml(desc));

                            if (phones != null) {
                                Iterator<String> it = phones.keys();
                                ArrayList<String> phoneValues = new ArrayList<String>();
                                // Replace each {{phoneKEY}} placeholder with the number followed by a call icon link
                                while (it.hasNext()) {
                                    String key = it.next();
                                    // Placeholder form is {{phone<key>}}; for a "phone" object
                                    // {"1":"123"} the text {{phone1}} becomes 123&nbsp;&nbsp;<a
                                    // href='tel:123'><img src='<id>'/></a>.
                                    String placeholder = "{{phone" + key + "}}";
                                    String value = phones.getString(key);
                                    desc = desc.replace(placeholder, value + "&nbsp;&nbsp;<a href='tel:" + value
                                            + "'><img src='" + R.drawable.btn_call_normal + "'/></a>");
                                    phoneValues.add(value);
                                }
                                // The img src written above is the decimal string of
                                // R.drawable.btn_call_normal, so parseInt turns it back into that
                                // resource id and the icon is loaded from it.
                                Html.ImageGetter imgGetter = new Html.ImageGetter() {
                                    public Drawable getDrawable(
                                            String source) {
                                        int id = Integer
                                                .parseInt(source);
                                        Drawable d = getResources()
                                                .getDrawable(id);
                                        // The image span draws the drawable at its bounds, so they
                                        // are set to the intrinsic size to show the icon at its
                                        // natural dimensions.
                                        d.setBounds(
                                                0,
                                                0,
                                                d.getIntrinsicWidth(),
                                                d.getIntrinsicHeight());
                                        return d;
                                    }
                                };

                                // Overwrites the plain text set earlier, now with the phones
                                // substituted and the icons resolved through imgGetter.
                                descView.setText(Html.fromHtml(desc, imgGetter, null));
                                // Runs after the final setText so the click spans apply to the
                                // text actually shown; each phone value gets a listener that dials
                                // that same value.
                                for (final String value : phoneValues) {
                                    Util.View.clickify(descView, value, new ClickSpan.OnClickListener() {
                                        @Override
                                        public void onClick() {
                                            call(value);
                                        }
                                    });
                                }
                            }
                            // Added whether or not the section has phones.
                            holder.addView(view);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        }
                    } else {
                        processError(result);
                    }
            }
        }.execute();
    }

    private void processError(RequestResult result) {
        // Retryable errors ask whether to retry: retry runs loadData again and cancel closes the
        // screen. Other errors show the message and close the screen too.
        if (result.isRetryable()) {
            showConfirm(result.getMessage() + "，是否重试?",
                    new BaseActivity.OnConfirmListener() {
                        @Override
                        public void onRetry() {
                            loadData();
                        }

						@Override
						public void onCancel() {
							finish();
						}
                    });
        } else {
            Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void setupBottomBar() {
        // Highlights bottom tab index 4, the same index MoreActivity selects.
        selectTab(4);
    }
    
    @Override
    protected void setupTitleBar() {
    	super.setupTitleBar();
    	titleBar.setRightButtonVisible(false);
    }
    
    public void call(String num) {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + num));
        startActivity(intent);
    }
}
