/*
 * Concrete binding for the warning screen that only gathers views: all six children are found by
 * id, no expression reads the view model, and no LiveData is observed. Its dirty flag exists only
 * so the base class sees a pending rebind until the first executeBindings, which just clears it.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.draratia.peaceofmind.patient.R;

public class ActivityWarnBindingImpl extends ActivityWarnBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each child is found by id and goes into slots 1 to 6 of a seven-slot array; slot 0 is
        // the root.
        sViewsWithIds.put(R.id.disableBattery, 1);
        sViewsWithIds.put(R.id.BatterySettings, 2);
        sViewsWithIds.put(R.id.ButtonLearnHow, 3);
        sViewsWithIds.put(R.id.CheckboxConfirm, 4);
        sViewsWithIds.put(R.id.TextCheckbox, 5);
        sViewsWithIds.put(R.id.ButtonContinue, 6);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ActivityWarnBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityWarnBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // With zero local fields nothing is ever registered, so onFieldChange always answers
        // false.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[3]
            , (android.widget.CheckBox) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[1]
            );
        // The root is kept privately as mboundView0, and its binding tag is cleared.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the only flag, and its value is never checked beyond being non-zero.
                mDirtyFlags = 0x2L;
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
        if (1 == variableId) {
            setViewmodel((com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewmodel(@Nullable com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity Viewmodel) {
        // Only stores the reference; no view reads it, so no flag is set and no rebind is
        // requested.
        this.mViewmodel = Viewmodel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
