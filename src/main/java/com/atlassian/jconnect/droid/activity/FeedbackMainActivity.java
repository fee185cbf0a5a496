/*
 * Shows a tabbed feedback screen with an optional help web page, a list of question types that
 * opens the send screen, and an inbox of the user's issues. onCreate checks the configuration and
 * the network first and finishes at once if either fails, skipping all setup. Otherwise it binds
 * the remote feedback service, creates the issue persister and the progress dialog, builds the
 * tabs and wires the return buttons. Each onResume shows the locally persisted issues, or the
 * spinner if only dummy issues are stored, then queues a server refresh whose callback replaces
 * the inbox and clears the spinner.
 */
package com.atlassian.jconnect.droid.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.atlassian.jconnect.droid.config.BaseConfigX;
import com.atlassian.jconnect.droid.config.JmcInit;
import com.atlassian.jconnect.droid.jira.Issue;
import com.atlassian.jconnect.droid.jira.IssuesWithComments;
import com.atlassian.jconnect.droid.persistence.IssuePersister;
import com.atlassian.jconnect.droid.service.AbstractWrappingServiceCallback;
import com.atlassian.jconnect.droid.service.RemoteFeedbackServiceBinder;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FeedbackMainActivity extends Activity {
	/**
	 * Created in initServiceBinder and released in onDestroy; it stays null when onCreate finished
	 * early, which is why onDestroy checks it.
	 */
	private volatile RemoteFeedbackServiceBinder feedbackServiceBinder;
	private IssuePersister issuePersister;
	private ProgressDialog spinner;
	/**
	 * The issues most recently bound to the inbox list; item clicks index into its issues() by
	 * position, so it must match the adapter's rows.
	 */
	private IssuesWithComments currentIssues;
	private TabHost tabHost;
	private volatile BaseConfigX baseConfig;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseConfig = new BaseConfigX(this);
		// check the config
		if (baseConfig.hasError()) {
			// On a config error the activity ends here, leaving the binder, persister, spinner and
			// tab host unset.
			Toast.makeText(getApplicationContext(), baseConfig.getError(),
					Toast.LENGTH_LONG).show();
			finish();
		} else if (!NetworkUtils.isConnect(getApplicationContext())) {
			Toast.makeText(
					getApplicationContext(),
					ResourceUtil.getStringId(this,
							"jconnect.droid.no_network_tips"), Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			// The setup calls below must finish before onResume, which uses issuePersister, the
			// spinner and the binder.
			JmcInit.start(this);
			setContentView(ResourceUtil.getLayoutId(this,
					"jconnect_droid_feedback_main"));

			initServiceBinder();
			issuePersister = new IssuePersister(this);
			initSpinner();
			initTabHost();
			initSubmitButton();
		}
	}

	private void initTabHost() {

		// setup() must run before any addTab call, since the activity builds the TabHost from its
		// own layout.
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		// read the help url from the customer service config
		String help_url = (String) GspConfigManager.getInstance()
				.getCustomerServiceConfig().get("help_url");
		String help = getResources().getString(
				ResourceUtil.getStringId(this, "jconnect.droid.tab_help"));
		String send = getResources().getString(
				ResourceUtil
						.getStringId(this, "jconnect.droid.create_feedback"));
		String inbox = getResources().getString(
				ResourceUtil
						.getStringId(this, "jconnect.droid.feedback_inbox"));

		// if there is a help url, it will be a three-tab layout
		if (help_url != null && !help_url.equals("")) {
			// With a help URL the tabs are help, send and inbox, so index 0 is the help page.
			tabHost.addTab(tabHost
					.newTabSpec("tab1")
					.setIndicator(
							help,
							getResources()
									.getDrawable(
											ResourceUtil
													.getDrawableId(
															this,
															"jconnect_droid_main_tab_help")))
					.setContent(ResourceUtil.getId(this, "tabFirst")));
			tabHost.addTab(tabHost
					.newTabSpec("tab2")
					.setIndicator(
							send,
							getResources()
									.getDrawable(
											ResourceUtil
													.getDrawableId(
															this,
															"jconnect_droid_main_tab_send")))
					.setContent(ResourceUtil.getId(this, "tabSecond")));

			tabHost.addTab(tabHost
					.newTabSpec("tab3")
					.setIndicator(
							inbox,
							getResources()
									.getDrawable(
											ResourceUtil
													.getDrawableId(
															this,
															"jconnect_droid_main_tab_inbox")))
					.setContent(ResourceUtil.getId(this, "tabThird")));
		} else {
			// Without a help URL only send and inbox are added, and index 0 becomes the send tab.
			tabHost.addTab(tabHost
					.newTabSpec("tab2")
					.setIndicator(
							send,
							getResources()
									.getDrawable(
											ResourceUtil
													.getDrawableId(
															this,
															"jconnect_droid_main_tab_send")))
					.setContent(ResourceUtil.getId(this, "tabSecond")));

			tabHost.addTab(tabHost
					.newTabSpec("tab3")
					.setIndicator(
							inbox,
							getResources()
									.getDrawable(
											ResourceUtil
													.getDrawableId(
															this,
															"jconnect_droid_main_tab_inbox")))
					.setContent(ResourceUtil.getId(this, "tabThird")));
		}

		// Alpha 150 of 255 makes the tab host background partly transparent.
		tabHost.setBackgroundColor(Color.argb(150, 22, 70, 150));
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (tabId.equals("tab3")) {

				}
			}
		});

		// resize the tab images
		TabWidget tw = tabHost.getTabWidget();

		// Each indicator's title and icon are found by the platform ids, so the casts expect the
		// default indicator layout; icons are set to 40 by 40 raw pixels, not density-scaled
		// units.
		for (int i = 0; i < tw.getChildCount(); i++) {
			TextView tv = (TextView) tw.getChildAt(i).findViewById(
					android.R.id.title);
			tv.setPadding(0, 3, 0, 0);
			ImageView image = (ImageView) tw.getChildAt(i).findViewById(
					android.R.id.icon);
			image.getLayoutParams().height = 40;
			image.getLayoutParams().width = 40;
		}

		// load url into the webView
		if (help_url != null && !help_url.equals("")) {
			WebView webView = (WebView) findViewById(ResourceUtil.getId(this,
					"jconnect.droid.feedbackmain.webview1"));
			// The page is loaded before sizing; the posted runnable adjusts the height only after
			// layout.
			webView.loadUrl(help_url);

			// size the web view once it has been laid out
			webView.post(new Runnable() {
				@Override
				public void run() {
					initHelpWebView();
				}
			});
		}

		// set up the list of current issues
		ListView list = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));
		// Posting defers sizing until the list has been laid out, when the tab widget reports a
		// real height rather than zero.
		list.post(new Runnable() {
			@Override
			public void run() {
				initIssueListView();
			}
		});

		// set up the list of question types
		ListView questionTypeList = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list2"));
		// Also deferred, so the question types are read and bound after the first layout pass.
		questionTypeList.post(new Runnable() {
			@Override
			public void run() {
				showQuestionTypeList();
			}
		});

	}

	/**
	 * All three return buttons do the same thing: they close this activity.
	 */
	private void initSubmitButton() {
		Button return1 = (Button) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.return1"));
		return1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FeedbackMainActivity.this.finish();
			}
		});

		Button return2 = (Button) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.return2"));
		return2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				FeedbackMainActivity.this.finish();
			}
		});

		Button return3 = (Button) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.return3"));
		return3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FeedbackMainActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cached issues are shown first so the inbox is filled before the network call.
		initLocalIssues();
		// re-find the list
		ListView list = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));
		// The refresh is queued on the UI thread after the current resume pass rather than run
		// inline.
		list.post(new Runnable() {
			public void run() {
				refreshIssuesFromServer();
			}
		});
	}

	protected void onDestroy() {
		if (feedbackServiceBinder != null) {
			// Releases the service binding made in initServiceBinder.
			feedbackServiceBinder.destroy();
		}
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the progress dialog from staying attached to a window that is no
		// longer in front.
		spinner.dismiss();
	}

	private void initLocalIssues() {
		currentIssues = issuePersister.getIssues();

		// With only dummy issues stored there is nothing to show, so the spinner stays up until
		// the server callback hides it.
		if (!IssuesWithComments.isDummyIssues(currentIssues)) {
			showIssues(currentIssues);
		} else {
			showSpinner();
		}
	}

	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(
				ResourceUtil.getMenuId(this, "jconnect_feedback_inbox_menu"),
				menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		int id = item.getItemId();
		// Refresh shows the spinner, redisplays cached issues, then asks the server for fresh
		// ones.
		if (id == ResourceUtil.getId(this, "jconnect.droid.feedbackinbox.refresh")) {
			showSpinner();
			initLocalIssues();
			refreshIssuesFromServer();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent returnedIntent) {
		super.onActivityResult(requestCode, resultCode, returnedIntent);

		switch (requestCode) {
		// The result of the send screen started with this request code is matched but takes no
		// action here.
		case FEEDBACK_SEND:

			break;
		}// end switch
	}

	/**
	 * Sizes the inbox list to fill what is left of the visible window: frame height minus tab
	 * widget height minus the title's height. With a 1184 px frame, a 120 px tab widget and a 60
	 * px title, the list gets 1004 px.
	 */
	private void initIssueListView() {
		// make the list view fill the screen
		ListView list = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));

		TextView title2 = (TextView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.title2"));
		// The title's layout-params height is used directly, so the arithmetic expects a fixed
		// pixel height there.
		int title_height = title2.getLayoutParams().height;
		Log.d("initListView", "title_height=" + title_height);

		int tabwidget_height = tabHost.getTabWidget().getHeight();

		Log.d("initListView", "tabwidget_height=" + tabwidget_height);

		Rect frame = new Rect();
		// The visible display frame excludes the status bar, so its height is the usable window
		// height.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int view_height = frame.height();
		Log.d("initListView", "view_height=" + view_height);

		list.getLayoutParams().height = view_height - tabwidget_height
				- title_height;

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,

			View view, int position, long id) {

				// The position maps straight to currentIssues because showIssues builds the rows
				// in the same order as issues().
				Issue selected = currentIssues.issues().get(position);
				Intent intent = new Intent(FeedbackMainActivity.this,
						ViewFeedbackMainActivity.class);
				intent.putExtra("com.atlassian.jconnect.droid.issue", selected);
				startActivity(intent);
			}
		});
	}

	/**
	 * Same sizing as initIssueListView, but for the help web view under its own title.
	 */
	private void initHelpWebView() {
		WebView webView = (WebView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.webview1"));
		TextView title = (TextView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.title3"));
		int title_height = title.getLayoutParams().height;
		Log.d("initWebView", "title_height=" + title_height);

		int tabwidget_height = tabHost.getTabWidget().getHeight();

		Log.d("initWebView", "tabwidget_height=" + tabwidget_height);

		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int view_height = frame.height();
		Log.d("initWebView", "view_height=" + view_height);
		webView.getLayoutParams().height = view_height - tabwidget_height
				- title_height;

	}

	/**
	 * Show list of issue contents for local issues that exists.
	 **/
	private void showIssues(IssuesWithComments issues) {
		// A null argument throws here before the list is touched; storing the issues first keeps
		// later clicks indexing the data shown.
		currentIssues = Preconditions.checkNotNull(issues);
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		String feedbackContent = "";

		for (Issue issue : currentIssues.issues()) {
			// The preview is the text of the last comment; an issue with no comments shows the
			// no-response string instead.
			if (!Iterables.isEmpty(issue.getComments())) {
				feedbackContent = Iterables.getLast(issue.getComments())
						.getText();

			} else {
				feedbackContent = getString(ResourceUtil.getStringId(this,
						"jconnect.droid.no_response"));
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage",
					ResourceUtil.getDrawableId(this,
							"jconnect_droid_main_list_chat"));
			map.put("ItemTitle", issue.getTitle());
			map.put("ItemDate", formatDateUpdated(issue.getDateUpdated()));
			map.put("ItemText", feedbackContent);
			listItem.add(map);
		}
		ListView list = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list1"));

		// Clearing the adapter first detaches the old rows before the new adapter is set.
		list.setAdapter(null);
		// The from keys and to view ids pair by index: ItemImage binds to the image view,
		// ItemTitle to the summary, and so on.
		String[] from = new String[] { "ItemImage", "ItemTitle", "ItemDate",
				"ItemText" };
		int[] to = new int[] {
				ResourceUtil
						.getId(this, "jconnect.droid.feedbackmain.ItemImage"),
				ResourceUtil.getId(this,
						"jconnect.droid.feedbackmain.issuesummary"),
				ResourceUtil
						.getId(this, "jconnect.droid.feedbackmain.update_date"),
				ResourceUtil
						.getId(this,
								"jconnect.droid.feedbackmain.last_comment_ellipsis") };
		// The ItemImage value is a drawable resource id, which SimpleAdapter sets on the image
		// view.
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
				ResourceUtil.getLayoutId(this,
						"jconnect_droid_feedback_main_listitem"), from, to);

		list.setAdapter(listItemAdapter);
	}

	private void showQuestionTypeList() {
		// get question types from the customer service config
		String question_list = (String) GspConfigManager.getInstance()
				.getCustomerServiceConfig().get("question_list");

		// Drops the first and last characters and every double quote, then splits on commas. For
		// ["Bug","Pay"] this gives Bug,Pay and the entries Bug and Pay; spaces after commas are
		// kept, and "[]" yields one empty entry.
		question_list = question_list.substring(1, question_list.length() - 1)
				.replaceAll("\"", "");
		final String[] typeList = question_list.split(",");

		Log.d("initQuestionType", "question_list=" + question_list);

		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

		for (String type : typeList) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemType", type);
			listItem.add(map);
		}

		ListView list = (ListView) findViewById(ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.list2"));

		list.setAdapter(null);
		String[] from = new String[] { "ItemType" };
		int[] to = new int[] { ResourceUtil.getId(this,
				"jconnect.droid.feedbackmain.ques_type") };
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
				ResourceUtil.getLayoutId(this,
						"jconnect_droid_feedback_main_listitem1"), from, to);

		list.setAdapter(listItemAdapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,

			View view, int position, long id) {

				// typeList is final so the listener can read it; positions match because rows were
				// built from it in order.
				String selected = typeList[position];
				Intent intent;

				intent = new Intent(FeedbackMainActivity.this,
						FeedbackSendActivity.class);
				intent.putExtra("jira_question_type", selected);
				// The chosen type goes to the send screen under jira_question_type; the result
				// returns to onActivityResult as FEEDBACK_SEND.
				startActivityForResult(intent, FEEDBACK_SEND);
			}
		});

	}

	/**
	 * A null date gives an empty string; otherwise year, month and day in the default time zone.
	 */
	private String formatDateUpdated(Date dateUpdated) {
		final String s;

		if (dateUpdated == null) {
			s = "";
		} else {
			// SimpleDateFormat is not thread-safe, so a fresh local instance is made per call
			// rather than shared.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			s = sdf.format(dateUpdated);
		}
		return s;
	}

	public void showSpinner() {
		spinner.show();
	}

	public void hideSpinner() {
		// hide keeps the dialog for reuse by showSpinner, unlike the dismiss in onPause.
		spinner.hide();
	}

	// ***************************************************************************
	// Internal helper methods
	//
	private void initServiceBinder() {
		feedbackServiceBinder = new RemoteFeedbackServiceBinder(this);
		// init must follow construction before getService is used in refreshIssuesFromServer.
		feedbackServiceBinder.init();
	}

	private void initSpinner() {
		spinner = new ProgressDialog(this);
		// Title and message are set from string resources; indeterminate because the refresh
		// reports no progress amount.
		spinner.setTitle(ResourceUtil.getStringId(this,
				"jconnect.droid.updating_feedback_inbox"));
		spinner.setIndeterminate(true);
		spinner.setMessage(getResources().getText(
				ResourceUtil.getStringId(this,
						"jconnect.droid.refreshing_feedback")));
	}

	public void refreshIssuesFromServer() {
		setProgressBarIndeterminateVisibility(true);
		// Any exception from getting the service or starting the request is logged and dropped, so
		// neither the spinner nor the title-bar progress is cleared on this path.
		try {
			feedbackServiceBinder.getService().retrieveFeedbackItems(
					new IssuesRetrievedCallback(this));
		} catch (Exception e) {
			Log.e("refreshIssuesFromServer", "exception", e);
		}
	}

	/**
	 * Static, so it does not implicitly capture the activity; the owner reaches it through the
	 * wrapping base class and is passed into each callback.
	 */
	private static final class IssuesRetrievedCallback extends
			AbstractWrappingServiceCallback<FeedbackMainActivity, IssuesWithComments> {

		public IssuesRetrievedCallback(FeedbackMainActivity owner) {
			super(owner);
		}

		@Override
		protected void onSuccess(FeedbackMainActivity owner, IssuesWithComments result) {
			// An empty result leaves the cached inbox on screen instead of clearing it.
			if (result.hasIssues()) {
				owner.showIssues(result);
			}
			owner.hideSpinner();
			owner.setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onFailure(FeedbackMainActivity owner, IssuesWithComments result) {
			owner.hideSpinner();
			owner.setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Request code pairing the question-type click with onActivityResult.
	 */
	private static final int FEEDBACK_SEND = 1;

}
