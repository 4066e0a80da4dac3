/*
 * A ValidationExecutor that fails on input StringUtils.isEmpty reports as empty, passing a fixed
 * cardholder prompt to CommonUtils.show; anything else passes.
 */
package com.prilatec.common.widget.bank.validationexecutor;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.StringUtils;

public class CkrValidation extends ValidationExecutor
{
	@Override
	public boolean doValidate(Context context, String editText)
	{
		if (StringUtils.isEmpty(editText))
		{
			CommonUtils.show(context, "请填写持卡人");
			return false;
		} else
		{
			return true;
		}
	}
}
