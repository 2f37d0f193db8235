package cn.gallelia.hut;

// 2 列 × 2 行
public final class HomeWidget2x2 extends HomeWidgetProvider {}
