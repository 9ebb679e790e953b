/*
 * Fetches the cube item count off the main thread: run asks ItemApi for it and, on success, stores
 * the integer on the shared Application and posts a CubeEvent.
 */
package com.telderel.background;

import android.content.Context;

import com.telderel.api.ItemApi;
import com.telderel.event.CubeEvent;
import com.telderel.callback.ResultCallback2;
import com.telderel.domain.Result;
import com.telderel.global.Application;

import org.greenrobot.eventbus.EventBus;

/**
 * 큐브 아이템 개수를 가져오는 업무를 분리하기 위한 클래스
 */
public class CubeFetchThread extends Thread {

    private Context context;
    private Application app = Application.getInstance();

    public CubeFetchThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ItemApi itemApi = new ItemApi();

            itemApi.getCube(new ResultCallback2() {
                @Override
                public void onResult(Result result) {
                    if (result.success) {
                        app.setCube(result.getIntExtra());
                        // The event carries no data, so subscribers must read the count stored
                        // just above; a failed result posts nothing.
                        EventBus.getDefault().post(new CubeEvent());
                    }
                }
            });
        } catch (Exception e) {
            app.logger.e(e.getMessage());
        }
    }
}
