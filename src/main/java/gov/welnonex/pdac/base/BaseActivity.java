/*
 * Base for the app's Robo activities. It logs the activity name on creation, offers static helpers
 * that start another activity with optional extras, provides typed findViewById shorthands, and
 * runs a runtime-permission flow. performCodeWithPermission stores one PermissionCallback. If
 * every permission is already granted, it calls hasPermission at once; otherwise it requests them
 * with code 136. onRequestPermissionsResult then calls hasPermission or noPermission and clears
 * the stored callback. Only one callback is held, so a second call made before a result arrives
 * replaces the first. The language-specific base context comes from BasisRoboActivity.
 */
package gov.welnonex.pdac.base;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import gov.welnonex.pdac.ActivityUtils;

public abstract class BaseActivity extends BasisRoboActivity {

    /**
     * Holds the pending callback between the request and its result. Each path that calls it sets
     * it back to null, so one request fires it once.
     */
    private PermissionCallback mPermissionRunnable;
    /**
     * Results carrying this code are handled here; any other code goes to the superclass.
     */
    private int mPermissionRequestCode = 136;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("----- activity name", "activity name is: " + ActivityUtils.getCurrentActivityName(this));
    }

    /**
     * activity 跳转
     *
     * @param fromActivity 当前activity
     * @param targetClass  目标activity class
     * @param bundle       跳转activity时传递的值
     */
    public static final <T> void jumpActivity(Activity fromActivity, Class<T> targetClass,
                                              Bundle bundle) {
        Intent intent = new Intent(fromActivity, targetClass);
        // A null bundle is allowed and simply adds no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        fromActivity.startActivity(intent);
    }

    /**
     * activity 跳转(返回结束)
     *
     * @param fromActivity 当前activity
     * @param targetClass  目标activity class
     * @param bundle       跳转activity时传递的值
     * @param requestCode  Activity.startActivityForResult(Intent,requestCode)
     */
    public static final <T> void jumpActivityForResult(Activity fromActivity, Class<T> targetClass,
                                                       Bundle bundle, int requestCode) {
        Intent intent = new Intent(fromActivity, targetClass);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // The result comes back to fromActivity's onActivityResult under this requestCode.
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * The return type is inferred from the assignment target, so assigning to the wrong View
     * subtype throws ClassCastException at the call site.
     */
    protected <T extends View> T v(int id) {
        return super.findViewById(id);
    }

    /**
     * Same as above, but the search is limited to the given parent's view tree.
     */
    protected <T extends View> T v(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * 权限请求回调
     */
    public interface PermissionCallback {

        /**
         * 有相关权限执行的方法
         */
        void hasPermission();

        /**
         * 没有相关权限执行的方法
         */
        void noPermission();

    }

    /**
     * 相关权限校验并执行方法
     *
     * @param rationale         校验不通过提示语句
     * @param permissionRunnale 权限检测结果回调
     * @param permissions       检测权限permissionsList
     */
    public void performCodeWithPermission(String rationale, PermissionCallback permissionRunnale, String... permissions) {
        // 如果为空直接返回，不往下执行
        if (permissions == null || permissions.length == 0) {
            // With nothing to check, no callback is stored and neither callback method ever runs.
            return;
        }
        // Stored before any check so that onRequestPermissionsResult can find it once the system
        // replies.
        this.mPermissionRunnable = permissionRunnale;
        if (checkPermissionGranted(permissions)) {
            if (mPermissionRunnable != null) {
                mPermissionRunnable.hasPermission();
                mPermissionRunnable = null;
            }
        } else {
            // 请求权限
            requestPermission(rationale, mPermissionRequestCode, permissions);
        }
    }

    /**
     * 校验权限
     */
    public boolean checkPermissionGranted(String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted. An empty array therefore counts
            // as granted, though performCodeWithPermission never passes one.
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求权限
     *
     * @param rationale   提示语
     * @param requestCode 请求码
     * @param permissions 权限数组
     */
    private void requestPermission(String rationale, int requestCode, String[] permissions) {
        if (shouldShowRequestPermissionRationale(permissions)) {

            // The system answers asynchronously through onRequestPermissionsResult with this
            // request code.
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        } else {
            // 直接请求权限
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * 是否显示请求权限说明
     */
    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        // True as soon as any single permission needs a rationale.
        boolean showPermissionTips = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionTips = true;
                break;
            }
        }
        return showPermissionTips;
    }


    /**
     * 权限申请后回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == mPermissionRequestCode) {
            // All results must be granted. One denial among several calls noPermission.
            if (verifyPermissions(grantResults)) {
                // 调转到下一个流程
                if (this.mPermissionRunnable != null) {
                    mPermissionRunnable.hasPermission();
                    mPermissionRunnable = null;
                }
            } else {
                if (this.mPermissionRunnable != null) {
                    mPermissionRunnable.noPermission();
                    mPermissionRunnable = null;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 校验权限
     */
    public boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            // An empty result array is treated as a denial and leads to noPermission.
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
