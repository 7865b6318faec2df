/*
 * Exercises the Mine tab and its edit screens (profile display, resume preview, text and field
 * editors, photo upload, application records, status and delegate choices) against the stub
 * server. Each test signs in through AppTest.signIn, opens screens with open(), and follows a
 * click to the next screen through the intent the shadow recorded. Results are fed back with
 * receiveResult or callOnActivityResult, because Robolectric only records a started activity and
 * doesn't run it. Assertions compare what the screen shows, what the local Account holds and what
 * the server returns from FETCH_FULL_INFO_URL or FETCH_BASIC_INFO_URL, often as "|"-joined strings
 * built by join so one assertion covers several fields. Most helpers find views by their shown
 * text, so a changed label breaks the lookup.
 */
package com.norrofen.job;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.norrofen.job.business.model.Account;
import com.norrofen.job.ui.activity.account.LoginActivity;
import com.norrofen.job.ui.activity.common.SelectRegionActivity;
import com.norrofen.job.ui.activity.job.JobFrameActivity;
import com.norrofen.job.ui.activity.mine.*;
import com.norrofen.job.ui.activity.search.SelectCategoryActivity;
import com.norrofen.job.util.GlobalConstant;
import com.norrofen.job.util.NetHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MineTest extends AppTest {

	@Test
	public void mineShowsProfileLoadsDetailOncePerAccountAndOpensEntries() throws Exception {
		Account a = signIn(false);
		ActivityController<MineActivity> c = open(MineActivity.class, new Intent());
		MineActivity mine = c.get();
		assertTrue(Host.waitFor(() -> a.isDetailLoaded));
		// signIn(false) fills neither the introduction nor the base info, and the server scores
		// this profile 51.
		assertEquals("张三|51分", text(mine, R.id.name) + "|" + text(mine, R.id.completity));
		// assertSame shows the screen displays the account's own bitmap, which for sex M matches
		// the man default image.
		assertSame(a.getHead(), head(mine));
		assertTrue(a.getHead().sameAs(image(R.drawable.man_image)));
		assertFalse(a.getHead().sameAs(image(R.drawable.woman_image)));
		// The dialog count doesn't change across a pause and resume, so the same account's detail
		// isn't loaded again.
		int dialogs = ShadowDialog.getShownDialogs().size();
		c.pause().resume();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// A second account whose sex is changed to F on the server: resuming loads its detail once
		// more, with one more dialog, and shows the woman default image.
		Account b = signIn(false);
		NetHelper.get(GlobalConstant.UPDATE_BASE_INFO, new JSONObject().put("name", "张三").put("sex", "F"));
		c.pause().resume();
		assertTrue(Host.waitFor(() -> b.isDetailLoaded));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertTrue(head(mine).sameAs(image(R.drawable.woman_image)));
		Class<?>[] screens = { ResumePreviewActivity.class, ChangeHeadActivity.class, RequestListActivity.class,
				ChangeStatusActivity.class, ChangeDelegateActivity.class };
		String[] buttons = { "我的简历", "更换头像", "申请记录", "求职状态", "委托投递" };
		// buttons[i] opens screens[i]; the pairs match by index.
		for (int i = 0; i < screens.length; i++) {
			click(mine, buttons[i]);
			assertEquals(screens[i].getName(), activityShadow(mine).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void refreshResumeFromMineAndTitleBar() throws Exception {
		signIn(false);
		MineActivity mine = open(MineActivity.class, new Intent()).get();
		click(mine, "刷新简历");
		toast("简历刷新成功");
		// After logging out, the title-bar refresh fails with a toast and starts the login screen.
		NetHelper.logout();
		click(mine, "刷简历");
		toast("刷新失败,请先登录");
		assertEquals(LoginActivity.class.getName(), activityShadow(mine).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resumePreviewShowsResumeAndTheEditedValueOnReturn() throws Exception {
		Account a = signIn(true);
		MineActivity mine = open(MineActivity.class, new Intent()).get();
		assertTrue(Host.waitFor(() -> a.isDetailLoaded));
		click(mine, "我的简历");
		ActivityController<ResumePreviewActivity> c = open(ResumePreviewActivity.class, activityShadow(mine).getNextStartedActivity());
		ResumePreviewActivity p = c.get();
		int[] ids = { R.id.sex, R.id.birthday, R.id.workExp, R.id.nowArea, R.id.degree, R.id.height, R.id.introduction,
				R.id.jobType, R.id.expectSalary, R.id.expectJob, R.id.openStatus, R.id.arriveTime, R.id.workDesc };
		String shown = "";
		// Reads the fields in order into one string; "--" appears where the resume has no value.
		for (int id : ids) {
			shown += text(p, id) + "|";
		}
		// The values come from the data signIn(true) sends.
		assertEquals("男|1990年05月06日|1年以上|北京市|本科|175 cm|认真负责|--|4000-5999元|软件开发|正在找工作|--|三年开发|", shown);
		// The second "修改" button belongs to the self-introduction, which opens the editor below.
		find(p.getWindow().getDecorView(), "修改").get(1).performClick();
		UpdateSelfIntroActivity edit = open(UpdateSelfIntroActivity.class, activityShadow(p).getNextStartedActivity()).get();
		((EditText) edit.findViewById(R.id.content)).setText("踏实肯干");
		saveAndClose(edit);
		// Stopping and restarting the preview makes it show the edited value on return.
		c.pause().stop().restart().start().resume();
		assertEquals("踏实肯干", text(p, R.id.introduction));
	}

	@Test
	public void textEditsSendTheirFieldUpdateAccountAndClose() throws Exception {
		Account a = signIn(false);
		Class<?>[] screens = { UpdateSelfIntroActivity.class, UpdateWorkExpActivity.class, UpdateEduActivity.class,
				UpdateRewardActivity.class };
		String[] fields = { "introduction", "workInfo", "eduInfo", "addMessage" };
		for (int i = 0; i < screens.length; i++) {
			Activity edit = open(screens[i].asSubclass(Activity.class), new Intent()).get();
			EditText content = (EditText) edit.findViewById(R.id.content);
			// Content of only spaces is rejected, and the screen stays open.
			content.setText("   ");
			edit.findViewById(R.id.rightButton).performClick();
			assertEquals("请填写内容，或按返回取消更改", ShadowToast.getTextOfLatestToast());
			assertFalse(edit.isFinishing());
			// Spaces, %, + and & test that the text reaches the server whole; the index i makes
			// each text distinct.
			String text = "2010-2014 北京 50% A+B & C" + i;
			content.setText(text);
			saveAndClose(edit);
			Account saved = new Account();
			Account.parseDetail(saved, server(GlobalConstant.FETCH_FULL_INFO_URL));
			// Both the local account field and the server's copy must equal the text.
			assertEquals(text + "|" + text, join(a, fields[i]) + "|" + join(saved, fields[i]));
			// The local completity follows the server's after each save.
			assertEquals(server(GlobalConstant.FETCH_BASIC_INFO_URL).getInt("completity"), a.completity);
		}
		// After the four texts are saved the server scores the profile 71.
		assertEquals(71, a.completity);
	}

	@Test
	public void basicInfoSavesBirthdayRegionsAndSpinners() throws Exception {
		Account a = signIn(false); // no sex stored yet: the fields after it still show
		// Before parseDetail the degree spinner opens on item id 4.
		assertEquals(4, ((Spinner) open(UpdateBasicActivity.class, new Intent()).get().findViewById(R.id.degree)).getSelectedItemId());
		Account.parseDetail(a, server(GlobalConstant.FETCH_FULL_INFO_URL));
		UpdateBasicActivity edit = open(UpdateBasicActivity.class, new Intent()).get();
		assertEquals("张三|1990年01月01日", text(edit, R.id.name) + "|" + text(edit, R.id.birthday));
		edit.findViewById(R.id.birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 2 is shown as 3.
		date.updateDate(1988, 2, 9);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the date callback before the field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1988年3月9日", text(edit, R.id.birthday));
		pickRegion(edit, R.id.selectNowRegion, "广东", "深圳市");
		pickRegion(edit, R.id.selectOriginalRegion, "北京", "北京市");
		((Spinner) edit.findViewById(R.id.workExperience)).setSelection(4);
		((Spinner) edit.findViewById(R.id.degree)).setSelection(4);
		EditText name = (EditText) edit.findViewById(R.id.name);
		// An empty name is refused with a toast, and the screen stays open.
		name.setText("");
		edit.findViewById(R.id.rightButton).performClick();
		toast("姓名不能为空");
		assertFalse(edit.isFinishing());
		name.setText("王五");
		saveAndClose(edit);
		JSONObject base = server(GlobalConstant.FETCH_FULL_INFO_URL).getJSONObject("baseInfo");
		// The server keeps the birthday as yyyyMMdd and the regions as codes, while the local
		// account keeps region names; spinner position 4 is saved as 5 for both work length and
		// degree.
		assertEquals("王五|19880309|440300|110100|5|5|" + a.completity,
				join(base, "name", "birthday", "nowArea", "area", "workLenght", "degree", "completity"));
		assertEquals("王五|19880309|深圳市|北京市|5|5", join(a, "name", "birthday", "nowAreaName", "areaName", "workLen", "degree"));
	}

	@Test
	public void basicInfoSavesTextWithSpaceAndAmpersandWhole() throws Exception {
		Account a = signIn(true); // qq 12345
		MineActivity mine = open(MineActivity.class, new Intent()).get();
		assertTrue(Host.waitFor(() -> a.isDetailLoaded));
		click(mine, "我的简历");
		ActivityController<ResumePreviewActivity> c = open(ResumePreviewActivity.class, activityShadow(mine).getNextStartedActivity());
		// The first "修改" in the preview opens the basic-info editor.
		click(c.get(), "修改");
		UpdateBasicActivity edit = open(UpdateBasicActivity.class, activityShadow(c.get()).getNextStartedActivity()).get();
		((EditText) edit.findViewById(R.id.major)).setText("Computer Science");
		((EditText) edit.findViewById(R.id.homepage)).setText("http://a.example/?x=1&qq=2");
		saveAndClose(edit);
		c.pause().stop().restart().start().resume();
		// The qq value set at sign-in is not touched by this edit and must survive the save.
		String whole = "Computer Science|http://a.example/?x=1&qq=2|12345";
		assertEquals(whole, text(c.get(), R.id.profession) + "|" + text(c.get(), R.id.homepage) + "|" + text(c.get(), R.id.qq));
		Account fresh = new Account();
		Account.parseDetail(fresh, server(GlobalConstant.FETCH_FULL_INFO_URL));
		assertEquals(whole, join(fresh, "professional", "homePage", "qq"));
	}

	@Test
	public void jobIntentionSavesRegionCategoryAndSpinners() throws Exception {
		Account a = signIn(false);
		Account.parseDetail(a, server(GlobalConstant.FETCH_FULL_INFO_URL));
		UpdateJobIntensionActivity edit = open(UpdateJobIntensionActivity.class, new Intent()).get();
		// The expected job set at sign-in is shown by name.
		assertEquals("软件开发", text(edit, R.id.expectJobType));
		pickRegion(edit, R.id.expectRegion, "江苏", "苏州市");
		edit.findViewById(R.id.expectJobType).performClick();
		// The request code is kept so the category result can be sent back to this screen.
		ShadowActivity.IntentForResult started = activityShadow(edit).getNextStartedActivityForResult();
		SelectCategoryActivity level1 = open(SelectCategoryActivity.class, started.intent).get();
		tap((ListView) level1.findViewById(R.id.list), "销售/市场");
		SelectCategoryActivity level2 = open(SelectCategoryActivity.class, activityShadow(level1).getNextStartedActivity()).get();
		tap((ListView) level2.findViewById(R.id.list), "市场推广");
		// level 2 answers the caller's request (FLAG_ACTIVITY_FORWARD_RESULT)
		activityShadow(edit).callOnActivityResult(started.requestCode, activityShadow(level2).getResultCode(), activityShadow(level2).getResultIntent());
		assertEquals("市场推广", text(edit, R.id.expectJobType));
		int[] spinners = { R.id.jobType, R.id.expectSalary, R.id.jobStatus, R.id.arriveTime };
		// Positions for job type, salary, status and arrival time, in the order of spinners.
		int[] positions = { 1, 6, 2, 1 };
		for (int i = 0; i < 4; i++) {
			((Spinner) edit.findViewById(spinners[i])).setSelection(positions[i]);
		}
		saveAndClose(edit);
		// The server keeps the region as a code and the shown texts for the spinners; the local
		// account below keeps the region name.
		assertEquals("兼职|10000元以上|320500|市场推广|3|1周内", join(server(GlobalConstant.FETCH_FULL_INFO_URL).getJSONObject(
				"jobIntension"), "showJobType", "showExpectationSalary", "intentArea", "showExpectationIndustry", "openResume", "showPresenceTime"));
		assertEquals("兼职|10000元以上|苏州市|市场推广|3|" + server(GlobalConstant.FETCH_BASIC_INFO_URL).get("completity"), join(a,
				"showJobType", "showExpectationSalary", "intenAreaName", "intenPositionName", "openResume", "completity"));
	}

	@Test
	public void changePhotoUploadsAndMineShowsTheServersPhoto() throws Exception {
		Account a = signIn(false);
		ActivityController<MineActivity> c = open(MineActivity.class, new Intent());
		MineActivity mine = c.get();
		assertTrue(Host.waitFor(() -> a.isDetailLoaded));
		click(mine, "更换头像");
		ChangeHeadActivity change = open(ChangeHeadActivity.class, activityShadow(mine).getNextStartedActivity()).get();
		click(change, "选择图片并上传");
		Intent pick = activityShadow(change).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 7x5 PNG is built with ImageIO and registered at a content uri, so the picker result
		// can be read as an image.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri uri = Uri.parse("content://gallery/photo/1");
		shadowOf(change.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		// Delivers the gallery result, which starts the upload.
		activityShadow(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		toast("头像上传成功");
		c.pause().resume();
		// After the upload the screen shows the new 7-pixel-wide photo.
		assertEquals(7, head(mine).getWidth());
		a.isDetailLoaded = false; // as after a new sign-in: detail and photo come from the server
		c.pause().resume();
		assertTrue(Host.waitFor(() -> a.isDetailLoaded));
		assertEquals("7x5", head(mine).getWidth() + "x" + head(mine).getHeight());
		// the next account without a photo gets a default image the upload has not recycled
		Account b = signIn(false);
		c.pause().resume();
		assertTrue(Host.waitFor(() -> b.isDetailLoaded));
		assertFalse(head(mine).isRecycled());
	}

	@Test
	public void recordsPageOnScrollAndOpenTheJob() throws Exception {
		signIn(false);
		// Twelve applications (1006 and 1011 are skipped), so paging ends at 12.
		for (int id : new int[] { 1001, 1002, 1003, 1004, 1005, 1007, 1008, 1009, 1010, 1012, 1013, 1014 }) {
			NetHelper.get(GlobalConstant.APPLY_JOB_URL, new JSONObject().put("jobID", id));
		}
		RequestListActivity list = open(RequestListActivity.class, new Intent()).get();
		ListView results = (ListView) list.findViewById(R.id.results);
		assertTrue(Host.waitFor(() -> results.getCount() == 10));
		network(false); // page 2 fails; its retry loads page 2, not page 3
		results.setSelection(9);
		assertTrue(Host.waitFor(() -> "网络不可用，是否重试?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		network(true);
		// The positive button retries the failed page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> results.getCount() == 12));
		View row = results.getAdapter().getView(0, null, results);
		assertTrue(text(row, R.id.publishTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		results.performItemClick(row, 0, 0);
		Intent frame = activityShadow(list).getNextStartedActivity();
		// Row 0 is the last job applied to, 1014, and clicking it opens its job frame.
		assertEquals(JobFrameActivity.class.getName() + 1014, frame.getComponent().getClassName() + frame.getLongExtra("job_id", 0));
	}

	@Test
	public void statusAndDelegateSaveTheShownChoice() throws Exception {
		Account a = signIn(false); // server: status 1, entrust N
		// The local value 2 differs from the server's 1; the screen checks the matching radio
		// button, which shows it reads the local account.
		a.openResume = 2;
		ChangeStatusActivity status = open(ChangeStatusActivity.class, new Intent()).get();
		assertTrue(((Checkable) status.findViewById(R.id.radioConsider)).isChecked());
		// Saving the unchanged screen still sends the shown choice to the server.
		tapSave(status);
		assertEquals(2, server(GlobalConstant.FETCH_FULL_INFO_URL).getJSONObject("jobIntension").getInt("openResume"));
		ChangeDelegateActivity delegate = open(ChangeDelegateActivity.class, new Intent()).get();
		assertTrue(((Checkable) delegate.findViewById(R.id.radioNo)).isChecked());
		tapSave(delegate);
		assertEquals("N", server(GlobalConstant.FETCH_BASIC_INFO_URL).getString("entrust"));
		status = open(ChangeStatusActivity.class, new Intent()).get();
		click(status, "暂时不找工作");
		tapSave(status);
		delegate = open(ChangeDelegateActivity.class, new Intent()).get();
		click(delegate, "开启委托投递");
		tapSave(delegate);
		// Both choices reach the server, and the next line checks they reach the local account
		// too.
		assertEquals("3|Y", server(GlobalConstant.FETCH_FULL_INFO_URL).getJSONObject("jobIntension").getInt("openResume") + "|"
				+ server(GlobalConstant.FETCH_BASIC_INFO_URL).getString("entrust"));
		assertEquals("3|Y", a.openResume + "|" + a.entrust);
	}

	// ---- helpers ----

	private static void pickRegion(Activity caller, int button, String province, String city) {
		// Opens the region picker for button and reads the intent it started for a result.
		caller.findViewById(button).performClick();
		Intent started = activityShadow(caller).getNextStartedActivityForResult().intent;
		SelectRegionActivity picker = open(SelectRegionActivity.class, started).get();
		ListView list = (ListView) picker.findViewById(R.id.regionList);
		// The picker first lists these five provinces.
		assertEquals("北京|上海|广东|江苏|浙江", items(list));
		tap(list, province);
		tap(list, city);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, activityShadow(picker).getResultCode());
		// Hands the picker's result back to the caller, which then shows the city on the button.
		activityShadow(caller).receiveResult(started, Activity.RESULT_OK, activityShadow(picker).getResultIntent());
		assertEquals(city, text(caller, button));
	}

	/** "|"-joined values of JSON keys or Account fields */
	private static String join(Object from, String... names) throws Exception {
		// JSON keys are read with get, Account names as public fields through reflection; getField
		// throws when no public field has that name.
		String out = "";
		for (String n : names) {
			out += (out.isEmpty() ? "" : "|") + (from instanceof JSONObject ? ((JSONObject) from).get(n) : Account.class.getField(n).get(from));
		}
		return out;
	}


	private static JSONObject server(String url) {
		// Fetches url with no parameters and returns its data object.
		return NetHelper.get(url, null).data;
	}

	private static void toast(String text) {
		// The text is the failure message, so a timeout names the toast that never came.
		assertTrue(text, Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
	}

	private static void tapSave(Activity a) {
		// Clicks the button labelled "保存", waits for the screen to finish and checks the success
		// toast.
		click(a, "保存");
		assertTrue(Host.waitFor(a::isFinishing));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
	}

	private static void saveAndClose(Activity edit) {
		// Clicks the title bar's right button, waits for the screen to finish and checks the save
		// toast.
		edit.findViewById(R.id.rightButton).performClick();
		assertTrue(Host.waitFor(edit::isFinishing));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	private static Bitmap image(int res) {
		return BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), res);
	}

	private static Bitmap head(Activity a) {
		// Assumes the head ImageView holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.head)).getDrawable()).getBitmap();
	}

	private static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		// setup() runs the activity through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup();
	}


	private static String text(Object in, int id) {
		// Accepts an Activity, read through its decor view, or a View.
		View v = in instanceof Activity ? ((Activity) in).getWindow().getDecorView() : (View) in;
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String items(ListView list) {
		String out = "";
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row with adapter.getView, so rows off screen count too; each row's texts
			// are trimmed and joined with "|".
			out += (i == 0 ? "" : "|") + Host.texts(list.getAdapter().getView(i, null, list)).trim();
		}
		return out;
	}

	private static void tap(ListView list, String item) {
		// The item's index in items(list) is the position clicked, so the item must be in the
		// list.
		int i = Arrays.asList(items(list).split("\\|")).indexOf(item);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static List<View> find(View v, String text) {
		List<View> out = new ArrayList<View>();
		// Checks the view itself and then its children depth-first, invisible views included,
		// unlike Host.texts.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			out.add(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(find(((ViewGroup) v).getChildAt(i), text));
		}
		return out;
	}

	private static void click(Activity a, String text) {
		// Clicks the first view, in that depth-first order, that shows the text.
		find(a.getWindow().getDecorView(), text).get(0).performClick();
	}
}
