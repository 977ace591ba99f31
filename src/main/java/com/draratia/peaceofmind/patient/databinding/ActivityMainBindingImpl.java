/*
 * Keeps the main screen's views in step with a ViewModelMainActivity: the tracking switch's
 * checked and enabled states, the Lottie animation's looping and the switch frame's visibility. It
 * also sends switch clicks back to the view model. Setting the view model, or a change in any of
 * its three observed LiveData values, ORs a bit into mDirtyFlags and schedules a rebind.
 * executeBindings then takes and clears those bits under the lock and re-reads only the values
 * whose masks match. LiveData slots 0, 1 and 2 are registered in executeBindings and mapped back
 * to flag bits in onFieldChange, so both must agree with the count of 3 passed to super.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;

import com.draratia.peaceofmind.patient.BR;
import com.draratia.peaceofmind.patient.R;

/**
 * Also acts as the listener for the click callback object, which calls back into
 * _internalCallbackOnClick.
 */
public class ActivityMainBindingImpl extends ActivityMainBinding implements com.draratia.peaceofmind.patient.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The layout has no included layouts, so mapBindings gets no include table.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The navigation view is the only view found by id and fills slot 4 of the five-slot
        // bindings array; slots 0 to 3 hold the views the layout marks for binding.
        sViewsWithIds.put(R.id.main_navigation, 4);
    }
    /**
     * Built once in the constructor with source id 1, and attached to the switch only on a full
     * refresh (flag 0x10).
     */
    @NonNull
    private final android.view.View.OnClickListener mCallback1;

    public ActivityMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots is the highest index used, 4, plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of LiveData slots this binding observes. The casts rely on slot order: 2
        // animation, 0 root container, 4 navigation, 1 switch frame, 3 switch.
        super(bindingComponent, root, 3
            , (com.airbnb.lottie.LottieAnimationView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.google.android.material.bottomnavigation.BottomNavigationView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.google.android.material.switchmaterial.SwitchMaterial) bindings[3]
            );
        // Clears the binding tags that mapBindings used to find these views.
        this.Lottie.setTag(null);
        this.container.setTag(null);
        this.mainSwitchFrame.setTag(null);
        this.switchStartTracking.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 1);
        // Sets flag 0x10 so the first pass reads every value and attaches the click listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because every mask in executeBindings includes 0x10, so
                // this bit alone refreshes all views and the listener.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means a rebind is still owed, including the all-ones value the field
            // starts with before the constructor calls invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 1 is accepted; any other id leaves the binding unchanged and returns
        // false, so the caller knows it was not consumed.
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
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            // Bit 0x8 is part of the 0x19, 0x1a and 0x1c masks, so a new view model makes
            // executeBindings re-fetch and re-register all three LiveData objects.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.viewmodel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateLiveDataRegistration: 0 switchEnabled, 1
        // checked, 2 hasAnyCaregivers. An unknown slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelSwitchEnabled((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewmodelChecked((androidx.lifecycle.MutableLiveData<java.lang.Boolean>) object, fieldId);
            case 2 :
                return onChangeViewmodelHasAnyCaregivers((androidx.lifecycle.MutableLiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelSwitchEnabled(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewmodelSwitchEnabled, int fieldId) {
        // Only a whole-object change (BR._all) sets bit 0x1; returning true lets the base class
        // schedule a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelChecked(androidx.lifecycle.MutableLiveData<java.lang.Boolean> ViewmodelChecked, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewmodelHasAnyCaregivers(androidx.lifecycle.MutableLiveData<java.lang.Integer> ViewmodelHasAnyCaregivers, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking the snapshot and clearing it under the lock means a change that arrives while
            // views are being updated sets fresh bits for the next pass and is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean viewmodelSwitchEnabledGetValue = null;
        java.lang.Integer viewmodelHasAnyCaregiversGetValue = null;
        java.lang.Boolean viewmodelCheckedGetValue = null;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewmodelSwitchEnabled = null;
        com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity viewmodel = mViewmodel;
        androidx.lifecycle.MutableLiveData<java.lang.Integer> viewmodelHasAnyCaregivers = null;
        // These defaults stand when the view model or a value is null: safeUnbox turns a null
        // Boolean into false and a null Integer into 0.
        int androidxDatabindingViewDataBindingSafeUnboxViewmodelHasAnyCaregiversGetValue = 0;
        androidx.lifecycle.MutableLiveData<java.lang.Boolean> viewmodelChecked = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelSwitchEnabledGetValue = false;
        boolean androidxDatabindingViewDataBindingSafeUnboxViewmodelCheckedGetValue = false;

        // 0x1f covers all five flags; each nested mask joins one LiveData bit with 0x8 and 0x10.
        // Example: if only checked changed, dirtyFlags is 0x2. 0x2 & 0x1a is non-zero, so checked
        // is re-read and applied, while 0x2 & 0x19 and 0x2 & 0x1c are zero, so the enabled state
        // and visibility are left alone.
        if ((dirtyFlags & 0x1fL) != 0) {


            if ((dirtyFlags & 0x19L) != 0) {
                    if (viewmodel != null) {
                        // read viewmodel.switchEnabled
                        viewmodelSwitchEnabled = viewmodel.getSwitchEnabled();
                    }
                    // With a null view model this registers null, which drops the observer left on
                    // the previous LiveData in slot 0.
                    updateLiveDataRegistration(0, viewmodelSwitchEnabled);


                    if (viewmodelSwitchEnabled != null) {
                        // read viewmodel.switchEnabled.getValue()
                        viewmodelSwitchEnabledGetValue = viewmodelSwitchEnabled.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.switchEnabled.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelSwitchEnabledGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelSwitchEnabledGetValue);
            }
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.checked
                        viewmodelChecked = viewmodel.getChecked();
                    }
                    updateLiveDataRegistration(1, viewmodelChecked);


                    if (viewmodelChecked != null) {
                        // read viewmodel.checked.getValue()
                        viewmodelCheckedGetValue = viewmodelChecked.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.checked.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelCheckedGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelCheckedGetValue);
            }
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewmodel != null) {
                        // read viewmodel.hasAnyCaregivers
                        viewmodelHasAnyCaregivers = viewmodel.getHasAnyCaregivers();
                    }
                    updateLiveDataRegistration(2, viewmodelHasAnyCaregivers);


                    if (viewmodelHasAnyCaregivers != null) {
                        // read viewmodel.hasAnyCaregivers.getValue()
                        viewmodelHasAnyCaregiversGetValue = viewmodelHasAnyCaregivers.getValue();
                    }


                    // read androidx.databinding.ViewDataBinding.safeUnbox(viewmodel.hasAnyCaregivers.getValue())
                    androidxDatabindingViewDataBindingSafeUnboxViewmodelHasAnyCaregiversGetValue = androidx.databinding.ViewDataBinding.safeUnbox(viewmodelHasAnyCaregiversGetValue);
            }
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            // The animation's looping and the switch's checked state follow the same unboxed
            // value.
            com.draratia.peaceofmind.patient.util.BindingAdapters.lottieAutoLoop(this.Lottie, androidxDatabindingViewDataBindingSafeUnboxViewmodelCheckedGetValue);
            CompoundButtonBindingAdapter.setChecked(this.switchStartTracking, androidxDatabindingViewDataBindingSafeUnboxViewmodelCheckedGetValue);
        }
        if ((dirtyFlags & 0x1cL) != 0) {

            // hasAnyCaregivers is used directly as the visibility value
            this.mainSwitchFrame.setVisibility(androidxDatabindingViewDataBindingSafeUnboxViewmodelHasAnyCaregiversGetValue);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // A null view model or value leaves the switch disabled, because safeUnbox yields
            // false.
            this.switchStartTracking.setEnabled(androidxDatabindingViewDataBindingSafeUnboxViewmodelSwitchEnabledGetValue);
        }
        // Only a full refresh sets the listener, and it is the same mCallback1 object every time.
        if ((dirtyFlags & 0x10L) != 0) {

            this.switchStartTracking.setOnClickListener(mCallback1);
        }
    }
    /**
     * Runs when mCallback1 fires on a switch click; sourceId is not checked because 1 is the only
     * callback id. If no view model is set, the click is dropped.
     */
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;
        // viewmodel
        com.draratia.peaceofmind.patient.viewModel.ViewModelMainActivity viewmodel = mViewmodel;



        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {




            viewmodel.switchClicked(callbackArg_0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel.switchEnabled
        flag 1 (0x2L): viewmodel.checked
        flag 2 (0x4L): viewmodel.hasAnyCaregivers
        flag 3 (0x8L): viewmodel
        flag 4 (0x10L): null
    flag mapping end*/
}
