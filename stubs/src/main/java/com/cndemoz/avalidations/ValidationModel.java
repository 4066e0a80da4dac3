// Stand-in for aValidations' ValidationModel: pairs a field with the check its text must pass.
package com.cndemoz.avalidations;

import android.widget.EditText;

public class ValidationModel {
    final EditText editText;
    final ValidationExecutor executor;

    public ValidationModel(EditText editText, ValidationExecutor executor) {
        this.editText = editText;
        this.executor = executor;
    }
}
