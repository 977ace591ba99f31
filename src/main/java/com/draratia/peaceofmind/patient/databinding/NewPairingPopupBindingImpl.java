/*
 * Concrete binding for the new pairing popup. It maps eight child ids to array slots 1 to 8, with
 * the root in slot 0, and hands those views to NewPairingPopupBinding. No variables or observed
 * fields are handled here, so the only state tracked is mDirtyFlags. Construction marks the
 * binding dirty and requests a rebind, and executeBindings later clears the flag.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.draratia.peaceofmind.patient.R;

public class NewPairingPopupBindingImpl extends NewPairingPopupBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each id maps to its index in the bindings array that mapBindings fills; index 0 is left
        // for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.ViewHideAllElements, 1);
        sViewsWithIds.put(R.id.main_logo, 2);
        sViewsWithIds.put(R.id.new_pairing_popup_text_title, 3);
        sViewsWithIds.put(R.id.new_pairing_popup_text_body_1, 4);
        sViewsWithIds.put(R.id.new_pairing_popup_text_body_2, 5);
        sViewsWithIds.put(R.id.new_pairing_popup_text_body_3, 6);
        sViewsWithIds.put(R.id.new_pairing_popup_do_not_show_check, 7);
        sViewsWithIds.put(R.id.new_pairing_popup_close_button, 8);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public NewPairingPopupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the array size: one slot for the root plus the eight mapped children.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private NewPairingPopupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields; indices follow sViewsWithIds, for example
        // the close button at 8 and the title at 3, which is why the argument order differs from
        // the map order.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatButton) bindings[8]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[3]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's tag, then setRootTag stores this binding on root, so a later lookup of
        // the binding for the same view can find it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Set to 1 under the lock, so hasPendingBindings reports true until
                // executeBindings runs.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Only resets the flag, which makes hasPendingBindings return false afterward.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
