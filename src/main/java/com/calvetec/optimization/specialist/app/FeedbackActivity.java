/*
 * Takes a feedback message and contact details, checks them, and sends them as a GET request to a
 * feedback address before closing the screen. The checks run in order: the message must be
 * non-empty, then the contact must be non-empty, then it must pass as an email or a phone number.
 * Each failed check shows a prompt and keeps the screen open.
 */
package com.calvetec.optimization.specialist.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.calvetec.optimization.specialist.tool.Tools;

import java.net.URLEncoder;

public class FeedbackActivity extends Activity {

	EditText mContent, mContact;
	Button mSubmit;
	String mContentStr, mContactStr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		mContent = (EditText) findViewById(R.id.feedback_content);
		mContact = (EditText) findViewById(R.id.feedback_contact); 
		mSubmit = (Button) findViewById(R.id.feedback_submit);
		mSubmit.setOnClickListener(mOnClickListener);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A null or empty message gives the same prompt, and the same is true for the contact.
			Editable editable = mContent.getText();
			if(editable!=null){
				mContentStr = editable.toString();
				if(!TextUtils.isEmpty(mContentStr)){
					editable = mContact.getText();
					if(editable!=null){
						mContactStr = editable.toString();
						if(!TextUtils.isEmpty(mContactStr)){
							if(Tools.isEmail(mContactStr)||Tools.isPhoneNumber(mContactStr)){
								try {
									// The contact and message are URL-encoded as UTF-8; the MAC
									// address and app name go into the URL unencoded.
									Tools.getHttpContent("http://203.0.113.10/common/feedback.php?mac=" + Tools.getLocalMacAddress(FeedbackActivity.this) 
											+ "&appname=电池优化专家"
											+ "&contact=" + URLEncoder.encode(mContactStr, "UTF-8") 
											+ "&content=" + URLEncoder.encode(mContentStr, "UTF-8")
											+ "&os=android");
								} catch (Exception e) {
									Tools.showInfo(FeedbackActivity.this, "网络连接失败");
									e.printStackTrace();
								}
								// Runs after a send failure too, so the screen closes once the
								// failure notice has been shown.
								finish();
							}else{
								Tools.showInfo(FeedbackActivity.this, "请输入正确的电话或邮箱");
							}
						}else{
							Tools.showInfo(FeedbackActivity.this, "请输入电话或邮箱");
						}
					}else{
						Tools.showInfo(FeedbackActivity.this, "请输入电话或邮箱");
					}
				}else{
					Tools.showInfo(FeedbackActivity.this, "请输入内容");
				}
			}else{
				Tools.showInfo(FeedbackActivity.this, "请输入内容");
			}
		}
	};

}
