/*
 * Callback shape for delivering a permission request's code, permissions and grant results.
 */
package app.ui;

public interface PermissionResultListener
{
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
