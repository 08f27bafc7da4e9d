package com.dorderia.manager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AndroidKeyStore;
import standin.AppHost;
import standin.ManagerServer;

/** Drives ManagerActivity as a user does, against the stand-in server started for this JVM. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    static final String MANAGER = "yonetici@anadolu.example", MANAGER_PASSWORD = "Anadolu2026!";
    protected ManagerServer server;
    protected Activity app;
    protected ActivityController<ManagerActivity> controller;

    @Before
    public void host() throws Exception {
        AndroidKeyStore.install();
        server = ManagerServer.start();
        server.reseed();
        SessionStore.get(RuntimeEnvironment.getApplication()).clear();
        AppHost.installedFrom(RuntimeEnvironment.getApplication(), "com.google.android.packageinstaller");
    }

    /** Launches the app (with an intent, when given) and lets its first screen settle. */
    protected Activity start(Intent... intent) {
        controller = (intent.length == 0 ? Robolectric.buildActivity(ManagerActivity.class)
                : Robolectric.buildActivity(ManagerActivity.class, intent[0])).setup();
        app = controller.get();
        AppHost.settle(app);
        return app;
    }

    protected List<String> screen() { return AppHost.screen(app); }

    protected void tap(String label) {
        assertTrue("no control " + label + " on " + screen(), AppHost.tap(app, label));
        AppHost.settle(app);
    }

    /** Taps the index-th control (from 0) that shows the label. */
    protected void tap(String label, int index) {
        List<android.view.View> found = AppHost.controls(app, label);
        assertTrue("no control " + label + " #" + index + " on " + screen(), found.size() > index);
        found.get(index).performClick();  // list rows are not counted here
        AppHost.settle(app);
    }

    protected void type(String label, String value) {
        assertTrue("no field " + label + " on " + screen(), AppHost.type(app, label, value));
    }

    protected void shows(String... texts) {
        for (String text : texts) assertTrue(text + " not on " + screen(), screen().contains(text));
    }

    protected void signIn(String workspace, String login, String password) {
        type("Çalışma alanı (firma adınız veya sunucu adresi)", workspace);
        type("E-posta", login);
        type("Parola", password);
        tap("Giriş yap");
    }

    /** Starts the app and signs in as the sample business's manager. */
    protected void signInAsManager() {
        start();
        signIn("firma", MANAGER, MANAGER_PASSWORD);
        shows("Anadolu Gıda Ltd.");
    }

    /** The phone's back key: it closes the topmost window, else goes back in the app. */
    protected void back() {
        android.app.Dialog top = null;
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
        if (top != null) top.onBackPressed(); else app.onBackPressed();
        AppHost.settle(app);
    }

    /** Picks a date in the open date picker (month from 1) and accepts it. */
    protected void pickDate(int year, int month, int day) {
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        picker.updateDate(year, month - 1, day);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(app);
    }

    /** Opens "+ Yeni …" of a kind from the quick sheet. */
    protected void quick(String tile) {
        tap("Hızlı işlem: barkod okut veya yeni kayıt");
        tap(tile);
    }

    /** The intent the app last handed to another app. */
    protected Intent started() { return org.robolectric.Shadows.shadowOf(app).getNextStartedActivity(); }

    protected Map<String, Object> workspace() { return server.workspace("firma"); }

    /** A record of the sample business, as the stand-in holds it. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> record(String section, long id) {
        for (Map<String, Object> record : ((Map<String, List<Map<String, Object>>>) workspace().get("records")).get(section))
            if (((Number) record.get("id")).longValue() == id) return record;
        return null;
    }
}
