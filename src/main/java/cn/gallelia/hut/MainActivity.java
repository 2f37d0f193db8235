package cn.gallelia.hut;

import android.app.Activity;

// 点小组件打开的 App 入口；登录学校系统、同步课表是 App 的部分，不在这份代码里
public class MainActivity extends Activity {}
