/*
 * Holds the caregiver list row's views: an email text, two status images and a remove image, with
 * the row's ConstraintLayout as root. Inflating always ends in bind, which either finds all four
 * views by id or throws, naming the first one missing.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;
import com.google.android.material.textview.MaterialTextView;

public final class CaregiversListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialTextView caregiverEmail;

  @NonNull
  public final ImageView caregiversTabEmail;

  @NonNull
  public final ImageView caregiversTabPaired;

  @NonNull
  public final ImageView removeCaregiver;

  private CaregiversListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialTextView caregiverEmail, @NonNull ImageView caregiversTabEmail,
      @NonNull ImageView caregiversTabPaired, @NonNull ImageView removeCaregiver) {
    this.rootView = rootView;
    this.caregiverEmail = caregiverEmail;
    this.caregiversTabEmail = caregiversTabEmail;
    this.caregiversTabPaired = caregiversTabPaired;
    this.removeCaregiver = removeCaregiver;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaregiversListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaregiversListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind always receives the row root itself; parent supplies layout
    // parameters and gets the view added only when attachToParent is true.
    View root = inflater.inflate(R.layout.caregivers_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaregiversListItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first absent view. For example, if caregivers_tab_paired is missing, the
    // email text and email image are found, id is left as R.id.caregivers_tab_paired, and the
    // exception below names that resource.
    missingId: {
      id = R.id.caregiver_email;
      MaterialTextView caregiverEmail = ViewBindings.findChildViewById(rootView, id);
      if (caregiverEmail == null) {
        break missingId;
      }

      id = R.id.caregivers_tab_email;
      ImageView caregiversTabEmail = ViewBindings.findChildViewById(rootView, id);
      if (caregiversTabEmail == null) {
        break missingId;
      }

      id = R.id.caregivers_tab_paired;
      ImageView caregiversTabPaired = ViewBindings.findChildViewById(rootView, id);
      if (caregiversTabPaired == null) {
        break missingId;
      }

      id = R.id.remove_caregiver;
      ImageView removeCaregiver = ViewBindings.findChildViewById(rootView, id);
      if (removeCaregiver == null) {
        break missingId;
      }

      // The root cast assumes the row layout's top element is a ConstraintLayout.
      return new CaregiversListItemBinding((ConstraintLayout) rootView, caregiverEmail,
          caregiversTabEmail, caregiversTabPaired, removeCaregiver);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
