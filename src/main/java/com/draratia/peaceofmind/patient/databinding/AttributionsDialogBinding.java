/*
 * Holds references to the attributions dialog's views: a title and five credit entries, each a
 * TextView with a CardView frame. Both inflate paths end in bind, which looks each view up by id
 * in a fixed order. It either returns a fully populated binding or throws, so a binding that has
 * been constructed never has a missing field.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;

public final class AttributionsDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView attributionDialogTitle;

  @NonNull
  public final TextView attributionFreepik;

  @NonNull
  public final CardView attributionFreepikFrame;

  @NonNull
  public final TextView attributionGoogle;

  @NonNull
  public final CardView attributionGoogleFrame;

  @NonNull
  public final TextView attributionHeatBeat;

  @NonNull
  public final CardView attributionHeatBeatFrame;

  @NonNull
  public final TextView attributionPrettycons;

  @NonNull
  public final CardView attributionPrettyconsFrame;

  @NonNull
  public final TextView attributionThoseIcons;

  @NonNull
  public final CardView attributionThoseIconsFrame;

  /**
   * Private: instances come only from bind, which has already checked that every argument is
   * present.
   */
  private AttributionsDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView attributionDialogTitle, @NonNull TextView attributionFreepik,
      @NonNull CardView attributionFreepikFrame, @NonNull TextView attributionGoogle,
      @NonNull CardView attributionGoogleFrame, @NonNull TextView attributionHeatBeat,
      @NonNull CardView attributionHeatBeatFrame, @NonNull TextView attributionPrettycons,
      @NonNull CardView attributionPrettyconsFrame, @NonNull TextView attributionThoseIcons,
      @NonNull CardView attributionThoseIconsFrame) {
    this.rootView = rootView;
    this.attributionDialogTitle = attributionDialogTitle;
    this.attributionFreepik = attributionFreepik;
    this.attributionFreepikFrame = attributionFreepikFrame;
    this.attributionGoogle = attributionGoogle;
    this.attributionGoogleFrame = attributionGoogleFrame;
    this.attributionHeatBeat = attributionHeatBeat;
    this.attributionHeatBeatFrame = attributionHeatBeatFrame;
    this.attributionPrettycons = attributionPrettycons;
    this.attributionPrettyconsFrame = attributionPrettyconsFrame;
    this.attributionThoseIcons = attributionThoseIcons;
    this.attributionThoseIconsFrame = attributionThoseIconsFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttributionsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from one and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttributionsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that bind receives the layout root itself; the root is added to
    // parent by hand only when attachToParent is true.
    View root = inflater.inflate(R.layout.attributions_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and stop at the first view that is absent. Example: if
   * attribution_google is missing, the title and both freepik views are found, id becomes
   * R.id.attribution_google, the break skips the constructor, and the message ends with that
   * view's resource name, of the form package:id/attribution_google.
   */
  @NonNull
  public static AttributionsDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.attribution_dialog_title;
      // The result type comes from the assignment, so a view with a matching id but a different
      // class fails with a cast error rather than a null.
      TextView attributionDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (attributionDialogTitle == null) {
        break missingId;
      }

      id = R.id.attribution_freepik;
      TextView attributionFreepik = ViewBindings.findChildViewById(rootView, id);
      if (attributionFreepik == null) {
        break missingId;
      }

      id = R.id.attribution_freepik_frame;
      CardView attributionFreepikFrame = ViewBindings.findChildViewById(rootView, id);
      if (attributionFreepikFrame == null) {
        break missingId;
      }

      id = R.id.attribution_google;
      TextView attributionGoogle = ViewBindings.findChildViewById(rootView, id);
      if (attributionGoogle == null) {
        break missingId;
      }

      id = R.id.attribution_google_frame;
      CardView attributionGoogleFrame = ViewBindings.findChildViewById(rootView, id);
      if (attributionGoogleFrame == null) {
        break missingId;
      }

      id = R.id.attribution_heat_beat;
      TextView attributionHeatBeat = ViewBindings.findChildViewById(rootView, id);
      if (attributionHeatBeat == null) {
        break missingId;
      }

      id = R.id.attribution_heat_beat_frame;
      CardView attributionHeatBeatFrame = ViewBindings.findChildViewById(rootView, id);
      if (attributionHeatBeatFrame == null) {
        break missingId;
      }

      id = R.id.attribution_prettycons;
      TextView attributionPrettycons = ViewBindings.findChildViewById(rootView, id);
      if (attributionPrettycons == null) {
        break missingId;
      }

      id = R.id.attribution_prettycons_frame;
      CardView attributionPrettyconsFrame = ViewBindings.findChildViewById(rootView, id);
      if (attributionPrettyconsFrame == null) {
        break missingId;
      }

      id = R.id.attribution_those_icons;
      TextView attributionThoseIcons = ViewBindings.findChildViewById(rootView, id);
      if (attributionThoseIcons == null) {
        break missingId;
      }

      id = R.id.attribution_those_icons_frame;
      CardView attributionThoseIconsFrame = ViewBindings.findChildViewById(rootView, id);
      if (attributionThoseIconsFrame == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a ConstraintLayout.
      return new AttributionsDialogBinding((ConstraintLayout) rootView, attributionDialogTitle,
          attributionFreepik, attributionFreepikFrame, attributionGoogle, attributionGoogleFrame,
          attributionHeatBeat, attributionHeatBeatFrame, attributionPrettycons,
          attributionPrettyconsFrame, attributionThoseIcons, attributionThoseIconsFrame);
    }
    // Reached only through a break, so id is the identifier whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
