/*
 * Tabbed container that hosts the job, company and other-jobs pages as child activities, using a
 * TabHost driven by this activity's LocalActivityManager. It holds the state the children read:
 * the job id and company id from its launching intent. The job tab exists only when a non-zero
 * "job_id" is given. The company id comes either from "company_id" or later from the job tab
 * through setCompanyID, which starts the waiting tabs' loads. The frame owns the progress dialogs
 * the children show and dismiss, and the title bar's apply button, which appears only on the job
 * tab. It also runs the apply flow: a login check, a resume score of at least 70, then a
 * background request.
 */
package com.norrofen.job.ui.activity.job;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.norrofen.job.R;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.business.AccountManager;
import com.norrofen.job.business.model.RequestResult;
import com.norrofen.job.ui.activity.common.TemplateActivity;
import com.norrofen.job.ui.widget.TitleBar;
import com.norrofen.job.util.ActionHelper;
import com.norrofen.job.util.NetHelper;

import org.json.JSONObject;

public class JobFrameActivity extends TemplateActivity implements TabHost.OnTabChangeListener
{
    private TabHost tabhost;
    /**
     * 0 means the id is not known yet; the company and other-jobs tabs skip loading while it is 0.
     */
    private long companyID;
    /**
     * Stays 0 when the frame was opened without a job id, and apply then sends 0.
     */
    private long jobID;

    public void setCompanyID(long companyID)
    {
        // The old value is kept so the waiting tabs reload only on the first change away from 0.
        // Example: the frame is opened with job_id 5 only, and the user opens the company tab
        // before the job arrives, so its loadData returns early. When the job sets the id to 9,
        // known is 0 and the "company" activity exists, so it loads. If "company_id" was already
        // given, known is non-zero and nothing reloads.
        long known = this.companyID;
        this.companyID = companyID;
        // Opened with only a job id, a company tab shown before the job had loaded waits for this.
        if (known == 0 && getLocalActivityManager().getActivity("company") != null)
            ((CompanyDetailActivity) getLocalActivityManager().getActivity("company")).loadData();
        if (known == 0 && getLocalActivityManager().getActivity("etc") != null)
            ((OtherJobsActivity) getLocalActivityManager().getActivity("etc")).loadCompanyData();
    }

    public long getCompanyID ()
    {
        return this.companyID;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setupInitViews();
        adjustTab();
    }

    private void setupInitViews ()
    {
        // The theme is set before setContentView so it applies when the layout inflates.
        this.setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        setContentView(R.layout.activity_job_frame);
        tabhost = (TabHost) findViewById(android.R.id.tabhost);
        // TabHost needs the LocalActivityManager to run tabs whose content is an Intent.
        tabhost.setup(this.getLocalActivityManager());
        tabhost.setOnTabChangedListener(this);
        Intent intent = getIntent();
        long jobID = intent.getLongExtra("job_id", 0);
        long companyID = intent.getLongExtra("company_id", 0);
        // 仅在传入职位ID时添加职位详情标签
        if (jobID != 0)
        {
            TabHost.TabSpec tab = tabhost.newTabSpec("job");
            Intent detail = new Intent(this, JobDetailActivity.class);
            detail.putExtra("job_id", jobID);
            TextView tv = (TextView) getLayoutInflater().inflate(R.layout.view_tab_widget, null);
            tv.setText("职位详情");
            tab.setContent(detail);
            tab.setIndicator(tv);
            tabhost.addTab(tab);
            this.jobID = jobID;
        }
        if (companyID != 0)
        {
            this.companyID = companyID;
        }
        // The intent carries no id; the company tab asks the frame through getCompanyID.
        TabHost.TabSpec tab = tabhost.newTabSpec("company");
        Intent detail = new Intent(this, CompanyDetailActivity.class);
        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.view_tab_widget, null);
        tv.setText("公司详情");
        tab.setContent(detail);
        tab.setIndicator(tv);
        tabhost.addTab(tab);

        tab = tabhost.newTabSpec("etc");
        Intent other = new Intent(this, OtherJobsActivity.class);
        tv = (TextView) getLayoutInflater().inflate(R.layout.view_tab_widget, null);
        tv.setText("其它职位");
        tab.setContent(other);
        tab.setIndicator(tv);
        tabhost.addTab(tab);
    }

    @Override
    protected void setupTitleBar()
    {
        super.setupTitleBar();
        // Visible at first; onTabChanged then shows it only while the "job" tab is current.
        titleBar.setRightButtonVisible(true);
        titleBar.setRightButtonText("申请");
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onRightButtonClicked ()
            {
                apply();
            }

            @Override
            public void onLeftButtonClicked ()
            {
                finish();
            }
        });
    }

    public void showExpiredTitleBar ()
    {
        titleBar.setRightButtonVisible(true);
        titleBar.setRightButtonText("已过期");
        // The button stays visible but disabled, and the replacement listener ignores right
        // clicks.
        titleBar.setRightButtonEnabled(false);
        titleBar.setOnTitleBarClickListener(new TitleBar.OnTitleBarClickListener() {
            @Override
            public void onRightButtonClicked ()
            {
            }

            @Override
            public void onLeftButtonClicked ()
            {
                finish();
            }
        });
    }

    public void apply () {
        if (AccountManager.getInstance().isLoggedIn())
        {
            // A score of 69 gets the toast and no request; 70 or more goes on to apply.
            if (AccountManager.getInstance().getLoggedAccount().completity<70)
            {
                Toast.makeText(this, "申请失败，简历完整度不足70分，请完善简历", Toast.LENGTH_SHORT).show();
            }
            else
            {
                apply(this.jobID, this.companyID);
            }
        }
        else
        {
            // A user who is not logged in is sent to the login screen, and nothing more happens in
            // this call.
            ActionHelper.startLoginActivity(this, false, 0);
        }
    }

    protected void apply (final long jobID, final long companyID)
    {
        new AsyncTask<Void, Void, RequestResult>()
        {
            protected void onPreExecute ()
            {
                JobFrameActivity.this.showDialog(DIALOG_APPLY_JOB);
            }

            @Override
            protected RequestResult doInBackground (Void... params)
            {
                // Created up front so the catch can mark an internal error instead of returning
                // null; any Exception in building or sending ends up there.
                RequestResult result = new RequestResult();
                try
                {
                    JSONObject postData = new JSONObject();
                    postData.put("jobID", jobID);
                    postData.put("companyID", companyID);
                    result = NetHelper.get(GlobalConstant.APPLY_JOB_URL, postData);
                }
                catch (Exception ex)
                {
                    result.resultCode = RequestResult.RESULT_INTERNAL_ERROR;
                    ex.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute (RequestResult result)
            {
                dismissDlg(DIALOG_APPLY_JOB);
                if (!result.hasError(JobFrameActivity.this))
                {
                    Toast.makeText(JobFrameActivity.this, "申请成功", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Concatenating with "" makes the message a String even when getMessage
                    // returns null.
                    Toast.makeText(JobFrameActivity.this, ""+result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        // Children call showDialog on this frame with these public ids, so both progress dialogs
        // are built here; other ids go to the base class.
        switch (id)
        {
            case DIALOG_READING_JOB:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage("读取中...");
                ((ProgressDialog)dialog).setIndeterminate(true);
                break;
            case DIALOG_APPLY_JOB:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage("提交中...");
                ((ProgressDialog)dialog).setIndeterminate(true);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Left empty, and super is not called, so the base class's bottom-bar setup does not run for
     * this frame.
     */
    @Override
    protected void setupBottomBar ()
    {
    }

    @Override
    protected void setupLabel ()
    {
        // The label bar is hidden because the tab indicators take its place.
        labelBar.setVisibility(View.GONE);
    }

    public static final int DIALOG_READING_JOB = 0;
    public static final int DIALOG_APPLY_JOB = 1;

    private void adjustTab ()
    {
        // Example: with a job id, index 1 opens the company tab; without one, index 1 opens the
        // other-jobs tab, because the job tab is missing.
        int index = getIntent().getIntExtra("index", 0);
        tabhost.setCurrentTab(index);
    }

    @Override
    public void onTabChanged (String tabId)
    {
        // The apply button is shown only on the job tab and hidden on the company and other-jobs
        // tabs.
        if (!tabId.equals("job"))
            titleBar.setRightButtonVisible(false);
        else
            titleBar.setRightButtonVisible(true);
    }
}
