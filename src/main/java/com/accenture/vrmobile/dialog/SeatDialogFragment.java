/*
 * Lets the user pick a seat count on a single wheel and reports the result to the hosting
 * activity, which must implement SeatDialogListener. newInstance stores the labels, layout and
 * seat limits as arguments, onAttach keeps the activity as the listener, and onCreateDialog builds
 * the wheel. After onSeatSelected, the activity reads the value with getSelectedSeatCount.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * DialogFragment showing seat count selection dialog.
 */
public class SeatDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
   private AlertDialog dialog;
   private SeatDialogListener listener;
   private View dialogView;
   private WheelView seatWheel;

   public SeatDialogFragment(){

   }

   /**
    * Non-cancelable, so the dialog closes only through its buttons or the back-key handler;
    * currentSeats is the 1-based count to preselect.
    */
   public static SeatDialogFragment newInstance(String title, String positiveButtonText, String negativeButtonText, int layoutId,
                                                int currentSeats, int maxSeats){
      SeatDialogFragment fragment = new SeatDialogFragment();
      fragment.setCancelable(false);

      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("positive_button", positiveButtonText);
      args.putString("negative_button", negativeButtonText);
      args.putInt("dialog_res", layoutId);
      args.putInt("current_seats", currentSeats);
      args.putInt("max_seats", maxSeats);
      fragment.setArguments(args);
      return fragment;
   }

   @SuppressLint("NewApi")
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState){
      Bundle args = getArguments();
      AlertDialog.Builder builder = null;
      if(VRMobileUtils.isHoneycombOrLater())
         builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
      else
         builder = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = getActivity().getLayoutInflater();

      dialogView = inflater.inflate(args.getInt("dialog_res"), null);
      int maxSeats = args.getInt("max_seats");
      // Wheel index is count minus one: values 1 to maxSeats sit at indexes 0 to maxSeats-1, so
      // with currentSeats 4 the wheel starts on index 3.
      int currentSeats = args.getInt("current_seats") - 1;

      seatWheel = (WheelView) dialogView.findViewById(R.id.seat_count);
      seatWheel.setVisibleItems(5);
      // The listener is the attached activity, so the cast to Context holds.
      seatWheel.setViewAdapter(new NumericWheelAdapter(((Context) listener), 1, maxSeats));
      seatWheel.setCurrentItem(currentSeats);
      // Tapping an item moves the wheel to it, so a tap selects as well as a drag.
      seatWheel.addClickingListener(new OnWheelClickedListener() {
         @Override
         public void onItemClicked(WheelView wheel, int itemIndex) {
            seatWheel.setCurrentItem(itemIndex);
         }
      });

      builder.setView(dialogView);

      dialog = builder.setTitle(args.getString("title"))
              .setPositiveButton(args.getString("positive_button"), this)
              .setNegativeButton(args.getString("negative_button"), this)
              .create();

      // Because the dialog is non-cancelable, back presses are caught here: the listener gets
      // onSeatCancel and the fragment is dismissed. Returning false leaves the event unconsumed.
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
            if(keyCode == KeyEvent.KEYCODE_BACK){
               if(listener != null){
                  listener.onSeatCancel(SeatDialogFragment.this);
               }
               SeatDialogFragment.this.dismiss();
            }
            return false;
         }
      });

      return dialog;
   }

   @Override
   public void onAttach(Activity activity){
      super.onAttach(activity);
      if(!(activity instanceof SeatDialogListener)){
         throw new IllegalArgumentException(activity.toString() + " must implement SeatDialogListener");
      }
      listener = (SeatDialogListener) activity;
   }

   @Override
   public void onResume(){
      super.onResume();
      Crashlytics.log(Log.ERROR, "SeatDialogFragment", "SeatDialogFragment onResume() called");
   }

   @Override
   public void onClick(DialogInterface dialog, int which){
      if(listener != null){
         switch(which){
            case Dialog.BUTTON_POSITIVE:
               listener.onSeatSelected(this);
               break;
            case Dialog.BUTTON_NEGATIVE:
               listener.onSeatCancel(this);
               break;
            default:
               break;
         }
      } else{
         throw new IllegalArgumentException("Activity which displays SeatDialogListener must implement" +
                 "SeatDialogListener.OnClickListener");
      }
   }

   /**
    * Needs onCreateDialog to have created the wheel; converts the index back to a count, so index
    * 3 returns 4.
    */
   public int getSelectedSeatCount(){
      return seatWheel.getCurrentItem() + 1;
   }

   public interface SeatDialogListener{
      /**
       * Called on the positive button; the implementer reads the count from the dialog it
       * receives.
       */
      public void onSeatSelected(SeatDialogFragment dialog);

      public void onSeatCancel(SeatDialogFragment dialog);
   }
}
