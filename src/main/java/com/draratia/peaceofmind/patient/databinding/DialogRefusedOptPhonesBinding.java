/*
 * Holds typed references to the four child views of the refused-phones dialog layout, whose root
 * is a FrameLayout. inflate builds the hierarchy from R.layout.dialog_refused_opt_phones and hands
 * it to bind. bind looks up each child by ID and constructs the binding, throwing as soon as a
 * required view is absent.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class DialogRefusedOptPhonesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button refusedPhonesDialogContinueButton;

  @NonNull
  public final TextView refusedPhonesDialogMessage;

  @NonNull
  public final Button refusedPhonesDialogQuitButton;

  @NonNull
  public final TextView refusedPhonesDialogTitle;

  /**
   * Private, so instances come only from bind, which has already checked that every view is
   * non-null.
   */
  private DialogRefusedOptPhonesBinding(@NonNull FrameLayout rootView,
      @NonNull Button refusedPhonesDialogContinueButton,
      @NonNull TextView refusedPhonesDialogMessage, @NonNull Button refusedPhonesDialogQuitButton,
      @NonNull TextView refusedPhonesDialogTitle) {
    this.rootView = rootView;
    this.refusedPhonesDialogContinueButton = refusedPhonesDialogContinueButton;
    this.refusedPhonesDialogMessage = refusedPhonesDialogMessage;
    this.refusedPhonesDialogQuitButton = refusedPhonesDialogQuitButton;
    this.refusedPhonesDialogTitle = refusedPhonesDialogTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRefusedOptPhonesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root element's layout parameters are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRefusedOptPhonesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false and adds the root by hand afterwards. That way the
    // view passed to bind is the layout's own FrameLayout rather than the parent that inflate
    // would otherwise return.
    View root = inflater.inflate(R.layout.dialog_refused_opt_phones, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRefusedOptPhonesBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each lookup break out at the first missing view, with id still
    // holding that view's ID.
    missingId: {
      id = R.id.refused_phones_dialog_continue_button;
      Button refusedPhonesDialogContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (refusedPhonesDialogContinueButton == null) {
        break missingId;
      }

      id = R.id.refused_phones_dialog_message;
      TextView refusedPhonesDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (refusedPhonesDialogMessage == null) {
        break missingId;
      }

      id = R.id.refused_phones_dialog_quit_button;
      Button refusedPhonesDialogQuitButton = ViewBindings.findChildViewById(rootView, id);
      if (refusedPhonesDialogQuitButton == null) {
        break missingId;
      }

      id = R.id.refused_phones_dialog_title;
      TextView refusedPhonesDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (refusedPhonesDialogTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; any other root view type throws
      // ClassCastException.
      return new DialogRefusedOptPhonesBinding((FrameLayout) rootView,
          refusedPhonesDialogContinueButton, refusedPhonesDialogMessage,
          refusedPhonesDialogQuitButton, refusedPhonesDialogTitle);
    }
    // Turns the failing ID into its full resource name for the message. For example, a missing
    // quit button is reported as refused_phones_dialog_quit_button, qualified with its package and
    // type.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
