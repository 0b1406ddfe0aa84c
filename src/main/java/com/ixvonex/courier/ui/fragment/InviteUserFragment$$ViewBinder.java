/*
 * Binds InviteUserFragment's WebView and toggle button by resource id. findRequiredView fails when
 * a view is absent, with a message naming the field, and unbind sets both fields back to null.
 */
package com.ixvonex.courier.ui.fragment;

import android.view.View;

import butterknife.ButterKnife;

import com.ixvonex.courier.R;

public class InviteUserFragment$$ViewBinder<T extends InviteUserFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.wv_content, "field 'wv_content'");
    target.wv_content = finder.castView(view, R.id.wv_content, "field 'wv_content'");
    view = finder.findRequiredView(source, R.id.ib_toogle, "field 'ib_toogle'");
    target.ib_toogle = finder.castView(view, R.id.ib_toogle, "field 'ib_toogle'");
  }

  @Override public void unbind(T target) {
    target.wv_content = null;
    target.ib_toogle = null;
  }
}
