/*
 * Stand-in for EasyPermissions' pub.devrel.easypermissions.AfterPermissionGranted: part of a small
 * working replacement written for this project, because only an AndroidX build of EasyPermissions
 * is served and these files use support-library fragments (see ../shared/PROJECT.md).
 *
 * Marks a method to run, on the receivers passed to EasyPermissions.onRequestPermissionsResult,
 * once every permission of the request with this code is granted.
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
