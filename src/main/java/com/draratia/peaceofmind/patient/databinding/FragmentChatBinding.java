/*
 * Gives typed, non-null references to the seven descendant views of the fragment_chat layout plus
 * its ConstraintLayout root. Both inflate methods inflate that layout and hand its root to bind.
 * bind looks up each view by id in a fixed order and constructs the binding only when all are
 * present; otherwise it throws a NullPointerException naming the first missing id.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.draratia.peaceofmind.patient.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentChatBinding implements ViewBinding {
  /**
   * Reached only through getRoot; it is the view bind received, cast to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout chatFragmentBottomLayout;

  @NonNull
  public final ConstraintLayout chatFragmentConversationLayout;

  @NonNull
  public final EditText chatFragmentMessageEditText;

  @NonNull
  public final RecyclerView chatFragmentMessagesList;

  @NonNull
  public final MaterialButton chatFragmentSendButton;

  /**
   * Typed as plain View, so any view class under chat_fragment_separator satisfies the lookup;
   * only its absence makes bind fail.
   */
  @NonNull
  public final View chatFragmentSeparator;

  @NonNull
  public final TextView conversationTextChat;

  /**
   * Private, so bind is the only creator; the arguments are stored unchecked because bind has
   * already rejected nulls.
   */
  private FragmentChatBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout chatFragmentBottomLayout,
      @NonNull ConstraintLayout chatFragmentConversationLayout,
      @NonNull EditText chatFragmentMessageEditText, @NonNull RecyclerView chatFragmentMessagesList,
      @NonNull MaterialButton chatFragmentSendButton, @NonNull View chatFragmentSeparator,
      @NonNull TextView conversationTextChat) {
    this.rootView = rootView;
    this.chatFragmentBottomLayout = chatFragmentBottomLayout;
    this.chatFragmentConversationLayout = chatFragmentConversationLayout;
    this.chatFragmentMessageEditText = chatFragmentMessageEditText;
    this.chatFragmentMessagesList = chatFragmentMessagesList;
    this.chatFragmentSendButton = chatFragmentSendButton;
    this.chatFragmentSeparator = chatFragmentSeparator;
    this.conversationTextChat = conversationTextChat;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the layout_ attributes on the XML root do not become layout params until
   * the root is added to some view group.
   */
  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false and adds the root to parent itself, so attachToParent true
   * needs a non-null parent; bind then runs with the root already attached.
   */
  @NonNull
  public static FragmentChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChatBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this labelled block with id still holding the id just
    // tried, and the code after the block turns that id into the exception.
    missingId: {
      id = R.id.chat_fragment_bottom_layout;
      ConstraintLayout chatFragmentBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentBottomLayout == null) {
        break missingId;
      }

      id = R.id.chat_fragment_conversation_layout;
      ConstraintLayout chatFragmentConversationLayout = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentConversationLayout == null) {
        break missingId;
      }

      id = R.id.chat_fragment_message_edit_text;
      EditText chatFragmentMessageEditText = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentMessageEditText == null) {
        break missingId;
      }

      id = R.id.chat_fragment_messages_list;
      RecyclerView chatFragmentMessagesList = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentMessagesList == null) {
        break missingId;
      }

      id = R.id.chat_fragment_send_button;
      MaterialButton chatFragmentSendButton = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentSendButton == null) {
        break missingId;
      }

      id = R.id.chat_fragment_separator;
      View chatFragmentSeparator = ViewBindings.findChildViewById(rootView, id);
      if (chatFragmentSeparator == null) {
        break missingId;
      }

      id = R.id.conversation_text_chat;
      TextView conversationTextChat = ViewBindings.findChildViewById(rootView, id);
      if (conversationTextChat == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the root must itself be a ConstraintLayout,
      // or the cast throws.
      return new FragmentChatBinding((ConstraintLayout) rootView, chatFragmentBottomLayout,
          chatFragmentConversationLayout, chatFragmentMessageEditText, chatFragmentMessagesList,
          chatFragmentSendButton, chatFragmentSeparator, conversationTextChat);
    }
    // Converts the int id to its package:type/entry resource name, so the message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
