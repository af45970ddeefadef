package host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvivik.inc.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the host: starts the screens the app asks for, hands results back to the screen
 * that asked, closes finished screens and lets real and main-looper time pass together.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.push(controller);
            intents.push(intent);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.peek().get();
    }

    /** Rebuilds the screen shown from its saved state, as after a rotation. */
    public Activity recreate() {
        stack.peek().recreate();
        idle();
        return current();
    }

    /**
     * Runs what the app asked for since the last call: starts requested screens, closes finished
     * ones and hands their results back. Returns the screen now shown.
     */
    public Activity follow() {
        idle();
        while (true) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                idle();
                continue;
            }
            if (stack.isEmpty() || !current().isFinishing()) {
                return stack.isEmpty() ? null : current();
            }
            close();
        }
    }

    private void close() {
        ActivityController<? extends Activity> done = stack.pop();
        Intent started = intents.pop();
        ShadowActivity shadow = shadowOf(done.get());
        done.pause().stop().destroy();
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.peek();
            if (shadow.getResultIntent() != null || shadow.getResultCode() != Activity.RESULT_CANCELED) {
                shadowOf(below.get()).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets this much real time pass, and the main looper's clock with it. */
    public void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 25) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    /** Lets time pass until the condition holds, for at most this long; tells whether it held. */
    public boolean until(BooleanSupplier condition, long millis) {
        for (long passed = 0; passed < millis && !condition.getAsBoolean(); passed += 50) {
            pass(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * On the device list: taps the row, confirms the connect dialog, types the password into the
     * verify-password dialog and returns the screen reached.
     */
    public Activity connect(int row, String password) {
        askToConnect(row);
        return typePassword(password);
    }

    /** On the device list: taps the row, confirms the connect dialog and waits for the verify-password dialog. */
    public void askToConnect(int row) {
        ((ListView) current().findViewById(R.id.listview)).getChildAt(row + 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.edittext_current_password) != null, 2000);
    }

    /** Types the password into the verify-password dialog shown and returns the screen reached. */
    public Activity typePassword(String password) {
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) verify.findViewById(R.id.edittext_current_password)).setText(password);
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pass(300);
        return follow();
    }

    /** Closes every screen still open. */
    public void shutDown() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
    }

    /** The texts of the screen's visible views, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
