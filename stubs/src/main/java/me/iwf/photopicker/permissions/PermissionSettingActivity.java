// Stand-in for PhotoPicker's PermissionSettingActivity: explains which permission is missing and opens the app's
// system settings page. It returns PERMISSIONS_GRANTED (0) once the permissions are granted, PERMISSIONS_DENIED (1)
// when the user leaves without them.
package me.iwf.photopicker.permissions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PermissionSettingActivity extends Activity {
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_DENIED = 1;
    private static final String EXTRA_LABEL = "PERMISSION_LABEL";
    private static final String EXTRA_PERMISSIONS = "PERMISSIONS";

    private String[] permissions;

    public static void startActivityForResult(Activity activity, int requestCode, String label, String... permissions) {
        Intent intent = new Intent(activity, PermissionSettingActivity.class);
        intent.putExtra(EXTRA_LABEL, label);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("权限设置");
        permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        String label = getIntent().getStringExtra(EXTRA_LABEL);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(this);
        message.setText("当前应用缺少" + label + "权限，该功能无法使用。\n请点击“去设置”，在“权限”中打开" + label + "权限后返回。");
        root.addView(message);
        Button settings = new Button(this);
        settings.setText("去设置");
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        root.addView(settings);
        Button quit = new Button(this);
        quit.setText("退出");
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        root.addView(quit);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!new PermissionsChecker(this).lacksPermissions(permissions)) {
            setResult(PERMISSIONS_GRANTED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(PERMISSIONS_DENIED);
        finish();
    }
}
