/*
 * Runs the add-bank-card form: seven text fields, a back icon and a next button. When the screen
 * is created, four of the fields are bound to validators along with the next button. Pressing next
 * runs the validator, and only a true result lets the form move on. The back icon acts like the
 * system back key.
 */
package com.prilatec.common.widget.bank.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cndemoz.avalidations.EditTextValidator;
import com.cndemoz.avalidations.ValidationModel;
import com.prilatec.common.widget.bank.validationexecutor.CkrValidation;
import com.prilatec.common.widget.bank.validationexecutor.KhValidation;
import com.prilatec.common.widget.bank.validationexecutor.PhoneValidation;
import com.prilatec.common.widget.bank.validationexecutor.WdValidation;
import com.prilatec.tcb.R;

/**
 * Collects the new account's data into VerificationCodeActivity's static fields, then opens it.
 */
public class NewBankCardActivity extends Activity implements View.OnClickListener {
    private TextView tv_titletext;
    private ImageView iv_lefttop;
    private EditText et_car_name, et_car_num, et_bank, et_shing, et_shi, et_branches_name, et_phone_num;
    private Button btn_next;
    private EditTextValidator editTextValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_bank_card);
        tv_titletext = (TextView) findViewById(R.id.tv_title);
        iv_lefttop = (ImageView) findViewById(R.id.iv_lefttop);
        et_car_name = (EditText) findViewById(R.id.et_car_name);
        et_car_num = (EditText) findViewById(R.id.et_car_num);
        et_bank = (EditText) findViewById(R.id.et_bank);
        et_shing = (EditText) findViewById(R.id.et_shing);
        et_shi = (EditText) findViewById(R.id.et_shi);
        et_branches_name = (EditText) findViewById(R.id.et_branches_name);
        et_phone_num = (EditText) findViewById(R.id.et_phone_num);
        btn_next = (Button) findViewById(R.id.btn_next);
        tv_titletext.setText("添加银行卡");
        iv_lefttop.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        // Only the name, card number, branch and phone fields get validators. The bank, province
        // and city fields are copied in onClick as typed, trimmed but unchecked. The next button
        // is handed to the validator too, and the chain ends with execute().
        editTextValidator = new EditTextValidator(this).setButton(btn_next)
                .add(new ValidationModel(et_car_name, new CkrValidation()))
                .add(new ValidationModel(et_car_num, new KhValidation()))
                .add(new ValidationModel(et_branches_name, new WdValidation()))
                .add(new ValidationModel(et_phone_num, new PhoneValidation()))
                .execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // A false result leaves every static field as it was and keeps this screen open,
                // so nothing from a rejected form is handed on.
                if (editTextValidator.validate()) {
                    // Each value is set before startActivity so the opened screen finds all seven
                    // in place. trim() drops leading and trailing spaces, so "  6222 " is stored
                    // as "6222".
                    VerificationCodeActivity.accountName = et_car_name.getText().toString().trim();
                    VerificationCodeActivity.accountNum = et_car_num.getText().toString().trim();
                    VerificationCodeActivity.bankCode = et_bank.getText().toString().trim();
                    VerificationCodeActivity.accountProvince = et_shing.getText().toString().trim();
                    VerificationCodeActivity.accountCity = et_shi.getText().toString().trim();
                    VerificationCodeActivity.accountAddress = et_branches_name.getText().toString().trim();
                    VerificationCodeActivity.phoneNo = et_phone_num.getText().toString().trim();
                    startActivity(new Intent(this, VerificationCodeActivity.class));
                }
                break;
            // Back icon: same as the system back key, which by default finishes this screen.
            case R.id.iv_lefttop:
                onBackPressed();
                break;
        }
    }
}
