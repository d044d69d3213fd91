/*
 * Exercises the feedback screen, opened from the settings tab, against an AppHarness.Server that
 * answers feedback.php with 1. Submissions are decoded with SettingTest.query to check what was
 * sent. Invalid input must produce a toast and no request, and an unreachable server must produce
 * a failure toast.
 */
package com.calvetec.optimization.specialist.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	AppHarness.Server server;

	@Before
	public void setUp() throws Exception {
		server = new AppHarness.Server();
		// The reply the screen gets for a submission; each test then reads back the request the
		// server logged.
		server.answer("feedback.php", "1");
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Opens feedback from the settings tab. */
	private FeedbackActivity feedback() throws Exception {
		// Launches a fresh main activity on each call and follows the intent the feedback entry
		// starts, so the FeedbackActivity is built from the same intent the app would use.
		BatteryOptimizationSpecialistActivity main = AppHarness.launch();
		main.findViewById(R.id.rbt_setting).performClick();
		Activity setting = AppHarness.currentTab(main);
		setting.findViewById(R.id.main_setting_feedback).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		return Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
	}

	private static void submit(FeedbackActivity feedback, String content, String contact) {
		((EditText) feedback.findViewById(R.id.feedback_content)).setText(content);
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText(contact);
		feedback.findViewById(R.id.feedback_submit).performClick();
	}

	@Test
	public void feedbackReachesServerAsTypedAndCloses() throws Exception {
		FeedbackActivity feedback = feedback();
		// Space, &, = and % must all be encoded in the query and come back unchanged once decoded.
		submit(feedback, "电池 很好&省电=100%", "user@example.com");
		Map<String, String> params = SettingTest.query(server.request("feedback.php"));
		assertEquals("电池 很好&省电=100%", params.get("content"));
		assertEquals("user@example.com", params.get("contact"));
		assertEquals("电池优化专家", params.get("appname"));
		assertEquals("android", params.get("os"));
		// Only the key is checked, because the mac value depends on the device.
		assertTrue(params.containsKey("mac"));
		assertTrue(feedback.isFinishing());

		feedback = feedback();
		// An 11-digit phone number is accepted as contact, whereas 12345 in the next test is not.
		submit(feedback, "ok", "13800138000");
		assertEquals("13800138000", SettingTest.query(server.request("feedback.php")).get("contact"));
	}

	@Test
	public void badInputShowsMessageAndSendsNothing() throws Exception {
		FeedbackActivity feedback = feedback();
		// Each row holds content, contact and the expected toast: empty content, empty contact,
		// then a contact that is neither a valid phone number nor an email.
		String[][] cases = { { "", "13800138000", "请输入内容" }, { "内容", "", "请输入电话或邮箱" },
				{ "内容", "12345", "请输入正确的电话或邮箱" } };
		for (String[] c : cases) {
			submit(feedback, c[0], c[1]);
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// Validation stops every case before any request is made, and the screen stays open for
		// correction.
		assertNull(server.request("feedback.php"));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void noServerShowsNetworkFailureAndCloses() throws Exception {
		FeedbackActivity feedback = feedback();
		// Closing the server and routing to none makes the submission fail; the screen still
		// finishes after its failure toast.
		server.close();
		AppHarness.noServer();
		submit(feedback, "内容", "user@example.com");
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback.isFinishing());
	}
}
