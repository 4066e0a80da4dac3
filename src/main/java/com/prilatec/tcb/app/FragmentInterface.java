package com.prilatec.tcb.app;

/**
 * Implemented by fragments whose data the host commits and refreshes.
 */
public interface FragmentInterface {

	/**
	 * 提交数据
	 * 子类重写
	 */
	boolean commitData();

	/**
	 * 刷新界面
	 * 子类重写
	 */
	void refreshViews();

}
