/*
 * Binding for the activity_main layout. Every static inflate and bind method ends in
 * ViewDataBinding's inflateInternal or bind with R.layout.activity_main, and the overloads without
 * a component pass DataBindingUtil's default one. The constructor stores the five views it is
 * handed as final fields. The view model sits in mViewmodel, which only a subclass's setViewmodel
 * writes.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.draratia.peaceofmind.patient.R;
import com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Base binding for activity_main. It holds the five mapped views and the view model, and leaves
 * setViewmodel to ActivityMainBindingImpl.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {
  @NonNull
  public final LottieAnimationView Lottie;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final BottomNavigationView mainNavigation;

  @NonNull
  public final ConstraintLayout mainSwitchFrame;

  @NonNull
  public final SwitchMaterial switchStartTracking;

  @Bindable
  protected ViewModelMainActivity mViewmodel;

  protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LottieAnimationView Lottie, ConstraintLayout container, BottomNavigationView mainNavigation,
      ConstraintLayout mainSwitchFrame, SwitchMaterial switchStartTracking) {
    super(_bindingComponent, _root, _localFieldCount);
    this.Lottie = Lottie;
    this.container = container;
    this.mainNavigation = mainNavigation;
    this.mainSwitchFrame = mainSwitchFrame;
    this.switchStartTracking = switchStartTracking;
  }

  /**
   * Abstract here, so getViewmodel only returns what a subclass has stored.
   */
  public abstract void setViewmodel(@Nullable ViewModelMainActivity viewmodel);

  @Nullable
  public ViewModelMainActivity getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // As with LayoutInflater, attachToRoot true adds the inflated layout to root; otherwise root
    // only supplies layout parameters.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // There is no parent, so the root view is not attached and gets no layout parameters from a
    // container.
    return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an activity_main layout, because the binding is looked up for
    // that layout id and then cast.
    return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
  }
}
