// Stand-in for the app's CustomProgressDialog (package com.pnikosis.materialishprogress): a plain spinning
// "加载中..." progress dialog.
package com.pnikosis.materialishprogress;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context) {
        super(context);
        setMessage("加载中...");
    }
}
