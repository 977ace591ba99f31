/*
 * Binds the disable-providers dialog layout to a DialogDisableProviders view model by routing
 * every checkbox and button through one click dispatcher. The constructor maps the inflated
 * hierarchy into a 29-slot array, passes the typed views to the superclass, tags them, creates one
 * numbered click listener per clickable view and then calls invalidateAll. That schedules
 * executeBindings, which attaches the listeners. Each listener reports back to
 * _internalCallbackOnClick with its number, and that method reads the current view model at click
 * time, so a view model set later still receives clicks without the listeners being reattached.
 * The dirty flags are the only state shared between threads, and every read and write of them
 * synchronizes on this.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratia.peaceofmind.patient.R;

public class DialogDisableProvidersBindingImpl extends DialogDisableProvidersBinding implements com.draratia.peaceofmind.patient.generated.callback.OnClickListener.Listener {

    /**
     * Null, so mapBindings resolves no included layouts.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Places the three views that have IDs but take part in no binding expression into slots
        // 26 to 28 of the bindings array; the expression-bound views occupy slots 0 to 25.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.main_text_disable_provider, 26);
        sViewsWithIds.put(R.id.guideline, 27);
        sViewsWithIds.put(R.id.disable_readers_text, 28);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private final android.view.View.OnClickListener mCallback15;
    @Nullable
    private final android.view.View.OnClickListener mCallback23;
    @Nullable
    private final android.view.View.OnClickListener mCallback11;
    @Nullable
    private final android.view.View.OnClickListener mCallback19;
    @Nullable
    private final android.view.View.OnClickListener mCallback6;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback16;
    @Nullable
    private final android.view.View.OnClickListener mCallback12;
    @Nullable
    private final android.view.View.OnClickListener mCallback24;
    @Nullable
    private final android.view.View.OnClickListener mCallback9;
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @Nullable
    private final android.view.View.OnClickListener mCallback17;
    @Nullable
    private final android.view.View.OnClickListener mCallback25;
    @Nullable
    private final android.view.View.OnClickListener mCallback13;
    @Nullable
    private final android.view.View.OnClickListener mCallback21;
    @Nullable
    private final android.view.View.OnClickListener mCallback8;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    @Nullable
    private final android.view.View.OnClickListener mCallback20;
    @Nullable
    private final android.view.View.OnClickListener mCallback14;
    @Nullable
    private final android.view.View.OnClickListener mCallback26;
    @Nullable
    private final android.view.View.OnClickListener mCallback10;
    @Nullable
    private final android.view.View.OnClickListener mCallback22;
    @Nullable
    private final android.view.View.OnClickListener mCallback18;
    @Nullable
    private final android.view.View.OnClickListener mCallback7;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;

    /**
     * mapBindings walks root and fills a 29-element array (indices 0 to 28) with the views it
     * finds, and the private constructor then casts and hands them out.
     */
    public DialogDisableProvidersBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    private DialogDisableProvidersBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, which matches onFieldChange never reporting
        // a change. The superclass takes the views in its own field order, not index order, so a
        // cast here must stay paired with the slot the layout assigns.
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[4]
            , (android.widget.CheckBox) bindings[15]
            , (android.widget.CheckBox) bindings[14]
            , (android.widget.CheckBox) bindings[25]
            , (android.widget.CheckBox) bindings[10]
            , (android.widget.CheckBox) bindings[20]
            , (android.widget.CheckBox) bindings[6]
            , (android.widget.CheckBox) bindings[19]
            , (android.widget.CheckBox) bindings[3]
            , (android.widget.CheckBox) bindings[18]
            , (android.widget.CheckBox) bindings[5]
            , (android.widget.CheckBox) bindings[11]
            , (android.widget.CheckBox) bindings[16]
            , (android.widget.CheckBox) bindings[13]
            , (android.widget.CheckBox) bindings[12]
            , (android.widget.CheckBox) bindings[22]
            , (android.widget.CheckBox) bindings[21]
            , (android.widget.CheckBox) bindings[7]
            , (android.widget.CheckBox) bindings[8]
            , (android.widget.CheckBox) bindings[17]
            , (android.widget.CheckBox) bindings[9]
            , (android.widget.Button) bindings[23]
            , (android.widget.Button) bindings[24]
            , (android.widget.TextView) bindings[28]
            , (androidx.constraintlayout.widget.Guideline) bindings[27]
            , (android.widget.TextView) bindings[26]
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[1]
            );
        // Each filter checkbox gets the string tag checkboxGroup in place of whatever tag it
        // carried after mapping.
        this.checkboxActivityMessage.setTag("checkboxGroup");
        this.checkboxBatteryMessage.setTag("checkboxGroup");
        this.checkboxBeaconMessage.setTag("checkboxGroup");
        // The location-reader checkbox gets a null tag, so unlike the other 20 checkboxes it does
        // not carry checkboxGroup. Its clicks still reach filterCheckboxClicked through ID 25.
        this.checkboxDisableLocationReader.setTag(null);
        this.checkboxEnvironmentMessage.setTag("checkboxGroup");
        this.checkboxExtremeWeatherMessage.setTag("checkboxGroup");
        this.checkboxFallMessage.setTag("checkboxGroup");
        this.checkboxFitnessMessage.setTag("checkboxGroup");
        this.checkboxGPSMessage.setTag("checkboxGroup");
        this.checkboxHeartbeatMessage.setTag("checkboxGroup");
        this.checkboxInactivityMessage.setTag("checkboxGroup");
        this.checkboxLocationChangeMessage.setTag("checkboxGroup");
        this.checkboxNetworkStatusMessage.setTag("checkboxGroup");
        this.checkboxNightMotionMessage.setTag("checkboxGroup");
        this.checkboxPoorSleepMessage.setTag("checkboxGroup");
        this.checkboxServiceLifecycleMessage.setTag("checkboxGroup");
        this.checkboxStressMessage.setTag("checkboxGroup");
        this.checkboxSystemInfoMessage.setTag("checkboxGroup");
        this.checkboxSystemStatusMessage.setTag("checkboxGroup");
        this.checkboxWeatherMessage.setTag("checkboxGroup");
        this.checkboxWornMessage.setTag("checkboxGroup");
        this.debugCheckAllButton.setTag(null);
        this.debugClearAllButton.setTag(null);
        // The root ConstraintLayout is slot 0 and is held here rather than in the superclass. Its
        // tag is cleared like the other bound views.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.messageSentCloseButton.setTag(null);
        this.messageSentShareButton.setTag(null);
        // Stores this binding on the root so it can be looked up from the root view later.
        setRootTag(root);
        // listeners
        mCallback15 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 14);
        // Each listener gets its field number minus one as its source ID (for example, mCallback23
        // gets 22 and mCallback15 above gets 14). _internalCallbackOnClick switches on that ID,
        // and executeBindings decides which view gets which listener, so both places must change
        // together.
        mCallback23 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 22);
        mCallback11 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 10);
        mCallback19 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 18);
        mCallback6 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 5);
        mCallback2 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 1);
        mCallback16 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 15);
        mCallback12 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 11);
        mCallback24 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 23);
        mCallback9 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 8);
        mCallback5 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 4);
        mCallback17 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 16);
        mCallback25 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 24);
        mCallback13 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 12);
        mCallback21 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 20);
        mCallback8 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 7);
        mCallback4 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 3);
        mCallback20 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 19);
        mCallback14 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 13);
        mCallback26 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 25);
        mCallback10 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 9);
        mCallback22 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 21);
        mCallback18 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 17);
        mCallback7 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 6);
        mCallback3 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 2);
        // Sets dirty bit 0x2 and requests a rebind, which is what first attaches all 25 listeners.
        invalidateAll();
    }

    /**
     * Overwrites the flags with 0x2 rather than ORing it in, so a pending 0x1 from setViewmodel is
     * dropped. This does no harm because the view model is read when a click arrives.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True while any dirty bit is set. executeBindings clears the flags, so this turns false after
     * each binding pass until invalidateAll or setViewmodel runs again.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Variable ID 1 is the only one accepted, and its value must be a DialogDisableProviders or
     * the cast throws ClassCastException. Any other ID returns false and changes nothing.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setViewmodel((com.draratia.peaceofmind.patient.pages.DialogDisableProviders) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the view model before raising bit 0x1 and notifying, so any click handled afterwards
     * sees the new value. Null is allowed and makes every click a no-op.
     */
    @Override
    public void setViewmodel(@Nullable com.draratia.peaceofmind.patient.pages.DialogDisableProviders Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * Returns false for every field because the constructor declared zero observed fields.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags under the lock, so a bit another thread sets during this
            // pass is kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.draratia.peaceofmind.patient.pages.DialogDisableProviders viewmodel = mViewmodel;
        // Only bit 0x2 rewires the listeners; a view model change alone (bit 0x1) does nothing
        // here. mDirtyFlags starts as all ones from its initializer, and the constructor's
        // invalidateAll narrows it to 0x2.
        if ((dirtyFlags & 0x2L) != 0) {

            // These pairings fix each view's source ID. For example, the activity checkbox gets
            // mCallback5, which is ID 4 and falls in the filterCheckboxClicked group.
            this.checkboxActivityMessage.setOnClickListener(mCallback5);
            this.checkboxBatteryMessage.setOnClickListener(mCallback16);
            this.checkboxBeaconMessage.setOnClickListener(mCallback15);
            this.checkboxDisableLocationReader.setOnClickListener(mCallback26);
            this.checkboxEnvironmentMessage.setOnClickListener(mCallback11);
            this.checkboxExtremeWeatherMessage.setOnClickListener(mCallback21);
            this.checkboxFallMessage.setOnClickListener(mCallback7);
            this.checkboxFitnessMessage.setOnClickListener(mCallback20);
            this.checkboxGPSMessage.setOnClickListener(mCallback4);
            this.checkboxHeartbeatMessage.setOnClickListener(mCallback19);
            this.checkboxInactivityMessage.setOnClickListener(mCallback6);
            this.checkboxLocationChangeMessage.setOnClickListener(mCallback12);
            this.checkboxNetworkStatusMessage.setOnClickListener(mCallback17);
            this.checkboxNightMotionMessage.setOnClickListener(mCallback14);
            this.checkboxPoorSleepMessage.setOnClickListener(mCallback13);
            this.checkboxServiceLifecycleMessage.setOnClickListener(mCallback23);
            this.checkboxStressMessage.setOnClickListener(mCallback22);
            this.checkboxSystemInfoMessage.setOnClickListener(mCallback8);
            this.checkboxSystemStatusMessage.setOnClickListener(mCallback9);
            this.checkboxWeatherMessage.setOnClickListener(mCallback18);
            this.checkboxWornMessage.setOnClickListener(mCallback10);
            this.debugCheckAllButton.setOnClickListener(mCallback24);
            this.debugClearAllButton.setOnClickListener(mCallback25);
            this.messageSentCloseButton.setOnClickListener(mCallback3);
            this.messageSentShareButton.setOnClickListener(mCallback2);
        }
    }

    /**
     * Single handler for all 25 listeners. sourceId is the number given at construction, and
     * callbackArg_0 is the clicked view, which is passed unchanged to the view model.
     */
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewmodel
        com.draratia.peaceofmind.patient.pages.DialogDisableProviders viewmodel = mViewmodel;
        // viewmodel != null
        boolean viewmodelJavaLangObjectNull = false;



        // The view model is copied to a local before the null test, so a concurrent setViewmodel
        // cannot null it between the check and the call. With no view model, the click is dropped.
        viewmodelJavaLangObjectNull = (viewmodel) != (null);
        if (viewmodelJavaLangObjectNull) {



            // Four IDs map to button actions: 1 is share, 2 is close, 23 is check all and 24 is
            // clear all. The remaining IDs come from the 21 checkboxes.
            switch(sourceId) {
                case 23: {
                    viewmodel.checkAllClicked(callbackArg_0);
                    break;
                }
                case 1: {
                    viewmodel.shareClicked(callbackArg_0);
                    break;
                }
                case 24: {
                    viewmodel.clearAllClicked(callbackArg_0);
                    break;
                }
                case 2: {
                    viewmodel.closeClicked(callbackArg_0);
                    break;
                }
                // IDs 3 to 22 and 25 all call filterCheckboxClicked with the clicked checkbox, so
                // the view itself is what identifies which box changed. Any ID outside these cases
                // matches nothing and is ignored.
                case 8:
                case 13:
                case 22:
                case 10:
                case 3:
                case 11:
                case 5:
                case 14:
                case 21:
                case 17:
                case 18:
                case 20:
                case 4:
                case 19:
                case 16:
                case 15:
                case 12:
                case 6:
                case 25:
                case 9:
                case 7: {
                    viewmodel.filterCheckboxClicked(callbackArg_0);
                    break;
                }
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewmodel
        flag 1 (0x2L): null
    flag mapping end*/
}
