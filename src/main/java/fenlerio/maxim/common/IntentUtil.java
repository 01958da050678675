/*
 * Small intent factories. createLaunchIntent combines the MAIN/LAUNCHER intent from
 * prepareMainIntent with an explicit component and the flags from newTask, so it starts an app the
 * way a home screen does.
 */
package fenlerio.maxim.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class IntentUtil {

    public static Intent prepareExplicitIntent(Context context, String action, Class<?> clazz) {
        Intent intent = new Intent(action);
        intent.setClass(context, clazz);

        return intent;
    }

    public static Intent prepareMainIntent() {
        Intent result = new Intent(Intent.ACTION_MAIN);
        result.addCategory(Intent.CATEGORY_LAUNCHER);

        return result;
    }

    public static Intent createLaunchIntent(ComponentName component) {
        Intent intent = prepareMainIntent();
        intent.setComponent(component);

        return newTask(intent);
    }

    public static Intent newTask(Intent intent) {
        // The flags are added to the intent that was passed in, which is then returned; no copy is
        // made.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }
}
