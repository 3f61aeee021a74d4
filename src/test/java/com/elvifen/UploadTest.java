/*
 * Tests how label photos reach the upload server, under Robolectric with AppDriver playing the
 * host. A photo taken on the edit screen gets an ImageDb row and is sent, and the row's uploaded
 * column tells sent rows from unsent ones. A connectivity broadcast resends only the unsent rows.
 * The tests read that column through imageIds and check the server side through
 * AppDriver.sUploadServer, which lasts as long as the sandbox, so each test checks only the ids it
 * made. Changes to the JVM-wide upload.port property are undone in a finally block before the app
 * uploads again.
 */
package com.elvifen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elvifen.dev.AppDriver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UploadTest {

    /**
     * JUnit builds a new instance for each test, so each test gets a new driver with an empty back
     * stack and no pending intent.
     */
    private final AppDriver mDriver = new AppDriver();

    /** Takes a front label photo for a new tasting on the edit screen; the app then starts the upload service. */
    private void takeLabelPhoto() throws Exception {
        // step waits until the app is idle, so the edit screen is up before the click.
        mDriver.step("menu:menu_add");
        // A real 64 by 48 PNG in the cache dir serves as the camera's picture; result() copies it
        // to the output Uri the app asked for.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "label.png");
        try (FileOutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The camera intent this click starts is handled by no activity of the app, so the driver
        // keeps it pending for the next step.
        mDriver.step("click:mTakePicture");
        // Answers that pending intent with RESULT_OK and the file; the idle wait inside step then
        // runs the services the app starts.
        mDriver.step("result:OK=" + photo);
    }

    /**
     * Ids of the ImageDb rows whose uploaded column equals the given text; the tests use "0" for
     * unsent and "1" for sent.
     */
    private static List<String> imageIds(String uploaded) {
        return ImageDb.getInstance(RuntimeEnvironment.getApplication())
                .getImageIds(ImageDb.IMAGE_UPLOADED.getName() + " = ?", new String[] {uploaded});
    }

    /** The network comes up: Android tells the app's connectivity receiver. */
    private void connectivityChanged() throws Exception {
        mDriver.step("broadcast:" + ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void savedLabelPhotoIsUploadedAndMarkedAndNotSentAgain() throws Exception {
        mDriver.start();
        takeLabelPhoto();
        // No row is left unsent, because the driver's idle wait ran the upload service to
        // completion before takeLabelPhoto returned.
        assertEquals(Collections.emptyList(), imageIds("0"));
        String id = imageIds("1").get(0);
        File stored = AppDriver.sUploadServer.getFile(id);
        // The row id also names the server's stored file; it must end in -FRONT and the file must
        // not be empty.
        assertTrue(id, id.endsWith("-FRONT") && stored.length() > 0);
        // With the stored copy gone, its reappearance would show a second upload.
        stored.delete();
        connectivityChanged();
        // Still absent: the connectivity run skipped the row already marked sent.
        assertFalse(stored.exists());
    }

    @Test
    public void failedUploadStaysForTheNextRun() throws Exception {
        mDriver.start();
        String port = System.getProperty("upload.port");
        // Binding port 0 and then closing the socket gives a port that nothing listens on, so the
        // upload during the photo step cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("upload.port", Integer.toString(closed.getLocalPort()));
        }
        try {
            takeLabelPhoto();
        } finally {
            // Restored before the broadcast, so the resend goes to the live server.
            System.setProperty("upload.port", port);
        }
        // The failed upload left its row marked unsent.
        String id = imageIds("0").get(0);
        connectivityChanged();
        // After the broadcast that same row, and only that row, is marked sent, and the server
        // holds its file.
        assertEquals(Collections.singletonList(id), imageIds("1"));
        assertTrue(AppDriver.sUploadServer.getFile(id).exists());
    }

    @Test
    public void alarmAndConnectivityReceiversStartTheServiceOnlyWithNetwork() throws Exception {
        mDriver.start();
        Application app = RuntimeEnvironment.getApplication();
        // The alarm the app scheduled while starting; its PendingIntent is fired directly and not
        // through mDriver.step, so the services it starts stay recorded and are not run.
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // First with no active network (null), then with the network Robolectric starts with.
        for (NetworkInfo up : new NetworkInfo[] {null, network}) {
            shadowOf(cm).setActiveNetworkInfo(up);
            alarm.operation.send();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes the next recorded start. With a network there must be two starts,
            // one from the alarm and one from the broadcast; without one there must be none.
            for (int i = 0; i < 2; i++) {
                Intent started = shadowOf(app).getNextStartedService();
                if (up == null) assertNull(started);
                else assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void commandLineClientsTalkToTheServer() throws Exception {
        mDriver.start(); // the server's replacement runs
        // The port of this sandbox's upload server, as startStandIns set it.
        String port = System.getProperty("upload.port");
        File file = File.createTempFile("label", ".jpg");
        // The bytes include 10, a newline, and the server's copy must match the file byte for
        // byte.
        Files.write(file.toPath(), new byte[] {1, 2, 3, 10, 4});
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Both clients print to System.out, so it is captured with autoflush on and restored
            // in the finally block.
            System.setOut(new PrintStream(printed, true));
            UploadClient.main(new String[] {"127.0.0.1", port, "cli-guid", file.getPath()});
            // A path that does not exist: the client must print a null response and failure, and
            // the server must store nothing under cli-none.
            UploadClient.main(new String[] {"127.0.0.1", port, "cli-none", file.getPath() + ".missing"});
            // The feedback client reads one answer per line from standard input: a user, an image
            // id, a match result and an empty line, which the expected record shows as N/A.
            System.setIn(new ByteArrayInputStream("user1\ncli-guid\nMATCHED\n\n".getBytes()));
            ImageFeedbackClient.main(new String[] {"127.0.0.1", port});
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        // (?s) lets .* span lines. The output must show OK and success for the real file, then
        // null and failure for the missing one, in that order.
        assertTrue(printed.toString(), printed.toString().matches("(?s).*response=OK\nmw.isSuccess\\(\\)=true\n.*response=null\nmw.isSuccess\\(\\)=false\n.*"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(AppDriver.sUploadServer.getFile("cli-guid").toPath()));
        assertFalse(AppDriver.sUploadServer.getFile("cli-none").exists());
        assertTrue(AppDriver.sUploadServer.getRecords().contains("MATCH_FEEDBACK\nuser1\ncli-guid\nMATCHED\nN/A"));
    }
}
