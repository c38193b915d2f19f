package app.ui

/**
 * Receives the outcome of PermissionRequest.request, each call carrying the constant whose check
 * ran.
 */
interface PermissionRequestHandler {
    fun onServiceUnavailable(permission: PermissionRequest)
    fun onPermissionDenied(permission: PermissionRequest)
    fun onGranted(permission: PermissionRequest)
    fun onError(permission: PermissionRequest, e: Exception)
}
