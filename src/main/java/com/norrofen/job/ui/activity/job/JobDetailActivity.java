/*
 * Job tab of JobFrameActivity: it reads "job_id" from the intent the frame gave it, fetches the
 * job details in a background AsyncTask and fills the layout. On success it also passes the job's
 * company id to the frame through setCompanyID, so the company and other-jobs tabs can load when
 * the frame was opened with only a job id. An expired job disables the frame's title button and
 * hides the in-page apply button. Failures take the same retry-or-toast path as the other tabs.
 * Apply goes to the frame, and the call button goes to the phone dialer.
 */
package com.norrofen.job.ui.activity.job;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.Job;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.util.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JobDetailActivity extends BaseActivity
{
    /**
     * Kept in a field so onPostExecute can hide it when the job has expired.
     */
    private Button btnApply;
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupInitViews();
        loadData();
    }

    private void setupInitViews ()
    {
        setContentView(R.layout.activity_job_detail);
        btnApply = (Button) findViewById(R.id.btnApply);
    }

    private void loadData ()
    {
        getParent().showDialog(JobFrameActivity.DIALOG_READING_JOB);
        // The frame adds this tab only for a non-zero id and puts it in the extra; -1 is the
        // fallback when the extra is absent.
        final long jobID = getIntent().getLongExtra("job_id", -1);
        new AsyncTask<Void, Void, RequestResult>() {
            @Override
            protected RequestResult doInBackground (Void... params)
            {
                JSONObject data = new JSONObject();
                RequestResult result = null;
                try {
                    data.put("id", jobID);
                    result = NetHelper.get(GlobalConstant.JOB_DETAIL_URL, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute (RequestResult result)
            {
                ((TemplateActivity)getParent()).dismissDlg(JobFrameActivity.DIALOG_READING_JOB);
                if (result.hasError(JobDetailActivity.this)) {
                    processError(result);
                } else {
                    JSONObject data = result.data;
                    Job job = Job.parseDetail(data);
                    JobFrameActivity parent = (JobFrameActivity) getParent();
                    // Set before the expiry check and binding, so the company tabs start loading
                    // even for an expired job.
                    parent.setCompanyID(job.companyID);
                    if (job.isExpired())
                    {
                        // Replaces the frame's title-bar listener with one whose right button does
                        // nothing.
                        parent.showExpiredTitleBar();
                        btnApply.setVisibility(View.GONE);
                    }
                    bindData(job);
                }
            }
        }.execute();
    }

    private void processError (RequestResult result)
    {
        if (result.isRetryable())
        {
            // Retry repeats the whole loadData, including setCompanyID on success; cancel closes
            // the frame.
            showConfirm(result.getMessage()+"，是否重试?", new OnConfirmListener() {

                @Override
                public void onRetry ()
                {
                    loadData();
                }

                @Override
                public void onCancel ()
                {
                    // 直接返回上一页
                    getParent().finish();
                }
            });
        } else {
            Toast.makeText(JobDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindData (Job job)
    {
        TextView name = (TextView) findViewById(R.id.jobName);
        name.setText(job.name);
        TextView companyName = (TextView) findViewById(R.id.companyName);
        companyName.setText(job.companyName);
        TextView location = (TextView) findViewById(R.id.location);
        location.setText(job.location);
        TextView workLength = (TextView) findViewById(R.id.workLength);
        workLength.setText(job.workLength);
        TextView employCount = (TextView) findViewById(R.id.employCount);
        // A count of 5 shows as "5人".
        employCount.setText(job.employCount+"人");
        TextView degree = (TextView) findViewById(R.id.degree);
        degree.setText(job.degree);
        TextView salary = (TextView) findViewById(R.id.salary);
        salary.setText(job.salary);
        TextView publishTime = (TextView) findViewById(R.id.publishTime);
        // Concatenating with "" turns publishTime into its string form, whatever its type.
        publishTime.setText(job.publishTime+"");
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(job.description);
        TextView linkMan = (TextView) findViewById(R.id.linkMan);
        linkMan.setText(job.linkMan);
        TextView phone = (TextView) findViewById(R.id.phone);
        phone.setText(job.phone);
        // TextUtils.isEmpty treats null as empty, so the call button is made visible and wired
        // only for a phone string with at least one character.
        if (!TextUtils.isEmpty(job.phone))
        {
            Button call = (Button) findViewById(R.id.call);
            call.setVisibility(View.VISIBLE);
            // Copied into a final local so the anonymous listener can capture it.
            final String num = job.phone;
            call.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick (View v)
                {
                    call(num);
                }
            });
        }
        TextView email = (TextView) findViewById(R.id.email);
        email.setText(job.email);
        TextView address = (TextView) findViewById(R.id.address);
        address.setText(job.address);
    }

    public void call (String num)
    {
        // ACTION_DIAL opens the dialer with "tel:"+num filled in and places no call itself, so no
        // call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:"+num));
        startActivity(intent);
    }

    /**
     * Has the (View) signature an android:onClick layout attribute needs. It goes through the
     * frame's apply(), so the login and resume checks run here too.
     */
    public void onApply (View view)
    {
        JobFrameActivity parent = (JobFrameActivity)getParent();
        parent.apply();
    }
}
