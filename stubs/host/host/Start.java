package host;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ds.shinefilemanager.MainActivity;
import com.ds.shinefilemanager.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start, not part of the app: Robolectric stands in for the device and this class for
 * its launcher. The folder named on the command line stands for the device's storage.
 * MainActivity starts from the launcher's intent, the storage permission is granted at its prompt
 * as a user would grant it, and what the screen shows is printed and saved to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("storage", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Points the device's storage at the folder, as one emulated volume, as most devices have, and
     * gives the device its media provider.
     */
    public static void setUpDevice(File storage) {
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        ShadowEnvironment.setIsExternalStorageEmulated(true);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** The user's answer at the storage permission prompt, where the app shows one. */
    public static void answerPermissionPrompt(MainActivity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        setUpDevice(new File(System.getProperty("storage")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
                .setup().get();
        answerPermissionPrompt(activity, true);
        // The device's time passes while the app's background tasks (thumbnails) report back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        System.out.println(describe(activity));
        save(activity.getWindow().getDecorView(), new File("target/screen.png"));
    }

    /** The breadcrumbs, then a line a row: name, then its subtitles, then the latest toast. */
    public static String describe(MainActivity activity) {
        StringBuilder screen = new StringBuilder("Breadcrumbs:");
        ViewGroup infobar = (ViewGroup) activity.findViewById(R.id.infobar);
        for (int i = 0; i < infobar.getChildCount(); i++) {
            screen.append(" > ").append(((TextView) infobar.getChildAt(i)).getText());
        }
        ListView list = (ListView) activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            screen.append('\n').append(text(row, R.id.label)).append(" | ").append(text(row, R.id.subtitle))
                    .append(" | ").append(text(row, R.id.modified_date));
        }
        if (ShadowToast.getLatestToast() != null) {
            screen.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
        }
        return screen.toString();
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }

    public static void save(View view, File png) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getPath());
    }
}
