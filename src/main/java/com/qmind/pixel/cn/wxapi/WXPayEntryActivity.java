package com.qmind.pixel.cn.wxapi;

// WeChat starts this activity with its payment answers.
public class WXPayEntryActivity extends WXEntryActivity {
}
