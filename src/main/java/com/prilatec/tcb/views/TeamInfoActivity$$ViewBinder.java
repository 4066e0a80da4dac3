/*
 * Connects TeamInfoActivity's nine view fields to the views of its layout, and releases them
 * again. bind looks up each id in the given source, casts the view to the field's declared type
 * and assigns it. unbind sets the same fields back to null.
 */
package com.prilatec.tcb.views;

import android.view.View;

import butterknife.ButterKnife;

import com.prilatec.tcb.R;

public class TeamInfoActivity$$ViewBinder<T extends com.prilatec.tcb.views.TeamInfoActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup is required, so an id missing from the source stops binding with an error that
   * names the field. The description string is used only in that message.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_drivername, "field 'tvDrivername'");
    target.tvDrivername = finder.castView(view, R.id.tv_drivername, "field 'tvDrivername'");
    view = finder.findRequiredView(source, R.id.tv_carid, "field 'tvCarid'");
    target.tvCarid = finder.castView(view, R.id.tv_carid, "field 'tvCarid'");
    view = finder.findRequiredView(source, R.id.tv_reason, "field 'tvReason'");
    target.tvReason = finder.castView(view, R.id.tv_reason, "field 'tvReason'");
    view = finder.findRequiredView(source, R.id.ll_apply, "field 'llApply'");
    target.llApply = finder.castView(view, R.id.ll_apply, "field 'llApply'");
    view = finder.findRequiredView(source, R.id.btn_sub, "field 'btnSub'");
    target.btnSub = finder.castView(view, R.id.btn_sub, "field 'btnSub'");
    view = finder.findRequiredView(source, R.id.tv_name, "field 'tvName'");
    target.tvName = finder.castView(view, R.id.tv_name, "field 'tvName'");
    view = finder.findRequiredView(source, R.id.tv_company, "field 'tvCompany'");
    target.tvCompany = finder.castView(view, R.id.tv_company, "field 'tvCompany'");
    view = finder.findRequiredView(source, R.id.tv_phone, "field 'tvPhone'");
    target.tvPhone = finder.castView(view, R.id.tv_phone, "field 'tvPhone'");
    view = finder.findRequiredView(source, R.id.tv_conatant, "field 'tvConatant'");
    target.tvConatant = finder.castView(view, R.id.tv_conatant, "field 'tvConatant'");
  }

  /**
   * Clearing the fields keeps the activity from holding views after unbinding. This list must stay
   * in step with the fields assigned in bind.
   */
  @Override public void unbind(T target) {
    target.tvDrivername = null;
    target.tvCarid = null;
    target.tvReason = null;
    target.llApply = null;
    target.btnSub = null;
    target.tvName = null;
    target.tvCompany = null;
    target.tvPhone = null;
    target.tvConatant = null;
  }
}
