/*
 * Single-method callback that receives the final allowed or denied outcome of one permission
 * request.
 */
package com.obrezo.casualengine.permission;

public interface PermissionCallback {
    public void OnPermissionResult(boolean isAllowed);
}
