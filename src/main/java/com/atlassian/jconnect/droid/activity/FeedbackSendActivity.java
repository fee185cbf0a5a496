/*
 * Builds a feedback issue from a text and gallery images, then hands it to the remote feedback
 * service. onCreate sets up the binder and wires the Return, Send and Add Image buttons. Each
 * picked image goes through onActivityResult, which resolves its file path, stores a compressed
 * copy's path in selectedImages and shows it in the next free image view. send turns that list
 * into attachments and calls the service, and SentCallback reports the outcome back to the
 * activity. The binder is set up in onCreate, so that send can reach the service, and released in
 * onDestroy.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.atlassian.jconnect.droid.config.JmcInit;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.FeedbackAttachment;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.atlassian.jconnect.droid.util.ImageUtil;
import com.atlassian.jconnect.droid.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a feedback of the question type FeedbackMainActivity passes in "jira_question_type": a
 * text and up to four images. Send creates a feedback issue through the feedback service and
 * returns; Return leaves.
 */
public class FeedbackSendActivity extends Activity {
	/**
	 * Matches the four entries of IMAGE_VIEWS; onActivityResult indexes that array by the list
	 * size, so the two must stay equal.
	 */
	private static final int MAX_IMAGE_COUNT = 4;
	/**
	 * Request code that marks the gallery pick when its result comes back in onActivityResult.
	 */
	private static final int ATTACHMENT_IMAGE = 1;
	private static final String[] IMAGE_VIEWS = { "imageView1", "imageView2", "imageView3", "imageView4" };

	private RemoteFeedbackServiceBinder serviceBinder;
	private String questionType;
	/**
	 * Paths of the compressed copies, in the order they were picked; entry i is shown in
	 * IMAGE_VIEWS[i] and sent as "screenshot" + i.
	 */
	private final List<String> selectedImages = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JmcInit.start(this);
		setContentView(ResourceUtil.getLayoutId(this, "jconnect_droid_feedback_send"));
		serviceBinder = new RemoteFeedbackServiceBinder(this);
		serviceBinder.init();

		// The same string is shown in the "type" view and prefixed to the issue summary in send.
		questionType = getIntent().getStringExtra("jira_question_type");
		((TextView) view("type")).setText(questionType);
		view("return1").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		view("send1").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		view("btnImage1").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The limit is checked when the button is pressed, and the list grows only in
				// onActivityResult, so at most four images are kept.
				if (selectedImages.size() < MAX_IMAGE_COUNT) {
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
							ATTACHMENT_IMAGE);
				} else {
					Toast.makeText(FeedbackSendActivity.this,
							ResourceUtil.getStringId(FeedbackSendActivity.this, "jconnect.droid.upload_image_tips"),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Looks up views by resource name under a fixed prefix, e.g. "send1" resolves to the id
	 * "jconnect.droid.feedbacksend.send1".
	 */
	private View view(String name) {
		return findViewById(ResourceUtil.getId(this, "jconnect.droid.feedbacksend." + name));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores results for other request codes and picks the user cancelled.
		if (requestCode != ATTACHMENT_IMAGE || resultCode != RESULT_OK) {
			return;
		}
		// The DATA column of the media store holds the picked image's file path.
		String[] column = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(data.getData(), column, null, null, null);
		// The path is null when the query returns no row; getCompressPathName then decides whether
		// the image can be used.
		String imagePath = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(column[0])) : null;
		cursor.close();
		// The list keeps the compressed copy's path, not the original; a null path means nothing
		// is added.
		String tempPath = ImageUtil.getCompressPathName(imagePath);
		if (tempPath == null) {
			Toast.makeText(this, ResourceUtil.getStringId(this, "jconnect.droid.invalid_image"), Toast.LENGTH_LONG).show();
			return;
		}
		// After the add, size - 1 is the new image's index: a third image gives size 3 and goes
		// into imageView3.
		selectedImages.add(tempPath);
		((ImageView) view(IMAGE_VIEWS[selectedImages.size() - 1])).setImageURI(Uri.parse(tempPath));
	}

	private void send() {
		// Trimmed, so a text made only of whitespace counts as empty and is refused.
		String text = ((EditText) view("feedback1")).getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, ResourceUtil.getStringId(this, "jconnect.droid.content_tips1"), Toast.LENGTH_LONG).show();
			return;
		}
		List<FeedbackAttachment> attachments = new ArrayList<FeedbackAttachment>();
		for (int i = 0; i < selectedImages.size(); i++) {
			attachments.add(FeedbackAttachment.temporary("screenshot" + i, selectedImages.get(i)));
		}
		// Send stays disabled while the request runs; only onFailure enables it again, because on
		// success the activity finishes.
		view("send1").setEnabled(false);
		// The summary joins the type and the text, e.g. "Bug" and "crash" become "Bug: crash".
		serviceBinder.getService().createFeedback(questionType + ": " + text, attachments, new SentCallback(this));
	}

	/**
	 * Being a static nested class, it holds no implicit reference to the activity; the owner
	 * reaches the handlers through the wrapping base class.
	 */
	private static final class SentCallback extends AbstractWrappingServiceCallback<FeedbackSendActivity, Issue> {

		SentCallback(FeedbackSendActivity owner) {
			super(owner);
		}

		@Override
		protected void onSuccess(FeedbackSendActivity owner, Issue result) {
			Toast.makeText(owner, ResourceUtil.getStringId(owner, "jconnect.droid.feedback_sent"), Toast.LENGTH_SHORT).show();
			// RESULT_OK tells the activity that started this one that the feedback was sent.
			owner.setResult(RESULT_OK);
			owner.finish();
		}

		@Override
		protected void onFailure(FeedbackSendActivity owner, Issue result) {
			Toast.makeText(owner, ResourceUtil.getStringId(owner, "jconnect.droid.feedback_sending_failed"),
					Toast.LENGTH_LONG).show();
			// Enables Send again so the user can retry with the same text and images.
			owner.view("send1").setEnabled(true);
		}
	}

	@Override
	protected void onDestroy() {
		serviceBinder.destroy();
		super.onDestroy();
	}
}
