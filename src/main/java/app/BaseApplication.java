package app;

import android.app.Application;

/**
 * The Application base of the apps.
 */
public class BaseApplication extends Application {
}
