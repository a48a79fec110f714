/*
 * Binding for the layout_input_textview layout. It exposes the layout's button, linear layout and
 * text view as final fields and holds one bindable string, mText. Every inflate and bind factory
 * goes through ViewDataBinding with R.layout.layout_input_textview. The overloads without a
 * component fill in DataBindingUtil.getDefaultComponent(). LayoutInputTextviewBindingImpl supplies
 * setText, which stores mText and schedules the rebind that writes it into textView.
 */
package us.cytador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import us.cytador.R;

public abstract class LayoutInputTextviewBinding extends ViewDataBinding {
  @NonNull
  public final Button button;

  @NonNull
  public final LinearLayout mylayout;

  @NonNull
  public final TextView textView;

  /**
   * Written only through setText and read back by getText; null is allowed and is passed on to the
   * text view as is.
   */
  @Bindable
  protected String mText;

  protected LayoutInputTextviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button button, LinearLayout mylayout, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
    this.mylayout = mylayout;
    this.textView = textView;
  }

  public abstract void setText(@Nullable String text);

  @Nullable
  public String getText() {
    return mText;
  }

  @NonNull
  public static LayoutInputTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated views are added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutInputTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutInputTextviewBinding>inflateInternal(inflater, R.layout.layout_input_textview, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutInputTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutInputTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null root and false, so the returned views are unattached and get no layout
    // parameters from a parent.
    return ViewDataBinding.<LayoutInputTextviewBinding>inflateInternal(inflater, R.layout.layout_input_textview, null, false, component);
  }

  public static LayoutInputTextviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutInputTextviewBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view is the root of a layout_input_textview inflation.
    return (LayoutInputTextviewBinding)bind(component, view, R.layout.layout_input_textview);
  }
}
