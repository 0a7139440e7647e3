/*
 * Boots the app under Robolectric through AppBridge and checks two paths. A Cordova call from the
 * page is answered as a status name followed by a JSON payload, including the distinct error
 * statuses for an unknown service and an unknown action. MyProgressDialog puts its title, message
 * and progress tips into the views of its layout.
 */
package com.collection.audio.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.collection.audio.client.activity.MainActivity;
import com.collection.audio.client.view.MyProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsFromManifestAndRunsPluginActionsThroughCordova() {
        AppBridge app = AppBridge.start();
        assertTrue(MyApplication.getContext() != null);
        assertEquals(app.activity, MainActivity.mainActivity);
        // next waits up to the given milliseconds for the next answer on the callback id that exec
        // returned, e.g. status OK and the JSON string of the root path.
        assertEquals("OK \"file:///android_asset/www\"", app.next(app.exec("SystemPlugin", "rootPathAction", "[]"), 1000));
        // An unknown service and an unknown action on a known service get different statuses, so
        // both branches are pinned here.
        assertEquals("CLASS_NOT_FOUND_EXCEPTION \"Class not found\"", app.next(app.exec("NoSuchPlugin", "x", "[]"), 1000));
        assertEquals("INVALID_ACTION \"Invalid action\"", app.next(app.exec("SystemPlugin", "noSuchAction", "[]"), 1000));
    }

    @Test
    public void progressDialogShowsTitleAndMessage() {
        AppBridge app = AppBridge.start();
        MyProgressDialog dialog = new MyProgressDialog(app.activity).setTitle("上传").setMessage("请稍候");
        dialog.show();
        // Progress is set after show(), so the tips view is expected to update on a dialog that is
        // already laid out.
        dialog.setMax(10).setProgress(4).setProgressTips("4/10");
        TextView title = dialog.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("上传", title.getText().toString());
        assertEquals("请稍候", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // No image is given here, and the image view is expected to stay GONE.
        assertEquals(View.GONE, dialog.findViewById(R.id.image).getVisibility());
        assertEquals("4/10", ((TextView) dialog.findViewById(R.id.progress_bar_tips)).getText().toString());
    }
}
