/*
 * Robolectric tests for the customer support feedback screens, driven from a real
 * Cocos2dxActivity. setUp seeds the cached config with a jira node holding a help URL and two
 * question types, turns off remote config reading, and initialises GspEnvironment, waiting until
 * every module has reported. The tests then open the main feedback screen, send feedback and read
 * it back from the inbox, and reply to an issue with picked images. They also check that each
 * screen refuses to open without a user, a config or a network.
 */
package com.atlassian.jconnect.droid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.atlassian.jconnect.droid.HEJiraParams;
import com.atlassian.jconnect.droid.util.ResourceUtil;
import com.misarel.android.CustomerSupportClient;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.CallbackModuleInit;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.customersupport.GspCustomerSupportAgent;
import com.misarel.testutil.MainLooper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * NATIVE graphics mode gives real bitmap drawing and PNG encoding, which picture relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackTest {

    /** The picker's answer: the path given in the picked URI. */
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // One row whose only value is the path query parameter. MatrixCursor requires the row
            // length to match the projection, so a caller must ask for exactly one column.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {uri.getQueryParameter("path")});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider methods are stubs; only query is used.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in setUp for every test; the tests look for started screens on its shadow.
     */
    private Cocos2dxActivity game;

    @Before
    public void setUp() throws Exception {
        game = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        // Set as the held main activity before any client or agent call.
        MainActivityHolder.setActivity(game);
        // The config cache must hold this JSON before init, because with remote reading off
        // GspConfigManager.readConfig returns the cached string.
        GspLocalSetting.getInstance().setStringValueByKey(app, GspLocalSetting.KEY.game_config_info_json_fromat,
                "{\"jira\":{\"is_open\":\"true\",\"help_url\":\"http://127.0.0.1:1/help\",\"question_list\":[\"Bug\",\"Pay\"]}}");
        GspEnvironment.setReadRemoteJsonConfigInfo(false);
        // Captured by the callback and the idle condition, so it must be effectively final. Adding
        // even a null message makes it non-empty and ends the wait.
        List<String> done = new ArrayList<>();
        GspEnvironment.getInstance().init(app, "app1", "key1", GspEnvironment.ServerNode.QA, new CallbackModuleInit() {
            public void onMoudleComplete(GspEnvironment.GspModuleId m, GspErrorCode c, String s) {
            }

            public void onAllMoudleComplete(GspErrorCode c, String s) {
                done.add(s);
            }
        });
        MainLooper.idleUntil(() -> !done.isEmpty());
        // Clears any jira uid a previous test set, so theOtherScreensOpenOnlyWithAUser starts
        // without a user.
        HEJiraParams.getInstance().setUid(null);
    }

    private void idle() {
        // Runs every task queued on the main looper, so posted work finishes before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View view(Activity activity, String name) {
        // Views are looked up by resource name through ResourceUtil rather than by R ids.
        return activity.findViewById(ResourceUtil.getId(activity, name));
    }

    private ActivityController<FeedbackMainActivity> openMain() {
        // The constructor argument does not decide whether the screen opens; the first test shows
        // that the game user id set on GspEnvironment does.
        new CustomerSupportClient("ignored").showDialog();
        Intent open = shadowOf(game).getNextStartedActivity();
        assertEquals(FeedbackMainActivity.class.getName(), open.getComponent().getClassName());
        // The screen is built from the captured intent, then idle lets its posted work finish.
        ActivityController<FeedbackMainActivity> main = Robolectric.buildActivity(FeedbackMainActivity.class, open).setup();
        idle();
        return main;
    }

    @Test
    public void feedbackOpensOnlyWithAUserConfigAndNetwork() throws Exception {
        new CustomerSupportClient("u1").showDialog();
        // No game user id has been set yet, so nothing starts even though the client was given u1.
        assertNull(shadowOf(game).getNextStartedActivity());

        GspEnvironment.getInstance().setGameUserId("u1");
        FeedbackMainActivity main = openMain().get();
        TabHost tabs = main.findViewById(android.R.id.tabhost);
        // With help_url in the config, the screen opens on tab1 and loads that URL; question_list
        // gives the two types.
        assertEquals("tab1", tabs.getCurrentTabTag());
        assertEquals("http://127.0.0.1:1/help", shadowOf((android.webkit.WebView) view(main, "jconnect.droid.feedbackmain.webview1")).getLastLoadedUrl());
        ListView types = (ListView) view(main, "jconnect.droid.feedbackmain.list2");
        assertEquals(2, types.getAdapter().getCount());

        // getCustomerServiceConfig returns the live map, so removing help_url here changes what
        // the next screen sees; without it the screen opens on tab2.
        GspConfigManager.getInstance().getCustomerServiceConfig().remove("help_url");
        FeedbackMainActivity noHelp = Robolectric.buildActivity(FeedbackMainActivity.class).setup().get();
        assertEquals("tab2", ((TabHost) noHelp.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        // With no active network, the screen finishes during create and shows the no_network_tips
        // toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        FeedbackMainActivity offline = Robolectric.buildActivity(FeedbackMainActivity.class).create().get();
        assertTrue(offline.isFinishing());
        assertEquals(app.getString(ResourceUtil.getStringId(app, "jconnect.droid.no_network_tips")), ShadowToast.getTextOfLatestToast());

        // A null customer service config also finishes the screen, with its own toast;
        // GspConfigManager's getCustomerServiceConfig does not reload the cache, so the null
        // stays.
        GspConfigManager.getInstance().setCustomerServiceConfig(null);
        FeedbackMainActivity unconfigured = Robolectric.buildActivity(FeedbackMainActivity.class).create().get();
        assertTrue(unconfigured.isFinishing());
        assertEquals("Customer support is not configured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sentFeedbackShowsInTheInbox() throws Exception {
        GspEnvironment.getInstance().setGameUserId("u1");
        ActivityController<FeedbackMainActivity> main = openMain();
        ListView types = (ListView) view(main.get(), "jconnect.droid.feedbackmain.list2");
        // Item 0 is the first question type, Bug, which reaches the send screen as the
        // jira_question_type extra.
        types.performItemClick(types.getChildAt(0), 0, 0);
        Intent write = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals("Bug", write.getStringExtra("jira_question_type"));

        FeedbackSendActivity send = Robolectric.buildActivity(FeedbackSendActivity.class, write).setup().get();
        assertEquals("Bug", ((TextView) view(send, "jconnect.droid.feedbacksend.type")).getText().toString());
        ((EditText) view(send, "jconnect.droid.feedbacksend.feedback1")).setText("game freezes");
        // Sending finishes the send screen with RESULT_OK once the main looper has run.
        view(send, "jconnect.droid.feedbacksend.send1").performClick();
        idle();
        assertTrue(send.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

        // The inbox is read only after the main screen goes through pause and resume and the
        // looper is idled.
        main.pause().resume();
        idle();
        ListView inbox = (ListView) view(main.get(), "jconnect.droid.feedbackmain.list1");
        assertEquals(1, inbox.getAdapter().getCount());
        View row = inbox.getAdapter().getView(0, null, inbox);
        // The summary joins type and text, so Bug and game freezes give Bug: game freezes. The
        // date is today's as yyyy-MM-dd, and an unanswered issue shows No response yet.
        assertEquals("Bug: game freezes", ((TextView) row.findViewById(ResourceUtil.getId(app, "jconnect.droid.feedbackmain.issuesummary"))).getText().toString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                ((TextView) row.findViewById(ResourceUtil.getId(app, "jconnect.droid.feedbackmain.update_date"))).getText().toString());
        assertEquals("No response yet",
                ((TextView) row.findViewById(ResourceUtil.getId(app, "jconnect.droid.feedbackmain.last_comment_ellipsis"))).getText().toString());
    }

    private File picture(String name) throws Exception {
        // A 20 by 20 PNG of one solid colour, written to the app's files directory so the picker
        // can hand back its path.
        File file = new File(app.getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void pick(ViewFeedbackMainActivity view, File file) {
        view(view, "jconnect.droid.viewfeedback.main.image_button").performClick();
        Intent picker = shadowOf(view).getNextStartedActivityForResult().intent;
        // Answers the picker with a content URI under the media authority that carries the file
        // path, such as ...media/1?path=<files dir>/p0.png, which Pictures.query returns as the
        // picked path.
        shadowOf(view).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1?path=" + file.getPath())));
    }

    private List<String> temporaryCopies() {
        List<String> copies = new ArrayList<>();
        // Copies are the jconnect*.jpg files in java.io.tmpdir; comparing with a list taken
        // earlier leaves out files left by other runs.
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("jconnect") && n.endsWith(".jpg"));
        for (File f : files) {
            copies.add(f.getPath());
        }
        return copies;
    }

    @Test
    public void anInboxItemOpensAndTakesRepliesWithImages() throws Exception {
        // Registers Pictures under the media authority, so the URIs built in pick resolve to it.
        Robolectric.setupContentProvider(Pictures.class, "media");
        GspEnvironment.getInstance().setGameUserId("u1");
        ActivityController<FeedbackMainActivity> main = openMain();
        ListView types = (ListView) view(main.get(), "jconnect.droid.feedbackmain.list2");
        // Item 1 is the second question type, Pay.
        types.performItemClick(types.getChildAt(1), 1, 1);
        FeedbackSendActivity send = Robolectric.buildActivity(FeedbackSendActivity.class,
                shadowOf(main.get()).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) view(send, "jconnect.droid.feedbacksend.feedback1")).setText("not credited");
        view(send, "jconnect.droid.feedbacksend.send1").performClick();
        idle();
        main.pause().resume();
        idle();
        ListView inbox = (ListView) view(main.get(), "jconnect.droid.feedbackmain.list1");
        inbox.performItemClick(inbox.getAdapter().getView(0, null, inbox), 0, 0);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        ViewFeedbackMainActivity view = Robolectric.buildActivity(ViewFeedbackMainActivity.class, open).setup().get();
        // The new issue's view starts with one entry.
        assertEquals(1, view.getListAdapter().getCount());

        EditText reply = (EditText) view(view, "jconnect.droid.viewfeedback.main.reply_text");
        View sendReply = view(view, "jconnect.droid.viewfeedback.main.reply_button");
        reply.setText("hey");
        sendReply.performClick();
        // A reply of hey is refused with the content_tips1 toast.
        assertEquals(app.getString(ResourceUtil.getStringId(app, "jconnect.droid.content_tips1")), ShadowToast.getTextOfLatestToast());
        reply.setText("");
        sendReply.performClick();
        idle();
        // An empty reply adds nothing either; the list stays at one entry.
        assertEquals(1, view.getListAdapter().getCount());

        View thumbnails = view(view, "jconnect.droid.viewfeedback.main.linearLayout3");
        // The thumbnail row is hidden until a picture is picked.
        assertEquals(View.GONE, thumbnails.getVisibility());
        List<String> before = temporaryCopies();
        for (int i = 0; i < 4; i++) {
            pick(view, picture("p" + i + ".png"));
        }
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        // A fifth press after four pictures only shows the upload_image_tips toast.
        view(view, "jconnect.droid.viewfeedback.main.image_button").performClick();
        assertEquals(app.getString(ResourceUtil.getStringId(app, "jconnect.droid.upload_image_tips")), ShadowToast.getTextOfLatestToast());
        List<String> copies = temporaryCopies();
        copies.removeAll(before);
        // Each pick left one new temporary jpg copy.
        assertEquals(4, copies.size());

        view(view, "jconnect.droid.viewfeedback.main.imageView1").performClick();
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog raised by the first thumbnail deletes that picture's copy, leaving
        // three.
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, copies.stream().filter(p -> new File(p).exists()).count());

        reply.setText("please check again");
        sendReply.performClick();
        idle();
        // A valid reply with pictures adds the second entry, empties the text, deletes every
        // remaining copy and hides the thumbnails again.
        assertEquals(2, view.getListAdapter().getCount());
        assertEquals("", reply.getText().toString());
        assertEquals(0, copies.stream().filter(p -> new File(p).exists()).count());
        assertEquals(View.GONE, thumbnails.getVisibility());
    }

    @Test
    public void theOtherScreensOpenOnlyWithAUser() {
        GspCustomerSupportAgent agent = GspCustomerSupportAgent.getInstance();
        // With the uid cleared in setUp, none of these three calls starts a screen or leaves a
        // dialog showing.
        agent.showJiraFeedbackActivity(game);
        agent.showJiraFeedbackInboxActivity(game);
        agent.showJiraDialog(game);
        assertNull(shadowOf(game).getNextStartedActivity());
        // Passes when no dialog was ever created or when the latest one is not showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Once a uid is set, each call opens its screen: FeedbackActivity, then
        // FeedbackInboxActivity, then FeedbackActivity again through the dialog's positive button.
        HEJiraParams.getInstance().setUid("u1");
        agent.showJiraFeedbackActivity(game);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        agent.showJiraFeedbackInboxActivity(game);
        assertEquals(FeedbackInboxActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        agent.showJiraDialog(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }
}
