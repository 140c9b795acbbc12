/*
 * Lets the user choose a passenger count and a passenger group on two wheels, optionally preset to
 * an existing group being edited. The factory methods put everything into fragment arguments, and
 * onAttach stores the hosting activity as the listener. onCreateDialog builds the wheels from
 * those arguments and from listener.getAvailableGroups, and the buttons and back key report to the
 * listener together with groupIndex. After onPassengerSelected, the activity reads the choice
 * through getSelectedGroup and getSelectedPassengerCount.
 */
package com.accenture.vrmobile.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.model.PassengerGroup;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * DialogFragment showing Passenger count and selection dialog.
 */
public class PassengerDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
   private AlertDialog dialog;
   private PassengerDialogListener listener;
   /**
    * -1 means no group was given. It is reloaded from the arguments in onCreateDialog and passed
    * back on every callback.
    */
   private int groupIndex = -1;
   private View dialogView;
   /**
    * Filled in onCreateDialog from the listener; group wheel indexes map directly into this list.
    */
   private List<PassengerGroup> groups;
   private WheelView passengerWheel;
   private WheelView groupWheel;

   public PassengerDialogFragment(){

   }

   /**
    * Sets no current_passengers or group_index, so onCreateDialog reads group_index as -1 and
    * current_passengers as 0.
    */
   public static PassengerDialogFragment newInstance(String title, String positiveButtonText, String negativeButtonText,
                                                     int layoutId, int maxPassengers){
      PassengerDialogFragment fragment = new PassengerDialogFragment();
      fragment.setCancelable(false);

      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("positive_button", positiveButtonText);
      args.putString("negative_button", negativeButtonText);
      args.putInt("dialog_res", layoutId);
      args.putInt("max_passengers", maxPassengers);
      fragment.setArguments(args);
      return fragment;
   }

   /**
    * currentPassengers is the 1-based count to preselect; groupName selects the group wheel entry
    * by exact name match.
    */
   public static PassengerDialogFragment newInstanceWithGroup(String title, String positiveButtonText, String negativeButtonText,
                                                              int layoutId, int currentPassengers, int maxPassengers, int groupIndex, String groupName){
      PassengerDialogFragment fragment = new PassengerDialogFragment();
      fragment.setCancelable(false);

      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("positive_button", positiveButtonText);
      args.putString("negative_button", negativeButtonText);
      args.putInt("dialog_res", layoutId);
      args.putInt("max_passengers", maxPassengers);
      args.putInt("current_passengers", currentPassengers);
      args.putInt("group_index", groupIndex);
      args.putString("group_name", groupName);
      fragment.setArguments(args);
      return fragment;
   }

   @SuppressLint("NewApi")
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState){
      Bundle args = getArguments();
      AlertDialog.Builder builder = null;
      // Before Honeycomb the builder takes no theme argument, so the activity is wrapped in the
      // dialog theme instead.
      if(VRMobileUtils.isHoneycombOrLater())
         builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
      else
         builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Dialog));
      LayoutInflater inflater = getActivity().getLayoutInflater();

      dialogView = inflater.inflate(args.getInt("dialog_res"), null);
      int maxPassengers = args.getInt("max_passengers");
      // The wheel shows values 1 to maxPassengers at indexes 0 to maxPassengers-1, so a count of 3
      // becomes index 2.
      int currentPassengers = args.getInt("current_passengers") - 1;

      groupIndex = args.getInt("group_index", -1);

      passengerWheel = (WheelView) dialogView.findViewById(R.id.passenger_count);
      passengerWheel.setVisibleItems(5);
      // The listener is the attached activity, so the cast to Context holds.
      passengerWheel.setViewAdapter(new NumericWheelAdapter(((Context) listener), 1, maxPassengers));
      passengerWheel.setCurrentItem(currentPassengers);
      // Clicking an item moves the wheel to it, so a tap selects as well as a drag.
      passengerWheel.addClickingListener(new OnWheelClickedListener() {
         @Override
         public void onItemClicked(WheelView wheel, int itemIndex) {
            passengerWheel.setCurrentItem(itemIndex);
         }
      });
      groupWheel = (WheelView) dialogView.findViewById(R.id.passenger_group);
      groupWheel.setVisibleItems(5);
      groupWheel.addClickingListener(new OnWheelClickedListener() {
         @Override
         public void onItemClicked(WheelView wheel, int itemIndex) {
            groupWheel.setCurrentItem(itemIndex);
         }
      });
      if(listener != null){
         // The list order fixes the group wheel: item j shows groups.get(j).getName(), and
         // getSelectedGroup relies on the same indexes.
         groups = listener.getAvailableGroups(groupIndex);
         String[] groupNames = new String[groups.size()];
         for(int i = 0; i<groups.size(); i++){
            groupNames[i] = groups.get(i).getName();
         }
         groupWheel.setViewAdapter(new ArrayWheelAdapter<String>(((Context) listener), groupNames));
         // The wheel is moved only when editing an existing group. The first name equal to
         // group_name is selected; with no match, the wheel keeps its initial item.
         if(groupIndex > -1){
            String groupName = args.getString("group_name");
            for(int j = 0; j<groupNames.length; j++){
               if(groupNames[j].equals(groupName)){
                  groupWheel.setCurrentItem(j);
                  break;
               }
            }
         }
      } else{
         throw new IllegalArgumentException("Activity which dislpays PassengerDialogListener must implement" +
                 "PassengerDialogListener.getAvailableGroups()");
      }
      builder.setView(dialogView);

      dialog = builder.setTitle(args.getString("title"))
              .setPositiveButton(args.getString("positive_button"), this)
              .setNegativeButton(args.getString("negative_button"), this)
              .create();

      // The dialog is non-cancelable, so back presses are caught here, reported as a cancel with
      // groupIndex, and the fragment is dismissed. Returning false leaves the event unconsumed.
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
            if(keyCode == KeyEvent.KEYCODE_BACK){
               if(listener != null){
                  listener.onPassengerCancel(PassengerDialogFragment.this, groupIndex);
               }
               PassengerDialogFragment.this.dismiss();
            }
            return false;
         }
      });

      return dialog;
   }

   @Override
   public void onResume(){
      super.onResume();
      Crashlytics.log(Log.ERROR, "PassengerDialogFragment", "PassengerDialogFragment onResume() called");
   }

   @Override
   public void onAttach(Activity activity){
      super.onAttach(activity);
      if(!(activity instanceof PassengerDialogListener)){
         throw new IllegalArgumentException(activity.toString() + " must implement PassengerDialogListener");
      }
      listener = (PassengerDialogListener) activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which){
      if(listener != null){
         switch(which){
            case Dialog.BUTTON_POSITIVE:
               listener.onPassengerSelected(this, groupIndex);
               break;
            case Dialog.BUTTON_NEGATIVE:
               listener.onPassengerCancel(this, groupIndex);
               break;
            default:
               break;
         }
      } else{
         throw new IllegalArgumentException("Activity which displays PassengerDialogListener must implement" +
                 "PassengerDialogListener.OnClickListener");
      }
   }

   /**
    * Valid only after onCreateDialog has filled groups; returns the list entry at the wheel's
    * current index.
    */
   public PassengerGroup getSelectedGroup(){
      return groups.get(groupWheel.getCurrentItem());
   }

   /**
    * Adds 1 to turn the wheel index back into a count: index 2 gives 3 passengers.
    */
   public int getSelectedPassengerCount(){
      return passengerWheel.getCurrentItem() + 1;
   }

   /**
    * groupIndex receives the dialog's groupIndex, which is -1 when no group was given.
    */
   public interface PassengerDialogListener{
      public void onPassengerSelected(PassengerDialogFragment dialog, int groupIndex);

      public void onPassengerCancel(PassengerDialogFragment dialog, int groupIndex);

      /**
       * Returns the groups offered on the wheel, given the groupIndex being edited or -1.
       */
      public List<PassengerGroup> getAvailableGroups(int groupIndex);
   }
}
