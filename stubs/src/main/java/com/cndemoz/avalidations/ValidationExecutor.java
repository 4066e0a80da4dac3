// Stand-in for aValidations' ValidationExecutor: one check on a field's text; it shows its own message when it fails.
package com.cndemoz.avalidations;

import android.content.Context;

public abstract class ValidationExecutor {
    public abstract boolean doValidate(Context context, String text);
}
