/*
 * Shows a date picker dialog that takes its starting date and time from the hosting activity
 * through DateTimeDialogListener and reports button presses back to it. onAttach requires the
 * activity to implement the listener and stores it. onCreateDialog then inflates the given layout,
 * hides the time picker, limits the date range, seeds both pickers from listener.getTime() and
 * wires the buttons and back key. After onDateSet, the activity reads the result with
 * getSelectedDate, which writes the picker values into that same Calendar.
 */
package com.accenture.vrmobile.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.accenture.vrmobile.R;
import com.accenture.vrmobile.util.Logger;
import com.accenture.vrmobile.util.VRMobileUtils;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
   private AlertDialog dialog;
   private View dialogView;
   private DateTimeDialogListener listener;
   private TimePicker timePicker;
   private DatePicker datePicker;
   /**
    * The Calendar returned by listener.getTime(). getSelectedDate writes into this same object,
    * not a copy.
    */
   private Calendar calendar;

   public DateDialogFragment(){

   }

   /**
    * Non-cancelable, so touches outside do not close it; the back key is handled separately in
    * onCreateDialog.
    */
   public static DateDialogFragment newInstance(String title, String positiveButtonText, String negativeButtonText, int layoutId){
      DateDialogFragment fragment = new DateDialogFragment();
      fragment.setCancelable(false);

      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("positive_button", positiveButtonText);
      args.putString("negative_button", negativeButtonText);
      args.putInt("dialog_res", layoutId);
      fragment.setArguments(args);
      return fragment;
   }

   @SuppressLint("NewApi")
   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState){
      Bundle args = getArguments();
      AlertDialog.Builder builder = null;
      if(VRMobileUtils.isHoneycombOrLater())
         builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
      else
         builder = new AlertDialog.Builder(getActivity());
      LayoutInflater inflater = getActivity().getLayoutInflater();

      dialogView = inflater.inflate(args.getInt("dialog_res"), null);
      timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker);
      // The time picker stays hidden but is still seeded and read, so getSelectedDate keeps the
      // hour and minute that getTime() supplied.
      timePicker.setVisibility(View.GONE);
      datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
      datePicker.setVisibility(View.VISIBLE);
      try{
         datePicker.setCalendarViewShown(true);
         datePicker.setSpinnersShown(false);
         // The range starts one minute before now and ends six months after that instant, so the
         // picker allows today up to about half a year ahead.
         Calendar minimumTime = new GregorianCalendar();
         minimumTime.add(Calendar.MINUTE, -1);
         datePicker.setMinDate(minimumTime.getTimeInMillis());
         minimumTime.add(Calendar.MONTH, 6);
         datePicker.setMaxDate(minimumTime.getTimeInMillis());
      } catch(NoSuchMethodError e){
         // Older devices don't support the methods used above
         Logger.debug("DateDialogFragment", "Unsupported on older devices " + e);
      } catch (IllegalArgumentException e) {
         Logger.debug("DateDialogFragment", "Wrong dates set in DatePicker " + e);
      }
      // listener is set in onAttach, which runs before the dialog is built and throws for
      // activities that are not listeners.
      if(listener != null){
         calendar = listener.getTime();
      } else{
         throw new IllegalArgumentException("Activity which dislpays DateTimeDialogListener must implement" +
                 "DateTimeDialogListener.getTime()");
      }
      timePicker.setIs24HourView(true);
      timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
      timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
      // Month is zero-based as in Calendar. No change listener is passed, so picker edits are only
      // read when getSelectedDate is called.
      datePicker.init(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

      builder.setView(dialogView);

      dialog = builder.setPositiveButton(args.getString("positive_button"), this)
              .setNegativeButton(args.getString("negative_button"), this)
              .create();

      // Because the dialog is non-cancelable, back presses are caught here: the listener gets a
      // cancel callback and the fragment is dismissed. Returning false leaves the event
      // unconsumed.
      dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
            if(keyCode == KeyEvent.KEYCODE_BACK){
               if(listener != null){
                  listener.onDateCancel(DateDialogFragment.this);
               }
               DateDialogFragment.this.dismiss();
            }
            return false;
         }
      });

      return dialog;
   }

   @Override
   public void onResume(){
      super.onResume();
      Crashlytics.log(Log.ERROR, "DateDialogFragment", "DateDialogFragment onResume() called");
   }

   @Override
   public void onAttach(Activity activity){
      super.onAttach(activity);
      if(!(activity instanceof DateTimeDialogListener)){
         throw new IllegalArgumentException(activity.toString() + " must implement DateTimeDialogListener");
      }
      listener = (DateTimeDialogListener) activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which){
      if(listener != null){
         switch(which){
            case Dialog.BUTTON_POSITIVE:
               listener.onDateSet(this);
               break;
            case Dialog.BUTTON_NEGATIVE:
               listener.onDateCancel(this);
               break;
            default:
               break;
         }
      } else{
         throw new IllegalArgumentException("Activity which dislpays DateTimeDialogListener must implement" +
                 "DateTimeDialogListener.OnClickListener");
      }
   }

   /**
    * Overwrites year, month, day, hour and minute of the stored Calendar from the pickers, leaving
    * seconds and milliseconds as getTime() returned them. It needs onCreateDialog to have run
    * first.
    */
   public Calendar getSelectedDate(){
      calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
      return calendar;
   }

   public interface DateTimeDialogListener{
      public void onDateSet(DateDialogFragment dialog);

      public void onDateCancel(DateDialogFragment dialog);

      /**
       * Supplies the initial date and time shown; the returned object is later modified by
       * getSelectedDate.
       */
      public Calendar getTime();
   }
}
