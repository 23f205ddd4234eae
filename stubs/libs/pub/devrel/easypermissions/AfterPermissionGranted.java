/*
 * Stand-in for EasyPermissions' pub.devrel.easypermissions.AfterPermissionGranted: part of a small
 * working replacement written for this project, because only an AndroidX build of EasyPermissions
 * is served and these files use support-library fragments (see ../shared/PROJECT.md).
 *
 * Marks a method as the one to run once every permission of the request with this code is
 * granted. Only a marker here: the app puts it on a click listener's method, never on a receiver
 * it passes to EasyPermissions.onRequestPermissionsResult, so no marked method is ever looked up.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {

    /** The request code. */
    int value();
}
