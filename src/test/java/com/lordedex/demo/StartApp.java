/*
 * Starts a launcher activity inside Robolectric after declaring the device features, cameras and
 * sensors that the screens look for. Those are set up before the activity is built because setup()
 * creates and resumes it straight away. With the choreographer paused, the main looper is moved
 * forward by hand in 50 ms steps, and the window is given focus partway through. The run ends by
 * dumping the view tree and drawing the decor view into a PNG.
 */
package com.lordedex.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's launcher activity in Robolectric on a phone with a back and a front camera
 * and motion sensors, prints its views and writes the window to target/screen.png.
 * Run: mvn -B test -Dtest=StartApp [-Dactivity=Hologram2Activity]. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // frames only as the clock moves: the screens' looping hint animations would otherwise
        // draw frame after frame without end
        ShadowChoreographer.setPaused(true);
        // The features are declared on the shadow package manager, so the app's hasSystemFeature
        // checks see a phone with both cameras and an accelerometer.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        // Ids 0 and 1 are the indexes the cameras are listed under. Orientation is the sensor's
        // rotation in degrees from the device's natural orientation: 90 for the back camera and
        // 270 for the front one.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        // Each of the five types is registered once, so a lookup of the default sensor for any of
        // them finds one.
        for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY }) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = pm.queryIntentActivities(launcher, 0);
        // The wanted name matches either the full class name or its simple-name suffix. With no
        // -Dactivity property the wanted name is HologramActivity, so "x.HologramActivity" matches
        // but "x.Hologram2Activity" does not.
        String wanted = System.getProperty("activity", "HologramActivity");
        // Falls back to the first launcher, and get(0) throws if the app declares none. If several
        // launchers match, the last one in the list wins.
        String name = launchers.get(0).activityInfo.name;
        for (ResolveInfo info : launchers) {
            if (info.activityInfo.name.equals(wanted) || info.activityInfo.name.endsWith("." + wanted)) {
                name = info.activityInfo.name;
            }
        }
        System.out.println("Launchers: " + launchers.size() + ", starting " + name);

        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is already on screen when the loop below begins.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
        Activity activity = controller.get();
        // 40 rounds of 50 ms give about two seconds of both real time and looper time. Real
        // sleeping lets other threads move on, and idleFor runs the main-thread work and
        // paused-choreographer frames that fall due in each window. Focus is given once, in round
        // 10, about half a second in, and only if the activity has not finished.
        for (int i = 0; i < 40; i++) {
            if (i == 10 && !activity.isFinishing()) {
                controller.windowFocusChanged(true);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println(name + (activity.isFinishing() ? " finished" : " running"));

        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Math.max(1, ...) keeps createBitmap from being asked for a zero size when the decor view
        // was never laid out.
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The path is relative, so the file is written under target in the working directory.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to " + png.getAbsolutePath());
    }

    /**
     * Registers the info under id with the camera shadow, which is where the app's camera queries
     * read it from.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Walks the tree depth-first and prints one line per view, indented two spaces per level. Each
     * line gives the class, the resource entry name when the view has an id, the text of a
     * TextView, the visibility when not visible, and left,top with width x height.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown
                + " [" + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
