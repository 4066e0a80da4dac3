/*
 * Rejects empty input through StringUtils.isEmpty and shows a fixed card-number prompt with
 * CommonUtils.show; any non-empty text validates.
 */
package com.prilatec.common.widget.bank.validationexecutor;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.StringUtils;

public class KhValidation extends ValidationExecutor
{
	@Override
	public boolean doValidate(Context context, String editText)
	{
		if (StringUtils.isEmpty(editText))
		{
			CommonUtils.show(context, "请填写卡号");
			return false;
		} else
		{
			return true;
		}
	}
}
