package com.pt.sdk;

public final class R {
  public static final class string {
    public static final int app_name = 0x7f0f016f;

    public static final int tracker_running = 0x7f0f07d3;

  }
  public static final class mipmap {
    public static final int ic_launcher =  0x7f0d0000;

    public static final int ic_push =  0x7f0d0001;

  }

}
