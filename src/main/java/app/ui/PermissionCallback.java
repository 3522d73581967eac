/*
 * Receives the result of a runtime permission request.
 */
package app.ui;

public interface PermissionCallback
{
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults );
}
