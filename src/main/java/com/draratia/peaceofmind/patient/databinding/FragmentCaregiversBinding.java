/*
 * Gives typed, non-null references to the views of the fragment_caregivers layout. Callers get an
 * instance from either inflate method, which inflates that layout and passes its root to bind, or
 * call bind directly on a view already inflated from it. bind looks up 28 descendants by resource
 * id in a fixed order and builds the object only after every lookup succeeds; otherwise it throws
 * a NullPointerException naming the first id it could not find. The instance holds no other state:
 * it exposes the root through getRoot and each descendant through a public final field that the
 * private constructor sets once.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

public final class FragmentCaregiversBinding implements ViewBinding {
  /**
   * The inflated root, kept private and reached only through getRoot; it is the same object bind
   * received, cast to RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Each public field from here down is the view bind found under the id whose snake-case name
   * matches the field, such as add_button for addButton. Because bind throws before constructing
   * when any lookup fails, none of these fields is null on a built instance.
   */
  @NonNull
  public final AppCompatButton addButton;

  @NonNull
  public final MaterialTextView addEmailTitle;

  @NonNull
  public final CardView allPairingsCard;

  /**
   * caregiverEmail is the TextInputLayout and email, further down, is the TextInputEditText; bind
   * finds each by its own id, and neither is derived from the other.
   */
  @NonNull
  public final TextInputLayout caregiverEmail;

  @NonNull
  public final AppCompatButton caregiversAddNewCaregiver;

  @NonNull
  public final FrameLayout caregiversAddNewCaregiverFrame;

  @NonNull
  public final MaterialTextView caregiversNoRoomForPendingRequestsText;

  @NonNull
  public final AppCompatButton caregiversPartialMakeFull;

  @NonNull
  public final AppCompatImageButton closeEmailCardButton;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final CardView enterEmailCard;

  @NonNull
  public final ConstraintLayout enterEmailLayout;

  @NonNull
  public final ConstraintLayout fullPairingsLayout;

  @NonNull
  public final ConstraintLayout fullPartialPairingsLayout;

  /**
   * Nothing here sets an adapter or layout manager on the two RecyclerViews or entries on the
   * spinner; bind only locates views, and configuring them is left to the code holding the
   * binding.
   */
  @NonNull
  public final RecyclerView fullyPairedCaregiversListview;

  @NonNull
  public final MaterialTextView fullyPairedCaregiversListviewLabel;

  @NonNull
  public final CardView fullyPairingsCard;

  @NonNull
  public final CardView mainCard;

  @NonNull
  public final MaterialTextView partialCaregiverListLabel;

  @NonNull
  public final MaterialTextView partialCaregiverTitle;

  @NonNull
  public final AppCompatSpinner partialEmailsSpinner;

  @NonNull
  public final ConstraintLayout partialPairingRecordLayout;

  @NonNull
  public final CardView partialPairingsCard;

  @NonNull
  public final RecyclerView partiallyPairedCaregiversListview;

  @NonNull
  public final MaterialTextView partiallyPairedCaregiversListviewLabel;

  @NonNull
  public final CardView pendingRequestCard;

  @NonNull
  public final ImageView removePartialCaregiver;

  @NonNull
  public final NestedScrollView scrollview;

  /**
   * Private, so bind is the only way to create an instance. It stores each argument in the field
   * of the same name without checks, relying on bind to pass only non-null views.
   */
  private FragmentCaregiversBinding(@NonNull RelativeLayout rootView,
      @NonNull AppCompatButton addButton, @NonNull MaterialTextView addEmailTitle,
      @NonNull CardView allPairingsCard, @NonNull TextInputLayout caregiverEmail,
      @NonNull AppCompatButton caregiversAddNewCaregiver,
      @NonNull FrameLayout caregiversAddNewCaregiverFrame,
      @NonNull MaterialTextView caregiversNoRoomForPendingRequestsText,
      @NonNull AppCompatButton caregiversPartialMakeFull,
      @NonNull AppCompatImageButton closeEmailCardButton, @NonNull TextInputEditText email,
      @NonNull CardView enterEmailCard, @NonNull ConstraintLayout enterEmailLayout,
      @NonNull ConstraintLayout fullPairingsLayout,
      @NonNull ConstraintLayout fullPartialPairingsLayout,
      @NonNull RecyclerView fullyPairedCaregiversListview,
      @NonNull MaterialTextView fullyPairedCaregiversListviewLabel,
      @NonNull CardView fullyPairingsCard, @NonNull CardView mainCard,
      @NonNull MaterialTextView partialCaregiverListLabel,
      @NonNull MaterialTextView partialCaregiverTitle,
      @NonNull AppCompatSpinner partialEmailsSpinner,
      @NonNull ConstraintLayout partialPairingRecordLayout, @NonNull CardView partialPairingsCard,
      @NonNull RecyclerView partiallyPairedCaregiversListview,
      @NonNull MaterialTextView partiallyPairedCaregiversListviewLabel,
      @NonNull CardView pendingRequestCard, @NonNull ImageView removePartialCaregiver,
      @NonNull NestedScrollView scrollview) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.addEmailTitle = addEmailTitle;
    this.allPairingsCard = allPairingsCard;
    this.caregiverEmail = caregiverEmail;
    this.caregiversAddNewCaregiver = caregiversAddNewCaregiver;
    this.caregiversAddNewCaregiverFrame = caregiversAddNewCaregiverFrame;
    this.caregiversNoRoomForPendingRequestsText = caregiversNoRoomForPendingRequestsText;
    this.caregiversPartialMakeFull = caregiversPartialMakeFull;
    this.closeEmailCardButton = closeEmailCardButton;
    this.email = email;
    this.enterEmailCard = enterEmailCard;
    this.enterEmailLayout = enterEmailLayout;
    this.fullPairingsLayout = fullPairingsLayout;
    this.fullPartialPairingsLayout = fullPartialPairingsLayout;
    this.fullyPairedCaregiversListview = fullyPairedCaregiversListview;
    this.fullyPairedCaregiversListviewLabel = fullyPairedCaregiversListviewLabel;
    this.fullyPairingsCard = fullyPairingsCard;
    this.mainCard = mainCard;
    this.partialCaregiverListLabel = partialCaregiverListLabel;
    this.partialCaregiverTitle = partialCaregiverTitle;
    this.partialEmailsSpinner = partialEmailsSpinner;
    this.partialPairingRecordLayout = partialPairingRecordLayout;
    this.partialPairingsCard = partialPairingsCard;
    this.partiallyPairedCaregiversListview = partiallyPairedCaregiversListview;
    this.partiallyPairedCaregiversListviewLabel = partiallyPairedCaregiversListviewLabel;
    this.pendingRequestCard = pendingRequestCard;
    this.removePartialCaregiver = removePartialCaregiver;
    this.scrollview = scrollview;
  }

  /**
   * Implements ViewBinding with the narrower RelativeLayout return type, so callers get the
   * concrete root class without a cast; every call returns the same object.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attach. With a null parent the
   * inflater has no container to build layout params from, so the layout_ attributes on the XML
   * root are dropped, and the root gets default params when it is later added to a view group.
   */
  @NonNull
  public static FragmentCaregiversBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Always inflates with attach set to false and adds the root itself afterwards, only when asked,
   * so during inflation parent only supplies layout params. Passing attachToParent true requires a
   * non-null parent, because addView is called on it directly and a null parent throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentCaregiversBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_caregivers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a required view is missing, the exception is thrown with
    // the root already added to parent.
    return bind(root);
  }

  /**
   * Validates and wraps an already inflated fragment_caregivers root. The labelled block missingId
   * lets any failed lookup break straight to the error path after it; reaching the return inside
   * the block means all 28 views were found.
   */
  @NonNull
  public static FragmentCaregiversBinding bind(@NonNull View rootView) {
    // Declared outside the block and assigned just before each lookup, so after a break it still
    // holds the id of the view that was not found.
    int id;
    missingId: {
      id = R.id.add_button;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when no view has the id. The target type comes from the
      // assignment, so a view found under this id but of another class throws ClassCastException
      // here instead of reaching the missing-view message.
      AppCompatButton addButton = ViewBindings.findChildViewById(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.add_email_title;
      MaterialTextView addEmailTitle = ViewBindings.findChildViewById(rootView, id);
      if (addEmailTitle == null) {
        break missingId;
      }

      id = R.id.all_pairings_card;
      CardView allPairingsCard = ViewBindings.findChildViewById(rootView, id);
      if (allPairingsCard == null) {
        break missingId;
      }

      id = R.id.caregiver_email;
      TextInputLayout caregiverEmail = ViewBindings.findChildViewById(rootView, id);
      if (caregiverEmail == null) {
        break missingId;
      }

      id = R.id.caregivers_add_new_caregiver;
      AppCompatButton caregiversAddNewCaregiver = ViewBindings.findChildViewById(rootView, id);
      if (caregiversAddNewCaregiver == null) {
        break missingId;
      }

      id = R.id.caregivers_add_new_caregiver_frame;
      FrameLayout caregiversAddNewCaregiverFrame = ViewBindings.findChildViewById(rootView, id);
      if (caregiversAddNewCaregiverFrame == null) {
        break missingId;
      }

      id = R.id.caregivers_no_room_for_pending_requests_text;
      MaterialTextView caregiversNoRoomForPendingRequestsText = ViewBindings.findChildViewById(rootView, id);
      if (caregiversNoRoomForPendingRequestsText == null) {
        break missingId;
      }

      id = R.id.caregivers_partial_make_full;
      AppCompatButton caregiversPartialMakeFull = ViewBindings.findChildViewById(rootView, id);
      if (caregiversPartialMakeFull == null) {
        break missingId;
      }

      id = R.id.close_email_card_button;
      AppCompatImageButton closeEmailCardButton = ViewBindings.findChildViewById(rootView, id);
      if (closeEmailCardButton == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.enter_email_card;
      CardView enterEmailCard = ViewBindings.findChildViewById(rootView, id);
      if (enterEmailCard == null) {
        break missingId;
      }

      id = R.id.enter_email_layout;
      ConstraintLayout enterEmailLayout = ViewBindings.findChildViewById(rootView, id);
      if (enterEmailLayout == null) {
        break missingId;
      }

      id = R.id.full_pairings_layout;
      ConstraintLayout fullPairingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullPairingsLayout == null) {
        break missingId;
      }

      id = R.id.full_partial_pairings_layout;
      ConstraintLayout fullPartialPairingsLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullPartialPairingsLayout == null) {
        break missingId;
      }

      id = R.id.fully_paired_caregivers_listview;
      RecyclerView fullyPairedCaregiversListview = ViewBindings.findChildViewById(rootView, id);
      if (fullyPairedCaregiversListview == null) {
        break missingId;
      }

      id = R.id.fully_paired_caregivers_listview_label;
      MaterialTextView fullyPairedCaregiversListviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (fullyPairedCaregiversListviewLabel == null) {
        break missingId;
      }

      id = R.id.fully_pairings_card;
      CardView fullyPairingsCard = ViewBindings.findChildViewById(rootView, id);
      if (fullyPairingsCard == null) {
        break missingId;
      }

      id = R.id.main_card;
      CardView mainCard = ViewBindings.findChildViewById(rootView, id);
      if (mainCard == null) {
        break missingId;
      }

      id = R.id.partial_caregiver_list_label;
      MaterialTextView partialCaregiverListLabel = ViewBindings.findChildViewById(rootView, id);
      if (partialCaregiverListLabel == null) {
        break missingId;
      }

      id = R.id.partial_caregiver_title;
      MaterialTextView partialCaregiverTitle = ViewBindings.findChildViewById(rootView, id);
      if (partialCaregiverTitle == null) {
        break missingId;
      }

      id = R.id.partial_emails_spinner;
      AppCompatSpinner partialEmailsSpinner = ViewBindings.findChildViewById(rootView, id);
      if (partialEmailsSpinner == null) {
        break missingId;
      }

      id = R.id.partial_pairing_record_layout;
      ConstraintLayout partialPairingRecordLayout = ViewBindings.findChildViewById(rootView, id);
      if (partialPairingRecordLayout == null) {
        break missingId;
      }

      id = R.id.partial_pairings_card;
      CardView partialPairingsCard = ViewBindings.findChildViewById(rootView, id);
      if (partialPairingsCard == null) {
        break missingId;
      }

      id = R.id.partially_paired_caregivers_listview;
      RecyclerView partiallyPairedCaregiversListview = ViewBindings.findChildViewById(rootView, id);
      if (partiallyPairedCaregiversListview == null) {
        break missingId;
      }

      id = R.id.partially_paired_caregivers_listview_label;
      MaterialTextView partiallyPairedCaregiversListviewLabel = ViewBindings.findChildViewById(rootView, id);
      if (partiallyPairedCaregiversListviewLabel == null) {
        break missingId;
      }

      id = R.id.pending_request_card;
      CardView pendingRequestCard = ViewBindings.findChildViewById(rootView, id);
      if (pendingRequestCard == null) {
        break missingId;
      }

      id = R.id.remove_partial_caregiver;
      ImageView removePartialCaregiver = ViewBindings.findChildViewById(rootView, id);
      if (removePartialCaregiver == null) {
        break missingId;
      }

      // The lookups do not depend on each other; their order only decides which id is named when
      // several are absent. If both add_button and scrollview were missing, add_button would be
      // reported, because it is checked first and the break skips the rest.
      id = R.id.scrollview;
      NestedScrollView scrollview = ViewBindings.findChildViewById(rootView, id);
      if (scrollview == null) {
        break missingId;
      }

      // Reached only after every lookup has succeeded. The cast then requires the root itself to
      // be a RelativeLayout; otherwise it throws ClassCastException instead of returning.
      return new FragmentCaregiversBinding((RelativeLayout) rootView, addButton, addEmailTitle,
          allPairingsCard, caregiverEmail, caregiversAddNewCaregiver,
          caregiversAddNewCaregiverFrame, caregiversNoRoomForPendingRequestsText,
          caregiversPartialMakeFull, closeEmailCardButton, email, enterEmailCard, enterEmailLayout,
          fullPairingsLayout, fullPartialPairingsLayout, fullyPairedCaregiversListview,
          fullyPairedCaregiversListviewLabel, fullyPairingsCard, mainCard, partialCaregiverListLabel,
          partialCaregiverTitle, partialEmailsSpinner, partialPairingRecordLayout,
          partialPairingsCard, partiallyPairedCaregiversListview,
          partiallyPairedCaregiversListviewLabel, pendingRequestCard, removePartialCaregiver,
          scrollview);
    }
    // Maps the failing int id back to its full resource name in package:type/entry form, so a
    // failed main_card lookup gives a message ending in id/main_card rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers of bind and of both inflate methods never
    // receive a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
