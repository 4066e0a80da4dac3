/*
 * A generic non-empty rule: doValidate returns false and shows a fixed "cannot be empty" message
 * for empty input, true otherwise.
 */
package com.prilatec.common.widget.bank.validationexecutor;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.StringUtils;

public class NotnullValidation extends ValidationExecutor
{
	@Override
	public boolean doValidate(Context context, String editText)
	{
		if (StringUtils.isEmpty(editText))
		{
			CommonUtils.show(context, "不能为空");
			return false;
		} else
		{
			return true;
		}
	}
}
