/*
 * Static helpers that wire the shared title bar of whichever Activity is passed in, store and read
 * the chosen language string in the private "PDACArgs" preferences, and start a few system
 * actions. The title-bar helpers find views by fixed ids, so they must run after the activity's
 * layout containing those views is set, or findViewById returns null and the next call throws. The
 * home and menu buttons call into the static MainTabActivity.mainTabActivity, and the message
 * badge reads Application.MESSAGE_NUM, so those must be set before use.
 */
package gov.welnonex.pdac;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gov.welnonex.pdac.activity.MainTabActivity;

import java.util.Map;
import java.util.Set;

/**
 * 显示Activity常用的方法
 */
public class ActivityUtils {

    // 系统常量参数存储名称
    public static final String SHAREPREFERENCE_NAME = "PDACArgs";

    /**
     * 向上按钮
     *
     * @param act
     */
    public static void onBarBack(final Activity act) {
        // Needs image_title_left in the current layout; a missing view gives null and the cast
        // call below throws.
        ImageView imgReturn = (ImageView) act.findViewById(R.id.image_title_left);
        imgReturn.setImageResource(R.drawable.public_bar_left);
        imgReturn.setVisibility(View.VISIBLE);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Finishing the activity removes it from the back stack, so the button behaves as
                // a back/up step.
                act.finish();
            }
        });
    }


    /**
     * 返回首页按钮
     *
     * @param act
     */
    public static void onBarBackHome(final Activity act) {
        // Unlike onBarBack, visibility is not changed here, so the button only shows if the layout
        // or an earlier call already made it visible.
        ImageView imgReturn = (ImageView) act.findViewById(R.id.image_title_left);
        imgReturn.setImageResource(R.drawable.title_buttom_home);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The static instance is read when the button is clicked, not when the listener is
                // attached, so it only has to be set by click time.
                MainTabActivity.mainTabActivity.setHomeTag();
            }
        });
    }

    /**
     * 修改TAB标题
     *
     * @param act
     */
    public static void setTitle(Activity act, int rId) {
        // Zero keeps the title image the layout already has, so callers can pass 0 to skip
        // replacing it.
        if (rId != 0) {
            ImageView imgTitle = (ImageView) act.findViewById(R.id.title);
            imgTitle.setImageResource(rId);
        }
    }

    /**
     * 右按钮功能 - 切换菜单
     *
     * @param act
     */
    public static void onBarChangeMenu(final Activity act) {
        ImageView imgReturn = (ImageView) act.findViewById(R.id.image_title_right);
        imgReturn.setVisibility(View.VISIBLE);
        imgReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same static dependency as the home button: MainTabActivity.mainTabActivity must
                // be non-null when clicked.
                MainTabActivity.mainTabActivity.changeMenuState();
            }
        });
    }


    /**
     * 左按钮功能 - 显示消息数
     *
     * @param act
     */
    public static void onBarWhat(final Activity act) {
        ImageView imgReturn = (ImageView) act.findViewById(R.id.image_title_left);
        imgReturn.setImageResource(R.drawable.title_buttom_left);
        imgReturn.setVisibility(View.VISIBLE);
        // The badge text is only written for a positive count; at zero the image_message view
        // keeps whatever text it already had.
        if (Application.MESSAGE_NUM > 0) {
            TextView msgTx = (TextView) act.findViewById(R.id.image_message);
            imgReturn.setVisibility(View.VISIBLE);
            // For example, MESSAGE_NUM of 3 shows "3".
            msgTx.setText(String.valueOf(Application.MESSAGE_NUM));
        }
    }

    /**
     * Writes under the key "language"; commit writes synchronously and returns whether the write
     * succeeded.
     */
    public static boolean setLanguage(Context ctx, String language) {
        SharedPreferences.Editor sharedata = ctx.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        sharedata.putString("language", language);
        return sharedata.commit();
    }

    public static String getLanguage(Context ctx) {
        SharedPreferences sharedata = ctx.getSharedPreferences(SHAREPREFERENCE_NAME, Context.MODE_PRIVATE);
        // Application.onCreate calls setLanguage on every start, so after startup this returns
        // that locale string rather than the fallback.
        String language = sharedata.getString("language", "");
        return language;
    }

    /**
     * 获取当前的Activity
     */
    public static String getCurrentActivityName(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just the topmost task and reads its first entry; an empty list makes get(0)
        // throw.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        return cn.getClassName();
    }

    public static void sendEmail(Context ctx, String[] email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The subject and body start empty so the user writes them in the chosen mail app.
        intent.setType("plain/text");// 设置邮件格式
        intent.putExtra(Intent.EXTRA_EMAIL, email); // 接收人
        intent.putExtra(Intent.EXTRA_SUBJECT, ""); // 主题
        intent.putExtra(Intent.EXTRA_TEXT, ""); // 正文
        // createChooser lets the user pick the handling app, with the setting_email string as the
        // chooser title.
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.setting_email)));
    }


    /*
    * *
    * 打印出Map
    * **/
    public static void mapEntrySet(Map<String, String> params){
        // Prints each pair to standard output; a null map throws at entrySet.
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            System.out.println("key - value " + entry.getKey() + " = " + entry.getValue());
        }
    }

}
