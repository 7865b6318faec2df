/*
 * Other-jobs tab: using the company id from the parent frame, it makes two chained background
 * requests. The first fetches the company detail to show the company name; only if that succeeds
 * does the second fetch the company's job list, which becomes one inflated summary row per job.
 * The frame's reading dialog opens before the first request and closes either when the first fails
 * or when the second finishes, so it spans both. Like the company tab, it returns early while the
 * id is 0, and the frame's setCompanyID starts it again. Tapping a job name opens another frame
 * for that job.
 */
package com.norrofen.job.ui.activity.job;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.model.Company;
import com.norrofen.job.business.model.Job;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.BaseActivity;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherJobsActivity extends BaseActivity
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupInitViews();
        loadCompanyData();
    }

    private void setupInitViews ()
    {
        setContentView(R.layout.activity_other_jobs);
    }

    /**
     * Package-private so JobFrameActivity.setCompanyID can call it once the company id arrives.
     */
    void loadCompanyData ()
    {
        // Not known yet when the frame has only a job id: setCompanyID loads it once the job has.
        if (((JobFrameActivity) getParent()).getCompanyID() == 0)
            return;
        this.getParent().showDialog(JobFrameActivity.DIALOG_READING_JOB);
        JobFrameActivity parent = (JobFrameActivity) getParent();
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
                // A failure in this first stage only dismisses the dialog and shows a toast; it
                // offers no retry prompt, unlike the second stage.
                if (result.hasError(OtherJobsActivity.this)) {
                    ((TemplateActivity)getParent()).dismissDlg(JobFrameActivity.DIALOG_READING_JOB);
                    Toast.makeText(OtherJobsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject data = result.data;
                    Company c = Company.parseDetail(data);
                    bindCompanyData(c);
                    // The dialog stays open on this path; loadJobs dismisses it when the second
                    // request finishes.
                    loadJobs(companyID);
                }
            }
        }.execute();
    }

    /**
     * Gets the id as a parameter, so it queries the same company whose name was just bound.
     */
    private void loadJobs (final long companyID)
    {
        new AsyncTask<Void, Void, RequestResult>() {
            @Override
            protected RequestResult doInBackground (Void... params)
            {
                JSONObject data = new JSONObject();
                RequestResult result = null;
                try {
                    data.put("id", companyID);
                    result = NetHelper.get(GlobalConstant.OTHER_JOB_URL, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute (RequestResult result)
            {
                ((TemplateActivity)getParent()).dismissDlg(JobFrameActivity.DIALOG_READING_JOB);
                if (result.hasError(OtherJobsActivity.this)) {
                    // A retry starts again from loadCompanyData, so both requests run again.
                    processError(result);
                } else {
                    JSONObject data = result.data;
                    JSONArray positionData;
                    try {
                        // A reply without a "position" array throws JSONException, which is
                        // caught, so no rows are added.
                        positionData = data.getJSONArray("position");
                        ArrayList<Job> jobs = Job.parseOtherJobs(positionData);
                        bindJobs(jobs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    private void processError (RequestResult result)
    {
        if (result.isRetryable())
        {
            showConfirm(result.getMessage()+"，是否重试?", new OnConfirmListener() {

                @Override
                public void onRetry ()
                {
                    loadCompanyData();
                }

                @Override
                public void onCancel ()
                {
                    // 直接返回上一页
                    getParent().finish();
                }
            });
        } else {
            Toast.makeText(OtherJobsActivity.this, result.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void bindCompanyData (Company c)
    {
        TextView name = (TextView) findViewById(R.id.companyName);
        name.setText(c.companyName);
    }

    private void bindJobs (ArrayList<Job> jobs)
    {
        // A null list adds nothing, and the container keeps what it already holds.
        if (jobs != null)
        {
            ViewGroup g = (ViewGroup) findViewById(R.id.jobs);
            for (final Job j : jobs)
            {
                // Each job gets its own inflated row, appended after the existing children of the
                // jobs container.
                View v = getLayoutInflater().inflate(R.layout.view_job_summary, null);
                bindAJob(v, j);
                g.addView(v);
            }
        }
    }

    private void bindAJob (View v, final Job j)
    {
        TextView jobName = (TextView) v.findViewById(R.id.jobName);
        jobName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick (View v)
            {
                JobFrameActivity parent = (JobFrameActivity)getParent();
                // The tapped job's id and the current frame's company id go to the new frame, so
                // its company tabs have the id from the start.
                ActionHelper.startJobFrame(OtherJobsActivity.this, j.jobID, parent.getCompanyID(), 0);
            }
        });
        jobName.setText(j.name);
        TextView jobArea = (TextView) v.findViewById(R.id.jobArea);
        jobArea.setText(j.location);
        TextView degree = (TextView) v.findViewById(R.id.degree);
        degree.setText(j.degree);
        TextView workLength = (TextView) v.findViewById(R.id.workLength);
        workLength.setText(j.workLength);
        TextView employCount = (TextView) v.findViewById(R.id.employCount);
        employCount.setText(j.employCount+"人");
        TextView endDay = (TextView) v.findViewById(R.id.endDay);
        // endDay is shown exactly as received, with no formatting.
        endDay.setText(j.endDay);
    }
}
