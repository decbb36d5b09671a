package gov.welnonex.pdac.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import gov.welnonex.pdac.Application;
import gov.welnonex.pdac.activity.SetActivity;

import roboguice.activity.RoboTabActivity;

/**
 * Tab-host variant of BaseActivity. It carries the same one-callback permission flow with request
 * code 136, and it also sets the language-specific base context itself, because it does not extend
 * BasisRoboActivity. performCodeWithPermission either calls hasPermission right away when
 * everything is granted, or asks the system. onRequestPermissionsResult then delivers
 * hasPermission or noPermission and clears the stored callback. A second call made before the
 * answer replaces the pending callback.
 */
public abstract class BaseTabActivity extends RoboTabActivity {

    /**
     * Pending callback between the request and its result. It is reset to null after each call so
     * it fires once.
     */
    private PermissionCallback mPermissionRunnable;
    /**
     * Only results with this code are routed to the callback; others go to the superclass.
     */
    private int mPermissionRequestCode = 136;

    @Override
    protected void attachBaseContext(Context newBase) {
        // This runs before onCreate. The context built by Application.getBaseContext from the
        // saved "setLanguage" value (default "0"), mapped through SetActivity.getLanguage, becomes
        // this activity's base context.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newBase);
        String language = prefs.getString("setLanguage", "0");
        super.attachBaseContext(Application.getBaseContext(newBase, SetActivity.getLanguage(language)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
            // An empty or null list leaves any earlier pending callback in place and invokes
            // nothing.
            return;
        }
        // Set before checking so the asynchronous result handler can reach it.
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
            // Returns false at the first permission that is not granted.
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

            // The reply arrives later in onRequestPermissionsResult with this code.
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
        // True when any one of the permissions needs a rationale.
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
            // Every result must be granted. A single denial calls noPermission.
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
            // An empty result array is treated as a denial.
            return false;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
