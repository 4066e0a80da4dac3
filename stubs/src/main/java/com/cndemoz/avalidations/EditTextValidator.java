// Stand-in for aValidations' EditTextValidator: execute() keeps the button disabled while any added field is empty;
// validate() runs each field's check in the order added and stops at the first that fails (the check shows its message).
package com.cndemoz.avalidations;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EditTextValidator {
    private final Context context;
    private final List<ValidationModel> models = new ArrayList<ValidationModel>();
    private View button;

    public EditTextValidator(Context context) {
        this.context = context;
    }

    public EditTextValidator setButton(View button) {
        this.button = button;
        return this;
    }

    public EditTextValidator add(ValidationModel model) {
        models.add(model);
        return this;
    }

    public EditTextValidator execute() {
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateButton();
            }
        };
        for (ValidationModel model : models)
            model.editText.addTextChangedListener(watcher);
        updateButton();
        return this;
    }

    private void updateButton() {
        boolean filled = true;
        for (ValidationModel model : models)
            filled &= model.editText.getText().length() > 0;
        button.setEnabled(filled);
    }

    public boolean validate() {
        for (ValidationModel model : models) {
            if (!model.executor.doValidate(context, model.editText.getText().toString()))
                return false;
        }
        return true;
    }
}
