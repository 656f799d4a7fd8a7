package com.belsaria.ikonclient;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.belsaria.ikonclient.host.HomeServer;
import com.belsaria.ikonclient.objects.BaseProject;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** Jobs 9 to 13 and 17: a project's session against the home-server stand-in. */
public class SessionTest extends AppTestBase {
    private HomeServer server;
    private long id;

    @Before
    public void startServer() throws Exception {
        acceptPopups();
        server = new HomeServer("127.0.0.1", 0);
        id = addProject("Home", "127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private ActivityController<IkonCordovaActivity> open(long projectId) {
        Intent intent = new Intent(app, IkonCordovaActivity.class).putExtra("project_id", projectId);
        return Robolectric.buildActivity(IkonCordovaActivity.class, intent).setup();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String loaded(IkonCordovaActivity activity) {
        return shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
    }

    @Test
    public void localContentIsDownloadedUnpackedAndLoaded() throws Exception {
        IkonCordovaActivity activity = open(id).get();
        BaseProject project = BaseProject.newInstance(app, id);
        File index = new File(project.getPath(), "www/suite-1/index.html");
        await(() -> index.isFile() && index.toURI().toString().replace("file:/", "file:///").equals(loaded(activity)));
        assertTrue(project.getDatabaseFile().isFile());
        assertEquals(app.getString(R.string.message_loading_project), ((TextView) activity.findViewById(R.id.progressText)).getText().toString());
    }
}
