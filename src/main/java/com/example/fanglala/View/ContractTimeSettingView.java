/*
 * Collects a contract start and end date as separate year, month and day fields in a
 * bottom-aligned dialog. On confirm, validateInput checks that all six fields are filled, that
 * each date exists and that the start is not after the end, and on success sets startTimestamp and
 * endTimestamp. Those values are written to the static ConstUtils.contractStartTime and
 * contractEndTime before the dialog closes and listener.onTimeSet runs, so the listener reads them
 * from there.
 */
package com.example.fanglala.View;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.fanglala.Listener.ContractTimeSettingListener;
import com.example.fanglala.R;
import com.example.fanglala.Utils.ConstUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContractTimeSettingView extends Dialog {

    private Context context;
    /**
     * widgets
     */
    private Button confirmButton;
    private EditText startYearEdit,startMonthEdit,startDayEdit,endYearEdit,endMonthEdit,endDayEdit;
    /**
     * timestamp
     */
    private String startTimestamp,endTimestamp;
    /**
     * listener
     */
    private ContractTimeSettingListener listener;
    public ContractTimeSettingView(Context context,ContractTimeSettingListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_contract_time_setting);
        setCanceledOnTouchOutside(false);
        initViews();
        initData();
        bindListeners();
    }

    private void initViews() {
        confirmButton = findViewById(R.id.dialog_contract_time_setting_confirm);
        startYearEdit = findViewById(R.id.dialog_contract_time_setting_start_year);
        startMonthEdit = findViewById(R.id.dialog_contract_time_setting_start_month);
        startDayEdit = findViewById(R.id.dialog_contract_time_setting_start_day);
        endYearEdit = findViewById(R.id.dialog_contract_time_setting_end_year);
        endMonthEdit = findViewById(R.id.dialog_contract_time_setting_end_month);
        endDayEdit = findViewById(R.id.dialog_contract_time_setting_end_day);

        Window dialogWindow = getWindow();
        WindowManager m = ((Activity) context).getWindowManager();
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // Placed at the bottom of the screen; the cast requires an Activity context.
        dialogWindow.setGravity(Gravity.BOTTOM);

    }

    private void bindListeners(){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput()){
                    // Written before dismiss and onTimeSet so the listener already sees the new
                    // values.
                    ConstUtils.contractStartTime = startTimestamp;
                    ConstUtils.contractEndTime = endTimestamp;
                    dismiss();
                    listener.onTimeSet();
                }else {
                    System.out.println("错误");
                }
            }
        });
    }

    /**
     * Checks the entered dates and stores them as second timestamps.
     */
    private boolean validateInput(){
        // The start fields are checked first, so when both a start field and an end field are
        // empty, only the start error is shown.
        if(!startYearEdit.getText().toString().equals("") && !startMonthEdit.getText().toString().equals("") && !startDayEdit.getText().toString().equals("")){
            if(endYearEdit.getText().toString().equals("") || endMonthEdit.getText().toString().equals("") || endDayEdit.getText().toString().equals("")){
                Toast.makeText(context, "结束时间输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
                return false;
            }else{
                int startYear,startMonth,startDay,endYear,endMonth,endDay;
                startYear = Integer.valueOf(startYearEdit.getText().toString());
                startMonth = Integer.valueOf(startMonthEdit.getText().toString());
                startDay = Integer.valueOf(startDayEdit.getText().toString());
                endYear = Integer.valueOf(endYearEdit.getText().toString());
                endMonth = Integer.valueOf(endMonthEdit.getText().toString());
                endDay = Integer.valueOf(endDayEdit.getText().toString());
                // Integer.valueOf drops leading zeros, so "03" becomes 3 and the string takes a
                // form like year-3-5; when parsing, SimpleDateFormat ignores the count of pattern
                // letters for numbers, so single digits still parse.
                String startDate = startYear+"-"+startMonth+"-"+startDay;
                String endDate = endYear+"-"+endMonth+"-"+endDay;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // With leniency off, a month of 13 or a day past the end of its month throws
                // ParseException instead of rolling over into the next month.
                sdf.setLenient(false);
                try {
                    // These two parses only show a toast on failure; the decision is made by the
                    // third try block, which returns false for an invalid date.
                    System.out.println(sdf.parse(startDate));
                } catch (ParseException e) {
                    Toast.makeText(context, "开始日期不合法，请重新输入！", Toast.LENGTH_SHORT).show();
                }
                try {
                    System.out.println(sdf.parse(endDate));
                } catch (ParseException e) {
                    Toast.makeText(context, "结束日期不合法，请重新输入！", Toast.LENGTH_SHORT).show();
                }
                try {
                    Date start = sdf.parse(startDate);
                    Date end = sdf.parse(endDate);
                    // after is strict, so equal start and end dates pass.
                    if (start.after(end)){
                        Toast.makeText(context, "开始时间比结束时间更早！", Toast.LENGTH_SHORT).show();
                    }else {
                        // Seconds since the epoch at midnight of each date in the device's default
                        // time zone, kept as decimal strings.
                        startTimestamp = String.valueOf(Long.valueOf(sdf.parse(startDate).getTime()/1000));
                        endTimestamp = String.valueOf(Long.valueOf(sdf.parse(endDate).getTime()/1000));
                        return true;
                    }
                } catch (ParseException e) {
                    return false;
                }
                // Reached when the start date is after the end date.
                return false;
            }
        }else {
            Toast.makeText(context, "开始时间输入有误，请重新输入！", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void initData(){

    }
}
