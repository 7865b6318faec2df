/*
 * Company tab hosted inside JobFrameActivity: it reads the company id held by the parent frame,
 * fetches that company's details in a background AsyncTask and fills the layout's company fields.
 * onCreate sets the layout, then calls loadData. While the frame's id is still 0, loadData returns
 * at once, and the frame's setCompanyID calls it again when the job tab reports the id. The
 * frame's reading dialog stays up for the request. Afterwards the result either binds a parsed
 * Company or goes to processError, where a retryable failure offers to run loadData again.
 */
package com.norrofen.job.ui.activity.job;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.Company;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.util.NetHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailActivity extends BaseActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupInitViews();
        loadData();
    }

    private void setupInitViews ()
    {
        setContentView(R.layout.activity_company_detail);
    }

    /**
     * Package-private so JobFrameActivity.setCompanyID can start the load after the id arrives.
     */
    void loadData ()
    {
        // Not known yet when the frame has only a job id: setCompanyID loads it once the job has.
        if (((JobFrameActivity) getParent()).getCompanyID() == 0)
            return;
        // The dialog is shown and dismissed on the parent frame, whose onCreateDialog builds
        // DIALOG_READING_JOB, and not on this child activity.
        getParent().showDialog(JobFrameActivity.DIALOG_READING_JOB);
        JobFrameActivity parent = (JobFrameActivity) getParent();
        // The id is copied into a final local so the background thread reads the value fixed at
        // start.
        final long companyID = parent.getCompanyID();
        new AsyncTask<Void, Void, RequestResult>() {
            @Override
            protected RequestResult doInBackground (Void... params)
            {
                JSONObject data = new JSONObject();
                RequestResult result = null;
                try {
                    data.put("id", companyID);
                    result = NetHelper.get(GlobalConstant.COMPANY_DETAIL_URL, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute (RequestResult result)
            {
                ((TemplateActivity)getParent()).dismissDlg(JobFrameActivity.DIALOG_READING_JOB);
                // Failures go to processError, which picks between a retry prompt and a plain
                // toast.
                if (result.hasError(CompanyDetailActivity.this)) {
                    processError(result);
                } else {
                    JSONObject data = result.data;
                    Company c = Company.parseDetail(data);
                    bindData(c);
                }
            }
        }.execute();
    }

    private void processError (RequestResult result)
    {
        if (result.isRetryable())
        {
            // Retry calls loadData again, which re-reads the frame's id and shows the dialog
            // again; cancel finishes the whole frame, not just this tab.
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
            Toast.makeText(CompanyDetailActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindData (Company c)
    {
        TextView name = (TextView) findViewById(R.id.companyName);
        name.setText(c.companyName);
        TextView applyInfo = (TextView) findViewById(R.id.applyInfo);
        // With totalNum 12 and applyNum 3 this reads "应聘:12人（近1个月3人）", the overall count followed
        // by the last month's count in brackets.
        applyInfo.setText("应聘:" + c.totalNum + "人（近1个月" + c.applyNum + "人）");
        TextView introduction = (TextView) findViewById(R.id.introduction);
        introduction.setText(c.introduction);
        TextView scale = (TextView) findViewById(R.id.scale);
        scale.setText(c.scale);
        TextView area = (TextView) findViewById(R.id.area);
        area.setText(c.area);
        TextView companyType = (TextView) findViewById(R.id.companyType);
        companyType.setText(c.companyType);
    }
}
