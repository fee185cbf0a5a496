/*
 * Checks the UI helpers in this package against a Robolectric Cocos2dxActivity held by
 * MainActivityHolder. BubbleAlertDialog and EditBox hand their results to callbacks on the GL
 * thread; LuaHelper's setup is judged by its log and ConvertUtil by its JSON conversion. Each
 * click or key press is followed by idling the main looper and then GlThread.drain. That way, work
 * posted to the UI thread and then queued for the GL thread has run before calls is checked. Each
 * callback records its text together with the thread it ran on.
 */
package com.misarel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.misarel.testutil.GlThread;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Cocos2dxActivity activity;
    /**
     * A thread-safe list, because callbacks append from the GL thread while the test thread reads
     * it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
        MainActivityHolder.setActivity(activity);
    }

    private String thread() {
        return GlThread.onGlThread() ? "gl" : "other";
    }

    @Test
    public void alertDialogIsBuiltOnceAndButtonsCallBackOnTheGlThread() throws Exception {
        BubbleAlertDialog dialog = new BubbleAlertDialog("T", "M", "Yes", "No", new AlertCallback() {
            @Override
            public void positiveButtonClicked() {
                calls.add("yes " + thread());
            }

            @Override
            public void negativeButtonClicked() {
                calls.add("no " + thread());
            }
        });
        dialog.show();
        // show builds and displays a real AlertDialog, which is reached here through the shadow.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("M", shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second show reuses the same dialog instead of building another.
        dialog.show();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both button callbacks were queued for the GL thread; drain runs them so both are
        // recorded and tagged gl.
        GlThread.drain(activity);
        assertEquals(List.of("yes gl", "no gl"), calls);
    }

    /**
     * Shows an edit box holding the text old and idles the main looper so it gets attached. It
     * then takes the newest window root, whose first child is the text field. Only onSuccess
     * records anything.
     */
    private EditText showEditBox() {
        new EditBox().createAndShow(10, "old", new InvokeCallback() {
            @Override
            public void onSuccess(Object msg) {
                calls.add(msg + " " + thread());
            }

            @Override
            public void onError(int code, String msg) {
            }

            @Override
            public void onCancel() {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        List<View> roots = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ViewGroup layout = (ViewGroup) roots.get(roots.size() - 1);
        return (EditText) layout.getChildAt(0);
    }

    /**
     * Sends a full key press, down then up.
     */
    private static void press(EditText field, int keyCode) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void editBoxEnterHandsTheTextOnAndBackOnlyRemoves() throws Exception {
        EditText field = showEditBox();
        assertEquals("old", field.getText().toString());
        field.setText("typed");
        // Enter passes the typed text to onSuccess on the GL thread and removes the box's window.
        press(field, KeyEvent.KEYCODE_ENTER);
        GlThread.drain(activity);
        assertEquals(List.of("typed gl"), calls);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().contains(field.getParent()));

        EditText second = showEditBox();
        // Back removes the window without calling onSuccess, so the list still holds one entry.
        press(second, KeyEvent.KEYCODE_BACK);
        GlThread.drain(activity);
        assertEquals(1, calls.size());
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().contains(second.getParent()));
    }

    @Test
    public void luaEnvOpens() {
        LuaHelper.initLuaEnv();
        // Success is judged only by LuaHelper's log line.
        assertTrue(ShadowLog.getLogsForTag(LuaHelper.TAG).stream().anyMatch(l -> l.msg.equals("initLuaEnv successfully")));
    }

    @Test
    public void convertUtilTurnsNestedJsonIntoMapsAndLists() throws Exception {
        // Nested objects become maps and arrays become lists at every level, with numbers kept as
        // Integer.
        Map<String, Object> map = ConvertUtil.JSONObject2Map(new JSONObject("{\"a\":1,\"b\":{\"c\":[1,{\"d\":\"e\"},[2]]}}"));
        assertEquals(1, map.get("a"));
        Map<?, ?> b = (Map<?, ?>) map.get("b");
        List<?> c = (List<?>) b.get("c");
        assertEquals(1, c.get(0));
        assertEquals("e", ((Map<?, ?>) c.get(1)).get("d"));
        assertEquals(List.of(2), c.get(2));
        assertNotNull(map);
    }
}
