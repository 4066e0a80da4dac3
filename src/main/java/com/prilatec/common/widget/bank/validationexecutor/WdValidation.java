/*
 * A ValidationExecutor that fails on empty input with a fixed branch-name prompt through
 * CommonUtils.show, and passes any other text unchanged.
 */
package com.prilatec.common.widget.bank.validationexecutor;

import android.content.Context;

import com.cndemoz.avalidations.ValidationExecutor;
import com.prilatec.tcb.utils.CommonUtils;
import com.prilatec.tcb.utils.StringUtils;

public class WdValidation extends ValidationExecutor
{
	@Override
	public boolean doValidate(Context context, String editText)
	{
		if (StringUtils.isEmpty(editText))
		{
			CommonUtils.show(context, "请填写网点名称");
			return false;
		} else
		{
			return true;
		}
	}
}
