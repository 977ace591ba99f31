/*
 * Concrete binding for dialog_send_message_list that pulls its widgets out of a 38-slot array,
 * hands them to the parent constructor and routes every send-button click to the bound viewmodel.
 * The constructor builds seventeen listener objects, each tagged with a source id, and calls
 * invalidateAll; the next executeBindings pass sees dirty flag 0x2 and attaches them to the
 * buttons. A click comes back through _internalCallbackOnClick with its source id, which reads
 * mViewmodel at that moment and calls filterbuttonsClicked with the clicked view. mDirtyFlags is
 * the state shared between setters and the binding pass, guarded by synchronized(this) in every
 * method that touches it.
 */
package com.draratia.peaceofmind.patient.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratia.peaceofmind.patient.R;

/**
 * Implements the listener callback interface so each small OnClickListener created in the
 * constructor can call back into this instance with its source id.
 */
public class DialogSendMessageListBindingImpl extends DialogSendMessageListBinding implements com.draratia.peaceofmind.patient.generated.callback.OnClickListener.Listener {

    /**
     * No included layouts, so null is what mapBindings receives for includes.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps view ids to slots in the bindings array for widgets located by id. Slots 0 to 17,
        // the root and the seventeen send buttons, are not listed here; those are exactly the
        // views whose tags the constructor clears.
        sViewsWithIds = new android.util.SparseIntArray();
        // Example: send_dialog_main_text goes to slot 18, and the constructor casts bindings[18]
        // to TextView for sendDialogMainText; a slot number here and the cast index there must
        // agree.
        sViewsWithIds.put(R.id.send_dialog_main_text, 18);
        sViewsWithIds.put(R.id.activity_message_value_spinner, 19);
        sViewsWithIds.put(R.id.fall_message_value_edit_text, 20);
        sViewsWithIds.put(R.id.poor_sleep_message_value_edit_text, 21);
        sViewsWithIds.put(R.id.battery_message_value_edit_text, 22);
        sViewsWithIds.put(R.id.battery_message_plugged_checkBox, 23);
        sViewsWithIds.put(R.id.battery_message_charging_checkBox, 24);
        sViewsWithIds.put(R.id.beacon_message_value_edit_text, 25);
        sViewsWithIds.put(R.id.environment_message_light_edit_text, 26);
        sViewsWithIds.put(R.id.environment_message_pressure_edit_text, 27);
        sViewsWithIds.put(R.id.gps_message_latitude_edit_text, 28);
        sViewsWithIds.put(R.id.gps_message_longitude_edit_text, 29);
        sViewsWithIds.put(R.id.inactivity_message_hours_edit_text, 30);
        sViewsWithIds.put(R.id.location_change_message_latitude_edit_text, 31);
        sViewsWithIds.put(R.id.location_change_longitude_edit_text, 32);
        sViewsWithIds.put(R.id.network_status_spinner, 33);
        sViewsWithIds.put(R.id.network_type_spinner, 34);
        sViewsWithIds.put(R.id.stress_message_level_edit_text, 35);
        sViewsWithIds.put(R.id.weather_message_temperature_edit_text, 36);
        sViewsWithIds.put(R.id.worn_message_checkBox, 37);
    }
    // views
    @NonNull
    private final androidx.core.widget.NestedScrollView mboundView0;
    // listeners
    private final View.OnClickListener mCallback28;
    /**
     * Each listener field is created once in the constructor. The number in a field name is not
     * its source id (mCallback31 carries id 5), so follow the constructor to see which click case
     * a button reaches.
     */
    private final View.OnClickListener mCallback31;
    private final View.OnClickListener mCallback34;
    private final View.OnClickListener mCallback37;
    private final View.OnClickListener mCallback41;
    private final View.OnClickListener mCallback38;
    private final View.OnClickListener mCallback32;
    private final View.OnClickListener mCallback27;
    private final View.OnClickListener mCallback43;
    private final View.OnClickListener mCallback39;
    private final View.OnClickListener mCallback30;
    private final View.OnClickListener mCallback42;
    private final View.OnClickListener mCallback36;
    private final View.OnClickListener mCallback33;
    private final View.OnClickListener mCallback29;
    private final View.OnClickListener mCallback35;
    private final View.OnClickListener mCallback40;

    /**
     * mapBindings walks root and fills a 38-element array, indices 0 to 37, which the private
     * constructor then unpacks by index.
     */
    public DialogSendMessageListBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 38, sIncludes, sViewsWithIds));
    }
    private DialogSendMessageListBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields: no observable object is tracked, matching onFieldChange returning
        // false. For each send button the array slot equals its later click source id, e.g.
        // bindings[1] is activityMessageSendButton with id 1 and bindings[17] is
        // serviceLifecycleMessageSendButton with id 17.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[1]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[19]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[24]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[23]
            , (android.widget.Button) bindings[4]
            , (android.widget.EditText) bindings[22]
            , (android.widget.Button) bindings[5]
            , (android.widget.EditText) bindings[25]
            , (android.widget.EditText) bindings[26]
            , (android.widget.EditText) bindings[27]
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[2]
            , (android.widget.EditText) bindings[20]
            , (android.widget.Button) bindings[8]
            , (android.widget.EditText) bindings[28]
            , (android.widget.EditText) bindings[29]
            , (android.widget.Button) bindings[9]
            , (android.widget.EditText) bindings[30]
            , (android.widget.Button) bindings[10]
            , (android.widget.EditText) bindings[32]
            , (android.widget.EditText) bindings[31]
            , (android.widget.Button) bindings[11]
            , (android.widget.Button) bindings[12]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[33]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[34]
            , (android.widget.Button) bindings[13]
            , (android.widget.Button) bindings[3]
            , (android.widget.EditText) bindings[21]
            , (android.widget.TextView) bindings[18]
            , (android.widget.Button) bindings[17]
            , (android.widget.EditText) bindings[35]
            , (android.widget.Button) bindings[14]
            , (android.widget.Button) bindings[15]
            , (android.widget.EditText) bindings[36]
            , (androidx.appcompat.widget.AppCompatCheckBox) bindings[37]
            , (android.widget.Button) bindings[16]
            );
        // Clears tags on the root and the seventeen send buttons, the slots not located through
        // sViewsWithIds; the views located by id keep whatever tag they have.
        this.activityMessageSendButton.setTag(null);
        this.batteryMessageSendButton.setTag(null);
        this.beaconMessageSendButton.setTag(null);
        this.environmentMessageSendButton.setTag(null);
        this.extremeWeatherMessageSendButton.setTag(null);
        this.fallMessageSendButton.setTag(null);
        this.fitnessMessageSendButton.setTag(null);
        this.gpsMessageSendButton.setTag(null);
        this.inactivityMessageSendButton.setTag(null);
        this.locationChangeMessageSendButton.setTag(null);
        // The root is a NestedScrollView from slot 0; it is kept only here because the parent
        // class has no field for it.
        this.mboundView0 = (androidx.core.widget.NestedScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.networkStatusMessageSendButton.setTag(null);
        this.nightMotionMessageSendButton.setTag(null);
        this.poorSleepMessageSendButton.setTag(null);
        this.serviceLifecycleMessageSendButton.setTag(null);
        this.stressMessageSendButton.setTag(null);
        this.weatherMessageSendButton.setTag(null);
        this.wornMessageSendButton.setTag(null);
        // Records this binding on the root view through ViewDataBinding.
        setRootTag(root);
        // listeners
        mCallback27 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 1);
        // Source ids 1 to 17 are unique across the seventeen listeners; creation order does not
        // matter because executeBindings attaches each one by field name.
        mCallback39 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 13);
        mCallback35 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 9);
        mCallback43 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 17);
        mCallback30 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 4);
        mCallback42 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 16);
        mCallback28 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 2);
        mCallback36 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 10);
        mCallback32 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 6);
        mCallback31 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 5);
        mCallback37 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 11);
        mCallback33 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 7);
        mCallback29 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 3);
        mCallback40 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 14);
        mCallback38 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 12);
        mCallback34 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 8);
        mCallback41 = new com.draratia.peaceofmind.patient.generated.callback.OnClickListener(this, 15);
        // Called last, after every field and listener exists, because the rebind it schedules runs
        // executeBindings, which dereferences all of them; it also replaces the all-ones initial
        // value of mDirtyFlags with just 0x2.
        invalidateAll();
    }

    /**
     * Assigns rather than ORs, so a pending 0x1 from setViewmodel is replaced; that bit drives
     * nothing in executeBindings, so the next pass still rewires all listeners.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        // Schedules an executeBindings pass rather than running it inline.
        requestRebind();
    }

    /**
     * True while any flag is set, that is, between an invalidateAll or setViewmodel and the
     * executeBindings pass that resets mDirtyFlags to 0.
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
     * Variable id 1 goes to setViewmodel through an unchecked cast, so a value that is not a
     * DialogSendMessageList throws ClassCastException; any other id returns false and changes no
     * state.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (1 == variableId) {
            setViewmodel((com.draratia.peaceofmind.patient.pages.DialogSendMessageList) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the value first, then sets bit 0x1 under the lock, notifies observers of property 1
     * and requests a rebind. executeBindings does nothing for bit 0x1 alone, and no more is
     * needed: click handlers read mViewmodel when a click happens, so a new or null viewmodel
     * takes effect on the next click without rewiring.
     */
    public void setViewmodel(@Nullable com.draratia.peaceofmind.patient.pages.DialogSendMessageList Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    /**
     * With zero local fields no observed object can report a change, so no rebind is ever
     * requested from here.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Copies and zeroes mDirtyFlags under the lock, then works only from the copy, so a setter
     * running during the pass sets fresh bits and leads to another pass instead of being lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
        // Listener wiring runs only on bit 0x2, set by invalidateAll. Example: after construction
        // mDirtyFlags is 0x2, so the first pass attaches all seventeen listeners; a later
        // setViewmodel sets only 0x1, dirtyFlags & 0x2 is 0, and this block is skipped.
        if ((dirtyFlags & 0x2L) != 0) {

            // Button to source id: activity 1, fall 2, poor sleep 3, battery 4, beacon 5,
            // environment 6, extreme weather 7, fitness 8, gps 9, inactivity 10, location change
            // 11, network status 12, night motion 13, stress 14, weather 15, worn 16, service
            // lifecycle 17.
            this.activityMessageSendButton.setOnClickListener(mCallback27);
            this.batteryMessageSendButton.setOnClickListener(mCallback30);
            this.beaconMessageSendButton.setOnClickListener(mCallback31);
            this.environmentMessageSendButton.setOnClickListener(mCallback32);
            this.extremeWeatherMessageSendButton.setOnClickListener(mCallback33);
            this.fallMessageSendButton.setOnClickListener(mCallback28);
            this.fitnessMessageSendButton.setOnClickListener(mCallback34);
            this.gpsMessageSendButton.setOnClickListener(mCallback35);
            this.inactivityMessageSendButton.setOnClickListener(mCallback36);
            this.locationChangeMessageSendButton.setOnClickListener(mCallback37);
            this.networkStatusMessageSendButton.setOnClickListener(mCallback38);
            this.nightMotionMessageSendButton.setOnClickListener(mCallback39);
            this.poorSleepMessageSendButton.setOnClickListener(mCallback29);
            this.serviceLifecycleMessageSendButton.setOnClickListener(mCallback43);
            this.stressMessageSendButton.setOnClickListener(mCallback40);
            this.weatherMessageSendButton.setOnClickListener(mCallback41);
            this.wornMessageSendButton.setOnClickListener(mCallback42);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        switch(sourceId) {
            // Reading mViewmodel once into a local means the null check and the call use the same
            // reference even if setViewmodel(null) runs in between; with no viewmodel the click is
            // ignored.
            case 1: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            // Fall message button, slot bindings[2], listener mCallback28.
            case 2: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 3: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 4: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            // Beacon button, id 5, listener mCallback31; same null-guarded forwarding as every
            // other case.
            case 5: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 6: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 7: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 8: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            // Gps button, id 9, listener mCallback35.
            case 9: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 10: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 11: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 12: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            // Night motion button, id 13, listener mCallback39.
            case 13: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 14: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 15: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            case 16: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                break;
            }
            // Service lifecycle button, the highest source id; its listener field is mCallback43.
            case 17: {
                // localize variables for thread safety
                // viewmodel
                com.draratia.peaceofmind.patient.pages.DialogSendMessageList viewmodel = mViewmodel;
                // viewmodel != null
                boolean viewmodelJavaLangObjectNull = false;



                viewmodelJavaLangObjectNull = (viewmodel) != (null);
                if (viewmodelJavaLangObjectNull) {



                    viewmodel.filterbuttonsClicked(callbackArg_0);
                }
                // Every case ends in break, so one click produces at most one filterbuttonsClicked
                // call.
                break;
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
