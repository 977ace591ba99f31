/*
 * Gives typed access to the root ConstraintLayout of the partial pairing dialog layout, which has
 * no named children to hold. inflate creates the view and bind wraps it, checking only that the
 * root is non-null before casting it.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.draratia.peaceofmind.patient.R;

public final class PartialPairingDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private PartialPairingDialogBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartialPairingDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartialPairingDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then attaching by hand keeps root as the layout's own top view
    // rather than parent.
    View root = inflater.inflate(R.layout.partial_pairing_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartialPairingDialogBinding bind(@NonNull View rootView) {
    // No child lookup runs here to fail on a null root, so this explicit check does; the message
    // names the parameter.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new PartialPairingDialogBinding((ConstraintLayout) rootView);
  }
}
