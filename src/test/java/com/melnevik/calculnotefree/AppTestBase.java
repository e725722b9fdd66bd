package com.melnevik.calculnotefree;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Starts CalculAct as the launcher would on a phone-sized screen with external storage mounted,
 * and acts on it as a user: clicks, touches on the NoteView, and drawn frames.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    ActivityController<CalculAct> controller;
    CalculAct act;
    NoteView view;
    DrawingCanvas state;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the drawing screen and draws its first frame, which lays the page out. */
    void start() {
        controller = Robolectric.buildActivity(CalculAct.class).setup();
        act = controller.get();
        view = act.drawView;
        state = view.state;
        screenshot();
    }

    /** Leaves the screen as a user would, which saves the session. */
    void leave() {
        controller.pause().stop().destroy();
    }

    /** Draws the whole window and returns its pixels. */
    Bitmap screenshot() {
        ShadowLooper.idleMainLooper();
        android.view.View decor = act.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The view's own frame, in view coordinates. */
    Bitmap frame() {
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A finger that goes down, moves through the points and lifts, with a frame after each step. */
    void drag(float... xy) {
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, xy[0], xy[1]));
        frame();
        for (int i = 2; i < xy.length; i += 2) {
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]));
            frame();
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
        frame();
    }

    void tap(float x, float y) {
        drag(x, y);
    }

    void click(int id) {
        act.findViewById(id).performClick();
        frame();
    }

    /** Presses a button of the latest dialog. */
    void press(int which) {
        latestDialog().getButton(which).performClick();
        frame();
    }

    /** Taps the calculator key with the given full-layout index (column * 6 + row). */
    void key(int index) {
        CalculPanel p = view.calcPanel;
        tap(p.buttonColumnX[index / 6] + p.buttonWidth / 2f, p.buttonRowY[index % 6] + p.buttonHeight / 2f);
    }

    AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
