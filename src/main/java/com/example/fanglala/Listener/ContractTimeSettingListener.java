package com.example.fanglala.Listener;

/**
 * Fired by ContractTimeSettingView once a valid contract period is set; the start and end (second
 * timestamps) are then in ConstUtils.contractStartTime and ConstUtils.contractEndTime.
 */
public interface ContractTimeSettingListener {
    /**
     * There are no arguments, so the period must be stored in ConstUtils before this fires.
     */
    void onTimeSet();
}
