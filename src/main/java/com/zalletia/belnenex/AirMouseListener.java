package com.zalletia.belnenex;

import b.c.a.a_2;
import b.c.a.d_2;
import b.c.a.e;

class AirMouseListener implements a_2.a_3 {
    final AirMouseActivity activity;

    AirMouseListener(AirMouseActivity this$0) {
        this.activity = this$0;
    }

    @Override
    public void a(e messageEvent) {
        this.activity.handler.post(new KeyboardTask(this, new d_2(messageEvent).d()));
    }
}
