/*
 * Validates the code field used by VerificationCodeActivity: empty input shows a fixed prompt and
 * fails; any non-empty text passes.
 */
package com.prilatec.common.widget.bank.validationexecutor;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.StringUtils;

public class VerificationValidation extends ValidationExecutor
{
	@Override
	public boolean doValidate(Context context, String editText)
	{
		if (StringUtils.isEmpty(editText))
		{
			CommonUtils.show(context, "请填写校验码");
			return false;
		} else
		{
			return true;
		}
	}
}
